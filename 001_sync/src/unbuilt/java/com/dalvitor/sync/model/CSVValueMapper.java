/*
 * Scans the CSV files of a directory for cells that contain given substrings and records the file,
 * column and row of each hit; separately, it counts repeated SKU codes in one CSV file.
 * findValuesInCSVs prepares a result map with one list per search value. It then hands each CSV
 * file to processCSVFile, which splits every line with parseCSVLine and appends matches to those
 * shared lists, and printResults reports them. The main method uses Apache Commons CSV instead of
 * the hand-written parser and does not call the search methods.
 */
package com.dalvitor.sync.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVValueMapper {
    
    /**
     * Clase para representar una ubicación exacta donde se encontró un valor
     */
    public static class ValueLocation {
        private String fileName;
        private String columnName;
        private int rowNumber;
        /**
         * One-based, matching the field's position in the line.
         */
        private int columnIndex;
        
        public ValueLocation(String fileName, String columnName, int rowNumber, int columnIndex) {
            this.fileName = fileName;
            this.columnName = columnName;
            this.rowNumber = rowNumber;
            this.columnIndex = columnIndex;
        }
        
        // Getters
        public String getFileName() { return fileName; }
        public String getColumnName() { return columnName; }
        public int getRowNumber() { return rowNumber; }
        public int getColumnIndex() { return columnIndex; }
        
        @Override
        public String toString() {
            return String.format("Archivo: %s, Columna: %s (\u00edndice %d), Fila: %d", 
                               fileName, columnName, columnIndex, rowNumber);
        }
    }
    
    /**
     * Busca valores en los archivos CSV de un directorio
     * @param directoryPath Ruta del directorio a escanear
     * @param valuesToFind Array de valores a buscar
     * @return Map con los resultados organizados por valor
     */
    public static Map<String, List<ValueLocation>> findValuesInCSVs(String directoryPath, String[] valuesToFind) {
        Map<String, List<ValueLocation>> results = new HashMap<>();
        
        // Inicializar el mapa con listas vacías para cada valor
        for (String value : valuesToFind) {
            // Pre-filling ensures results.get(value) never returns null in processCSVFile and lets
            // printResults report values with no hits; a value given twice shares one list.
            results.put(value, new ArrayList<>());
        }
        
        File directory = new File(directoryPath);
        
        // A missing path, or one that is not a directory, is logged and yields the map of empty
        // lists instead of an exception.
        if (!directory.exists() || !directory.isDirectory()) {
            System.err.println("El directorio no existe: " + directoryPath);
            return results;
        }
        
        // Filtrar solo archivos CSV
        File[] csvFiles = directory.listFiles((dir, name) -> 
            name.toLowerCase().endsWith(".csv"));
        
        // listFiles returns null when the directory cannot be read, as opposed to an empty array
        // when it has no CSV files; the name filter ignores case, so "DATA.CSV" qualifies.
        if (csvFiles == null) {
            System.err.println("No se pudieron leer los archivos del directorio");
            return results;
        }
        
        // Procesar cada archivo CSV
        for (File csvFile : csvFiles) {
            System.out.println("Procesando archivo: " + csvFile.getName());
            // Every file writes into the same map, so each value's list gathers hits across files
            // in the order listFiles returns them, which is not guaranteed to be sorted.
            processCSVFile(csvFile, valuesToFind, results);
        }
        
        return results;
    }
    
    /**
     * Procesa un archivo CSV de manera manual
     */
    private static void processCSVFile(File csvFile, String[] valuesToFind, 
                                     Map<String, List<ValueLocation>> results) {
        // FileReader decodes with the platform default charset, and reading goes by physical line,
        // so a quoted field containing a line break is split across two rows.
        try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
            String line;
            int rowNumber = 0;
            String[] headers = null;
            
            while ((line = reader.readLine()) != null) {
                rowNumber++;
                String[] fields = parseCSVLine(line);
                
                // The first line, even if blank, is taken as the header row and is never searched.
                if (rowNumber == 1) {
                    // Primera línea - cabeceras
                    headers = fields;
                } else {
                    // Líneas de datos
                    for (int i = 0; i < fields.length; i++) {
                        String cellValue = fields[i].trim();
                        
                        // Buscar cada valor objetivo en esta celda
                        for (String valueToFind : valuesToFind) {
                            // Matches substrings of the trimmed cell: searching "12" hits "12",
                            // "A123" and " 512 ". Each search value is tested on its own, so one
                            // cell can produce locations for several values, and a value listed
                            // twice in valuesToFind gets every location added twice.
                            if (cellValue.contains(valueToFind)) {
                                // Nombre de columna (del header si existe, sino genérico)
                                String columnName = (headers != null && i < headers.length) ? 
                                                  headers[i] : "Columna_" + (i + 1);
                                
                                // Rows longer than the header get a generic column name: with 3
                                // headers, the fourth field (i = 3) is labelled "Columna_4" with
                                // index 4.
                                ValueLocation location = new ValueLocation(
                                    csvFile.getName(),
                                    columnName,
                                    rowNumber,
                                    i + 1
                                );
                                
                                results.get(valueToFind).add(location);
                            }
                        }
                    }
                }
            }
            
        } catch (IOException e) {
            // A read error stops only this file; locations already added from its earlier lines
            // stay in the results, and the remaining files are still processed.
            System.err.println("Error al leer el archivo " + csvFile.getName() + ": " + e.getMessage());
        }
    }
    
    /**
     * Parsea manualmente una línea CSV manejando comillas y comas
     */
    private static String[] parseCSVLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder currentField = new StringBuilder();
        boolean inQuotes = false;
        
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            
            // Quote characters only toggle the quoted state and are dropped, so x,"y,z" gives
            // ["x", "y,z"], and a doubled quote as in "a""b" toggles twice and yields ab.
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                fields.add(currentField.toString());
                currentField = new StringBuilder();
            } else {
                currentField.append(c);
            }
        }
        
        // Añadir el último campo
        fields.add(currentField.toString());
        
        // A line with n unquoted commas always yields n + 1 fields, so an empty line gives one
        // empty field and a trailing comma adds an empty last field.
        return fields.toArray(new String[0]);
    }
    
    /**
     * Imprime los resultados de manera clara
     */
    public static void printResults(Map<String, List<ValueLocation>> results) {
        // Iterates a HashMap, so values are printed in no particular order rather than the order
        // they were searched for.
        for (Map.Entry<String, List<ValueLocation>> entry : results.entrySet()) {
            String value = entry.getKey();
            List<ValueLocation> locations = entry.getValue();
            
            System.out.println("\n=== Valor: " + value + " ===");
            
            if (locations.isEmpty()) {
                System.out.println("No encontrado en ning\u00fan archivo");
            } else {
                System.out.println("Encontrado en " + locations.size() + " ubicaci\u00f3n(es):");
                for (ValueLocation location : locations) {
                    System.out.println("  - " + location);
                }
            }
        }
    }
    
    /**
     * Cuenta los códigos SKU repetidos de un archivo CSV
     */
    public static void main(String[] args) {
          // Uses a fixed input path; the program ignores its arguments.
          String csvFile = "C:\\Users\\usuario\\Documents\\Clientes\\cliente\\bda8dca2-d168-4c6e-bc3c-ccee8ec72585.csv";
       
        Map<String, Integer> contador = new HashMap<>();

        // The first record supplies the column names, and the parser trims spaces around each
        // value.
        try (Reader reader = new FileReader(csvFile);
             CSVParser parser = CSVFormat.DEFAULT
                     .withFirstRecordAsHeader()
                     .withIgnoreSurroundingSpaces()
                     .parse(reader)) {

            // Verifica que exista la columna "SKU"
            if (!parser.getHeaderMap().containsKey("SKU")) {
                System.err.println("No se encontr\u00f3 la columna 'SKU' en el CSV.");
                // Returning here still closes the parser and the reader through the
                // try-with-resources.
                return;
            }

            // Recorre cada registro
            for (CSVRecord record : parser) {
                String codigo = record.get("SKU").trim();
                // Counts by trimmed code, so "A1" and " A1 " share one entry.
                contador.put(codigo, contador.getOrDefault(codigo, 0) + 1);
            }

            // Mostrar resultados
            System.out.println("C\u00f3digos repetidos:");
            // Prints only codes seen more than once, in no particular order; empty SKU cells are
            // counted too and shown under a placeholder label.
            contador.entrySet().stream()
                    .filter(e -> e.getValue() > 1)
                    .forEach(e -> {
                        String key = e.getKey().isEmpty() ? "(vac\u00edo)" : e.getKey();
                        System.out.printf("  %s \u2192 %d veces%n", key, e.getValue());
                    });

        } catch (IOException e) {
            // Only IOException is caught here; the stack trace is printed after the message.
            System.err.println("Error al leer/parsing el archivo: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
}
