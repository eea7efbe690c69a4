package com.pv.twonkysdk.list.impl;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cursor.MetadataCursor.ThumbnailBinder;
import com.pv.metadata.cursor.ThumbnailCursor;
import com.pv.twonkysdk.list.ListBookmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A wrapper around Android's;
 * standard cursor adapter;
 * that can generate arbitrary views;
 * for synthetic items;
 * in addition to the views for;
 * regular cursor items;
 * 
 * Also allows binding of views to items;
 * using custom binders;
 */
public class BookmarkCursorAdapter extends SimpleCursorAdapter {
	
/**
 * Interface that provides ways;
 * to look up saved entries;
 * by item position;
 */
public static interface EntryLookup {
    /**
	 * Get an entry object that is associated with a certain list item
	 * @param position the position of the item
	 * @return the entry associated with the item
	 */
	public ImageCache2 getEntry(int position);
}

	/**
	 * Interface used to bind;
	 * a view to the;
	 * data entry associated;
	 * with the item;
	 * displayed in the view
	 */
	public static interface EntryBinder {
		/**
		 * Binds a view to specific data
		 * @param entry the data entry linked to the view
		 * @param view the view that represents the item
		 * @return true if the view was changed
		 */
	boolean bind (ImageCache2 entry, View view);
	}

/**
 * Number of standard view types;
 * any new item types must have;
 * a position above this;
 */
private static int standardViewTypes = 1;

/**
 * Layout ID for items without a bookmark;
 */
private int layoutId;

/**
 * List of views by position;
 */
private HashMap<Integer, View>viewsByPosition = new HashMap<Integer, View>();

/**
 * Map associating entry binders;
 * to a view ID;
 */
private HashMap<Integer, ArrayList<EntryBinder>> binderMap = new HashMap<Integer, ArrayList<EntryBinder>>();

/**
 * List of extra synthetic items;
 */
private HashMap<String, ListBookmark> extraItems= new HashMap<String, ListBookmark>();

/**
 * Context in which the bookmark cursor;
 * adapter runs;
 */
private Context context;

/**
 * View currently being;
 * produced or bound;
 */
private View currentView;


/**
 * Initialize the bookmark cursor;
 * adapter
 * @param context the working context
 * @param layout the general item layout ID
 * @param flags the layout ID for items without a bookmark
 * @param cursor the data cursor
 * @param from the column names to map
 * @param to the view IDs the columns are mapped to
 */
		public BookmarkCursorAdapter(Context context, int layout, int flags,
				Cursor cursor, String[] from, int[] to) {
			// The superclass gets the general layout. The flags argument is kept only as the
			// layout inflated for rows whose bookmark is null.
			super(context, layout, cursor, from, to);
			this.context = context;
			layoutId = flags;
		}

/**
 * Override item instantiation in list;
 * @param position the position of the item
 * @param convertView the old view to reuse, if possible
 * @param parent the parent view group
 * @return the view that represents the item
 */
@Override
public View getView(final int position, final View convertView, final ViewGroup parent) {		
	// Cleared first so that a bumpTag during this call never lands on a view produced by an
	// earlier call.
	currentView = null;
	
	int type = getItemViewType(position);
	
	switch (type) {
	case 0:				
		View preserveView = null;
		
		// A recycled view goes to the superclass only if this adapter remembered it from an
		// earlier type 0 row. Otherwise the superclass inflates a fresh one.
		if (viewsByPosition.containsValue(convertView)) {
			preserveView = convertView;
		}
		
		// super.getView also moves the cursor to position, and applyBinders relies on that when it
		// reads the current ThumbnailCursor item.
		currentView = super.getView(position, preserveView, parent);
		applyBinders(currentView);
		// Only type 0 views are remembered, so bindEntries never touches null-bookmark or extra
		// views.
		rememberView(currentView, position);
		break;
	
	case 1: 
		if (convertView == null) {
			currentView = View.inflate(context, layoutId, null);
		}
		
		else {
			currentView = convertView;
		}
		
		break;
		
	default:
		ListBookmark extra = findExtraItem(type);			
		
		if (convertView == null) {
			// The identity is set only on a fresh inflate. A recycled view keeps the ID it already
			// had.
			currentView = View.inflate(context, extra.getLayoutId(), null);
			currentView.setId(extra.getIdentity());
		}
		
		else {
			currentView = convertView;
		}
		
		// The click listener runs while the view is being produced. A true return bumps the view's
		// tag.
		if (extra.getClickListener() != null &&
				extra.getClickListener().onClick(currentView, extra)) {
			bumpTag();
		}
		
		break;
	}		
	
	return currentView;
}

/**
 * Determines the type of the item in the list;
 * @param position the position of the item
 */
@Override
public int getItemViewType(int position) {
	// This moves the shared cursor, so callers must not assume its position is unchanged.
	Cursor cursor = getCursor();
	cursor.moveToPosition(position);
	String bookmark = cursor.getString(cursor.getColumnIndex("nmc:bookmark"));
	
	// Type codes are the extra item's stored position, 0 for any other non-null bookmark, and 1
	// for a null bookmark.
	if (bookmark != null && extraItems.containsKey(bookmark)) {
		return extraItems.get(bookmark).getPosition();
	}
		
	//true items, i.e. items in the cursor are identified by a non-null bookmark
	else if (bookmark != null) {
		return 0;
	}
	
	//false items, i.e. we can force a layout ID; used if null column values are iterated
	return 1;
}

/**
 * Returns the number of view types: the standard types,;
 * one for items without a bookmark;
 * and one for each synthetic item;
 */
@Override
public int getViewTypeCount() {
    // This must cover every code getItemViewType can return. With two extras at 2 and 3, it gives
    // 1 + 2 + 1 = 4, so codes run from 0 to 3.
    return standardViewTypes + extraItems.size() + 1;
}

/**
 * Checks whether an item is selectable;
 */
@Override
public boolean isEnabled(int position) {	
	// Extras decide their own selectability. Every other row falls back to the superclass.
	Cursor cursor = getCursor();
	cursor.moveToPosition(position);
	String bookmark = cursor.getString(cursor.getColumnIndex("nmc:bookmark"));
	
	if (bookmark != null && extraItems.containsKey(bookmark)) {
		return extraItems.get(bookmark).isSelectable();
	}
	
	return super.isEnabled(position);
}

/**
 * Lets the list know that;
 * some items may not be;
 * clickable or selectable;
 */
@Override
public boolean areAllItemsEnabled() {
	// Returning false makes the list ask isEnabled for each row, which the extras need.
	return false;
}

/**
 * Associates an entry binder;
 * to a view ID;
 * @param viewId the view ID to which to associate the binder
 * @param binder the entry binder
 */
public void registerBinder (int viewId, EntryBinder binder) {		
	// Binders for one view ID accumulate and run in registration order.
	if (binderMap.containsKey(viewId)) {
		ArrayList<EntryBinder> binders = binderMap.get(viewId);
		
		if (binders != null) {
			binders.add(binder);
			binderMap.put(viewId, binders);
		}
	}
	
	else {	
		ArrayList<EntryBinder> binders = new ArrayList<EntryBinder>();
		binders.add(binder);
		binderMap.put(viewId, binders);
	}
}

/**
 * Adds an extra view type to be;
 * generated by the cursor adapter;
 * @param item the synthetic item info
 */
public void addExtraItem (ListBookmark item) {
	
	//validate parameter
	if (item == null) {
		throw new NullPointerException("Extra item info can't be null.");
	}
	
	// Extras are numbered upward from standardViewTypes + 1 = 2 in the order added, so the first
	// is 2 and the second is 3. The map key is the bookmark's string form, which getItemViewType
	// compares with the column value.
	item.setPosition(extraItems.size() + standardViewTypes + 1);
	extraItems.put(item.getBookmark().toString(), item);
}

/**
 * Binds currently visible;
 * items to their views;
 * @param lookup the data entry lookup interface
 */
public void bindEntries (EntryLookup lookup) {
	
	//go through all the available views
	for (int position : viewsByPosition.keySet()) {
		// Positions with no entry or no view are skipped.
		ImageCache2 entry = lookup.getEntry(position);
		// Set so that bumps from the binders land on the view being rebound.
		currentView = viewsByPosition.get(position);
		
		//validate the views and entries
		if (entry != null && currentView != null) {
			applyBindersToEntry(currentView, entry);
		}
	}
}

/**
 * Sets a view binder for the adapter;
 */
@Override
public void setViewBinder (ViewBinder binder) {
	super.setViewBinder(binder);
	
	//thumbnail binders report views;
	//they have bound later on;
	if (binder instanceof ThumbnailBinder) {
		
		//bump the tag of the row view;
		//holding the view that got bound;
		((ThumbnailBinder) binder)
		.getListeners()
		.add(new ThumbnailBinder.BindCallback() {

			@Override
			public void onBound(ThumbnailBinder sender, View target) {
				View previous = currentView;
				currentView = findRowView(target);
				bumpTag();
				currentView = previous;
			}
		});
		
	}
	
}

/**
 * Applies all relevant binders;
 * to a certain view;
 * @param item the view to which to apply the binders
 */
private void applyBinders (View item) {	
	Iterator<Integer> iter;
	View child;
	
	if (item != null) {
		iter = binderMap.keySet().iterator();
		
		while (iter.hasNext()) {
			int id = iter.next();
			
			//look for the view ID to which to bind the binders
			child = item.findViewById(id);
			
			if (child != null) {
				ArrayList<EntryBinder> binders = binderMap.get(id);
				
				//apply all binders to the specified child view
				if (binders != null) {
					for (EntryBinder binder : binders) {
						// These binders run only when the cursor is a ThumbnailCursor, and they
						// receive the item at the cursor's current row.
						if (binder != null && getCursor() instanceof ThumbnailCursor && 
							binder.bind(((ThumbnailCursor)getCursor()).getItem(), child)) {
							bumpTag();
						}
					}
				}
			}
		}
	}
}

/**
 * Binds a data entry to a certain view;
 * by applying all of the binders associated to it;
 * @param item the view to which to bind the entry
 * @param entry the data entry to bind
 */
private void applyBindersToEntry (View item, ImageCache2 entry) {
	Iterator<Integer> iter = binderMap.keySet().iterator();
	View child;
	
	while (iter.hasNext()) {
		int id = iter.next();
		
		//look for the view ID to which to bind the binders
		child = item.findViewById(id);
		
		if (child != null) {
			ArrayList<EntryBinder> binders = binderMap.get(id);
			
			//apply all binders to the specified child view
			if (binders != null) {
				for (EntryBinder binder : binders) {
					if (binder.bind (entry, child)) {
						bumpTag();
					}
				}
			}
		}
	}

}

/**
 * Finds a synthetic view type by type position;
 * @param position the position of the view type, must be identical to item type
 * @return the synthetic view attributes
 */
private ListBookmark findExtraItem (int position) {
	Set<String> extras = extraItems.keySet();
	ListBookmark currExtra;
	
	for (String key : extras) {		
		currExtra = extraItems.get(key);
		
		// Linear scan over the extras. Returns null when no extra has that position.
		if (currExtra.getPosition() == position) {
			return currExtra;
		}
	}
	
	return null;
}

/**
 * Stores a view and its associated position;
 * @param view the view for the item
 * @param position the position of the item that;
 * 		the view represents;
 */
private void rememberView (View view, int position) {
	Set<Integer> keySet = viewsByPosition.keySet();
	
	// Each view is kept under one position only. A view recycled from 3 to 10 loses its entry for
	// 3 and is stored under 10.
	for (int key : keySet) {
		if (viewsByPosition.get(key) == view) {			
			if (key != position) {
				viewsByPosition.remove(key);
			}
			
			else {
				return;
			}
			
			// Leaving the loop right after remove avoids iterating a key set that was just
			// modified, which would throw ConcurrentModificationException.
			break;
		}
	}
	
	viewsByPosition.put(position, view);
}

/**
 * Finds the row view that holds a bound view;
 * @param target the bound view
 * @return the remembered row view, or the topmost view above the target
 */
private View findRowView (View target) {
	View view = target;
	
	while (view != null && !viewsByPosition.containsValue(view) && view.getParent() instanceof View) {
		view = (View) view.getParent();
	}
	
	return view;
}

/**
 * Increments the tag associated to the current view;
 */
private void bumpTag () {
	
	if (currentView != null) {
		
		// The tag acts as a change counter. A null or non-Integer tag becomes 0, then 0 becomes 1,
		// 1 becomes 2, and so on. Any other tag set on the view is lost.
		if (currentView.getTag() == null || !(currentView.getTag() instanceof Integer)) {
			currentView.setTag(0);
		}
		
		else {
			currentView.setTag((Integer)currentView.getTag() + 1);
		}
		
	}
	
}
}
