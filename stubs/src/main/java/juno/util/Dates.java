// Stand-in for the juno library (not on Maven Central): the date formatting the program calls.
package juno.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Dates {

    private Dates() {
    }

    public static String dateTimeFormat(Date d) {
        return format("yyyy-MM-dd HH:mm:ss", d);
    }

    public static String format(String pattern, Date d) {
        return new SimpleDateFormat(pattern).format(d);
    }
}
