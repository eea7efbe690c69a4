/*
 * Immutable record of one cached thumbnail: the bitmap with the uri and type it was made for, plus
 * size, creation time, last read time and read count. Only the bitmap, uri, type and read count
 * have getters.
 */
package com.pv.db;

import android.graphics.Bitmap;

/**
 * One row of the thumbnail database: the bitmap, its uri and type, and its access figures.
 */
public class Thumbnail {

	private final Bitmap bitmap;
	private final String uri;
	private final String type;
	private final long size;
	private final long createTime;
	private final long lastGetTime;
	private final long totalGetCount;

	public Thumbnail(Bitmap bitmap, String uri, String type) {
		// A new thumbnail has size 0, has never been read (last read time 0, count 0), and takes
		// the current wall-clock time as its creation time.
		this(bitmap, uri, type, 0, System.currentTimeMillis(), 0, 0);
	}

	public Thumbnail(Bitmap bitmap, String uri, String type, long size, long createTime,
			long lastGetTime, long totalGetCount) {
		this.bitmap = bitmap;
		this.uri = uri;
		this.type = type;
		this.size = size;
		this.createTime = createTime;
		this.lastGetTime = lastGetTime;
		this.totalGetCount = totalGetCount;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getUri() {
		return uri;
	}

	public String getType() {
		return type;
	}

	public long getTotalGetCount() {
		return totalGetCount;
	}
}
