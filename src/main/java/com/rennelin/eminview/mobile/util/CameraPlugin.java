/*
 * Lets a web page take photos with the system camera and manage them as JPEG files in a DCIM/tmp
 * folder on external storage. takePhoto launches the camera with REQUEST_CODE. onActivityResult
 * handles a result carrying that code: it saves the returned bitmap and passes the file path to
 * the page's photoUrl function. loadExistPhotos and deletePhoto list and remove files in the same
 * folder.
 */
package com.rennelin.eminview.mobile.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPlugin {

	private final String imgsFilePath = Environment.getExternalStorageDirectory().getPath()+File.separator+"DCIM"+File.separator+"tmp"+File.separator;
	public static final int REQUEST_CODE = 80808;
	
	public String loadExistPhotos(final EminWebViewActivity activity, String params){
		File file = new File(imgsFilePath);
		if(!file.exists()){
			file.mkdirs();
		}
		// Paths are joined with a | separator and the trailing one is removed below. An empty or
		// unreadable folder gives an empty string.
		File[] files = file.listFiles();
		StringBuffer sb = new StringBuffer();
		if (files != null) {
			for (File f : files) {
				sb.append(f.getAbsolutePath());
				sb.append("|");
			}
		}
		if(sb.length()>0){
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}
	
	/**
	 * params is taken as a full file path. The method returns success only when the file was
	 * actually deleted.
	 */
	public String deletePhoto(EminWebViewActivity activity,String params){
		String rtn = "error";
		try {
			File file = new File(params);
			if(file.delete()){
				rtn = "success";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}
	
	public void takePhoto(final EminWebViewActivity activity,String params){
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				activity.startActivityForResult(intent, REQUEST_CODE);
			}
		};
		// The camera is launched on the UI thread, whichever thread calls takePhoto.
		activity.runOnUiThread(runnable);
	}

	public void onActivityResult(EminWebViewActivity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode == activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE) {
				// With no output location set on the capture intent, the data extra holds a small
				// thumbnail, not the full-size image.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				String status = Environment.getExternalStorageState();
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					//判断文件夹是否存在
					File file = new File(imgsFilePath);
					if(!file.exists()){
						file.mkdirs();
					}
					//保存进SD卡
					String fileName = imgsFilePath + System.currentTimeMillis() + ".jpg";
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(fileName);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					} finally {
						if (fos != null) {
							try {
								fos.flush();
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// This line is reached only if the file could be opened. Nothing is sent to
					// the page when storage is not mounted.
					activity.webView.loadUrl("javascript:photoUrl('" + fileName + "');");
				}
			}
		}
	}
}
