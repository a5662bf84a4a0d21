package com.dalvitor.sync.datasource;

import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.FileManager;
import com.dalvitor.sync.utils.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import juno.util.Convert;

import odbcbridge.ODBCDataSource;
import odbcbridge.ODBCQueryOptions;

public class DataReaderFactory {

	/**
	 * Crea un lector basado en la extensión y configuración especificada.
	 * 
	 * @param file        Archivo de entrada
	 * @param withHeaders Indica si los archivos CSV/Excel tienen encabezados
	 *                    (opcional)
	 * @param selectedSheet Selección de hoja (opcional)
	 * @return Instancia de DataReaderStrategy
	 * @throws Exception si el tipo de archivo no es soportado
	 */
	public static DataReaderStrategy create(File file, Charset charset, boolean withHeaders, String delimit, int selectedSheet) throws Exception {
		Log.d("DataReaderStrategy.create:\n\tfile:'"+file+"'\n\twithHeaders:"+withHeaders+""); 
		// Lowercasing lets "DATA.CSV" and "data.csv" choose the same reader.
		String extension = FileManager.ext(file).toLowerCase();

		switch (extension) {
			// The delimiter and charset apply only to these text formats.
			case "csv":
			case "txt":
				// Configura el lector de CSV
				return new CsvReader.Builder()
						.delimiter(delimit) // Delimitador indicado
						.ignoreEmptyLines(true) // Opcional: ignorar líneas vacías
						.firstRecordAsHeader(withHeaders)
						.charset(charset)
						.open(file);
			// Both Excel formats go to ExcelReader; the charset and delimiter are not passed to
			// it.
			case "xlsx":
			case "xls":
				// Configura el lector de Excel
				return new ExcelReader.Builder()
						.firstRecordAsHeader(withHeaders)
						.sheetIndex(selectedSheet)
						.open(file);
			default:
				throw new IllegalArgumentException("Unsupported file type: " + extension);
		}
	}
	
	/**
	 * Crea un lector basado en la extensión y configuración especificada.
	 * 
	 * @param file        Archivo de entrada
	 * @param withHeaders Indica si los archivos CSV/Excel tienen encabezados
	 *                    (opcional)
	 * @return Instancia de DataReaderStrategy
	 * @throws Exception si el tipo de archivo no es soportado
	 */
	public static DataReaderStrategy create(File file, Charset charset, boolean withHeaders, String delimit) throws Exception {
		// Always reads the first sheet, index 0.
		return create(file, charset, withHeaders, delimit, 0);
	}
	
	
	/**
	 * Crea un lector basado en la extensión y configuración especificada.
	 * 
	 * @param file        Archivo de entrada
	 * @param withHeaders Indica si los archivos CSV/Excel tienen encabezados
	 *                    (opcional)
	 * @return Instancia de DataReaderStrategy
	 * @throws Exception si el tipo de archivo no es soportado
	 */
	public static DataReaderStrategy create(File file, Charset charset, boolean withHeaders) throws Exception {
		// Defaults to a comma delimiter and the first sheet.
		return create(file, charset, withHeaders, ",", 0);
	}
	
	/**
	 * Crea un lector según el tipo de servicio del perfil.
	 * 
	 * @param model          instancia de SyncProfile
	 * @return Instancia de DataReaderStrategy
	 * @throws Exception si el tipo de servicio o de archivo no es soportado
	 */
	public static DataReaderStrategy create(SyncProfile model) throws Exception {
		// SYNC_FILE reads the path in syncFile.fileMapping; DIRECT_LINK runs the profile query.
		switch (model.serviceType) {
			case SYNC_FILE:
				return create(new File(model.syncFile.fileMapping), model.syncFile.charset, model.syncFile.firstRecordAsHeader, model.syncFile.fieldDelimiter);
			case DIRECT_LINK:
				return create(model.databaseConfig, model.databaseConfig.getSqlQuery());
			default:
				throw new Exception("invalid serviceType");
		}
	}
	
	public static DataReaderStrategy create(DatabaseConfig dbConfig, String query, JDBCDataReader.Builder queryConfig) throws Exception {
		Log.d("DataReaderStrategy.create:'" + dbConfig.buildJdbcUrl() + "'");
		 
		// A null builder falls back to default limits.
		if(queryConfig==null)queryConfig = new JDBCDataReader.Builder();
		if(dbConfig.type == DatabaseType.odbc) {
			// The ODBC path copies only maxRows and queryTimeoutSeconds; other builder settings
			// such as fetchSize are not carried over.
			ODBCQueryOptions qOpts = new ODBCQueryOptions();
			qOpts.maxRows = queryConfig.maxRows;
			qOpts.queryTimeoutSeconds = queryConfig.queryTimeoutSeconds;
			
			ODBCDataSource dataSource = dbConfig.createOdbcDataSource(dbConfig.database);
			return ODBCDataReader.execute(dataSource, query, null, qOpts);
		}else {
			String url = dbConfig.buildJdbcUrl(dbConfig.database);
			JDBCDataSource dataSource = dbConfig.createJdbcDataSource(url); 
			return queryConfig.execute(dataSource, query);
		}
		
		 
	}
	
	/**
	 * Crea un lector que ejecuta la consulta SQL sobre la base de datos configurada.
	 * 
	 * @param dbConfig          instancia de dbConfig
	 * @param query          sql query
	 * @return Instancia de DataReaderStrategy
	 * @throws Exception si falla la creación del lector
	 */
	public static DataReaderStrategy create(DatabaseConfig dbConfig, String query) throws Exception {
		return create(dbConfig, query, null);
	}
	public static DataReaderStrategy createPreview(DatabaseConfig dbConfig, String query, Integer limit) throws Exception {
		// Using the limit as the fetch size too lets a preview of at most limit rows arrive in a
		// single fetch.
		JDBCDataReader.Builder queryConfig = new JDBCDataReader.Builder()
							.maxRows(limit)
							.fetchSize(limit);
		return create(dbConfig, query, queryConfig);
	}
	
	
	// Ejemplo de uso
	public static void main(String[] args) throws Exception {
		// Ruta del archivo de entrada (ejemplo: CSV)
		File file = new File("C:\\Users\\usuario\\Documents\\samples\\Ejemplos CSV\\5 Registros.csv");	
		// Configurar el lector usando DataReaderFactory
		try (DataReaderStrategy dataReader = DataReaderFactory.create(file, StandardCharsets.ISO_8859_1, true)) {		
			// Leer encabezados
			String[] headers = dataReader.getColumnNames();
			System.out.println(String.join(" | ", headers));
	
			// Leer y mostrar datos
			while (dataReader.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 0; i < dataReader.getColumnCount(); i++) {
					String val = Convert.toString(dataReader.getValue(i));
					// Empty values print as "___" so that columns stay visible in the console
					// output.
					row.add(!val.isEmpty() ? val : "___");
				}
				System.out.println(String.join(" | ", row));
			}
		}
	}

}
