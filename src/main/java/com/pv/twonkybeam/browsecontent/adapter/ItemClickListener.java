/*
 * Callback through which ContentAdapter passes the clicked row's list item and view.
 */
package com.pv.twonkybeam.browsecontent.adapter;

import android.view.View;

import com.pv.twonkysdk.list.ListItem;

public interface ItemClickListener {
	
	public void onItemClick(ListItem item, View view);

}
