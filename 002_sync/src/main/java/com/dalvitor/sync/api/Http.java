package com.dalvitor.sync.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import juno.http.HttpRequest;
import juno.http.HttpResponse;
import juno.http.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the API clients share: sending a request and reading its JSON answer, and building bodies.
 */
final class Http {

    private Http() {
    }

    /**
     * Sends the request and reads the JSON object it answers (an empty answer counts as {}). An error status
     * throws, with the server's message, unless errorsInBody says the callers read errors from the answer
     * itself. An answer that is not a JSON object always throws.
     */
    static JSONObject send(HttpRequest request, boolean errorsInBody) throws IOException {
        try (HttpResponse response = request.send()) {
            String text = response.readString();
            JSONObject json = null;
            try {
                json = new JSONObject(text.isBlank() ? "{}" : text);
            } catch (JSONException notJson) {
                // reported below with the raw text
            }
            if (json != null && (errorsInBody || response.isSuccessful()))
                return json;
            String message = json == null ? text : json.optString("message", json.optString("error_description", text));
            throw new IOException("HTTP " + response.getCode() + (message.isBlank() ? "" : ": " + message));
        }
    }

    static RequestBody json(JSONObject json) {
        return RequestBody.create("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Builds a multipart body ("form-data" or "related") part by part. */
    static final class Multipart {
        private final String boundary = "----" + UUID.randomUUID();
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Multipart part(String headers, byte[] content) {
            out.writeBytes(("--" + boundary + "\r\n" + headers + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.writeBytes(content);
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
            return this;
        }

        Multipart field(String name, String value) {
            return part("Content-Disposition: form-data; name=\"" + name + "\"", value.getBytes(StandardCharsets.UTF_8));
        }

        RequestBody build(String subtype) {
            out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return RequestBody.create("multipart/" + subtype + "; boundary=" + boundary, out.toByteArray());
        }
    }
}
