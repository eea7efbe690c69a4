/*
 * Server list built the same way as the renderer list, but on an item loader: it browses the given
 * loader, or opens a private one seeded with that loader's items when none is given or force is
 * set. A network rescan follows either path.
 */
package com.pv.twonkysdk.devices.impl;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.metadata.cursor.ThumbnailCursor;
import com.pv.nmcwrapper.loader.ItemLoader;
import com.pv.nmcwrapper.rescan.NetworkRescan;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;

public class DeviceServerList extends AbstractDeviceList {

    public DeviceServerList(DevicesModule module, ItemLoader source, boolean force,
            AdapterView<? extends Adapter> listView, long delayMs,
            ListLayout regular, ListSection regularSeparator, ListSection emptySection, ListSection emptySeparator) throws Exception {
	super(listView, delayMs, regular, regularSeparator, emptySection, emptySeparator);
	// Servers' filtered lists pass force as true, so they get a private loader that filters can be
	// attached to.
	if (source == null || force) {
	    super.open(new ItemLoader(module.getBookmarks()), true, Enums.ObjectType.SERVER);
	    if (source != null) {
		captureItems(source);
	    }
	}
	else {
	    super.open(source, false, Enums.ObjectType.SERVER);
	}
	NetworkRescan.rescanNetwork();
    }

    @Override
    protected void prepareCursor(ThumbnailCursor browseCursor) throws Exception {
	// Copied items are set on the loader when present; otherwise it refreshes on its own.
	if (getItems() != null) {
	    ((ItemLoader)browseCursor).setItems(getItems());
	}
	else {
	    ((ItemLoader)browseCursor).refresh();
	}
    }
}
