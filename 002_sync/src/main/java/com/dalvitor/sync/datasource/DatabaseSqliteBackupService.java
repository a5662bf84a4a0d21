package com.dalvitor.sync.datasource;

import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;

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

/**
 * Servicio de respaldo de todas las tablas a un archivo SQLite
 */
public class DatabaseSqliteBackupService {
    private static final Logger LOGGER = Logger.getLogger(DatabaseSqliteBackupService.class.getName());

    /**
     * Source connection settings, used both to list the tables and to open one reader per table.
     */
    private final DatabaseConfig config;
    /**
     * When true, BLOB columns are declared TEXT and hold the path of an extracted file; when false
     * the bytes are stored inline as SQLite BLOBs.
     */
    private final boolean extractFiles;
    /**
     * Folder created inside the output directory; each table gets its own subfolder under it.
     */
    private final String fileSubdirectory;
    /**
     * Limit in bytes for one extracted value; longer values are not written to disk.
     */
    private final long maxFileSize;

    /**
     * Per-table counters filled by backupSingleTable, then logged or passed to the callback; a new
     * instance is made for each table.
     */
    public static class BackupStats {
        public int recordCount = 0;
        public int filesExtracted = 0;
    }

    // ---- Callback para respaldo asíncrono ----
    public interface BackupCallback {
        /**
         * Runs on the single worker thread, after that table's rows have been committed.
         */
        void onTableSuccess(String tableName, BackupStats stats);
        /**
         * Runs on the worker thread before the error file is written; the remaining tables still
         * run.
         */
        void onTableError(String tableName, Exception error);
        /**
         * Runs once on a separate waiting thread after every table task has counted down, whether
         * or not some failed. With an empty table list it runs right away.
         */
        void onFinished(File sqliteFile);
        /**
         * Runs on the caller's thread when setup fails before any task is queued, or on the
         * waiting thread if it is interrupted.
         */
        void onError(Exception error);
    }

    private static final String DEFAULT_FILE_SUBDIRECTORY = "files";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private static final long DEFAULT_MAX_FILE_SIZE = 50 * 1024 * 1024; // 50MB por defecto


    // Constructor con valores por defecto
    public DatabaseSqliteBackupService(DatabaseConfig config) {
        // Defaults: extract BLOBs to files under "files", with the 50MB cap.
        this(config,
                true, // extractFiles por defecto true
                DEFAULT_FILE_SUBDIRECTORY,
                DEFAULT_MAX_FILE_SIZE
        );
    }

    public DatabaseSqliteBackupService(DatabaseConfig config,
                                       boolean extractFiles,
                                       String fileSubdirectory,
                                       long maxFileSize) {
        this.config = config;
        this.extractFiles = extractFiles;
        this.fileSubdirectory = fileSubdirectory;
        this.maxFileSize = maxFileSize;
    }


    /**
     * Respalda todas las tablas a un único archivo SQLite manteniendo la estructura original
     */
    public File backupAllTablesToSqlite(String outputDirPath, String sqliteFileName) throws Exception {
        File outputDir = new File(outputDirPath);
        // mkdirs is tried only when the folder is missing; a failure aborts before any SQLite file
        // is touched.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw new RuntimeException("No se pudo crear el directorio: " + outputDir.getAbsolutePath());
        }

        // For example "backup" becomes backup.sqlite inside outputDir.
        File sqliteFile = new File(outputDir, ensureSqliteExtension(sqliteFileName));
        if (sqliteFile.exists()) {
            LOGGER.warning("El archivo SQLite ya existe, se sobrescribirá: " + sqliteFile.getAbsolutePath());
            // The old file is removed rather than reused; otherwise CREATE TABLE IF NOT EXISTS
            // would append new rows to the old tables.
            Files.delete(sqliteFile.toPath());
        }

        // filesDir is null when extraction is off; every use of it is guarded by extractFiles or a
        // null check.
        File filesDir = extractFiles ? new File(outputDir, fileSubdirectory) : null;
        if (extractFiles && !filesDir.exists() && !filesDir.mkdirs()) {
            throw new RuntimeException("No se pudo crear la carpeta de archivos: " + filesDir.getAbsolutePath());
        }

        // The SQLite JDBC driver creates the file on the first connection.
        String url = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();

        try (Connection conn = DriverManager.getConnection(url)) {
            // Configuración optimizada para SQLite
            pragma(conn, "PRAGMA journal_mode = WAL;");
            // Turning off fsync trades durability for write speed while the file is being built.
            pragma(conn, "PRAGMA synchronous = OFF;");
            pragma(conn, "PRAGMA temp_store = MEMORY;");
            // A negative cache_size is a size in KiB, so -200000 is about 200MB.
            pragma(conn, "PRAGMA cache_size = -200000;"); // ~200MB
            // A locked database is retried for up to 5000 ms instead of failing at once.
            pragma(conn, "PRAGMA busy_timeout = 5000;");
            // The whole run shares one transaction, committed after the loop.
            conn.setAutoCommit(false);

            // Obtener todas las tablas del catálogo
            String[] tables = DatabaseMetadataService.getTables(this.config, this.config.database);
            LOGGER.info(String.format("Encontradas %d tablas para respaldo SQLite", tables.length));

            // Each table has its own try, so one failure is logged and written to an error file
            // while the loop goes on.
            for (String table : tables) {
                try {
                    BackupStats stats = backupSingleTable(conn, filesDir, table);
                    LOGGER.info(String.format("Tabla '%s': %d filas, %d archivos extraídos",
                            table, stats.recordCount, stats.filesExtracted));
                } catch (Exception e) {
                    writeError(outputDir, table, e);
                    LOGGER.log(Level.SEVERE, "Error en tabla " + table, e);
                }
            }

            conn.commit();
            LOGGER.info("Respaldo a SQLite completado: " + sqliteFile.getAbsolutePath());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error global en respaldo SQLite", ex);
            // The try-with-resources has already closed the connection when this runs; the
            // exception reaches the caller.
            throw ex;
        }

        return sqliteFile;
    }


    // ---- Respaldo SQLite asíncrono con callback ----
    public void backupAllTablesToSqliteAsync(String outputDirPath,
                                             String sqliteFileName,
                                             BackupCallback callback) {

        // Any setup failure from here on reaches the callback through onError instead of being
        // thrown.
        try {
            File outputDir = new File(outputDirPath);
            if (!outputDir.exists() && !outputDir.mkdirs()) {
                throw new RuntimeException("No se pudo crear el directorio: " + outputDir.getAbsolutePath());
            }

            File sqliteFile = new File(outputDir, ensureSqliteExtension(sqliteFileName));

            if (sqliteFile.exists()) {
                LOGGER.warning("El archivo SQLite ya existe, se sobrescribirá: " + sqliteFile.getAbsolutePath());
                Files.delete(sqliteFile.toPath());
            }

            File filesDir = extractFiles ? new File(outputDir, fileSubdirectory) : null;
            if (extractFiles && !filesDir.exists() && !filesDir.mkdirs()) {
                throw new RuntimeException("No se pudo crear la carpeta de archivos: " + filesDir.getAbsolutePath());
            }

            String url = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();

            try (Connection conn0 = DriverManager.getConnection(url)) {
                pragma(conn0, "PRAGMA journal_mode = WAL;");
                pragma(conn0, "PRAGMA synchronous = OFF;");
                pragma(conn0, "PRAGMA temp_store = MEMORY;");
                pragma(conn0, "PRAGMA cache_size = -200000;");
                pragma(conn0, "PRAGMA busy_timeout = 5000;");
            }

            String[] tables = DatabaseMetadataService.getTables(this.config, this.config.database);
            LOGGER.info(String.format("Resp. SQLite asíncrono: %d tablas", tables.length));

            // Cada tabla abre su propia conexión; un solo worker, porque SQLite admite un único
            // escritor y una tabla larga dejaría a las demás esperando más que busy_timeout.
            ExecutorService pool = Executors.newFixedThreadPool(1);
            // One count per table; each task counts down in finally, so success and failure both
            // release it.
            CountDownLatch latch = new CountDownLatch(tables.length);

            for (String tableName : tables) {

                pool.submit(() -> {
                    try (Connection conn = DriverManager.getConnection(url)) {
                        pragma(conn, "PRAGMA synchronous = OFF;");
                        pragma(conn, "PRAGMA temp_store = MEMORY;");
                        pragma(conn, "PRAGMA cache_size = -200000;");
                        pragma(conn, "PRAGMA busy_timeout = 5000;");
                        conn.setAutoCommit(false);

                        BackupStats stats = backupSingleTable(conn, filesDir, tableName);

                        // Each table commits its own transaction on its own connection.
                        conn.commit();

                        callback.onTableSuccess(tableName, stats);

                    } catch (Exception e) {
                        callback.onTableError(tableName, e);
                        // The error file is written after the callback has been told.
                        writeError(outputDir, tableName, e);
                    } finally {
                        latch.countDown();
                    }
                });
            }

            // Stops new submissions but lets the queued tasks run; the call returns at once.
            pool.shutdown();

            // A waiting thread lets this method return immediately; it calls onFinished once the
            // latch reaches zero.
            new Thread(() -> {
                try {
                    latch.await();
                    callback.onFinished(sqliteFile);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before reporting the interruption.
                    Thread.currentThread().interrupt();
                    callback.onError(ie);
                }
            }).start();

        } catch (Exception e) {
            callback.onError(e);
        }
    }




    /**
     * Builds an unfiltered SELECT for the source's real type and opens a reader on it. It creates
     * the target table from the reader's column types, then binds each row value by its ColumnType
     * and inserts in batches. The work runs inside the caller's transaction; the caller commits.
     * Returns the row count and the number of extracted files.
     */
    private BackupStats backupSingleTable(Connection conn, File filesDir, String tableName) throws Exception {
        BackupStats stats = new BackupStats();

        // Consulta de todas las filas de la tabla, sin filtros
        String query = DatabaseQueryBuilder.buildSelect(
                this.config.getRealType(),
                tableName,
                null, null, null, null, null, null, null
        );

        // The reader is closed by try-with-resources even if an insert throws.
        try (DataReaderStrategy reader = DataReaderFactory.create(config, query)) {
            String[] columnNames = reader.getColumnNames();
            int colCount = reader.getColumnCount();

            // The table is created from reader metadata before any row is read.
            String createTableSql = buildCreateTableSql(tableName, reader);
            try (Statement st = conn.createStatement()) {
                st.execute(createTableSql);
            }

            // PrepareStatement + batch para INSERT performante
            String insertSql = buildInsertSql(tableName, columnNames);
            try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
                int batchCount = 0;
                final int BATCH_SIZE = 1000;

                while (reader.next()) {
                    for (int i = 0; i < colCount; i++) {
                        // Reader columns are zero-based, JDBC parameters one-based, hence i + 1
                        // below.
                        ColumnType type = reader.getColumnType(i);
                        Object value = reader.getValue(i);

                        // A null is bound as SQL NULL whatever the column type, before the switch
                        // is reached.
                        if (value == null) {
                            ps.setObject(i + 1, null);
                            continue;
                        }

                        // Each case must match the column type declared by mapToSqliteType.
                        switch (type) {
                            case BOOLEAN:
                                // For example "1" gives 1, while "yes" gives 0.
                                ps.setLong(i + 1, toBooleanAsLong(value));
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

                            case BLOB:
                                if (extractFiles) {
                                    String path = extractFileFromBlob(filesDir, tableName, columnNames[i], value);
                                    // extractFileFromBlob returns null for oversize data and for
                                    // read or write failures, so all of these store this marker
                                    // and are not counted.
                                    ps.setString(i + 1, path != null ? path : "[BLOB_DATA_TOO_LARGE]");
                                    if (path != null) stats.filesExtracted++;
                                } else {
                                    // Guardar como BLOB real en SQLite
                                    byte[] bytes = readBlob(value);
                                    ps.setBytes(i + 1, bytes);
                                }
                                break;

                            default:
                                ps.setString(i + 1, value.toString());
                        }
                    }

                    ps.addBatch();
                    stats.recordCount++;
                    batchCount++;

                    // Rows are flushed every 1000. At each flush recordCount is a multiple of
                    // 1000, so progress is logged on every tenth flush: 10000, 20000 and so on.
                    if (batchCount >= BATCH_SIZE) {
                        ps.executeBatch();
                        batchCount = 0;
                        if (stats.recordCount % 10000 == 0) {
                            LOGGER.info(String.format("Tabla '%s': %d filas...", tableName, stats.recordCount));
                        }
                    }
                }

                // Ejecutar batch restante
                if (batchCount > 0) {
                    // Sends the last partial batch; with 2500 rows the loop flushes twice and the
                    // last 500 go here.
                    ps.executeBatch();
                }
            }
        }

        return stats;
    }



    // ------------------- Utilidades -------------------

    /**
     * Genera el CREATE TABLE con los tipos de columna obtenidos del lector
     */
    private String buildCreateTableSql(String tableName, DataReaderStrategy reader) throws Exception {
        StringBuilder sb = new StringBuilder();
        // For example table T with columns A (LONG) and B (STRING) gives CREATE TABLE IF NOT
        // EXISTS "T" ("A" INTEGER, "B" TEXT);
        sb.append("CREATE TABLE IF NOT EXISTS ").append(quoteIdent(tableName)).append(" (");

        int cols = reader.getColumnCount();
        for (int i = 0; i < cols; i++) {
            String colName = reader.getColumnNames()[i];
            ColumnType type = reader.getColumnType(i);
            String sqliteType = mapToSqliteType(type, this.extractFiles);
            sb.append(quoteIdent(colName)).append(" ").append(sqliteType);
            if (i < cols - 1) sb.append(", ");
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * Construye el INSERT parametrizado
     */
    private String buildInsertSql(String table, String[] columns) {
        // Table T with columns A and B gives INSERT INTO "T" ("A", "B") VALUES (?, ?); with one
        // placeholder per column, in reader order.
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
     * BOOLEAN is stored as 0/1 integers, and DATE as its string form. BLOB becomes TEXT when the
     * column holds a file path instead of bytes.
     */
    private String mapToSqliteType(ColumnType type, boolean extractFiles) {
        switch (type) {
            case BOOLEAN:
            case INTEGER:
            case LONG:
                return "INTEGER";
            case REAL:
                return "REAL";
            case DATE:
            case STRING:
                return "TEXT";
            case BLOB:
                return extractFiles ? "TEXT" : "BLOB";
            default:
                return "TEXT";
        }
    }

    /**
     * Extrae BLOB a archivo
     */
    private String extractFileFromBlob(File filesDir, String table, String column, Object blobData) {
        // A null folder means extraction is off.
        if (filesDir == null) return null;

        try {
            byte[] data = readBlob(blobData);
            if (data == null) return null;
            // With the default cap, a 60MB value returns null and is not written.
            if (data.length > this.maxFileSize) return null;

            String ext = detectFileExtension(data);
            // Random names keep rows from overwriting each other's files in the same table folder.
            String uid = UUID.randomUUID().toString();

            File tableDir = new File(filesDir, table);
            // The mkdirs result is not checked; if the folder is missing the write below throws
            // and the catch returns null.
            if (!tableDir.exists()) tableDir.mkdirs();

            // For example column PHOTO with JPEG data gives PHOTO_<uuid>.jpg.
            String safeName = column + "_" + uid + ext;
            Path out = Paths.get(tableDir.getAbsolutePath(), safeName);

            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out.toFile()))) {
                bos.write(data);
            }
            // This absolute path is what gets stored in the SQLite column.
            return out.toString();

        } catch (Exception e) {
            // Any failure is only logged; returning null lets the row still be inserted.
            LOGGER.log(Level.WARNING, "Error extrayendo archivo: " + table + "." + column, e);
            return null;
        }
    }

    private byte[] readBlob(Object blobData) throws Exception {
        if (blobData == null) return null;
        // A byte array is returned as is, without a copy.
        if (blobData instanceof byte[]) return (byte[]) blobData;

        if (blobData instanceof Blob) {
            Blob b = (Blob) blobData;
            // JDBC Blob positions start at 1; the length is cast to int.
            return b.getBytes(1, (int) b.length());
        }

        if (blobData instanceof InputStream) {
            // Reads the stream through to its end.
            return IOUtils.readByteArray((InputStream) blobData);
        }

        // Any other value uses its string form, encoded in the platform default charset.
        return blobData.toString().getBytes();
    }

    private String detectFileExtension(byte[] data) {
        // Fewer than 4 bytes give .bin without inspection.
        if (data == null || data.length < 4) return ".bin";

        // Takes up to the first 8 bytes as up to 16 uppercase hex digits for the prefix checks
        // below.
        String hex = bytesToHex(data, 0, Math.min(8, data.length));

        if (hex.startsWith("FFD8FF")) return ".jpg";
        if (hex.startsWith("89504E47")) return ".png";
        if (hex.startsWith("47494638")) return ".gif";
        if (hex.startsWith("25504446")) return ".pdf";
        // This is checked before the shorter 504B03 prefix, which it starts with; swapping the two
        // lines would label these files .zip.
        if (hex.startsWith("504B030414000600")) return ".docx";
        if (hex.startsWith("504B03") || hex.startsWith("504B05") || hex.startsWith("504B07")) return ".zip";
        if (hex.startsWith("D0CF11E0A1B11AE1")) return ".doc";
        if (hex.startsWith("FFFE") || hex.startsWith("FEFF")) return ".txt";

        // With no known prefix, the choice rests on the share of printable bytes.
        return isTextFile(data) ? ".txt" : ".bin";
    }

    private String bytesToHex(byte[] bytes, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        // Stops at the array end even if offset + len runs past it.
        for (int i = offset; i < offset + len && i < bytes.length; i++) {
            // %02X on a Byte prints its unsigned form, so -1 becomes FF.
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    private boolean isTextFile(byte[] data) {
        int text = 0;
        // Only the first 1024 bytes are sampled.
        int sample = Math.min(1024, data.length);
        for (int i = 0; i < sample; i++) {
            byte b = data[i];
            // Java bytes are signed, so values 128-255 come out negative and never count as text;
            // tab, LF and CR do count.
            if ((b >= 32 && b <= 126) || b == 9 || b == 10 || b == 13) text++;
        }
        // The share must be strictly above 80%: 900 of 1024 (about 0.88) is text, while 800 of
        // 1000 (exactly 0.8) is not.
        return sample > 0 && (double) text / sample > 0.8;
    }

    private static void pragma(Connection conn, String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    private static String quoteIdent(String ident) {
        // Embedded quotes are doubled, so my"col becomes "my""col".
        return "\"" + ident.replace("\"", "\"\"") + "\"";
    }

    // Convierte valores leidos a tipos primitivos para SQLite
    private long toLong(Object v) {
        // Numbers are truncated by longValue, so 3.9 gives 3.
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true")) return 1;
        if (s.equalsIgnoreCase("false")) return 0;
        // Unparsable text such as "4.5" or "" gives 0.
        try { return Long.parseLong(s); } catch (Exception ignored) {}
        return 0;
    }

    private long toBooleanAsLong(Object v) {
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) return 1;
        if (s.equalsIgnoreCase("false") || s.equals("0")) return 0;
        // Any other text, such as "yes" or "2", gives 0.
        return 0;
    }

    private double toDouble(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        // A parse failure gives 0.0.
        try { return Double.parseDouble(v.toString().trim()); } catch (Exception ignored) {}
        return 0.0;
    }

    private void writeError(File outputDir, String table, Exception error) {
        // Table CLIENTES gives CLIENTES.sqlite.error in outputDir; a file from an earlier run is
        // overwritten.
        File file = new File(outputDir, table + ".sqlite.error");
        try (PrintStream s = new PrintStream(file)) {
            error.printStackTrace(s);
        } catch (Exception e) {
            // If the error file itself cannot be written, the stack trace goes to stderr.
            e.printStackTrace();
        }
    }

    private String ensureSqliteExtension(String name) {
        // The check ignores case, so "data.SQLITE" is kept while "data" becomes data.sqlite.
        return name.toLowerCase().endsWith(".sqlite") ? name : name + ".sqlite";
    }

    // ---------------------------
    // 🔹 MAIN DE PRUEBA
    // ---------------------------
    public static void main(String[] args) throws Exception {
        // Sample run against a local Firebird source. The timestamp names both the output folder
        // and the .sqlite file. The async call returns at once; the pool and waiting threads are
        // not daemons, so the JVM keeps running until the backup ends.
        DatabaseConfig cfg = new DatabaseConfig();
        cfg.type = DatabaseType.firebird;
        cfg.host = "127.0.0.1";
        cfg.port = 3050;
        cfg.user = "sysdba";
        cfg.psw = "<PASSWORD>";
        cfg.path = "C:\\Microsip datos\\EMPRESA DEMO.FDB";

        // Marca de tiempo
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")
                .format(new Date());

        // Directorio base
        String baseDir = "C:/BackupsSQLite";

        // Carpeta final del backup
        String outDir = Paths.get(baseDir, stamp).toString();

        // Nombre final: yyyy-MM-dd_HH-mm-ss.sqlite
        String sqliteName = stamp + ".sqlite";

        // Instancia del servicio
        DatabaseSqliteBackupService service =
                new DatabaseSqliteBackupService(cfg, true, "files", DEFAULT_MAX_FILE_SIZE);

        // Ejecutar respaldo usando callback
        service.backupAllTablesToSqliteAsync(outDir, sqliteName, new BackupCallback() {

            @Override
            public void onTableSuccess(String tableName, BackupStats stats) {
                // Prints each table's row and file counts as its worker finishes.
                System.out.println("✔ " + tableName + ": " + stats.recordCount + " filas, " + stats.filesExtracted + " files");
            }

            @Override
            public void onTableError(String tableName, Exception e) {
                System.err.println("✖ Error en " + tableName + ": " + e.getMessage());
            }

            @Override
            public void onFinished(File sqliteFile) {
                System.out.println("✅ Respaldo finalizado: " + sqliteFile.getAbsolutePath());
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }



}
