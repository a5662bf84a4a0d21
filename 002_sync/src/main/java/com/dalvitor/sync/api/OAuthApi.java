/*
 * Keeps one profile's Google OAuth credential as a JSON file holding refresh_token, access_token,
 * expires_at and email. authorize runs the authorization-code flow through a temporary loopback
 * HTTP server, then saves the result. getAccessToken reuses the stored access token while it is
 * fresh; otherwise it refreshes it and writes the file back. Whether a profile is authorized
 * depends only on whether that file exists, so signOut just deletes it.
 */
package com.dalvitor.sync.api;

import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.httpserver.HttpRequestIO;
import com.dalvitor.sync.utils.Sys;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import juno.http.HttpRequest;
import juno.http.RequestBody;

import org.json.JSONObject;

/**
 * The Google credential of one sync profile, kept in AppConfigs.PATH_CREDENTIALS as "<userId>.json". The
 * interactive sign-in (browser plus a loopback receiver) is only started by authorize(); uploads only refresh
 * the access token and throw when there is no credential.
 */
public class OAuthApi {

    private static final String SCOPE = "https://www.googleapis.com/auth/drive.file";

    private final String userId;
    private final File file;

    public OAuthApi(String userId) {
        this.userId = userId;
        // The same userId always maps to the same file, so a new sign-in replaces the profile's
        // earlier credential.
        this.file = new File(AppConfigs.PATH_CREDENTIALS, userId + ".json");
    }

    public boolean isAuthorized() {
        // Only the file's existence is checked; its contents are not validated.
        return file.isFile();
    }

    /** E-mail of the signed-in Google account, or null. */
    public String getAccountEmail() {
        try {
            // A missing "email" key gives null, and a read failure also gives null instead of
            // throwing.
            return isAuthorized() ? load().optString("email", null) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void authorize() throws IOException {
        authorize(Sys::openUrlException);
    }

    /**
     * Opens the consent page with the given browser and waits (at most 3 minutes) for Google to redirect it to
     * a receiver on this machine, then trades the code for tokens and stores them.
     */
    public void authorize(Consumer<String> browser) throws IOException {
        CompletableFuture<Map<String, String>> reply = new CompletableFuture<>();
        // Port 0 lets the system pick a free port. Binding to the loopback address keeps the
        // receiver local to this machine.
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request gets the same page. Only a request carrying code or error completes the
        // future, so other requests do not end the wait. The first completion wins, and later ones
        // are ignored.
        receiver.createContext("/", exchange -> {
            String raw = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = raw == null ? Map.of() : new HttpRequestIO().addParams(raw).params;
            byte[] page = "<html><body>Dalvitor Sync: sign-in finished, you can close this window.</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            if (params.containsKey("code") || params.containsKey("error"))
                reply.complete(params);
        });
        receiver.start();
        try {
            // The redirect URI is built from the port actually bound. The token exchange below
            // must send exactly the same value.
            String redirectUri = "http://127.0.0.1:" + receiver.getAddress().getPort();
            // A random state value goes out with the consent link and must come back unchanged in
            // the redirect.
            String state = UUID.randomUUID().toString();
            browser.accept(AppConfigs.URL_API_SIGNIN + "/o/oauth2/v2/auth?client_id=" + Http.encode(AppConfigs.GOOGLE_CLIENT_ID)
                    + "&redirect_uri=" + Http.encode(redirectUri) + "&response_type=code&scope=" + Http.encode(SCOPE)
                    + "&access_type=offline&prompt=consent&state=" + state);
            // After 3 minutes this throws a TimeoutException, which is wrapped below as "Google
            // sign-in was not completed".
            Map<String, String> params = reply.get(3, TimeUnit.MINUTES);
            // A wrong state or a missing code fails the sign-in. Google's error text is shown when
            // the redirect carries one.
            if (!state.equals(params.get("state")) || !params.containsKey("code"))
                throw new IOException("Google sign-in failed: " + params.getOrDefault("error", "invalid answer"));

            JSONObject token = requestToken("grant_type=authorization_code&code=" + Http.encode(params.get("code"))
                    + "&redirect_uri=" + Http.encode(redirectUri));
            // getString throws when the answer has no refresh_token. That JSONException is wrapped
            // into an IOException by the catch below.
            JSONObject credential = new JSONObject().put("refresh_token", token.getString("refresh_token"));
            keepAccessToken(credential, token);
            // The account e-mail is looked up with the access token just obtained. It is saved
            // only for display.
            JSONObject about = Http.send(new HttpRequest("GET", AppConfigs.URL_API_DRIVE + "/drive/v3/about?fields=" + Http.encode("user(emailAddress)"))
                    .addHeader("Authorization", "Bearer " + credential.getString("access_token")), false);
            credential.put("email", about.getJSONObject("user").optString("emailAddress"));
            save(credential);
        } catch (IOException e) {
            // An IOException is rethrown unchanged so its message reaches the caller. Every other
            // exception is wrapped.
            throw e;
        } catch (Exception e) {
            throw new IOException("Google sign-in was not completed", e);
        } finally {
            // The receiver is stopped on success, failure and timeout alike.
            receiver.stop(0);
        }
    }

    public void signOut() {
        // Only the local file is removed, and the result of delete is ignored.
        file.delete();
    }

    /** A valid access token, refreshed when it is about to expire. Never opens a browser. */
    String getAccessToken() throws IOException {
        if (!isAuthorized())
            throw new IOException("Google Drive not authorized for profile " + userId);
        JSONObject credential = load();
        // A stored token is reused only while more than 60,000 ms remain. With expires_at at now
        // plus 30 seconds, it is refreshed.
        if (credential.has("access_token") && credential.optLong("expires_at") > System.currentTimeMillis() + 60_000)
            return credential.getString("access_token");
        // Only access_token and expires_at are replaced, so the stored refresh_token and email
        // stay as they were.
        keepAccessToken(credential, requestToken("grant_type=refresh_token&refresh_token=" + Http.encode(credential.getString("refresh_token"))));
        save(credential);
        return credential.getString("access_token");
    }

    private static JSONObject requestToken(String form) throws IOException {
        // Every token request, for both the code exchange and refresh, carries the client id and
        // secret.
        form += "&client_id=" + Http.encode(AppConfigs.GOOGLE_CLIENT_ID) + "&client_secret=" + Http.encode(AppConfigs.GOOGLE_CLIENT_SECRET);
        return Http.send(new HttpRequest("POST", AppConfigs.URL_API_TOKEN + "/token")
                .setBody(RequestBody.create("application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8))), false);
    }

    private static void keepAccessToken(JSONObject credential, JSONObject token) {
        credential.put("access_token", token.getString("access_token"));
        // expires_in is in seconds and defaults to 3600. An answer of 3599 gives expires_at = now
        // + 3,599,000 ms.
        credential.put("expires_at", System.currentTimeMillis() + token.optLong("expires_in", 3600) * 1000);
    }

    private JSONObject load() throws IOException {
        return new JSONObject(Files.readString(file.toPath()));
    }

    private void save(JSONObject credential) throws IOException {
        file.getParentFile().mkdirs();
        // toString(1) writes the JSON indented by one space.
        Files.writeString(file.toPath(), credential.toString(1));
    }
}
