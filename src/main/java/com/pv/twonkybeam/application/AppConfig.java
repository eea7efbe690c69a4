/*
 * Keeps the app's settings as a map whose keys are fixed up front, each starting as null, along
 * with the installed version name. Callers walk getSettingKeys, fill values with putSetting (for
 * example from an override file) and read them back with getValue. Until initializeSettings has
 * run successfully, getAppVersion returns null.
 */
package com.pv.twonkybeam.application;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pv.twonkybeam.log.Logger;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The app's configurable settings: page extractor and usage report endpoints with their
 * credentials, a comment, and the browser home's channel list and thumbnail prefix. An override config file or bundle may replace any of them.
 */
public class AppConfig {
	private static final String TAG = AppConfig.class.getSimpleName();
	/**
	 * The map is linked and seeded from this array, so getSettingKeys iterates in exactly this
	 * order.
	 */
	private static final String[] KEYS = {
		"js_extract_url", "js_extract_user", "js_extract_pwd", "js_extract_realm",
		"report_usage_url", "report_usage_user", "report_usage_pwd", "comment",
		"channel_list_url", "channel_thumbnail_url"
	};

	private final LinkedHashMap<String, String> settings = new LinkedHashMap<String, String>();
	private String appVersion;

	public AppConfig(Context context) {
		// Seeding every key with null makes the whole key set visible before any value is known.
		// For those keys, getValue gives null until putSetting fills them.
		for (String key : KEYS) {
			settings.put(key, null);
		}
	}

	/** Reads the installed package's version name. */
	public void initializeSettings(Context context) {
		try {
			// Flag 0 asks for no extra package details. Only versionName is read.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure appVersion keeps its previous value, which is null if no earlier call
			// succeeded.
			Logger.error(TAG, "initializeSettings, package not found: " + e);
		}
	}

	public Set<String> getSettingKeys() {
		// This is the map's live key view rather than a snapshot, and reading it is not
		// synchronized like putSetting and getValue.
		return settings.keySet();
	}

	public synchronized void putSetting(String key, String value) {
		// A key outside KEYS is accepted and added after the seeded ones.
		settings.put(key, value);
	}

	public synchronized String getValue(String key) {
		// Returns null both for a seeded key with no value yet and for a key that was never put.
		return settings.get(key);
	}

	public String getAppVersion() {
		return appVersion;
	}
}
