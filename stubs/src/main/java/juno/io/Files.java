// Stand-in for the juno library (not on Maven Central): whole-file text read and write in UTF-8.
package juno.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class Files {

    private Files() {
    }

    public static String readString(File f) throws IOException {
        return java.nio.file.Files.readString(f.toPath(), StandardCharsets.UTF_8);
    }

    public static void write(File f, String s) throws IOException {
        java.nio.file.Files.writeString(f.toPath(), s, StandardCharsets.UTF_8);
    }
}
