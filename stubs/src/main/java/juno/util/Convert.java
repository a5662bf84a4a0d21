// Stand-in for the juno library (not on Maven Central): the value conversions the program calls.
package juno.util;

public final class Convert {

    private Convert() {
    }

    public static String toString(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static int toInt(Object o) {
        return toInt(o, 0);
    }

    public static int toInt(Object o, int def) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(o.toString().trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static float toFloat(Object o) {
        return toFloat(o, 0f);
    }

    public static float toFloat(Object o, float def) {
        if (o instanceof Number) {
            return ((Number) o).floatValue();
        }
        try {
            return Float.parseFloat(o.toString().trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
