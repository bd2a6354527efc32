/*
 * A unit of work that a caller sets going with start.
 */
package com.belsanex.cn.ganga.net;

public interface Task {
	void start();
}
