/*
 * Declares a single length value, typed long so it can go beyond the int range.
 */
package com.belsanex.cn.ganga.net;

public interface ContentLengthProvider {
	long getContentLength();
}
