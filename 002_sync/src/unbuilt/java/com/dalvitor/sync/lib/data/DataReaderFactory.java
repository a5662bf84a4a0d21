/*
 * Picks and opens a DataReaderStrategy for a file or a database source. Files are sent by their
 * lowercased extension. csv and txt go to CsvReader with empty lines ignored, xlsx and xls go to
 * ExcelReader on the selected sheet, and any other extension throws. The shorter overloads fill in
 * sheet 0 and a comma delimiter. The SyncProfile overload picks the file or database path from
 * serviceType. The caller owns the returned reader and closes it.
 */
package com.dalvitor.sync.lib.data;

import com.dalvitor.sync.module.service.SyncProfile;
import com.dalvitor.sync.module.service.origin.DatabaseConfig;
import com.dalvitor.sync.utils.FileManager;
import com.dalvitor.sync.utils.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import juno.util.Convert;

public class DataReaderFactory {

	public static DataReaderStrategy create(File fileOrigin, Charset charset, boolean withFirstRecordAsHeader,
			String delimit, int selectedSheet) throws Exception {
		Log.d("DataReaderStrategy.create:\n\tfile:'" + fileOrigin + "'\n\t" + "withHeaders:" + withFirstRecordAsHeader + "");
		String extension = FileManager.ext(fileOrigin).toLowerCase();
		// Only the CSV branch uses charset and delimit; the Excel branch passes neither.
		if (extension.equals("csv") || extension.equals("txt")) {
			return new CsvReader.Builder(fileOrigin, charset)
					.setDelimiter(delimit)
					.setIgnoreEmptyLines(true)
					.setSkipHeaderRecord(withFirstRecordAsHeader)
					.build();
		} else if (extension.equals("xlsx") || extension.equals("xls")) {
			return new ExcelReader.Builder(fileOrigin)
					.setSkipHeaderRecord(withFirstRecordAsHeader)
					.setSelectedSheet(selectedSheet)
					.build();
		} else {
			throw new IllegalArgumentException("Unsupported file type: " + extension);
		}
	}

	/**
	 * Utilice la hoja 'ZERO' de forma predeterminada.
	 */
	public static DataReaderStrategy create(File fileOrigin, Charset charset,
			boolean withFirstRecordAsHeader, String delimit) throws Exception {
    	return create(fileOrigin, charset, withFirstRecordAsHeader, delimit, 0);
	}

	public static DataReaderStrategy create(File fileOrigin, Charset charset, boolean withFirstRecordAsHeader) throws Exception {
    	// Defaults to a comma delimiter and sheet 0. For example, create(f, cs, true) on data.csv
    	// gives a comma-separated reader whose first record is the header.
    	return create(fileOrigin, charset, withFirstRecordAsHeader, ",", 0);
	}

	public static DataReaderStrategy create(DatabaseConfig dbOrigin, String sql) throws Exception {
		Log.d("DataReaderStrategy.create:'" + dbOrigin.buildJdbcUrl() + "'");
		// The config builds the data source, and only the reader returned by query is passed back.
		DataSourceStrategy dataSource = dbOrigin.createDataSource();
		return dataSource.query(sql);
	}

	/**
	 * Acepta hasta 2 orígenes y crea un DataReaderStrategy
	 */
	public static DataReaderStrategy create(SyncProfile model) throws Exception {
		// SYNC_FILE opens the path in syncFile.fileMapping with that file's charset, header flag
		// and delimiter. DIRECT_LINK runs the query stored in databaseConfig. Any other type
		// throws.
		switch (model.serviceType) {
			case SYNC_FILE:
				return create(new File(model.syncFile.fileMapping), model.syncFile.charset,
							model.syncFile.firstRecordAsHeader, model.syncFile.fieldDelimiter);
			case DIRECT_LINK:
				return create(model.databaseConfig, model.databaseConfig.getSqlQuery());
			default:
				throw new Exception("invalid serviceType");
		}
	}

	/**
	 * Reads a sample CSV as ISO-8859-1 with a header row and prints it, with blank values shown as
	 * ___.
	 */
	public static void main(String[] args) throws Exception {
		String file = "C:\\Users\\demo\\Documents\\GitHub\\Text2Barcode\\Text2BarcodeDesktopLD\\samples\\Ejemplos CSV\\5 Registros.csv";
		try (DataReaderStrategy dataReader = DataReaderFactory.create(new File(file), StandardCharsets.ISO_8859_1, true)) {
			String headers[] = dataReader.getColumnNames();
			System.out.println(String.join(" | ", headers));
			while (dataReader.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 0; i < dataReader.getColumnCount(); i++) {
					String val = Convert.toString(dataReader.getValue(i));
		            row.add(!val.isEmpty() ? val : "___");
				}
				System.out.println(String.join(" | ", row));
			}
		}
	}
}
