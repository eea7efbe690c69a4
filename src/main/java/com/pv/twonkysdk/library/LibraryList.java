package com.pv.twonkysdk.library;

import android.view.ContextMenu;

import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ManagedList;

import java.util.Set;

/**
 * List of library items for a specified bookmark and object type.
 */
public interface LibraryList extends ManagedList {
    
    /**
     * Listener for list events
     */
    public static interface LibraryListener {
        /**
         * Notify list item was clicked.
         */
        public void onItemClicked(LibraryList list, ListItem item);
        /**
         * Notify list was clicked with directory.
         */
        public void onContainerClicked(LibraryList list, ListItem item);
        /**
         * Notify context menu is requested.
         */
        public void onItemContextMenu(ManagedList list, ContextMenu menu, ListItem item);
        /**
         * Notify context menu is requested for directory items.
         */
        public void onContainerContextMenu(ManagedList list, ContextMenu menu, ListItem item);
        /**
         * Notify load progress has changed.
         */
        public void onLibraryProgress(LibraryList list);
    }
    /** Returns the listeners associated with this list.
     *  @return the listeners for the list.
     */
    public Set<LibraryListener> getListeners2();
    /** Returns TRUE if the list is loading content.
     *  @return TRUE if the list is loading.
     */
    public boolean isLoading();
}
