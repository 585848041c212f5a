/*
 * Writes log entries as rows of the AppLog table through the shared EminDbHelper instance, one row
 * per call. The four methods build the same INSERT statement and differ only in the level literal
 * they store: debug, info, warn or error.
 */
package com.rennelin.eminview.mobile.util;

import com.rennelin.eminview.mobile.plt.EminDbHelper;

/**
 * 日志记录
 * 
 */
public class AppLog {

	public static void debug(String type, String text) {
		// Single quotes in type and text become double quotes so they cannot close the SQL string
		// literal early. A null type or text throws NullPointerException before anything is
		// written. The time column gets the current epoch milliseconds as a quoted string.
		String s = "INSERT INTO AppLog(level,type,loginfo,time) VALUES('debug','"
				+ type.replaceAll("'", "\"")
				+ "','"
				+ text.replaceAll("'", "\"")
				+ "','" + System.currentTimeMillis() + "')";
		// The statement goes to executeSqls wrapped as a one-element array.
		EminDbHelper.getInstance().executeSqls(new String[] { s });
	}

	public static void info(String type, String text) {
		String s = "INSERT INTO AppLog(level,type,loginfo,time) VALUES('info','"
				+ type.replaceAll("'", "\"")
				+ "','"
				+ text.replaceAll("'", "\"")
				+ "','" + System.currentTimeMillis() + "')";
		EminDbHelper.getInstance().executeSqls(new String[] { s });
	}

	public static void warn(String type, String text) {
		String s = "INSERT INTO AppLog(level,type,loginfo,time) VALUES('warn','"
				+ type.replaceAll("'", "\"")
				+ "','"
				+ text.replaceAll("'", "\"")
				+ "','" + System.currentTimeMillis() + "')";
		EminDbHelper.getInstance().executeSqls(new String[] { s });
	}

	public static void error(String type, String text) {
		String s = "INSERT INTO AppLog(level,type,loginfo,time) VALUES('error','"
				+ type.replaceAll("'", "\"")
				+ "','"
				+ text.replaceAll("'", "\"")
				+ "','" + System.currentTimeMillis() + "')";
		EminDbHelper.getInstance().executeSqls(new String[] { s });
	}
}
