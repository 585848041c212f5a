/*
 * Splits a comma-separated list of person ids from the page and passes them to a
 * PersonIconDownloadThread, which downloads each icon off the calling thread.
 */
package com.rennelin.eminview.mobile.rmsa.plugin;

import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

/**
 * 数据字典插件
 */

public class DataDicPlugin {
	/**
	 * 启动资源下载线程(人员头像)
	 */
	public void uiDownPersonIcon(EminWebViewActivity webViewActivity,
			String params) {
		// 启动多线程去请求网络人员头像图片
		PersonIconDownloadThread thread = new PersonIconDownloadThread(
				webViewActivity, params.split(","));
		thread.start();
	}
}
