/*
 * Runs as a Runnable. It walks the external image table and then the video table, asking for each
 * row's mini thumbnail so the media store creates it; the bitmaps returned are not kept. cancel
 * sets a volatile flag that is checked before each row, so the walk stops after the current
 * thumbnail. The number of rows handled is logged at the end.
 */
package com.pv.thumbnails;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.pv.utils.Logger;

/**
 * Makes the media store create the thumbnails of the local pictures and videos, one after the
 * other, until all have one or cancel() is called.
 */
public class ThumbnailGenerator implements Runnable {

	private static final String TAG = "ThumbnailGenerator";

	private final Context context;

	private volatile boolean cancelled;

	public ThumbnailGenerator(Context context) {
		this.context = context;
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		ContentResolver resolver = context.getContentResolver();
		// Images come first; after a cancel, the video pass returns 0 at once because the loop
		// checks the flag before reading its first row.
		int count = generate(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false)
				+ generate(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
		Logger.info(TAG, (cancelled ? "Cancelled after " : "Generated ") + count + " thumbnails.");
	}

	private int generate(ContentResolver resolver, android.net.Uri media, boolean video) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = resolver.query(media, new String[] { MediaStore.MediaColumns._ID }, null, null, null);
			// A null cursor from query ends the loop at once, and that table counts 0.
			while (cursor != null && !cancelled && cursor.moveToNext()) {
				long id = cursor.getLong(0);
				if (video)
					MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
				else
					MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
				// Counts rows requested, whether or not a thumbnail came back.
				count++;
			}
		} catch (Exception e) {
			// A failure ends only this table's pass: the rows counted before it are still
			// returned, and the video pass still runs after an image failure.
			Logger.warn(TAG, "Thumbnail generation failed", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}
}
