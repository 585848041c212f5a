/*
 * Calls plugin classes by name through the plugin bridge. execute returns the result, or an error
 * text: ClassNotFound, NoSuchMethod or the thrown exception's string. executeForFunc passes the
 * same text to the success or failure function as a JavaScript call, which shows up after
 * host.settle().
 */
package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.rmsa.MainActivity;
import com.rennelin.eminview.mobile.rmsa.plugin.HXPlugin;
import com.rennelin.eminview.mobile.util.FilePlugin;
import com.rennelin.eminview.mobile.util.TwoDimensionCode;

import org.junit.Test;

public class EminPluginTest extends AppTestBase {

	@Test
	public void executeAndExecuteForFuncReportResultsAndErrors() {
		MainActivity main = start();
		EminPlugin p = bridge(main, "eminplugin");
		String qr = TwoDimensionCode.class.getName();
		assertEquals("false", p.execute(qr, "fileExist", "none"));
		assertEquals("ClassNotFound : a.B", p.execute("a.B", "run", ""));
		assertEquals("NoSuchMethod : nothing", p.execute(qr, "nothing", ""));
		String hx = HXPlugin.class.getName(), notNumber = "{\"cellnumber\":\"abc\",\"nickName\":\"x\"}";
		// A non-numeric cellnumber comes back as the exception's toString, not as a crash.
		assertEquals("java.lang.NumberFormatException: For input string: \"abc\"", p.execute(hx, "forwordActivity", notNumber));
		urls();
		p.executeForFunc(qr, "fileExist", "none", "ok", "fail");
		p.executeForFunc(qr, "nothing", "", "ok", "fail");
		p.executeForFunc(hx, "forwordActivity", notNumber, "ok", "fail");
		// a method that returns nothing, and an answer with a quote in it
		p.executeForFunc(FilePlugin.class.getName(), "selectPic", "", "ok", "fail");
		p.executeForFunc(qr, "create", "{\"text\":\"hi\",\"fileName\":\"it's\",\"width\":60}", "ok", "fail");
		host.settle();
		// Double quotes inside a result are escaped within the double-quoted argument, and a
		// method that returns nothing gives ok(""). Escaped slashes are turned back into plain
		// slashes before the comparison.
		assertEquals("[javascript:ok(\"false\");, javascript:fail(\"NoSuchMethod : nothing\");, "
				+ "javascript:fail(\"java.lang.NumberFormatException: For input string: \\\"abc\\\"\");, javascript:ok(\"\");, "
				+ "javascript:ok(\"" + Environment.getExternalStorageDirectory() + "/Android/data/Rms/QRCode/it's.png\");]",
				urls().toString().replace("\\/", "/"));
	}

	@Test
	public void activityResultsGoToThePluginCalledLast() {
		MainActivity main = start();
		plugin(main, FilePlugin.class, "loadSdcardFiles", "");
		urls();
		// The result of the activity started by the last plugin call goes to eminSuccessFunc, with
		// single quotes escaped inside its single-quoted argument.
		main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://x/?a='1'"));
		assertEquals("[javascript:eminSuccessFunc('http://x/?a=\\'1\\'');]", urls().toString());
	}
}
