/*
 * Wraps the open result of one SQL query as a reader of columns and rows. The Builder gets a
 * connection from the data source and creates a forward-only, read-only statement with its row,
 * fetch and timeout options. It then runs the query and hands the connection, statement and result
 * set to the constructor. The constructor reads the column labels and mapped types once from the
 * metadata, so later column lookups never call the driver. Callers loop on next(), read values by
 * zero-based index or by label, and must call close() to release all three resources.
 */
package com.dalvitor.sync.datasource;

import com.dalvitor.sync.utils.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Lee el resultado de una consulta JDBC implementando {@link DataReaderStrategy}. El lector es dueño del
 * ResultSet, del Statement y de la conexión, y close() los libera.
 */
public class JDBCDataReader implements DataReaderStrategy {

    private final Connection connection;
    private final Statement statement;
    private final ResultSet resultSet;
    private final String[] columnNames;
    private final ColumnType[] columnTypes;
    /**
     * Set by every next(). getValue refuses to read while it is false, both before the first
     * next() and after the last row has passed.
     */
    private boolean hasRow;

    public JDBCDataReader(Connection connection, Statement statement, ResultSet resultSet) throws SQLException {
        this.connection = connection;
        this.statement = statement;
        this.resultSet = resultSet;

        ResultSetMetaData md = resultSet.getMetaData();
        columnNames = new String[md.getColumnCount()];
        columnTypes = new ColumnType[columnNames.length];
        // Reader columns are zero-based and JDBC columns are one-based, so reader column i is
        // metadata column i + 1. For example, i = 0 reads column 1.
        for (int i = 0; i < columnNames.length; i++) {
            // The label shows the alias of "SELECT x AS y".
            columnNames[i] = md.getColumnLabel(i + 1);
            columnTypes[i] = mapSqlType(md.getColumnType(i + 1));
        }
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String[] getColumnNames() {
        // Returns the internal array itself, so a caller that writes into it also changes the
        // names that getColumnIndex matches.
        return columnNames;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Linear, case-sensitive scan. With duplicate labels, such as two "id" columns from a
        // join, the first one wins. A null name throws NullPointerException at equals.
        for (int i = 0; i < columnNames.length; i++) {
            if (columnName.equals(columnNames[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // An out-of-range index yields null instead of an exception.
        if (columnIndex < 0 || columnIndex >= columnNames.length) {
            return null;
        }
        return columnNames[columnIndex];
    }

    @Override
    public ColumnType getColumnType(int column) {
        // An out-of-range index gives UNKNOWN, the same value an unmapped SQL type gets, so
        // callers cannot tell the two cases apart.
        if (column < 0 || column >= columnTypes.length) {
            return ColumnType.UNKNOWN;
        }
        return columnTypes[column];
    }

    @Override
    public boolean next() throws Exception {
        // The result set is forward-only, so once this returns false no further row can be
        // reached.
        hasRow = resultSet.next();
        return hasRow;
    }

    @Override
    public Object getValue(int index) {
        if (!hasRow) {
            throw new NullPointerException("Values cannot be null");
        }
        try {
            // Index 0 reads JDBC column 1. The SQLException is wrapped unchecked because this
            // method declares no checked exceptions.
            return resultSet.getObject(index + 1);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public Object getValue(String columnName) {
        int index = getColumnIndex(columnName);
        // An unknown label returns null, which looks the same as a column holding SQL NULL.
        return index >= 0 ? getValue(index) : null;
    }

    @Override
    public void close() throws IOException {
        // Closes in dependency order: the result set first, then its statement, then the
        // connection they came from.
        closeQuietly(resultSet, statement, connection);
    }

    private static void closeQuietly(AutoCloseable... closeables) {
        for (AutoCloseable c : closeables) {
            try {
                // Each resource is closed in its own try, so one failure does not skip the rest.
                // Failures are only logged, so close() does not throw.
                if (c != null) c.close();
            } catch (Exception e) {
                Log.e("JDBCDataReader.close", e);
            }
        }
    }

    /**
     * Agrupa los tipos java.sql.Types en los tipos del lector; nunca devuelve null.
     */
    static ColumnType mapSqlType(int type) {
        // Exact types NUMERIC and DECIMAL are reported as REAL, and TIME is reported as DATE. For
        // example, Types.DECIMAL gives REAL.
        switch (type) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return ColumnType.INTEGER;
            case Types.BIGINT:
                return ColumnType.LONG;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return ColumnType.REAL;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return ColumnType.STRING;
            case Types.BOOLEAN:
            case Types.BIT:
                return ColumnType.BOOLEAN;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return ColumnType.DATE;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return ColumnType.BLOB;
            default:
                return ColumnType.UNKNOWN;
        }
    }

    /**
     * Opciones de la consulta. 0 significa sin límite de filas, tamaño de fetch del driver y sin timeout.
     */
    public static class Builder {

        /**
         * A value of 0 is passed unchanged to the Statement, which JDBC reads as no limit, the
         * driver's fetch hint and no timeout.
         */
        int maxRows;
        int fetchSize;
        int queryTimeoutSeconds;

        /**
         * null keeps the default (no limit).
         */
        public Builder maxRows(Integer maxRows) {
            if (maxRows != null) this.maxRows = maxRows;
            return this;
        }

        public Builder fetchSize(Integer fetchSize) {
            if (fetchSize != null) this.fetchSize = fetchSize;
            return this;
        }

        /**
         * Ejecuta una consulta; si falla a mitad, cierra lo que abrió.
         */
        public JDBCDataReader execute(JDBCDataSource dataSource, String sql) throws Exception {
            Connection conn = null;
            Statement st = null;
            ResultSet rs = null;
            try {
                conn = dataSource.getConnection();
                // Forward-only and read-only is the least the reader needs: it only calls next()
                // and getObject.
                st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                st.setMaxRows(maxRows);
                st.setFetchSize(fetchSize);
                st.setQueryTimeout(queryTimeoutSeconds);
                Log.d("JDBCDataReader.query: " + sql);
                rs = st.executeQuery(sql);
                return new JDBCDataReader(conn, st, rs);
            } catch (Exception e) {
                // Depending on where the failure happened, rs, or rs and st, may still be null.
                // For example, if executeQuery throws, rs is null and only st and conn are closed;
                // closeQuietly skips the nulls.
                closeQuietly(rs, st, conn);
                throw e;
            }
        }
    }
}
