package com.pv.twonkybeam.browsecontent;

import android.database.ContentObserver;
import android.os.Handler;

import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.library.LibraryNavigation;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this class is to load a list of ListItem instances from a starting node.
 * 
 * In case it finds more than one node and an ActionChooser is present, it lets the chooser decide
 * whether loading continues or is aborted.
 *
 */
public class ContentListLoader implements ListItemCursor.CursorListener {

	public interface ResultListener {
		void onResults(List<ListItem> results);
		/**
		 * Indicates that the list loading operation was unsuccessful.
		 */
		void onError(); // Loading failure
	}

	public interface ActionChooser {
		/**
		 * Called after a list containing more than one item has been found.
		 * 
		 * @param callback continues loading the items
		 * @param error aborts loading and releases the cursor
		 */
		void choose(Runnable callback, Runnable error);
	}
	private static final String TAG = ContentListLoader.class.getSimpleName();
	
	private final LibraryNavigation request;
	/**
	 * Bound to the constructing thread's Looper, so construct this on a looper thread; observer
	 * callbacks and posted registration run there.
	 */
	private final Handler handler = new Handler();

	private ListItemCursor cursor;
	private ContentObserver observer;
	private List<ListItem> items;
	private final int offset;
	private final int limit;
	private ResultListener resultListener;
	private ActionChooser chooser;

	private int loadedCount = 0;
	private boolean running = true;

	/**
	 * Offset stays 0, so reading always starts at the node's first item.
	 */
	public ContentListLoader(String startingNodeBookmark, Enums.Bookmark startBookmarkIndex, int initialSize, int maxSize) {
		this.request = new LibraryNavigation(startingNodeBookmark, startBookmarkIndex, 0);
		this.items = new ArrayList<ListItem>(initialSize);
		this.limit = maxSize;
		this.offset = 0;
	}

	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * Any failure opening the cursor reports onError and closes; otherwise progress arrives
	 * through onChanged.
	 */
	public void execute() {
		Logger.verbose(TAG, "execute");
		try {
			this.cursor = TwonkySDK.library.resolveNavigation(request);
			this.cursor.getListeners().add(this);
		} catch (Throwable e) {
			e.printStackTrace();
			deliverError();
		}
	}

	@Override
	public void onChanged(ListItemCursor changedCursor) {
		Logger.verbose(TAG, "onReady");
		int count = changedCursor.getCount();
		if (count > 0) {
			// Only a list of more than one item goes to the chooser; its error path closes without
			// calling the result listener.
			boolean choose = (count > 1) && (this.chooser != null);
			if (choose) {
				Runnable callabck = new Runnable() {
					@Override
					public void run() {
						postRegister();
					}
				};
				Runnable error = new Runnable() {
					@Override
					public void run() {
						close(); // ready to shutdown
					}
				};
				chooser.choose(callabck, error);
			}
			else {
				registerObserver();
			}
		} else {
			deliverEmpty();
		}
	}

	/**
	 * Posted so registration runs on the handler's thread, whichever thread the chooser calls back
	 * on.
	 */
	private void postRegister() {
		// Hand over action to the UI thread
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				registerObserver();
			}
		});
	}

	private void registerObserver() {
		this.observer = new ContentObserver(this.handler) {
			@Override
			public void onChange(boolean selfChange) {
				loadItems();
			}
		};
		this.cursor.registerContentObserver(this.observer);
		loadItems();
	}

	/**
	 * Synchronized with close. Each pass resumes at loadedCount and stops at a null item. Results
	 * go out only once loadedCount reaches the count: with count 10 and 6 ready, one pass loads 6
	 * and the next change loads 4 and delivers.
	 */
	private synchronized void loadItems() {
		int total = 0;
		if (this.cursor != null) {
			total = this.cursor.getCount();
		}
		// Also returns after close, since the cursor is then null.
		if (this.loadedCount >= total)
			return;

		this.cursor.moveToPosition(this.loadedCount); // Continue after the items already loaded
		while (true) {
			ListItem item = this.cursor.getItem();
			if (item != null) {
				this.loadedCount++;
				this.items.add(item);
				this.cursor.moveToNext();
			}
			if (item == null || this.cursor.isAfterLast() || (this.offset > this.limit)) { // Stop conditions
				break;
			}
		}
		if (this.loadedCount >= total) {
			deliverResults();
		}
	}

	@Override
	public void onError(ListItemCursor changedCursor, Throwable error) {
		Logger.error(TAG, "onError " + error.getMessage());
		deliverError();
	}
	
	private void deliverResults() {
		Logger.verbose(TAG, "onQueryComplete");

		// An empty list is reported as null results, like an empty node.
		if (this.items.size() == 0) {
			deliverEmpty();
		}
		else {
			if (this.resultListener != null) {
				resultListener.onResults(this.items);
			}
			close();
		}
	}

	private void deliverEmpty() {
		if (this.resultListener != null) {
			resultListener.onResults(null);
		}
		close();
	}

	private void deliverError() {
		if (this.resultListener != null) {
			this.resultListener.onError();
		}
		close();
	}

	/**
	 * Later calls do nothing once the cursor is nulled.
	 */
	public synchronized void close() {
		if (this.cursor != null) {
			this.cursor.getListeners().remove(this);
			if (this.observer != null) {
				this.cursor.unregisterContentObserver(this.observer);
				this.observer = null;
			}
			this.cursor.close();
			this.cursor = null;
		}
	}
}
