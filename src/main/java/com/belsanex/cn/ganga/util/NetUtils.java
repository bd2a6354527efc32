/*
 * Stand-in: decode(byte[]) is where the code hides its own strings; it decodes nothing and returns "".
 */
package com.belsanex.cn.ganga.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtils {
	/**
	 * Set by init. The network queries below read it, so init must run before them.
	 */
	private static Context context;

	/**
	 * Keeps the application context rather than the one passed in, so the static field does not
	 * hold an activity alive.
	 */
	public static void init(Context context) {
		NetUtils.context = context.getApplicationContext();
	}

	public static String decode(byte[] data) {
		return "";
	}

	private static NetworkInfo activeNetwork() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/**
	 * True only when an active network exists and it reports a connection.
	 */
	public static boolean isNetworkAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * Returns the active network's extra info, or null when no network is active.
	 */
	public static String getActiveNetworkName() {
		NetworkInfo info = activeNetwork();
		return info != null ? info.getExtraInfo() : null;
	}
}
