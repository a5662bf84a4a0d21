/*
 * Exercises the JSON store's DAO for SyncProfile and PrinterModel: save, listing, lookup by
 * predicate, delete and the cache. After each save the tests call invalidateCache, so the next
 * read comes from the file under FileManager.userDataDir and the assertions check what was
 * persisted rather than the objects still in memory. One test also reads the raw file text to
 * confirm the two secret fields are not written as plain text, yet read back intact. Another shows
 * that saving an object twice keeps one entry and that invalidateCache throws away in-place edits
 * to cached objects.
 */
package com.dalvitor.sync.json;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.model.Cloud;
import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;
import com.dalvitor.sync.model.PrinterModel;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.FileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonDBTest {

    /**
     * Returns the DAO's backing file as UTF-8 text; for example, "SyncProfile" reads
     * data/SyncProfile.json under the user data directory.
     */
    private static String onDisk(String name) throws Exception {
        return Files.readString(new File(FileManager.userDataDir, "data/" + name + ".json").toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void syncProfileSavedListedFoundDeletedWithSecretsEncrypted() throws Exception {
        JsonDao<SyncProfile> dao = JsonDB.getDao(SyncProfile.class);
        // The store is shared with other tests, so the counts below are checked against this
        // baseline and not against an absolute number.
        int before = dao.all().size();

        SyncProfile p = new SyncProfile();
        p.name = "Stock";
        p.serviceType = SyncProfile.ServiceType.DIRECT_LINK;
        p.sgbdType = SyncProfile.SGBDType.PostgreSQL;
        p.databaseConfig = new DatabaseConfig();
        p.databaseConfig.setType(DatabaseType.postgresql);
        p.databaseConfig.psw = "db-Secret-1";
        p.cloud = new Cloud();
        p.cloud.secretToken = "cloud-Secret-2";
        dao.save(p);
        // save gives the profile a uuid when it has none, and the lookups and the file check below
        // depend on that uuid.
        assertNotNull(p.uuid);

        String json = onDisk("SyncProfile");
        assertTrue(json.contains(p.uuid));
        // The uuid check above proves the profile reached the file, so these two assertions can't
        // pass on an empty or stale file.
        assertFalse(json.contains("db-Secret-1"));
        assertFalse(json.contains("cloud-Secret-2"));

        // Without this, find could return the same cached instance; assertNotSame below confirms
        // the object came back through JSON.
        dao.invalidateCache();
        String uuid = p.uuid;
        SyncProfile read = dao.find(it -> uuid.equals(it.uuid));
        assertNotSame(p, read);
        // The plain secrets come back on load even though the file does not contain them.
        assertEquals("db-Secret-1", read.databaseConfig.psw);
        assertEquals("cloud-Secret-2", read.cloud.secretToken);
        assertEquals(DatabaseType.postgresql, read.databaseConfig.type);
        assertEquals(before + 1, dao.all().size());

        dao.delete(read);
        dao.invalidateCache();
        // After delete and a reload from disk, no entry has the uuid, so find gives null.
        assertNull(dao.find(it -> uuid.equals(it.uuid)));
        assertEquals(before, dao.all().size());
    }

    @Test
    void printerSavedListedFoundDeleted() throws Exception {
        JsonDao<PrinterModel> dao = JsonDB.getDao(PrinterModel.class);
        PrinterModel m = new PrinterModel();
        m.name = "Zebra";
        m.address = "127.0.0.1";
        dao.save(m);

        dao.invalidateCache();
        // Matching on the uuid as well as the address keeps another saved printer with the same
        // address from satisfying the lookup.
        PrinterModel read = dao.find(it -> "127.0.0.1".equals(it.address) && m.uuid.equals(it.uuid));
        assertEquals("Zebra", read.name);
        // type is never assigned in this test, so the NETWORK value comes from PrinterModel
        // itself.
        assertEquals(PrinterModel.Type.NETWORK, read.type);
        assertTrue(dao.all().stream().anyMatch(it -> m.uuid.equals(it.uuid)));

        dao.delete(read);
        dao.invalidateCache();
        assertTrue(dao.all().stream().noneMatch(it -> m.uuid.equals(it.uuid)));
    }

    /** Edit dialogs change objects in place and rely on save replacing and invalidateCache discarding. */
    @Test
    void saveReplacesByUuidAndInvalidateCacheDropsUnsavedEdits() throws Exception {
        JsonDao<PrinterModel> dao = JsonDB.getDao(PrinterModel.class);
        PrinterModel m = new PrinterModel();
        m.name = "A";
        m.address = "127.0.0.2";
        dao.save(m);
        // Baseline taken after the first save, so the next check isolates the effect of saving
        // again.
        int size = dao.all().size();

        m.name = "B";
        dao.save(m);
        // The second save of the same uuid replaces the entry instead of adding one, so the size
        // stays at the baseline.
        assertEquals(size, dao.all().size());

        // find returns the cached instance, so renaming it changes the cache and not the file.
        PrinterModel cached = dao.find(it -> m.uuid.equals(it.uuid));
        cached.name = "not saved";
        // The list from all() is reversed and cleared here; after invalidateCache the full size
        // comes back from disk, so neither the edits nor the list changes were written.
        List<PrinterModel> list = dao.all();
        Collections.reverse(list);
        list.clear();
        dao.invalidateCache();
        assertEquals(size, dao.all().size());
        // The name is "B" from the last save, not the unsaved in-place edit.
        assertEquals("B", dao.find(it -> m.uuid.equals(it.uuid)).name);
        dao.delete(m);
    }

    @Test
    void mapperToStringGivesTheJsonText() throws Exception {
        // A one-entry map has only one possible key order, so the exact string can be compared; it
        // also checks that the output is compact, with no spaces.
        assertEquals("{\"name\":\"Stock\"}", JsonMapper.getInstance().toString(Map.of("name", "Stock")));
    }
}
