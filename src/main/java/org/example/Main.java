/*
 * Merges two edited versions of a Java file against their common original and writes the result to
 * the output path. Each input is parsed with JavaParser and printed, and each printed version is
 * diffed against the printed original. The first delta of each patch decides the path. Edits
 * starting on different lines are applied line by line. Two single-line changes of the same line
 * are split into pieces by CodeFormatter, then diffed and merged piece by piece. Overlapping edits
 * print "Complete conflict" and "fault" and stop; otherwise the merged text is reparsed and its
 * printed form is written out, with intermediate files kept beside the output.
 */
package org.example;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main {

    public static void main(String[] args) throws IOException {
        Path parentPath=null;
        try {
            Options options = new Options();
            // Each option is required and takes a value, as in -pathOri file. A missing one makes
            // parse throw a ParseException, reported below before returning, so the hasOption
            // checks succeed after any successful parse.
            options.addRequiredOption("pathOri", null, true, "");
            options.addRequiredOption("pathM1", null, true, "");
            options.addRequiredOption("pathM2", null, true, "");
            options.addRequiredOption("pathOutput", null, true, "");

            CommandLineParser parser = new DefaultParser();
            String original = null;
            String modification1 = null;
            String modification2 = null;
            String outputPath=null;
            try {
                CommandLine cmd = parser.parse(options, args);

                if (cmd.hasOption("pathOri")) {
                    original = cmd.getOptionValue("pathOri");
                    System.out.println("pathOri: " + original);
                }

                if (cmd.hasOption("pathM1")) {
                    modification1 = cmd.getOptionValue("pathM1");
                    System.out.println("pathM1: " + modification1);
                }

                if (cmd.hasOption("pathM2")) {
                    modification2 = cmd.getOptionValue("pathM2");
                    System.out.println("pathM2: " + modification2);
                }

                if (cmd.hasOption("pathOutput")) {
                    outputPath = cmd.getOptionValue("pathOutput");
                    System.out.println("pathOutput: " + outputPath);
                }
            } catch (ParseException e) {
                System.err.println("Command-line parsing failed: " + e.getMessage());
                return;
            }

            // Every intermediate file goes into the directory holding the output file.
            Path path = Paths.get(outputPath);
            parentPath = path.toAbsolutePath().getParent();


            Main main =new Main();
            // parseJavaCode throws FileNotFoundException for a missing input, which the outer
            // IOException handler reports.
            CompilationUnit originalAct=main.parseJavaCode(original);
            CompilationUnit modification1Act=main.parseJavaCode(modification1);
            CompilationUnit modification2Act=main.parseJavaCode(modification2);

            // JavaParser's printed form normalizes layout, so differences in whitespace alone
            // between the inputs do not reach the diff.
            String originalActString=originalAct.toString();
            String modification1ActString=modification1Act.toString();
            String modification2ActString=modification2Act.toString();


            try (FileWriter fileWriter = new FileWriter(parentPath.resolve("act.txt").toString())) {
                fileWriter.write(originalActString);
            }
            try (FileWriter fileWriter = new FileWriter(parentPath.resolve("modification1Act.txt").toString())) {
                fileWriter.write(modification1ActString);
            }
            try (FileWriter fileWriter = new FileWriter(parentPath.resolve("modification2Act.txt").toString())) {
                fileWriter.write(modification2ActString);
            }
            try (FileWriter fileWriter = new FileWriter(parentPath.resolve("originalCodeFormatterString.java").toString())) {
                fileWriter.write(originalActString);
            }
            try (FileWriter fileWriter = new FileWriter(parentPath.resolve("modification1CodeFormatterString.java").toString())) {
                fileWriter.write(modification1ActString);
            }
            try (FileWriter fileWriter = new FileWriter(parentPath.resolve("modification2CodeFormatterString.java").toString())) {
                fileWriter.write(modification2ActString);
            }


            List<String> originalFile =
                    Files.readAllLines(parentPath.resolve("act.txt"));  // 读取原始文件的所有行
            List<String> modifiedFile1 =
                    Files.readAllLines(parentPath.resolve("modification1Act.txt"));  // 读取修改后的文件的所有行
            List<String> modifiedFile2 =
                    Files.readAllLines(parentPath.resolve("modification2Act.txt"));


            // Each patch lists the regions where a modified version differs from the printed
            // original; only the first delta of each is used below.
            Patch<String> patch1 = DiffUtils.diff(originalFile, modifiedFile1);  // 使用 DiffUtils.diff 比较两个文件的差异，得到一个 Patch 对象；
            Patch<String> patch2 = DiffUtils.diff(originalFile, modifiedFile2);

            // The printed files are parsed again so node ranges use the same line numbers as the
            // lists just read, which CodeFormatter needs when it picks nodes by line.
            CompilationUnit originalAct_1=main.parseJavaCode(parentPath.resolve("act.txt").toString());
            CompilationUnit modificationAct_1=main.parseJavaCode(parentPath.resolve("modification1Act.txt").toString());
            CompilationUnit modificationAct_2=main.parseJavaCode(parentPath.resolve("modification2Act.txt").toString());


            // Delta positions are 0-based. Adding 1 gives the 1-based line numbers used by
            // JavaParser ranges and GetLine. An input unchanged after reprinting has no delta: it
            // gets position 0 and no change type, so only the other side is applied.
            int modifiedPosition1=patch1.getDeltas().isEmpty()?0:patch1.getDeltas().get(0).getSource().getPosition()+1;
            int modifiedPosition2=patch2.getDeltas().isEmpty()?0:patch2.getDeltas().get(0).getSource().getPosition()+1;
            // The first delta covers the original lines from its position up to this end.
            int modifiedEnd1=patch1.getDeltas().isEmpty()?0:modifiedPosition1+patch1.getDeltas().get(0).getSource().size();
            int modifiedEnd2=patch2.getDeltas().isEmpty()?0:modifiedPosition2+patch2.getDeltas().get(0).getSource().size();

            // With a null type MergeTextLine matches none of its cases and returns the list
            // unchanged.
            DeltaType changeType1=patch1.getDeltas().isEmpty()?null:patch1.getDeltas().get(0).getType();
            DeltaType changeType2=patch2.getDeltas().isEmpty()?null:patch2.getDeltas().get(0).getType();


            if (modifiedPosition1!=modifiedPosition2 || modifiedPosition1==0){
                // An edit that reaches the line where the other one starts overlaps it.
                if(modifiedPosition1<modifiedPosition2 ? modifiedEnd1>modifiedPosition2 : modifiedEnd2>modifiedPosition1){
                    // A conflict stops the run without writing the output file.
                    System.out.println("Complete conflict");
                    System.out.println("fault");
                    return;
                }
                System.out.println("Completely conflict free");
                System.out.println("modifiedPosition_1: "+modifiedPosition1);
                System.out.println("modifiedPosition_2: "+modifiedPosition2);
                List<String> originalLineFile;

                // MergeTextLine applies the whole delta to the list it is given and blanks deleted
                // lines. The edit at the higher position is applied first, so the lower one's
                // position stays valid.
                if(modifiedPosition1>modifiedPosition2){
                    originalLineFile=MergeTextLine(changeType1,originalFile,modifiedFile1,patch1);
                    originalLineFile=MergeTextLine(changeType2,originalLineFile,modifiedFile2,patch2);
                }else {
                    originalLineFile=MergeTextLine(changeType2,originalFile,modifiedFile2,patch2);
                    originalLineFile=MergeTextLine(changeType1,originalLineFile,modifiedFile1,patch1);
                }

                try {
                    // Blanked lines are written as empty lines; reparsing and printing the result
                    // drops them.
                    FileWriter fileWriter = new FileWriter(parentPath.resolve("merge_act.txt").toString());
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                    for (String line: originalLineFile){
                        bufferedWriter.write(line);
                        bufferedWriter.newLine();
                    }

                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If the merged text is not valid Java, StaticJavaParser throws
                // ParseProblemException, an unchecked exception the IOException handler does not
                // catch.
                CompilationUnit mergedTextAct=main.parseJavaCode(parentPath.resolve("merge_act.txt").toString());

                // The output receives JavaParser's printed form of the merged unit, not the merged
                // text itself.
                try (FileWriter fileWriter = new FileWriter(outputPath)) {
                    fileWriter.write(mergedTextAct.toString());
                    System.out.println("success");
                }

                // Only the merge file is removed here; the files shared by both paths go after the
                // branch.
                deleteFileIfExists(parentPath.resolve("merge_act.txt").toString());
            }else {
                System.out.println("modifiedPosition: "+modifiedPosition1);
                // The token merge takes this one line from each version, so both sides must have
                // changed just this line into one line. An insertion above it, a deletion or a
                // change of more lines conflicts.
                if(changeType1!=DeltaType.CHANGE || changeType2!=DeltaType.CHANGE || modifiedEnd1!=modifiedPosition1+1
                        || modifiedEnd2!=modifiedPosition2+1 || patch1.getDeltas().get(0).getTarget().size()!=1
                        || patch2.getDeltas().get(0).getTarget().size()!=1){
                    System.out.println("Complete conflict");
                    System.out.println("fault");
                    return;
                }

                GetLine getLine=new GetLine();
                // Both positions are equal on this branch, so the same 1-based line is read from
                // each printed file.
                String originalLine= getLine.getLineFromFile(parentPath.resolve("act.txt").toString(),modifiedPosition1);
                String modification1Line= getLine.getLineFromFile(parentPath.resolve("modification1Act.txt").toString(),modifiedPosition1);
                String modification2Line= getLine.getLineFromFile(parentPath.resolve("modification2Act.txt").toString(),modifiedPosition2);


                CodeFormatter codeFormatter=new CodeFormatter();
                // Each line is split using the unit parsed from its own printed file, since the
                // nodes on that line differ between versions.
                String originalLineCodeFormatter=codeFormatter.formatCode(originalLine,originalAct_1,modifiedPosition1);
                String modification1LineCodeFormatter= codeFormatter.formatCode(modification1Line,modificationAct_1,modifiedPosition1);
                String modification2LineCodeFormatter= codeFormatter.formatCode(modification2Line,modificationAct_2,modifiedPosition2);

                // Writing the pieces and reading them back as lines turns each version of the line
                // into a list with one token or unmarked span per entry.
                try (FileWriter fileWriter = new FileWriter(parentPath.resolve("originalLineCodeFormatter.txt").toString())) {
                    fileWriter.write(originalLineCodeFormatter);
                }
                try (FileWriter fileWriter = new FileWriter(parentPath.resolve("modification1LineCodeFormatter.txt").toString())) {
                    fileWriter.write(modification1LineCodeFormatter);
                }
                try (FileWriter fileWriter = new FileWriter(parentPath.resolve("modification2LineCodeFormatter.txt").toString())) {
                    fileWriter.write(modification2LineCodeFormatter);
                }

                List<String> originalLineFile =
                        Files.readAllLines(parentPath.resolve("originalLineCodeFormatter.txt"));  // 读取原始文件的所有行
                List<String> modifiedLineFile1 =
                        Files.readAllLines(parentPath.resolve("modification1LineCodeFormatter.txt"));  // 读取修改后的文件的所有行
                List<String> modifiedLineFile2 =
                        Files.readAllLines(parentPath.resolve("modification2LineCodeFormatter.txt"));


                // The piece-level diffs use the original line's pieces as the common base.
                Patch<String> patchOML1 = DiffUtils.diff(originalLineFile, modifiedLineFile1);  // 使用 DiffUtils.diff 比较两个文件的差异，得到一个 Patch 对象；
                Patch<String> patchOML2 = DiffUtils.diff(originalLineFile, modifiedLineFile2);

                // Converted to 1-based piece numbers, as the line positions were.
                int modifiedLinePosition1 = patchOML1.getDeltas().get(0).getSource().getPosition()+1;
                int modifiedLinePosition2 = patchOML2.getDeltas().get(0).getSource().getPosition()+1;

                // Conflict when either delta's start or end lies within the other's span, both
                // ends included, so touching edits conflict too. Spans [2,3] and [3,4] clash at 3;
                // [2,3] and [4,5] pass all four tests.
                if((modifiedLinePosition1>=modifiedLinePosition2 &&
                        modifiedLinePosition1<=modifiedLinePosition2+patchOML2.getDeltas().get(0).getSource().getLines().size()) ||
                        (modifiedLinePosition1+patchOML1.getDeltas().get(0).getSource().getLines().size()>=modifiedLinePosition2 &&
                                modifiedLinePosition1+patchOML1.getDeltas().get(0).getSource().getLines().size()<=modifiedLinePosition2+
                                        patchOML2.getDeltas().get(0).getSource().getLines().size())||
                        (modifiedLinePosition2>=modifiedLinePosition1 &&
                                modifiedLinePosition2<=modifiedLinePosition1+patchOML1.getDeltas().get(0).getSource().getLines().size())||
                        (modifiedLinePosition2+patchOML2.getDeltas().get(0).getSource().getLines().size()>=modifiedLinePosition1 &&
                                modifiedLinePosition2+patchOML2.getDeltas().get(0).getSource().getLines().size()<=modifiedLinePosition1+
                                        patchOML1.getDeltas().get(0).getSource().getLines().size())
                ){
                    System.out.println("Complete conflict");
                    System.out.println("fault");
                    return;
                }

                // These types drive the same MergeTextLine cases as the line-level path.
                DeltaType changeTypeOML1=patchOML1.getDeltas().get(0).getType();
                DeltaType changeTypeOML2=patchOML2.getDeltas().get(0).getType();

                // The edit at the higher position is applied first. MergeTextLine places each edit
                // by source position, and inserting, blanking or replacing there leaves lower
                // indices unchanged for the second edit.
                if(modifiedLinePosition1>modifiedLinePosition2){
                    originalLineFile=MergeTextLine(changeTypeOML1,originalLineFile,modifiedLineFile1,patchOML1);
                    originalLineFile=MergeTextLine(changeTypeOML2,originalLineFile,modifiedLineFile2,patchOML2);
                }else {
                    originalLineFile=MergeTextLine(changeTypeOML2,originalLineFile,modifiedLineFile2,patchOML2);
                    originalLineFile=MergeTextLine(changeTypeOML1,originalLineFile,modifiedLineFile1,patchOML1);
                }

                // 将字符串列表转换为字符串
                String result = String.join(" ", originalLineFile);
                // Joining puts one space between pieces, so "x", "=", "1" become "x = 1", and
                // blanked pieces leave extra spaces; printing the reparsed file restores normal
                // spacing. The 1-based line number is turned back into a list index to replace
                // that line in the printed original.
                originalFile.set(modifiedPosition1-1, result);

                // The merged line is also written to its own file, removed with the other
                // piece-level files below.
                try (FileWriter fileWriter = new FileWriter(parentPath.resolve("mergeLine.txt").toString())) {
                    fileWriter.write(result);
                }
                try {
                    FileWriter fileWriter = new FileWriter(parentPath.resolve("newOriginal.txt").toString());
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                    for (String line: originalFile){
                        bufferedWriter.write(line);
                        bufferedWriter.newLine();
                    }

                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Parsing fails with the unchecked ParseProblemException if the replaced line
                // leaves invalid Java.
                CompilationUnit mergedTextAct=main.parseJavaCode(parentPath.resolve("newOriginal.txt").toString());

                try (FileWriter fileWriter = new FileWriter(outputPath)) {
                    fileWriter.write(mergedTextAct.toString());
                    System.out.println("Line conflict, abstract syntax tree does not conflict");
                    System.out.println("success");
                }

                // Removes the files created only on the piece-level path.
                deleteFileIfExists(parentPath.resolve("originalLineCodeFormatter.txt").toString());
                deleteFileIfExists(parentPath.resolve("modification1LineCodeFormatter.txt").toString());
                deleteFileIfExists(parentPath.resolve("modification2LineCodeFormatter.txt").toString());
                deleteFileIfExists(parentPath.resolve("mergeLine.txt").toString());
                deleteFileIfExists(parentPath.resolve("newOriginal.txt").toString());
            }
            // Reached by both merge paths; the printed copies of the inputs are removed last.
            deleteFileIfExists(parentPath.resolve("act.txt").toString());
            deleteFileIfExists(parentPath.resolve("modification1Act.txt").toString());
            deleteFileIfExists(parentPath.resolve("modification2Act.txt").toString());
            deleteFileIfExists(parentPath.resolve("originalCodeFormatterString.java").toString());
            deleteFileIfExists(parentPath.resolve("modification1CodeFormatterString.java").toString());
            deleteFileIfExists(parentPath.resolve("modification2CodeFormatterString.java").toString());

        } catch (IOException e) {
            e.printStackTrace();
            deleteFileIfExists(parentPath.resolve("merge_act.txt").toString());
            deleteFileIfExists(parentPath.resolve("originalLineCodeFormatter.txt").toString());
            deleteFileIfExists(parentPath.resolve("modification1LineCodeFormatter.txt").toString());
            deleteFileIfExists(parentPath.resolve("modification2LineCodeFormatter.txt").toString());
            deleteFileIfExists(parentPath.resolve("mergeLine.txt").toString());
            deleteFileIfExists(parentPath.resolve("newOriginal.txt").toString());
            deleteFileIfExists(parentPath.resolve("act.txt").toString());
            deleteFileIfExists(parentPath.resolve("modification1Act.txt").toString());
            deleteFileIfExists(parentPath.resolve("modification2Act.txt").toString());
            deleteFileIfExists(parentPath.resolve("originalCodeFormatterString.java").toString());
            deleteFileIfExists(parentPath.resolve("modification1CodeFormatterString.java").toString());
            deleteFileIfExists(parentPath.resolve("modification2CodeFormatterString.java").toString());

        }

    }

    /**
     * Reads and parses a Java source file. A missing path gives FileNotFoundException, and invalid
     * source raises JavaParser's unchecked ParseProblemException.
     */
    CompilationUnit parseJavaCode(String path) throws FileNotFoundException {
        File javaFile = new File(path);
        FileInputStream in = new FileInputStream(javaFile);
        CompilationUnit cu = StaticJavaParser.parse(in);
        return cu;
    }

    /**
     * Line-level merge of one delta. INSERT adds only the first target line at the source
     * position. DELETE blanks the first run of lines equal to the deleted ones, found by
     * findSubsetIndex, and does nothing when none matches. CHANGE replaces one line with the
     * modified file's line at the same index.
     */
    private static List<String> MergeText(DeltaType deltaType, List<String> original,
                                          List<String> modification, Patch<String> patch) {

        if(deltaType== DeltaType.INSERT){
            original.add(patch.getDeltas().get(0).getSource().getPosition(),
                    patch.getDeltas().get(0).getTarget().getLines().get(0));
        }
        if(deltaType== DeltaType.DELETE){
            List<String> modificedList=patch.getDeltas().get(0).getSource().getLines();
            int startIndex=findSubsetIndex(original,modificedList);
            if (startIndex >= 0) {
                for(int i=startIndex;i<startIndex+modificedList.size();i++){
                    original.set(i, "");
                }
            }
        }
        if(deltaType== DeltaType.CHANGE){
            original.set(patch.getDeltas().get(0).getSource().getPosition(),modification.get(patch.getDeltas().get(0).getSource().getPosition()));
        }
        return original;
    }

    /**
     * Token-level variant of MergeText. INSERT adds every target line. DELETE blanks the source
     * range. CHANGE replaces the source range with the target lines, so the list length changes by
     * target size minus source size.
     */
    private static List<String> MergeTextLine(DeltaType deltaType, List<String> original,
                                              List<String> modification, Patch<String> patch){
        if(deltaType== DeltaType.INSERT){
            // An inserted delta has an empty source, so its position is the index where the new
            // lines go in.
            original.addAll(patch.getDeltas().get(0).getSource().getPosition(),
                    patch.getDeltas().get(0).getTarget().getLines());
        }
        if(deltaType== DeltaType.DELETE){
            List<String> modificedList=patch.getDeltas().get(0).getSource().getLines();
            // Deleted entries are set to "" rather than removed, keeping the list length and later
            // indices unchanged.
            int startIndex=patch.getDeltas().get(0).getSource().getPosition();
            for(int i=startIndex;i<startIndex+modificedList.size();i++){
                original.set(i, "");
            }
        }
        if(deltaType== DeltaType.CHANGE){
            List<String> modificedList=patch.getDeltas().get(0).getTarget().getLines();
            int startIndex=patch.getDeltas().get(0).getSource().getPosition();
            int endIndex=startIndex+patch.getDeltas().get(0).getSource().getLines().size();
            // Source position 2 with one line and target lines a and b: index 2 is removed, a and
            // b go in at 2, and the list grows by one.
            original.subList(startIndex,endIndex).clear();
            original.addAll(startIndex,modificedList);
        }
        return original;
    }

    /**
     * Returns the first index where subset occurs as a contiguous run, or -1. An empty subset
     * matches at 0; a subset longer than the list skips the loop and gives -1.
     */
    public static int findSubsetIndex(List<String> list, List<String> subset) {
        for (int i = 0; i <= list.size() - subset.size(); i++) {
            if (list.subList(i, i + subset.size()).equals(subset)) {
                return i;
            }
        }
        return -1; // 子集列表不存在于主列表中
    }

    /**
     * Does nothing for a missing file, and the result of File.delete is not checked.
     */
    public static void deleteFileIfExists(String filePath) {
        File file = new File(filePath);

        if (file.exists()) {
            file.delete();
        }
    }
}
