/*
 * Converts between the numeric container ID strings of a UPnP content tree and the PersistantId
 * enum, and builds and parses ID paths whose segments are joined by "$". A lookup table, filled
 * once at class load, lets findIdForPath resolve the last segment of a path, so "0$1$12" gives
 * "12" and then ID_MUSIC_ALBUMS. Null or empty input gives null, or an empty string from joinIds,
 * rather than an exception.
 */
package com.pv.twonkybeam.util;

import android.text.TextUtils;

import java.util.HashMap;

public final class UpnpUtil {
	/**
	 * Keyed by ID string; all 48 strings are distinct, so no constant overwrites another.
	 */
	private static final HashMap<String, PersistantId> idsByString = new HashMap<String, PersistantId>();
	static {
		for (PersistantId id : PersistantId.values()) {
			idsByString.put(id.getIdString(), id);
		}
	}

	public enum PersistantId {
		ID_ROOT("0"), ID_MUSIC("1"), ID_PICTURES("2"), ID_VIDEO("3"), ID_MUSIC_DLNA("4"), ID_PICTURES_DLNA("5"), ID_VIDEO_DLNA("6"), 
		ID_SOURCE_FOLDERS("7"), ID_MUSIC_ALL("8"), ID_MUSIC_PLAYLISTS("9"), ID_MUSIC_GENRE("10"), ID_MUSIC_ARTISTS("11"), 
		ID_MUSIC_ALBUMS("12"), ID_MUSIC_FOLDERS("13"), ID_MUSIC_RATING("14"), ID_MUSIC_ARTISTINDEX("15"), 
		ID_MUSIC_ARTISTALBUM("16"), ID_MUSIC_GENREALBUM("17"), ID_MUSIC_GENREARTISTALBUM("18"), ID_MUSIC_COMPOSER("19"), 
		ID_PICTURES_ALL("20"), ID_PICTURES_PLAYLISTS("21"), ID_PICTURES_FOLDERS("22"), ID_PICTURES_DATE("23"), 
		ID_PICTURES_ALBUMS("24"), ID_PICTURES_KEYWORDS("25"), ID_PICTURES_RATING("26"), ID_VIDEO_ALL("27"), 
		ID_VIDEO_PLAYLISTS("28"), ID_VIDEO_GENRE("29"), ID_VIDEO_DATE("30"), ID_VIDEO_ACTORS("31"), ID_VIDEO_SERIES("32"), 
		ID_VIDEO_FOLDERS("33"), ID_VIDEO_RATING("34"), ID_VIDEO_ALBUMS("35"), ID_VIDEO_TITLEINDEX("36"), ID_PLAYLISTS("37"), 
		ID_VIDEO_CLASSIFIED("38"), ID_MUSIC_MYTWONKY("39"), ID_PICTURES_MYTWONKY("40"), ID_VIDEO_MYTWONKY("41"), 
		ID_PICTURES_GEO("42"), ID_MUSIC_RADIO("43"), ID_VIDEO_LIVETV("44"), ID_MUSIC_ONLINE("45"), ID_PICTURES_ONLINE("46"), 
		ID_VIDEO_ONLINE("47");

		final String mIdString;

		PersistantId(String idString) {
			mIdString = idString;
		}

		public String getIdString() {
			return mIdString;
		}
	}

	/**
	 * Null IDs are skipped and the separator is written only between appended segments, so
	 * (ID_ROOT, null, ID_VIDEO) gives "0$3", and a null or empty argument gives an empty string.
	 */
	public static String joinIds(PersistantId... ids) {
		StringBuilder pathBuilder = new StringBuilder();
		if (ids != null) {
			for (PersistantId id : ids) {
				if (id != null) {
					if (pathBuilder.length() > 0) {
						pathBuilder.append("$");
					}
					pathBuilder.append(id.getIdString());
				}
			}
		}
		return pathBuilder.toString();
	}

	public static String[] splitIds(String idPath) {
		// split takes a regular expression, so the dollar sign must be escaped; trailing empty
		// segments are dropped, so "1$" gives one segment and "$" gives none.
		return TextUtils.isEmpty(idPath) ? null : idPath.split("\\$");
	}

	public static String lastIdSegment(String idPath) {
		String lastSegment = null;
		if (!TextUtils.isEmpty(idPath)) {
			String[] segments = splitIds(idPath);
			// The length check covers a path made only of separators, which splits into an empty
			// array.
			if (segments != null && segments.length > 0) {
				lastSegment = segments[segments.length - 1];
			}
		}
		return lastSegment;
	}

	public static PersistantId findIdForPath(String idPath) {
		return TextUtils.isEmpty(idPath) ? null : findIdByString(lastIdSegment(idPath));
	}

	public static PersistantId findIdByString(String idStirng) {
		// Matching is exact, so "012" or " 12" is not found and yields null.
		return TextUtils.isEmpty(idStirng) ? null : idsByString.get(idStirng);
	}

}
