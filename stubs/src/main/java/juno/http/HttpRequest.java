// Stand-in for the juno library (not on Maven Central): an HTTP request sent through HttpURLConnection.
package juno.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

    private final String method;
    private final String url;
    private final Headers headers = new Headers();
    private RequestBody body;

    public HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public HttpRequest addHeader(String name, String value) {
        headers.add(name, value);
        return this;
    }

    public HttpRequest setBody(RequestBody body) {
        this.body = body;
        return this;
    }

    public HttpResponse send() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        if ("PATCH".equals(method)) {
            // HttpURLConnection knows no PATCH: send POST with the override header the servers read
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            conn.setRequestMethod(method);
        }
        for (int i = 0; i < headers.size(); i++) {
            conn.setRequestProperty(headers.getName(i), headers.getValue(i));
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", body.contentType());
            try (OutputStream out = conn.getOutputStream()) {
                body.writeTo(out);
            }
        }
        return new HttpResponse(conn);
    }
}
