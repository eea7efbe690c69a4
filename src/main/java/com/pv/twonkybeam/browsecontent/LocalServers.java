/*
 * Static checks that decide whether a bookmark, an item's parent device or a bookmark enum value
 * belongs to the SDK's local server. Each returns false on null input, or when the server registry
 * or its local item is missing.
 */
package com.pv.twonkybeam.browsecontent;

import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.list.ListItem;

public final class LocalServers {
	private static final String TAG = LocalServers.class.getSimpleName(); 
	
	public static boolean isLocalServerItem(ListItem item) {
		Logger.verbose(TAG, "isLocalServerItem, item=" + item);

		if (item != null) {
			// Items are judged by their PARENTDEVICE metadata, so an item without that property is
			// never counted as local.
			String parentDevice = item.getProperty(Enums.Metadata.PARENTDEVICE);
			if (parentDevice != null) {
				return isLocalServer(parentDevice);
			}
		}
		return false;
	}

	/**
	 * 
	 * @param bookmark the bookmark to check
	 * @return true if a server or container bookmark is a part of the local server
	 */
	public static boolean isLocalServer(String bookmark) {
		Logger.verbose(TAG, "isLocalServer, bookmark=" + bookmark);

		if (bookmark != null) {
			Servers servers = TwonkySDK.servers;
			if (servers != null) {
				ListItem localItem = servers.getLocalItem();
				if (localItem != null) {
					return localItem.getBookmark().matches(bookmark);
				}
			}
		}
		return false;
	}

	public static boolean isLocalServerType(Enums.Bookmark type) {
		if (type == null) {
			return false;
		}
		// The enum's string form goes through the same comparison as a bookmark string.
		return isLocalServer(type.toString());
	}
}
