/*
 * Starting activity. It stores itself in a static field, then sets up network queries, the version
 * check and the web view, in that order.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import com.belsanex.cn.ganga.util.NetUtils;

public class AppActivity extends Activity {
	public static AppActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		NetUtils.init(this);
		CheckVersion.init();
		new WebView2().init();
	}
}
