package com.dalvitor.sync.httpserver;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps a copy of every byte read, so input that turns out not to be HTTP can be handed on whole.
 */
public class InputStreamWithCapture extends FilterInputStream {

	private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	public InputStreamWithCapture(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b != -1) {
			captured.write(b);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0) {
			captured.write(b, off, n);
		}
		return n;
	}

	/**
	 * Reads the rest of the stream up to its end and returns every byte, the ones read before
	 * included.
	 */
	public ByteArrayOutputStream consume() throws IOException {
		in.transferTo(captured);
		return captured;
	}
}
