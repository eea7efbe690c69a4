/*
 * Connects the shared ConnectivityWatcher singleton to this service's own listener set. Starting
 * the service initialises the watcher with the service context, starts monitoring and registers
 * this service. Stopping it unregisters the service and stops monitoring. Each network change in
 * between is forwarded to the registered Wifi listeners.
 */
package com.pv.twonkysdk.wifi.impl;

import com.pv.network.ConnectivityWatcher;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.wifi.Wifi;
import com.pv.utils.ObserverSet;

import java.util.Set;

public class WifiService extends ServiceBase implements ConnectivityWatcher.ConnectivityListener, Wifi {

    private ObserverSet<Listener> listeners;

    public WifiService(ServiceProvider serviceProvider) {
        super(serviceProvider);

        listeners = new ObserverSet<Listener>(Listener.class);
    }

    @Override
    protected void doStart() throws Exception {
        ConnectivityWatcher.getInstance().init(getContext());
        ConnectivityWatcher.getInstance().startMonitoring();
        // Registration comes after init and startMonitoring, mirroring doStop, which unregisters
        // before it stops monitoring.
        ConnectivityWatcher.getInstance().getListeners().add(this);

        notifyStarted();
    }

    @Override
    protected void doStop() {
        ConnectivityWatcher.getInstance().getListeners().remove(this);
        ConnectivityWatcher.getInstance().stopMonitoring();

        notifyStopped();
    }

    @Override
    public Set<Listener> getListeners() {
        // Returns the live set itself, so callers add and remove listeners directly on the set
        // that onNetworkChanged notifies.
        return listeners;
    }

    @Override
    public void onNetworkChanged(String ssid, String ipAddress) {
        // Passes the network and its address on unchanged as the listeners' type and status.
        listeners.getProxy().onEvent(ssid, ipAddress);
    }
}
