// Stand-in for the odbcbridge ODBC data source settings (DSN, credentials and extra attributes).
package odbcbridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class ODBCDataSource {

    String dsn;
    String user;
    String password;
    final Map<String, String> attributes = new LinkedHashMap<>();

    public ODBCDataSource setDsn(String dsn) {
        this.dsn = dsn;
        return this;
    }

    public ODBCDataSource setUser(String user) {
        this.user = user;
        return this;
    }

    public ODBCDataSource setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Extra attributes in the form "key=value;key=value"; pieces without a key or a value are skipped.
     */
    public ODBCDataSource loadFromString(String s) {
        if (s == null) return this;
        for (String piece : s.split(";")) {
            piece = piece.trim();
            int eq = piece.indexOf('=');
            if (eq > 0 && eq < piece.length() - 1) {
                attributes.put(piece.substring(0, eq).trim(), piece.substring(eq + 1).trim());
            }
        }
        return this;
    }

    public String buildConnectionString() {
        StringBuilder sb = new StringBuilder("DSN=").append(dsn);
        if (user != null) sb.append(";UID=").append(user);
        if (password != null) sb.append(";PWD=").append(password);
        attributes.forEach((k, v) -> sb.append(';').append(k).append('=').append(v));
        return sb.toString();
    }
}
