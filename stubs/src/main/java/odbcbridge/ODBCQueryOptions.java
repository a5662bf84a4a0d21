// Stand-in for the odbcbridge query options (row cap and statement timeout; 0 means none).
package odbcbridge;

public class ODBCQueryOptions {
    public int maxRows;
    public int queryTimeoutSeconds;
}
