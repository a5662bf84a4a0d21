package com.dalvitor.sync.datasource;

import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.FileManager;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Transforma datos de origen (CSV/Excel o Base de Datos) a CSV y XLSX
 * aplicando el mapeo de columnas configurado en el SyncProfile.
 */
public class DataFileTransformer {

    // Configuracion de buffers para optimizar velocidad de escritura
    private static final int BUFFER_SIZE = 262144; // 256kb
    /**
     * SXSSF keeps only this many rows in memory. Older rows go to temporary files and can no
     * longer be accessed.
     */
    private static final int XLSX_WINDOW_SIZE = 500; // Filas en memoria de XLSX


    /**
     * Clase de resultado con la informacion del archivo generado.
     */
    public static class Result {
        public final File csvFile;
        public final File xlsxFile;
        public final String[] columnHeaders;
        public final String sha1Checksum;//contiene el checksum SHA-1

        public Result(File csvFile, File xlsxFile, List<String> columnHeaders, String sha1Checksum) {
            this.csvFile = csvFile;
            this.xlsxFile = xlsxFile;
            // The list is copied into an array, so later changes to the list do not reach the
            // Result.
            this.columnHeaders = columnHeaders.toArray(new String[0]);
            this.sha1Checksum = sha1Checksum;
        }

    }

    /**
     * Ejecuta la transformacion completa: Lee origen -> Escribe CSV -> Escribe XLSX -> Calcula SHA-1.
     */
    private static Result transformData(
            SyncProfile syncProfile,
            File outputCsvFile,
            File outputXlsxFile,
            DataReaderStrategy dataReader
    ) throws Exception {

        // 1. Mapear nombres de columnas destino
        List<String> targetColumns = new ArrayList<>(syncProfile.columnMappings.keySet());
        // keySet and values of the same unchanged map iterate in matching order, so position i
        // pairs target column i with source column i.
        List<String> sourceColumns = new ArrayList<>(syncProfile.columnMappings.values());

        // Calculo de SHA-1 simultaneo
        MessageDigest sha1Digest  = DigestUtils.getSha1Digest();

        // newOutputStream with default options creates or truncates both files. An exception
        // leaves partly written files on disk.
        try (//buffer, escriba en disco en bloques de 256KB en lugar de byte por byte, reduce operaciones I/O y mejora velocidad de escritura
             OutputStream csvFileOut = Files.newOutputStream(outputCsvFile.toPath());
             BufferedOutputStream csvBos = new BufferedOutputStream(csvFileOut, BUFFER_SIZE);
             DigestOutputStream csvDos = new DigestOutputStream(csvBos, sha1Digest);
             CSVPrinter csvPrinter = createCsvPrinter(csvDos, targetColumns);//csvFile

             OutputStream xlsxFileOut = Files.newOutputStream(outputXlsxFile.toPath());
             BufferedOutputStream xlsxBos = new BufferedOutputStream(xlsxFileOut, BUFFER_SIZE);
             SXSSFWorkbook workbook = new SXSSFWorkbook(XLSX_WINDOW_SIZE);
        ) {//close cierra-escribe(flush) : csvPrinter, csvDos, csvBos, csvFileOut



            // Comprimir los archivos temporales del XLSX
            workbook.setCompressTempFiles(true);
            Sheet sheet = workbook.createSheet("Data");

            // Escribir encabezados en XLSX
            writeXlsxHeader(sheet, targetColumns);

            // Optimizacion 1: Obtener nombres de columnas una sola vez
            String[] headers = dataReader.getColumnNames();

            // Optimizacion 2: Calcula indices de origen (HashMap) inversora
            int[] sourceIdxByTargetPos = getSourceColumnIndexesFast(sourceColumns, headers);

            // Names must match exactly in upper case. CODE wins over CODIGO when both are mapped.
            int codeTargetPos = findFirstIndex(targetColumns, "CODE", "CODIGO");
            if (codeTargetPos < 0) {
                throw new IllegalStateException("No se encontró la columna 'CODE' o 'CODIGO' en mappings: " + targetColumns);
            }

            // Escribir datos
            writeDataToCsvAndXlsxFast(
                    csvPrinter, sheet,
                    dataReader,
                    sourceIdxByTargetPos,
                    codeTargetPos
            );

            // Escribir el XLSX, liberar temporales y vaciar el CSV antes del checksum
            workbook.write(xlsxBos);
            xlsxBos.flush();
            // dispose deletes the SXSSF temporary files. It must come after write, which still
            // reads them.
            workbook.dispose();
            // Pushes the text still held in the BufferedWriter through the digest. Without it,
            // digest() would miss the unflushed tail of the CSV.
            csvPrinter.flush();

            // Calcular SHA-1
            String sha1Hex = Hex.encodeHexString(sha1Digest.digest());

            return new Result(
                    outputCsvFile,
                    outputXlsxFile,
                    targetColumns,
                    sha1Hex
            );
        }
    }

    /**
     * Crea el CSVPrinter con configuración optimizada.
     */
    private static CSVPrinter createCsvPrinter(OutputStream outputStream, List<String> targetColumns) throws Exception {
        // The output is always UTF-8, whatever the source charset.
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(outputStream, StandardCharsets.UTF_8),
                BUFFER_SIZE
        );
        // With setHeader, CSVPrinter writes the header row when it is created, ahead of every data
        // record.
        return new CSVPrinter(writer, CSVFormat.DEFAULT.builder()
                .setHeader(targetColumns.toArray(new String[0]))
                .build());
    }

    /**
     * Escribe los encabezados iniciales en el XLSX.
     */
    private static void writeXlsxHeader(Sheet sheet, List<String> targetColumns) {
        Row headerRow = sheet.createRow(0);
        for (int i = 0; i < targetColumns.size(); i++) {
            headerRow.createCell(i).setCellValue(targetColumns.get(i));
        }
    }


    /**
     * Escritura en streaming: lee -> escribe -> descarta (no guarda filas indefinidamente).
     * Las filas sin valor en la columna CODE se omiten.
     */
    private static void writeDataToCsvAndXlsxFast(
            CSVPrinter csvPrinter,
            Sheet sheet,
            DataReaderStrategy dataReader,
            int[] sourceIdxByTargetPos,
            int codeTargetPos
    ) throws Exception {

        final int targetColCount = sourceIdxByTargetPos.length;
        final int sourceColCount = dataReader.getColumnCount();

        // Reutilizable
        final String[] row = new String[targetColCount];

        // Row 0 is the XLSX header. Skipped input rows leave no gaps. POI rejects row numbers past
        // the sheet limit of 1,048,576 rows.
        int rowIndex = 1;
        // This is -1 when the mapped CODE column is not among the input headers. In that case
        // every row is skipped.
        int codeSrcIdx = sourceIdxByTargetPos[codeTargetPos];

        // Un solo loop, sin colecciones
        while (dataReader.next()) {

            /* ======================================================
               1. LECTURA + FILTRO POR CODE (VALORES NATIVOS)
               ====================================================== */
            String codeValue = "";
            if (codeSrcIdx >= 0 && codeSrcIdx < sourceColCount) {
                String tmp = dataReader.getString(codeSrcIdx);
                if (tmp != null) codeValue = tmp;
            }

            if (isBlankFastAscii(codeValue)) {
                continue; // ignorar fila inválida
            }

            /* ======================================================
               2. CONSTRUIR FILA (MAPEO + NORMALIZACIÓN)
               ====================================================== */
            boolean anyNonBlank = false;

            for (int i = 0; i < targetColCount; i++) {
                int srcIdx = sourceIdxByTargetPos[i];

                String v = "";
                // A target column that is unmapped or missing from the source is written as an
                // empty string.
                if (srcIdx >= 0 && srcIdx < sourceColCount) {
                    String tmp = dataReader.getString(srcIdx);
                    if (tmp != null) v = tmp;
                }

                row[i] = v;
                if (!anyNonBlank && !isBlankFastAscii(v)) {
                    anyNonBlank = true;
                }
            }

            /* ======================================================
               3. ESCRIBIR A MIS SALIDAS
               ====================================================== */
            // CSV
            csvPrinter.printRecord((Object[]) row);

            // XLSX
            Row xRow = sheet.createRow(rowIndex++);
            for (int i = 0; i < targetColCount; i++) {
                String v = row[i];
                // An empty value gets no XLSX cell at all, while the CSV still writes an empty
                // field.
                if (v != null && !v.isEmpty()) {
                    xRow.createCell(i).setCellValue(v);
                }
            }
        }
    }

    private static int findFirstIndex(List<String> list, String first, String second) {
        int idx = list.indexOf(first);
        if (idx >= 0) return idx;
        return list.indexOf(second);
    }

    /**
     * Obtiene los indices de las columnas de origen basandose en sus nombres.
     */
    private static int[] getSourceColumnIndexesFast(List<String> sourceColumnNames,  String[] headerColumnNames) {
        // Convertimos headers -> HashMap (O(1) lookup)
        Map<String, Integer> index = new HashMap<>(headerColumnNames.length * 2);//capacidad inicial 2x para evitar redimensionar
        for (int i = 0; i < headerColumnNames.length; i++) {
            // If a header name appears twice, the last occurrence wins here.
            index.put(headerColumnNames[i], i);
        }

        // Resolvemos -> posiciones de datos origen; columna faltante = -1
        int[] out = new int[sourceColumnNames.size()];
        for (int i = 0; i < sourceColumnNames.size(); i++) {
            out[i] = index.getOrDefault(sourceColumnNames.get(i), -1);
        }
        return out;
    }

    /**
     * Validación rápida (ASCII): considera blank si cada char <= ' ' (space, tab, CR, LF, etc.).
     * Evita regex y allocations.
     */
    private static boolean isBlankFastAscii(String s) {
        if (s == null) return true;

        final int n = s.length();//limite
        for (int i = 0; i < n; i++) {
            // Only chars <= U+0020 count as blank. For example, " \t\r\n" is blank, but a no-break
            // space (U+00A0) is not.
            if (s.charAt(i) > ' ') return false;//caracter visible (no espacio, nueva linea, tab, etc.)
        }
        return true;
    }



    // --- Metodos Publicos de API ---

    /**
     * Transforma datos desde un archivo (CSV/Excel).
     */
    public static Result transformFromFile(SyncProfile syncProfile, File inputFile) throws Exception {
        // Names come from the profile uuid, e.g. uuid "abc" gives PATH_SYNC/abc.csv. Each run
        // overwrites that profile's previous outputs.
        File outputCsvFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".csv");
        File outputXlsxFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".xlsx");

        // This four-argument overload always reads sheet 0 of Excel inputs.
        try (DataReaderStrategy dataReader = DataReaderFactory.create(
                inputFile,
                syncProfile.syncFile.charset,
                syncProfile.syncFile.firstRecordAsHeader,
                syncProfile.syncFile.fieldDelimiter)) {
            return transformData(syncProfile, outputCsvFile, outputXlsxFile, dataReader);
        }
    }

    /**
     * Transforma datos desde una consulta SQL.
     */
    public static Result transformFromSqlQuery(SyncProfile syncProfile) throws Exception {
        File outputCsvFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".csv");
        File outputXlsxFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".xlsx");

        try (DataReaderStrategy dataReader = DataReaderFactory.create(
                syncProfile.databaseConfig,
                syncProfile.databaseConfig.getSqlQuery())) {
            return transformData(syncProfile, outputCsvFile, outputXlsxFile, dataReader);
        }
    }

}
