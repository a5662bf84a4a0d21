// Stand-in for Google's OAuth sign-in (consent and token endpoints) and the few Drive v3 calls the program makes.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in: GET /google/signin/o/oauth2/v2/auth consents at once for the first Google account and redirects to
 * the loopback redirect_uri with a code; POST /google/token/token trades a code or a refresh token for an access
 * token. Drive: /google/drive/drive/v3/about, /drive/v3/files (list, create a folder) and /upload/drive/v3/files
 * (multipart create, media update), with files kept as data/drive/email/folder/name. Ids are the encoded
 * "folder" or "folder/name" path.
 */
class Google {

    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final CloudStandIn standIn;
    /** code -> email */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** access token -> email */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    Google(CloudStandIn standIn) {
        this.standIn = standIn;
    }

    void signIn(HttpExchange ex) throws IOException {
        Map<String, String> q = CloudStandIn.form(ex.getRequestURI().getRawQuery());
        String[] account = null;
        for (String[] a : standIn.accounts) {
            if (account == null && a[0].equals("google"))
                account = a;
        }
        String error = client(q.get("client_id")) == null ? "The OAuth client was not found"
                : account == null ? "No Google account" : null;
        if (error != null) {
            byte[] page = error.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, page.length);
            ex.getResponseBody().write(page);
            ex.close();
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, account[1]);
        // Google checks redirect_uri against the client's registered URIs and refuses a mismatch,
        // but this stub redirects to whatever redirect_uri the request names and ignores scope and
        // response_type.
        ex.getResponseHeaders().add("Location", q.get("redirect_uri") + "?code=" + code + "&state=" + q.get("state"));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    void token(HttpExchange ex) throws IOException {
        Map<String, String> f = CloudStandIn.form(new String(CloudStandIn.body(ex), StandardCharsets.UTF_8));
        String[] client = client(f.get("client_id"));
        if (client == null || !client[2].equals(f.get("client_secret"))) {
            CloudStandIn.reply(ex, 401, new JSONObject().put("error", "invalid_client").put("error_description", "Unknown client or wrong secret"));
            return;
        }
        String email = null;
        JSONObject answer = new JSONObject();
        if ("authorization_code".equals(f.get("grant_type"))) {
            email = codes.remove(f.get("code"));
            // Google's token endpoint returns a refresh token only when offline access was asked
            // for; here every code exchange returns the account's fixed refresh token from the
            // accounts file.
            if (email != null)
                answer.put("refresh_token", standIn.account("google", email, null)[2]);
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            for (String[] a : standIn.accounts) {
                if (a[0].equals("google") && a[2].equals(f.get("refresh_token")))
                    email = a[1];
            }
        }
        if (email == null) {
            CloudStandIn.reply(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Bad code or refresh token"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        // Tokens are kept for the life of the server and never expire, although expires_in says
        // 3600; Google refuses an access token once that hour is over.
        accessTokens.put(accessToken, email);
        CloudStandIn.reply(ex, 200, answer.put("access_token", accessToken).put("expires_in", 3600).put("token_type", "Bearer"));
    }

    void drive(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/google/drive".length());
        String method = CloudStandIn.method(ex);
        byte[] body = CloudStandIn.body(ex);
        String token = CloudStandIn.bearer(ex);
        String email = token == null ? null : accessTokens.get(token);
        if (email == null) {
            CloudStandIn.reply(ex, 401, new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "Invalid Credentials")));
            return;
        }
        File root = new File(new File(standIn.dataDir, "drive"), email);
        Map<String, String> q = CloudStandIn.form(ex.getRequestURI().getRawQuery());
        if (path.equals("/drive/v3/about") && method.equals("GET")) {
            CloudStandIn.reply(ex, 200, new JSONObject().put("user", new JSONObject().put("emailAddress", email)));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            CloudStandIn.reply(ex, 200, new JSONObject().put("files", list(root, q.getOrDefault("q", ""))));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            String name = json(body).getString("name");
            // Drive gives each create a new id and allows two folders with the same name, but here
            // the id comes from the name, so creating an existing folder again returns that same
            // folder; the parents and mimeType in the metadata are ignored.
            new File(root, name).mkdirs();
            CloudStandIn.reply(ex, 200, file(name, FOLDER));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "multipart".equals(q.get("uploadType"))) {
            var parts = CloudStandIn.multipart(ex, body);
            JSONObject meta = json(parts.get(0).content);
            String folder = CloudStandIn.name(meta.getJSONArray("parents").getString(0));
            String name = meta.getString("name");
            Files.write(new File(new File(root, folder), name).toPath(), parts.get(1).content);
            CloudStandIn.reply(ex, 200, file(folder + "/" + name, parts.get(1).headers.getOrDefault("content-type", "text/csv")));
        } else if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH") && "media".equals(q.get("uploadType"))) {
            String rel = CloudStandIn.name(path.substring("/upload/drive/v3/files/".length()));
            Files.write(new File(root, rel).toPath(), body);
            CloudStandIn.reply(ex, 200, file(rel, ex.getRequestHeaders().getFirst("Content-Type")));
        } else {
            CloudStandIn.reply(ex, 404, apiError("Not found: " + method + " " + path));
        }
    }

    /** Entries matching a query of the forms DriveApi sends: name='x', mimeType='folder', 'id' in parents. */
    private static JSONArray list(File root, String query) {
        String name = group(query, "name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
        String parent = group(query, "'([^']*)'\\s+in\\s+parents");
        boolean folders = query.contains("mimeType='" + FOLDER + "'");
        // With no "in parents" term Drive searches files in every folder, but this stub lists only
        // the top level of the account's folder, and it ignores any query terms other than name,
        // the folder mimeType and parents.
        String dir = parent == null ? "" : CloudStandIn.name(parent);
        JSONArray files = new JSONArray();
        String[] names = new File(root, dir).list();
        for (String n : names == null ? new String[0] : names) {
            String rel = dir.isEmpty() ? n : dir + "/" + n;
            boolean isFolder = new File(root, rel).isDirectory();
            if ((name == null || name.replaceAll("\\\\(.)", "$1").equals(n)) && (!folders || isFolder))
                files.put(file(rel, isFolder ? FOLDER : "text/csv"));
        }
        return files;
    }

    private static String group(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static JSONObject file(String rel, String mimeType) {
        return new JSONObject().put("id", CloudStandIn.id(rel)).put("name", rel.substring(rel.lastIndexOf('/') + 1)).put("mimeType", mimeType);
    }

    private String[] client(String id) {
        return id == null ? null : standIn.account("client", id, null);
    }

    private static JSONObject apiError(String message) {
        return new JSONObject().put("error", new JSONObject().put("code", 400).put("message", message));
    }

    private static JSONObject json(byte[] body) {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }
}
