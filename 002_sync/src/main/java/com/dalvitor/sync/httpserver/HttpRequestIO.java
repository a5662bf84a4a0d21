/*
 * Parses one HTTP/1.x request from a stream into public fields: request-line parts, headers,
 * parameters, uploaded parts and raw text. parseRequest drives the order: request line, headers up
 * to the blank line, then the body when Content-Length is positive. The body parser chosen by
 * Content-Type fills params, files or data and records bodyType. Query parameters and form fields
 * share the one params map. extractSocketMetadata is separate and fills the address fields from a
 * socket.
 */
package com.dalvitor.sync.httpserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import juno.http.Headers;
import juno.io.IOUtils;
import juno.util.Strings;

import org.apache.commons.io.input.BoundedInputStream;

public class HttpRequestIO {

	public enum BodyType {
		NONE,
		FORM_URLENCODED,
		MULTIPART,
		RAW
	}

	/**
	 * A fresh random UUID per request object, echoed by HttpResponseIO.json(request).
	 */
	public final String id = UUID.randomUUID().toString();

	public String remoteAddress;

	public int remotePort;

	public String localAddress;

	public int localPort;

	public String requestLine;

	public String method;

	public String uri;

	public String version;

	public final Headers headers = new Headers();

	public Map<String, String> params = new LinkedHashMap<>();

	public Map<String, Part> files = new LinkedHashMap<>();

	public String data;

	public BodyType bodyType = BodyType.NONE;

	public void extractSocketMetadata(Socket socket) {

		// Extract the remote address and port
		InetSocketAddress iRemoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
		// The address is null on an unconnected socket, leaving these fields at their defaults.
		if (iRemoteAddress != null) {
			InetAddress addr = iRemoteAddress.getAddress();
			remoteAddress = addr.getHostAddress();
			remotePort = iRemoteAddress.getPort();
		}

		// Extract the local address and port
		InetSocketAddress iLocalAddress = (InetSocketAddress) socket.getLocalSocketAddress();
		if (iLocalAddress != null) {
			InetAddress addr = iLocalAddress.getAddress();
			localAddress = addr.getHostAddress();
			localPort = iLocalAddress.getPort();
		}
	}

	public boolean parseRequest(InputStream in) throws IOException {

		DataInputStream dis = new DataInputStream(in);

		String firstLine = dis.readLine();

		if (firstLine == null) {
			// Nothing to parse
			return false;
		}

		// Lines not ending in HTTP/1.0 or HTTP/1.1 are refused before any field is set.
		if (!firstLine.endsWith("HTTP/1.1") &&
				!firstLine.endsWith("HTTP/1.0")) {
			return false;
		}

		parseRequestLine(firstLine);
		parseHeaders(dis);

		long contentLength = headers.getContentLength();

		if (contentLength > 0) {
			// The body is read from the original stream after the header lines; the bounded
			// wrapper stops after Content-Length bytes so reading ends with the body.
			parseRequestBody(new BoundedInputStream(in, contentLength));
		}

		return true;
	}

	public HttpRequestIO addParams(String input) {

		// Example: "a=1&b=x%3Dy&c" gives a=1, b=x=y and c with an empty value; the limit of 2
		// keeps later '=' in the value, and a repeated name overwrites the earlier value.
		String[] nameAndValues = input.split("&");

		for (String nameAndValue : nameAndValues) {

			String[] split = nameAndValue.split("=", 2);

			// URLDecoder.decode without a charset uses the platform default and turns '+' into a
			// space.
			params.put(
				URLDecoder.decode(split[0]),
				split.length > 1 ? URLDecoder.decode(split[1]) : ""
			);
		}

		return this;
	}

	public HttpRequestIO setParams(String input) {
		// Clearing first means a query string replaces earlier params, while form bodies call
		// addParams and so merge with them.
		params.clear();
		addParams(input);
		return this;
	}

	public HttpRequestIO setMethod(String line) {

		if (Strings.isEmpty(line)) {
			return this;
		}

		method = line.toUpperCase();

		return this;
	}

	public HttpRequestIO setUri(String line) {

		if (Strings.isEmpty(line)) {
			return this;
		}

		int i = line.indexOf('?');

		// A '?' at index 0 is not taken as a separator, so the whole line becomes the uri.
		if (i > 0) {
			uri = line.substring(0, i);
			setParams(line.substring(i + 1, line.length()));
		} else {
			uri = line;
		}

		return this;
	}

	public HttpRequestIO parseRequestLine(String line) {

		if (Strings.isEmpty(line)) {
			return this;
		}

		requestLine = line;

		int first = line.indexOf(" ");

		if (first > 0) {
			setMethod(line.substring(0, first));
		}

		// Example: "GET /a?b=1 HTTP/1.1" has its first space at 3 and " HTTP/" at 10, giving
		// method GET, uri /a with param b=1, and version 1.1 from index 16.
		int last = line.lastIndexOf(" HTTP/");

		if (last > 0) {
			setUri(line.substring(first + 1, last));
			version = line.substring(last + 6, line.length());
		}

		return this;
	}

	public HttpRequestIO parseHeaders(DataInputStream dis) throws IOException {

		String line = dis.readLine();

		while (line != null && !line.isEmpty()) {

			// Rejoining the pieces from index 2 keeps colons inside values, so "Host: a: b" stores
			// "a: b"; a line without ": " throws.
			String[] items = line.split(": ");

			if (items.length == 1) {
				throw new IOException("No key value pair in \n\t" + line);
			}

			String value = items[1];

			for (int i = 2; i < items.length; i++) {
				value += ": " + items[i];
			}

			headers.add(items[0], value);

			line = dis.readLine();
		}

		return this;
	}

	public boolean hasBody() {
		if (Strings.isEmpty(method)) {
			return false;
		}
		return method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
	}

	public void parseRequestBody(InputStream content) throws IOException {

		if (!hasBody()) {
			return;
		}

		String contentType = headers.getContentType();

		// Without a Content-Type the body is left unread and bodyType stays NONE.
		if (Strings.isEmpty(contentType)) {
			return;
		}

		if (contentType.startsWith("application/x-www-form-urlencoded")) {
			parseFormUrlEncoded(content, contentType);
		} else if (contentType.startsWith("multipart/form-data")) {
			parseMultipart(content, contentType);
		} else {
			parseRawData(content, contentType);
		}
	}

	public void parseFormUrlEncoded(InputStream content, String contentType) throws IOException {

		// For "application/x-www-form-urlencoded; charset=UTF-8" this yields UTF-8; without a
		// charset parameter the one-argument read is used.
		String charset = subStr(contentType, "charset=", ";");

		if (charset != null) {
			addParams(IOUtils.readString(content, charset));
		} else {
			addParams(IOUtils.readString(content));
		}

		bodyType = BodyType.FORM_URLENCODED;
	}

	public void parseRawData(InputStream content, String contentType) throws IOException {

		String charset = subStr(contentType, "charset=", ";");

		if (charset != null) {
			data = IOUtils.readString(content, charset);
		} else {
			data = IOUtils.readString(content);
		}

		bodyType = BodyType.RAW;
	}

	public void parseMultipart(InputStream content, String contentType) throws IOException {

		String boundary = subStr(contentType, "boundary=", ";");

		if (boundary != null) {

			List<Part> list = Part.parseParts(content, boundary);

			for (Part part: list) {

				String disposition = part.headers.getContentDisposition();
				// Parts without a Content-Type count as text/plain; a type containing text/
				// becomes a string param, anything else is kept as a file Part under its form
				// name.
				String type = part.headers.getValue("Content-Type", "text/plain");
				String name = subStr(disposition, "name=\"", "\"");

				if (type.contains("text/")) {

					String charset = subStr(type, "charset=", ";");

					if (charset != null) {
						params.put(name, part.contentAsString(charset));
					} else {
						params.put(name, part.contentAsString());
					}
				} else {
					files.put(name, part);
				}
			}
		}

		// Set even when no boundary is found and nothing was parsed.
		bodyType = BodyType.MULTIPART;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append(method).append(" ").append(uri).append("\n");
		sb.append("Params: ").append(params).append("\n");
		sb.append("Files: ").append(files).append("\n");
		sb.append("Data: ").append(data).append("\n");

		sb.append(headers);
		sb.append("");

		return sb.toString();
	}

	/**
	 * Returns the text after the first start up to the next end, or to the string's end when end
	 * is absent, and null when start is absent; ("a; charset=utf-8", "charset=", ";") gives utf-8.
	 */
	public static String subStr(String str, String start, String end) {

		int beginIndex = str.indexOf(start);

		if (beginIndex == -1) {
			return null;
		}

		beginIndex += start.length();

		int endIndex = str.indexOf(end, beginIndex);

		if (endIndex == -1) {
			endIndex = str.length();
		}

		return str.substring(beginIndex, endIndex);
	}
}
