package com.pv.utils;

/**
 * Build and run-time switches of the app and its libraries. All are off unless set.
 */
public class AppFlags {
	/** Debug logging of the com.pv libraries (Logger). */
	public static boolean debuggable = false;
	/** Debug logging and details of the app. */
	public static boolean debug = false;
	/** Instrumentation timers and statistics. */
	public static boolean instrumented = false;
	/** Verbose output of the embedded server. */
	public static boolean verbose = false;
	/** Extra logging of the media SDK. */
	public static boolean verboseLogging = false;
	/** Logging of the media libraries, set at start-up from the settings. */
	public static boolean loggingEnabled = false;
	/** Diagnostics of the media libraries, set at start-up from the settings. */
	public static boolean diagnosticsEnabled = false;
	/** Treats every Wi-Fi network as secure for DTCP. */
	public static boolean forceSecureWifi = false;
	/** Crash reporting. */
	public static boolean crashlyticsEnabled = false;
	/** Usage analytics. */
	public static boolean analyticsAllowed = false;
}
