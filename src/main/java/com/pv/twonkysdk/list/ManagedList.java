package com.pv.twonkysdk.list;

import android.view.ContextMenu;
import android.view.View;

import java.util.Set;

public interface ManagedList {

    /**
     * Declared to throw Throwable, so callers must catch Throwable, not just Exception.
     */
    void load() throws Throwable;

    boolean hasMoreItems();

    void reset();

    /**
     * Callbacks for load progress, errors, clicks, selection, context menus, position changes and
     * refreshes of a managed list.
     */
    interface ManagedListListener {
        public void onLoadStarted(ManagedList managedList);

        public void onLoadFinished(ManagedList managedList);

        public void onError(ManagedList managedList, Throwable error);

        public void onItemClick(ManagedList managedList, ListItem item);

        public void onItemSelected(ManagedList managedList, ListItem item);

        public void onItemDeselected(ManagedList managedList, ListItem item);

        public void onCreateContextMenu(ManagedList parentList, ContextMenu menu, ListItem entity);

        public void onPositionChanged(ManagedList list, int position);

        public void onRefresh(ManagedList list);
    }

    void addExtraItem(ExtraItemPosition position, ListItem item);

    void addExtraBookmark(ExtraItemPosition position, ListBookmark bookmark);

    enum ExtraItemPosition {
        BEFORE, AFTER
    }

    void moveItem(int fromPosition, int toPosition);

    interface ItemClickHandler {

        /**
         * Called when the user performs a long click.
         *
         * @param item The item that was long clicked.
         * @param view The view that was long clicked.
         */
        boolean onItemLongClick(ListItem item, View view);
    }

    /**
     * Handlers are registered per view type, so items with different layouts can react differently
     * to long clicks.
     */
    void setItemHandler(int viewType, ItemClickHandler clickHandler);

    boolean hasSelection();

    /** Whether the list shows its empty message (no items). */
    boolean isEmpty();

    void selectAll();

    void deselectAll();

    void release();

    Set<ManagedListListener> getListeners();

}
