/*
 * Abstract base for one level of a browse hierarchy, run by a BrowseContentController owner.
 * Subclasses supply loading, title, selection, back handling and change reactions. The base holds
 * the owner, a top-level flag, the attached list view and a saved position. onActiveChanged and
 * onDetach are empty hooks for subclasses to override.
 */
package com.pv.twonkybeam.browsecontent;

import android.widget.AbsListView;

import com.pv.twonkybeam.browsecontent.activity.BrowseMediaActivity;

public abstract class BrowseLevelController {

    public enum ViewMode {
        SERVERS,
        RENDERERS,
        CONTENT,
        LOCAL_CONTENT,
        DOWNLOAD
    }

    public enum SelectionMode {
        SINGLE_SELECT,
        MULTI_SELECT
    }

    public enum ContentLayout {
        LIST_LAYOUT,
        GRID_LAYOUT
    }

    protected final BrowseContentController owner;
    protected final boolean topLevel;
    protected AbsListView listView;
    /**
     * -1 means no position is saved; resetPosition restores it.
     */
    private int position = -1;

    /**
     * Both values are final, so a level cannot change owner or top-level status after it is built.
     */
    protected BrowseLevelController(BrowseContentController owner, boolean isTopLevel) {
        this.owner = owner;
        this.topLevel = isTopLevel;
    }

    public void resetPosition() {
        this.position = -1;
    }

    public void setListView(AbsListView listView)
    {
        this.listView = listView;
    }

    public AbsListView getListView()
    {
        return this.listView;
    }

    public abstract boolean isEmpty();

    public abstract void load();

    public boolean isTopLevel() {
        return topLevel;
    }

    public void onActiveChanged(boolean visible) {
        // Default implementation does nothing.
    }

    public BrowseMediaActivity getActivity()
    {
        // Delegates to the owner, so every level under one owner reports the same activity.
        return owner.getActivity();
    }

    public abstract String getTitle();

    public abstract void clearSelection();
    public abstract void selectAll();

    public abstract void onBack();

    public abstract void onItemsChanged();

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void onDetach() {
        // Default implementation does nothing.
    }

    public abstract boolean isMultiSelect();
}
