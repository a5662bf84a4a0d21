// Stand-in for the native odbcbridge library: the work is done through JDBC, and the ODBC driver manager's DSN
// registry is a properties file mapping "<DSN name>=<JDBC URL>". The file is named by the system property
// "odbcbridge.dsn.file", default "<user.home>/.odbcbridge/dsn.properties"; it is read on every connect.
package odbcbridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ODBCBridge {

    public static final ODBCBridge INSTANCE = new ODBCBridge();

    private final AtomicLong nextHandle = new AtomicLong(1);
    private final Map<Long, Connection> connections = new ConcurrentHashMap<>();
    private final Map<Long, ResultSet> queries = new ConcurrentHashMap<>();

    private ODBCBridge() {
    }

    private static File dsnFile() {
        return new File(System.getProperty("odbcbridge.dsn.file",
                new File(System.getProperty("user.home"), ".odbcbridge/dsn.properties").getPath()));
    }

    public long connect(ODBCDataSource ds) throws Exception {
        Properties props = new Properties();
        props.putAll(ds.attributes);
        if (ds.user != null) props.setProperty("user", ds.user);
        if (ds.password != null) props.setProperty("password", ds.password);
        return open(ds.dsn, props);
    }

    public long connect(String dsn, String uid, String psw) throws Exception {
        return connect(new ODBCDataSource().setDsn(dsn).setUser(uid).setPassword(psw));
    }

    private long open(String dsn, Properties props) throws Exception {
        Properties registry = new Properties();
        File file = dsnFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                registry.load(in);
            }
        }
        String url = dsn == null ? null : registry.getProperty(dsn);
        if (url == null) {
            throw new IOException("Data source name not found: '" + dsn + "' (" + file + ")");
        }
        long handle = nextHandle.getAndIncrement();
        connections.put(handle, DriverManager.getConnection(url, props));
        return handle;
    }

    public long query(long conn, String sql, Object[] params, ODBCQueryOptions opts) throws Exception {
        PreparedStatement st = connections.get(conn).prepareStatement(sql);
        try {
            if (params != null) {
                for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            }
            if (opts != null) {
                st.setMaxRows(opts.maxRows);
                st.setQueryTimeout(opts.queryTimeoutSeconds);
            }
            long handle = nextHandle.getAndIncrement();
            queries.put(handle, st.executeQuery());
            return handle;
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    public ODBCField[] fetchFields(long query) throws Exception {
        ResultSetMetaData md = queries.get(query).getMetaData();
        ODBCField[] fields = new ODBCField[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new ODBCField();
            fields[i].name = md.getColumnLabel(i + 1);
            fields[i].type = md.getColumnType(i + 1);
        }
        return fields;
    }

    public Object[] fetchArray(long query) throws Exception {
        ResultSet rs = queries.get(query);
        if (!rs.next()) return null;
        Object[] row = new Object[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < row.length; i++) row[i] = rs.getObject(i + 1);
        return row;
    }

    public void free(long query) throws SQLException {
        ResultSet rs = queries.remove(query);
        if (rs != null) {
            try {
                rs.getStatement().close();
            } finally {
                rs.close();
            }
        }
    }

    public void close(long conn) throws SQLException {
        Connection c = connections.remove(conn);
        if (c != null) c.close();
    }

    public ODBCInfo getDatabaseInfo(long conn) throws Exception {
        ODBCInfo info = new ODBCInfo();
        info.dbmsName = connections.get(conn).getMetaData().getDatabaseProductName();
        return info;
    }
}
