/*
 * Searches every CSV file in a directory for a set of text values and records where each one
 * appears. It also counts repeated codes in a single CSV file. findValuesInCSVs seeds a result map
 * with one list per value, then passes each file to processCSVFile. That method splits lines with
 * parseCSVLine and appends a ValueLocation for each field that contains a value. printResults
 * walks the finished map, while main reads its file through Apache Commons CSV instead of the
 * hand-written parser.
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

/**
 * Clase para buscar valores específicos en archivos CSV y obtener su ubicación
 */
public class CSVValueMapper {

    /**
     * Immutable position of one match. rowNumber counts physical lines with the header as row 1,
     * so the first data line is row 2, and columnIndex is 1-based.
     */
    public static class ValueLocation {

        private String fileName;
        private String columnName;
        private int rowNumber;
        private int columnIndex;

        public ValueLocation(String fileName, String columnName, int rowNumber, int columnIndex) {
            this.fileName = fileName;
            this.columnName = columnName;
            this.rowNumber = rowNumber;
            this.columnIndex = columnIndex;
        }

        public String getFileName() {
            return fileName;
        }

        public String getColumnName() {
            return columnName;
        }

        public int getRowNumber() {
            return rowNumber;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        @Override
        public String toString() {
            return String.format("Archivo: %s, Columna: %s (índice %d), Fila: %d",
                    this.fileName, this.columnName, this.columnIndex, this.rowNumber);
        }
    }

    /**
     * Busca valores específicos en todos los archivos CSV de un directorio
     */
    public static Map<String, List<ValueLocation>> findValuesInCSVs(String directoryPath, String[] valuesToFind) {
        // Seeding first keeps results.get in processCSVFile from returning null and lets
        // printResults report values found nowhere; a missing directory still returns these empty
        // lists. A value listed twice shares one list, and each of its matches is added twice.
        Map<String, List<ValueLocation>> results = new HashMap<>();

        // Inicializar el mapa de resultados
        for (String value : valuesToFind) {
            results.put(value, new ArrayList<>());
        }

        File dir = new File(directoryPath);
        if (!dir.exists() || !dir.isDirectory()) {
            System.err.println("El directorio no existe: " + directoryPath);
            return results;
        }

        // Obtener todos los archivos CSV del directorio
        File[] csvFiles = dir.listFiles((parent, name) -> name.toLowerCase().endsWith(".csv"));

        // listFiles returns null when the directory cannot be read. The filter accepts ".csv" in
        // any letter case, so "DATA.CSV" is included.
        if (csvFiles == null) {
            System.err.println("No se pudieron leer los archivos del directorio");
            return results;
        }

        // listFiles gives no sorted order, so the order of locations across files is not fixed.
        for (File file : csvFiles) {
            System.out.println("Procesando archivo: " + file.getName());
            processCSVFile(file, valuesToFind, results);
        }

        return results;
    }

    /**
     * Procesa un archivo CSV individual
     */
    private static void processCSVFile(File file, String[] valuesToFind, Map<String, List<ValueLocation>> results) {
        // FileReader decodes with the platform default charset. An IOException is reported and
        // ends only this file, keeping matches already added from it.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            int rowNumber = 0;
            String[] headers = null;

            while ((line = reader.readLine()) != null) {
                rowNumber++;
                String[] fields = parseCSVLine(line);

                if (rowNumber == 1) {
                    // Primera fila son los encabezados
                    headers = fields;
                    continue;
                }

                // Buscar en cada campo de la fila actual
                for (int i = 0; i < fields.length; i++) {
                    // Matching is by substring on the trimmed field, so "12" matches "A120", and
                    // an empty search value matches every field.
                    String field = fields[i].trim();

                    // Buscar cada valor en el campo
                    for (String valueToFind : valuesToFind) {
                        if (field.contains(valueToFind)) {
                            // Fields beyond the header width get a generated name, so a fifth
                            // field under a four-column header becomes "Columna_5".
                            String columnName = headers != null && i < headers.length
                                    ? headers[i] : "Columna_" + (i + 1);

                            ValueLocation location = new ValueLocation(file.getName(), columnName, rowNumber, i + 1);
                            results.get(valueToFind).add(location);
                        }
                    }
                }
            }

        } catch (IOException e) {
            System.err.println("Error al leer el archivo " + file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Parsea una línea CSV manejando comillas y comas
     */
    private static String[] parseCSVLine(String line) {
        // Splits on commas outside quotes, and each double quote flips the quoted state and is
        // dropped. The line a,"b,c",d gives the three fields a, b,c and d, "x," gives x plus an
        // empty field, and an empty line gives one empty field.
        List<String> fields = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                fields.add(current.toString());
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }

        fields.add(current.toString());
        return fields.toArray(new String[0]);
    }

    /**
     * Método utilitario para mostrar resultados de manera organizada
     */
    public static void printResults(Map<String, List<ValueLocation>> results) {
        // Iteration follows HashMap order, not the order the values were searched for.
        for (Map.Entry<String, List<ValueLocation>> entry : results.entrySet()) {
            String value = entry.getKey();
            List<ValueLocation> locations = entry.getValue();

            System.out.println("\n=== Valor: " + value + " ===");

            if (locations.isEmpty()) {
                System.out.println("No encontrado en ningún archivo");
            } else {
                System.out.println("Encontrado en " + locations.size() + " ubicación(es):");
                for (ValueLocation location : locations) {
                    System.out.println("  - " + location);
                }
            }
        }
    }

    // Cuenta los códigos SKU repetidos de un CSV
    public static void main(String[] args) {
        // Ruta al CSV
        String csvFile = "C:\\Users\\usuario\\Documents\\Clientes\\ClienteEjemplo\\bda8dca2-d168-4c6e-bc3c-ccee8ec72585.csv";

        // Mapa para contar ocurrencias
        Map<String, Integer> contador = new HashMap<>();

        // withFirstRecordAsHeader consumes the header row, so every iterated record is data.
        try (Reader in = new FileReader(csvFile)) {
            // Configuramos el formato: primera fila como cabecera, ignorando espacios alrededor de los valores
            CSVFormat format = CSVFormat.DEFAULT
                    .withFirstRecordAsHeader()
                    .withIgnoreSurroundingSpaces();

            try (CSVParser parser = format.parse(in)) {
                // The header lookup is exact and case-sensitive, so a column named "sku" stops the
                // run here.
                if (!parser.getHeaderMap().containsKey("SKU")) {
                    System.err.println("No se encontró la columna 'SKU' en el CSV.");
                    return;
                }

                for (CSVRecord registro : parser) {
                    // Keys are trimmed, so reading A1, B2, " A1" leaves A1 at 2 and B2 at 1, and
                    // only A1 is printed.
                    String codigo = registro.get("SKU").trim();
                    // Incrementamos el contador para cada ocurrencia
                    contador.put(codigo, contador.getOrDefault(codigo, 0) + 1);
                }

                // Mostrar solo los códigos que aparecen más de una vez
                System.out.println("Códigos repetidos:");
                contador.entrySet().stream()
                        .filter(entry -> entry.getValue() > 1)
                        .forEach(entry -> {
                            // A blank SKU is counted under the empty string and printed with a
                            // placeholder label.
                            String key = entry.getKey().isEmpty() ? "(vacío)" : entry.getKey();
                            System.out.printf("  %s → %d veces%n", key, entry.getValue());
                        });
            }
        } catch (IOException e) {
            System.err.println("Error al leer/parsing el archivo: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
