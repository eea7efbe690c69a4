/*
 * Process-wide watcher, reached through getInstance, that turns connectivity and Wi-Fi broadcasts
 * into listener calls carrying the new SSID and the Wi-Fi IPv4 address. init must run before
 * startMonitoring. Nested startMonitoring calls register the receiver only once and record the
 * starting SSID, and broadcasts that leave the SSID unchanged are dropped.
 */
package com.pv.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pv.utils.Logger;
import com.pv.utils.ObserverSet;

import java.util.Locale;
import java.util.Set;

/**
 * Watches the Wi-Fi network: while monitoring, each change of the network joined (its SSID, null
 * when none) is reported to the listeners on the main thread. Monitoring is counted: it ends with
 * the last stopMonitoring().
 */
public class ConnectivityWatcher extends BroadcastReceiver {

    private static final String TAG = "ConnectivityWatcher";

    public interface ConnectivityListener {
        void onNetworkChanged(String ssid, String ipAddress);
    }

    private static final ConnectivityWatcher instance = new ConnectivityWatcher();

    private final ObserverSet<ConnectivityListener> listeners = new ObserverSet<ConnectivityListener>(ConnectivityListener.class);

    private Context context;

    /**
     * Number of startMonitoring calls not yet matched by stopMonitoring.
     */
    private int monitors;

    private String ssid;

    public static ConnectivityWatcher getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        // Only the first call has any effect, and it keeps the application context rather than the
        // context passed in.
        if (this.context == null)
            this.context = context.getApplicationContext();
    }

    public synchronized void startMonitoring() {
        if (monitors++ == 0) {
            // Recording the SSID before registering means the first broadcast notifies only when
            // the network really differs.
            ssid = currentSsid();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(this, filter);
        }
    }

    public synchronized void stopMonitoring() {
        // Extra stops at zero are ignored, so the count never goes negative and the receiver is
        // never unregistered twice.
        if (monitors > 0 && --monitors == 0)
            context.unregisterReceiver(this);
    }

    public Set<ConnectivityListener> getListeners() {
        return listeners;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String now = currentSsid();
        // Null-aware comparison: null against null, or equal names, counts as no change.
        if (now == null ? ssid == null : now.equals(ssid))
            return;
        ssid = now;
        Logger.info(TAG, "Network changed to " + now);
        // When no Wi-Fi network is joined, the address passed is null as well.
        listeners.getProxy().onNetworkChanged(now, now == null ? null : ipAddress());
    }

    private WifiInfo wifiInfo() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    private String currentSsid() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        WifiInfo info = wifiInfo();
        // Null unless the active network is connected Wi-Fi with a known SSID.
        if (net == null || !net.isConnected() || net.getType() != ConnectivityManager.TYPE_WIFI || info == null || info.getSSID() == null)
            return null;
        // The double quotes around the SSID are stripped, so "home" becomes home.
        return info.getSSID().replace("\"", "");
    }

    private String ipAddress() {
        WifiInfo info = wifiInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
    }
}
