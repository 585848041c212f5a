/*
 * Lets the web page browse external storage and pick images or videos through system pickers.
 * loadSdcardFiles lists one directory as a single pipe-separated string. selectPic and selectVid
 * launch pickers whose results the hosting activity must forward to onActivityResult, which sends
 * the chosen path to the page function selectFileResult. displayFiles only opens an image chooser
 * and waits for no result.
 */
package com.rennelin.eminview.mobile.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.rennelin.eminview.mobile.plt.EminWebViewActivity;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePlugin {
	private final int IMAGE_CODE = 2;
	private final int VIDEO_CODE = 3;
	private static final int SIZE_K = 1024;
	private static final int SIZE_M = 1048576;
	/**
	 * 10 × 1,048,576 bytes; larger files are left out of listings.
	 */
	private static final int SIZE_MAX=10485760;
	private static final DecimalFormat df = new DecimalFormat("0.00");

	public String loadSdcardFiles(EminWebViewActivity activity, String path) {
		// Only an empty string falls back to the external storage root; null is passed on to new
		// File unchanged.
		if ("".equals(path)) {
			path = Environment.getExternalStorageDirectory().getPath();
		}
		File sdcard = new File(path);
		File[] files = sdcard.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return !pathname.isHidden() && pathname.length()<=SIZE_MAX;
			}
		});
		// listFiles returns null when the path is not a readable directory, and the caller then
		// gets "", the same as for an empty directory.
		if (files == null) {
			return "";
		}

		// Arrays.asList is backed by the array, so sorting list also reorders files, which the
		// loop below walks.
		List<File> list = Arrays.asList(files);
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() && rhs.isFile()) {
					return -1;
				} else if (lhs.isFile() && rhs.isDirectory()) {
					return 1;
				} else {
					return stringCompare(lhs.getName(), rhs.getName());
				}
			}
		});
		StringBuffer sb = new StringBuffer();
		if (files.length > 0) {
			for (File f : files) {
				// Each entry is isDirectory:absolutePath:name:size, e.g.
				// "false:/sdcard/a.txt:a.txt:1.50K".
				sb.append(f.isDirectory() + // 是否是目录
						":" + f.getAbsolutePath() + // 路径
						":" + f.getName() + // 名称
						":" + getSizeStr(f.length()) + // 大小
						"|");
			}
		}

		if (sb.length() > 0) {
			// Drops the "|" after the last entry.
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	public void displayFiles(EminWebViewActivity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	public void selectPic(EminWebViewActivity activity, String params) {
		Intent photo = new Intent(Intent.ACTION_GET_CONTENT);
		photo.addCategory(Intent.CATEGORY_OPENABLE);
		photo.setType("image/*");
		activity.startActivityForResult(photo, IMAGE_CODE);
	}

	public void selectVid(EminWebViewActivity activity, String params) {
		Intent photo = new Intent(Intent.ACTION_GET_CONTENT);
		photo.addCategory(Intent.CATEGORY_OPENABLE);
		photo.setType("video/*");
		activity.startActivityForResult(photo, VIDEO_CODE);
	}

	public void onActivityResult(EminWebViewActivity activity, int requestCode, int resultCode, Intent data) {
		
		System.out.println(requestCode);
		// Request code 1 is expected to carry a SCAN_RESULT extra, which is passed to
		// eminSuccessFunc.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			// 显示扫描到的内容
			String contents = data.getStringExtra("SCAN_RESULT");

			activity.webView.loadUrl("javascript:eminSuccessFunc('" + escapeJs(contents) + "');");
		}
		if (resultCode == Activity.RESULT_OK && (requestCode == IMAGE_CODE || requestCode == VIDEO_CODE)) {
			Uri uri = data.getData();
			// The path comes from the media DATA column of the returned content URI; the same
			// column is queried for videos.
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
			cursor.moveToFirst();
			String path = cursor.getString(cursor.getColumnIndex(proj[0]));
			cursor.close();

			activity.webView.loadUrl("javascript:selectFileResult('" + escapeJs(path) + "');");
		}
	}
	/**
	 * Sizes of 1 MB and up are shown in M, smaller ones in K, two decimals: 1,572,864 bytes gives
	 * "1.50M", 512 bytes gives "0.50K".
	 */
	private String getSizeStr(long size){
		if(size>=SIZE_M){
			return df.format(size / (double) SIZE_M)+"M";
		}else{
			return df.format(size / (double) SIZE_K)+"K";
		}
	}

	// 转义以便嵌入javascript字符串
	private static String escapeJs(String s) {
		return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Nulls sort first and an empty string ties with anything. Otherwise characters are compared
	 * one by one after lowercase ASCII a–z (97–122) is shifted by 32 to uppercase. If all shared
	 * characters match, the shorter string sorts first. For example, "ab" against "B" compares 'A'
	 * (65) with 'B' (66) and returns -1.
	 */
	private int stringCompare(String str1, String str2) {
		if ((str1 == null) && (str2 == null)) {
			return 0;
		} else if ((str1 == null) && (str2 != null)) {
			return -1;
		} else if ((str2 == null) && (str1 != null)) {
			return 1;
		} else {
			if ((str1.length() == 0) || (str2.length() == 0)) {
				return 0;
			} else {
				char[] char1 = str1.toCharArray();
				char[] char2 = str2.toCharArray();
				int len = Math.min(char1.length, char2.length);
				for (int i = 0; i < len; i++) {
					int c1 = char1[i];
					int c2 = char2[i];
					if ((c1 > 96) && (c1 < 123)) {
						c1 -= 32;
					}
					if ((c2 > 96) && (c2 < 123)) {
						c2 -= 32;
					}
					if (c1 > c2) {
						return 1;
					} else if (c1 < c2) {
						return -1;
					}
				}
				if (char1.length > char2.length) {
					return 1;
				} else if (char1.length < char2.length) {
					return -1;
				} else {
					return 0;
				}
			}
		}
	}
}
