/*
 * Shared helpers for the service tests: builders for file and SQL profiles, a SQL runner, output
 * paths, polling and atomic file drops. The three static lists collect every log, success and
 * error message from the Events bus once the class loads, and they are never cleared, so tests
 * search them or compare against earlier counts. A test builds profiles, passes them to start,
 * polls with waitFor, then calls stop in finally, which also removes the profiles from the store.
 */
package com.dalvitor.sync.service;

import static org.junit.jupiter.api.Assertions.fail;

import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.events.Events;
import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.json.JsonDao;
import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;
import com.dalvitor.sync.model.SyncFile;
import com.dalvitor.sync.model.SyncProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Runs profiles the way the program does: saved through JsonDB, loaded into SyncProfileService like
 * SyncProfileListPanel.updateListOrFaild, then SyncProfileService.start() on the Swing thread. Collects the log events.
 */
public final class ServiceTestSupport {

    /**
     * Copy-on-write lists let the test thread iterate or search them while the listeners keep
     * appending.
     */
    public static final List<String> logs = new CopyOnWriteArrayList<>();
    public static final List<String> successes = new CopyOnWriteArrayList<>();
    public static final List<String> errors = new CopyOnWriteArrayList<>();

    static {
        // Registered once, in the static initializer, so each message is recorded once however
        // many test classes use these helpers.
        Events.onLog(m -> logs.add(m.getValue()));
        Events.onSuccess(m -> successes.add(m.getValue()));
        // Only the error's message text is kept; String.valueOf turns a null message into "null"
        // instead of failing.
        Events.onError(m -> errors.add(String.valueOf(m.getValue().getMessage())));
    }

    private ServiceTestSupport() {
    }

    public static void start(SyncProfile... profiles) throws Exception {
        JsonDao<SyncProfile> dao = JsonDB.getDao(SyncProfile.class);
        for (SyncProfile p : profiles) {
            dao.save(p);
        }
        // Reloading from the file gives the service separate copies, so later changes to the
        // test's objects do not reach the running services.
        dao.invalidateCache();
        List<SyncProfile> objects = dao.all();
        Collections.reverse(objects);
        SyncProfileService services = SyncProfileService.getInstance();
        // On the Swing thread, like the Start button: an open main window reloads the same list there.
        SwingUtilities.invokeAndWait(() -> {
            // Clearing first removes profiles left by an earlier start from the service's list.
            services.syncProfiles.clear();
            services.syncProfiles.addAll(objects);
            services.start();
        });
    }

    public static void stop(SyncProfile... profiles) throws Exception {
        SwingUtilities.invokeAndWait(() -> SyncProfileService.getInstance().stop());
        // stop() waits 10 ms only; let the watcher finish its pass before the next test starts one.
        Thread.sleep(600);
        JsonDao<SyncProfile> dao = JsonDB.getDao(SyncProfile.class);
        for (SyncProfile p : profiles) {
            // delete is given the test's own instances, not the reloaded copies; JsonDBTest
            // deletes an original instance the same way.
            dao.delete(p);
        }
    }

    /** mapping: target, source, target, source, ... in order. */
    public static SyncProfile profile(String name, String... mapping) {
        SyncProfile p = new SyncProfile();
        p.name = name;
        p.destinationFileName = name;
        p.destinationType = SyncProfile.Destination.DIRECTORY;
        p.appType = SyncProfile.AppType.DALVITOR;
        // The arguments are read in pairs; an odd count throws on the last target, and a repeated
        // target keeps its last source.
        for (int i = 0; i < mapping.length; i += 2) {
            p.columnMappings.put(mapping[i], mapping[i + 1]);
        }
        return p;
    }

    public static SyncProfile fileProfile(String name, File folder, String extensions, SyncFile.ActionAfter action, String... mapping) {
        SyncProfile p = profile(name, mapping);
        p.serviceType = SyncProfile.ServiceType.SYNC_FILE;
        // Any extension list containing "xls" (so "xlsx" too) selects Excel; anything else selects
        // CSV.
        p.sgbdType = extensions.contains("xls") ? SyncProfile.SGBDType.Excel : SyncProfile.SGBDType.CSV;
        p.syncFile = new SyncFile();
        p.syncFile.scanFolder = folder.getAbsolutePath();
        p.syncFile.allowedFileExtensions = extensions;
        p.syncFile.actionAfterProcessing = action;
        // UTF-8 matches the encoding drop writes.
        p.syncFile.charset = StandardCharsets.UTF_8;
        return p;
    }

    public static SyncProfile sqlProfile(String name, DatabaseConfig config, String... mapping) {
        SyncProfile p = profile(name, mapping);
        p.serviceType = SyncProfile.ServiceType.DIRECT_LINK;
        p.sgbdType = SyncProfile.SGBDType.mapToSGBDType(config.type);
        p.databaseConfig = config;
        // No initial delay, so the first query runs right after start; the 300 period can be
        // overridden by callers.
        config.initialDelay = 0;
        config.recurringPeriod = 300;
        return p;
    }

    /** The local test servers (PostgreSQL, MariaDB: database, user and password "sync") or a SQLite file. */
    public static DatabaseConfig database(DatabaseType type, String pathOrHost) {
        DatabaseConfig c = new DatabaseConfig();
        c.setType(type);
        // pathOrHost is used only for SQLite; the server types always get the fixed local host and
        // credentials.
        if (type == DatabaseType.sqlite) {
            c.path = pathOrHost;
        } else {
            c.host = "127.0.0.1";
            c.database = "sync";
            c.user = "sync";
            c.psw = "sync";
        }
        return c;
    }

    public static void execute(DatabaseConfig config, String... sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(config.buildJdbcUrl(), config.user, config.psw);
             Statement st = conn.createStatement()) {
            for (String s : sql) {
                // The statements run in order on one connection; the first that fails throws and
                // the rest are skipped.
                st.execute(s);
            }
        }
    }

    /** The DIRECTORY destination: Documents/Vendor/Dalvitor Sync/Local/&lt;name&gt;.csv */
    public static File localFile(String name) {
        return new File(AppConfigs.APP_HOME_DIRECTORY_PATH, "Local/" + name + ".csv");
    }

    public static String read(File file) throws Exception {
        // A missing file reads as "", so polling conditions simply stay false until the output
        // appears.
        return file.exists() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 30 s; the failure message includes the errors collected so
        // far.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "; errors: " + errors);
            }
            Thread.sleep(100);
        }
    }

    /** Drops a file into a watched folder whole: written beside the folder, then moved in, so no pass reads it half written. */
    public static void drop(File file, String text) throws Exception {
        // The temporary file goes into the grandparent folder, outside the watched one:
        // tmp/cloud/a.csv is first written as tmp/a.csv.part. Both paths share a file system, so
        // ATOMIC_MOVE can be used.
        File part = new File(file.getParentFile().getParentFile(), file.getName() + ".part");
        Files.writeString(part.toPath(), text, StandardCharsets.UTF_8);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    public static boolean contentIs(File file, String expected) {
        try {
            // Read failures become false so the check can be polled.
            return expected.equals(read(file));
        } catch (Exception e) {
            return false;
        }
    }
}
