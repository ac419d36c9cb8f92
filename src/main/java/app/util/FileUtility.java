package app.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtility {

    /**
     * Writes text and a line end to the file, after its old content when append is set. Failures
     * are only printed.
     */
    public static void writeFile(File file, String text, boolean append) {
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
