// Stand-in for the cloud servers the program talks to (vendor cloud, SMP cloud, Google sign-in and Drive), serving them on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP server with the vendor cloud under /cloud, the SMP cloud under /smp and Google under /google/signin,
 * /google/token and /google/drive. Accounts come from a text file, one a line: "cloud idToken secretToken",
 * "smp email password", "google email refreshToken", "client googleClientId googleClientSecret". What it
 * receives is kept under the data folder.
 *
 * Usage: java standin.CloudStandIn port accountsFile dataFolder
 */
public class CloudStandIn {

    final File dataDir;
    final List<String[]> accounts = new ArrayList<>();
    volatile boolean processing;
    private final HttpServer server;

    private CloudStandIn(int port, File accountsFile, File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String line : Files.readAllLines(accountsFile.toPath())) {
            if (!line.isBlank())
                accounts.add(line.trim().split("\\s+"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cloud", new VendorCloud(this));
        server.createContext("/smp", new SmpCloud(this));
        Google google = new Google(this);
        server.createContext("/google/signin", google::signIn);
        server.createContext("/google/token", google::token);
        server.createContext("/google/drive", google::drive);
        server.start();
    }

    public static CloudStandIn start(int port, File accountsFile, File dataDir) throws IOException {
        return new CloudStandIn(port, accountsFile, dataDir);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: java standin.CloudStandIn <port> <accountsFile> <dataFolder>");
            System.exit(2);
        }
        CloudStandIn standIn = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Cloud stand-in on http://127.0.0.1:" + standIn.getPort() + " (/cloud, /smp, /google/signin, /google/token, /google/drive)");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** While set, the vendor cloud answers that the last upload is still being processed. */
    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /** The account line of that kind whose first and (when given) second fields match, or null. */
    String[] account(String kind, String first, String second) {
        for (String[] a : accounts) {
            if (a[0].equals(kind) && a[1].equals(first) && (second == null || a[2].equals(second)))
                return a;
        }
        return null;
    }

    // ---- helpers shared by the handlers

    static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    /** The request method, honouring the X-HTTP-Method-Override header clients send for PATCH. */
    static String method(HttpExchange ex) {
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        return override != null ? override.toUpperCase(Locale.ROOT) : ex.getRequestMethod();
    }

    static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    static void reply(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String id(String name) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    /** The name an id stands for. */
    static String name(String id) {
        return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    /** A part of a multipart body: its headers (lower-case names) and content. */
    static final class Part {
        final Map<String, String> headers = new HashMap<>();
        byte[] content;

        /** The name="..." of the Content-Disposition header. */
        String name() {
            String cd = headers.getOrDefault("content-disposition", "");
            int i = cd.indexOf("name=\"");
            return i < 0 ? null : cd.substring(i + 6, cd.indexOf('"', i + 6));
        }
    }

    static List<Part> multipart(HttpExchange ex, byte[] body) {
        List<Part> parts = new ArrayList<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type.indexOf("boundary=");
        String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char, so binary content survives the round trip
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int i = s.indexOf(boundary);
        while (i >= 0 && !s.startsWith("--", i + boundary.length())) {
            int start = i + boundary.length() + 2;
            int next = s.indexOf("\r\n" + boundary, start);
            int sep = s.indexOf("\r\n\r\n", start);
            Part part = new Part();
            for (String line : s.substring(start, sep).split("\r\n")) {
                int c = line.indexOf(':');
                if (c > 0)
                    part.headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            part.content = s.substring(sep + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(part);
            i = next + 2;
        }
        return parts;
    }
}
