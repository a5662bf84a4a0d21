/*
 * Holds one section of a multipart body as its headers plus raw bytes, and splits a whole body
 * into such sections. parseParts loads the body into memory and finds each boundary line with a
 * plain byte search. It cuts the header block at the first blank line and keeps the bytes up to
 * the next delimiter as content. Content is decoded only when one of the contentAs methods asks
 * for it.
 */
package com.dalvitor.sync.httpserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import juno.http.Headers;

/**
 * One part of a multipart/form-data body: its headers and its content.
 */
public class Part {

	public final Headers headers;

	private final byte[] content;

	public Part(Headers headers, byte[] content) {
		this.headers = headers;
		this.content = content;
	}

	/**
	 * Reads the body to its end (without closing the stream) and splits it on "--boundary" lines.
	 * A quoted boundary is unquoted.
	 */
	public static List<Part> parseParts(InputStream content, String boundary) throws IOException {
		boundary = boundary.trim();
		if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] body = content.readAllBytes();
		// ISO-8859-1 turns each char into exactly one byte, so the boundary's bytes match the body
		// byte for byte.
		byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// The delimiter includes the CRLF that comes before it, so that CRLF is not kept as the
		// end of the previous part's content.
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		int pos = indexOf(body, dash, 0);
		while (pos != -1) {
			int after = pos + dash.length;
			// "--boundary--" closes the body
			if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
				break;
			}
			// For boundary "abc" and body "--abc\r\nName: x\r\n\r\nhi\r\n--abc--": after = 5 and
			// lineEnd = 5. The header text "Name: x" runs up to headerEnd = 14, the content is
			// "hi", and the loop then stops on "--abc--".
			int lineEnd = indexOf(body, CRLF, after);
			int next = lineEnd == -1 ? -1 : indexOf(body, delimiter, lineEnd + 2);
			if (next == -1) {
				break;
			}
			// A part without headers has its blank line right after the delimiter line.
			int headerEnd = indexOf(body, CRLF_CRLF, lineEnd);
			// With no blank line before the next delimiter, the whole block is read as headers.
			// The min below then gives empty content.
			if (headerEnd == -1 || headerEnd + 4 > next) {
				headerEnd = next - 4;
			}
			Headers headers = new Headers();
			// For a part with no headers, headerEnd equals lineEnd, so the length would be -2;
			// Math.max makes it 0.
			for (String line : new String(body, lineEnd + 2, Math.max(0, headerEnd - lineEnd - 2), StandardCharsets.UTF_8).split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
			parts.add(new Part(headers, Arrays.copyOfRange(body, Math.min(headerEnd + 4, next), next)));
			// Skips the CRLF of the delimiter, so pos lands on the next "--boundary".
			pos = next + 2;
		}
		return parts;
	}

	private static final byte[] CRLF = {'\r', '\n'};

	private static final byte[] CRLF_CRLF = {'\r', '\n', '\r', '\n'};

	/**
	 * A naive O(n*m) search. It returns -1 when the pattern is longer than the data, because the
	 * loop then never runs.
	 */
	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	public String contentAsString() {
		return new String(content, StandardCharsets.UTF_8);
	}

	public String contentAsString(String charset) throws UnsupportedEncodingException {
		return new String(content, charset.trim());
	}

	public byte[] contentAsBytes() {
		// The stored array itself is returned, so changes to it show in every later read of this
		// part.
		return content;
	}

	public InputStream contentAsInputStream() {
		return new ByteArrayInputStream(content);
	}
}
