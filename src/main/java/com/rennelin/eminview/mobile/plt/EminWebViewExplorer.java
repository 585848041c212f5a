/*
 * Opens the URL from the "url" intent extra in a WebView with JavaScript enabled.
 */
package com.rennelin.eminview.mobile.plt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennelin.eminview.mobile.rmsa.R;

/**
 * 内部浏览器：打开页面中的http(s)链接
 */
public class EminWebViewExplorer extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本浏览器内打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
