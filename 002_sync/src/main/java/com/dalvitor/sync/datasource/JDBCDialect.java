/*
 * Builds the driver class name and connection URL for each supported database from the host, port,
 * database, path and extra properties held in a JDBCDataSource.Builder, whose build() calls both
 * methods. Each constant is an anonymous subclass that first checks the fields it needs with the
 * require helpers, then concatenates the URL. Most dialects append the builder's properties as a
 * query string. A missing field surfaces as IllegalStateException from build(), before any
 * connection is attempted.
 */
package com.dalvitor.sync.datasource;

import java.util.Properties;
import java.util.StringJoiner;

/**
 * JDBCDialect - Resolver and URL builder per database provider
 */
@SuppressWarnings("unused")
public abstract class JDBCDialect {

    public static final JDBCDialect POSTGRES = new JDBCDialect() {
        @Override
        public String getDriverClassName() { return "org.postgresql.Driver"; }
        @Override
        public String buildUrl(JDBCDataSource.Builder b) {
            requireHost(b); requirePort(b); requireDatabase(b);
            return "jdbc:postgresql://" + b.getHost() + ":" + b.getPort() + "/" + b.getDatabase()
                    + buildQueryString(b.getProps());
        }
    };

    public static final JDBCDialect MYSQL = new JDBCDialect() {
        @Override
        public String getDriverClassName() { return "com.mysql.cj.jdbc.Driver"; }
        @Override
        public String buildUrl(JDBCDataSource.Builder b) {
            requireHost(b); requirePort(b); requireDatabase(b);
            return "jdbc:mysql://" + b.getHost() + ":" + b.getPort() + "/" + b.getDatabase()
                    + buildQueryString(b.getProps());
        }
    };

    public static final JDBCDialect MARIADB = new JDBCDialect() {
        @Override
        public String getDriverClassName() { return "org.mariadb.jdbc.Driver"; }
        @Override
        public String buildUrl(JDBCDataSource.Builder b) {
            requireHost(b); requirePort(b); requireDatabase(b);
            return "jdbc:mariadb://" + b.getHost() + ":" + b.getPort() + "/" + b.getDatabase()
                    + buildQueryString(b.getProps());
        }
    };

    public static final JDBCDialect SQLSERVER = new JDBCDialect() {
        @Override
        public String getDriverClassName() { return "com.microsoft.sqlserver.jdbc.SQLServerDriver"; }
        @Override
        public String buildUrl(JDBCDataSource.Builder b) {
            requireHost(b); requirePort(b); requireDatabase(b);
            StringBuilder sb = new StringBuilder();
            // This dialect takes the database and the properties as semicolon-separated pairs
            // rather than a query string; for example, a property encrypt=true makes the URL end
            // in ";databaseName=<db>;encrypt=true".
            sb.append("jdbc:sqlserver://").append(b.getHost()).append(":").append(b.getPort())
              .append(";databaseName=").append(b.getDatabase());
            Properties props = b.getProps();
            for (String key : props.stringPropertyNames()) {
                sb.append(";").append(key).append("=").append(props.getProperty(key));
            }
            return sb.toString();
        }
    };

    public static final JDBCDialect SQLITE = new JDBCDialect() {
        @Override
        public String getDriverClassName() { return "org.sqlite.JDBC"; }
        @Override
        public String buildUrl(JDBCDataSource.Builder b) {
            // Only the path is checked and used, so host, port and properties never reach this
            // URL; build() still copies the properties into the data source, and they are passed
            // to the driver from there.
            requirePath(b);
            return "jdbc:sqlite:" + b.getPath();
        }
    };

    public static final JDBCDialect ORACLE = new JDBCDialect() {
        @Override
        public String getDriverClassName() { return "oracle.jdbc.OracleDriver"; }
        @Override
        public String buildUrl(JDBCDataSource.Builder b) {
            requireHost(b); requirePort(b); requireDatabase(b);
            // Host, port and database are joined by colons, and properties are left out of the
            // URL; build() still hands them to the driver.
            return "jdbc:oracle:thin:@" + b.getHost() + ":" + b.getPort() + ":" + b.getDatabase();
        }
    };

    public static final JDBCDialect FIREBIRD = new JDBCDialect() {
        @Override
        public String getDriverClassName() { return "org.firebirdsql.jdbc.FBDriver"; }
        @Override
        public String buildUrl(JDBCDataSource.Builder b) {
            // Host and port are always required, while the database is required only when no
            // non-blank path is given, because a path takes its place.
            requireHost(b); requirePort(b);
            // If a path is provided, use it instead of the database name
            if (notBlank(b.getPath())) {
                return "jdbc:firebirdsql://" + b.getHost() + ":" + b.getPort() + "/" + b.getPath()
                        + buildQueryString(b.getProps());
            }
            requireDatabase(b);
            return "jdbc:firebirdsql://" + b.getHost() + ":" + b.getPort() + "/" + b.getDatabase()
                    + buildQueryString(b.getProps());
        }
    };

    public abstract String getDriverClassName();

    public abstract String buildUrl(JDBCDataSource.Builder b);

    protected String buildQueryString(Properties props) {
        if (props == null || props.isEmpty()) return "";
        // The pairs are not sorted; they follow the iteration order of stringPropertyNames().
        StringJoiner joiner = new StringJoiner("&", "?", "");
        for (String key : props.stringPropertyNames()) {
            joiner.add(key + "=" + props.getProperty(key));
        }
        String result = joiner.toString();
        // If the properties hold no entry with both a String key and a String value,
        // stringPropertyNames() is empty and the joiner yields its bare "?" prefix, so that case
        // returns "" as well.
        return "?".equals(result) ? "" : result;
    }

    protected void requireHost(JDBCDataSource.Builder b) { require(b.getHost(), "host"); }
    protected void requirePort(JDBCDataSource.Builder b) { require(b.getPort(), "port"); }
    protected void requireDatabase(JDBCDataSource.Builder b) { require(b.getDatabase(), "database"); }
    protected void requirePath(JDBCDataSource.Builder b) { require(b.getPath(), "path"); }

    protected void require(Object value, String field) {
        // Whitespace-only strings count as missing, so host "  " throws "host is required". A
        // non-string value such as the Integer port is only checked for null.
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            throw new IllegalStateException(field + " is required");
        }
    }

    protected boolean notBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
