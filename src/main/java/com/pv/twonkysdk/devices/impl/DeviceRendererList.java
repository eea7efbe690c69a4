/*
 * Renderer list that either browses the given container loader directly or, when none is given or
 * forceAll is set, opens its own loader over the current bookmarks. In that case it first copies
 * the given loader's items, which prepareCursor sets on the new loader instead of refreshing it. A
 * network rescan is requested after either path.
 */
package com.pv.twonkysdk.devices.impl;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.metadata.cursor.ThumbnailCursor;
import com.pv.nmcwrapper.loader.ContainerLoader;
import com.pv.nmcwrapper.rescan.NetworkRescan;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;

public class DeviceRendererList extends AbstractDeviceList {

    public DeviceRendererList(DevicesModule module, ContainerLoader source, boolean forceAll,
            AdapterView<? extends Adapter> listView, long delayMs,
            ListLayout regular, ListSection regularSeparator, ListSection emptySection, ListSection emptySeparator) throws Exception {
	super(listView, delayMs, regular, regularSeparator, emptySection, emptySeparator);
	// A null source always forces a private loader; forceAll lets a caller get a separate loader
	// even when one is shared.
	if (source == null || forceAll) {
	    super.open(new ContainerLoader(module.getBookmarks()), true, Enums.ObjectType.RENDERER);
	    if (source != null) {
		captureItems(source);
	    }
	}
	else {
	    super.open(source, false, Enums.ObjectType.RENDERER);
	}
	NetworkRescan.rescanNetwork();
    }

    @Override
    protected void prepareCursor(ThumbnailCursor browseCursor) throws Exception {
	// Copied items, when present, fill the loader directly; without them the loader refreshes from
	// the bookmarks.
	if (getItems() != null) {
	    ((ContainerLoader)browseCursor).setItems(getItems());
	}
	else {
	    ((ContainerLoader)browseCursor).refresh();
	}
    }
}
