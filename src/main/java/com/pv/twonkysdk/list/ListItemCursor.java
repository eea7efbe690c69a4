package com.pv.twonkysdk.list;

import android.database.Cursor;

import java.util.Set;

/**
 * This class is similar to {@link Cursor} but returns a {@link ListItem} when
 * {@link #getItem()} is called.
 */
public interface ListItemCursor extends Cursor {

	/**
	 * @return The item.
	 */
	ListItem getItem();

	public interface CursorListener {
		public void onChanged(ListItemCursor cursor);

		public void onError(ListItemCursor cursor, Throwable error);
	}

	/**
	 * Listeners that receive change and error notifications from this cursor.
	 */
	Set<CursorListener> getListeners();

}
