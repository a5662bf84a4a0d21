// Stand-in for the odbcbridge driver/DBMS information.
package odbcbridge;

public class ODBCInfo {
    /** DBMS product name, e.g. "PostgreSQL", "SQLite". */
    public String dbmsName;
}
