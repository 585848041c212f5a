/*
 * Starts several file downloads at once and checks what each one sends to finishDownload. A file
 * that is stored answers with a JSON description of the saved copy. An unknown id answers a
 * not-found text, and a server failure answers an error text. A name that would leave the download
 * folder is refused with an exception text at once, and nothing is written for it.
 */
package com.rennelin.eminview.mobile.util;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;

import java.io.File;

import org.junit.Test;

public class FileDownloadPluginTest extends AppTestBase {

	/** The downloads run side by side: their answers in the order of the files' ids. */
	private static String sorted(java.util.List<String> urls) {
		// The answers arrive in whatever order the downloads finish. This sort puts them in a
		// fixed order: ":7," first, then ":8,", then ":99", and anything else (the failed id 9)
		// last.
		urls.sort(java.util.Comparator.comparing(u -> u.contains(":7,") ? 0 : u.contains(":8,") ? 1 : u.contains(":99") ? 2 : 3));
		return urls.toString();
	}

	@Test
	public void refAndDocFilesTextAnswersAndNamesOutsideTheFolder() {
		MainActivity main = start();
		String dir = Environment.getExternalStorageDirectory() + "/Android/data/Rms/file/";
		urls();
		plugin(main, FileDownloadPlugin.class, "start", "{\"type\":\"ref\",\"id\":7,\"name\":\"计划.txt\"}");
		plugin(main, FileDownloadPlugin.class, "start", "{\"type\":\"doc\",\"id\":8,\"name\":\"manual.txt\"}");
		plugin(main, FileDownloadPlugin.class, "start", "{\"type\":\"doc\",\"id\":99,\"name\":\"x.txt\"}");
		// the server lists document 9 but has lost its file: it answers an error
		plugin(main, FileDownloadPlugin.class, "start", "{\"type\":\"doc\",\"id\":9,\"name\":\"lost.txt\"}");
		assertEquals("java.lang.IllegalArgumentException: Invalid file name: ../x.txt",
				plugin(main, FileDownloadPlugin.class, "start", "{\"type\":\"ref\",\"id\":7,\"name\":\"../x.txt\"}"));
		// The path's slashes appear as \/ inside the JSON, and that JSON sits inside a quoted
		// JavaScript string, hence the doubled backslashes. Each totalSize must equal the length
		// of the file the stub serves from stubs/data.
		assertEquals("[javascript:finishDownload('{\\\"id\\\":7,\\\"name\\\":\\\"计划.txt\\\",\\\"path\\\":\\\"" + dir.replace("/", "\\\\/")
				+ "计划.txt\\\",\\\"totalSize\\\":" + new File("stubs/data/plan.txt").length() + "}');, "
				+ "javascript:finishDownload('{\\\"id\\\":8,\\\"name\\\":\\\"manual.txt\\\",\\\"path\\\":\\\"" + dir.replace("/", "\\\\/")
				+ "manual.txt\\\",\\\"totalSize\\\":" + new File("stubs/data/manual.txt").length() + "}');, "
				+ "javascript:finishDownload('文件不存在:99');, javascript:finishDownload('el:服务器下载异常');]", sorted(urls(4)));
		// The saved copy has the full length of the served file.
		assertEquals(new File("stubs/data/plan.txt").length(), new File(dir, "计划.txt").length());
		assertEquals(false, new File(dir, "../x.txt").exists());
	}
}
