/*
 * Callback contract for a click, a click with extra data, or a long click on a browse list item;
 * each call receives the level controller, the item and its view, and returns a boolean.
 */
package com.pv.twonkybeam.browsecontent.activity;

import android.view.View;

import com.pv.twonkybeam.browsecontent.BrowseLevelController;
import com.pv.twonkysdk.list.ListItem;

public interface BrowseItemActionListener {
    boolean onItemClicked(BrowseLevelController levelController, ListItem item, View v);

    boolean onItemClickedWithData(BrowseLevelController levelController, ListItem item, View v, Object data);

    boolean onItemLongClicked(BrowseLevelController levelController, ListItem item, View v);
}
