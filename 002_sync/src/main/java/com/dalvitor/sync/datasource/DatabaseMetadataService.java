package com.dalvitor.sync.datasource;

import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import odbcbridge.ODBCBridge;

/**
 * Lista las tablas de una base de datos, con nombres que se resuelven sin prefijo de esquema
 * (los que {@link DatabaseQueryBuilder#buildSelect} recibe).
 */
public class DatabaseMetadataService {

    public static String[] getTables(DatabaseConfig config, String databaseName) throws Exception {
        if (config.type == DatabaseType.odbc) {
            return getOdbcTables(config, databaseName);
        }
        List<String> tables = new ArrayList<>();
        // sqlite and firebird find the database by path; databaseName is then ignored by buildUrl.
        try (Connection conn = config.createJdbcDataSource(config.buildJdbcUrl(databaseName)).getConnection()) {
            DatabaseMetaData md = conn.getMetaData();
            // Catalog and schema of the session: the database (MariaDB/MySQL), the current schema
            // (PostgreSQL "public", SQL Server "dbo", Oracle the user); null for SQLite and Firebird.
            String schema;
            try {
                schema = conn.getSchema();
            } catch (Exception | AbstractMethodError e) {
                schema = null;
            }
            try (ResultSet rs = md.getTables(conn.getCatalog(), schema, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
        }
        return tables.toArray(new String[0]);
    }

    /**
     * odbcbridge has no catalog call, so the DBMS behind the DSN is asked with its own catalog query.
     */
    private static String[] getOdbcTables(DatabaseConfig config, String dsn) throws Exception {
        List<String> tables = new ArrayList<>();
        long conn = ODBCBridge.INSTANCE.connect(config.createOdbcDataSource(dsn));
        try {
            DatabaseType type = DatabaseType.fromDbmsName(ODBCBridge.INSTANCE.getDatabaseInfo(conn).dbmsName);
            long query = ODBCBridge.INSTANCE.query(conn, catalogQuery(type), null, null);
            try {
                for (Object[] row; (row = ODBCBridge.INSTANCE.fetchArray(query)) != null; ) {
                    tables.add(String.valueOf(row[0]).trim());
                }
            } finally {
                ODBCBridge.INSTANCE.free(query);
            }
        } finally {
            ODBCBridge.INSTANCE.close(conn);
        }
        return tables.toArray(new String[0]);
    }

    private static String catalogQuery(DatabaseType type) {
        switch (type) {
            case postgresql:
                return "SELECT table_name FROM information_schema.tables WHERE table_schema = current_schema() AND table_type = 'BASE TABLE' ORDER BY 1";
            case mysql:
            case mariadb:
                return "SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_type = 'BASE TABLE' ORDER BY 1";
            case sqlserver:
                return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' ORDER BY 1";
            case oracle:
                return "SELECT table_name FROM user_tables ORDER BY 1";
            case firebird:
                return "SELECT RDB$RELATION_NAME FROM RDB$RELATIONS WHERE RDB$SYSTEM_FLAG = 0 AND RDB$VIEW_BLR IS NULL ORDER BY 1";
            case sqlite:
                return "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY 1";
            default:
                throw new UnsupportedOperationException("Unknown DBMS behind ODBC data source");
        }
    }
}
