/*
 * Works out a local path for a billboard image in external storage and starts a background
 * download to that path when the file name stays inside the folder. getImgPath sets the static
 * dirName, fileName, newImgUrl and context. DownloadImg reads those fields, so it must run after
 * getImgPath has set them.
 */
package com.rennelin.eminview.mobile.rmsa.plugin;

import android.content.Context;
import android.os.Environment;

import com.rennelin.eminview.mobile.plt.EminHttpRequest;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

import java.io.File;
import java.io.IOException;

/**
 * 广告牌图片更新
 */

public class BillBoardImgDownload {
	public static String newImgUrl = "";
	public static String dirName = "";
	public static String fileName = "";
	public static final String RootFileDrectory = "Android/data";
	public static final String FileDrectory = "billboard";
	public static final String appName = "Rms";
	private static Context context = null;

	public static String getImgPath(EminWebViewActivity webViewActivity,
			final String params) {
		dirName = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + RootFileDrectory + File.separator + appName
				+ File.separator + FileDrectory + File.separator;
		context = webViewActivity;
		// The file name is the text after the last "=" in params, so "...?img=a.png" gives
		// "a.png". If there is no "=", lastIndexOf returns -1 and the whole string is used.
		fileName = params.substring(params.lastIndexOf("=") + 1);
		newImgUrl = dirName + fileName;
		File dir = new File(dirName);
		if (!dir.exists()) {
			dir.mkdir();
		}
		// The path is returned even when no download is started, so the caller always gets a path
		// string.
		if (!isInsideDir(dir, fileName)) {
			return newImgUrl;
		}
		// 启动多线程去请求网络图片
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadImg(params);
			}
		}).start();
		return newImgUrl;
	}

	/**
	 * 请求网络图片并保存
	 */
	public static void DownloadImg(String params) {
		EminHttpRequest httpRequest = new EminHttpRequest(context);
		httpRequest.loadFile("GET", params, "", dirName, params.substring(params.lastIndexOf("=") + 1));
	}

	private static boolean isInsideDir(File dir, String name) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			// Both paths are compared in canonical form. A name such as "../x.png" resolves
			// outside the base and gives false, and a failed resolution also counts as outside.
			return new File(dir, name).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
