/*
 * Installs itself as the process-wide default handler in front of whatever handler was there
 * before. It writes each uncaught exception's thread name and stack trace to AppLog at error
 * level, then hands the exception to that earlier handler.
 */
package com.rennelin.eminview.mobile.plt;

import android.content.Context;

import com.rennelin.eminview.mobile.util.AppLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：记录到AppLog后交给原来的处理器
 */
public class EminCrashExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	private EminCrashExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	public static void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Calling init again keeps the chain as it is instead of wrapping this handler around
		// itself.
		if (!(current instanceof EminCrashExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new EminCrashExceptionHandler(current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Logging failures are caught, so the earlier handler still runs.
		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			AppLog.error("Crash", thread.getName() + ":" + sw.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null when no default handler was set before init.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
