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
 * Analizador de esquemas de base de datos con muestra de datos reales.
 * Genera un resumen del esquema con vista previa de datos.
 */
public class DatabaseSchemaAnalyzer {
    private static final Logger LOGGER = Logger.getLogger(DatabaseSchemaAnalyzer.class.getName());

    private final DatabaseConfig config;
    private final boolean includeSampleData;
    private final int maxSampleRows;
    /**
     * Only the asynchronous path uses this pool size; the other methods analyze tables one by one
     * on the calling thread.
     */
    private final int threadPoolSize = 4; // Número de hilos para análisis paralelo

    /**
     * Constructor con muestra de datos habilitada y 4 filas de muestra por tabla.
     *
     * @param config Configuración de la base de datos
     */
    public DatabaseSchemaAnalyzer(DatabaseConfig config) {
        // Defaults to sampling enabled with at most 4 rows per table.
        this(config, true, 4);
    }

    /**
     * Constructor del analizador con opciones.
     *
     * @param config Configuración de la base de datos
     * @param includeSampleData Si incluir datos de muestra
     * @param maxSampleRows Número máximo de filas de muestra por tabla
     */
    public DatabaseSchemaAnalyzer(DatabaseConfig config, boolean includeSampleData, int maxSampleRows) {
        this.config = config;
        this.includeSampleData = includeSampleData;
        this.maxSampleRows = maxSampleRows;
    }

    /**
     * Analiza todas las tablas y columnas de la base de datos con muestra de datos.
     *
     * @return Resumen completo con tipos y datos de muestra
     */
    public String analyzeDatabase() {
        try {
            // Failing to list tables does not throw; the method returns a text starting with
            // "ERROR:", and callers must check for it.
            String[] tables = DatabaseMetadataService.getTables(config, config.database);
            LOGGER.info(String.format("Analizando %d tablas de la base de datos '%s'",
                    tables.length, config.database));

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
                    schema.append(formatTableInfo(tableInfo)).append("\n");
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, String.format("Error analizando tabla '%s'", tableName), e);
                    schema.append("TABLA: ").append(tableName).append(" [ERROR: ")
                          .append(e.getMessage()).append("]\n\n");
                }
            }

            return schema.toString();
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error analizando la base de datos", e);
            return "ERROR: No se pudo analizar la base de datos - " + e.getMessage();
        }
    }

    /**
     * Analiza una tabla específica incluyendo columnas y muestra de datos.
     *
     * @param tableName Nombre de la tabla a analizar
     * @return Información detallada de la tabla
     */
    private TableInfo analyzeTable(String tableName) throws Exception {
        // Construir query de muestra usando DatabaseQueryBuilder
        String query = DatabaseQueryBuilder.buildSelect(
                config.getRealType(),
                tableName,
                null, // No necesitamos filtros para análisis de esquema
                null,
                null,
                null,
                null,
                null,
                maxSampleRows
        );
        
        TableInfo tableInfo = new TableInfo();
        tableInfo.name = tableName;
        tableInfo.columns = new ArrayList<>();
        tableInfo.sampleRows = new ArrayList<>();

        // Usar DataReaderFactory para crear el reader apropiado
        try (DataReaderStrategy reader = DataReaderFactory.create(config, query)) {
            // Obtener información de columnas usando la interfaz común
            String[] columnNames = reader.getColumnNames();
            
            for (int i = 0; i < columnNames.length; i++) {
                ColumnInfo colInfo = new ColumnInfo();
                colInfo.name = columnNames[i];
                colInfo.type = reader.getColumnType(i); 
                // Indexes are zero-based and match the positions used by getColumnType and
                // getValue.
                colInfo.index = i;
                tableInfo.columns.add(colInfo);
            }

            // Obtener filas de muestra si está habilitado
            if (includeSampleData) {
                int rowCount = 0;
                // next() is evaluated before the counter, so once the limit is reached the reader
                // has already moved one row further. maxSampleRows is also passed to buildSelect.
                while (reader.next() && rowCount < maxSampleRows) {
                    List<String> row = new ArrayList<>();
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
     * Formatea un valor para mostrar en el resumen, manejando casos especiales.
     */
    private String formatSampleValue(Object value, ColumnType type) {
        // A null value and a string containing NULL look the same in the output.
        if (value == null) return "NULL";
        
        String str = value.toString();
        
        // Manejar valores muy largos
        if (str.length() > 50) {
            // Caps the text at 50 characters, e.g. an 80-character value becomes 47 characters
            // plus "...".
            str = str.substring(0, 47) + "...";
        }
        
        // Mostrar tipos binarios de forma más legible
        switch (type) {
            case BLOB:
                return "[BLOB:" + (value instanceof byte[] ? ((byte[]) value).length : value.toString().length()) + "bytes]";
            default:
                return str;
        }
    }

    /**
     * Formatea la información de una tabla en el formato de resumen.
     */
    private String formatTableInfo(TableInfo tableInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("TABLA: ").append(tableInfo.name).append("\n");
        sb.append("COLUMNAS:\n");
        
        // Información de columnas
        for (ColumnInfo col : tableInfo.columns) {
            sb.append("  - ").append(col.name)
              .append(" [").append(col.type.name()).append("]\n");
        }
        
        // Muestra de datos si está habilitada
        if (includeSampleData && !tableInfo.sampleRows.isEmpty()) {
            sb.append("MUESTRA:\n");
            
            // Header
            sb.append("  ");
            for (ColumnInfo col : tableInfo.columns) {
                // Every cell is truncated and then left-padded to 35 characters, so header and
                // rows line up as fixed-width columns.
                sb.append(String.format("%-35s", truncate(col.name, 35)));
            }
            sb.append("\n");
            
            // Filas
            for (List<String> row : tableInfo.sampleRows) {
                sb.append("  ");
                // Row cells come from getColumnCount while the header comes from getColumnNames,
                // so the two stay aligned only while both report the same number of columns.
                for (int i = 0; i < row.size(); i++) {
                    sb.append(String.format("%-35s", truncate(row.get(i), 35)));
                }
                sb.append("\n");
            }
        }
        
        return sb.toString();
    }

    /**
     * Trunca una cadena a una longitud específica.
     */
    private String truncate(String str, int maxLength) {
        if (str == null) return "NULL";
        if (str.length() <= maxLength) return str;
        // Keeps the result at exactly maxLength characters, e.g. 35 gives 32 characters plus
        // "..."; maxLength must be at least 3.
        return str.substring(0, maxLength - 3) + "...";
    }

    /**
     * Método para generar un resumen ultra-compacto sin muestra de datos.
     *
     * @return Resumen ultra-compacto
     */
    public String generateCompactSummary() {
        try {
            String[] tables = DatabaseMetadataService.getTables(config, config.database);
            StringBuilder compact = new StringBuilder();
            compact.append("DB: ").append(config.database).append(" | ");
            
            for (String tableName : tables) {
                int start = compact.length();
                try {
                    compact.append(tableName).append("(");
                    
                    // Obtener las columnas de la tabla
                    String query = DatabaseQueryBuilder.buildSelect(
                            config.getRealType(),
                            tableName,
                            null, null, null, null, null, null,
                            maxSampleRows
                    );
    
                    try (DataReaderStrategy reader = DataReaderFactory.create(config, query)) {
                        String[] columnNames = reader.getColumnNames();
                        List<String> columnDesc = new ArrayList<>();
                        
                        for (int i = 0; i < columnNames.length; i++) {
                            ColumnType type = reader.getColumnType(i);
                            // Each column is written as name:type, with the type enum name in
                            // lower case, joined by commas.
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
            // Like analyzeDatabase, this method never throws and reports failures in the returned
            // text.
            return "Error generando resumen compacto: " + e.getMessage();
        }
    }

    /**
     * Método asíncrono para análisis completo con progreso.
     */
    public void generateCompactSummaryAsync(CompactSummaryCallback callback) {
        LOGGER.info("Iniciando análisis completo asíncrono");
        
        // Returns at once; results arrive only through the callback.
        new Thread(() -> {
            try {
                // Obtener lista de tablas
                String[] tables = DatabaseMetadataService.getTables(config, config.database);
                
                // Resultados para almacenar información de tablas
                Map<String, TableInfo> tableInfos = new ConcurrentHashMap<>();
                AtomicInteger completedTables = new AtomicInteger(0);
                
                // Configurar ThreadPool para procesamiento paralelo
                ExecutorService executor = Executors.newFixedThreadPool(threadPoolSize);
                // The count equals the number of tables and every task counts down in its finally
                // block, so the await below returns even when tables fail. With no tables the
                // count is zero and the await returns at once.
                CountDownLatch latch = new CountDownLatch(tables.length);
                
                // Enviar tareas al executor
                for (String tableName : tables) {
                    executor.submit(() -> {
                        try {
                            // If onProgress throws after the put, control reaches this catch,
                            // which replaces the entry with an error entry and reports progress a
                            // second time for the same table.
                            TableInfo tableInfo = analyzeTable(tableName);
                            tableInfos.put(tableName, tableInfo);
                            
                            // Tasks run on pool threads, so onProgress is called concurrently from
                            // up to 4 threads. Each call gets a distinct count from 1 to the table
                            // total, but the calls can arrive out of order.
                            int completed = completedTables.incrementAndGet();
                            callback.onProgress(completed, tables.length);
                            
                        } catch (Exception e) {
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
                
                // Esperar a que todas las tareas terminen
                executor.shutdown();
                latch.await();
                
                // Formatear resultados en el orden original
                StringBuilder schema = new StringBuilder();
                schema.append("=== ESQUEMA DE BASE DE DATOS ===\n");
                schema.append("Base de datos: ").append(config.buildJdbcUrl()).append("\n");
                schema.append("Tipo: ").append(config.getRealType()).append("\n");
                schema.append("Tablas encontradas: ").append(tables.length).append("\n\n");
                
                List<TableInfo> orderedTableInfos = new ArrayList<>();
                // The map keeps no order, so the original table array is walked again to emit
                // tables in the order the metadata service returned them.
                for (String tableName : tables) {
                    TableInfo tableInfo = tableInfos.get(tableName);
                    if (tableInfo != null) {
                        orderedTableInfos.add(tableInfo);
                        
                        if (tableInfo.hasError) {
                            schema.append("TABLA: ").append(tableName).append(" [ERROR: ")
                                  .append(tableInfo.errorMessage).append("]\n\n");
                        } else {
                            schema.append(formatTableInfo(tableInfo)).append("\n");
                        }
                    }
                }
                
                // onCompleted and onError run on the background thread created here, not on the
                // thread that called this method.
                callback.onCompleted(orderedTableInfos, schema.toString());
                
            } catch (Exception e) {
                // This is reached only when listing tables fails or the wait is interrupted;
                // failures of single tables are stored as error entries instead.
                callback.onError(e);
            }
        }).start();
    }

    /**
     * Información detallada de una tabla.
     */
    public static class TableInfo {
        /**
         * hasError and errorMessage are set only by the asynchronous path; analyzeDatabase writes
         * errors straight into the text.
         */
        String name;
        List<ColumnInfo> columns;
        List<List<String>> sampleRows;
        boolean hasError = false;
        String errorMessage;
    }

    /**
     * Información de una columna.
     */
    public static class ColumnInfo {
        String name;
        ColumnType type;
        int index;
    }

    /**
     * Método principal para pruebas.
     */
    public static void main(String[] args) {
        // Ejemplo básico para prueba
        DatabaseConfig config = new DatabaseConfig();
        config.type = DatabaseType.postgresql;
        config.host = "localhost";
        config.port = 5432;
        config.user = "postgres";
        config.psw = "<password>";
        config.database = "sampledb";
        
        DatabaseSchemaAnalyzer analyzer = new DatabaseSchemaAnalyzer(config);
        
        // Ejemplo de uso completo con muestra de datos
        String fullSchema = analyzer.analyzeDatabase();
        System.out.println(fullSchema);
        
        System.out.println("\n=========================\n");
        
        // Ejemplo de uso compacto
        String compactSchema = analyzer.generateCompactSummary();
        System.out.println("RESUMEN COMPACTO:");
        System.out.println(compactSchema);
    }

    /**
     * Callback para el análisis de tablas.
     */
    public interface AnalysisCallback {
        void onTableAnalyzed(String tableName, TableInfo tableInfo);
        void onTableError(String tableName, Exception e);
        void onFinished(String schema);
        void onProgress(int current, int total);
    }
    
    /**
     * Callback para el resumen compacto.
     */
    public interface CompactSummaryCallback {
        void onProgress(int current, int total);
        void onCompleted(List<TableInfo> tables, String formattedSchema);
        void onError(Exception e);
    }
}
