/*
 * Drives Main end to end as a three-way merge: each test writes a base O.java and two edited sides
 * A.java and B.java into a temporary directory, runs Main with its four path flags, and captures
 * everything printed. Edits on separate lines, or on separate tokens of one line, must print
 * "success" and write Merged.java. Edits to the same or touching tokens, overlapping lines, or an
 * insertion right above the other side's edit must print "fault" and leave no output. Since merge
 * overwrites the inputs, one test can run several merges in turn.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * Two fields and two methods separated by blank lines, so each side can edit a distinct line;
     * the final "" makes the text end with a newline.
     */
    private static final String CALC = String.join("\n",
            "public class Calc {",
            "    int a = 1;",
            "    int b = 2;",
            "",
            "    int sum(int x, int y) {",
            "        int r = x + y;",
            "        return r;",
            "    }",
            "",
            "    int mul(int x, int y) {",
            "        return x * y;",
            "    }",
            "}",
            "");

    /**
     * The one-statement body lets both sides edit the single line return "Hello " + name;.
     */
    private static final String GREET = "public class Greet {\n    String hello(String name) {\n"
            + "        return \"Hello \" + name;\n    }\n}\n";

    /**
     * JUnit gives each test an empty directory, so filesLeft sees only what the test and Main
     * wrote.
     */
    @TempDir
    Path dir;

    /** Writes the three versions and runs Main on them, as the command line does. */
    private String merge(String original, String side1, String side2) throws IOException {
        // Files.writeString replaces an existing file, so a second merge in the same test reuses
        // these names.
        Files.writeString(dir.resolve("O.java"), original);
        Files.writeString(dir.resolve("A.java"), side1);
        Files.writeString(dir.resolve("B.java"), side2);
        return run("B.java");
    }

    /** Runs Main on O.java, A.java and the given second side, and returns all it printed. */
    private String run(String side2) throws IOException {
        // The real streams are kept so the finally block restores them even if Main throws;
        // otherwise later output would go into this buffer.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both streams feed one buffer, so error reports such as a FileNotFoundException appear in
        // the returned text.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            Main.main(new String[]{"-pathOri", dir.resolve("O.java").toString(),
                    "-pathM1", dir.resolve("A.java").toString(),
                    "-pathM2", dir.resolve(side2).toString(),
                    "-pathOutput", dir.resolve("Merged.java").toString()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    /**
     * Throws if Main wrote nothing, which is why refusal tests check Files.exists instead.
     */
    private String merged() throws IOException {
        return Files.readString(dir.resolve("Merged.java"));
    }

    private Set<String> filesLeft() throws IOException {
        // Files.list keeps the directory open until the stream is closed by the try block.
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void editsOnDifferentLinesAreMergedWhole() throws IOException {
        String printed = merge(CALC, CALC.replace("int a = 1;", "int a = 10;"),
                CALC.replace("return x * y;", "return x * y * 2;"));

        assertTrue(printed.contains("Completely conflict free"));
        assertTrue(printed.contains("success"));
        assertTrue(merged().contains("int a = 10;"));
        assertTrue(merged().contains("return x * y * 2;"));
        // Main leaves no extra file next to its inputs and output.
        assertEquals(Set.of("O.java", "A.java", "B.java", "Merged.java"), filesLeft());

        // Only the second side differs from the base here; the one-sided change must still be
        // taken.
        printed = merge(CALC, CALC, CALC.replace("int a = 1;", "int a = 10;"));
        assertTrue(printed.contains("success"), printed);
        assertTrue(merged().contains("int a = 10;"));
    }

    @Test
    void deletionAndInsertionAboveTheOtherEditMergeInEitherOrder() throws IOException {
        String insertAbove = CALC.replace("    int b = 2;\n", "    int b = 2;\n    int c = 3;\n");
        // The leading newline removes the blank line above mul along with the whole method.
        String deleteBelow = CALC.replace("\n    int mul(int x, int y) {\n        return x * y;\n    }\n", "");
        // Both orders are run, so the result must not depend on which side inserts and which
        // deletes.
        for (List<String> sides : List.of(List.of(insertAbove, deleteBelow), List.of(deleteBelow, insertAbove))) {
            String printed = merge(CALC, sides.get(0), sides.get(1));

            assertTrue(printed.contains("success"), printed);
            String merged = merged();
            // The merged file has a blank line before and after c, although the inserting side had
            // none there.
            assertTrue(merged.contains("int b = 2;\n\n    int c = 3;\n\n    int sum(int x, int y) {"), merged);
            assertTrue(merged.contains("return r;"), merged);
            assertFalse(merged.contains("mul"), merged);
        }
    }

    @Test
    void editsOfSeparateTokensOnOneLineAreMergedByToken() throws IOException {
        String printed = merge(GREET, GREET.replace("\"Hello \"", "\"Hi \""),
                GREET.replace("+ name;", "+ name + \"!\";"));

        // Both edits fall on the same source line, but touch different tokens.
        assertTrue(printed.contains("Line conflict, abstract syntax tree does not conflict"));
        assertTrue(printed.contains("success"));
        assertTrue(merged().contains("return \"Hi \" + name + \"!\";"));

        String call = "class T {\n    int t(int u) {\n        return f(t, u, t, u, v);\n    }\n}\n";
        // Side A drops one of the repeated "t, " tokens and side B turns v into w; duplicates t
        // and u must still align, giving f(t, u, u, w).
        printed = merge(call, call.replace("t, u, t, u, v", "t, u, u, v"), call.replace("u, v)", "u, w)"));
        assertTrue(printed.contains("success"), printed);
        assertTrue(merged().contains("return f(t, u, u, w);"), merged());
    }

    @Test
    void editsOfTheSameTokenAreRefused() throws IOException {
        String printed = merge(GREET, GREET.replace("\"Hello \"", "\"Hi \""),
                GREET.replace("\"Hello \"", "\"Hey \""));

        // Both sides replace the same literal token with different text.
        assertTrue(printed.contains("Complete conflict"));
        assertTrue(printed.contains("fault"));
        assertFalse(Files.exists(dir.resolve("Merged.java")));
    }

    @Test
    void editsThatOverlapAcrossLinesOrInsertAboveTheOtherAreRefused() throws IOException {
        // One side edits both statements of sum while the other edits return r; the second pair
        // inserts c directly above b while the other side changes b.
        String twoLines = CALC.replace("int r = x + y;", "int r = x - y;").replace("return r;", "return -r;");
        String insertAbove = CALC.replace("    int b = 2;", "    int c = 2;\n    int b = 2;");
        for (List<String> sides : List.of(List.of(twoLines, CALC.replace("return r;", "return r * 2;")),
                List.of(insertAbove, CALC.replace("int b = 2;", "int b = 3;")))) {
            String printed = merge(CALC, sides.get(0), sides.get(1));

            assertTrue(printed.contains("fault"), printed);
            assertFalse(Files.exists(dir.resolve("Merged.java")));
        }
    }

    @Test
    void editsOfTouchingTokensAreRefused() throws IOException {
        // count and counter share a prefix; side A changes count and side B the + right after it.
        String original = "class K {\n    int k = count + counter;\n}\n";
        String printed = merge(original, original.replace("count +", "total +"),
                original.replace("+", "-"));

        assertTrue(printed.contains("fault"));
        assertFalse(Files.exists(dir.resolve("Merged.java")));
    }

    @Test
    void aMissingInputIsReportedAndLeavesNoFile() throws IOException {
        Files.writeString(dir.resolve("O.java"), GREET);
        Files.writeString(dir.resolve("A.java"), GREET);
        String reported = run("Missing.java");

        assertTrue(reported.contains("FileNotFoundException"));
        assertTrue(reported.contains("Missing.java"));
        // The failure is reported before any output file is created.
        assertEquals(Set.of("O.java", "A.java"), filesLeft());

        // Without -pathM2 and -pathOutput, Main must return without throwing and still create
        // nothing.
        Main.main(new String[]{"-pathOri", dir.resolve("O.java").toString(), "-pathM1", dir.resolve("A.java").toString()});
        assertEquals(Set.of("O.java", "A.java"), filesLeft());
    }
}
