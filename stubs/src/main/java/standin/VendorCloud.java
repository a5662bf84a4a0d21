// Stand-in for the vendor's own cloud API (destination CLOUD): token check, checksum of the last upload, XLSX upload.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * POST /cloud/sync/validate-tokens, /cloud/sync/hash (JSON bodies) and /cloud/sync/upload (multipart); a bad token
 * pair is answered in the body (response "Error", status "error"), with HTTP 200. Uploads of
 * a token pair are kept as data/cloud/idToken/name.xlsx with the checksum sent beside it in name.xlsx.hash.
 */
class VendorCloud implements HttpHandler {

    private final CloudStandIn standIn;

    VendorCloud(CloudStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/cloud".length());
        byte[] body = CloudStandIn.body(ex);
        switch (path) {
            case "/sync/validate-tokens": {
                JSONObject req = json(body);
                boolean valid = valid(req.optString("idToken"), req.optString("secretToken"));
                CloudStandIn.reply(ex, 200, new JSONObject().put("message", valid).put("result", valid ? "Token vinculado" : "Token inválido"));
                break;
            }
            case "/sync/hash": {
                JSONObject req = json(body);
                String idToken = req.optString("idToken");
                if (!valid(idToken, req.optString("secretToken"))) {
                    CloudStandIn.reply(ex, 200, new JSONObject().put("response", "Error").put("message", "Invalid tokens"));
                    return;
                }
                File hash = new File(xlsx(idToken, req.optString("fileName")).getPath() + ".hash");
                CloudStandIn.reply(ex, 200, new JSONObject().put("response", "OK")
                        .put("hash", hash.isFile() ? Files.readString(hash.toPath()) : "")
                        .put("isProcessing", standIn.processing));
                break;
            }
            case "/sync/upload":
                upload(ex, body);
                break;
            default:
                CloudStandIn.reply(ex, 404, new JSONObject().put("message", "Not found: " + path));
        }
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        for (CloudStandIn.Part part : CloudStandIn.multipart(ex, body)) {
            if ("file".equals(part.name()))
                file = part.content;
            else if (part.name() != null)
                fields.put(part.name(), new String(part.content, StandardCharsets.UTF_8));
        }
        String idToken = fields.getOrDefault("idToken", "");
        if (!valid(idToken, fields.getOrDefault("secretToken", ""))) {
            CloudStandIn.reply(ex, 200, error("Invalid tokens", "Check the ID token and secret token of the profile"));
            return;
        }
        File target = xlsx(idToken, fields.get("fileName"));
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), file);
        Files.writeString(new File(target.getPath() + ".hash").toPath(), fields.get("hash"));
        CloudStandIn.reply(ex, 200, new JSONObject().put("status", "success"));
    }

    private boolean valid(String idToken, String secretToken) {
        return standIn.account("cloud", idToken, secretToken) != null;
    }

    private File xlsx(String idToken, String fileName) {
        return new File(new File(new File(standIn.dataDir, "cloud"), idToken), fileName.toLowerCase().endsWith(".xlsx") ? fileName : fileName + ".xlsx");
    }

    private static JSONObject error(String message, String message2) {
        return new JSONObject().put("status", "error").put("message", message).put("message2", message2);
    }

    private static JSONObject json(byte[] body) {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }
}
