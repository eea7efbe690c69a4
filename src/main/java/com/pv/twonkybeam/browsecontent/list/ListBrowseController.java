/*
 * Base for browse levels backed by one ManagedList. Setting a list view calls initList, which asks
 * the subclass's makeList3 for a list and hands it to setManagedList. On the UI thread, that step
 * sets or clears the owner's busy state, attaches a listener that reports load start, load finish,
 * refresh and errors through owner.onListStateChanged, and restores the scroll position saved in
 * the browse state. Selection, reset and release calls do nothing while no list is set.
 */
package com.pv.twonkybeam.browsecontent.list;

import android.graphics.Point;
import android.util.Log;
import android.view.ContextMenu;
import android.widget.AbsListView;

import com.pv.twonkybeam.browsecontent.BrowseContentController;
import com.pv.twonkybeam.browsecontent.BrowseLevelController;
import com.pv.twonkybeam.browsecontent.activity.BrowseMediaActivity;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;

public abstract class ListBrowseController extends BrowseLevelController {
	protected ManagedList managedList;
    
    private final ManagedList.ManagedListListener listChangeListener = new ManagedList.ManagedListListener() {
        @Override
        public void onLoadStarted(ManagedList ml) {
        	reportUpdate();
        }

        @Override
        public void onLoadFinished(ManagedList ml) {
        	reportUpdate();
        }

        @Override
        public void onRefresh(ManagedList ml) {
        	reportUpdate();
        }

		@Override
		public void onItemClick(final ManagedList ml, final ListItem item) {
		}

		@Override
		public void onCreateContextMenu(final ManagedList ml, ContextMenu menu, final ListItem item) {
		}

		@Override
		public void onItemSelected(final ManagedList ml, final ListItem item) {
		}
		
		@Override
		public void onItemDeselected(ManagedList ml, ListItem item) {
		}

		@Override
		public void onPositionChanged(ManagedList ml, int position) {
		}

		@Override
		public void onError(ManagedList list, Throwable ex) {
			reportUpdate();
		}
    };

	protected ListBrowseController(BrowseContentController owner, boolean isLocal) {
		super(owner, isLocal);
	}
	
	@Override
	public void setListView(final AbsListView listView) {
		super.setListView(listView);
		initList();
	}

	protected void initList() {
		setManagedList(makeList3());
	}
	
	protected void setManagedList(final ManagedList list) {
		this.managedList = list;
		// The field is set at once, but the UI-thread task reads it when it runs, so it uses
		// whichever list is current by then. With no activity, neither the busy state nor the
		// listener is updated.
		final BrowseMediaActivity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (managedList != null) {
						Log.v("TSDKBrowseLevelController", "Setting new managed list and hiding loading screen.");
						setLoading(false);
						managedList.getListeners().add(listChangeListener);
					} else {
						setLoading(true);
					}

					// The saved origin's x is passed as the item index and its y as the position
					// for moveItem.
					if (getListPosition() != null) {
						setScrollPosition(getListPosition().x, getListPosition().y);
					}
				}
			});
		}
	}
	
	private void setLoading(final boolean loading) {
		if (owner != null) {
			owner.setBusy(loading);
		}
	}
	
	public Point getListPosition() {
		return owner.getBrowseState().origin;
	}
	
	@Override
	public void load() {
		// Releases and drops the list, so the delegating calls do nothing until initList runs
		// again.
		if (managedList != null) {
			managedList.release();
			managedList = null;
		}
	}
	
	protected abstract ManagedList makeList3();

	public void setScrollPosition(final int itemIndex, int position) {
		if (managedList != null) {
			managedList.moveItem(itemIndex, position);
		}
	}
    
    @Override
    public void clearSelection() {
    	if(managedList != null) {
    		managedList.deselectAll();
    	}
    }
    
    @Override
	public void selectAll() {
    	if(managedList != null) {
    		managedList.selectAll();
    	}
	}
	
	@Override
	public void onItemsChanged() {
		// Rebuilds only when the list reports no more items or is null. For example,
		// hasMoreItems() returning false releases the old list and calls initList, while true
		// leaves it untouched.
		boolean moreItems = false;
		if (managedList != null) {
			moreItems = managedList.hasMoreItems();
			if (!moreItems) {
				managedList.release();
			}
		}
		
		if (!moreItems) {
			initList();
		}
	}
	
	private void reportUpdate() {
		owner.onListStateChanged(ListBrowseController.this);
	}

	@Override
	public void onBack() {
		if(managedList != null) {
			managedList.reset();
		}
	}

	@Override
	public boolean isEmpty() {
		// A missing list counts as not empty.
		return managedList != null ? managedList.isEmpty() : false;
	}
	
	protected static boolean isLocalItem(ListItem item) {
		if (item == null) {
			return false;
		}
		
		// Only the exact string "true" marks an item as local; null or any other value gives
		// false.
		return "true".equals(item.getProperty(Enums.Metadata.ISLOCAL));
	}
}
