/*
 * Runs one SQL query through the native ODBC bridge and serves the result row by row through
 * DataReaderStrategy. execute opens a connection, runs the query, reads the field metadata and
 * maps each field's SQL type code to a ColumnType, then hands both native handles to a new reader.
 * The caller then loops on next, which loads currentRow, and reads it with getValue. close
 * releases the query handle and then the connection handle.
 */
package com.dalvitor.sync.datasource;

import com.dalvitor.sync.utils.Log;

import java.io.IOException;
import java.sql.Types;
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
	 * Native handles returned by the bridge; once constructed this reader owns both, and close
	 * releases them, the query before the connection.
	 */
	private final long connectionPtr;
	private final long queryPtr;

	/**
	 * Parallel arrays: as built by execute, index i in both describes result field i.
	 */
	private final String[] columnNames;
	private final ColumnType[] columnTypes;

	/**
	 * Row loaded by the latest next call; null before the first call and after the last row, when
	 * getValue throws.
	 */
	private Object[] currentRow;

	public ODBCDataReader(
			long connectionPtr,
			long queryPtr,
			String[] columnNames,
			ColumnType[] columnTypes) {

		this.connectionPtr = connectionPtr;
		this.queryPtr = queryPtr;

		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
	}

	public static ODBCDataReader execute(
			ODBCDataSource dataSource,
			String query,
			Object[] params,
			ODBCQueryOptions opts) throws Exception {

		// Zero marks a handle not yet obtained, so the catch block releases only what was opened
		// before the failure, then rethrows.
		long connectionPtr = 0;
		long queryPtr = 0;

		try {

			connectionPtr = ODBCBridge.INSTANCE.connect(dataSource);
			Log.d("ODBCDataReader.connect: " + dataSource.buildConnectionString());

			Log.d("ODBCDataReader.query: " + query);
			queryPtr = ODBCBridge.INSTANCE.query(connectionPtr, query, params, opts);

			ODBCField[] fields = ODBCBridge.INSTANCE.fetchFields(queryPtr);
			Log.d("ODBCDataReader.fields: " + Arrays.toString(fields));

			String[] columnNames = new String[fields.length];
			ColumnType[] columnTypes = new ColumnType[fields.length];

			for (int i = 0; i < fields.length; i++) {
				columnNames[i] = fields[i].name;
				columnTypes[i] = mapODBCTypeToColumnType(fields[i].type);
			}

			// On success the handles belong to the returned reader and the caller must close it,
			// as main does with try-with-resources.
			return new ODBCDataReader(connectionPtr, queryPtr, columnNames, columnTypes);

		} catch (Exception e) {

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
		// Returns the field itself, not a copy, so a caller changing the array changes the
		// reader's names.
		return columnNames;
	}

	@Override
	public int getColumnIndex(String columnName) {

		for (int i = 0; i < columnNames.length; i++) {
			// Exact, case-sensitive match; with duplicate column names the first wins, and a null
			// name throws NullPointerException.
			if (columnName.equals(columnNames[i])) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public String getColumnName(int columnIndex) {

		// An out-of-range index yields null rather than an exception; getColumnType answers
		// UNKNOWN in the same case.
		if (columnIndex < 0 || columnIndex >= columnNames.length) {
			return null;
		}

		return columnNames[columnIndex];
	}

	@Override
	public ColumnType getColumnType(int column) {

		if (column < 0 || column >= columnTypes.length) {
			return ColumnType.UNKNOWN;
		}

		return columnTypes[column];
	}

	@Override
    public boolean next() throws Exception {
		// A null array from the bridge ends the loop and also clears the previous row.
		currentRow = ODBCBridge.INSTANCE.fetchArray(queryPtr);
		return currentRow != null;
    }

	@Override
	public Object getValue(int index) {
		checkValuesNotNull();
		// No bounds check here: an index past the row length throws
		// ArrayIndexOutOfBoundsException.
		return currentRow[index];
	}

	@Override
	public Object getValue(String columnName) {
		int index = getColumnIndex(columnName);
		if (index >= 0) {
			return getValue(index);
		}
		// An unknown column name gives null instead of an exception.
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
		// close; errors are printed, never rethrown.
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
	 * Folds type codes into coarse ColumnType groups; for example Types.DECIMAL lands in REAL, and
	 * a code not listed, such as Types.CLOB, gives UNKNOWN.
	 */
	private static ColumnType mapODBCTypeToColumnType(int type) {
		switch (type) {

			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.BIGINT:
				return ColumnType.INTEGER;

			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				return ColumnType.REAL;

			case Types.VARCHAR:
			case Types.CHAR:
			case Types.LONGVARCHAR:
			case Types.NVARCHAR:
			case -8: // ODBC SQL_WCHAR
			case -10: // ODBC SQL_WLONGVARCHAR
				return ColumnType.STRING;

			case Types.BOOLEAN:
			case Types.BIT:
				return ColumnType.BOOLEAN;

			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case 9: // ODBC 2.x date/time codes
			case 10:
			case 11:
				return ColumnType.DATE;

			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return ColumnType.BLOB;

			default:
				return ColumnType.UNKNOWN;
		}
	}

	/**
	 * Demo run: prints the column names, then their mapped types, then each row with empty values
	 * shown as ___.
	 */
	public static void main(String[] args) throws Exception {

		ODBCDataSource dataSource = new ODBCDataSource()
			.setDsn("Postgre64");

		String query = "SELECT * FROM \"Product\" LIMIT 100";

		try (DataReaderStrategy dataReader = ODBCDataReader.execute(dataSource, query)) {

			String[] headers = dataReader.getColumnNames();
			System.out.println(Strings.join(headers, " | "));

			for (int i = 0; i < dataReader.getColumnCount(); i++) {
				if (i > 0) System.out.print(" | ");
				System.out.print(dataReader.getColumnType(i));
			}

			System.out.println();

			while (dataReader.next()) {

				List<String> row = new ArrayList<>();

				for (int i = 0; i < headers.length; i++) {
					String val = Convert.toString(dataReader.getValue(i));
					row.add(!val.isEmpty() ? val : "___");
				}

				System.out.println(Strings.join(row, " | "));
			}
		}
	}
}
