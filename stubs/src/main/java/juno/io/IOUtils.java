// Stand-in for the juno library (not on Maven Central): the stream helpers the program calls.
package juno.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class IOUtils {

    private IOUtils() {
    }

    public static void closeQuietly(AutoCloseable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignore) {
        }
    }

    public static byte[] readByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String readString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String readString(InputStream in, String charsetName) throws IOException {
        return new String(in.readAllBytes(), Charset.forName(charsetName));
    }

    public static ByteArrayOutputStream arrayOutputStream() {
        return new ByteArrayOutputStream();
    }
}
