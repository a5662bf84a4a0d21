/*
 * Copies every table listed by the configured source database into a new SQLite file. It can do
 * this in one transaction on the calling thread, or as one task per table on a single-worker pool
 * that reports through callbacks. Both entry points prepare the output folder and file the same
 * way, then call backupSingleTable. That method reads rows through a DataReaderStrategy, creates a
 * matching SQLite table and inserts the rows in batches. Blob columns are stored inline, or, when
 * extractFiles is on, written to per-table files whose paths are stored instead. A failure in one
 * table is logged and written to a <table>.sqlite.error file beside the database, and the run
 * moves on.
 */
package com.dalvitor.sync.module.service.origin;

import com.dalvitor.sync.lib.data.ColumnType;
import com.dalvitor.sync.lib.data.DataReaderFactory;
import com.dalvitor.sync.lib.data.DataReaderStrategy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import juno.io.IOUtils;

public class DatabaseSqliteBackupService {
    private static final Logger LOGGER = Logger.getLogger(DatabaseSqliteBackupService.class.getName());
    private final DatabaseConfig config;
    /**
     * When true, blob values go to files and their column is declared TEXT; when false, the raw
     * bytes stay in a BLOB column.
     */
    private final boolean extractFiles;
    private final String fileSubdirectory;
    /**
     * Byte limit for one extracted blob; a larger blob gets a placeholder text in its column
     * instead of a file.
     */
    private final long maxFileSize;
    private static final String DEFAULT_FILE_SUBDIRECTORY = "files";
    /**
     * 50 × 1024 × 1024 bytes.
     */
    private static final long DEFAULT_MAX_FILE_SIZE = 52428800; // 50MB

    /**
     * Per-table counters filled by backupSingleTable and handed to the log or to onTableSuccess;
     * filesExtracted counts only blobs actually written to disk.
     */
    public static class BackupStats {
        public int recordCount = 0;
        public int filesExtracted = 0;
    }

    /**
     * Receives the results of the async run. onTableSuccess or onTableError fires once per table
     * from the worker thread. onFinished fires after every table has been handled, failed or not.
     * onError covers setup failures and interruption of the waiting thread.
     */
    public interface BackupCallback {
        void onTableSuccess(String tableName, BackupStats stats);
        void onTableError(String tableName, Exception e);
        void onFinished(File sqliteFile);
        void onError(Exception e);
    }

    /**
     * Defaults: extraction on, a "files" subfolder and the 50 MB limit.
     */
    public DatabaseSqliteBackupService(DatabaseConfig config) {
        this(config, true, DEFAULT_FILE_SUBDIRECTORY, DEFAULT_MAX_FILE_SIZE);
    }
    public DatabaseSqliteBackupService(DatabaseConfig config, boolean extractFiles, String fileSubdirectory, long maxFileSize) {
        this.config = config;
        this.extractFiles = extractFiles;
        this.fileSubdirectory = fileSubdirectory;
        this.maxFileSize = maxFileSize;
    }

    /**
     * Runs the whole backup on the calling thread over one connection with autocommit off, so all
     * tables land with the single commit at the end. Rows that a failed table inserted before its
     * error stay in the open transaction and are committed with the rest. Returns the created
     * file; a setup or commit failure is logged and rethrown.
     */
    public File backupAllTablesToSqlite(String outputDirPath, String sqliteFileName) throws Exception {
        File outputDir = new File(outputDirPath);
        // The folder is created with any missing parents; if it neither exists nor can be made,
        // the backup stops before any file is touched.
        if (!outputDir.exists() && !outputDir.mkdirs()) throw new RuntimeException("No se pudo crear el directorio: " + outputDir.getAbsolutePath());
        File sqliteFile = new File(outputDir, ensureSqliteExtension(sqliteFileName));
        // An existing file of that name is deleted, so CREATE TABLE IF NOT EXISTS never finds
        // leftover tables; if the delete fails, Files.delete throws and the backup stops.
        if (sqliteFile.exists()) {
            LOGGER.warning("El archivo SQLite ya existe, se sobrescribirá: " + sqliteFile.getAbsolutePath());
            Files.delete(sqliteFile.toPath());
        }
        // filesDir stays null with extraction off; it is then never used, because blobs go inline.
        File filesDir = extractFiles ? new File(outputDir, fileSubdirectory) : null;
        if (extractFiles && !filesDir.exists() && !filesDir.mkdirs())
            throw new RuntimeException("No se pudo crear la carpeta de archivos: " + filesDir.getAbsolutePath());

        // Opening this URL creates the SQLite file.
        String url = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();
        try (Connection conn = DriverManager.getConnection(url)) {
            // Pragmas robustos y rápidos
            pragma(conn, "PRAGMA journal_mode = WAL;");
            // WAL mode is stored in the database file itself, while synchronous OFF skips disk
            // syncs for speed on this connection only.
            pragma(conn, "PRAGMA synchronous = OFF;");
            pragma(conn, "PRAGMA temp_store = MEMORY;");
            // A negative cache_size is read by SQLite as a size in KiB rather than in pages.
            pragma(conn, "PRAGMA cache_size = -200000;"); // ~200MB
            pragma(conn, "PRAGMA busy_timeout = 5000;");
            // Every insert now belongs to one transaction that ends at the commit below.
            conn.setAutoCommit(false);

            // A data source is created only to list the table names of config.database; the rows
            // themselves are read later through DataReaderFactory.
            String[] tables = config.createDataSource().listTables(config.database);
            LOGGER.info(String.format("Encontradas %d tablas para respaldo SQLite", tables.length));
            for (String table : tables) {
                // Each table is isolated: its exception is written to <table>.sqlite.error in the
                // output folder and logged, and the loop goes on to the next table.
                try {
                    BackupStats stats = backupSingleTable(conn, filesDir, table);
                    LOGGER.info(String.format("Tabla '%s': %d filas, %d archivos extraídos", table, stats.recordCount, stats.filesExtracted));
                } catch (Exception e) {
                    writeError(outputDir, table, e);
                    LOGGER.log(Level.SEVERE, "Error en tabla " + table, e);
                }
            }
            conn.commit();
            LOGGER.info("Respaldo a SQLite completado: " + sqliteFile.getAbsolutePath());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error global en respaldo SQLite", ex);
            throw ex;
        }
        return sqliteFile;
    }

    /**
     * Same setup as backupAllTablesToSqlite, then queues one task per table and returns without
     * waiting. Each task opens its own connection and commits its own table, so a failed table
     * leaves the others committed. Setup failures reach onError instead of being thrown.
     */
    public void backupAllTablesToSqliteAsync(String outputDirPath, String sqliteFileName, BackupCallback callback) {
        try {
            File outputDir = new File(outputDirPath);
            if (!outputDir.exists() && !outputDir.mkdirs()) throw new RuntimeException("No se pudo crear el directorio: " + outputDir.getAbsolutePath());
            File sqliteFile = new File(outputDir, ensureSqliteExtension(sqliteFileName));
            if (sqliteFile.exists()) {
                LOGGER.warning("El archivo SQLite ya existe, se sobrescribirá: " + sqliteFile.getAbsolutePath());
                Files.delete(sqliteFile.toPath());
            }
            File filesDir = extractFiles ? new File(outputDir, fileSubdirectory) : null;
            if (extractFiles && !filesDir.exists() && !filesDir.mkdirs())
                throw new RuntimeException("No se pudo crear la carpeta de archivos: " + filesDir.getAbsolutePath());

            String url = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();
            // Crear archivo y setear pragmas principales (una vez)
            try (Connection conn = DriverManager.getConnection(url)) {
                pragma(conn, "PRAGMA journal_mode = WAL;");
                pragma(conn, "PRAGMA synchronous = OFF;");
                pragma(conn, "PRAGMA temp_store = MEMORY;");
                pragma(conn, "PRAGMA cache_size = -200000;");
                pragma(conn, "PRAGMA busy_timeout = 5000;");
            }

            String[] tables = config.createDataSource().listTables(config.database);
            LOGGER.info(String.format("Resp. SQLite asíncrono: %d tablas", tables.length));
            // One worker, opening a connection per table to the same file: SQLite takes one writer
            // at a time, and a long table would keep others waiting past busy_timeout.
            ExecutorService pool = Executors.newFixedThreadPool(1);
            // The latch starts at the table count and each task counts down in finally, success or
            // failure, so the waiter below wakes only once every task has run. With zero tables it
            // starts at zero and onFinished fires right away.
            CountDownLatch latch = new CountDownLatch(tables.length);
            for (String t : tables) {
                final String tableName = t;
                pool.submit(() -> {
                    try (Connection conn = DriverManager.getConnection(url)) {
                        // Repetir PRAGMAs para cada conexión
                        pragma(conn, "PRAGMA synchronous = OFF;");
                        pragma(conn, "PRAGMA temp_store = MEMORY;");
                        pragma(conn, "PRAGMA cache_size = -200000;");
                        pragma(conn, "PRAGMA busy_timeout = 5000;");
                        // Each table is one transaction on its own connection, committed below
                        // before success is reported.
                        conn.setAutoCommit(false);
                        BackupStats stats = backupSingleTable(conn, filesDir, tableName);
                        conn.commit();
                        // onTableSuccess runs only after the commit, so a table reported as
                        // successful is already stored in the file.
                        callback.onTableSuccess(tableName, stats);
                    } catch (Exception e) {
                        // The callback runs before the error file is written, so the file may not
                        // exist yet while the callback runs.
                        callback.onTableError(tableName, e);
                        writeError(outputDir, tableName, e);
                    } finally {
                        latch.countDown();
                    }
                });
            }
            // shutdown lets the queued tasks finish but accepts no new ones; the pool's thread
            // ends after the last table.
            pool.shutdown();
            // The waiter runs on its own thread so this method returns at once. Callbacks come
            // from the pool thread and this thread, not from the caller's.
            new Thread(() -> {
                try {
                    latch.await();
                    callback.onFinished(sqliteFile);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before reporting; onFinished is then not called.
                    Thread.currentThread().interrupt();
                    callback.onError(ie);
                }
            }).start();
        } catch (Exception e) {
            // Covers folder, file, connection and table-listing failures; no task has been queued
            // when it fires.
            callback.onError(e);
        }
    }

    // Copia una tabla completa a SQLite usando inserciones por lotes
    private BackupStats backupSingleTable(Connection conn, File filesDir, String tableName) throws Exception {
        BackupStats stats = new BackupStats();
        // Builds the SELECT for the whole table through DatabaseQueryBuilder, using the source's
        // real database type.
        String query = DatabaseQueryBuilder.buildSelect(config.getRealType(), tableName, null, null, null, null, null, null, null);

        // The reader is closed once the table is done, on error as well.
        try (DataReaderStrategy reader = DataReaderFactory.create(config, query)) {
            String[] columnNames = reader.getColumnNames();
            int colCount = reader.getColumnCount();

            // 1. Crear tabla destino en SQLite
            String createTableSql = buildCreateTableSql(tableName, reader);
            try (Statement st = conn.createStatement()) {
                st.execute(createTableSql);
            }

            // 2. Insert usando PreparedStatement y batch
            String insertSql = buildInsertSql(tableName, columnNames);
            try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
                int batchCount = 0;
                final int BATCH_SIZE = 1000;

                // Each row binds every column by the type the reader reports, converting the value
                // as needed; JDBC parameters are 1-based, hence i + 1.
                while (reader.next()) {
                    for (int i = 0; i < colCount; i++) {
                        ColumnType type = reader.getColumnType(i);
                        Object value = reader.getValue(i);

                        // A null stays SQL NULL whatever the column type.
                        if (value == null) {
                            ps.setObject(i + 1, null);
                        } else {
                            switch (type) {
                                case BOOLEAN:
                                    ps.setLong(i + 1, toBooleanAsLong(value)); // Guardar como INTEGER
                                    break;
                                case INTEGER:
                                case LONG:
                                    ps.setLong(i + 1, toLong(value));
                                    break;
                                case REAL:
                                    ps.setDouble(i + 1, toDouble(value));
                                    break;
                                case DATE:
                                case STRING:
                                    ps.setString(i + 1, value.toString());
                                    break;
                                case BLOB: {
                                    // The blob becomes a file path string; when extraction returns
                                    // null (too large, unreadable or failed to write), the
                                    // placeholder text is stored and filesExtracted is not
                                    // incremented.
                                    if (extractFiles) {
                                        String path = extractFileFromBlob(filesDir, tableName, columnNames[i], value);
                                        ps.setString(i + 1, path != null ? path : "[BLOB_DATA_TOO_LARGE]");
                                        if (path != null) stats.filesExtracted++;
                                    } else {
                                        byte[] bytes = readBlob(value);
                                        ps.setBytes(i + 1, bytes);
                                    }
                                    break;
                                }
                                default:
                                    ps.setString(i + 1, value.toString());
                            }
                        }
                    }
                    ps.addBatch();
                    stats.recordCount++;
                    batchCount++;
                    // Every 1000 rows the batch is sent to SQLite, which keeps memory bounded.
                    // Since this only runs at multiples of 1000, recordCount % 10000 is zero at
                    // 10000, 20000 and so on, so progress is logged every ten batches.
                    if (batchCount >= BATCH_SIZE) {
                        ps.executeBatch();
                        batchCount = 0;
                        if (stats.recordCount % 10000 == 0) {
                            LOGGER.info(String.format("Tabla '%s': %d filas...", tableName, stats.recordCount));
                        }
                    }
                }
                // Sends the remaining rows; for example, 2500 rows go out as batches of 1000 and
                // 1000, then 500 here.
                if (batchCount > 0) ps.executeBatch();
            }
        }
        return stats;
    }

    /**
     * Declares each source column with the SQLite type from mapToSqliteType, in reader order, so
     * the column positions match the INSERT from buildInsertSql.
     */
    private String buildCreateTableSql(String tableName, DataReaderStrategy reader) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(quoteIdent(tableName)).append(" (");
        int cols = reader.getColumnCount();
        for (int i = 0; i < cols; i++) {
            String colName = reader.getColumnNames()[i];
            ColumnType type = reader.getColumnType(i);
            String sqliteType = mapToSqliteType(type, extractFiles);
            sb.append(quoteIdent(colName)).append(" ").append(sqliteType);
            if (i < cols - 1) sb.append(", ");
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * For columns a and b on table t this gives INSERT INTO "t" ("a", "b") VALUES (?, ?); — one
     * placeholder per column, so each bind index i + 1 has a slot.
     */
    private String buildInsertSql(String table, String[] columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(quoteIdent(table)).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sb.append(quoteIdent(columns[i]));
            if (i < columns.length - 1) sb.append(", ");
        }
        sb.append(") VALUES (");
        for (int i = 0; i < columns.length; i++) {
            sb.append("?");
            if (i < columns.length - 1) sb.append(", ");
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * Under extraction BLOB maps to TEXT because the column then holds a file path or the
     * placeholder string.
     */
    private String mapToSqliteType(ColumnType type, boolean extractFiles) {
        switch (type) {
            case BOOLEAN: return "INTEGER"; // Convención 0/1
            case INTEGER:
            case LONG:    return "INTEGER";
            case REAL:    return "REAL";
            case DATE:
            case STRING:  return "TEXT";
            case BLOB:    return extractFiles ? "TEXT" : "BLOB";
            default:      return "TEXT";
        }
    }

    // --- Extracción y guardado de archivos ---
    private String extractFileFromBlob(File filesDir, String table, String column, Object blobData) {
        if (filesDir == null) return null;
        try {
            // 1) Leer totalmente el BLOB a memoria
            byte[] data = readBlob(blobData);
            if (data == null) return null;
            if (data.length > maxFileSize) {
                return null;
            }
            // 2) Detectar extensión real usando magic bytes
            String ext = detectFileExtension(data);
            // 3) Generar nombre único por fila+columna (sin requerir PK)
            String uid = UUID.randomUUID().toString();
            // 4) Crear subcarpeta por tabla
            File tableDir = new File(filesDir, table);
            // If the folder can't be created, opening the output stream throws and the catch below
            // returns null.
            if (!tableDir.exists()) tableDir.mkdirs();
            // A random UUID keeps names unique without needing a primary key; for example, column
            // IMG holding PNG data gives IMG_<uuid>.png.
            String safeName = column + "_" + uid + ext;
            Path out = Paths.get(tableDir.getAbsolutePath(), safeName);
            // 5) Guardar archivo
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out.toFile()))) {
                bos.write(data);
            }

            return out.toString();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error extrayendo archivo: " + table + "." + column, e);
            return null;
        }
    }

    /**
     * Byte arrays are returned as they are; a JDBC Blob is read whole from position 1, since Blob
     * offsets are 1-based. An input stream is read to its end, and any other value becomes the
     * bytes of its string form in the platform charset.
     */
    private byte[] readBlob(Object blobData) throws Exception {
        if (blobData == null) return null;
        if (blobData instanceof byte[]) return (byte[]) blobData;
        if (blobData instanceof Blob) {
            Blob b = (Blob) blobData;
            return b.getBytes(1, (int) b.length());
        }
        if (blobData instanceof InputStream) {
            return IOUtils.readByteArray((InputStream) blobData);
        }
        return blobData.toString().getBytes();
    }
    /**
     * Data under 4 bytes is .bin. Otherwise up to the first 8 bytes become uppercase hex and are
     * compared by prefix. Order matters: the longer signature for .docx shares the ZIP prefix, so
     * it must be tested before the generic .zip check. With no match, the text heuristic chooses
     * between .txt and .bin.
     */
    private String detectFileExtension(byte[] data) {
        if (data == null || data.length < 4) return ".bin";
        String hex = bytesToHex(data, 0, Math.min(8, data.length)); // Primeros 8 bytes
        if (hex.startsWith("FFD8FF")) return ".jpg";
        if (hex.startsWith("89504E47")) return ".png";
        if (hex.startsWith("47494638")) return ".gif";
        if (hex.startsWith("25504446")) return ".pdf";
        if (hex.startsWith("504B030414000600")) return ".docx";
        if (hex.startsWith("504B03") || hex.startsWith("504B05") || hex.startsWith("504B07")) return ".zip";
        if (hex.startsWith("D0CF11E0A1B11AE1")) return ".doc";
        if (hex.startsWith("FFFE") || hex.startsWith("FEFF")) return ".txt";
        return isTextFile(data) ? ".txt" : ".bin";
    }

    /**
     * Two uppercase hex digits per byte; the loop also stops at the array end, so a len past it is
     * harmless.
     */
    private String bytesToHex(byte[] bytes, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + len && i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Counts printable ASCII plus tab, LF and CR in at most the first 1024 bytes; more than 80%
     * makes it text. Java bytes are signed, so any byte above 127 is negative and counts as
     * non-text. For example, 900 printable bytes out of 1000 gives 0.9, which is text.
     */
    private boolean isTextFile(byte[] data) {
        int text = 0, sample = Math.min(1024, data.length);
        for (int i = 0; i < sample; i++) {
            byte b = data[i];
            if ((b >= 32 && b <= 126) || b == 9 || b == 10 || b == 13) text++;
        }
        return sample > 0 && ((double) text / sample) > 0.8;
    }

    // --- Utilidades varias ---

    private static void pragma(Connection conn, String sql) throws SQLException {
        try (Statement st = conn.createStatement()) { st.execute(sql); }
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, so my"col becomes "my""col";
     * names with spaces, keywords or quotes become valid SQLite identifiers.
     */
    private static String quoteIdent(String ident) {
        return "\"" + ident.replace("\"", "\"\"") + "\"";
    }

    /**
     * Numbers are truncated by longValue, so 3.9 becomes 3; "true" and "false" give 1 and 0. Any
     * other unparsable string, such as "3.9" held as text, becomes 0 instead of failing the row.
     */
    private long toLong(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true")) return 1;
        if (s.equalsIgnoreCase("false")) return 0;
        try { return Long.parseLong(s); } catch (Exception ignored) { return 0; }
    }

    /**
     * Recognises only a Boolean, "true"/"1" or "false"/"0", with the words matched
     * case-insensitively; anything else, such as the number 2, becomes 0.
     */
    private long toBooleanAsLong(Object v) {
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) return 1;
        if (s.equalsIgnoreCase("false") || s.equals("0")) return 0;
        return 0;
    }

    private double toDouble(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        // A string that doesn't parse becomes 0.0 instead of failing the row.
        try { return Double.parseDouble(v.toString().trim()); } catch (Exception ignored) { return 0.0; }
    }

    /**
     * Overwrites <table>.sqlite.error in the output folder with the stack trace; if that write
     * fails, the problem is only printed to stderr and the backup carries on.
     */
    private void writeError(File outputDir, String table, Exception error) {
        File file = new File(outputDir, table + ".sqlite.error");
        try (PrintStream s = new PrintStream(file)) {
            error.printStackTrace(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String ensureSqliteExtension(String name) {
        // The check ignores case, so "backup.SQLITE" stays as it is while "backup" gets ".sqlite"
        // appended.
        return name.toLowerCase().endsWith(".sqlite") ? name : name + ".sqlite";
    }

    // Main de ejemplo
    public static void main(String[] args) throws Exception {
        // Example run against a Firebird source: builds a config, names the output folder and file
        // after the current time, and starts the async backup with callbacks that print each
        // table's result.
        DatabaseConfig cfg = new DatabaseConfig();
        cfg.type = DatabaseType.firebird;
        cfg.host = "127.0.0.1";
        cfg.port = 3050;
        cfg.user = "sysdba";
        cfg.psw = "masterkey";
        cfg.path = "C:\\Microsip datos\\EMPRESA EJEMPLO.FDB";

        // The timestamp format has no colons, so it is valid as a folder and file name on Windows.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        String outDir = Paths.get("C:/BackupsSQLite", stamp).toString();
        String sqliteName = stamp + ".sqlite";

        DatabaseSqliteBackupService service = new DatabaseSqliteBackupService(
                cfg, true, "files", DEFAULT_MAX_FILE_SIZE);

        service.backupAllTablesToSqliteAsync(outDir, sqliteName, new BackupCallback() {
            public void onTableSuccess(String tableName, BackupStats stats) { System.out.println("✔ " + tableName + ": " + stats.recordCount + " filas, " + stats.filesExtracted + " files"); }
            public void onTableError(String tableName, Exception e) { System.err.println("✖ Error en " + tableName + ": " + e.getMessage()); }
            public void onFinished(File sqliteFile) { System.out.println("✅ Respaldo finalizado: " + sqliteFile.getAbsolutePath()); }
            public void onError(Exception e) { e.printStackTrace(); }
        });
    }
}
