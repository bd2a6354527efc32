/*
 * Passes task state changes to a callback. The call runs on the caller's thread when there is no
 * handler and is posted to the handler's thread otherwise. With no callback, nothing happens.
 */
package com.belsanex.cn.ganga.net;

import android.os.Handler;

final class Listener {
	private final RequestConfig.Callback callback;
	private final Handler handler;

	Listener(RequestConfig.Callback callback, Handler handler) {
		this.callback = callback;
		this.handler = handler;
	}

	void notifyStateChange(final Task task, final TaskState state) {
		if (callback == null) return;
		if (handler == null) {
			callback.onStateChange(task, state);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onStateChange(task, state);
				}
			});
		}
	}
}
