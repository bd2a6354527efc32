/*
 * An output stream that writes into a fixed ByteBuffer. Writing past the remaining space makes put
 * throw BufferOverflowException.
 */
package com.belsanex.cn.ganga.util;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferSource extends OutputStream {
	private final ByteBuffer buffer;

	public ByteBufferSource(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void write(int b) {
		buffer.put((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		buffer.put(b, off, len);
	}
}
