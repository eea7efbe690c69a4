/*
 * Server service built on one shared item loader, created on start over the current bookmarks and
 * sorted by device name. Its cache observer turns added and removed servers into found and lost
 * notifications. A server context opened on start reports updates by bookmark, and each update is
 * matched to a cached item and sent as an updated notification. When a local server appears and
 * the renderer queue service returned by get(false) is a RendererQueueMgrModule, that server's
 * bookmark is passed to it to recover playback. Stop closes the context, releases the cache and
 * closes the queue loader.
 */
package com.pv.twonkysdk.devices.impl;

import android.util.Log;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataComparator;
import com.pv.metadata.cursor.ThumbnailCursor;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.nmcwrapper.context.NmcContext;
import com.pv.nmcwrapper.loader.ItemLoader;
import com.pv.service.ServiceLoader;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.list.impl.ListItemMetadata;
import com.pv.twonkysdk.rendererqueue.RendererQueueMgr;
import com.pv.twonkysdk.rendererqueue.impl.RendererQueueMgrModule;

public class ServersModule extends DevicesModule implements Servers {
    
    private ItemLoader serverCursor;
    /**
     * Created in the constructor with the service context; it is only queried with get(false) and
     * is closed on stop.
     */
    private ServiceLoader.LazyLoader<RendererQueueMgr> rendererQueueLoader;
    /**
     * Set only by a start that gets this far; doStop checks it for null before closing it.
     */
    private NMCServerContext nmcClient;
    
    public ServersModule(ServiceProvider serviceProvider) throws Throwable {
	super(serviceProvider);
	rendererQueueLoader = new ServiceLoader.LazyLoader<RendererQueueMgr>(getContext(), RendererQueueMgr.class);
    }

    @Override
    protected void doStart() {
	// Any failure during setup goes to reportError and skips notifyStarted; parts set up before
	// the failure stay in place.
	try {
	    super.doStart();
	    initCache();
	    nmcClient = new NMCServerContext();
	    nmcClient.addListener(new NMCServerContext.UpdateListener() {
		@Override
		public void onUpdated(NMCServerContext rendererContext, String bookmark) {
		    // The update is matched by bookmark in the shared cursor; an unknown bookmark is
		    // logged and nothing is sent.
		    int index = serverCursor.findIndex("nmc:bookmark", bookmark);
		    if (index >= 0) {
			// This moves the shared cursor's position, which other readers of it also see.
			serverCursor.moveToPosition(index);
			ImageCache2 item = serverCursor.getItem();
			if (item != null) {
			    notifyUpdated(item);
			}
		    }
		    else {
                        Log.e("Servers", "Server " + bookmark + " could not be found for update notification.");
		    }
		}
		@Override
		public void onItemDetected(NmcContext context, String bookmark) {
		}
		@Override
		public void onContactLost(NmcContext context, String bookmark) {
		}
	    });
	    notifyStarted();
	}
	catch (Throwable ex) {
	    reportError(ex);
	}
    }

    @Override
    protected void doStop() {
        super.doStop();
        if (nmcClient != null) {
            // A failed close is logged and does not stop the steps below, so the cache and queue
            // loader are still released.
            try {
                nmcClient.close();
            }
            catch (Throwable t) {
                Log.e("Servers", "Error closing server context: " + t);
            }
            nmcClient = null;
        }
        releaseCache();
        rendererQueueLoader.close();
        notifyStopped();
    }

    /**
     * Observers are removed before the loader is closed and dropped, so cache callbacks stop
     * reaching this module.
     */
    private void releaseCache() {
        serverCursor.getCache().unregisterAll();
        serverCursor.close();
        serverCursor = null;
    }
    
    @Override
    public ManagedList createList(AdapterView<? extends Adapter> listView,
                final long delayMs, ListLayout layout, ListSection itemSection, ListSection emptySection, ListSection headerSection) throws Exception {        
        // Passes the shared loader with force false, so the list browses it directly.
        return new DeviceServerList(this, serverCursor, false, listView, delayMs, layout, itemSection, emptySection, headerSection);
    }

    @Override
    public ManagedList createFilteredList(AdapterView<? extends Adapter> listView,
                final long delayMs, ListLayout layout, ListSection itemSection, ListSection emptySection, ListSection headerSection,
                ListFilter filter) throws Throwable {        
        // force true gives the list a private loader seeded with the shared items, so the filter
        // added next affects only this list.
        DeviceServerList list = new DeviceServerList(this, serverCursor, true, listView, delayMs, layout, itemSection, emptySection, headerSection);
        list.applyFilter(filter);
        return list;
    }

    @Override
    public ListItem setService(Enums.Bookmark key) {
	ListItemMetadata listItem = null;
	if (serverCursor != null) {
	    // Stays null when the service is stopped, the bookmark is not cached or the row holds no
	    // item.
	    int index = serverCursor.findIndex("nmc:bookmark", key.toString());
	    if (index >= 0) {
		serverCursor.moveToPosition(index);
		ImageCache2 item = serverCursor.getItem();
		if (item != null) {
		    listItem = new ListItemMetadata(item);
		}
	    }
	}
	return listItem;
    }

    @Override
    public ListItemCursor getList() {
	// Wraps the shared loader itself rather than a copy.
	return new ListCursorWrapper(serverCursor);
    }

    @Override
    public ListItem getLocalItem() {
	ListItemCursor list = getList();
	// Returns the first item, in device-name order, whose local flag is "true"; null when none is.
	if (list != null) {
	    for (int i = 0; i < list.getCount(); i++) {
		list.moveToPosition(i);
		ListItem item = list.getItem();
		if ("true".equals(item.getProperty(Enums.Metadata.ISLOCAL))) {
		    return item;
		}
	    }
	}
	return null;
    }

    @Override
    public void onNetworkChanged(String ssid, String ipAddress) {
	Log.i("Servers", "Servers received network changed to \"" + ssid + "\" (" + ipAddress + ").");
	try {
	    NMCServerContext rendererContext = new NMCServerContext();
	    // As with renderers, a short-lived context is asked to check network interfaces; failures
	    // are only logged.
	    rendererContext.ioControl("CheckNetworkInterfaces");
	    rendererContext.close();
	}
	catch (Throwable t) {
	    Log.e("Servers", "Error responding to network change: " + t);
	}
    }

    // ---------------------------------------------------------------------
    //
    // internal methods
    //
    // ---------------------------------------------------------------------

    private void initCache() throws Throwable {
        // Rows are ordered by the device name field, as in the renderer service.
        serverCursor = new ItemLoader(getBookmarks());
        serverCursor.setComparator(new MetadataComparator(Enums.Metadata.DEVICENAME.toString(), "+"));
        serverCursor.addObserver(new ThumbnailCursor.Listener() {
            @Override
            public void onChanged(ThumbnailCursor sender) {
            }
            @Override
            public void onError(ThumbnailCursor sender, Throwable error) {
                notifyError(error);
            }
        });
        serverCursor.refresh();
        serverCursor.getCache().registerObserver(new MetadataCache.CacheObserver() {
            @Override
            public void onItemsAdded(MetadataCache cache, int firstIndex, int count) {
                for (int index = firstIndex; index < firstIndex + count; index++) {
                	// Every added item is reported first; recovery is only an extra step for local
                	// servers.
                	ImageCache2 item = cache.getItem(index);
                	notifyFound(item);
                	// Both conditions must hold: "isLocalDevice" is the string "true", and the
                	// queue service from get(false) is a RendererQueueMgrModule. For example, a
                	// local server added at index 0 with bookmark B sends found for B, then
                	// recoverPlayback with B.
                	if (item.getString("isLocalDevice") != null && item.getString("isLocalDevice").equals("true")
                			&& rendererQueueLoader.get(false) instanceof RendererQueueMgrModule) {
                		onLocalServerFound(Enums.toBookmark(item.getString("nmc:bookmark")));
                	}
                }
		}
            @Override
            public void onItemRemoved(MetadataCache cache, int index, ImageCache2 item) {
                // Every removed item is reported; a local server, under the same queue-service
                // check, then also reaches onLocalServerLost.
                notifyLost(item);
                if (item.getString("isLocalDevice") != null && item.getString("isLocalDevice").equals("true")
                		&& rendererQueueLoader.get(false) instanceof RendererQueueMgrModule) {
                	onLocalServerLost(Enums.toBookmark(item.getString("nmc:bookmark")));
                }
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

    /*
     * Hands the local server's bookmark to the renderer queue manager.
     */
    private void onLocalServerFound(Enums.Bookmark bookmark) {
    	Log.i("Servers", "Local server found.");

    	// The queue service is fetched and type-checked again here rather than taken from the
    	// caller.
    	RendererQueueMgr rendererQueueMgr = rendererQueueLoader.get(false);
    	if (rendererQueueMgr instanceof RendererQueueMgrModule) {
    		((RendererQueueMgrModule)rendererQueueMgr).recoverPlayback(bookmark);
    	}
    }

    /**
     * Only logs a warning; losing the local server changes no queue state.
     */
    private void onLocalServerLost(Enums.Bookmark bookmark) {
    	Log.w("Servers", "Local server lost.");
    }
}
