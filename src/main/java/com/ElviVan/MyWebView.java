/*
 * Shows a full-screen web view that loads the address passed in the launching intent's WEB_URL
 * extra.
 */
package com.ElviVan;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MyWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("WEB_URL"));
	}
}
