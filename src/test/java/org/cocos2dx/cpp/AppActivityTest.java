/*
 * Checks that AppActivity wires itself into CheckVersion at startup and exercises the web view
 * helper it creates. The position and size passed to displayWebView must become a web view's
 * margins and size inside the content view's first child. removeWebView must empty that layout
 * again.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private final AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

	private LinearLayout webLayout() {
		// The content view's first child is taken to be the LinearLayout that holds the web view.
		return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startJoinsCheckVersionAndWebView2() {
		assertSame(activity, AppActivity.instance);
		assertSame(activity, CheckVersion.instance);
		// No web view is present until displayWebView is called.
		assertEquals(0, webLayout().getChildCount());
	}

	@Test
	public void webViewIsPlacedLoadedAndRemoved() {
		WebView2 webView2 = (WebView2) WebView2.getJavaActivity();
		webView2.displayWebView(10, 20, 300, 200);
		webView2.updateURL("http://127.0.0.1/page.html");
		// The view work is posted to the main looper, so the looper is idled before the view is
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();

		WebView webView = (WebView) webLayout().getChildAt(0);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		// Zero is a fully transparent background colour.
		assertEquals(0, shadowOf(webView).getBackgroundColor());
		// LOAD_NO_CACHE makes each load go to the network instead of the cache.
		assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
		assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());

		webView2.removeWebView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, webLayout().getChildCount());
	}
}
