/*
 * Tests FileManager in a temporary folder: deletion through a symbolic link, and moving a Windows
 * user path under this machine's home.
 */
package com.dalvitor.sync.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManagerTest {

    @TempDir
    File tmp;

    @Test
    void deleteRemovesALinkToAnOutsideFolderButNotThatFolderContents() throws Exception {
        File outside = new File(tmp, "outside");
        File kept = new File(outside, "kept.txt");
        File tree = new File(tmp, "tree");
        assertTrue(outside.mkdirs() && tree.mkdirs());
        Files.writeString(kept.toPath(), "x");
        // The link inside tree points outside it, so deleting tree must remove the link without
        // following it into outside.
        Files.createSymbolicLink(new File(tree, "link").toPath(), outside.toPath());

        FileManager.delete(tree);

        assertFalse(tree.exists());
        assertTrue(kept.exists());
    }

    @Test
    void refactorUserPathMovesAnotherUsersWindowsPathUnderThisHome() {
        Assumptions.assumeTrue(File.separator.equals("/"));
        FileManager.refactorUserPath(tmp, false); // loads FileManager and Log with the real home
        String home = System.getProperty("user.home");
        String name = System.getProperty("user.name");
        // Home and user name are swapped only after that first call, and restored in finally so
        // later tests see the real values.
        System.setProperty("user.home", "/home/me");
        System.setProperty("user.name", "me");
        try {
            // Another user's Windows path keeps its part below the user folder, placed under the
            // fake home.
            assertEquals(new File("/home/me/Documents/in.csv"),
                    FileManager.refactorUserPath("C:\\Users\\other\\Documents\\in.csv", false));
        } finally {
            System.setProperty("user.home", home);
            System.setProperty("user.name", name);
        }
    }
}
