/*
 * Base for device lists that hold back the empty view while discovery runs. After load, if the
 * cursor has no items, a main-thread timer starts and showEmpty is suppressed until it fires. The
 * first data change that brings items unregisters the observer, cancels the timer and shows
 * content. Subclasses can copy another cursor's items with captureItems and hand them to their
 * loader in prepareCursor. Paging is off because hasMoreItems always returns false.
 */
package com.pv.twonkysdk.devices.impl;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cursor.ThumbnailCursor;
import com.pv.nmcwrapper.loader.ListenerLoader;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;
import com.pv.twonkysdk.list.impl.ListFilterImpl;
import com.pv.twonkysdk.list.impl.ManagedListImpl;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractDeviceList extends ManagedListImpl {

    private Collection<ImageCache2> items;

    /**
     * Acts once: it removes itself as soon as the cursor reports items, so later changes do not
     * call showContent through this path.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {

	@Override
	public void onChanged() {
	    if (getItemCount() > 0) {
		getBrowseCursor().unregisterDataSetObserver(this);
		showContent();
	    }
	}
    };
    
    private Runnable delayedTask = null;
    private long delayMs = 0;
    /**
     * Bound to the main looper, so the timer callback runs on the UI thread whichever thread
     * called load.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

   public AbstractDeviceList(AdapterView<? extends Adapter> listView, long delayMs,
           ListLayout regular, ListSection regularSeparator, ListSection emptySection, ListSection emptySeparator) throws Exception {
       super(listView, regular, regularSeparator, emptySection, emptySeparator);
       this.delayMs = delayMs;
    }

   @Override
   public void load() throws Throwable {
       super.load();
       getBrowseCursor().registerDataSetObserver(adapterObserver);
       // A cursor that is empty right after load starts the delay, so devices found during
       // discovery can arrive before the empty view appears.
       if (getItemCount() == 0)
           scheduleDelayedLoad();
   }

    @Override
    protected void showContent() {
	// With no items this does nothing, so an empty cursor never replaces the empty or pending
	// state with content.
	if (getItemCount() > 0) {
	    cancelDelayedLoad();
	    super.showContent();
	}
    }

    @Override
    protected void showEmpty() {
	// The timer callback clears delayedTask before calling this, so the check passes when the
	// timer fires.
	if (!isDelayPending()) {
	    super.showEmpty();
	}
    }

    @Override
    public boolean hasMoreItems() {
        return false;
    }

    /**
     * Only a ListFilterImpl on a ListenerLoader cursor takes effect; any other combination leaves
     * the list unchanged.
     */
    public void applyFilter(ListFilter filter) {
        if (filter instanceof ListFilterImpl) {
            if (getBrowseCursor() instanceof ListenerLoader) {
                for (MetadataCache.ItemFilter itemFilter : ((ListFilterImpl)filter).getFilters()) {
                    ((ListenerLoader)getBrowseCursor()).addListener(itemFilter);
                }
            }
        }
    }

    protected boolean isDelayPending() {
	return delayedTask != null;
    }

    protected void scheduleDelayedLoad() {
	if (isDelayPending()) {
	    cancelDelayedLoad();
	}
	// With delayMs of zero or less no timer is posted, so the empty view is never held back. With
	// delayMs 3000, an empty load keeps the empty view hidden for three seconds.
	if (delayMs > 0) {
	    delayedTask = new Runnable() {
		@Override
		public void run() {
		    delayedTask = null;
		    // Stops the callback from showing the empty view on a list that was closed, or not yet
		    // initialized, while the timer ran.
		    if (isInitialized() && !isClosed()) {
		    	showEmpty();
		    }
		}
	    };
	    handler.postDelayed(delayedTask, delayMs);
	}
    }

    protected void cancelDelayedLoad() {
	if (delayedTask != null) {
	    handler.removeCallbacks(delayedTask);
	    delayedTask = null;
	}
    }

    /**
     * Replaces items with a new list holding every row of the cursor and leaves the cursor on its
     * last row; a null cursor keeps the earlier items.
     */
    protected void captureItems(ThumbnailCursor metadataCursor) {
	if (metadataCursor != null) {
	    items = new ArrayList<ImageCache2>();
	    int itemCount = metadataCursor.getCount();
	    for (int i = 0; i < itemCount; i++) {
		metadataCursor.moveToPosition(i);
		items.add(metadataCursor.getItem());
	    }
	}
    }

    protected Collection<ImageCache2> getItems() {
	return items;
    }
}
