/*
 * Adapts a downloader to Runnable, so running it calls the downloader's execute.
 */
package com.belsanex.cn.ganga.net;

final class TaskRunnable implements Runnable {
	private final HttpDownloader task;

	TaskRunnable(HttpDownloader task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.execute();
	}
}
