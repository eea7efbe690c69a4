/*
 * Judges whether the Wi-Fi access point the device is connected to uses WEP or WPA, and reports
 * the result to a WifiSecureListener. A connect event records the access point's BSSID, resets the
 * flag to secure and starts a scan. The scan-results broadcast then looks up that BSSID and sets
 * the flag from its advertised capabilities. A disconnect clears the BSSID, so later scans are
 * ignored, and the other broadcasts only log.
 */
package com.pv.dtcp.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.pv.utils.Logger;

import java.util.List;

public class WifiStateBroadcastReceiver extends BroadcastReceiver {
    private final Context context;
    private final WifiSecureListener listener;
    /**
     * BSSID of the current access point, null when not connected; scan results are ignored while
     * it is null.
     */
    private String connectedBssid;
    /**
     * Starts true, so isWifiSecure reports secure before any connection is seen. A disconnect does
     * not change it, so a false value stays until the next connect resets it.
     */
    private boolean wifiSecure;

    private static String tag = WifiStateBroadcastReceiver.class.getSimpleName();

    public WifiStateBroadcastReceiver(final Context context, final WifiSecureListener listener) {
        this.context = context;
        this.listener = listener;
        this.connectedBssid = null;
        this.wifiSecure = true;
    }

    public void register() {
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(this, intentFilter);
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

    public boolean isWifiSecure() {
        Logger.debug(tag, "isWifiSecure: " + wifiSecure);
        return wifiSecure;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // The WifiManager is fetched again from the receiving context on each broadcast.
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Only a scan result matching the connected BSSID sets the flag, and only that path
        // notifies the listener; a new connection resets it to secure until its scan.
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            handleNetworkStateChanged(wifimanager, (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
        } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            handleSupplicantConnectionChanged(intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            handleWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            handleSupplicantStateChanged((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
        } else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            if (connectedBssid == null) {
                return;
            }
            // The first scan entry with the same BSSID is used; if none matches, the flag stays as
            // it was and the listener is not called.
            List<ScanResult> activeSSIDs = wifimanager.getScanResults();
            if (activeSSIDs != null) {
                ScanResult hotSpot = null;
                for (ScanResult tempAP : activeSSIDs) {
                    if (tempAP.BSSID.equals(connectedBssid)) {
                        hotSpot = tempAP;
                        break;
                    }
                }
                if (hotSpot != null) {
                    Logger.debug(tag, "hotSpot = " + hotSpot.toString());
                    // If the networks capabilities don't include either
                    // WPA or WEP security we consider the current WIFI
                    // connection unsecure
                    if (hotSpot.capabilities.contains("WEP") || hotSpot.capabilities.contains("WPA")) {
                        Logger.debug(tag,"WIFI connection is secure");
                        wifiSecure = true;
                    } else {
                        Logger.debug(tag, "WIFI connection is not secure !!!");
                        wifiSecure = false;
                    }
                    // The listener is told on each matched scan, whether or not the value changed.
                    if (listener != null) {
                        listener.onWifiSecureChanged(wifiSecure);
                    }
                }
            }
        }
    }

    /**
     * These handlers only log; the broadcasts they cover never change the flag or the BSSID.
     */
    private void handleWifiStateChanged(int state) {
        Logger.debug(tag, "handleWifiStateChanged " + state);
    }

    private void handleSupplicantConnectionChanged(boolean connected) {
        Logger.debug(tag, "handleSupplicantConnectionChanged " + connected);
    }

    private void handleSupplicantStateChanged(SupplicantState state) {
        Logger.debug(tag, "handleSupplicantStateChanged " + state);
    }

    /**
     * networkInfo must be non-null, since its state is read at once. On CONNECTED the BSSID comes
     * from the current connection info and the flag is reset to secure before startScan, so the
     * listener hears the new network's result only when the scan results arrive. CONNECTING and
     * other states change nothing.
     */
    private void handleNetworkStateChanged(WifiManager wifim, NetworkInfo networkInfo) {
        Logger.debug(tag, "handleNetworkStateChanged " + networkInfo.getState());
        NetworkInfo.State state = networkInfo.getState();

        if (state == NetworkInfo.State.CONNECTED) {
            connectedBssid = wifim.getConnectionInfo().getBSSID();
            this.wifiSecure = true;
            wifim.startScan();
        } else if (state == NetworkInfo.State.DISCONNECTED) {
            connectedBssid = null;
        } else if (state == NetworkInfo.State.CONNECTING) {
        }
    }
}
