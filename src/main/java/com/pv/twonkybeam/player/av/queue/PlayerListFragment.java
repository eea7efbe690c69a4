/*
 * Base for the player's queue list fragments: it records whether the list shows video or music,
 * first from saved state in onCreate and then from the fragment arguments in onCreateView.
 * Building the view and selecting the current item are left to subclasses.
 */
package com.pv.twonkybeam.player.av.queue;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PlayerListFragment extends ListFragment {

	public static final String TYPE_KEY = PlayerListFragment.class.getPackage() + ".type";
	public static final String PARENT_ITEM_KEY = PlayerListFragment.class.getPackage() + ".parent_item";

	public enum PlayerListFragmentType {
		VIDEO,
		MUSIC,
		UNKNOWN;

		/**
		 * Ordinal 0 maps to VIDEO, 1 to MUSIC and any other value to UNKNOWN; since Bundle.getInt
		 * returns 0 for a missing key, a bundle without TYPE_KEY yields VIDEO.
		 */
		public static PlayerListFragmentType fromOrdinal(int ordinal) {
			return (ordinal == VIDEO.ordinal()) ? VIDEO :
					((ordinal == MUSIC.ordinal()) ? MUSIC :
							UNKNOWN);
		}
	}

	protected PlayerListFragmentType fragmentType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			fragmentType = PlayerListFragmentType.fromOrdinal(savedInstanceState.getInt(TYPE_KEY));
		} else {
			fragmentType = PlayerListFragmentType.UNKNOWN;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			fragmentType = PlayerListFragmentType.fromOrdinal(args.getInt(TYPE_KEY));
		} else {
			fragmentType = PlayerListFragmentType.UNKNOWN;
		}
		// Returns no view; subclasses call this first so fragmentType is set before they build
		// their own layout.
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public abstract boolean selectCurrentItem(boolean select);
}
