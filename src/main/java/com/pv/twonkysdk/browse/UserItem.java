/*
 * Marker type for user list items; it adds nothing to ListItem.
 */
package com.pv.twonkysdk.browse;

import com.pv.twonkysdk.list.ListItem;

public interface UserItem extends ListItem {
}
