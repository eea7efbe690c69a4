/*
 * Receives whether the connected access point advertises WEP or WPA.
 */
package com.pv.dtcp.security;

public interface WifiSecureListener {
    public void onWifiSecureChanged(boolean connected);
}
