/*
 * Each level method is only a guard in front of out, which passes the matching android.util.Log
 * priority.
 */
package com.zalmerio.base;

import android.util.Log;

/**
 * Log wrapper: a line is written only when the caller's debug flag is set.
 */
public class MyLogger {

	public static void d(boolean debug, String tag, String msg) {
		if (debug) out(Log.DEBUG, tag, msg);
	}

	public static void i(boolean debug, String tag, String msg) {
		if (debug) out(Log.INFO, tag, msg);
	}

	public static void e(boolean debug, String tag, String msg) {
		if (debug) out(Log.ERROR, tag, msg);
	}

	public static void w(boolean debug, String tag, String msg) {
		if (debug) out(Log.WARN, tag, msg);
	}

	public static void v(boolean debug, String tag, String msg) {
		if (debug) out(Log.VERBOSE, tag, msg);
	}

	private static void out(int level, String tag, String msg) {
		try {
			// Prepending "" turns a null msg into the text "null" before it reaches Log.println.
			Log.println(level, tag, "" + msg);
		} catch (Throwable t) {
			// outside Android (plain JVM) the log goes to stdout
			System.out.println(tag + ": " + msg);
		}
	}
}
