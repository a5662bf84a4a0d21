// Stand-in for the SMP cloud file API (destination SMP_CLOUD): login, search, delete and create of CSV files.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /smp/login {email, password} -> {token}; with "Authorization: Bearer token": GET /smp/files?name=,
 * DELETE /smp/files/id, POST /smp/files?name= (body = file content). Files are kept as data/smp/email/name; a
 * name that exists already is refused, so a file is replaced by delete then create.
 */
class SmpCloud implements HttpHandler {

    private final CloudStandIn standIn;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    SmpCloud(CloudStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/smp".length());
        String method = ex.getRequestMethod();
        byte[] body = CloudStandIn.body(ex);
        if (path.equals("/login") && method.equals("POST")) {
            JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (standIn.account("smp", req.optString("email"), req.optString("password")) == null) {
                CloudStandIn.reply(ex, 401, new JSONObject().put("message", "Invalid email or password"));
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, req.getString("email"));
            CloudStandIn.reply(ex, 200, new JSONObject().put("token", token));
            return;
        }
        String token = CloudStandIn.bearer(ex);
        String email = token == null ? null : sessions.get(token);
        if (email == null) {
            CloudStandIn.reply(ex, 401, new JSONObject().put("message", "Not signed in"));
            return;
        }
        File folder = new File(new File(standIn.dataDir, "smp"), email);
        String name = CloudStandIn.form(ex.getRequestURI().getRawQuery()).get("name");
        if (path.equals("/files") && method.equals("GET")) {
            JSONArray files = new JSONArray();
            String[] names = folder.list();
            for (String n : names == null ? new String[0] : names) {
                if (name == null || name.equals(n))
                    files.put(file(n));
            }
            CloudStandIn.reply(ex, 200, new JSONObject().put("files", files));
        } else if (path.equals("/files") && method.equals("POST")) {
            if (new File(folder, name).exists()) {
                CloudStandIn.reply(ex, 409, new JSONObject().put("message", "A file named " + name + " exists already"));
            } else {
                folder.mkdirs();
                Files.write(new File(folder, name).toPath(), body);
                CloudStandIn.reply(ex, 200, file(name));
            }
        } else if (path.startsWith("/files/") && method.equals("DELETE")) {
            if (new File(folder, CloudStandIn.name(path.substring("/files/".length()))).delete())
                CloudStandIn.reply(ex, 200, new JSONObject().put("deleted", true));
            else
                CloudStandIn.reply(ex, 404, new JSONObject().put("message", "File not found"));
        } else {
            CloudStandIn.reply(ex, 404, new JSONObject().put("message", "Not found: " + method + " " + path));
        }
    }

    private static JSONObject file(String name) {
        return new JSONObject().put("id", CloudStandIn.id(name)).put("name", name);
    }
}
