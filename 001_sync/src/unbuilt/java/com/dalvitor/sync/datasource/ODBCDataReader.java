/*
 * Reads query results from an ODBC data source through the native ODBCBridge and exposes them as a
 * DataReaderStrategy. execute opens a connection and a query, turns the bridge's field metadata
 * into column names and ColumnTypes, and hands both native handles to a new reader. Callers then
 * loop on next, which fetches one row into currentRow, read cells by index or name, and finally
 * call close to release the query and connection handles.
 */
package com.dalvitor.sync.datasource;

import com.dalvitor.sync.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import juno.util.Convert;
import juno.util.Strings;

import odbcbridge.ODBCBridge;
import odbcbridge.ODBCDataSource;
import odbcbridge.ODBCField;
import odbcbridge.ODBCQueryOptions;

public class ODBCDataReader implements DataReaderStrategy {

    /**
     * Native handles owned by this reader from construction until close; zero means a handle was
     * never obtained.
     */
    private final long connectionPtr;
    private final long queryPtr;
    private final String[] columnNames;
    private final ColumnType[] columnTypes;
    /**
     * Row from the latest next call; null before the first call and after the last row.
     */
    private Object[] currentRow;

    public ODBCDataReader(long connectionPtr, long queryPtr, String[] columnNames, ColumnType[] columnTypes) {
        this.connectionPtr = connectionPtr;
        this.queryPtr = queryPtr;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
    }

    public static ODBCDataReader execute(ODBCDataSource dataSource, String query, Object[] params, ODBCQueryOptions opts) throws Exception {
        // Both handles start at zero so the catch block frees only what was actually allocated.
        long connectionPtr = 0;
        long queryPtr = 0;
        try {
            connectionPtr = ODBCBridge.INSTANCE.connect(dataSource);
            Log.d("ODBCDataReader.connect: " + dataSource.buildConnectionString());
            Log.d("ODBCDataReader.query: " + query);
            queryPtr = ODBCBridge.INSTANCE.query(connectionPtr, query, params, opts);
            final ODBCField[] fields = ODBCBridge.INSTANCE.fetchFields(queryPtr);
            Log.d("ODBCDataReader.fields: " + Arrays.toString(fields));

            final String[] columnNames = new String[fields.length];
            final ColumnType[] columnTypes = new ColumnType[fields.length];

            // Names and types stay index-aligned with the bridge's fields, so column i of a row
            // matches columnNames[i] and columnTypes[i].
            for (int i = 0; i < fields.length; i++) {
                columnNames[i] = fields[i].name;
                columnTypes[i] = mapODBCTypeToColumnType(fields[i].type);
            }
            return new ODBCDataReader(connectionPtr, queryPtr, columnNames, columnTypes);
        } catch (Exception e) {
            // The query is freed before its connection is closed, and the original exception is
            // rethrown after cleanup.
            if (queryPtr != 0) {
                ODBCBridge.INSTANCE.free(queryPtr);
            }
            if (connectionPtr != 0) {
                ODBCBridge.INSTANCE.close(connectionPtr);
            }
            throw e;
        }
    }

    public static ODBCDataReader execute(ODBCDataSource dataSource, String query) throws Exception {
        return execute(dataSource, query, null, null);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Linear scan with exact, case-sensitive matching; with duplicate names the first match
        // wins, and a null name throws NullPointerException.
        for (int i = 0; i < columnNames.length; i++) {
            if (columnName.equals(columnNames[i])) return i;
        }
        return -1;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // Out-of-range indexes return null rather than throwing.
        if (columnIndex >= 0 && columnIndex < columnNames.length)
            return columnNames[columnIndex];
        return null;
    }

    @Override
    public ColumnType getColumnType(int column) {
        if (column >= 0 && column < columnTypes.length)
            return columnTypes[column];
        return ColumnType.UNKNOWN;
    }

    @Override
    public boolean next() throws Exception {
        // The bridge returns null once the result set is exhausted, which also clears currentRow
        // so later getValue calls fail.
        currentRow = ODBCBridge.INSTANCE.fetchArray(queryPtr);
        return currentRow != null;
    }

    @Override
    public Object getValue(int index) {
        // The index is not range-checked here, so an index outside the row throws
        // ArrayIndexOutOfBoundsException.
        checkValuesNotNull();
        return currentRow[index];
    }

    @Override
    public Object getValue(String columnName) {
        int index = getColumnIndex(columnName);
        // An unknown column name yields null instead of an exception.
        if (index >= 0) return getValue(index);
        return null;
    }

    private void checkValuesNotNull() {
        if (currentRow == null) {
            throw new NullPointerException("Values cannot be null");
        }
    }

    @Override
    public void close() throws IOException {
        // Each release has its own try, so a failure freeing the query still lets the connection
        // close; errors are printed, not thrown.
        try {
            ODBCBridge.INSTANCE.free(queryPtr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ODBCBridge.INSTANCE.close(connectionPtr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the bridge's numeric SQL type code to a ColumnType; for example 93 falls into the date
     * group and returns DATE, while any unlisted code returns UNKNOWN.
     */
    private static ColumnType mapODBCTypeToColumnType(int type) {
        switch (type) {
            case -1: // SQL_LONGVARCHAR
            case 1:  // SQL_CHAR
            case 12: // SQL_VARCHAR
            case -10: // SQL_WLONGVARCHAR
            case -9:  // SQL_WVARCHAR
            case -8:  // SQL_WCHAR
                return ColumnType.STRING;

            case 4:  // SQL_INTEGER
            case 5:  // SQL_SMALLINT
            case -5: // SQL_BIGINT
            case -6: // SQL_TINYINT
                return ColumnType.INTEGER;

            case 2:  // SQL_NUMERIC
            case 3:  // SQL_DECIMAL
            case 6:  // SQL_FLOAT
            case 7:  // SQL_REAL
            case 8:  // SQL_DOUBLE
                return ColumnType.REAL;

            case 16: // BOOLEAN
            case -7:  // SQL_BIT
                return ColumnType.BOOLEAN;

            case 9:  // SQL_DATE
            case 10: // SQL_TIME
            case 11: // SQL_TIMESTAMP
            case 91: // SQL_TYPE_DATE (Extended date type)
            case 92: // SQL_TYPE_TIME (Extended time type)
            case 93: // SQL_TYPE_TIMESTAMP (Extended timestamp type)
                return ColumnType.DATE;

            case -2: // SQL_BINARY
            case -3: // SQL_VARBINARY
            case -4: // SQL_LONGVARBINARY
                return ColumnType.BLOB;

            default:
                return ColumnType.UNKNOWN;
        }
    }

    /**
     * Prints the header row, a line of column types, then each row with cells joined by " | ".
     */
    public static void main(String[] args) throws Exception {
        final ODBCDataSource dataSource = new ODBCDataSource()
                .setDsn("Postgre64");

        final String query = "SELECT * FROM \"Product\" LIMIT 100";

        try (final DataReaderStrategy dataReader = ODBCDataReader.execute(dataSource, query)) {
            final String[] headers = dataReader.getColumnNames();
            System.out.println(Strings.join(headers, " | "));

            for (int i = 0; i < dataReader.getColumnCount(); i++) {
                if (i > 0) System.out.print(" | ");
                System.out.print(dataReader.getColumnType(i));
            }
            System.out.println();

            while (dataReader.next()) {
                final List<String> row = new ArrayList<>();
                for (int i = 0; i < headers.length; i++) {
                    final String val = Convert.toString(dataReader.getValue(i));
                    // Empty cell strings are shown as "___" so columns stay visible in the output.
                    row.add(!val.isEmpty() ? val : "___");
                }
                System.out.println(Strings.join(row, " | "));
            }
        }
    }
}
