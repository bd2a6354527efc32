/*
 * Makes an output stream the target of a download. Nothing is added to the request, and the whole
 * response body is copied into the stream. The stream is closed afterwards only when the close
 * flag is set.
 */
package com.belsanex.cn.ganga.net;

import com.belsanex.cn.ganga.io.IoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class StreamBodySource implements ResponseHandler {
	private final OutputStream stream;
	private final boolean close;

	StreamBodySource(OutputStream stream, boolean close) {
		this.stream = stream;
		this.close = close;
	}

	@Override
	public void applyRequest(HttpURLConnection connection, RequestConfig config, URL url) {
	}

	@Override
	public void handleResponse(HttpURLConnection connection) throws IOException {
		IoUtils.copy(connection.getInputStream(), -1, stream, 4096, null);
		if (close) stream.close();
	}
}
