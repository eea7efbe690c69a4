/*
 * Builds paths under the external storage root: the app's folder under Android/data and its cache
 * subfolder. Each directory getter creates its folder before returning the path.
 */
package com.pv.utils;

import android.os.Environment;

import java.io.File;

/**
 * Paths on the device's shared storage where the app keeps its files.
 */
public class StorageUtils {

	/** The root of the shared storage; download folders are made below it. */
	public static String getRootPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** The app's own folder on the shared storage. */
	public static String getStoragePath() {
		return getRootPath() + File.separator + "Android" + File.separator + "data"
				+ File.separator + "com.pv.twonkybeam";
	}

	/** The app's own folder, made if missing. */
	public static String getStorageDirectory() {
		return makeDirectory(getStoragePath());
	}

	/** The folder for temporary and cached files, made if missing. */
	public static String getCacheDirectory() {
		return makeDirectory(getStoragePath() + File.separator + "cache");
	}

	private static String makeDirectory(String path) {
		// The result of mkdirs is not checked, so the path is returned whether or not the folder
		// exists afterwards.
		new File(path).mkdirs();
		return path;
	}
}
