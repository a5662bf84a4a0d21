/*
 * Lists the supported database kinds, each with its JDBC driver class name and default host, port
 * and user. Its predicates classify each kind by how a connection is reached: by file path,
 * network host or DSN, or as embedded. fromDbmsName maps a free-form product name onto a constant,
 * with none as the fallback.
 */
package com.dalvitor.sync.module.service.origin;

public enum DatabaseType {

	firebird("org.firebirdsql.jdbc.FBDriver", "localhost", 3050, "sysdba"),
	mariadb("org.mariadb.jdbc.Driver", "localhost", 3306, "root"),
	mysql("com.mysql.jdbc.Driver", "localhost", 3306, "root"),

	oracle("oracle.jdbc.driver.OracleDriver", "localhost", 1521, "root"),
	/**
	 * odbc and sqlite have no default port (0) or user; none has no driver at all and stands for
	 * an unrecognised name.
	 */
	odbc("sun.jdbc.odbc.JdbcOdbcDriver", "localhost", 0, null),

	postgresql("org.postgresql.Driver", "localhost", 5432, "postgres"),
	sqlserver("com.microsoft.sqlserver.jdbc.SQLServerDriver", "localhost\\SQLEXPRESS", 1433, "sa"),

	sqlite("org.sqlite.JDBC", null, 0, null),
	
	none(null, null, 0, null);


	public final String jdbcDriverClassName;
	public final String defaultHostname;
	public final int defaultPortNumber;
	public final String defaultUsername;
	
	private DatabaseType(final String jdbcDriverClassName,
			final String defaultHostname, final int defaultPortNumber,
			final String defaultUsername) {

		this.jdbcDriverClassName = jdbcDriverClassName;
		
		this.defaultHostname = defaultHostname;
		this.defaultPortNumber = defaultPortNumber;
		this.defaultUsername = defaultUsername;
		
	}
	
	/**
	 * Firebird counts as both file-based and networked, so it returns true here and in
	 * requiresNetworkConnection.
	 */
	public boolean requiresFilePath() {
		
		return (this == sqlite || this == firebird);

	}
	
	public boolean requiresNetworkConnection() {
		
		return (this == mysql) || (this == postgresql)
				|| (this == sqlserver) || (this == mariadb) || (this == oracle)
				|| (this == firebird);

	}
	
	public boolean requiresAuthentication() {
		
		return (this == mysql) || (this == postgresql)
				|| (this == sqlserver) || (this == mariadb) || (this == oracle)
				|| (this == firebird) || (this == odbc);

	}
	
	public boolean usesDSN() {
		
		return (this == odbc);
		
	}

	public boolean isEmbedded() {

		return this == sqlite;

	}

	public boolean isFileTableSource() {
		
		return false;
		
	}
	
	/**
	 * True for every type except sqlite, firebird and odbc, including none.
	 */
	public boolean usesJdbcHostUrl() {
		
		return !requiresFilePath() && !usesDSN();
		
	}
	
	/**
	 * Substring tests run in this order and the first match wins; a name containing both "mariadb"
	 * and "mysql" maps to mysql, because mysql is tested first. Null and unknown names give none.
	 */
	public static DatabaseType fromDbmsName(String dbmsName) {

		if (dbmsName == null)
			return none;

		dbmsName = dbmsName.toLowerCase();

		if (dbmsName.contains("postgresql")) {
			return postgresql;
		} else if (dbmsName.contains("mysql")) {
			return mysql;
		} else if (dbmsName.contains("mariadb")) {
			return mariadb;
		} else if (dbmsName.contains("oracle")) {
			return oracle;
		} else if (dbmsName.contains("sql server")
				|| dbmsName.contains("microsoft")) {
			return sqlserver;
		} else if (dbmsName.contains("firebird")) {
			return firebird;
		} else if (dbmsName.contains("sqlite")) {
			return sqlite;
		} else {
			return none;
		}

	}


}
