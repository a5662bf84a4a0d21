// Stand-in for the odbcbridge result column descriptor.
package odbcbridge;

public class ODBCField {
    public String name;
    /** SQL type code (java.sql.Types). */
    public int type;

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
