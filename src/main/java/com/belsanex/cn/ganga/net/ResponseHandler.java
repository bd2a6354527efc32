/*
 * Two-step contract for a request target: applyRequest adjusts the connection before it is sent,
 * then handleResponse consumes the reply.
 */
package com.belsanex.cn.ganga.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

interface ResponseHandler {
	void applyRequest(HttpURLConnection connection, RequestConfig config, URL url) throws IOException;

	void handleResponse(HttpURLConnection connection) throws IOException;
}
