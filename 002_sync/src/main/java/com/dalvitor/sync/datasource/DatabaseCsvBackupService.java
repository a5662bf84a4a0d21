/*
 * Writes database data to UTF-8 CSV files with a header row, off the calling thread.
 * backupAllTablesAsync lists the tables with DatabaseMetadataService, builds a SELECT for each
 * with DatabaseQueryBuilder and exports them on a pool of four threads, reporting each table
 * separately. exportQueryToCsvAsync exports one given query to one file. Both end in exportToCsv,
 * which streams rows from a DataReaderStrategy made by DataReaderFactory straight into a
 * CSVPrinter and counts them.
 */
package com.dalvitor.sync.datasource;

import com.dalvitor.sync.model.DatabaseConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Exporta todas las tablas (un CSV por tabla) o el resultado de una consulta a archivos CSV UTF-8 con
 * encabezado, en segundo plano. Los callbacks llegan en hilos de trabajo.
 */
public class DatabaseCsvBackupService {

    /**
     * Supplies the connection for the table listing, the dialect for building queries and the
     * source for each reader.
     */
    private final DatabaseConfig config;

    public static class BackupStats {
        /**
         * Counts data rows only; the header line is not included.
         */
        public int recordCount = 0;
    }

    public interface BackupCallback {
        void onTableSuccess(String tableName, BackupStats stats);
        void onTableError(String tableName, Exception error);
        /** Fatal failure (folder, connection, table list); onFinished is not called after it. */
        void onError(Exception error);
        void onFinished();
    }

    public interface QueryExportCallback {
        void onSuccess(String fileName, BackupStats stats);
        /** onFinished is not called after it. */
        void onError(String fileName, Exception error);
        void onFinished(String fileName);
    }

    public DatabaseCsvBackupService(DatabaseConfig config) {
        this.config = config;
    }

    /**
     * Un archivo &lt;tabla&gt;.csv por tabla en outputDir, con 4 hilos; una tabla que falla se informa y
     * las demás siguen.
     */
    public void backupAllTablesAsync(String outputDir, BackupCallback callback) {
        // A coordinator thread, so the caller returns at once while this thread waits for the
        // pool.
        new Thread(() -> {
            String[] tables;
            // Failures in this block happen before any table is exported, so they end the whole
            // backup through onError.
            try {
                mkdirs(outputDir);
                tables = DatabaseMetadataService.getTables(config, config.database);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            ExecutorService pool = Executors.newFixedThreadPool(4);
            // One count per table. With zero tables, await returns immediately and onFinished
            // follows right away.
            CountDownLatch latch = new CountDownLatch(tables.length);
            for (String table : tables) {
                pool.submit(() -> {
                    try {
                        String query = DatabaseQueryBuilder.buildSelect(config.getRealType(), table, null, null, null, null, null, null, null);
                        // Each table goes to outputDir/<table>.csv. The callbacks run on up to
                        // four pool threads at once, so the callback must tolerate concurrent
                        // calls.
                        callback.onTableSuccess(table, exportToCsv(query, new File(outputDir, table + ".csv")));
                    } catch (Exception e) {
                        callback.onTableError(table, e);
                    } finally {
                        // Counted down in finally, so a failing table still releases the latch;
                        // without it await would block forever.
                        latch.countDown();
                    }
                });
            }
            // Accepts no new tasks but lets the submitted ones run to completion.
            pool.shutdown();
            try {
                latch.await();
                callback.onFinished();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; onFinished is skipped in this case.
                Thread.currentThread().interrupt();
                callback.onError(e);
            }
        }, "DatabaseCsvBackup").start();
    }

    public void exportQueryToCsvAsync(String outputDir, String fileName, String query, QueryExportCallback callback) {
        new Thread(() -> {
            try {
                mkdirs(outputDir);
                // An exception thrown by onSuccess itself is also caught below and reported
                // through onError.
                callback.onSuccess(fileName, exportToCsv(query, new File(outputDir, fileName)));
            } catch (Exception e) {
                callback.onError(fileName, e);
                return;
            }
            // Only reached when neither the export nor onSuccess threw.
            callback.onFinished(fileName);
        }, "DatabaseCsvExport").start();
    }

    private static void mkdirs(String dir) {
        File file = new File(dir);
        // An existing directory passes without any call. If the path exists as a file, or mkdirs
        // fails, the export stops with this exception.
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new RuntimeException("No se pudo crear el directorio: " + file.getAbsolutePath());
        }
    }

    private BackupStats exportToCsv(String query, File csvFile) throws Exception {
        BackupStats stats = new BackupStats();
        // Resources close in reverse order: the printer first (flushing its buffer), then the
        // writer, then the reader.
        try (DataReaderStrategy reader = DataReaderFactory.create(config, query);
             BufferedWriter writer = Files.newBufferedWriter(csvFile.toPath(), StandardCharsets.UTF_8);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT.builder().setHeader(reader.getColumnNames()).build())) {
            // The column count comes from the reader, so every row has as many fields as the
            // header.
            int count = reader.getColumnCount();
            while (reader.next()) {
                for (int i = 0; i < count; i++) {
                    Object value = reader.getValue(i);
                    // Binary values are written as Base64 text.
                    printer.print(value instanceof byte[] bytes ? Base64.getEncoder().encodeToString(bytes) : value);
                }
                printer.println();
                // Incremented once per row written, e.g. 3 rows read give recordCount 3.
                stats.recordCount++;
            }
        }
        return stats;
    }
}
