/*
 * Follows Wi-Fi Direct broadcasts and keeps a connected flag, which DtcpSecurityChecker reads
 * through isWifiP2PConnected and receives through WifiP2PStateListener. Only connection-change
 * broadcasts notify the listener; state-change broadcasts update the enabled flag without
 * notifying. Both flags start false, so until the first connection broadcast the link counts as
 * disconnected.
 */
package com.pv.dtcp.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.pv.utils.Logger;

public class WifiP2PBroadcastReceiver extends BroadcastReceiver {
    private final WifiP2PStateListener listener;
    private final Context context;
    private boolean p2pEnabled;
    private boolean p2pConnected;

    private static final String tag = WifiP2PBroadcastReceiver.class.getSimpleName();

    public WifiP2PBroadcastReceiver(final Context context, WifiP2PStateListener listener) {
        this.listener = listener;
        this.context = context;
        this.p2pEnabled = false;
        this.p2pConnected = false;
    }

    public void register() {
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            context.registerReceiver(this, filter);
        }
    }

    public void unregister() {
        if (context != null) {
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * Returns the flag from the most recent connection broadcast, not a live query.
     */
    public boolean isWifiP2PConnected() {
        Logger.verbose(tag, "isWifiP2PConnected, wifiP2PConnected = " + p2pConnected);
        return p2pConnected;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            Logger.verbose(tag, "onReceive, intent=" + intent.toString());
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // The extra defaults to -1 when absent, which matches neither constant and leaves
                // p2pEnabled unchanged.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                Logger.verbose(tag, "onReceive, WifiP2PStateChangedAction");
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    this.p2pEnabled = true;
                } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    this.p2pEnabled = false;
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                Logger.verbose(tag, "onReceive, WifiP2PConnectionStateChangeAction");
                NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // The flag is cleared first, so any broadcast that does not show a WIFI_P2P
                // network connected or connecting leaves it false; a link that is still connecting
                // already counts as connected.
                this.p2pConnected = false;
                if (netInfo != null) {
                    Logger.verbose(tag, "onReceive, WifiP2PConnectionStateChangeAction, networkInfo:" + netInfo.toString());
                    if ("WIFI_P2P".equals(netInfo.getTypeName()) && netInfo.isConnectedOrConnecting()) {
                        this.p2pConnected = true;
                    }
                    // The listener is told only when network info was present; a broadcast without
                    // it still clears the flag but sends no callback.
                    notifyListener();
                }
            }
        }
    }

    private void notifyListener() {
        Logger.verbose(tag, "notifyListener, Wifi P2P state connected = " + this.p2pConnected);
        if (listener != null) {
            listener.onWifiP2PStateChanged(p2pConnected);
        }
    }
}
