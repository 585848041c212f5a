/*
 * Runs the synchronous HTTP bridge against the local server at SERVER: plain requests,
 * JSON-envelope requests, error strings, the log-in-and-retry path for guarded calls, file
 * download and multipart upload. Errors come back as text, "el:" plus HOST_ERROR when the host
 * answers without the page and REQUEST_ERROR when nothing listens, so every case is a string
 * comparison.
 */
package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennelin.eminview.mobile.AppTestBase;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EminHttpRequestTest extends AppTestBase {

	@Test
	public void loadStringGetPostEnvelopeAndErrors() throws Exception {
		EminHttpRequest http = bridge(start(), "httpurlreq");
		assertEquals("1", http.loadString("GET", SERVER + "/meris/system!pagedown", "appcode=rms"));
		// The same action answers 1 for appcode rms over GET and 0 for oa over POST, so both the
		// method and the parameters reach the server.
		assertEquals("0", http.loadString("POST", SERVER + "/meris/system!pagedown", "appcode=oa"));
		String exec = SERVER + "/meris/interfaces/interface!mobileExec";
		assertEquals("李四", new JSONObject(http.loadString("POST", exec, "{\"interface\":\"getUser\",\"id\":1002}")).optString("name"));
		// An interface error keeps its message, ampersand included, behind the el: prefix, while
		// the download's not-found text passes through with no prefix.
		assertEquals("el:接口不存在:x&y", http.loadString("GET", exec, "{\"interface\":\"x&y\"}"));
		assertEquals("文件不存在:中文", http.loadString("POST", SERVER + "/rms/file/file!downloadFile", "id=中文"));
		assertEquals("el:" + EminHttpRequest.HOST_ERROR, http.loadString("GET", SERVER + "/meris/nothing", ""));
		// Nothing listens on port 1, so the request itself fails.
		assertEquals("el:" + EminHttpRequest.REQUEST_ERROR, http.loadString("GET", "http://127.0.0.1:1/meris/x", ""));
		assertTrue(Math.abs(System.currentTimeMillis() - http.getLoadTime()) < 5000);
	}

	@Test
	public void rmsCallWithoutLoginLogsInAndRetries() throws Exception {
		EminHttpRequest http = bridge(start(), "httpurlreq");
		// With no stored login the guarded call answers e:-1. Once loggedInBefore stores a login,
		// the bridge logs in, writes the User row and logininfo, and retries the call.
		assertEquals("e:-1", http.loadString("GET", SERVER + "/rms/system/message!mobileLoadMessageOld", "data=0"));
		loggedInBefore("zs123");
		assertEquals(3, new JSONArray(http.loadString("GET", SERVER + "/rms/system/message!mobileLoadMessageOld", "data=0")).length());
		assertEquals("[{\"name\":\"张三\"}]", EminDbHelper.getInstance().selectSql("SELECT name FROM User"));
		assertTrue(EminHttpRequest.logininfo.startsWith("u1001"));

		// After the session id is cleared for this base URL, the next guarded call still succeeds.
		http.clearSessionId("http://127.0.0.1:18080/rms/");
		assertNull(EminHttpRequest.cons.get("http://127.0.0.1:18080/rms/").getSessionId());
		assertEquals(2, new JSONArray(http.loadString("GET", SERVER + "/rms/system/message!mobileLoadMessageNew", "data=1700000000000")).length());
	}

	@Test
	public void downloadsAndMultipartUploads() throws Exception {
		EminHttpRequest http = bridge(start(), "httpurlreq");
		File dir = new File(host.current().getCacheDir(), "d");
		// The trailing space in the file name is trimmed, so the bytes land in plan.txt.
		http.downFile(SERVER + "/rms/file/file!downloadFile", "?id=7", dir.getPath(), "plan.txt ");
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/plan.txt").toPath()), Files.readAllBytes(new File(dir, "plan.txt").toPath()));

		File a = new File(dir, "a.txt"), b = new File(dir, "图.txt");
		Files.write(a.toPath(), "aaa".getBytes());
		Files.write(b.toPath(), "bbbb".getBytes("UTF-8"));
		JSONArray names = new JSONArray(http.uploadFiles("http://127.0.0.1:18082/IMServer/resource!upload?app=rms&host=127.0.0.1",
				a.getPath() + "|" + b.getPath()));
		assertTrue(names.getString(1).endsWith("_图.txt"));
		assertEquals("bbbb", new String(Files.readAllBytes(new File("target/stub-store/resources", names.getString(1)).toPath()), "UTF-8"));
		// A missing file turns the whole upload into a one-element array that holds the request
		// error.
		assertEquals("[el:" + EminHttpRequest.REQUEST_ERROR + "]", http.uploadFiles(SERVER + "/x", dir.getPath() + "/none"));
	}
}
