/*
 * Base for the device services. Starting sets up and starts the connectivity watcher and adds this
 * module to its listeners; stopping only removes it again. It builds the bookmark array that
 * loaders are created from and sends device events to registered listeners through one proxy.
 * Subclasses pass cached metadata to notifyFound, notifyLost and notifyUpdated, which wrap it in
 * list items; null metadata is only logged.
 */
package com.pv.twonkysdk.devices.impl;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.network.ConnectivityWatcher;
import com.pv.nmcwrapper.context.NmcContext;
import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.devices.Devices;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.impl.ListFilterImpl;
import com.pv.twonkysdk.list.impl.ListItemMetadata;
import com.pv.utils.Logger;
import com.pv.utils.ObserverSet;

import java.util.Set;

public abstract class DevicesModule extends ServiceBase implements ConnectivityWatcher.ConnectivityListener, Devices {
    
    @ServiceField
    public Browse browse;
    
    /**
     * getListeners returns this set itself, so callers register listeners on it directly, and
     * every notification goes through its proxy.
     */
    private ObserverSet<DeviceListener> listeners = new ObserverSet<DeviceListener>(DeviceListener.class);

    public DevicesModule(ServiceProvider serviceProvider) throws Throwable {
	super(serviceProvider);
    }

    /**
     * Builds a new array on each call from the context's remote and default keys; an empty
     * collection gives an empty array.
     */
    public String[] getBookmarks() {
	java.util.Collection<String> bookmarks = NmcContext.getRemoteAndDefaultKeys();
	return bookmarks.toArray(new String[bookmarks.size()]);
    }
    
    @Override
    protected void doStart() throws Exception {
	// The watcher gets the service context before monitoring starts, and this module joins its
	// listeners only after that.
	ConnectivityWatcher.getInstance().init(getContext());
	ConnectivityWatcher.getInstance().startMonitoring();
	ConnectivityWatcher.getInstance().getListeners().add(this);
    }

    @Override
    protected void doStop() {
	ConnectivityWatcher.getInstance().getListeners().remove(this);
    }

    @Override
    public Set<DeviceListener> getListeners() {
	return listeners;
    }
    
    @Override
    public ListFilter getFilter() {
        // Each call returns a new filter instance, so callers never share one.
        return new ListFilterImpl();
    }
    
    protected void notifyFound(ImageCache2 metadata) {
        if (metadata != null) {
            // The log line reads the device's friendly name and its "nmc:bookmark" value from the
            // metadata.
            Logger.info("Devices", "Sending onDeviceFound notification for " + metadata.getString("friendlyName") + " (" + metadata.getString("nmc:bookmark") + ").");
            listeners.getProxy().onDeviceFound(new ListItemMetadata(metadata));
        }
        else {
            Logger.error("Devices", "Device found with null Metadata.");
        }
    }

    protected void notifyLost(ImageCache2 metadata) {
        if (metadata != null) {
            Logger.warn("Devices", "Sending onDeviceLost notification for " + metadata.getString("friendlyName") + " (" + metadata.getString("nmc:bookmark") + ").");
            listeners.getProxy().onDeviceLost(new ListItemMetadata(metadata));
        }
        else {
            Logger.error("Devices", "Device lost with null Metadata.");
        }
    }

    protected void notifyUpdated(ImageCache2 metadata) {
        if (metadata != null) {
            Logger.info("Devices", "Sending onDeviceUpdated notification for " + metadata.getString("friendlyName") + " (" + metadata.getString("nmc:bookmark") + ").");
            listeners.getProxy().onDeviceUpdated(new ListItemMetadata(metadata));
        }
        else {
            Logger.error("Devices", "Device updated with null Metadata.");
        }
    }

    /**
     * The error is forwarded without a null check, unlike the metadata notifications above.
     */
    protected void notifyError(Throwable error) {
	listeners.getProxy().onError(error);
    }
}
