/*
 * Downloads a server-held file for the web page on a background thread and reports the outcome to
 * the page function finishDownload. start reads the server address and app name from EminApp
 * settings and builds a target path under external storage. It rejects names that resolve outside
 * that directory, then returns an empty string at once while the thread runs. The thread picks a
 * URL from the "type" field. It then passes a text body to the page, or saves any other body to
 * the file and passes a JSON description, or on failure passes an error string prefixed "el:".
 */
package com.rennelin.eminview.mobile.util;

import android.os.Environment;

import com.rennelin.eminview.mobile.plt.EminApp;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FileDownloadPlugin {

	public final static String FileDrectory = "file";
	
	public final static String RootFileDrectory="Android/data";

	public String start(final EminWebViewActivity activity, String postdata) throws Exception {
		EminApp eminapp = new EminApp(activity);
		final JSONObject json = new JSONObject(postdata);
		
		final String serverip = eminapp.getString("server_ip");
		final String serverport = eminapp.getString("server_port");
		final String appName = eminapp.getString("appName");
		

		// dirName ends with a separator, so appending the name gives a path inside it, e.g.
		// <storage>/Android/data/<appName>/file/report.pdf.
		final String dirName=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+RootFileDrectory+File.separator+appName+File.separator+FileDrectory+File.separator;

		final String fileName = dirName + json.getString("name");
		// Canonical paths resolve "..", so a name like "../x" falls outside basePath and is
		// rejected before any thread starts. Adding the separator to the prefix stops a sibling
		// such as ".../file2/x" from matching ".../file".
		String basePath = new File(dirName).getCanonicalPath();
		String targetPath = new File(fileName).getCanonicalPath();
		if (!targetPath.startsWith(basePath + File.separator)) {
			throw new IllegalArgumentException("Invalid file name: " + json.getString("name"));
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				String url = null;
				
				
				try {
					// Only "ref" and "doc" set url; any other type leaves it null, new URL(null)
					// throws, and the catch below reports the error string.
					if ("ref".equals(json.getString("type"))) {
						url = "http://" + serverip + ":" + serverport + "/rms/file/file!downloadFile?id=" + json.getLong("id");
					} else if("doc".equals(json.getString("type"))){
						url = "http://" + serverip + ":" + serverport + "/rms/file/document!downloadDocument?id="+json.getLong("id");
					}
					
					URL connUrl = new URL(url);

					HttpURLConnection conn = (HttpURLConnection) connUrl.openConnection();
					// getContentLength gives -1 when the server sends no length, and that -1 is
					// what ends up as totalSize.
					final int contentLength = conn.getContentLength();
					InputStream input = conn.getInputStream();
					System.out.println("type==============" + conn.getContentType());
					// A response with no content type is reported to the page as a failed
					// download.
					if(conn.getContentType()==null){
						input.close();
						
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								activity.webView.loadUrl("javascript:finishDownload('el:服务器下载异常');");
							}
						});
						
					}else if (conn.getContentType().contains("text")) {
						// Text responses are read fully into memory and decoded as UTF-8, then
						// handed to finishDownload instead of being written to disk.
						ByteArrayOutputStream ostream = new ByteArrayOutputStream();
						final byte[] fc = new byte[1024 * 10];
						int n;
						while ((n = input.read(fc)) != -1) {
							ostream.write(fc, 0, n);
						}
						input.close();
						final String content = new String(ostream.toByteArray(), "UTF-8");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.webView.loadUrl("javascript:finishDownload('" + escapeJs(content) + "');");
							}
						});
					} else {

						File dir = new File(dirName);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						// FileOutputStream truncates an existing file, so downloading the same
						// name again overwrites it.
						File f = new File(fileName);
						if (!f.exists()) {
							f.createNewFile();
						}
						FileOutputStream out = new FileOutputStream(f);

						byte[] buff = new byte[4096];
						int len = 0;
						while ((len = input.read(buff)) != -1) {
							out.write(buff, 0, len);
						}

						input.close();
						out.close();

						final JSONObject fileObj = new JSONObject();
						fileObj.put("id", json.getLong("id"));
						fileObj.put("name", json.getString("name"));
						fileObj.put("path", fileName);
						fileObj.put("totalSize", contentLength);

						// The WebView is only touched through runOnUiThread because this code runs
						// on the worker thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.webView.loadUrl("javascript:finishDownload('" + escapeJs(fileObj.toString()) + "');");
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.webView.loadUrl("javascript:finishDownload('el:服务器下载异常');");
						}
					});
				}

			}
		};
		thread.start();

		// The real result reaches the page later through finishDownload, not through this return
		// value.
		return "";
	}

	// 转义以便嵌入javascript字符串
	private static String escapeJs(String s) {
		// Backslashes are escaped first so the backslashes added for quotes and line breaks are
		// not doubled again, e.g. it's becomes it\'s.
		return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

}
