package com.pv.twonkysdk.list;

import android.view.View;

import com.pv.twonkysdk.Enums;

public class ListBookmark {

    public interface ClickListener {
        /**
         * Called when the user presses the clickable bookmark.
         *
         * @param view     The view that was clicked.
         * @param bookmark The bookmark where the click was fired.
         */
        public boolean onClick(View view, ListBookmark bookmark);
    }

    private Enums.Bookmark bookmark;
    private int layoutId;
    private ClickListener clickListener;
    private boolean selectable;

    /**
     * Stays 0 until setPosition is called; no range check is made.
     */
    private int position = 0;

    /**
     * @param bookmark   The bookmark to set, must not be null.
     * @param layoutId   The layout ID to use for the bookmark, must be > 0.
     * @param selectable True if it should be selectable, false otherwise.
     * @param listener   The listener to use when the bookmark was clicked.
     */
    public ListBookmark(Enums.Bookmark bookmark, int layoutId, boolean selectable, ClickListener listener) {
        if (bookmark == null) {
            throw new NullPointerException("Bookmark can't be null.");
        }
        if (layoutId <= 0) {
            throw new IllegalArgumentException("Layout ID must be > 0.");
        }

        this.bookmark = bookmark;
        this.layoutId = layoutId;
        this.selectable = selectable;
        // The listener is stored without a null check, so getClickListener can return null.
        this.clickListener = listener;
    }

    public Enums.Bookmark getBookmark() {
        return bookmark;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public ClickListener getClickListener() {
        return clickListener;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Comes from hashCode(), which this class does not override. Identity is therefore per
     * instance, not per bookmark value: two bookmarks built from equal arguments usually differ.
     */
    public int getIdentity() {
        return hashCode();
    }

}
