/*
 * Cursor contract for rows backed by a metadata cache that can also supply thumbnails, drawables
 * and the underlying item for the current row. It reports load state, notifies listeners of
 * changes and errors, and supplies a scroll listener and item insertion.
 */
package com.pv.metadata.cursor;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;

public interface ThumbnailCursor extends Cursor {
	
	/*
	 * Interface for thumbnail cursors.
	 */
	
	MetadataCache getCache();
	
	public Bitmap getThumbnail(int columnIndex, int width, int height);
	public Drawable getDrawable(int column, int width, int height);
	
	public boolean isLoaded();
	
	/**
	 * Callbacks a cursor fires when its data changes or loading fails.
	 */
	public interface Listener
	{
		public void onChanged(ThumbnailCursor cursor);
		public void onError(ThumbnailCursor cursor, Throwable t);
	}

	public void addObserver(Listener listener);
	public void removeObserver(Listener listener);
	
	public ImageCache2 getItem();
	
	MetadataCursor.ScrollHandler getScrollListener();
	boolean addItem(ImageCache2 item);
}
