/*
 * Captures or picks media and files and sends them as chat messages, and opens received media in a
 * viewer. Each select or take method stores sender, target and message type in static fields, then
 * launches a system activity. The hosting activity must forward the result to onActivityResult,
 * which resolves the file path and calls sendFile; uploadFile calls sendFile directly. sendFile
 * records the message in the DialogResponse table, then FileUploadThread uploads the file, puts
 * the server's returned name in the message and sends it through DialogTool.
 */
package com.rennelin.eminview.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.plt.EminHttpRequest;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;
import com.rennelin.eminview.mobile.rmsa.R;
import com.rennelin.im.mina.client.DialogTool;
import com.rennelin.im.mina.message.IMDto;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaPlugin {
	/**
	 * These fields are static, so they are shared by all instances and hold whatever the latest
	 * call set. A result handled later is sent with those values.
	 */
	private static String fromId = null;
	private static String targetType = null;
	private static Long targetId = null;
	private static String msgtype = null;

	/**
	 * onActivityResult never checks these codes, so any successful result that carries a data URI
	 * is sent as a file.
	 */
	private final int CODE_PHOTO_SELECT = 1;
	private final int CODE_PHOTO_TAKE = 2;
	private final int CODE_VIDEO_TAKE = 4;
	private final int CODE_AUDIO_TAKE = 6;

	public void selectPhoto(EminWebViewActivity activity, String params) {
		try {
			// If fromId, targetType or targetId is missing, a JSONException is printed and no
			// picker is launched.
			JSONObject p = new JSONObject(params);
			fromId = p.getString("fromId");
			targetType = p.getString("targetType");
			targetId = p.getLong("targetId");
			msgtype = "IMG";
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, CODE_PHOTO_SELECT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void takePhoto(EminWebViewActivity activity, String params) {
		try {
			JSONObject p = new JSONObject(params);
			fromId = p.getString("fromId");
			targetType = p.getString("targetType");
			targetId = p.getLong("targetId");
			msgtype = "IMG";

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			activity.startActivityForResult(intent, CODE_PHOTO_TAKE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void takeVideo(EminWebViewActivity activity, String params) {
		try {
			JSONObject p = new JSONObject(params);
			fromId = p.getString("fromId");
			targetType = p.getString("targetType");
			targetId = p.getLong("targetId");
			msgtype = "VIDEO";
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			activity.startActivityForResult(intent, CODE_VIDEO_TAKE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void takeAudio(EminWebViewActivity activity, String params) {
		try {
			JSONObject p = new JSONObject(params);
			fromId = p.getString("fromId");
			targetType = p.getString("targetType");
			targetId = p.getLong("targetId");
			msgtype = "AUDIO";
			Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			activity.startActivityForResult(intent, CODE_AUDIO_TAKE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void uploadFile(EminWebViewActivity activity, String params) {
		try {
			JSONObject p = new JSONObject(params);
			fromId = p.getString("fromId");
			targetType = p.getString("targetType");
			targetId = p.getLong("targetId");
			msgtype = "FILE";
			sendFile(activity, p.getString("fpath"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playImage(EminWebViewActivity activity, String params) {
		// All four play methods share play, which treats params as a URL, not JSON.
		play(activity, params);
	}

	public void playVideo(EminWebViewActivity activity, String params) {
		play(activity, params);
	}

	public void playAudio(EminWebViewActivity activity, String params) {
		play(activity, params);
	}

	public void playFile(EminWebViewActivity activity, String params) {
		play(activity, params);
	}

	private void play(Context context, String url) {
		// Files are cached in one fixed directory under the text after the last "/", e.g.
		// ".../upload/a1.mp4" becomes "a1.mp4". A cached file with that name is reused without
		// downloading.
		String fdir = (Environment.getExternalStorageDirectory() + "/Android/data/Rms/dialog/");
		String fname = url.substring(url.lastIndexOf("/") + 1);
		File f = new File(fdir + fname);
		if (!f.exists()) {
			EminHttpRequest http = new EminHttpRequest(context);
			http.downFile(url, "", fdir, fname);
			f = new File(fdir + fname);
		}
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fname.substring(fname.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault()));
		if (mimetype == null) {
			mimetype = "*/*";
		}
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(Uri.fromFile(f), mimetype);
		context.startActivity(viewIntent);
	}

	public void onActivityResult(final EminWebViewActivity activity, int requestCode, int resultCode, Intent data) {
		// Results without a data URI, including cancellations, only print a message.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = activity.getContentResolver().query(data.getData(), filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String path = cursor.getString(columnIndex);
			cursor.close();
			// sendFile writes the local DialogResponse row before the page's loadDialog is called,
			// so the reloaded dialog can show the new message.
			sendFile(activity, path);

			if (activity != null && activity.webView != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (activity != null && activity.webView != null) {
							activity.webView.loadUrl("javascript:if(typeof loadDialog=='function')loadDialog();");
						}
					}
				});
			}

		} else {
			System.out.println("=========取消操作");
		}
	}

	private void sendFile(Context context, String path) {
		File f = new File(path);
		if (f.length() > Integer.MIN_VALUE) {
			// One millisecond timestamp serves as id, seq and time of the local row and as the
			// IMDto seq, linking the two.
			Long seq = System.currentTimeMillis();

			IMDto imdto = new IMDto();
			imdto.setTargetType(targetType);
			imdto.setTargetId(targetId);
			imdto.setMsgType(msgtype);
			imdto.setSeq(seq.toString());
			imdto.setFileName(f.getName());
			// The content holds the local path until the upload thread replaces it with the name
			// returned by the server.
			imdto.setContent(path);

			try {
				JSONObject jo = new JSONObject();
				jo.put("id", seq);
				jo.put("fromId", fromId);
				jo.put("targetType", targetType);
				jo.put("targetId", targetId);
				jo.put("msgtype", msgtype);
				jo.put("content", path);
				jo.put("mediaName", f.getName());
				jo.put("time", seq);
				jo.put("seq", seq);
				JSONArray ja = new JSONArray();
				ja.put(jo);
				// A failed local insert is only printed; the upload still starts.
				EminDbHelper.getInstance().insertJsonArray("DialogResponse", ja);
			} catch (Exception e) {
				e.printStackTrace();
			}

			new FileUploadThread(context, f.getAbsolutePath(), imdto).start();
		} else {
			Toast.makeText(context, "文件超大了", Toast.LENGTH_SHORT).show();
		}
	}

	class FileUploadThread extends Thread {
		private Context context = null;
		private String filePath = null;
		private IMDto imdto = null;

		FileUploadThread(Context context, String filePath, IMDto imdto) {
			this.context = context;
			this.filePath = filePath;
			this.imdto = imdto;
		}

		@Override
		public void run() {
			String msgserver_ip = context.getString(R.string.msgserver_ip);
			// The message server address, port and app code come from string resources; a
			// non-numeric port makes Integer.valueOf throw and ends the thread.
			Integer msgserverres_port = Integer.valueOf(context.getString(R.string.msgserverres_port));
			String app_code = context.getString(R.string.app_code);
			String server_ip = context.getString(R.string.server_ip);
			
			EminHttpRequest ehr = new EminHttpRequest(context);
			// The upload gets a 60000 timeout, and its return value becomes the message content.
			String fname = ehr.uploadFilesTimeout("http://" + msgserver_ip + ":" + msgserverres_port + "/IMServer/resource!upload?app=" + app_code + "&host=" + server_ip, filePath, 60000);
			imdto.setContent(fname);

			// The chat message is sent only after the upload call has returned.
			DialogTool.send(context, imdto);
			super.run();
		}

	}

}
