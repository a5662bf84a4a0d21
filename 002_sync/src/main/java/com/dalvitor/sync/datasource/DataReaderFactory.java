/*
 * Opens a DataReaderStrategy over either a file or a SQL query. The file is handled as CSV/TXT or
 * XLSX/XLS according to its extension, and the query runs through ODBC or JDBC according to the
 * database config's type. The shorter file overloads fill in defaults (comma delimiter, sheet 0)
 * and call the five-argument create. The query overloads end in the three-argument create, where a
 * JDBCDataReader.Builder carries row limit and timeout. The caller owns the returned reader and
 * must close it, as the try-with-resources in main does.
 */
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

    public static DataReaderStrategy create(File file, Charset charset, boolean includesHeader, String delimit, int selectedSheet)throws Exception {
        Log.d("DataReaderStrategy.create:" +
                "\n\tfile:'" + file + "'" +
                "\n\twithHeaders:" + includesHeader + "");

        // Matching uses the lower-cased extension, so "DATA.CSV" takes the CSV branch; any other
        // extension reaches the IllegalArgumentException below.
        String extension = FileManager.ext(file).toLowerCase();

        if (extension.equals("csv") || extension.equals("txt")) {
            // Empty lines are always skipped here; charset and delimiter are used only on this
            // branch and are ignored for Excel files.
            return new CsvReader.Builder()
                    .delimiter(delimit)
                    .ignoreEmptyLines(true)
                    .firstRecordAsHeader(includesHeader)
                    .charset(charset)
                    .open(file);

        } else if(extension.equals("xlsx") || extension.equals("xls")) {
            // selectedSheet picks the worksheet; the header flag works as in the CSV branch.
            return new ExcelReader.Builder()
                    .firstRecordAsHeader(includesHeader)
                    .sheetIndex(selectedSheet)
                    .open(file);

        }
        throw new IllegalArgumentException("Unsupported file type: " + extension);
    }

    public static DataReaderStrategy create(File file, Charset charset, boolean includesHeader, String delimit)throws Exception {
        return create(file, charset,  includesHeader,  delimit, 0);
    }

    public static DataReaderStrategy create(File file, Charset charset,  boolean includesHeader)throws Exception {
        return create(file, charset,  includesHeader,  ",", 0);
    }

    public static DataReaderStrategy create(SyncProfile model) throws Exception{
        // SYNC_FILE opens the profile's mapped file with its charset, header flag and delimiter;
        // DIRECT_LINK runs the configured SQL query. Any other service type falls through to the
        // exception.
        switch (model.serviceType){
            case SYNC_FILE:
                return create(new File(model.syncFile.fileMapping), model.syncFile.charset, model.syncFile.firstRecordAsHeader, model.syncFile.fieldDelimiter);
            case DIRECT_LINK:
                return create(model.databaseConfig, model.databaseConfig.getSqlQuery());
        }
        throw new Exception("invalid serviceType");
    }


    public static DataReaderStrategy create(DatabaseConfig config, String sqlQuery, JDBCDataReader.Builder queryConfig) throws Exception {//queryConfig: limitar query rows y timeout
        Log.d("DataReaderStrategy.create:'"+ config.buildJdbcUrl() +"'");

        // A null builder is replaced by defaults so the ODBC branch can still read maxRows and
        // queryTimeoutSeconds from it.
        if (queryConfig == null) {
            queryConfig = new JDBCDataReader.Builder();
        }

        // ODBC
        if (config.type == DatabaseType.odbc) {

            // The ODBC path does not call the builder's execute; only maxRows and
            // queryTimeoutSeconds are copied into the ODBC options.
            ODBCQueryOptions qOpts = new ODBCQueryOptions();
            qOpts.maxRows = queryConfig.maxRows;
            qOpts.queryTimeoutSeconds = queryConfig.queryTimeoutSeconds;

            ODBCDataSource dataSource = config.createOdbcDataSource(config.database);

            return ODBCDataReader.execute(dataSource, sqlQuery, null, qOpts);
        }
        // JDBC (default)
        String url = config.buildJdbcUrl(config.database);
        JDBCDataSource dataSource = config.createJdbcDataSource(url);

        // On JDBC the builder runs the query itself, so every option set on it applies.
        return queryConfig.execute(dataSource, sqlQuery);
    }

    public static DataReaderStrategy create(DatabaseConfig config, String sqlQuery) throws Exception {
        return create(config, sqlQuery, null);
    }



    public static DataReaderStrategy createPreview(
            DatabaseConfig config,
            String sqlQuery,
            Integer limitRecords
    )throws Exception {//data preview: row limit

        // Both limits take the same value, e.g. limitRecords 50 gives maxRows 50 and fetchSize 50;
        // on ODBC only maxRows reaches the query.
        JDBCDataReader.Builder queryConfig = new JDBCDataReader.Builder()
                .maxRows(limitRecords)
                .fetchSize(limitRecords);

        return create(config, sqlQuery, queryConfig);
    }





    /**
     * Prints the header and every row of a sample CSV read as ISO-8859-1, showing empty values as
     * ___.
     */
    public static void main(String[] args) throws Exception{
        File file =  new File("C:\\Users\\exampleuser\\Documents\\GitHub\\Text2Barcode\\Text2BarcodeDesktopLD\\samples\\Ejemplos CSV\\5 Registros.csv");
        try (DataReaderStrategy dataReader = create(file, StandardCharsets.ISO_8859_1, true)) {

            String[] headers = dataReader.getColumnNames();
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
