/*
 * Writes through android.util.Log only when AppFlags.debug or the switch set by setEnabled is on.
 * Each call, logged or not, then passes a severity letter (D, E, I, V or W), the tag and the
 * message to record.
 */
package com.pv.twonkybeam.log;

import android.util.Log;

import com.pv.utils.AppFlags;

public class Logger
{
    /**
     * Static and package-private; setEnabled(true) turns on Android logging even when
     * AppFlags.debug is false.
     */
    static boolean enabled = false;

    
    private static void record(String severity, String tag, String msg) {
    }
    
	public static void debug(String tag, String msg) {
		if(AppFlags.debug || enabled) Log.d(tag, msg);
		record("D", tag, msg);
	}

	/**
	 * The Throwable overloads pass tr to Log, but record receives only the message.
	 */
	public static void debug(String tag, String msg, Throwable tr) {
		if(AppFlags.debug || enabled) Log.d(tag, msg, tr);
		record("D", tag, msg);
	}

	public static void error(String tag, String msg) {
		if(AppFlags.debug || enabled) Log.e(tag, msg);
		record("E", tag, msg);
	}

	public static void error(String tag, String msg, Throwable tr) {
		if(AppFlags.debug || enabled) Log.e(tag, msg, tr);
		record("E", tag, msg);
	}

	public static void info(String tag, String msg) {
		if(AppFlags.debug || enabled) Log.i(tag, msg);
		record("I", tag, msg);
	}

	public static void info(String tag, String msg, Throwable tr) {
		if(AppFlags.debug || enabled) Log.i(tag, msg, tr);
		record("I", tag, msg);
	}

	public static void setEnabled(boolean bEnabled) {
        enabled = bEnabled;
	}

	public static void verbose(String tag, String msg) {
		if(AppFlags.debug || enabled) Log.v(tag, msg);
		record("V", tag, msg);
	}

	public static void verbose(String tag, String msg, Throwable tr) {
		if(AppFlags.debug || enabled) Log.v(tag, msg, tr);
		record("V", tag, msg);
	}

	public static void warn(String tag, String msg) {
		if(AppFlags.debug || enabled) Log.w(tag, msg);
		record("W", tag, msg);
	}

	public static void warn(String tag, String msg, Throwable tr) {
		if(AppFlags.debug || enabled) Log.w(tag, msg, tr);
		record("W", tag, msg);
	}
}
