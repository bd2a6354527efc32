/*
 * Holds the settings for one request: the URL, a target that receives the body, an optional
 * callback with a handler for state changes, and headers. Any other options go in a string-keyed
 * map that is read back with get.
 */
package com.belsanex.cn.ganga.net;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class RequestConfig {
	public interface Callback {
		void onStateChange(Task task, TaskState state);
	}

	/**
	 * These are the keys for the options map. Values are stored as plain Objects, so whoever reads
	 * them must cast.
	 */
	public static final String MAX_RETRIES = "maxRetries";
	public static final String RETRY_DELAY = "retryDelay";
	public static final String MAX_REDIRECTS = "maxRedirects";
	public static final String FOLLOW_REDIRECTS = "followRedirects";
	public static final String BODY = "body";
	public static final String READ_TIMEOUT = "readTimeout";
	public static final String CONNECT_TIMEOUT = "connectTimeout";
	public static final String METHOD = "method";

	public String url;
	public Object target;
	public Callback callback;
	public Handler handler;
	public final Map<String, String> headers = new HashMap<String, String>();
	private final Map<String, Object> options = new HashMap<String, Object>();

	public void set(String key, Object value) {
		options.put(key, value);
	}

	public Object get(String key) {
		return options.get(key);
	}

	/**
	 * Returns defaultValue both when the key is missing and when it was set to null, since both
	 * read back as null.
	 */
	public Object get(String key, Object defaultValue) {
		Object value = options.get(key);
		return value != null ? value : defaultValue;
	}
}
