/*
 * Wraps the SMP cloud REST endpoints under AppConfigs.URL_API_SMP as AsyncTask jobs. login posts
 * the credentials as JSON and stores the returned token. search, delete and create all go through
 * the private send helper, which adds that token as a Bearer header. The enum singleton holds the
 * token as its only shared state, so login has to finish before the other calls can authenticate.
 */
package com.dalvitor.sync.api;

import com.dalvitor.sync.config.AppConfigs;

import java.io.IOException;

import juno.concurrent.AsyncTask;
import juno.http.HttpRequest;
import juno.http.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the SMP cloud (destination SMP_CLOUD). login keeps the session token for the calls after it; a
 * failed login throws.
 */
public enum SmpFileApi {
    INSTANCE;

    /**
     * Written by the login task and read by later tasks, possibly on other threads; volatile makes
     * each thread see the latest value.
     */
    private volatile String token;

    public AsyncTask<String> login(String email, String password) {
        return new AsyncTask<>(() -> {
            // Cleared first, so a login that throws leaves no earlier session token behind.
            token = null;
            JSONObject json = Http.send(new HttpRequest("POST", AppConfigs.URL_API_SMP + "/login")
                    .setBody(Http.json(new JSONObject().put("email", email).put("password", password))), false);
            token = json.getString("token");
            return token;
        });
    }

    /** The file with exactly this name, or null. */
    public AsyncTask<SmpFile> search(String fileName) {
        return new AsyncTask<>(() -> {
            // The name is URL-encoded into the query string; the response must hold a "files"
            // array or getJSONArray throws.
            JSONArray files = send(new HttpRequest("GET", AppConfigs.URL_API_SMP + "/files?name=" + Http.encode(fileName))).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                // Only an entry whose name equals fileName exactly counts; the first such entry
                // wins, and null is returned when none matches.
                if (fileName.equals(file.getString("name")))
                    return new SmpFile(file.getString("id"), file.getString("name"));
            }
            return null;
        });
    }

    public AsyncTask<Void> delete(String id) {
        return new AsyncTask<>(() -> {
            send(new HttpRequest("DELETE", AppConfigs.URL_API_SMP + "/files/" + Http.encode(id)));
            return null;
        });
    }

    public AsyncTask<SmpFile> create(String fileName, RequestBody body) {
        return new AsyncTask<>(() -> {
            JSONObject file = send(new HttpRequest("POST", AppConfigs.URL_API_SMP + "/files?name=" + Http.encode(fileName)).setBody(body));
            return new SmpFile(file.getString("id"), file.getString("name"));
        });
    }

    /**
     * Every authenticated call builds its header from whatever token is current at send time.
     */
    private JSONObject send(HttpRequest request) throws IOException {
        return Http.send(request.addHeader("Authorization", "Bearer " + token), false);
    }
}
