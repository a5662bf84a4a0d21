// Stand-in for the juno library (not on Maven Central): the body of an HTTP request.
package juno.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public abstract class RequestBody {

    public abstract String contentType();

    public abstract void writeTo(OutputStream out) throws IOException;

    public static RequestBody create(String contentType, File file) {
        return new RequestBody() {
            public String contentType() {
                return contentType;
            }

            public void writeTo(OutputStream out) throws IOException {
                Files.copy(file.toPath(), out);
            }
        };
    }

    public static RequestBody create(String contentType, byte[] bytes) {
        return new RequestBody() {
            public String contentType() {
                return contentType;
            }

            public void writeTo(OutputStream out) throws IOException {
                out.write(bytes);
            }
        };
    }
}
