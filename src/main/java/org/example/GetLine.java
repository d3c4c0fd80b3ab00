/*
 * Returns the line with the given 1-based number, or null when the file is shorter or reading
 * fails, after printing the IOException's stack trace.
 */
package org.example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class GetLine {
    public String getLineFromFile(String filePath, int lineNumber) {
        String line = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            int currentLine = 0;
            while ((line = reader.readLine()) != null) {
                currentLine++;
                if (currentLine == lineNumber) {
                    return line;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
