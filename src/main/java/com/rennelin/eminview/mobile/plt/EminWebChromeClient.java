/*
 * Hands out one WebChromeClient, created on the first call and returned on every later call, for
 * pages to share.
 */
package com.rennelin.eminview.mobile.plt;

import android.webkit.WebChromeClient;

/**
 * 页面的WebChromeClient，所有页面共用一个实例
 */
public class EminWebChromeClient extends WebChromeClient {

	private static EminWebChromeClient instance = null;

	public static EminWebChromeClient getInstance(EminWebViewActivity activity) {
		if (instance == null) {
			instance = new EminWebChromeClient();
		}
		return instance;
	}
}
