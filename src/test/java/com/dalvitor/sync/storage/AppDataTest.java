/*
 * Checks that AppData settings survive a save and load through the real settings file, and that a
 * corrupt file makes load throw while the current singleton stays in place. Each test first
 * snapshots the file's bytes; restore writes them back, or deletes the file if none existed, and
 * then reloads so later code sees the original settings.
 */
package com.dalvitor.sync.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.utils.FileManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Uses the real file (appDataDir/data/appData.json) and puts back what was there.
 */
class AppDataTest {

    private final File file = new File(FileManager.appDataDir, "data/appData.json");
    /**
     * Null means the file did not exist before the test, and restore then deletes whatever the
     * test created.
     */
    private byte[] original;

    @BeforeEach
    void keep() throws Exception {
        original = file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    @AfterEach
    void restore() throws Exception {
        if (original != null)
            Files.write(file.toPath(), original);
        else
            Files.deleteIfExists(file.toPath());
        AppData.load();
    }

    @Test
    void savedSettingsAreLoadedBack() throws Exception {
        AppData data = AppData.get();
        data.runOnStartup = false;
        data.webFilterPrinter = "zebra,tsc";
        data.webCodePage = "windows-1252";
        // guardarOrFail writes the values to disk; the instance that load returns must then be the
        // one get returns.
        data.guardarOrFail();

        AppData loaded = AppData.load();
        assertSame(loaded, AppData.get());
        assertFalse(loaded.runOnStartup);
        assertEquals("zebra,tsc", loaded.webFilterPrinter);
        assertEquals("windows-1252", loaded.webCodePage);
    }

    @Test
    void unreadableFileThrowsAndKeepsCurrentSettings() throws Exception {
        AppData current = AppData.get();
        // load must throw on broken JSON and must not replace the instance that get returns.
        Files.writeString(FileManager.file(file).toPath(), "{ not json");
        assertThrows(Exception.class, AppData::load);
        assertSame(current, AppData.get());
    }
}
