/*
 * Checks the server for a newer build of the app, and downloads and opens the installer package;
 * both actions are called from a web page shown in an EminWebViewActivity. check and update read
 * the server address from EminApp settings, do their network work on a new background thread and
 * return an empty string at once. check reports the server's reply back to the page by calling a
 * JavaScript function on the UI thread. update streams the package to external storage, shows
 * progress in a dialog through a Handler, then starts the system installer.
 */
package com.rennelin.eminview.mobile.util;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.rennelin.eminview.mobile.plt.EminApp;
import com.rennelin.eminview.mobile.plt.EminHttpRequest;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 手机版本更新
 * 
 */
public class AppUpdate {

	private final String downloaduri = "/meris/system!apkdown";

	/**
	 * 检测应用是否需要更新
	 * 
	 * @param activity
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public String check(final EminWebViewActivity activity, String params)
			throws Exception {
		new Thread() {
			public void run() {
				EminApp eminapp = new EminApp(activity);
				String serverip = eminapp.getString("server_ip");
				String serverport = eminapp.getString("server_port");
				String url = "http://" + serverip + ":" + serverport
						+ downloaduri;
				// The query carries the app code and the numeric version from getVersion, e.g.
				// version=800000 for 8.0.0.
				final String rtn = new EminHttpRequest(activity).loadString(
						"GET",
						url,
						"appcode=" + eminapp.getString("app_code")
								+ "&version=" + getVersion(activity));
				// The reply is JSON-quoted so any quotes or line breaks stay inside one JavaScript
				// string literal. The page callback runs only if checkAppUpdateResult is defined
				// as a function.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (activity != null
								&& activity.webView != null) {
							activity.webView
									.loadUrl("javascript:if(typeof checkAppUpdateResult=='function') checkAppUpdateResult("
											+ JSONObject.quote(rtn) + ");");
						}
					}
				});
			}
		}.start();
		// Returns before the request finishes; the real result reaches the page later through the
		// callback.
		return "";
	}

	/**
	 * 更新app
	 * 
	 * @param activity
	 * @param params
	 * @throws Exception
	 */
	@SuppressLint("HandlerLeak")
	public String update(final EminWebViewActivity activity, String params)
			throws Exception {
		final EminApp eminapp = new EminApp(activity);
		final String app_code = eminapp.getString("app_code");
		// 服务器ip地址和端口
		final String serverip = eminapp.getString("server_ip");
		final String serverport = eminapp.getString("server_port");
		final String appName = eminapp.getString("appName");
		// 获取apk下载的URL地址
		final String url = "http://" + serverip + ":" + serverport
				+ downloaduri;
		// 保存到手机的路径地址
		final String fileName = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + appName + ".apk";
		final ProgressDialog dialog = new ProgressDialog(activity);
		// params is shown unchanged as the file size in the title.
		dialog.setTitle("文件大小：" + params);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setMessage("努力下载中，请稍候...0%");
		dialog.show();
		// The Handler binds to the calling thread's Looper, so update must be called on a thread
		// that has one. Each message carries the percent in what.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				dialog.setMessage("努力下载中，请稍候..." + msg.what + "%");
			}
		};
		new Thread() {
			public void run() {
				try {
					URL u = new URL(url + "?appcode=" + app_code);
					HttpURLConnection conn = (HttpURLConnection) u
							.openConnection();
					// getContentLength gives -1 when the server sends no length; the percent then
					// stays at 0.
					int cl = conn.getContentLength();
					dialog.setMax(cl);
					InputStream input = conn.getInputStream();
					File file = new File(fileName);
					// If a file already exists at this path, the output stream below overwrites it
					// from the start.
					if (!file.exists()) {// 判断是否存在文件
						file.createNewFile();// 创建文件
					}
					FileOutputStream out = new FileOutputStream(file);// 创建输出流
					byte[] data = new byte[4 * 1024];
					int numread = 0;
					while (true) {
						int temp = input.read(data);// 将数据从输入流读取到字节阵列中
						if (temp == -1) {
							break;
						}
						out.write(data, 0, temp);// 将读到的字节写入输出流
						dialog.setProgress(numread += temp);
						// Long arithmetic keeps numread * 100 from overflowing int for files over
						// about 21 MB. For example, 1,048,576 of 4,194,304 bytes gives 25.
						handler.sendEmptyMessage(cl > 0 ? (int) (numread * 100L / cl) : 0);
					}
					input.close();// 关闭输入流
					out.close();// 关闭输出流
					// The installer starts only after both streams are closed, so it reads the
					// complete file.
					dialog.cancel();
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(fileName)),
							"application/vnd.android.package-archive");
					activity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				}
			};
		}.start();
		return "";
	}

	/**
	 * Turns a version name into digits: the major part as is, the minor part padded to two digits
	 * and the patch to three. For example, 8.1.12 gives 801012.
	 */
	private String getVersion(EminWebViewActivity activity) {
		EminApp eminApp = new EminApp(activity);
		String appCode = eminApp.getVersionAppName();// 如：8.0.0
		String[] vs = appCode.split("\\.");
		if (vs.length > 2) {// 次版本号补齐为2位，修订号补齐为3位
			appCode = vs[0] + new DecimalFormat("00").format(Long.valueOf(vs[1]))
					+ new DecimalFormat("000").format(Long.valueOf(vs[2]));
		} else {
			System.out.println("==========获取版本名称出错");
			// Names with fewer than three dot-separated parts fall back to 999999.
			appCode = "999999";
		}
		return appCode;
	}
}
