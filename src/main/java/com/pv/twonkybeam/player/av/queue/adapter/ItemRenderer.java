package com.pv.twonkybeam.player.av.queue.adapter;

import android.view.View;

import com.pv.twonkybeam.BeamInfo;

/**
 * The subclasses here return early on a null view and render blank fields for a null item.
 */
public abstract class ItemRenderer {
	/**
	 * This method update content view of a item with beam info.
	 * @param view	The root View of the item layout
	 * @param position	the item index in the List
	 * @param item	the beam item info
	 */
	public abstract void render(View view, int position, BeamInfo item);
}
