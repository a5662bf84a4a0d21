/*
 * Lists the supported database kinds. Each carries a driver class name, a default host, port and
 * user, three capability flags and its own buildUrl. DatabaseConfig copies the defaults in setType
 * and calls buildUrl with its fields. fromDbmsName maps a name reported over ODBC back to a
 * constant, with none as the fallback.
 */
package com.dalvitor.sync.model;

/**
 * Tipos de JDBC soportados.
 *
 */
public enum DatabaseType {

    firebird("org.firebirdsql.jdbc.FBDriver", "localhost", 3050, "sysdba", true, true, true) {
        @Override
        public String buildUrl(String host, int port, String database, String path) {
            String firebirdPath = path.replace("\\", "/");
            return String.format("jdbc:firebirdsql://%s:%d/%s", host, port, firebirdPath);
        }

    },
    mariadb("org.mariadb.jdbc.Driver", "localhost", 3306, "root", true, true, false) {
        @Override
        public String buildUrl(String host, int port, String database, String path) {
            return String.format("jdbc:mariadb://%s:%d/%s", host, port, database);
        }
    },
    mysql("com.mysql.jdbc.Driver", "localhost", 3306, "root", true, true, false) {
        @Override
        public String buildUrl(String host, int port, String database, String path) {
            return String.format("jdbc:mysql://%s:%d/%s", host, port, database);
        }
    },
    oracle("oracle.jdbc.driver.OracleDriver", "localhost", 1521, "root", true, true, false) {
        @Override
        public String buildUrl(String host, int port, String database, String path) {
            return String.format("jdbc:oracle:thin:@%s:%d:%s", host, port, database);
        }
    },
    /**
     * Returns the database value itself as the DSN name; host and port are ignored.
     */
    odbc("sun.jdbc.odbc.JdbcOdbcDriver", "localhost", 0, null, false, true, false) {
        @Override
        public String buildUrl(String host, int port, String database, String path) {
            return database;
        }
    },
    postgresql("org.postgresql.Driver", "localhost", 5432, "postgres", true, true, false) {
        @Override
        public String buildUrl(String host, int port, String database, String path) {
            return String.format("jdbc:postgresql://%s:%d/%s", host, port, database);
        }
    },
    sqlserver("com.microsoft.sqlserver.jdbc.SQLServerDriver", "localhost\\SQLEXPRESS", 1433, "sa", true, true, false) {
        @Override
        public String buildUrl(String host, int port, String database, String path) {
            return String.format("jdbc:sqlserver://%s:%d;databaseName=%s", host, port, database);
        }
    },
    /**
     * Only path is used: "data.db" gives "jdbc:sqlite:data.db".
     */
    sqlite("org.sqlite.JDBC", null, 0, null, false, false, true) {
        @Override
        public String buildUrl(String host, int port, String database, String path) {
            return "jdbc:sqlite:" + path;
        }
    },
    /**
     * Fallback for unknown or undetected kinds; building a URL from it throws.
     */
    none(null, null, 0, null, false, false, false) {
        @Override
        public String buildUrl(String host, int port, String database, String path) {
            throw new RuntimeException("Driver 'none' not supported");
        }

    };

    public abstract String buildUrl(String host, int port, String database, String path);

    public final String jdbcDriverClassName;
    public final String defaultHostname;
    public final int defaultPortNumber;
    public final String defaultUsername;
    private final boolean networkConnection;
    private final boolean authentication;
    private final boolean filePath;

    /**
     * The flags come in the order network connection, authentication, file path; only firebird and
     * sqlite set the file path flag.
     */
    DatabaseType(String jdbcDriverClassName, String defaultHostname, int defaultPortNumber, String defaultUsername, boolean networkConnection, boolean authentication, boolean filePath) {
        this.jdbcDriverClassName = jdbcDriverClassName;
        this.defaultHostname = defaultHostname;
        this.defaultPortNumber = defaultPortNumber;
        this.defaultUsername = defaultUsername;
        this.networkConnection = networkConnection;
        this.authentication = authentication;
        this.filePath = filePath;
    }

    // === MÉTODOS BÁSICOS ===
    public boolean requiresFilePath() {
        return filePath;
    }

    public boolean requiresNetworkConnection() {
        return networkConnection;
    }

    public boolean requiresAuthentication() {
        return authentication;
    }

    public boolean usesDSN() {
        return this == odbc;
    }

    public boolean isEmbedded() {
        return this == sqlite;
    }

    /**
     * True for mariadb, mysql, oracle, postgresql, sqlserver and also none, since it checks only
     * the file path flag and odbc.
     */
    public boolean usesJdbcHostUrl() {
        return !filePath && !usesDSN();
    }

    public boolean isFileTableSource() {
        return false;  // Todos los DatabaseType SQL son tablas
    }

    /**
     * Mapea el nombre del DBMS devuelto por ODBCBridge.getDatabaseInfo() al DatabaseType.
     * Así podemos usar directamente la configuración correcta (driver class, URL builder, etc.).
     *
     * @param dbmsName Nombre del DBMS (ej: "PostgreSQL", "Microsoft SQL Server", "Oracle")
     * @return DatabaseType correspondiente o none si no se reconoce
     */
    public static DatabaseType fromDbmsName(String dbmsName) {
        // Substring checks run in order on the lower-cased name and the first hit wins, so a name
        // containing both "mysql" and "mariadb" returns mysql.
        if (dbmsName == null) {
            return none;
        }

        // Normalizar a minúsculas
        dbmsName = dbmsName.toLowerCase();

        if (dbmsName.contains("postgresql")) {
            return postgresql;
        }
        if (dbmsName.contains("mysql")) {
            return mysql;
        }
        if (dbmsName.contains("mariadb")) {
            return mariadb;
        }
        if (dbmsName.contains("oracle")) {
            return oracle;
        }
        // Either substring is enough, so any reported name containing the second one maps to
        // sqlserver.
        if (dbmsName.contains("sql server") || dbmsName.contains("microsoft")) {
            return sqlserver;
        }
        if (dbmsName.contains("firebird")) {
            return firebird;
        }
        if (dbmsName.contains("sqlite")) {
            return sqlite;
        }
        return none;
    }

}
