/*
 * Loads the portal page named by the epg_url extra under the static MGplayer.epg. Navigation is
 * limited to addresses that ValidateActivity.onPortal accepts. Page scripts call the bridge
 * registered as "Authentication" to start VodPlayer or load another portal page, and the remote
 * keys go through ValidateActivity.PageKeys.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The portal's VOD catalogue: the page epg + "/" + epg_url, with the bridge VOD pages call and
 * the remote keys forwarded to the page.
 */
public class VodActivity extends Activity {
	private WebView mWebView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vod_main);
		ActivityStack.add(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true in every case means the WebView never loads a URL itself: portal
				// URLs are loaded explicitly and all others are dropped.
				if (ValidateActivity.onPortal(url))
					view.loadUrl(url);
				return true;
			}
		});
		// JavaScript must be enabled first (as above) for the page to reach the bridge by this
		// name.
		mWebView.addJavascriptInterface(new PluginInterface(), "Authentication");
		mWebView.setOnKeyListener(new ValidateActivity.PageKeys(mWebView));
		mWebView.loadUrl(MGplayer.epg + "/" + getIntent().getStringExtra("epg_url"));
	}

	public class PluginInterface {
		public void vodPlay(String url) {
			Intent intent = new Intent();
			intent.putExtra("vod_url", url);
			intent.setClass(VodActivity.this, VodPlayer.class);
			startActivity(intent);
		}

		public void backActivity(final String url) {
			// JavaScript bridge calls arrive on a WebView background thread, and loadUrl must run
			// on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					mWebView.loadUrl(MGplayer.epg + "/" + url);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.remove(this);
	}
}
