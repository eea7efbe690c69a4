package com.pv.twonkybeam.browsecontent.activity;

import android.support.v4.app.Fragment;

/**
 * Base class for fragments showing local content.
 * 
 * The default implementations below do nothing; fragments not overriding them
 * effectively have these actions disabled.
 */
public abstract class LocalContentFragment extends Fragment {

	/**
	 * Is the fragment's content selectable?
	 */
	public boolean isSelectable() {
		return false;
	}
	
	/**
	 * Is the fragment's content editable?
	 */
	public boolean isEditable() {
		return false;
	}

	/**
	 * Update page data.
	 */
	public void refreshContent() {}


	/**
	 * Clear page data.
	 */
	public void clearContent() {}


	/**
	 * Set edit mode.
	 */
	public void setEditMode(boolean editMode) {}
}
