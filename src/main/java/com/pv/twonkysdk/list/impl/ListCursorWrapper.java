/*
 * Presents a ThumbnailCursor as a ListItemCursor. Nearly every Cursor method passes straight to
 * the wrapped cursor, while getItem turns the thumbnail cursor's current item into a
 * ListItemMetadata. The constructor connects two paths: errors and changes reported by the
 * thumbnail cursor are re-sent to this wrapper's own CursorListener set, and a ContentObserver
 * requeries the wrapped cursor whenever its content changes. The observer stays registered from
 * construction until close, which removes it before closing the wrapped cursor.
 */
package com.pv.twonkysdk.list.impl;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pv.metadata.cursor.ThumbnailCursor;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.utils.ObserverSet;

import java.util.Set;

/**
 * List item cursor wrapper;
 */
public class ListCursorWrapper implements ListItemCursor {

	/**
	 * Set of listeners observing this cursor;
	 */
	private ObserverSet<CursorListener> listeners = new ObserverSet<CursorListener>(CursorListener.class);
	
	/**
	 * The wrapped cursor;
	 */
	private ThumbnailCursor cursor;
	
	/**
	 * Requeries the wrapped cursor on content changes;
	 */
	private ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		
		@Override
		public void onChange(boolean selfChange) {
			// Because the observer was built with a Handler on the main looper, this requery runs
			// on the main thread.
			cursor.requery();
		}
		
	};
	
	/**
	 * Observe the cursor;
	 * @param cursor cursor to wrap;
	 */
	public ListCursorWrapper (ThumbnailCursor cursor) {
		
		//validate the argument
		if (cursor == null) {
			// A null cursor is rejected at once, since every other method dereferences the field
			// without checking it.
			throw new NullPointerException ("Cursor can't be null.");
		}
		
		//associate the cursor; monitor for changes;
		this.cursor = cursor;
		// The thumbnail cursor's own listener feeds this wrapper's listener set, so callers
		// subscribe here rather than to the wrapped cursor.
		cursor.addObserver(new ThumbnailCursor.Listener() {
			
			@Override
			public void onError(ThumbnailCursor sender, Throwable t) {
				// The error is re-sent with this wrapper as sender, not the thumbnail cursor that
				// raised it.
				notifyError(t);
			}
			
			@Override
			public void onChanged(ThumbnailCursor sender) {
				notifyChanged();
			}
		}); 
		
		// Registering on the wrapped cursor lets its content notifications reach onChange, which
		// then requeries it.
		this.cursor.registerContentObserver(observer);
	}
	
	/**
	 * Get the list item associated with the;
	 * current cursor position;
	 * @return the current list item;
	 * Returns null if the cursor has no current item;
	 */
	@Override
	public ListItem getItem () {
		// Each call builds a new ListItemMetadata around the thumbnail cursor's current item, so
		// two calls at the same position return distinct objects; with no current item the result
		// is null.
		return cursor.getItem() != null? new ListItemMetadata(cursor.getItem()) : null;
	}
	
	/**
	 * Fire onChanged event;
	 */
	protected void notifyChanged() {
		// Every listener in the set is reached through the set's proxy, with this wrapper passed
		// as the changed cursor.
		listeners.getProxy().onChanged(this);
	}
	
	/**
	 * Fire onError event;
	 */
	protected void notifyError(Throwable t) {
		listeners.getProxy().onError(this, t);
	}

	@Override
	public void close() {
		// The observer is removed before the cursor is closed, so no requery is started from this
		// wrapper after close.
		cursor.unregisterContentObserver(observer);
		cursor.close();
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		cursor.copyStringToBuffer(columnIndex, buffer);
		
	}

	@Override
	public void deactivate() {
		cursor.deactivate();		
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return cursor.getBlob(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return cursor.getColumnCount();
	}

	@Override
	public int getColumnIndex(String columnName) {
		return cursor.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		return cursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String getColumnName(int columnIndex) {
		return cursor.getColumnName(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		return cursor.getColumnNames();
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public double getDouble(int columnIndex) {
		return cursor.getDouble(columnIndex);
	}

	@Override
	public Bundle getExtras() {
		return cursor.getExtras();
	}

	@Override
	public int getType(int columnIndex) {
		return cursor.getType(columnIndex);
	}

	@Override
	public void setExtras(Bundle extras) {
		cursor.setExtras(extras);
	}

	@Override
	public Uri getNotificationUri() {
		return cursor.getNotificationUri();
	}

	@Override
	public float getFloat(int columnIndex) {
		return cursor.getFloat(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return cursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		return cursor.getLong(columnIndex);
	}

	@Override
	public int getPosition() {
		return cursor.getPosition();
	}

	@Override
	public short getShort(int columnIndex) {
		return cursor.getShort(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		return cursor.getString(columnIndex);
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return cursor.getWantsAllOnMoveCalls();
	}

	@Override
	public boolean isAfterLast() {
		return cursor.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() {
		return cursor.isBeforeFirst();
	}

	@Override
	public boolean isClosed() {
		return cursor.isClosed();
	}

	@Override
	public boolean isFirst() {
		return cursor.isFirst();
	}

	@Override
	public boolean isLast() {
		return cursor.isLast();
	}

	@Override
	public boolean isNull(int columnIndex) {
		return cursor.isNull(columnIndex);
	}

	@Override
	public boolean move(int offset) {
		return cursor.move(offset);
	}

	@Override
	public boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	@Override
	public boolean moveToLast() {
		return cursor.moveToLast();
	}

	@Override
	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	@Override
	public boolean moveToPosition(int position) {
		return cursor.moveToPosition(position);
	}

	@Override
	public boolean moveToPrevious() {
		return cursor.moveToPrevious();
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		// Observers added here attach to the wrapped cursor itself, alongside the wrapper's own
		// requery observer.
		cursor.registerContentObserver(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		cursor.registerDataSetObserver(observer);
	}

	@Override
	public boolean requery() {
		// A manual requery goes to the same wrapped cursor that onChange requeries.
		return cursor.requery();
	}

	@Override
	public Bundle respond(Bundle extras) {
		return cursor.respond(extras);
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		cursor.setNotificationUri(cr, uri);
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		cursor.unregisterContentObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		cursor.unregisterDataSetObserver(observer);
	}

	@Override
	public Set<CursorListener> getListeners() {
		// The live listener set is returned, so adding to or removing from it changes who receives
		// onChanged and onError.
		return listeners;
	}

	public ThumbnailCursor getCursor() {
		// The wrapped cursor is exposed as is; calls made on it directly skip the ListItemMetadata
		// conversion in getItem.
		return cursor;
	}
	
	
}
