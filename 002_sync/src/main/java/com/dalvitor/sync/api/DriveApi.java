/*
 * Uploads a CSV file into a named Google Drive folder, using the bearer token from the profile's
 * OAuthApi. uploadCsvFile drives the flow. It looks the folder up by query and creates it if none
 * is found. Then it either overwrites the content of the same-named file in that folder or creates
 * a new file there. Each upload fetches the token once, and every find and send call reuses it.
 */
package com.dalvitor.sync.api;

import com.dalvitor.sync.config.AppConfigs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import juno.http.HttpRequest;
import juno.http.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The few Google Drive v3 calls a DRIVE upload needs, made with the profile's OAuthApi credential.
 */
public class DriveApi {

    /**
     * Drive's folder MIME type. It is used both in the folder search query and in the metadata
     * when a folder is created.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final OAuthApi auth;

    public DriveApi(OAuthApi auth) {
        this.auth = auth;
    }

    /**
     * Finds or creates the folder, then replaces the file of that name in it, or creates it. ".csv" is added to
     * the name unless it ends with it.
     */
    public DriveFile uploadCsvFile(String folderName, String fileName, File csvFile) throws IOException {
        // The check ignores case, so "x.CSV" is kept as is and "report" becomes "report.csv".
        String name = fileName.toLowerCase().endsWith(".csv") ? fileName : fileName + ".csv";
        String token = auth.getAccessToken();

        // The folder search is not limited to any parent, so a folder of that name anywhere in the
        // drive matches. The first one in the answer is used.
        DriveFile folder = find(token, "name='" + quote(folderName) + "' and mimeType='" + FOLDER + "' and trashed=false");
        if (folder == null)
            folder = new DriveFile(send(token, "POST", "/drive/v3/files", Http.json(new JSONObject().put("name", folderName).put("mimeType", FOLDER))));

        // This search is limited to the folder's id, so a file of the same name in another folder
        // is not replaced.
        DriveFile file = find(token, "name='" + quote(name) + "' and '" + folder.id + "' in parents and trashed=false");
        if (file != null)
            return new DriveFile(send(token, "PATCH", "/upload/drive/v3/files/" + file.id + "?uploadType=media", RequestBody.create("text/csv", csvFile)));

        // A new file is sent as multipart/related. The first part is the JSON metadata with the
        // name and parent folder, and the second part is the CSV bytes.
        RequestBody body = new Http.Multipart()
                .part("Content-Type: application/json; charset=UTF-8",
                        new JSONObject().put("name", name).put("parents", new JSONArray().put(folder.id)).toString().getBytes(StandardCharsets.UTF_8))
                .part("Content-Type: text/csv", Files.readAllBytes(csvFile.toPath()))
                .build("related");
        return new DriveFile(send(token, "POST", "/upload/drive/v3/files?uploadType=multipart", body));
    }

    private DriveFile find(String token, String query) throws IOException {
        // Asking only for id and name keeps the answer small. Both keys are still present for the
        // DriveFile constructor.
        JSONArray files = send(token, "GET", "/drive/v3/files?fields=" + Http.encode("files(id,name)") + "&q=" + Http.encode(query), null).getJSONArray("files");
        return files.isEmpty() ? null : new DriveFile(files.getJSONObject(0));
    }

    private static JSONObject send(String token, String method, String path, RequestBody body) throws IOException {
        // errorsInBody is false, so any error status throws an IOException carrying the server's
        // message.
        return Http.send(new HttpRequest(method, AppConfigs.URL_API_DRIVE + path).addHeader("Authorization", "Bearer " + token).setBody(body), false);
    }

    private static String quote(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** A Drive file as the API answers it. */
    public static class DriveFile {
        private final String id;
        private final String name;

        DriveFile(JSONObject json) {
            this.id = json.getString("id");
            this.name = json.getString("name");
        }

        public String getName() {
            return name;
        }
    }
}
