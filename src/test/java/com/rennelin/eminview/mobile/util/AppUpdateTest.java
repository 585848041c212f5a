/*
 * Checks app updates against the local server. check calls checkAppUpdateResult with a JSON string
 * that names the newer version and its size. update downloads Rms.apk to external storage behind a
 * progress dialog, closes the dialog and starts an install intent for the file.
 */
package com.rennelin.eminview.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppUpdateTest extends AppTestBase {

	@Test
	public void checkAnswersTheNewerVersionAndUpdateInstallsIt() throws Exception {
		MainActivity main = start();
		urls();
		plugin(main, AppUpdate.class, "check", "");
		assertEquals("[javascript:if(typeof checkAppUpdateResult=='function') checkAppUpdateResult(\"{\\\"update\\\":true,\\\"version\\\":\\\"1.0.1\\\",\\\"size\\\":\\\"91B\\\"}\");]",
				urls(1).toString());

		int before = host.started.size();
		plugin(main, AppUpdate.class, "update", "91B");
		// The download runs in the background, so the test waits until the install intent has been
		// started.
		waitFor(() -> host.started.size() > before);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(false, progress.isShowing());
		File apk = new File(Environment.getExternalStorageDirectory(), "Rms.apk");
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/rms.apk").toPath()), Files.readAllBytes(apk.toPath()));
		Intent install = host.started.get(host.started.size() - 1);
		// The install intent carries the package-archive MIME type and a file URI for the
		// downloaded APK.
		assertEquals("application/vnd.android.package-archive " + android.net.Uri.fromFile(apk), install.getType() + " " + install.getData());
	}
}
