/*
 * Makes a file the target of a download and resumes it. When the file already holds bytes, the
 * request asks only for the rest with a Range header. A 206 reply is appended to the file, and any
 * other reply overwrites it.
 */
package com.belsanex.cn.ganga.net;

import com.belsanex.cn.ganga.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class FileBodySource implements ResponseHandler {
	private final File file;

	FileBodySource(File file) {
		this.file = file;
	}

	@Override
	public void applyRequest(HttpURLConnection connection, RequestConfig config, URL url) {
		if (file.length() > 0) {
			// A 5-byte file sends "bytes=5-", asking for everything from offset 5 to the end.
			connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
		}
	}

	@Override
	public void handleResponse(HttpURLConnection connection) throws IOException {
		OutputStream os = new FileOutputStream(file, connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
		try {
			IoUtils.copy(connection.getInputStream(), -1, os, 4096, null);
		} finally {
			os.close();
		}
	}
}
