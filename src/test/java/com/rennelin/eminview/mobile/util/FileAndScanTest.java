/*
 * Checks three things: the file plugin's folder listing, its picker intents, and the scan plugin's
 * two paths. With no scanner present, scanning offers to install one from an apk written to
 * external storage. Once a scanner is installed, the scan intent is started and its result is
 * passed on to the page.
 */
package com.rennelin.eminview.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

public class FileAndScanTest extends AppTestBase {

	/**
	 * setLength gives the file an exact size without writing content, so sizes near 10 MiB cost no
	 * write loop.
	 */
	private static File file(File dir, String name, long size) throws Exception {
		File f = new File(dir, name);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(size);
		}
		return f;
	}

	@Test
	public void sdcardFilesFoldersFirstWithoutHiddenOrHugeOnesAndPickedFiles() throws Exception {
		MainActivity main = start();
		File dir = new File(main.getCacheDir(), "sd");
		new File(dir, "b").mkdirs();
		new File(dir, "A").mkdirs();
		file(dir, "c.txt", 2048);
		// 3 × 1048576 bytes is exactly 3 MiB, which the listing must show as "3.00M".
		file(dir, "B.mp4", 3 * 1048576);
		file(dir, ".hidden", 10);
		// 10485761 is one byte above 10 × 1048576. It must not appear in the listing, while the 3
		// MiB file and the files under it do.
		file(dir, "huge.bin", 10485761);
		String d = dir.getPath() + "/";
		// A folder's size is whatever length the file system reports for the directory entry, so
		// the expected K value is computed here rather than fixed.
		long folder = new File(dir, "A").length();
		String k = String.format("%.2fK", folder / 1024.0);
		// Entries are joined by "|" and each one reads isFolder:path:name:size. Folders come
		// first, the hidden dot file is left out, and 2048 bytes show as "2.00K".
		assertEquals("true:" + d + "A:A:" + k + "|true:" + d + "b:b:" + k + "|false:" + d + "B.mp4:B.mp4:3.00M|false:" + d + "c.txt:c.txt:2.00K",
				plugin(main, FilePlugin.class, "loadSdcardFiles", dir.getPath()));
		// A folder that does not exist gives an empty string, not an error.
		assertEquals("", plugin(main, FilePlugin.class, "loadSdcardFiles", d + "no-such-folder"));

		plugin(main, FilePlugin.class, "displayFiles", "");
		Intent show = host.started.get(host.started.size() - 1);
		// displayFiles opens a content picker for images, and selectVid opens one for video.
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", show.getAction() + " " + show.getType());
		plugin(main, FilePlugin.class, "selectVid", "");
		assertEquals("video/*", host.started.get(host.started.size() - 1).getType());
		urls();
		host.fileResult(d + "B.mp4");
		// The picked path is handed to the page's selectFileResult.
		assertEquals("[javascript:selectFileResult('" + d + "B.mp4');]", urls().toString());
	}

	@Test
	public void scanWithTheScannerInstalledOrOfferItsInstall() {
		MainActivity main = start();
		plugin(main, ScanPlugin.class, "scan", "");
		assertEquals("请安装扫描软件", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		Host.pressButton(DialogInterface.BUTTON_POSITIVE, null);
		// settle lets the install steps started by the button run before the latest started intent
		// is read.
		host.settle();
		Intent install = host.started.get(host.started.size() - 1);
		File apk = new File(Environment.getExternalStorageDirectory(), "zxing.apk");
		assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(apk) + " application/vnd.android.package-archive",
				install.getAction() + " " + install.getData() + " " + install.getType());
		// The apk must really have been written, with content, not merely named in the intent.
		assertTrue(apk.length() > 0);

		Host.installScanner();
		int before = host.started.size();
		plugin(main, ScanPlugin.class, "scan", "");
		// The intent is read at the index the list had before the call, so it is the first one the
		// scan started.
		assertEquals("com.google.zxing.client.android.SCAN", host.started.get(before).getAction());
		urls();
		host.result(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://a/?q=\"1\""));
		// The scan text reaches the page escaped as a JSON string: each slash becomes \/ and each
		// quote becomes \" inside the double-quoted argument.
		assertEquals("[javascript:eminSuccessFunc(\"http:\\/\\/a\\/?q=\\\"1\\\"\");]", urls().toString());
		// On the installed-scanner path, no install dialog is left open.
		assertTrue(Host.dialog() == null);
	}
}
