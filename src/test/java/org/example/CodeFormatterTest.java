/*
 * Checks that CodeFormatter.formatCode turns one indented source line, given with its parsed unit,
 * into newline-separated tokens without the indentation.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import org.junit.jupiter.api.Test;

class CodeFormatterTest {

    @Test
    void splitsALineIntoItsTokensWithNewAndLongerNamesWhole() {
        CompilationUnit act = StaticJavaParser.parse(
                "class C {\n    Object o = new StringBuilder(counter + count);\n}\n");
        String line = "    Object o = new StringBuilder(counter + count);";

        // Spaces and punctuation between names stay together as one token, such as " = " or ");",
        // and counter is not split at the shorter count.
        assertEquals(String.join("\n", "Object", " ", "o", " = ", "new", " ", "StringBuilder", "(",
                "counter", " + ", "count", ");"), new CodeFormatter().formatCode(line, act, 2));
    }
}
