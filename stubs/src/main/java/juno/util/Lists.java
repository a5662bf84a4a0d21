// Stand-in for the juno library (not on Maven Central): list helpers the program calls.
package juno.util;

import java.util.List;

public final class Lists {

    private Lists() {
    }

    public static <T> T getLast(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
