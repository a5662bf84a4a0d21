/*
 * Runs the schema summary, CSV backup, query export and SQLite backup once on a SQLite file and
 * once on the PostgreSQL server given by ServiceTestSupport.database, plus a failing connection, a
 * preview limit and parameter substitution. The helpers turn the callback APIs into blocking
 * calls: each completes a CompletableFuture from its callbacks and waits at most 30 seconds, so a
 * callback that never comes ends in a TimeoutException.
 */
package com.dalvitor.sync.datasource;

import static com.dalvitor.sync.service.ServiceTestSupport.database;
import static com.dalvitor.sync.service.ServiceTestSupport.execute;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseToolsTest {

    /**
     * Dropped if present before creating it and dropped again at the end, so a run left halfway
     * does not break the next one.
     */
    private static final String TABLE = "d_tools_items";

    @TempDir
    File tmp;

    /**
     * onProgress is ignored; onCompleted delivers the summary text, and onError makes get throw an
     * ExecutionException.
     */
    private static String schema(DatabaseConfig c) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        new DatabaseSchemaAnalyzer(c).generateCompactSummaryAsync(new DatabaseSchemaAnalyzer.CompactSummaryCallback() {
            public void onProgress(int completed, int total) {
            }

            public void onCompleted(List<DatabaseSchemaAnalyzer.TableInfo> results, String summary) {
                done.complete(summary);
            }

            public void onError(Exception error) {
                done.completeExceptionally(error);
            }
        });
        return done.get(30, TimeUnit.SECONDS);
    }

    /**
     * Each table maps to its record count on success or to its exception on a table error; the map
     * is returned only after onFinished, while onError makes get throw instead.
     */
    private static Map<String, Object> backupCsv(DatabaseConfig c, String dir) throws Exception {
        Map<String, Object> results = new ConcurrentHashMap<>();
        CompletableFuture<Void> done = new CompletableFuture<>();
        new DatabaseCsvBackupService(c).backupAllTablesAsync(dir, new DatabaseCsvBackupService.BackupCallback() {
            public void onTableSuccess(String table, DatabaseCsvBackupService.BackupStats stats) {
                results.put(table, stats.recordCount);
            }

            public void onTableError(String table, Exception error) {
                results.put(table, error);
            }

            public void onError(Exception error) {
                done.completeExceptionally(error);
            }

            public void onFinished() {
                done.complete(null);
            }
        });
        done.get(30, TimeUnit.SECONDS);
        return results;
    }

    private static int exportQuery(DatabaseConfig c, String dir, String sql) throws Exception {
        CompletableFuture<Integer> done = new CompletableFuture<>();
        // A one-element array, because the anonymous callback cannot assign a local variable; -1
        // stays when onFinished comes without onSuccess.
        int[] count = {-1};
        new DatabaseCsvBackupService(c).exportQueryToCsvAsync(dir, "query.csv", sql, new DatabaseCsvBackupService.QueryExportCallback() {
            public void onSuccess(String fileName, DatabaseCsvBackupService.BackupStats stats) {
                count[0] = stats.recordCount;
            }

            public void onError(String fileName, Exception error) {
                done.completeExceptionally(error);
            }

            public void onFinished(String fileName) {
                done.complete(count[0]);
            }
        });
        return done.get(30, TimeUnit.SECONDS);
    }

    @Test
    void schemaCsvExportsAndSqliteBackupOnSqliteAndPostgresql() throws Exception {
        for (DatabaseConfig c : List.of(database(DatabaseType.sqlite, new File(tmp, "tools.db").getAbsolutePath()),
                database(DatabaseType.postgresql, null))) {
            // The binary column type differs between the two databases: BLOB on SQLite, BYTEA on
            // PostgreSQL.
            String blob = c.type == DatabaseType.sqlite ? "BLOB" : "BYTEA";
            execute(c, "DROP TABLE IF EXISTS " + TABLE,
                    "CREATE TABLE " + TABLE + " (id INTEGER, name VARCHAR(20), photo " + blob + ")",
                    "INSERT INTO " + TABLE + " (id, name) VALUES (1, 'Uno'), (2, 'Dos, grande')");
            try {
                String summary = schema(c);
                assertTrue(summary.contains(TABLE), summary);

                // Separate folders per database type keep the two passes from overwriting each
                // other's files.
                File dir = new File(tmp, c.type + "/ExportDB/x");
                assertEquals(2, backupCsv(c, dir.getPath()).get(TABLE));
                // Header from the column names, CRLF line ends, the null photo as an empty field,
                // and "Dos, grande" in quotes because of its comma.
                assertEquals("id,name,photo\r\n1,Uno,\r\n2,\"Dos, grande\",\r\n",
                        Files.readString(new File(dir, TABLE + ".csv").toPath(), StandardCharsets.UTF_8));

                File data = new File(tmp, c.type + "/ExportData/x");
                assertEquals(1, exportQuery(c, data.getPath(), "SELECT name FROM " + TABLE + " WHERE id = 2"));
                assertEquals("name\r\n\"Dos, grande\"\r\n", Files.readString(new File(data, "query.csv").toPath(), StandardCharsets.UTF_8));

                // The returned SQLite file is opened with the SQLite JDBC driver and the names are
                // read back in id order.
                File sqlite = new DatabaseSqliteBackupService(c).backupAllTablesToSqlite(new File(tmp, c.type + "/sqlite").getPath(), "backup");
                try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + sqlite);
                     ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM " + TABLE + " ORDER BY id")) {
                    assertTrue(rs.next());
                    assertEquals("Uno", rs.getString(1));
                    assertTrue(rs.next());
                    assertEquals("Dos, grande", rs.getString(1));
                    assertFalse(rs.next());
                }
            } finally {
                // Drops the table even after a failed assertion, so nothing is left on the
                // PostgreSQL server.
                execute(c, "DROP TABLE " + TABLE);
            }
        }
    }

    @Test
    void unreachableDatabaseEndsTheExportWithOnErrorOnly() {
        DatabaseConfig down = database(DatabaseType.postgresql, null);
        // Nothing is expected to answer on port 1, so connecting fails.
        down.port = 1;
        Exception e = assertThrows(Exception.class, () -> backupCsv(down, new File(tmp, "down").getPath()));
        // get wraps the error from onError in an ExecutionException, whose cause must name the
        // host and port it tried.
        assertTrue(String.valueOf(e.getCause()).contains("127.0.0.1:1"), String.valueOf(e.getCause()));
    }

    @Test
    void previewStopsAtItsLimitWhileTheSyncReadsEveryRowWithKnownTypes() throws Exception {
        DatabaseConfig c = database(DatabaseType.sqlite, new File(tmp, "many.db").getAbsolutePath());
        execute(c, "CREATE TABLE t (id INTEGER, price REAL, name TEXT, photo BLOB)",
                "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 150) INSERT INTO t SELECT i, i * 1.5, 'n' || i, x'00' FROM n");
        try (DataReaderStrategy preview = DataReaderFactory.createPreview(c, "SELECT * FROM t", 100);
             DataReaderStrategy full = DataReaderFactory.create(c, "SELECT * FROM t")) {
            int rows = 0;
            while (preview.next()) rows++;
            assertEquals(100, rows);
            rows = 0;
            while (full.next()) rows++;
            assertEquals(150, rows);
            // Index 4 lies past the table's four columns, and getColumnType reports UNKNOWN there
            // instead of throwing.
            assertEquals(List.of(ColumnType.INTEGER, ColumnType.REAL, ColumnType.STRING, ColumnType.BLOB, ColumnType.UNKNOWN),
                    List.of(full.getColumnType(0), full.getColumnType(1), full.getColumnType(2), full.getColumnType(3), full.getColumnType(4)));
        }
    }

    @Test
    void aParameterWhoseNameStartsAnotherKeepsTheLongerOne() {
        // The LinkedHashMap puts "id" before "idx"; replacing ":id" first as plain text would turn
        // ":idx" into "'1'x", and the expected string shows the longer name is kept.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("id", "1");
        values.put("idx", "2");
        assertEquals("SELECT * FROM t WHERE a = '1' AND b = '2'",
                DatabaseQueryBuilder.substituteParameters("SELECT * FROM t WHERE a = :id AND b = :idx", values));
    }
}
