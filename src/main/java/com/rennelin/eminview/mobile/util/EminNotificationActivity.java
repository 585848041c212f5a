/*
 * Opens the message management page in a web view activity. If the application already holds a
 * URL, it first calls finishActivityDesc when the current page is the message list or the message
 * handling page. Otherwise it marks itself so the application URL is cleared when it finishes.
 */
package com.rennelin.eminview.mobile.util;

import android.annotation.SuppressLint;

import com.rennelin.eminview.mobile.plt.EminApp;
import com.rennelin.eminview.mobile.plt.EminApplication;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

public class EminNotificationActivity extends EminWebViewActivity {

	private boolean isclear = false;

	@SuppressLint("SdCardPath")
	@Override
	protected void init() {
		EminApp eminapp = new EminApp(this);
		String url = eminapp.getString("page_base_dir")
				+ "www/page/sys/msgMgt.html";
		// If the current page is msgMgt, finishActivityDesc is called with 0; if it is msgTreat,
		// it is called with 0 and then 1. If the application URL is null, isclear is set instead.
		if (EminApplication.getInstance().getUrl() != null) {
			if (url.equals(EminApplication.getInstance().getThisPageUrl())) {
				EminApplication.getInstance().finishActivityDesc(0);
			} else {
				String murl = eminapp.getString("page_base_dir")
						+ "www/page/sys/msgTreat.html";
				if (murl.equals(EminApplication.getInstance().getThisPageUrl())) {
					EminApplication.getInstance().finishActivityDesc(0);
					EminApplication.getInstance().finishActivityDesc(1);
				}
			}
		} else {
			this.isclear = true;
		}
		super.loadUrl(url);
	}

	@Override
	protected void onPause() {
		// The URL is cleared only when this activity set the flag and is really finishing, not
		// merely pausing.
		if (this.isclear && isFinishing()) {
			EminApplication.getInstance().setUrl(null);
		}
		super.onPause();
	}
}
