/*
 * Launcher screen that reuses the whole web view activity but clears the stored URL, so each
 * launch starts from the index page.
 */
package com.rennelin.eminview.mobile.rmsa;

import com.rennelin.eminview.mobile.plt.EminApplication;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

public class MainActivity extends EminWebViewActivity {
	@Override
	protected void init() {
		// 每次启动都初始化URL为空
		EminApplication.getInstance().setUrl(null);
	}
}
