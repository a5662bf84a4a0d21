// Stand-in for the juno library (not on Maven Central): joins path parts with the platform separator.
package juno.io;

import java.io.File;

public final class Paths {

    private Paths() {
    }

    public static String join(Object... parts) {
        File file = null;
        for (Object part : parts) {
            file = file == null ? new File(String.valueOf(part)) : new File(file, String.valueOf(part));
        }
        return file == null ? "" : file.getPath();
    }
}
