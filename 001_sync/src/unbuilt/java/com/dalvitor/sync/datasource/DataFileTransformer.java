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

public class DataFileTransformer {
	private static final int BUFFER_SIZE = 256 * 1024;
	private static final int XLSX_WINDOW_SIZE = 500;

	/**
	 * Writes the same filtered rows to a CSV and an XLSX file and returns a SHA-1 hex digest of
	 * the CSV bytes, header included. Both files are truncated or created; a failure midway can
	 * leave them partially written.
	 */
	private static Result transformData(SyncProfile syncProfile, File outputCsvFile, File outputXlsxFile,
			DataReaderStrategy dataReader) throws Exception {
		// Columnas destino (claves del mapeo)
		final List<String> targetColumns = new ArrayList<>(syncProfile.columnMappings.keySet());
		// Columnas fuente (valores del mapeo), en el mismo orden que las destino
		final List<String> sourceColumns = new ArrayList<>(syncProfile.columnMappings.values());

		// One digest instance is shared with csvDos, so it accumulates every byte that reaches the
		// CSV file.
		MessageDigest sha1Digest = DigestUtils.getSha1Digest();

		try (OutputStream csvFileOut = Files.newOutputStream(outputCsvFile.toPath());
				BufferedOutputStream csvBos = new BufferedOutputStream(csvFileOut, BUFFER_SIZE);
				DigestOutputStream csvDos = new DigestOutputStream(csvBos, sha1Digest);
				CSVPrinter csvPrinter = createCsvPrinter(csvDos, targetColumns);

				OutputStream xlsxFileOut = Files.newOutputStream(outputXlsxFile.toPath());
				BufferedOutputStream xlsxBos = new BufferedOutputStream(xlsxFileOut, BUFFER_SIZE);
				SXSSFWorkbook workbook = new SXSSFWorkbook(XLSX_WINDOW_SIZE)) {

			// Rows pushed out of the 500-row window go to temporary files; compressing them trades
			// CPU for disk space on large exports.
			workbook.setCompressTempFiles(true);
			Sheet sheet = workbook.createSheet("Data");

			writeXlsxHeader(sheet, targetColumns);

			// Index fijo columna fuente -> columna target
			// Preparar índices: para cada target (en orden) -> índice exacto en reader
			final String[] headers = dataReader.getColumnNames(); // refleja el orden real del reader
			// Both lists come from the same map, so position i of targetColumns pairs with
			// position i of sourceColumns.
			final int[] sourceIdxByTargetPos = getSourceColumnIndexesFast(sourceColumns, headers);
			
			// Matching is exact and case-sensitive, and "CODE" wins over "CODIGO" when both are
			// mapped.
			final int codeTargetPos = findFirstIndex(targetColumns, "CODE", "CODIGO");
			if (codeTargetPos < 0)
				throw new IllegalStateException("No se encontró la columna 'CODE' o 'CODIGO' en mappings: " + targetColumns);

			// Recorrer filas con next(), tomar por índice y filtrar

			writeDataToCsvAndXlsxFast(csvPrinter, sheet, dataReader, sourceIdxByTargetPos, codeTargetPos);

			// This must run while xlsxBos is still open; try-with-resources closes it only after
			// this block.
			workbook.write(xlsxBos);
			xlsxBos.flush();
			// Deletes the temporary window files; without it they stay on disk.
			workbook.dispose();
			// The CSV writer buffers up to 256 KiB, so it must be flushed before digest() or the
			// hash would miss the tail.
			csvPrinter.flush();
			
			String sha1Hex = Hex.encodeHexString(sha1Digest.digest());
			return new Result(outputCsvFile, outputXlsxFile, targetColumns, sha1Hex);
		}
	}

	/* ===================== CSV ===================== */

	private static CSVPrinter createCsvPrinter(OutputStream os, List<String> targetColumns) throws Exception {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), BUFFER_SIZE);
		return new CSVPrinter(writer, CSVFormat.DEFAULT.builder().setHeader(targetColumns.toArray(new String[0])).build());
	}

	/* ===================== XLSX ===================== */

	private static void writeXlsxHeader(Sheet sheet, List<String> targetColumns) {
		Row headerRow = sheet.createRow(0);
		for (int i = 0; i < targetColumns.size(); i++) {
			headerRow.createCell(i).setCellValue(targetColumns.get(i));
		}
	}

	/**
	 * Loop rápido con reutilización de buffers y escritura condicional. - Si el
	 * valor es null -> no escribe celda en Excel y en CSV se escribe vacío. -
	 * Se omiten las filas cuya columna CODE está vacía (solo espacios). - Excel:
	 * las celdas vacías quedan sin datos (no se escribe nada).
	 */
	// --- Escritura CSV/XLSX en caliente (con next) ---
	private static void writeDataToCsvAndXlsxFast(CSVPrinter csvPrinter, Sheet sheet, DataReaderStrategy dataReader,
			int[] sourceIdxByTargetPos, int codeTargetPos) throws Exception {
		final int targetColCount = sourceIdxByTargetPos.length;
		final int sourceColCount = dataReader.getColumnCount();
		final String[] row = new String[targetColCount]; // buffer para CSV

		int rowIndex = 1;
		// If the CODE source column is not in the reader headers this is -1, codeValue stays ""
		// and every row is skipped.
		final int codeSrcIdx = sourceIdxByTargetPos[codeTargetPos]; // mapear sin condicional en loop

		while (dataReader.next()) {
			// --- Filtro rápido por columna CODE (directo al índice de origen) ---
			String codeValue = "";
			if (codeSrcIdx >= 0 && codeSrcIdx < sourceColCount) {
				String tmp = dataReader.getString(codeSrcIdx);
				if (tmp != null)
					codeValue = tmp;
			}
			// Rows whose code is empty or only control or space characters are dropped from both
			// outputs.
			if (isBlankFastAscii(codeValue))
				continue;

			// --- Capturar fila a buffer con getString ---
			boolean anyNonBlank = false; // opcional si quieres filtrar por "todas vacías"
			for (int i = 0; i < targetColCount; i++) {
				int srcIdx = sourceIdxByTargetPos[i];
				String v = "";
				if (srcIdx >= 0 && srcIdx < sourceColCount) {
					String tmp = dataReader.getString(srcIdx);
					if (tmp != null)
						v = tmp;
				}
				// Unmapped or missing source columns become "", so every CSV record has exactly
				// targetColCount fields.
				row[i] = v; // CSV: null -> ""
				if (!anyNonBlank && !isBlankFastAscii(v))
					anyNonBlank = true;
			}

			// --- CSV ---
			csvPrinter.printRecord((Object[]) row);

			// --- XLSX streaming ---
			Row xRow = sheet.createRow(rowIndex++);
			// Escribir solo no-vacíos
			for (int i = 0; i < targetColCount; i++) {
				String v = row[i];
				if (v != null && !v.isEmpty()) {
					xRow.createCell(i).setCellValue(v);
				}
			}
		}
	}

	/* ===================== Utilidades ===================== */

	private static int findFirstIndex(List<String> list, String a, String b) {
		// sin streams, rápido
		int idx = list.indexOf(a);
		if (idx >= 0)
			return idx;
		return list.indexOf(b);
	}

	private static int[] getSourceColumnIndexesFast(List<String> sourceColumnNames, String[] headerColumnNames) {
		// Duplicate header names keep the last index; names not found map to -1.
		Map<String, Integer> index = new HashMap<>(headerColumnNames.length * 2);
		for (int i = 0; i < headerColumnNames.length; i++)
			index.put(headerColumnNames[i], i);

		int[] out = new int[sourceColumnNames.size()];
		for (int i = 0; i < sourceColumnNames.size(); i++) {
			out[i] = index.getOrDefault(sourceColumnNames.get(i), -1);
		}
		return out;
	}
	
	/** Vacío = null o solo espacios ASCII (<= 0x20). */
	private static boolean isBlankFastAscii(String s) {
		if (s == null)
			return true;
		int n = s.length();
		for (int i = 0; i < n; i++)
			if (s.charAt(i) > ' ')
				return false;
		return true;
	}

	public static Result transformFromFile(SyncProfile syncProfile, File inputFile) throws Exception {
		// Names come only from the profile uuid, so a new run for the same profile overwrites the
		// previous output.
		File outputCsvFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".csv");
		File outputXlsxFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".xlsx");
		try (DataReaderStrategy dataReader = DataReaderFactory.create(inputFile, syncProfile.syncFile.charset,
				syncProfile.syncFile.firstRecordAsHeader, syncProfile.syncFile.fieldDelimiter)) {
			return transformData(syncProfile, outputCsvFile, outputXlsxFile, dataReader);
		}
	}

	public static Result transformFromSqlQuery(SyncProfile syncProfile) throws Exception {
		File outputCsvFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".csv");
		File outputXlsxFile = FileManager.file(AppConfigs.PATH_SYNC, syncProfile.uuid + ".xlsx");
		try (DataReaderStrategy dataReader = DataReaderFactory.create(syncProfile.databaseConfig,
				syncProfile.databaseConfig.getSqlQuery())) {
			return transformData(syncProfile, outputCsvFile, outputXlsxFile, dataReader);
		}
	}

	public static class Result {
		public final File csvFile;
		public final File xlsxFile;
		public final String[] columnHeaders;
		/**
		 * Receives the SHA-1 hex string computed in transformData.
		 */
		public final String sha1Checksum;

		public Result(File csvFile, File xlsxFile, List<String> columnHeaders, String sha1Checksum) {
			this.csvFile = csvFile;
			this.xlsxFile = xlsxFile;
			this.columnHeaders = columnHeaders.toArray(new String[0]);
			this.sha1Checksum = sha1Checksum;
		}
	}
}
