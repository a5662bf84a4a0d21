/*
 * Database source contract: list databases and tables, and run SQL into a row reader.
 */
package com.dalvitor.sync.lib.data;

public interface DataSourceStrategy {
	String[] listDatabases() throws Exception;
	String[] listTables(String databaseName) throws Exception;
	DataReaderStrategy query(String sql) throws Exception;
}
