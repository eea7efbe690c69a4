/*
 * Holds one Wi-Fi multicast lock, so the device keeps receiving multicast packets while it is
 * acquired, and drives it through acquireLock and releaseLock.
 */
package com.pv.tmslib;

import android.content.Context;
import android.net.wifi.WifiManager;

public class MulticastLocker implements ServiceController {

    private WifiManager.MulticastLock lock = null;

    public MulticastLocker(Context context) {
        lock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createMulticastLock("WifiLockMulti");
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
