/*
 * A sink that takes appended bytes, reports a size, and writes its contents out to a stream.
 */
package com.belsanex.cn.ganga.util;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWritable {
	void write(OutputStream os) throws IOException;

	int size();

	void append(byte[] data, int offset, int length) throws IOException;
}
