/*
 * Copies every table of a configured source database into one SQLite file, optionally writing
 * binary column values out as separate files and storing their paths instead. Both entry points
 * prepare the output folder and file, list tables through DatabaseMetadataService, then pass each
 * table to backupSingleTable, which reads rows through a DataReaderStrategy, creates a matching
 * SQLite table and inserts in batches. The synchronous path shares one connection and one
 * transaction across all tables; the asynchronous path queues one task per table on a single
 * worker, each with its own connection and commit, and reports through BackupCallback.
 */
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
 * Servicio para respaldar toda la base a un archivo SQLite .sqlite
 * - Usa journal WAL
 * - Inserciones batch para respaldo masivo
 * - Soporte para extracción de archivos BLOB
 * - Procesamiento síncrono y asíncrono (multi-hilo)
 */
public class DatabaseSqliteBackupService {

	private static final Logger LOGGER = Logger.getLogger(DatabaseSqliteBackupService.class.getName());
	private final DatabaseConfig config;
	/**
	 * When true, BLOB columns become TEXT holding a path to an extracted file; when false, raw
	 * bytes go into a BLOB column.
	 */
	private final boolean extractFiles;
	private final String fileSubdirectory;
	private final long maxFileSize;

	private static final String DEFAULT_FILE_SUBDIRECTORY = "files";
	private static final long DEFAULT_MAX_FILE_SIZE = 50 * 1024 * 1024;

	/**
	 * Per-table counters; filesExtracted counts only blobs that actually produced a path.
	 */
	public static class BackupStats {
		public int recordCount = 0;
		public int filesExtracted = 0;
	}

	/**
	 * In the asynchronous path each table gets either onTableSuccess or onTableError, onFinished
	 * fires once after all tasks count down even if some failed, and onError reports setup
	 * failures or an interrupted wait.
	 */
	public interface BackupCallback {
		void onTableSuccess(String tableName, BackupStats stats);

		void onTableError(String tableName, Exception e);

		void onFinished(File sqliteFile);

		void onError(Exception e);
	}

	public DatabaseSqliteBackupService(DatabaseConfig config) {
		this(config, true, DEFAULT_FILE_SUBDIRECTORY, DEFAULT_MAX_FILE_SIZE);
	}

	public DatabaseSqliteBackupService(DatabaseConfig config, boolean extractFiles, String fileSubdirectory,
			long maxFileSize) {
		this.config = config;
		this.extractFiles = extractFiles;
		this.fileSubdirectory = fileSubdirectory;
		this.maxFileSize = maxFileSize;
	}

	/**
	 * Respalda toda la base de datos a SQLite (.sqlite) [versión síncrona]
	 */
	public File backupAllTablesToSqlite(String outputDirPath, String sqliteFileName) throws Exception {
		// Setup and connection failures are rethrown; a failure inside one table is written to
		// "<table>.sqlite.error" and the remaining tables still run.
		File outputDir = new File(outputDirPath);
		if (!outputDir.exists() && !outputDir.mkdirs()) {
			throw new RuntimeException("No se pudo crear el directorio: " + outputDir.getAbsolutePath());
		}

		File sqliteFile = new File(outputDir, ensureSqliteExtension(sqliteFileName));
		if (sqliteFile.exists()) {
			LOGGER.warning("El archivo SQLite ya existe, se sobrescribirá: " + sqliteFile.getAbsolutePath());
			// Deleting first means CREATE TABLE IF NOT EXISTS always meets an empty file rather
			// than tables from an earlier run.
			Files.delete(sqliteFile.toPath());
		}

		File filesDir = extractFiles ? new File(outputDir, fileSubdirectory) : null;
		if (extractFiles && !filesDir.exists() && !filesDir.mkdirs()) {
			throw new RuntimeException("No se pudo crear la carpeta de archivos: " + filesDir.getAbsolutePath());
		}

		String url = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();

		try (Connection conn = DriverManager.getConnection(url)) {
			// --- Pragmas per-connection ---
			pragma(conn, "PRAGMA journal_mode = WAL;"); // WAL es persistente en el archivo
			pragma(conn, "PRAGMA synchronous = OFF;"); // por-sesión
			pragma(conn, "PRAGMA temp_store = MEMORY;");
			pragma(conn, "PRAGMA cache_size = -200000;"); // ~200MB
			pragma(conn, "PRAGMA busy_timeout = 5000;");
			// With autocommit off, every table's batches share one transaction made durable only
			// by the single commit after the loop.
			conn.setAutoCommit(false); // transacción por-conexión

			String[] tables = DatabaseMetadataService.getTables(config, config.database);
			LOGGER.info(String.format("Encontradas %d tablas para respaldo SQLite", tables.length));

			for (String table : tables) {
				try {
					BackupStats stats = backupSingleTable(conn, filesDir, table);
					LOGGER.info(String.format("Tabla '%s': %d filas, %d archivos extraídos", table, stats.recordCount,
							stats.filesExtracted));
				} catch (Exception tableError) {
					writeError(outputDir, table, tableError);
					LOGGER.log(Level.SEVERE, "Error en tabla " + table, tableError);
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
	 * Respalda toda la base a SQLite de forma asíncrona con callback.
	 */
	public void backupAllTablesToSqliteAsync(String outputDirPath, String sqliteFileName, BackupCallback callback) {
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

			// Una sola conexión para pragmas iniciales
			try (Connection conn = DriverManager.getConnection(url)) {
				pragma(conn, "PRAGMA journal_mode = WAL;");
				pragma(conn, "PRAGMA synchronous = OFF;");
				pragma(conn, "PRAGMA temp_store = MEMORY;");
				pragma(conn, "PRAGMA cache_size = -200000;");
				// journal_mode is set only on this short-lived connection; the task connections
				// rely on WAL staying recorded in the file.
				pragma(conn, "PRAGMA busy_timeout = 5000;");
			}

			String[] tables = DatabaseMetadataService.getTables(config, config.database);
			LOGGER.info(String.format("Resp. SQLite asíncrono: %d tablas", tables.length));

			// Each task opens its own connection to the same file. One worker only: SQLite takes one
			// writer at a time, and a long table would keep the others waiting past busy_timeout.
			ExecutorService pool = Executors.newFixedThreadPool(1);
			// One count per table; with zero tables the latch starts at zero and onFinished fires
			// at once.
			CountDownLatch latch = new CountDownLatch(tables.length);

			for (String t : tables) {
				final String tableName = t;
				pool.submit(() -> {
					try (Connection conn = DriverManager.getConnection(url)) {
						// Pragmas por-conexión
						pragma(conn, "PRAGMA synchronous = OFF;");
						pragma(conn, "PRAGMA temp_store = MEMORY;");
						pragma(conn, "PRAGMA cache_size = -200000;");
						pragma(conn, "PRAGMA busy_timeout = 5000;");
						conn.setAutoCommit(false);

						BackupStats stats = backupSingleTable(conn, filesDir, tableName);
						conn.commit();
						// Callbacks run on the pool thread, not the caller's thread.
						callback.onTableSuccess(tableName, stats);
					} catch (Exception taskError) {
						// An exception thrown by onTableSuccess itself also lands here, so that
						// table then gets onTableError and an error file too.
						callback.onTableError(tableName, taskError);
						writeError(outputDir, tableName, taskError);
					} finally {
						// Counting down in finally keeps the waiting thread from blocking forever
						// when a task fails.
						latch.countDown();
					}
				});
			}

			// shutdown refuses new submissions but lets the queued table tasks run to completion.
			pool.shutdown();

			new Thread(() -> {
				try {
					latch.await();
					callback.onFinished(sqliteFile);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					callback.onError(ie);
				}
			}).start();

		} catch (Exception ex) {
			callback.onError(ex);
		}
	}

	// === Helpers ===

	private BackupStats backupSingleTable(Connection conn, File filesDir, String tableName) throws Exception {
		// The reader's column order drives both the CREATE TABLE and the INSERT placeholders, so
		// parameter i + 1 always matches column i.
		BackupStats stats = new BackupStats();
		final String query = DatabaseQueryBuilder.buildSelect(config.getRealType(), tableName, null, null, null, null,
				null, null, null);

		try (DataReaderStrategy reader = DataReaderFactory.create(config, query)) {
			final String[] columnNames = reader.getColumnNames();
			final int colCount = reader.getColumnCount();

			String createTableSql = buildCreateTableSql(tableName, reader);
			try (Statement st = conn.createStatement()) {
				st.execute(createTableSql);
			}

			String insertSql = buildInsertSql(tableName, columnNames);
			try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
				int batchCount = 0;
				// Flushing every 1000 rows bounds the memory held by the pending batch.
				int BATCH_SIZE = 1000;

				while (reader.next()) {
					for (int i = 0; i < colCount; i++) {
						ColumnType type = reader.getColumnType(i);
						Object value = reader.getValue(i);
						if (value == null) {
							// Nulls are bound as SQL NULL before the switch, so no converter below
							// ever receives null.
							ps.setObject(i + 1, null);
							continue;
						}
						switch (type) {
						case BOOLEAN:
							ps.setLong(i + 1, toBooleanAsLong(value));
							break;
						case INTEGER:
						case LONG:
							ps.setLong(i + 1, toLong(value));
							break;
						case REAL:
							ps.setDouble(i + 1, toDouble(value));
							break;
						case STRING:
						case DATE:
							ps.setString(i + 1, value.toString());
							break;
						case BLOB: {
							if (extractFiles) {
								String path = extractFileFromBlob(filesDir, tableName, columnNames[i], value);
								// Any null from extractFileFromBlob is stored as this placeholder,
								// whether the value exceeded maxFileSize or reading or writing it
								// failed.
								ps.setString(i + 1, path != null ? path : "[BLOB_DATA_TOO_LARGE]");
								if (path != null)
									stats.filesExtracted++;
							} else {
								byte[] bytes = readBlob(value);
								ps.setBytes(i + 1, bytes);
							}
							break;
						}
						default:
							ps.setString(i + 1, value.toString());
							break;
						}
					}

					ps.addBatch();
					stats.recordCount++;
					batchCount++;

					if (batchCount >= BATCH_SIZE) {
						ps.executeBatch();
						batchCount = 0;
						// This runs only right after a flush, when recordCount is a multiple of
						// 1000, so progress is logged at 10,000, 20,000 and so on.
						if (stats.recordCount % 10000 == 0) {
							LOGGER.info(String.format("Tabla '%s': %d filas...", tableName, stats.recordCount));
						}
					}
				}

				// Flushes the trailing partial batch: 2,345 rows leave 345 pending after two full
				// flushes.
				if (batchCount > 0) {
					ps.executeBatch();
				}
			}
		}
		return stats;
	}

	/**
	 * Yields e.g. CREATE TABLE IF NOT EXISTS "T" ("ID" INTEGER, "NAME" TEXT); with types from
	 * mapToSqliteType.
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
			if (i < cols - 1)
				sb.append(", ");
		}
		sb.append(");");
		return sb.toString();
	}

	private String buildInsertSql(String table, String[] columns) {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(quoteIdent(table)).append(" (");

		for (int i = 0; i < columns.length; i++) {
			sb.append(quoteIdent(columns[i]));
			if (i < columns.length - 1)
				sb.append(", ");
		}
		sb.append(") VALUES (");
		for (int i = 0; i < columns.length; i++) {
			sb.append("?");
			if (i < columns.length - 1)
				sb.append(", ");
		}
		sb.append(");");
		return sb.toString();
	}

	/**
	 * Must agree with the binding switch in backupSingleTable: BOOLEAN is bound as 0 or 1, and
	 * BLOB is TEXT when a file path is stored instead of bytes.
	 */
	private String mapToSqliteType(ColumnType type, boolean extractFiles) {
		switch (type) {
		case INTEGER:
		case LONG:
		case BOOLEAN:
			return "INTEGER";
		case REAL:
			return "REAL";
		case STRING:
		case DATE:
			return "TEXT";
		case BLOB:
			return extractFiles ? "TEXT" : "BLOB";
		default:
			return "TEXT";
		}
	}

	/**
	 * Writes to filesDir/<table>/<column>_<random UUID><ext> and returns the absolute path; the
	 * UUID keeps rows of the same column from overwriting each other. Returns null for no folder,
	 * no data, size over maxFileSize (52,428,801 bytes is skipped at the default) or any logged
	 * exception.
	 */
	private String extractFileFromBlob(File filesDir, String table, String column, Object blobData) {
		if (filesDir == null)
			return null;
		try {
			byte[] data = readBlob(blobData);
			if (data == null)
				return null;
			if (data.length > maxFileSize)
				return null;

			String ext = detectFileExtension(data);
			String uid = UUID.randomUUID().toString();
			File tableDir = new File(filesDir, table);
			if (!tableDir.exists())
				tableDir.mkdirs();

			String safeName = column + "_" + uid + ext;
			Path out = Paths.get(tableDir.getAbsolutePath(), safeName);
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out.toFile()))) {
				bos.write(data);
			}
			return out.toString();
		} catch (Exception error) {
			LOGGER.log(Level.WARNING, "Error extrayendo archivo: " + table + "." + column, error);
			return null;
		}
	}

	/**
	 * Accepts a byte array as is, a java.sql.Blob read from position 1 as JDBC requires, or a
	 * fully read InputStream; anything else falls back to toString() in the platform default
	 * charset.
	 */
	private byte[] readBlob(Object blobData) throws Exception {
		if (blobData == null)
			return null;
		if (blobData instanceof byte[])
			return (byte[]) blobData;
		if (blobData instanceof Blob) {
			Blob b = (Blob) blobData;
			return b.getBytes(1, (int) b.length());
		}
		if (blobData instanceof InputStream)
			return IOUtils.readByteArray((InputStream) blobData);
		return blobData.toString().getBytes();
	}

	/**
	 * Prefixes are tested in the order written, so the 16-digit prefix must precede the shorter
	 * "504B03" test, which would otherwise claim it as .zip. A 16-digit prefix needs at least 8
	 * bytes; under 4 bytes gives .bin, and no match leaves the choice to isTextFile.
	 */
	private String detectFileExtension(byte[] data) {
		if (data == null || data.length < 4)
			return ".bin";
		String hex = bytesToHex(data, 0, Math.min(8, data.length));
		if (hex.startsWith("FFD8FF"))
			return ".jpg";
		if (hex.startsWith("89504E47"))
			return ".png";
		if (hex.startsWith("47494638"))
			return ".gif";
		if (hex.startsWith("25504446"))
			return ".pdf";
		if (hex.startsWith("504B030414000600"))
			return ".docx";
		if (hex.startsWith("504B03") || hex.startsWith("504B05") || hex.startsWith("504B07"))
			return ".zip";
		if (hex.startsWith("D0CF11E0A1B11AE1"))
			return ".doc";
		if (hex.startsWith("FFFE") || hex.startsWith("FEFF"))
			return ".txt";
		return isTextFile(data) ? ".txt" : ".bin";
	}

	/**
	 * For a Byte, %X prints negative values unsigned, so (byte) 0xFF gives "FF".
	 */
	private String bytesToHex(byte[] bytes, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len && i < bytes.length; i++)
			sb.append(String.format("%02X", bytes[i]));
		return sb.toString();
	}

	/**
	 * Counts printable ASCII plus tab, LF and CR in at most 1024 bytes; bytes 128 and up are
	 * negative in Java and never count. The ratio must exceed 0.8: 850 of 1000 is text, exactly
	 * 800 is not.
	 */
	private boolean isTextFile(byte[] data) {
		int text = 0, sample = Math.min(1024, data.length);
		for (int i = 0; i < sample; i++) {
			byte b = data[i];
			if ((b >= 32 && b <= 126) || b == 9 || b == 10 || b == 13)
				text++;
		}
		return sample > 0 && (double) text / sample > 0.8;
	}

	private static void pragma(Connection conn, String sql) throws SQLException {
		try (Statement st = conn.createStatement()) {
			st.execute(sql);
		}
	}

	/**
	 * Doubles embedded quotes, so a"b becomes "a""b", keeping names valid SQLite identifiers.
	 */
	private static String quoteIdent(String ident) {
		return "\"" + ident.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Numbers are truncated (3.9 becomes 3); "true"/"false" map to 1/0 in any case; text
	 * Long.parseLong rejects, such as "12.5", becomes 0.
	 */
	private long toLong(Object v) {
		if (v instanceof Number)
			return ((Number) v).longValue();
		String s = v.toString().trim();
		if (s.equalsIgnoreCase("true"))
			return 1;
		if (s.equalsIgnoreCase("false"))
			return 0;
		try {
			return Long.parseLong(s);
		} catch (Exception ignored) {
			return 0;
		}
	}

	/**
	 * Only Boolean values and the strings true, false, 1 and 0 are recognized; anything else, such
	 * as "yes" or the number 2, yields 0.
	 */
	private long toBooleanAsLong(Object v) {
		if (v instanceof Boolean)
			return ((Boolean) v) ? 1 : 0;
		String s = v.toString().trim();
		if (s.equalsIgnoreCase("true") || s.equals("1"))
			return 1;
		if (s.equalsIgnoreCase("false") || s.equals("0"))
			return 0;
		return 0;
	}

	private double toDouble(Object v) {
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		try {
			return Double.parseDouble(v.toString().trim());
		} catch (Exception ignored) {
			return 0.0;
		}
	}

	private void writeError(File outputDir, String table, Exception error) {
		// PrintStream(File) truncates an existing file, so a rerun replaces that table's previous
		// trace.
		File file = new File(outputDir, table + ".sqlite.error");
		try (PrintStream s = new PrintStream(file)) {
			error.printStackTrace(s);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The check ignores case: "data.SQLITE" is kept, "data" becomes "data.sqlite".
	 */
	private String ensureSqliteExtension(String name) {
		return name.toLowerCase().endsWith(".sqlite") ? name : name + ".sqlite";
	}

	// === MAIN ===
	public static void main(String[] args) throws Exception {
		// main returns right after queueing; the non-daemon worker and waiting threads keep the
		// JVM alive until onFinished.
		DatabaseConfig cfg = new DatabaseConfig();
		cfg.type = DatabaseType.firebird;
		cfg.host = "127.0.0.1";
		cfg.port = 3050;
		cfg.user = "sysdba";
		cfg.psw = "<PASSWORD>";
		cfg.path = "C:\\Microsip datos\\EMPRESA DEMO.FDB";

		String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		String outDir = Paths.get("C:/BackupsSQLite", stamp).toString();
		String sqliteName = stamp + ".sqlite";

		DatabaseSqliteBackupService service = new DatabaseSqliteBackupService(cfg, true, "files",
				DEFAULT_MAX_FILE_SIZE);
		service.backupAllTablesToSqliteAsync(outDir, sqliteName, new BackupCallback() {
			@Override
			public void onTableSuccess(String tableName, BackupStats stats) {
				System.out.println(
						"✔ " + tableName + ": " + stats.recordCount + " filas, " + stats.filesExtracted + " files");
			}

			@Override
			public void onTableError(String tableName, Exception error) {
				System.err.println("✖ Error en " + tableName + ": " + error.getMessage());
			}

			@Override
			public void onFinished(File sqliteFile) {
				System.out.println("✅ Respaldo finalizado: " + sqliteFile.getAbsolutePath());
			}

			@Override
			public void onError(Exception error) {
				error.printStackTrace();
			}
		});
	}
}
