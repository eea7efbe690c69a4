/*
 * Static getters and setters over the one SharedPreferences object that TwonkyBeamApplication
 * hands out. Each setter writes through put or its own editor and commits before returning. Each
 * getter falls back to a fixed default when its key was never written. Two settings, show playlist
 * and clear queue, are three-state: getChoice separates "never chosen" from false, and their reset
 * methods remove the key instead of writing false.
 */
package com.pv.twonkybeam.application;

import android.content.SharedPreferences;

/**
 * Static access to the app's settings in the "preferences" file. The keys the settings screen
 * shows (TmsMasterShareMode, preferredBandwidth) are the same keys its preferences write.
 */
public class AppPreferences {
	/**
	 * These strings are the stored key names. Renaming one orphans any value already saved under
	 * the old name.
	 */
	private static final String STARTUP_WELCOME_SHOWN = "startupWelcomeShown";
	private static final String STARTUP_TUTORIAL_SHOWN = "startupTutorialShown";
	private static final String DOWNLOAD_TIP_SHOWN = "downloadTipShown";
	private static final String FLOW_PENDING = "flowPending";
	private static final String LOGGING_ENABLED = "loggingEnabled";
	private static final String TWONKY_LOGGING = "twonkyLogging";
	private static final String TWONKY_LOG_LEVEL = "twonkyLogLevel";
	private static final String TWONKY_LOG_SOURCES = "twonkyLogSources";
	private static final String TMS_DATA_SHARING = "TmsDataSharing";
	private static final String TMS_MASTER_SHARE_MODE = "TmsMasterShareMode";
	private static final String PREFERRED_BANDWIDTH = "preferredBandwidth";
	private static final String PHOTO_INTERVAL = "photoInterval";
	private static final String SAVED_RENDERER = "savedRenderer";
	private static final String SHOW_PLAYLIST = "showPlaylist";
	private static final String CLEAR_QUEUE = "clearQueue";

	private static SharedPreferences prefs() {
		return TwonkyBeamApplication.getPreferences();
	}

	private static void put(String key, boolean value) {
		// commit() writes synchronously, so the value is on disk when the setter returns.
		prefs().edit().putBoolean(key, value).commit();
	}

	/** A tri-state answer: null while the user has not chosen to remember one. */
	private static Boolean getChoice(String key) {
		// Checking contains first is what yields the third state. For example, after
		// setShowPlaylist(false) this gives FALSE, but after resetShowPlaylist it gives null
		// because the key is gone.
		return prefs().contains(key) ? Boolean.valueOf(prefs().getBoolean(key, false)) : null;
	}

	private static void remove(String key) {
		// Removing the key, rather than writing false, returns getChoice to null.
		prefs().edit().remove(key).commit();
	}

	public static boolean isStartupWelcomeShown() {
		return prefs().getBoolean(STARTUP_WELCOME_SHOWN, false);
	}

	public static void setStartupWelcomeShown() {
		put(STARTUP_WELCOME_SHOWN, true);
	}

	public static void setStartupTutorialShown() {
		put(STARTUP_TUTORIAL_SHOWN, true);
	}

	/**
	 * Writing false here reads the same as a key never written, since the getters default to
	 * false.
	 */
	public static void resetStartupTutorial() {
		put(STARTUP_TUTORIAL_SHOWN, false);
	}

	public static boolean isDownloadTipShown() {
		return prefs().getBoolean(DOWNLOAD_TIP_SHOWN, false);
	}

	public static void setDownloadTipShown() {
		put(DOWNLOAD_TIP_SHOWN, true);
	}

	public static void resetDownloadTip() {
		put(DOWNLOAD_TIP_SHOWN, false);
	}

	public static boolean isFlowPending() {
		return prefs().getBoolean(FLOW_PENDING, false);
	}

	public static void setFlowPending(boolean pending) {
		put(FLOW_PENDING, pending);
	}

	public static boolean isLoggingEnabled() {
		return prefs().getBoolean(LOGGING_ENABLED, false);
	}

	public static void setLoggingEnabled(boolean enabled) {
		put(LOGGING_ENABLED, enabled);
	}

	public static void setTwonkyLogging(boolean enabled, int level, int sources) {
		// All three values go through one editor and one commit, so they are stored together.
		prefs().edit().putBoolean(TWONKY_LOGGING, enabled).putInt(TWONKY_LOG_LEVEL, level)
				.putInt(TWONKY_LOG_SOURCES, sources).commit();
	}

	public static boolean isTwonkyLoggingEnabled() {
		return prefs().getBoolean(TWONKY_LOGGING, false);
	}

	public static int getTwonkyLoggingLevel() {
		// Level and sources both default to 0 when setTwonkyLogging was never called.
		return prefs().getInt(TWONKY_LOG_LEVEL, 0);
	}

	public static int getTwonkyLoggingSources() {
		return prefs().getInt(TWONKY_LOG_SOURCES, 0);
	}

	public static boolean isTmsDataSharing() {
		return prefs().getBoolean(TMS_DATA_SHARING, false);
	}

	public static void setTmsDataSharing(boolean enabled) {
		put(TMS_DATA_SHARING, enabled);
	}

	public static boolean isTmsMasterShareMode() {
		return prefs().getBoolean(TMS_MASTER_SHARE_MODE, false);
	}

	public static void setTmsMasterShareMode(boolean enabled) {
		put(TMS_MASTER_SHARE_MODE, enabled);
	}

	public static String getPreferredBandwidth() {
		// "auto" is returned until the settings screen writes another value under this key.
		return prefs().getString(PREFERRED_BANDWIDTH, "auto");
	}

	/** Slide show delay in seconds. */
	public static int getPhotoInterval() {
		// Defaults to 5 seconds when never set.
		return prefs().getInt(PHOTO_INTERVAL, 5);
	}

	public static void setPhotoInterval(int seconds) {
		// The value is stored as given, with no range check, so 0 or a negative number is kept as
		// it is.
		prefs().edit().putInt(PHOTO_INTERVAL, seconds).commit();
	}

	public static boolean hasSavedRenderer() {
		return prefs().getBoolean(SAVED_RENDERER, false);
	}

	public static void setSavedRenderer(boolean saved) {
		put(SAVED_RENDERER, saved);
	}

	public static Boolean getShowPlaylist() {
		// null means the user has not chosen to remember an answer, so callers must test for null
		// before unboxing.
		return getChoice(SHOW_PLAYLIST);
	}

	public static void setShowPlaylist(boolean show) {
		put(SHOW_PLAYLIST, show);
	}

	public static void resetShowPlaylist() {
		remove(SHOW_PLAYLIST);
	}

	public static Boolean getClearQueue() {
		// This follows the same three-state rule as getShowPlaylist: null until set, and null
		// again after resetClearQueue.
		return getChoice(CLEAR_QUEUE);
	}

	public static void setClearQueue(boolean clear) {
		put(CLEAR_QUEUE, clear);
	}

	public static void resetClearQueue() {
		remove(CLEAR_QUEUE);
	}
}
