/*
 * Tests the connection cache of JDBCDataSource on SQLite files in a temp folder. Instead of
 * waiting on the cleanup scheduler, the tests age cached connections by editing the private static
 * lastUsedTime map through reflection and call the private cleanupExpiredConnections pass
 * directly. closeAllConnections runs after each test because the cache is static and shared. The
 * last test checks in a separate JVM that turning the cache on still lets the program end.
 */
package com.dalvitor.sync.datasource;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDBCDataSourceTest {

    @TempDir
    File tmp;

    /**
     * With the cache turned on, getConnection hands out a cached connection, which idle and
     * cleanup then act on.
     */
    private JDBCDataSource cachedSqlite(String name) {
        return new JDBCDataSource().setDriverClassName("org.sqlite.JDBC")
                .setUrl("jdbc:sqlite:" + new File(tmp, name).getAbsolutePath())
                .setReadOnly(false).setUseCache(true);
    }

    /** Makes every cached connection look idle for that many more minutes. */
    @SuppressWarnings("unchecked")
    private static void idle(long minutes) throws Exception {
        // lastUsedTime maps each cached key to a time in milliseconds; subtracting moves every
        // last use that far into the past.
        Field lastUsed = JDBCDataSource.class.getDeclaredField("lastUsedTime");
        lastUsed.setAccessible(true);
        ((Map<String, Long>) lastUsed.get(null)).replaceAll((key, time) -> time - TimeUnit.MINUTES.toMillis(minutes));
    }

    /** Runs the pass the cleanup scheduler runs every 30 seconds. */
    private static void cleanup() throws Exception {
        Method pass = JDBCDataSource.class.getDeclaredMethod("cleanupExpiredConnections");
        pass.setAccessible(true);
        pass.invoke(null);
    }

    @AfterEach
    void closeCached() {
        JDBCDataSource.closeAllConnections();
    }

    @Test
    void printingHidesThePassword() {
        JDBCDataSource ds = new JDBCDataSource().setUsername("sync").setPassword("s3cret-pw");
        // toString must not contain the password text; it is passed as the assertion message so a
        // failure shows what was printed.
        assertFalse(ds.toString().contains("s3cret-pw"), ds.toString());
    }

    @Test
    void cachedConnectionClosesAfterTheConfiguredTimeout() throws Exception {
        // With a 5-minute timeout, 3 idle minutes stay under the limit and the connection stays
        // open; 3 more make 6, over 5, and cleanup closes it.
        Connection conn = cachedSqlite("timeout.db").setConnectionTimeoutMinutes(5).getConnection();
        idle(3);
        cleanup();
        assertFalse(conn.isClosed(), "closed after 3 of 5 idle minutes");
        idle(3);
        cleanup();
        assertTrue(conn.isClosed(), "still open after 6 of 5 idle minutes");
    }

    @Test
    void readingRowsKeepsTheCachedConnectionInUse() throws Exception {
        Connection conn = cachedSqlite("rows.db").getConnection();
        // A three-row query; the connection is aged 3 minutes after the first row, and the next()
        // calls between aging and cleanup must count as use, so cleanup leaves it open and the
        // third row, 3, can still be read.
        ResultSet rs = conn.createStatement().executeQuery("SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3");
        assertTrue(rs.next());
        idle(3);
        assertTrue(rs.next());
        cleanup();
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
    }

    @Test
    void driverErrorsOnACachedConnectionStaySqlExceptions() throws Exception {
        Connection conn = cachedSqlite("errors.db").getConnection();
        // Malformed SQL on a cached connection must still reach the caller as an SQLException.
        assertThrows(SQLException.class, () -> conn.prepareStatement("SELEC 1"));
    }

    /** Turns the cache on and returns, leaving the JVM to end once main is done. */
    public static class CacheOnMain {
        public static void main(String[] args) {
            // Whatever turning on the cache starts must not keep the JVM alive once main returns.
            new JDBCDataSource().setUseCache(true);
        }
    }

    @Test
    void programEndsWithTheCacheOn() throws Exception {
        // Runs CacheOnMain in its own JVM, with its output sent to a file, and waits up to 15
        // seconds; destroyForcibly then makes sure a child that did not end is not left running.
        Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), CacheOnMain.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(tmp, "out.txt")).start();
        boolean ended = java.waitFor(15, TimeUnit.SECONDS);
        java.destroyForcibly();
        assertTrue(ended, "the JVM did not end after main returned");
        assertEquals(0, java.exitValue());
    }
}
