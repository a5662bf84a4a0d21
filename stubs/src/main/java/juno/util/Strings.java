// Stand-in for the juno library (not on Maven Central): the string helpers the program calls.
package juno.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static String join(Object[] items, String sep) {
        return join(java.util.Arrays.asList(items), sep);
    }

    public static String join(Iterable<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(sep);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    public static <T> String join(T[] items, Function<? super T, ?> mapper) {
        List<Object> mapped = new ArrayList<>();
        for (T item : items) {
            mapped.add(mapper.apply(item));
        }
        return join(mapped, ", ");
    }
}
