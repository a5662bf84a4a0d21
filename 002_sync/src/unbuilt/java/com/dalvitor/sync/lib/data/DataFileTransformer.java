package com.dalvitor.sync.lib.data;

import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.module.service.SyncProfile;
import com.dalvitor.sync.utils.FileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.logging.log4j.util.Strings;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Todos los Reader Escriben un Archivo A Partir de Una Query o un Registro de Archivo en Un CSV
 */
public class DataFileTransformer {
    /**
     * A single pass over the reader writes both files, so they hold the same filtered rows in the
     * same column order. The reader must not have been advanced yet.
     */
    private static Result transformData(
            SyncProfile syncProfile,
            File outputCsvFile,
            File outputXlsxFile,
            DataReaderStrategy dataReader) throws Exception {

        // keySet and values of the same map iterate in matching order, so target column i is
        // filled from source column i.
        List<String> targetColumns = new ArrayList<>(syncProfile.columnMappings.keySet());
        List<String> sourceColumns = new ArrayList<>(syncProfile.columnMappings.values());

		// The digest sees the exact UTF-8 bytes of the CSV, header included, as they pass through
		// the stream chain.
		MessageDigest sha1Digest = DigestUtils.getSha1Digest();
		try (OutputStream fileOutputStream = new FileOutputStream(outputCsvFile);
		     BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 16 * 1024);
		     DigestOutputStream digestOutputStream = new DigestOutputStream(bufferedOutputStream, sha1Digest);
		     CSVPrinter csvPrinter = createCsvPrinter(digestOutputStream, targetColumns);
		     Workbook workbook = new XSSFWorkbook(); FileOutputStream xlsxOutputStream = new FileOutputStream(outputXlsxFile)) {

			Sheet sheet = workbook.createSheet("Data");
			writeXlsxHeader(sheet, targetColumns);
			writeDataToCsvAndXlsx(csvPrinter, sheet, targetColumns, dataReader, getSourceColumnIndexes(sourceColumns, dataReader.getColumnNames()));

			workbook.write(xlsxOutputStream);
			workbook.close();
            // Flushing pushes characters still held by the writer into the digest stream. Taking
            // the digest before this would leave out the end of the file.
            csvPrinter.flush();

			// The checksum is the SHA-1 hex of the CSV file itself.
			return new Result(outputCsvFile, outputXlsxFile, targetColumns, Hex.encodeHexString(sha1Digest.digest()));
		}
    }

    private static CSVPrinter createCsvPrinter(OutputStream outputStream,
			List<String> targetColumns) throws Exception {
		// CSVPrinter writes the header record when it is created, so the first CSV line is the
		// target column names.
		return new CSVPrinter(
				new OutputStreamWriter(outputStream, StandardCharsets.UTF_8),
				CSVFormat.DEFAULT.builder().setHeader(targetColumns.toArray(new String[0])).build());
	}

    private static void writeXlsxHeader(Sheet sheet, List<String> targetColumns) {
		Row headerRow = sheet.createRow(0);
		for (int i = 0; i < targetColumns.size(); i++) {
			Cell cell = headerRow.createCell(i);
			cell.setCellValue(targetColumns.get(i));
		}
	}

    /**
     * A row is kept only when its code column is non-blank. Dropped rows are left out of both
     * outputs.
     */
    private static void writeDataToCsvAndXlsx(
			CSVPrinter csvPrinter,
			Sheet sheet,
			List<String> targetColumns,
			DataReaderStrategy dataReader,
			List<Integer> sourceColumnIndexes) throws Exception {

		// Buscar la columna de código; CODE tiene prioridad sobre CODIGO
		int codeColumnIndex = targetColumns.indexOf("CODE");
		String codeColumnName = "CODE";
		if (codeColumnIndex < 0) {
			codeColumnIndex = targetColumns.indexOf("CODIGO");
			codeColumnName = "CODIGO";
		}

		if (codeColumnIndex < 0) {
			throw new IllegalStateException("No se encontró la columna 'CODE' o 'CODIGO' en mappings: " + targetColumns);
		}

		// Obtener el índice de la columna de código en los datos de origen
		int sourceCodeColumnIndex = sourceColumnIndexes.get(codeColumnIndex);
		// A code column missing from the source headers fails before any row is written.
		if (sourceCodeColumnIndex < 0) {
			String[] headers = dataReader.getColumnNames();
			throw new IllegalStateException("No se encontró la columna '" + codeColumnName + "' en los encabezados de origen: " + Arrays.toString(headers));
		}

		// Row 0 holds the header. The index advances only for written rows, so the sheet has no
		// gaps.
		int rowIndex = 1; // Para XLSX
		while (dataReader.next()) {
			List<String> rowData = new ArrayList<>(sourceColumnIndexes.size());
			int nonEmptyFields = 0; // Contador de campos no vacíos

			for (Integer sourceIdx : sourceColumnIndexes) {
				// Unmapped or out-of-range source columns become empty strings, so every row is as
				// wide as the header.
				String value = (sourceIdx >= 0 && sourceIdx < dataReader.getColumnCount()) ? dataReader.getString(sourceIdx) : "";
				rowData.add(value);
				if (Strings.isNotBlank(value)) {
					nonEmptyFields++;
				}
			}

			// Obtener el valor de la columna de código
			String codeValue = (sourceCodeColumnIndex >= 0 && sourceCodeColumnIndex < dataReader.getColumnCount())
					? dataReader.getString(sourceCodeColumnIndex) : null;

			// La fila es válida si tiene al menos un campo no vacío y la columna de código TIENE un valor válido
			boolean isValidRow = (nonEmptyFields > 0 && Strings.isNotBlank(codeValue));

			if (isValidRow) {
				// Escribir en CSV
				csvPrinter.printRecord(rowData);
				// Escribir en XLSX
				writeXlsxRow(sheet, rowIndex++, rowData);
			}
		}
	}

    private static void writeXlsxRow(Sheet sheet, int rowIndex, List<String> rowData) {
		Row row = sheet.createRow(rowIndex);
		for (int i = 0; i < rowData.size(); i++) {
			Cell cell = row.createCell(i);
			cell.setCellValue(rowData.get(i));
		}
	}

    /**
     * Returns one index per source name, in mapping order. A negative entry means the name is
     * absent from the headers.
     */
    private static List<Integer> getSourceColumnIndexes(List<String> sourceColumnNames, String[] headerColumnNames) {
		List<Integer> columnIndexes = new ArrayList<>();
		for (String sourceColumn: sourceColumnNames) {
			columnIndexes.add(juno.util.Arrays.indexOf(headerColumnNames, sourceColumn));
		}
		return columnIndexes;
	}

	/**
	 * Transforma desde un archivo origen y genera ambos: CSV y XLSX.
	 * @return Metadatos con las rutas generadas y el checksum del CSV.
	 */
	public static Result transformFromFile(SyncProfile syncProfile, File inputFile) throws Exception {
		// Genera los nombres de archivo para ambos formatos
		File outputCsvFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".csv");
		// Both files are named by the profile uuid under PATH_SYNC, so each run overwrites that
		// profile's previous output.
		File outputXlsxFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".xlsx");

		try (DataReaderStrategy dataReader = DataReaderFactory.create(
				inputFile,
				syncProfile.syncFile.charset,
				syncProfile.syncFile.firstRecordAsHeader,
				syncProfile.syncFile.fieldDelimiter)) {
			// The reader is closed once the transform returns or throws.
			return transformData(syncProfile, outputCsvFile, outputXlsxFile, dataReader);
		}
	}

	/**
	 * Transforma desde una consulta SQL y genera ambos: CSV y XLSX.
	 * @return Metadatos con las rutas generadas y el checksum del CSV.
	 */
	public static Result transformFromSqlQuery(SyncProfile syncProfile) throws Exception {
		// Genera los nombres de archivo para ambos formatos
		File outputCsvFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".csv");
		File outputXlsxFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".xlsx");

		try (DataReaderStrategy dataReader = DataReaderFactory.create(
				syncProfile.databaseConfig,
				syncProfile.databaseConfig.getSqlQuery())) {
			return transformData(syncProfile, outputCsvFile, outputXlsxFile, dataReader);
		}
	}

	/**
	 * columnHeaders is an array copy, in target-column order.
	 */
	public static class Result {
		public final File csvFile;
		public final File xlsxFile;
		public final String[] columnHeaders;
		public final String sha1Checksum;

		public Result(
				File csvFile,
				File xlsxFile,
				List<String> columnHeaders,
				String sha1Checksum) {
			this.csvFile = csvFile;
			this.xlsxFile = xlsxFile;
			this.columnHeaders = columnHeaders.toArray(new String[0]);
			this.sha1Checksum = sha1Checksum;
		}
	}
}
