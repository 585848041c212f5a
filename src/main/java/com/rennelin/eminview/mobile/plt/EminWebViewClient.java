/*
 * Decides where each link clicked in the WebView goes. Script and about:blank URLs reload in the
 * same view. In-page "html#" links are rewritten and loaded in place, and http(s) links open in
 * EminWebViewExplorer. tel, sms, smsto and mailto go to system intents. Any other URL opens in a
 * new activity through the URL stored in EminApplication. Returning true stops the WebView from
 * navigating by itself.
 */
package com.rennelin.eminview.mobile.plt;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EminWebViewClient extends WebViewClient {
	private EminWebViewActivity activity = null;

	public EminWebViewClient(EminWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// Checked first, so these URLs always stay in the current view.
		if(url.equals("about:blank") || url.startsWith("javascript:")){
			// 特殊处理
			view.loadUrl(url);
		// 当前页面内跳转
		}else if (url.contains("html#")) {
			// Example: "list.html#?id=3" saves "?id=3" as params and loads "list.html". This
			// branch comes before the http check, so an http link containing "html#" also stays in
			// place.
			if(url.contains("?")){
				String ps = url.substring(url.indexOf("?"));
				activity.eminapp.setUrlParams(ps);
				url = url.substring(0, url.indexOf("?"));
			}
			url = url.replace("html#", "html");
			EminApplication.getInstance().setUrl(url);
			view.loadUrl(url);
		// 内部浏览器打开
		} else if (url.startsWith("http:")
				|| url.startsWith("https:")) {

			Intent intent = new Intent(activity, EminWebViewExplorer.class);
			intent.putExtra("url", url);
			activity.startActivity(intent);
		// 拨打电话
		} else if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			activity.startActivity(intent);
		// 发送信息
		} else if (url.startsWith("smsto:")) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			activity.startActivity(intent);
		} else if (url.startsWith("sms:")) {
			Intent intent = null;
			// Example: "sms:123?hi%20there" dials "sms:123" with the decoded body "hi there".
			if (url.contains("?")) {
				intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse(url.substring(0, url.indexOf("?"))));
				// 添加短信内容
				intent.putExtra("sms_body",
						Uri.decode(url.substring(url.indexOf("?") + 1, url.length())));
			} else {
				// 直接调用短信
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			}
			activity.startActivity(intent);
		// 发送邮件
		} else if (url.startsWith("mailto:")) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url)); 
			activity.startActivity(intent);
		// 新页面
		} else {
			// The new activity reads this stored URL in its onCreate.
			EminApplication.getInstance().setUrl(url);
			activity.newActivity();
		}

		return true;
	}
}
