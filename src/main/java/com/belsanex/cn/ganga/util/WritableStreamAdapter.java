/*
 * Turns a StreamWritable into an OutputStream by passing every write on to its append.
 */
package com.belsanex.cn.ganga.util;

import java.io.IOException;
import java.io.OutputStream;

public class WritableStreamAdapter extends OutputStream {
	private final StreamWritable writable;

	public WritableStreamAdapter(StreamWritable writable) {
		this.writable = writable;
	}

	@Override
	public void write(int b) throws IOException {
		// Wraps the single byte in a one-element array so that both write paths reach append.
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		writable.append(b, off, len);
	}
}
