/*
 * Runs DIRECT_LINK profiles on SQLite, PostgreSQL and MariaDB (the local servers database() points
 * at), each in table mode and in raw-query mode. It checks the CSV outputs, then inserts a row and
 * waits for the next periods to include it. The second test goes through ODBC, using a DSN
 * properties file that maps a name to a SQLite JDBC URL. It checks subtype detection and the table
 * listing, and checks that an unknown DSN is reported in an error naming it.
 */
package com.dalvitor.sync.service;

import static com.dalvitor.sync.service.ServiceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.datasource.DatabaseMetadataService;
import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;
import com.dalvitor.sync.model.SyncProfile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlSyncTest {

    /**
     * The same table name on every database; createTable drops and recreates it, so each run
     * starts with the same three rows.
     */
    private static final String TABLE = "d_sql_items";

    @TempDir
    File tmp;

    private static void createTable(DatabaseConfig c) throws Exception {
        // The row with a NULL code is expected to be left out of every output.
        execute(c, "DROP TABLE IF EXISTS " + TABLE,
                "CREATE TABLE " + TABLE + " (code VARCHAR(20), name VARCHAR(50), qty INTEGER)",
                "INSERT INTO " + TABLE + " VALUES ('001', 'Uno', 1), (NULL, 'Sin codigo', 5), ('002', 'Dos', 2)");
    }

    @Test
    void scheduledQueriesReachTheLocalFolderEveryPeriod() throws Exception {
        List<DatabaseConfig> dbs = List.of(
                database(DatabaseType.sqlite, new File(tmp, "items.db").getAbsolutePath()),
                database(DatabaseType.postgresql, null),
                database(DatabaseType.mariadb, null));
        List<SyncProfile> profiles = new ArrayList<>();
        for (DatabaseConfig c : dbs) {
            createTable(c);
            // A new config per profile; c.path is null for the two servers, and database() ignores
            // it for them.
            DatabaseConfig table = database(c.type, c.path);
            table.tableName = TABLE;
            profiles.add(sqlProfile("d-job3-table-" + c.type, table, "CODE", "code", "NAME", "name", "QTY", "qty"));
            DatabaseConfig raw = database(c.type, c.path);
            raw.isRawQuery = true;
            // The query reads name before code and keeps only qty > 1, so the output holds just
            // 002 at first and 003 later, in CODE, NAME order from the mapping.
            raw.rawQuery = "SELECT name AS nombre, code AS codigo FROM " + TABLE + " WHERE qty > 1";
            profiles.add(sqlProfile("d-job3-raw-" + c.type, raw, "CODE", "codigo", "NAME", "nombre"));
        }
        SyncProfile[] all = profiles.toArray(new SyncProfile[0]);
        try {
            start(all);
            for (DatabaseConfig c : dbs) {
                waitFor(c.type + " table", () -> contentIs(localFile("d-job3-table-" + c.type), "CODE,NAME,QTY\r\n001,Uno,1\r\n002,Dos,2\r\n"));
                waitFor(c.type + " raw query", () -> contentIs(localFile("d-job3-raw-" + c.type), "CODE,NAME\r\n002,Dos\r\n"));
            }
            // The next periods pick up new rows.
            for (DatabaseConfig c : dbs) {
                // Inserted only after the first outputs match, so only a later periodic run can
                // produce the new lines.
                execute(c, "INSERT INTO " + TABLE + " VALUES ('003', 'Tres', 3)");
            }
            for (DatabaseConfig c : dbs) {
                waitFor(c.type + " table again", () -> contentIs(localFile("d-job3-table-" + c.type), "CODE,NAME,QTY\r\n001,Uno,1\r\n002,Dos,2\r\n003,Tres,3\r\n"));
                waitFor(c.type + " raw query again", () -> contentIs(localFile("d-job3-raw-" + c.type), "CODE,NAME\r\n002,Dos\r\n003,Tres\r\n"));
            }
        } finally {
            stop(all);
            // Only the server tables need dropping; index 1 is PostgreSQL and 2 is MariaDB, and
            // the SQLite file goes away with the temporary directory.
            execute(dbs.get(1), "DROP TABLE " + TABLE);
            execute(dbs.get(2), "DROP TABLE " + TABLE);
        }
    }

    @Test
    void odbcProfileReadsThroughItsDsn() throws Exception {
        DatabaseConfig sqlite = database(DatabaseType.sqlite, new File(tmp, "odbc.db").getAbsolutePath());
        createTable(sqlite);
        File dsnFile = new File(tmp, "dsn.properties");
        // Backslashes are changed to slashes because a backslash is an escape character in
        // properties files.
        Files.writeString(dsnFile.toPath(), "D_ODBC_SQLITE=jdbc:sqlite:" + sqlite.path.replace("\\", "/") + "\n");
        System.setProperty("odbcbridge.dsn.file", dsnFile.getAbsolutePath());

        DatabaseConfig odbc = new DatabaseConfig();
        odbc.setType(DatabaseType.odbc);
        odbc.database = "D_ODBC_SQLITE";
        // No user or password was set, so both are passed as null.
        odbc.detectSubtypeFromODBC(odbc.database, odbc.user, odbc.psw);
        assertEquals(DatabaseType.sqlite, odbc.subtype);
        // The DSN's database holds exactly the one table that createTable made.
        assertArrayEquals(new String[]{TABLE}, DatabaseMetadataService.getTables(odbc, odbc.database));
        odbc.tableName = TABLE;
        SyncProfile profile = sqlProfile("d-job6-odbc", odbc, "CODE", "code", "NAME", "name");

        DatabaseConfig unknown = new DatabaseConfig();
        unknown.setType(DatabaseType.odbc);
        unknown.database = "D_ODBC_MISSING";
        // The DSN does not exist in the properties file; the only outcome the test expects is an
        // error naming it.
        unknown.isRawQuery = true;
        SyncProfile missing = sqlProfile("d-job6-missing", unknown, "CODE", "code");
        try {
            start(profile, missing);
            waitFor("odbc output", () -> contentIs(localFile("d-job6-odbc"), "CODE,NAME\r\n001,Uno\r\n002,Dos\r\n"));
            waitFor("unknown DSN reported", () -> errors.stream().anyMatch(e -> e.contains("D_ODBC_MISSING")));
        } finally {
            stop(profile, missing);
            // The property is cleared after stop, so tests that run later don't see this DSN file.
            System.clearProperty("odbcbridge.dsn.file");
        }
    }
}
