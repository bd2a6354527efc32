/*
 * Places a WebView inside a LinearLayout laid over the activity's content and lets callers show it
 * at a position and size, load a URL into it and remove it. init must run first: it records this
 * object as the one getJavaActivity returns and adds the full-size layout. The other methods post
 * their work with runOnUiThread, so they can be called from any thread. updateURL and
 * removeWebView act on the view made by the latest displayWebView.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

	public class WebView2 {
		static Activity _activity;
		static WebView2 thisinstance;
		void init() {
			thisinstance = this;
			_activity = AppActivity.instance;
			// 布局  
			m_webLayout = new LinearLayout(_activity);   
			// 将新的View添加到ContentView      
			_activity.addContentView(m_webLayout, new ViewGroup.LayoutParams(  
					ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		}

		//
		// java回调接口，用于cocos2d-x loading
		//
		//--- inter face
		public static Object getJavaActivity()
		{
			// Returns null until init has run.
			return thisinstance;
		}
		//--------------------------
		//
		// 弹窗窗口
		//
		//----------------- for webview

		private WebView m_webView;
		private LinearLayout m_webLayout;
		
		public void displayWebView(final int x, final int y, final int width, final int height) {
			Log.e("Tobin", "showWebView");
			//在 UI 线程上运行
			_activity.runOnUiThread(new Runnable() 
			{   
				@Override
        public void run() {
					m_webView = new WebView(_activity);
					
					m_webLayout.addView(m_webView);
					
					//设置相对于父层布局的目标位置
        	LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) m_webView.getLayoutParams(); //取控件当前的布局参数
	        linearParams.leftMargin = x;
	        linearParams.topMargin = y;
	        linearParams.width = width;
	        linearParams.height = height;
        	
        	m_webView.setLayoutParams(linearParams); //使设置好的布局参数应用到控件
					
					//webview背景透明，默认为白色，这里设置透明使webview能够兼容各种背景效果
					m_webView.setBackgroundColor(Color.TRANSPARENT); 
					// The cache is not used and the app cache is off, so each load goes to the
					// network.
					m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  
					
					m_webView.getSettings().setAppCacheEnabled(false);  

					m_webView.setWebViewClient(new WebViewClient() {
											@Override
											public boolean shouldOverrideUrlLoading(WebView view, String url)
					      	{							
		                // Returning false keeps every link the page follows inside this WebView.
		                return false;
					      	}
   					});
				}
			});
		}
		
		public void updateURL(final String url) {
			//在 UI 线程上运行
			_activity.runOnUiThread(new Runnable() 
			{   
				@Override
        public void run() {
				 // Needs displayWebView to have run; its Runnable was queued earlier on the same
				 // UI thread, so calls keep their order.
				 m_webView.loadUrl(url);
				 
				}
			});
		}
		
		public void removeWebView() {
			Log.e("Tobin", "removeWebView");
			//在 UI 线程上运行
			_activity.runOnUiThread(new Runnable() 
			{   
				@Override
        public void run() {
					m_webLayout.removeView(m_webView);
					// The field still refers to the destroyed view afterwards, so displayWebView
					// must run again before the next updateURL.
					m_webView.destroy();
				}
			});
		}
	}
