/*
 * Lifecycle states that a task reports through its callback.
 */
package com.belsanex.cn.ganga.net;

public enum TaskState {
	Stopped, Started, Finished, Error, Canceled
}
