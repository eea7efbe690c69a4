/*
 * Receives Wi-Fi Direct connection changes; true means connected or connecting.
 */
package com.pv.dtcp.security;

public interface WifiP2PStateListener {
    public void onWifiP2PStateChanged(boolean enabled);
}
