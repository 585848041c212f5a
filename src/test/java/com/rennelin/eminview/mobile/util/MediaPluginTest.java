/*
 * Checks how the media plugin sends files and captures to the IM server and plays stored media. An
 * upload or a photo result becomes a FILE or IMG message from 1001 to person 1002. The test waits
 * until no row with a sequence is left, that is, until the sent message has been acknowledged.
 * Playing a resource downloads it once into the dialog folder and opens a viewer.
 */
package com.rennelin.eminview.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.Host;

public class MediaPluginTest extends AppTestBase {
	/**
	 * The closing brace is left off on purpose, so each call can append its own fields or just
	 * "}".
	 */
	private static final String TO = "{\"fromId\":1001,\"targetType\":\"person\",\"targetId\":1002";

	private String lastIm() {
		// The newest request the IM server has received.
		return imReceived().get(imReceived().size() - 1);
	}

	@Test
	public void filesAreUploadedThenSentAndPendingUntilAcknowledged() throws Exception {
		MainActivity main = start();
		imLoggedIn();
		File doc = new File(main.getCacheDir(), "报告.doc");
		Files.write(doc.toPath(), "report".getBytes());
		plugin(main, MediaPlugin.class, "uploadFile", TO + ",\"fpath\":\"" + doc.getPath() + "\"}");
		waitFor(() -> lastIm().startsWith("FILE"));
		// The file name is sent with a numeric prefix and an underscore ahead of the original
		// name.
		assertTrue(lastIm(), lastIm().matches("FILE 1001 person:1002 \\[\"\\d+_报告\\.doc\"\\]"));
		// A pending row keeps its seq until the server acknowledges it. The wait ends when no row
		// with a non-empty seq remains.
		waitFor(() -> EminDbHelper.getInstance().selectSql("SELECT * FROM DialogResponse WHERE seq<>''").equals("[]"));

		String[][] takes = { { "selectPhoto", Intent.ACTION_PICK }, { "takeVideo", MediaStore.ACTION_VIDEO_CAPTURE },
				{ "takeAudio", MediaStore.Audio.Media.RECORD_SOUND_ACTION }, { "takePhoto", MediaStore.ACTION_IMAGE_CAPTURE } };
		// Each capture method only starts its intent. Only the last one, takePhoto, is answered
		// here through photoResult.
		for (String[] t : takes) {
			plugin(main, MediaPlugin.class, t[0], TO + "}");
			assertEquals(t[1], host.started.get(host.started.size() - 1).getAction());
		}
		urls();
		host.photoResult();
		waitFor(() -> lastIm().startsWith("IMG"));
		assertTrue(lastIm(), lastIm().matches("IMG 1001 person:1002 \\[\"\\d+_IMG_\\d+\\.jpg\"\\]"));
		// After the photo is sent, the page is asked to reload its dialog view if it defines
		// loadDialog.
		assertTrue(urls().contains("javascript:if(typeof loadDialog=='function')loadDialog();"));
	}

	@Test
	public void playDownloadsOnceAndOpensAViewer() throws Exception {
		MainActivity main = start();
		// The file is placed in the stub server's resource store, so the URL below serves these
		// two bytes.
		File stored = new File("target/stub-store/resources/77_pic.png");
		Files.write(stored.toPath(), new byte[] { 7, 7 });
		plugin(main, MediaPlugin.class, "playImage", "http://127.0.0.1:18082/IMServer/resource/77_pic.png");
		File local = new File(Environment.getExternalStorageDirectory(), "Android/data/Rms/dialog/77_pic.png");
		assertEquals(2, local.length());
		Intent view = host.started.get(host.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW + " " + android.net.Uri.fromFile(local) + " image/png", view.getAction() + " " + view.getData() + " " + view.getType());
		// Once the stored copy is deleted, the second play can only succeed from the local copy.
		// So the length stays 2 and the viewer is still opened.
		stored.delete();
		plugin(main, MediaPlugin.class, "playFile", "http://127.0.0.1:18082/IMServer/resource/77_pic.png");
		assertEquals(2, local.length());
		assertEquals(Intent.ACTION_VIEW, host.started.get(host.started.size() - 1).getAction());
	}
}
