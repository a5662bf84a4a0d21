// Stand-in for the juno library (not on Maven Central): the response of an HttpRequest.
package juno.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class HttpResponse implements AutoCloseable {

    private final HttpURLConnection conn;

    HttpResponse(HttpURLConnection conn) {
        this.conn = conn;
    }

    public int getCode() throws IOException {
        return conn.getResponseCode();
    }

    public boolean isSuccessful() throws IOException {
        return getCode() >= 200 && getCode() < 300;
    }

    public byte[] readBytes() throws IOException {
        InputStream in = isSuccessful() ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) {
            return new byte[0];
        }
        try (in) {
            return in.readAllBytes();
        }
    }

    public String readString() throws IOException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        conn.disconnect();
    }
}
