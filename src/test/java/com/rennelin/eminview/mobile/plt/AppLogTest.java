/*
 * Checks that each AppLog level writes one row to the AppLog table, and that
 * EminCrashExceptionHandler logs an uncaught exception before passing it on.
 */
package com.rennelin.eminview.mobile.plt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennelin.eminview.mobile.AppTestBase;
import com.rennelin.eminview.mobile.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.Host;

public class AppLogTest extends AppTestBase {

	@Test
	public void fourLevelsGoToAppLog() {
		// The stored row has double quotes where the message had single quotes: 网络'开启' is read
		// back as 网络"开启"; the four rows are expected in the order written.
		AppLog.debug("Net", "网络'开启'");
		AppLog.info("Dialog", "i");
		AppLog.warn("Dialog", "w");
		AppLog.error("Dialog", "e");
		assertEquals("[{\"level\":\"debug\",\"type\":\"Net\",\"loginfo\":\"网络\\\"开启\\\"\"},{\"level\":\"info\",\"type\":\"Dialog\",\"loginfo\":\"i\"},"
				+ "{\"level\":\"warn\",\"type\":\"Dialog\",\"loginfo\":\"w\"},{\"level\":\"error\",\"type\":\"Dialog\",\"loginfo\":\"e\"}]",
				EminDbHelper.getInstance().selectSql("SELECT level,type,loginfo FROM AppLog"));
	}

	@Test
	public void crashesAreLoggedAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// A recording handler goes in first, so init chains onto it and the pass-on can be seen.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			EminCrashExceptionHandler.init(Host.app());
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom");
			}, "worker");
			t.start();
			// The uncaught handlers run in the dying thread, so they have finished by the time
			// join returns.
			t.join();
		} finally {
			// Restoring the earlier handler keeps this test from changing later ones.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("boom", handedOn.get(0).getMessage());
		String log = EminDbHelper.getInstance().selectSql("SELECT level,type,loginfo FROM AppLog WHERE type='Crash'");
		// The log text is the thread name, a colon, then the printed stack trace.
		assertTrue(log, log.contains("\"level\":\"error\"") && log.contains("worker:java.lang.IllegalStateException: boom"));
	}
}
