/*
 * Describes a database schema as text by reading every table listed for the configured database.
 * Each table is read through a DataReaderStrategy opened on a SELECT from DatabaseQueryBuilder,
 * limited to maxSampleRows. The column names, types and first rows it yields go into TableInfo and
 * ColumnInfo, and formatTableInfo renders them. analyzeDatabase does this one table after another,
 * and generateCompactSummary writes one line of name:type pairs per table.
 * generateCompactSummaryAsync runs analyzeTable on a fixed thread pool and reports through
 * CompactSummaryCallback. A failure on one table becomes an error entry and does not stop the run.
 */
package com.dalvitor.sync.datasource;

import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Analizador de esquema de base de datos
 * Genera descripciones de tablas, columnas y datos de muestra
 */
public class DatabaseSchemaAnalyzer {

    private static final Logger LOGGER = Logger.getLogger(DatabaseSchemaAnalyzer.class.getName());

    private final DatabaseConfig config;
    private final boolean includeSampleData;
    private final int maxSampleRows;
    /**
     * Number of worker threads, read only by generateCompactSummaryAsync.
     */
    private final int threadPoolSize = 4;

    public DatabaseSchemaAnalyzer(DatabaseConfig config) {
        // Defaults are sample data included and at most 4 sample rows per table.
        this(config, true, 4);
    }

    public DatabaseSchemaAnalyzer(DatabaseConfig config, boolean includeSampleData, int maxSampleRows) {
        this.config = config;
        this.includeSampleData = includeSampleData;
        this.maxSampleRows = maxSampleRows;
    }

    /**
     * Analiza completamente la base de datos y devuelve una descripción de su esquema
     */
    public String analyzeDatabase() {
        // Errors never reach the caller. A failure listing the tables returns a single "ERROR:"
        // string from the outer catch. A failure on one table appends an error line and moves on
        // to the next table.
        try {
            String[] tables = DatabaseMetadataService.getTables(config, config.database);
            LOGGER.info(String.format("Analizando %d tablas de la base de datos '%s'", tables.length, config.database));

            StringBuilder schema = new StringBuilder();
            schema.append("=== ESQUEMA DE BASE DE DATOS ===\n");
            schema.append("Base de datos: ").append(config.buildJdbcUrl()).append("\n");
            schema.append("Tipo: ").append(config.getRealType()).append("\n");
            schema.append("Tablas encontradas: ").append(tables.length).append("\n\n");

            List<TableInfo> tableInfos = new ArrayList<>();

            for (String tableName : tables) {
                try {
                    TableInfo tableInfo = analyzeTable(tableName);
                    tableInfos.add(tableInfo);
                    // Each table is formatted as soon as it is read, so the text follows the order
                    // of the tables array.
                    schema.append(formatTableInfo(tableInfo)).append("\n");

                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, String.format("Error analizando tabla '%s'", tableName), e);
                    schema.append("TABLA: ").append(tableName).append(" [ERROR: ").append(e.getMessage()).append("]\n\n");
                }
            }

            return schema.toString();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error analizando la base de datos", e);
            return "ERROR: No se pudo analizar la base de datos - " + e.getMessage();
        }
    }

    /**
     * Analiza una tabla específica usando el DataReaderStrategy
     */
    private TableInfo analyzeTable(String tableName) throws Exception {
        // The limit keeps the query result small. The same query also supplies the column
        // metadata, so columns are listed even when includeSampleData is false.
        String query = DatabaseQueryBuilder.buildSelect(config.getRealType(), tableName, null, null, null, null, null, null, maxSampleRows);

        TableInfo tableInfo = new TableInfo();
        tableInfo.name = tableName;
        tableInfo.columns = new ArrayList<>();
        tableInfo.sampleRows = new ArrayList<>();

        try (DataReaderStrategy reader = DataReaderFactory.create(config, query)) {

            // Obtener información de columnas desde metadatos
            String[] columnNames = reader.getColumnNames();
                // index is the column's position in the reader, which is how getColumnType and
                // getValue address it.
                for (int i = 0; i < columnNames.length; i++) {
                ColumnInfo colInfo = new ColumnInfo();
                colInfo.name = columnNames[i];
                colInfo.type = reader.getColumnType(i);
                colInfo.index = i;
                tableInfo.columns.add(colInfo);
            }

            // Obtener datos de muestra si se solicita
            if (includeSampleData) {
                int rowCount = 0;
                // Stops at the end of the result or after maxSampleRows rows, whichever comes
                // first.
                while (reader.next() && rowCount < maxSampleRows) {
                    List<String> row = new ArrayList<>();
                    // Each cell is turned into display text by formatSampleValue, using that
                    // column's type.
                    for (int i = 0; i < reader.getColumnCount(); i++) {
                        Object value = reader.getValue(i);
                        String displayValue = formatSampleValue(value, reader.getColumnType(i));
                        row.add(displayValue);
                    }
                    tableInfo.sampleRows.add(row);
                    rowCount++;
                }
            }
        }

        return tableInfo;
    }

    /**
     * Formatea valores de muestra adaptándose al tipo de dato
     */
    private String formatSampleValue(Object value, ColumnType type) {
        if (value == null) {
            return "NULL";
        }

        String str = value.toString();

        // Truncar strings largos
        if (str.length() > 50) {
            // Example: a 60-character value keeps its first 47 characters plus "...", 50
            // characters in all.
            str = str.substring(0, 47) + "...";
        }

        // Formateo espcial para BLOBs
        switch (type) {
            case BLOB:
                // BLOB cells show only a size. That size is the array length for a byte array, or
                // the length of the value's text otherwise.
                return "[BLOB:" + (value instanceof byte[] ? ((byte[]) value).length : value.toString().length()) + "bytes]";
            default:
                return str;
        }
    }

    /**
     * Formatea la información de una tabla de manera compacta
     */
    private String formatTableInfo(TableInfo tableInfo) {
        // Layout: a TABLA line, then one "  - name [TYPE]" line per column. If there are samples,
        // a MUESTRA grid follows, with every header and cell padded to 35 characters so the
        // columns line up.
        StringBuilder sb = new StringBuilder();
        sb.append("TABLA: ").append(tableInfo.name);
        sb.append("\n");

        // Información de columnas
        sb.append("COLUMNAS:\n");
        for (ColumnInfo col : tableInfo.columns) {
            sb.append("  - ").append(col.name)
                    .append(" [").append(col.type.name()).append("]\n");
        }

        // Datos de muestra (tabla compacta)
        if (includeSampleData && !tableInfo.sampleRows.isEmpty()) {
            sb.append("MUESTRA:\n");

            // Headers
            sb.append("  ");
            for (ColumnInfo col : tableInfo.columns) {
                // Headers are truncated like the cells, so a long column name cannot push later
                // columns out of line.
                sb.append(String.format("%-35s", truncate(col.name, 35)));
            }
            sb.append("\n");

            // Resto de lineas del resultado
            for (List<String> row : tableInfo.sampleRows) {
                sb.append("  ");
                for (int i = 0; i < row.size(); i++) {
                    sb.append(String.format("%-35s", truncate(row.get(i), 35)));
                }
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Trunca strings para mantener formato compacto
     */
    private String truncate(String str, int maxLength) {
        // Null cells print as NULL. Longer strings are cut to maxLength - 3 characters plus "...",
        // so a 40-character string with maxLength 35 becomes its first 32 characters and "...".
        if (str == null) return "NULL";
        if (str.length() <= maxLength) return str;
        return str.substring(0, maxLength - 3) + "...";
    }

    /**
     * Genera un resumen compacto con las tablas y los tipos de sus columnas
     */
    public String generateCompactSummary() {
        try {
            String[] tables = DatabaseMetadataService.getTables(config, config.database);
            StringBuilder compact = new StringBuilder();

            // The output is one line of the form "DB: name | t1(col:type,col:type) | t2(error) |
            // ", with the type names lowercased.
            compact.append("DB: ").append(config.database).append(" | ");

            for (String tableName : tables) {
                // start marks where this table's text begins. If the table fails partway,
                // setLength rolls the text back so only "table(error) | " remains.
                int start = compact.length();
                try {
                    compact.append(tableName).append("(");

                    // Obtener columnas usando DataReaderStrategy
                    String query = DatabaseQueryBuilder.buildSelect(config.getRealType(), tableName, null, null, null, null, null, null, maxSampleRows);
                    // Only the reader's column metadata is used here; no rows are read.
                    try (DataReaderStrategy reader = DataReaderFactory.create(config, query)) {
                        String[] columnNames = reader.getColumnNames();
                        List<String> columnDesc = new ArrayList<>();

                        for (int i = 0; i < columnNames.length; i++) {
                            ColumnType type = reader.getColumnType(i);
                            columnDesc.add(columnNames[i] + ":" + type.name().toLowerCase());
                        }

                        compact.append(String.join(",", columnDesc));
                    }
                    compact.append(") | ");

                } catch (Exception e) {
                    compact.setLength(start);
                    compact.append(tableName).append("(error) | ");
                }
            }

            return compact.toString();

        } catch (Exception e) {
            return "Error generando resumen compacto: " + e.getMessage();
        }
    }

    /**
     * Interfaz para callbacks del análisis asíncrono
     */
    public interface AnalysisCallback {
        void onTableAnalyzed(String tableName, TableInfo tableInfo);

        void onTableError(String tableName, Exception error);

        void onProgress(int completed, int total);

        void onFinished(String fullAnalysis);
    }
    public interface CompactSummaryCallback {
        /**
         * Called from pool threads, possibly at the same time, once per table whether or not it
         * failed; completed runs from 1 up to total.
         */
        void onProgress(int completed, int total);

        /**
         * Called on the background thread after every table has finished. results follow the
         * original table order and include error entries with hasError set.
         */
        void onCompleted(List<TableInfo> results, String compactSummary);

        /**
         * Reached only by failures outside the per-table work, such as listing the tables. Errors
         * from a single table go into results instead.
         */
        void onError(Exception error);
    }

    /**
     * Clases de datos para almacenar información de tablas y columnas
     */
    public static class TableInfo {
        /**
         * Filled by analyzeTable or by the async error path. Both set columns and sampleRows to
         * lists, empty when nothing was read.
         */
        String name;
        List<ColumnInfo> columns;
        List<List<String>> sampleRows;
        /**
         * When true, columns and sampleRows are empty and errorMessage holds the exception's
         * message, which may be null.
         */
        boolean hasError = false;
        String errorMessage;
    }

    public static class ColumnInfo {
        String name;
        ColumnType type;
        int index;
    }

    /**
     * Analiza las tablas en paralelo y entrega el esquema completo mediante el callback
     */
    public void generateCompactSummaryAsync(CompactSummaryCallback callback) {
        LOGGER.info("Iniciando análisis completo asíncrono");
        // All work runs on a new thread, so this method returns at once and every result arrives
        // through the callback.
        new Thread(() -> {
            try {
                String[] tables = DatabaseMetadataService.getTables(config, config.database);

                // Mapa thread-safe para guardar los resultados por tabla
                Map<String, TableInfo> tableInfos = new ConcurrentHashMap<>();
                AtomicInteger completedTables = new AtomicInteger(0);

                // Usar ExecutorService para análisis paralelo
                ExecutorService executor = Executors.newFixedThreadPool(threadPoolSize);
                // One count per table. Each task counts down in its finally block, so await
                // returns even when a table fails. With no tables the count starts at zero and
                // await returns immediately.
                CountDownLatch latch = new CountDownLatch(tables.length);

                // Analizar cada tabla en paralelo
                for (String tableName : tables) {
                    executor.submit(() -> {
                        try {
                            TableInfo tableInfo = analyzeTable(tableName);
                            // The ConcurrentHashMap lets pool threads store results at the same
                            // time. Tasks finish in any order, which is why the output is rebuilt
                            // from the tables array below.
                            tableInfos.put(tableName, tableInfo);

                            int completed = completedTables.incrementAndGet();
                            callback.onProgress(completed, tables.length);

                        } catch (Exception e) {
                            // Crear un TableInfo con el error para mantener consistencia
                            TableInfo errorTable = new TableInfo();
                            errorTable.name = tableName;
                            errorTable.columns = new ArrayList<>();
                            errorTable.sampleRows = new ArrayList<>();
                            errorTable.hasError = true;
                            errorTable.errorMessage = e.getMessage();
                            tableInfos.put(tableName, errorTable);

                            int completed = completedTables.incrementAndGet();
                            callback.onProgress(completed, tables.length);
                        } finally {
                            latch.countDown();
                        }
                    });
                }

                // Esperar a que terminen todas las tareas
                executor.shutdown();
                // shutdown lets the submitted tasks finish and lets the pool threads end
                // afterward. The latch is what actually waits for every table.
                latch.await();

                // Construir el resumen completo en orden original de las tablas
                StringBuilder schema = new StringBuilder();
                schema.append("=== ESQUEMA DE BASE DE DATOS ===\n");
                schema.append("Base de datos: ").append(config.buildJdbcUrl()).append("\n");
                schema.append("Tipo: ").append(config.getRealType()).append("\n");
                schema.append("Tablas encontradas: ").append(tables.length).append("\n\n");

                List<TableInfo> orderedTableInfos = new ArrayList<>();

                // Mantener el orden original de las tablas
                for (String tableName : tables) {
                    TableInfo tableInfo = tableInfos.get(tableName);
                    if (tableInfo != null) {
                        orderedTableInfos.add(tableInfo);

                        if (tableInfo.hasError) {
                            schema.append("TABLA: ").append(tableName).append(" [ERROR: ")
                                    .append(tableInfo.errorMessage).append("]\n\n");
                        } else {
                            // An error entry is printed as a single line, as in analyzeDatabase,
                            // instead of going through formatTableInfo.
                            schema.append(formatTableInfo(tableInfo)).append("\n");
                        }
                    }
                }

                callback.onCompleted(orderedTableInfos, schema.toString());

            } catch (Exception e) {
                callback.onError(e);
            }
        }).start();
    }

    /**
     * Runs the full analysis and then the compact summary against a local PostgreSQL database and
     * prints both.
     */
    public static void main(String[] args) {
        DatabaseConfig config = new DatabaseConfig();
        config.type = DatabaseType.postgresql;
        config.host = "localhost";
        config.port = 5432;
        config.user = "postgres";
        config.psw = "<db-password>";
        config.database = "labelupcloud";

        DatabaseSchemaAnalyzer analyzer = new DatabaseSchemaAnalyzer(config);

        // Análisis completo
        String fullSchema = analyzer.analyzeDatabase();
        System.out.println(fullSchema);

        System.out.println("\n=========================\n");

        // Análisis compacto
        String compactSchema = analyzer.generateCompactSummary();
        System.out.println("RESUMEN COMPACTO:");
        System.out.println(compactSchema);
    }
}
