/*
 * Holds one Wi-Fi lock, keeping the Wi-Fi connection active while it is acquired, and drives it
 * through acquireLock and releaseLock.
 */
package com.pv.tmslib;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiLocker implements ServiceController {

    private WifiManager.WifiLock lock = null;

    public WifiLocker(Context context) {
        lock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock("WifiLockSimple");
        // Not reference counted, so one release undoes any number of acquire calls.
        lock.setReferenceCounted(false);
    }

    @Override
    public void acquireLock() {
        if (lock != null) {
            lock.acquire();
        }
    }

    @Override
    public void releaseLock() {
        if (lock != null) {
            lock.release();
        }
    }
}
