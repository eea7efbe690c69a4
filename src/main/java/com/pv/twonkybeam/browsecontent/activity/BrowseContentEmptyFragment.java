/*
 * Supplies the view for the empty-content state. It inflates a layout id passed in the fragment
 * arguments when that id is usable, and otherwise falls back to the default no_local_content
 * layout.
 */
package com.pv.twonkybeam.browsecontent.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;

/**
 * Shows a layout for empty local content. A custom layout resource can be passed
 * in the arguments under {@link #LAYOUT_RES_ID_KEY}.
 * 
 */
public final class BrowseContentEmptyFragment extends LocalContentFragment {
	private static final String TAG = BrowseContentEmptyFragment.class.getSimpleName();

	public static final String LAYOUT_RES_ID_KEY = BrowseContentEmptyFragment.class.getName() + ".layout_res_id_key";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Logger.verbose(TAG, this + " onCreateView, savedInstanceState=" + savedInstanceState);

		RelativeLayout result = null; 
		Bundle args = getArguments();
		if (args != null && args.containsKey(LAYOUT_RES_ID_KEY)) {
			int resId = args.getInt(LAYOUT_RES_ID_KEY);
			// Zero or negative ids are skipped because valid resource ids are positive. A missing
			// key also falls through to the default.
			if (resId > 0) {
				try {
					result = (RelativeLayout) inflater.inflate(resId, container, false);
					if (result != null) {
						return result;
					}				
				}			
				catch (ClassCastException e) {
					Logger.warn(TAG, "onCreateView, Bad layout resource");
				}
			}
		}
		// The default layout's root must also be a RelativeLayout, or this cast throws.
		result = (RelativeLayout) inflater.inflate(R.layout.no_local_content, container, false);
		return result;
	}
}
