/*
 * Checks image downloads that run in the background to external storage.
 * BillBoardImgDownload.getImgPath returns the local path under Android/data/Rms/billboard at once
 * and fills the file later. DataDicPlugin.uiDownPersonIcon fetches a comma-separated list of
 * person icons into Android/data/Rms/head. A ../ in an id must not let a file land outside those
 * folders.
 */
package com.rennelin.eminview.mobile.rmsa.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ImageDownloadTest extends AppTestBase {

	private static byte[] icon(String id) throws Exception {
		return Files.readAllBytes(new File("stubs/data/icons/" + id + ".png").toPath());
	}

	@Test
	public void billboardImageAndPersonIconsDownloadInTheBackground() throws Exception {
		MainActivity main = start();
		File icon = new File("stubs/data/icons/1002.png");
		File sd = Environment.getExternalStorageDirectory();
		String url = SERVER + "/rms/system/person!loadPersonIcon?personId=1002";
		String path = plugin(main, BillBoardImgDownload.class, "getImgPath", url);
		assertEquals(sd + "/Android/data/Rms/billboard/1002", path);
		// The path comes back before the bytes arrive, so the test waits until the file reaches
		// the icon's size.
		waitFor(() -> new File(path).length() == icon.length());
		assertArrayEquals(icon("1002"), Files.readAllBytes(new File(path).toPath()));
		plugin(main, BillBoardImgDownload.class, "getImgPath", url.replace("1002", "../../x"));
		assertFalse(new File(sd, "Android/data/x").exists());

		// The ../1001 entry must not write Rms/1001.png outside the head folder.
		plugin(main, DataDicPlugin.class, "uiDownPersonIcon", "1001,1002,../1001");
		waitFor(() -> new File(sd, "Android/data/Rms/head/1002.png").length() == icon.length());
		assertArrayEquals(icon("1001"), Files.readAllBytes(new File(sd, "Android/data/Rms/head/1001.png").toPath()));
		assertArrayEquals(icon("1002"), Files.readAllBytes(new File(sd, "Android/data/Rms/head/1002.png").toPath()));
		assertFalse(new File(sd, "Android/data/Rms/1001.png").exists());
	}
}
