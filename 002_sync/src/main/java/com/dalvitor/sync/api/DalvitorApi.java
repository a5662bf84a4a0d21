package com.dalvitor.sync.api;

import com.dalvitor.sync.config.AppConfigs;

import java.io.File;
import java.nio.file.Files;

import juno.concurrent.AsyncTask;
import juno.http.HttpRequest;
import juno.http.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the vendor's own cloud (destination CLOUD). Every answer is the server's JSON object, read as it
 * is by the callers, including the error answers.
 */
public class DalvitorApi {

    private static final DalvitorApi INSTANCE = new DalvitorApi();

    public static DalvitorApi getInstance() {
        return INSTANCE;
    }

    /** Checks a token pair: "message" is true when they are linked, "result" is the text to show. */
    public AsyncTask<JSONObject> isValidTokens(String idToken, String secretToken) {
        return post("/sync/validate-tokens", Http.json(new JSONObject().put("idToken", idToken).put("secretToken", secretToken)));
    }

    /** Checksum of the last accepted upload of fileName ("hash"), "response" and "isProcessing". */
    public AsyncTask<JSONObject> getHash(String fileName, String idToken, String secretToken) {
        return post("/sync/hash", Http.json(new JSONObject().put("fileName", fileName).put("idToken", idToken).put("secretToken", secretToken)));
    }

    /** Sends the XLSX with its column headers and checksum; "status" is "success" when it is accepted. */
    public AsyncTask<JSONObject> upload(File xlsxFile, String fileName, String[] columnHeaders, String checksum, String idToken, String secretToken) {
        return new AsyncTask<>(() -> {
            RequestBody body = new Http.Multipart()
                    .part("Content-Disposition: form-data; name=\"file\"; filename=\"" + xlsxFile.getName() + "\"\r\n"
                            + "Content-Type: application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Files.readAllBytes(xlsxFile.toPath()))
                    .field("fileName", fileName)
                    .field("headers", new JSONArray(columnHeaders).toString())
                    .field("hash", checksum)
                    .field("idToken", idToken)
                    .field("secretToken", secretToken)
                    .build("form-data");
            return Http.send(new HttpRequest("POST", AppConfigs.URL_API_CLOUD + "/sync/upload").setBody(body), true);
        });
    }

    private AsyncTask<JSONObject> post(String path, RequestBody body) {
        return new AsyncTask<>(() -> Http.send(new HttpRequest("POST", AppConfigs.URL_API_CLOUD + path).setBody(body), true));
    }
}
