/*
 * Joins several thumbnail cursors into one row sequence through MergeCursor and sends thumbnail,
 * drawable and item lookups to whichever child holds the current row. Change and error events from
 * the children are passed on to this cursor's own listeners. Change events are held back until
 * every child reports loaded. Cache access, item insertion and the scroll listener all come from
 * the single child at primaryIndex.
 */
package com.pv.metadata.cursor;

import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.utils.ObserverSet;

import java.util.ArrayList;

public class MergedMetadataCursor extends MergeCursor implements ThumbnailCursor {
	
	/**
	 * Children are kept in constructor order, which getCursorAt relies on to match the order in
	 * which MergeCursor stacks their rows.
	 */
	private ArrayList<ThumbnailCursor> cursors = new ArrayList<ThumbnailCursor>();
	protected ObserverSet<ThumbnailCursor.Listener> observers = new ObserverSet<ThumbnailCursor.Listener>(ThumbnailCursor.Listener.class);
	private int primaryIndex = 0;

	public MergedMetadataCursor(ThumbnailCursor[] cursors, int primaryIndex) {
		super(cursors);
		
		this.primaryIndex = primaryIndex;
		
		for(int i=0; i<cursors.length; i++)
		{
			this.cursors.add(cursors[i]);
			
			// Each child gets its own forwarding listener. An error passes through at once, while
			// a change in one child reaches this cursor's listeners only once every child is
			// loaded.
			cursors[i].addObserver(new Listener(){

				@Override
				public void onError(ThumbnailCursor cursor, Throwable t) {
					notifyError(t);
				}

				@Override
				public void onChanged(ThumbnailCursor cursor) {
					
					if(isLoaded()){
						notifyChanged();
					}
				}
			});
		}
	}
	
	@Override
	public void close()
	{
		observers.clear();
		
		super.close();
	}

	@Override
	public Bitmap getThumbnail(int columnIndex, int width, int height) {
		
		ThumbnailCursor cursor = getCursorAt(getPosition());
		return cursor != null ? cursor.getThumbnail(columnIndex, width, height) : null;
	}

	@Override
	public Drawable getDrawable(int columnIndex, int width, int height) {
		
		ThumbnailCursor cursor = getCursorAt(getPosition());
		return cursor != null ? cursor.getDrawable(columnIndex, width, height) : null;
	}
	
	@Override
	public ImageCache2 getItem() {
		ThumbnailCursor cursor = getCursorAt(getPosition());
		return cursor != null ? cursor.getItem() : null;
	}

	@Override
	public MetadataCursor.ScrollHandler getScrollListener() {
		
		// getCache and addItem index without this check, so primaryIndex must be a valid child
		// index for them.
		return cursors.size() > primaryIndex 
				? cursors.get(primaryIndex).getScrollListener() 
				: null;
	}
	
	protected void notifyError(Throwable t)
	{
		observers.getProxy().onError(this, t);
	}
	
	protected void notifyChanged()
	{
		observers.getProxy().onChanged(this);
	}
	
	@Override
	public void addObserver(Listener listener) {
		if(!observers.contains(listener))
			observers.add(listener);
	}
	
	@Override
	public void removeObserver(Listener listener) {
		observers.remove(listener);
	}
	

	/**
	 * Maps a merged position to its child by adding up child counts. With counts 3 and 5, position
	 * 4 skips the first child (rows 0 to 2), falls in the second at local row 1, moves that child
	 * there and returns it. This moves the child as a side effect, and a position at or past the
	 * total count gives null.
	 */
	public ThumbnailCursor getCursorAt(int position)
	{
		int base = 0;
		for(ThumbnailCursor c:cursors)
		{
			if(position < base + c.getCount())
			{
				c.moveToPosition(position - base);
				return c;
			}
			else 
			{
				base += c.getCount();
			}
		}
		
		return null;
	}

	/**
	 * True only when every child is loaded, so a cursor with no children counts as loaded.
	 */
	@Override
	public boolean isLoaded() {
		for(ThumbnailCursor c:cursors)
		{
			if(!c.isLoaded())
				return false;
		}
		
		return true;
	}

	@Override
	public MetadataCache getCache() {
		return cursors.get(primaryIndex).getCache();
	}

	@Override
	public boolean addItem(ImageCache2 item) {
		return cursors.get(primaryIndex).addItem(item);
	}


}
