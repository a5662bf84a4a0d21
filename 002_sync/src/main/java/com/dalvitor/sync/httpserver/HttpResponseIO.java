/*
 * Builds an HTTP response from a status code, a header list and a string body, then serializes it
 * to a stream. The status text is fixed at construction from the code. Every content helper
 * funnels into setContent, which stores the body and adds Content-Length; the JSON, text, HTML,
 * stream and resource helpers differ only in how they obtain the string and which Content-Type
 * they declare. The static factories build escaped HTML error pages. writeTo emits the status
 * line, headers, a blank line and the body.
 */
package com.dalvitor.sync.httpserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import juno.http.Headers;
import juno.io.IOUtils;
import juno.util.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseIO {

	public final int code;

	public final String status;

	public final Headers headers;

	/**
	 * Null until setContent is called; while null, neither writeTo nor toString emits a body.
	 */
	public String result;

	public HttpResponseIO(int code, Headers headers) {
		this.code = code;
		this.status = getStatusMessage(code);
		this.headers = headers;
	}

	public HttpResponseIO(int code) {
		this(code, new Headers());
	}

	public HttpResponseIO setContent(String data) {

		result = data;

		// Counts UTF-8 bytes, not chars: "é" is one char but two bytes, so Content-Length is 2.
		header("Content-Length", result.getBytes(StandardCharsets.UTF_8).length);

		return this;
	}

	public HttpResponseIO setContent(String data, String contentType) {

		setContent(data);

		header("Content-Type", contentType);

		return this;
	}

	public HttpResponseIO json(JSONObject json) throws JSONException {
		// toString(1) pretty-prints with a one-space indent.
		return setContent(json.toString(1), "application/json; charset=UTF-8");
	}

	public HttpResponseIO json(Map json) throws JSONException {
		return json(new JSONObject(json));
	}

	public HttpResponseIO json(JSONArray json) throws JSONException {
		return setContent(json.toString(1), "application/json; charset=UTF-8");
	}

	/**
	 * Echoes the parsed request as JSON; org.json drops keys whose value is null, such as data
	 * when the request had no raw body.
	 */
	public HttpResponseIO json(HttpRequestIO request) throws JSONException {

		JSONObject json = new JSONObject();

		json.put("id", request.id);
		json.put("requestLine", request.requestLine);
		json.put("method", request.method);
		json.put("uri", request.uri);
		json.put("version", request.version);

		JSONObject h = new JSONObject();

		for (int i = 0; i < request.headers.size(); i++) {
			// Repeated header names collapse to the last value, since put replaces an existing
			// key.
			h.put(request.headers.getName(i), request.headers.getValue(i));
		}

		json.put("headers", h);
		json.put("params", request.params);
		json.put("files", request.files);
		json.put("data", request.data);

		JSONObject socket = new JSONObject();
		socket.put("remoteAddress", request.remoteAddress);
		socket.put("remotePort", request.remotePort);
		socket.put("localAddress", request.localAddress);
		socket.put("localPort", request.localPort);

		json.put("socket", socket);

		return json(json);
	}

	public HttpResponseIO text(String text) {
		return setContent(text, "text/plain; charset=UTF-8");
	}

	public HttpResponseIO html(String html) {
		return setContent(html, "text/html; charset=UTF-8");
	}

	public HttpResponseIO stream(InputStream res, String type) throws Exception {
		// The whole stream is read into memory as one string before being set as the body.
		String data = IOUtils.readString(res);
		return setContent(data, type);
	}

	public HttpResponseIO stream(InputStream res) throws Exception {
		return stream(res, "text/html; charset=UTF-8");
	}

	public HttpResponseIO resource(String res, String type) throws Exception {
		// A name not on the system class path returns null here, so openStream then throws
		// NullPointerException.
		URL src = ClassLoader.getSystemResource(res);
		return stream(src.openStream(), type);
	}

	public HttpResponseIO resource(String res) throws Exception {
		return resource(res, "text/html; charset=UTF-8");
	}

	public HttpResponseIO header(String key, Object value) {
		// Calls value.toString(), so a null value throws NullPointerException.
		this.headers.add(key, value.toString());
		return this;
	}

	public HttpResponseIO header(String header) {
		this.headers.add(header);
		return this;
	}

	/**
	 * Writes the string as UTF-8 bytes.
	 */
	public static void write(DataOutputStream out, String str) throws IOException {
		out.write(str.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeLine(DataOutputStream out, String str) throws IOException {
		out.write(str.getBytes(StandardCharsets.UTF_8));
		out.writeBytes("\n");
	}

	public static void writeLine(DataOutputStream out) throws IOException {
		out.writeBytes("\n");
	}

	public void writeTo(OutputStream out) throws IOException {

		DataOutputStream dos = new DataOutputStream(out);

		// Order matters: status line, headers, blank line, then body; the flush between them sends
		// the header block ahead of the body.
		writeLine(dos, "HTTP/1.1 " + code + " " + status);

		for (int i = 0; i < headers.size(); i++) {

			write(dos, headers.getName(i));
			write(dos, ": ");
			write(dos, headers.getValue(i));
			writeLine(dos);
		}

		out.flush();

		writeLine(dos);

		// A null or empty result writes no body line at all.
		if (Strings.isNotEmpty(result)) {
			writeLine(dos, result);
		}

		out.flush();
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("HTTP/1.1 ").append(code).append(" ").append(status).append("\n");

		for (int i = 0; i < headers.size(); i++) {
			sb.append(headers.getName(i));
			sb.append(": ");
			sb.append(headers.getValue(i));
			sb.append("\n");
		}

		sb.append("\n");

		if (Strings.isNotEmpty(result)) {
			sb.append(result);
		}

		return sb.toString();
	}

	public static HttpResponseIO internalError(String str) {
		// The message is escaped so its text cannot become HTML markup; a null message is rendered
		// as the word null.
		return new HttpResponseIO(500).html("<html><p>Server Error: " + escapeHtml(str) + "</p></html>");
	}

	public static HttpResponseIO notFound(String str) {
		return new HttpResponseIO(404).html("<html><p>Not Found: " + escapeHtml(str) + "</p></html>");
	}

	public static HttpResponseIO notFound() {
		return notFound("404");
	}

	public static HttpResponseIO forbidden(String message) {
		return new HttpResponseIO(403).html("<html><p>Forbidden: " + escapeHtml(message) + "</p></html>");
	}

	private static String escapeHtml(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		// Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String getStatusMessage(int code) {
        switch (code) {
            case 200:
                return "OK";
            case 201:
                return "Created";
            case 204:
                return "No Content";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 500:
                return "Internal Server Error";
            case 503:
                return "Service Unavailable";
            // Codes not listed, such as 302, get the text Unknown Status while the numeric code is
            // still sent.
            default:
                return "Unknown Status";
        }
    }
}
