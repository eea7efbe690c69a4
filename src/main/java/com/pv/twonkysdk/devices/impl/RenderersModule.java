/*
 * Renderer service built on one shared container loader, created on start over the current
 * bookmarks and sorted by device name. Its cache observer turns added items into found
 * notifications and removed items into lost ones, and loader errors become error notifications.
 * Lists, cursors and lookups all read this shared loader, which stop unregisters from, closes and
 * clears. On a network change a short-lived renderer context is asked to check network interfaces
 * again.
 */
package com.pv.twonkysdk.devices.impl;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataComparator;
import com.pv.metadata.cursor.ThumbnailCursor;
import com.pv.nmcwrapper.context.RendererContext;
import com.pv.nmcwrapper.loader.ContainerLoader;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.devices.Renderers;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.list.impl.ListItemMetadata;
import com.pv.utils.Logger;


public class RenderersModule extends DevicesModule implements Renderers {
    
    private ContainerLoader deviceCursor;
    
    public RenderersModule(ServiceProvider serviceProvider) throws Throwable {
        super(serviceProvider);
    }

    @Override
    protected void doStart() {
	// A failure in connectivity setup or cache creation goes to reportError, and notifyStarted is
	// then skipped.
	try {
	    super.doStart();
	    initCache();
	    notifyStarted();
	}
	catch (Throwable ex) {
	    reportError(ex);
	}
    }

    @Override
    protected void doStop() {
        super.doStop();
        // Observers are removed before the loader is closed, so the cache keeps no callbacks into
        // this module.
        deviceCursor.getCache().unregisterAll();
        deviceCursor.close();
        deviceCursor = null;
        notifyStopped();
    }


    @Override
    public ManagedList createList(AdapterView<? extends Adapter> listView,
                final long delayMs, ListLayout layout, ListSection itemSection, ListSection emptySection, ListSection headerSection) throws Exception {        
        // Passes the shared loader with forceAll false, so the list browses that same loader
        // rather than a copy.
        return new DeviceRendererList(this, deviceCursor, false, listView, delayMs, layout, itemSection, emptySection, headerSection);
    }

    @Override
    public ListItem setService(Enums.Bookmark key) {
	// Stays null when the service is stopped, the bookmark is absent or the row holds no item; an
	// unknown key makes findIndex return a negative index, so the result is null.
	ListItemMetadata listItem = null;
	if (deviceCursor != null) {
	    int index = deviceCursor.findIndex("nmc:bookmark", key.toString());
	    if (index >= 0) {
		// This moves the position of the shared loader, which other readers of it also see.
		deviceCursor.moveToPosition(index);
		ImageCache2 item = deviceCursor.getItem();
		if (item != null) {
		    listItem = new ListItemMetadata(item);
		}
	    }
	}
	return listItem;
    }

    @Override
    public ListItemCursor getList() {
	// Wraps the shared loader itself, so the cursor follows the same live data.
	return new ListCursorWrapper(deviceCursor);
    }
    
    @Override
    public ListItem getLocalItem() {
	// Scans in device-name order and returns the first item whose local flag is the string "true";
	// null if none is.
	ListItemCursor list = getList();
	for (int i = 0; i < list.getCount(); i++) {
	    list.moveToPosition(i);
	    ListItem item = list.getItem();
	    String isLocal = item.getProperty(Enums.Metadata.ISLOCAL);
	    if ("true".equals(isLocal)) {
		return item;
	    }
	}
	return null;
    }

    @Override
    public ListItem findLocalByName(String friendlyName) {
	// A null name returns null without scanning.
	if (friendlyName != null) {
	    ListItemCursor list = getList();
	    for (int i = 0; i < list.getCount(); i++) {
		list.moveToPosition(i);
		ListItem item = list.getItem();
		if ("true".equals(item.getProperty(Enums.Metadata.ISLOCAL)) &&
			                    friendlyName.equals(item.getProperty(Enums.Metadata.DEVICENAME))) {
		    return item;
		}
	    }
	}
	return null;
    }

    @Override
    public void onNetworkChanged(String ssid, String ipAddress) {
    Logger.info("Devices", "Renderers received network changed to \"" + ssid + "\" (" + ipAddress + ").");
    try {
	final RendererContext rendererContext = new RendererContext();
	// The context is opened only for this one control call and closed at once; any failure is
	// logged and not rethrown.
	rendererContext.ioControl("CheckNetworkInterfaces");
	rendererContext.close();
    }
    catch (Throwable t) {
        Logger.error("Devices", "Error responding to network change: " + t);
    }
    }


    // ---------------------------------------------------------------------
    //
    // internal methods
    //
    // ---------------------------------------------------------------------

    private void initCache() throws Throwable {
        deviceCursor = new ContainerLoader(getBookmarks());
        // Rows are ordered by the device name field.
        deviceCursor.setComparator(new MetadataComparator(Enums.Metadata.DEVICENAME.toString(), "+"));
        deviceCursor.addObserver(new ThumbnailCursor.Listener() {
            @Override
            public void onChanged(ThumbnailCursor sender) {
            }
            @Override
            public void onError(ThumbnailCursor sender, Throwable error) {
                notifyError(error);
            }
            
        });
        // Added the same way applyFilter adds item filters; this one accepts any non-null item.
        deviceCursor.addListener(new MetadataCache.ItemFilter() {
            @Override
            public boolean matches(ImageCache2 item) {
		return item != null;
	    }
        });
        // Found and lost notifications begin only once the cache observer below is registered,
        // after this refresh.
        deviceCursor.refresh();
        deviceCursor.getCache().registerObserver(new MetadataCache.CacheObserver() {
            @Override
            public void onItemsAdded(MetadataCache cache, int firstIndex, int count) {
                // Reports each index from firstIndex up to firstIndex + count, exclusive:
                // firstIndex 2 and count 3 notify the items at 2, 3 and 4.
                for (int index = firstIndex; index < firstIndex + count; index++) {
                    notifyFound(cache.getItem(index));
                }
            }
            @Override
            public void onItemRemoved(MetadataCache cache, int index, ImageCache2 item) {
                // The removed item comes with the callback, so it is reported even though it is no
                // longer in the cache.
                notifyLost(item);
            }
            @Override
            public void onBitmapLoaded(MetadataCache cache, int index) {
            }
            @Override
            public void onCleared(MetadataCache cache) {
            }
            @Override
            public void onItemsChanged(MetadataCache cache, int firstIndex, int count) {
            }
            @Override
            public void onReady(MetadataCache cache) {
            }
            @Override
            public void onSizeChanged(MetadataCache cache, int firstIndex, int count) {
            }
            @Override
            public void onError(MetadataCache cache, Throwable error) {
            }
        });
    }
}
