/*
 * Copies bytes from an input stream to an output stream through one buffer, stopping after a given
 * count or, when the count is negative, only at end of stream.
 */
package com.belsanex.cn.ganga.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {
	public static void copy(InputStream in, long length, OutputStream out, int bufferSize, Object progress) throws IOException {
		byte[] buffer = new byte[bufferSize];
		while (length != 0) {
			int read = in.read(buffer, 0, length < 0 || length > bufferSize ? bufferSize : (int) length);
			if (read == -1) break;
			out.write(buffer, 0, read);
			// A negative length is never reduced, so in that mode the loop ends only when read
			// returns -1.
			if (length > 0) length -= read;
		}
	}
}
