/*
 * Tracks Wi-Fi state for the app through one lazily created instance plus static flags and a
 * static listener list. createInstance stores the context and builds an inner broadcast receiver,
 * which registers for connectivity, network-state and scan-result broadcasts and requests a scan.
 * On each Wi-Fi network-state broadcast, the receiver records the BSSID, the detailed state and
 * the SSID. It then looks the BSSID up in the latest scan results to learn whether the network is
 * secured and passes everything to notifyWifiChanged, which updates wifiOn and calls each
 * registered listener. Instance methods need the context that createInstance stores.
 */
package com.pv.twonkybeam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.pv.twonkybeam.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class WifiStateManager {

	private static final String TAG = WifiStateManager.class.getSimpleName();
	
	/**
	 * Context
	 */
	private Context context;
	
	/**
	 * Created in init. Its constructor registers it for broadcasts and starts a scan.
	 */
	private ConnectionStateChangeReceiver receiver;
	
	/**
	 * listener list, all client call registerWifiStateChangeListener should be put here.
	 */
	private final static ArrayList<WifiStateChangeListener> listeners = new ArrayList<WifiStateChangeListener>();
	
	/**
	 * Last non-empty BSSID seen. It is first set from getBssid when the receiver is built, then
	 * from broadcast extras, and scan-result handling reads it.
	 */
	private String currentBssid;
	
	/**
	 * wifiOn is written by notifyWifiChanged and again by the receiver after each Wi-Fi broadcast.
	 */
	private static boolean wifiOn = false, ethernetEnabled = false;
	
	private static WifiStateManager instance = null;
	
	/**
	 * Synchronized so that only one instance and one receiver registration are ever made. Only the
	 * first call's context is kept, and later calls ignore theirs.
	 */
	public static synchronized WifiStateManager createInstance(Context context) {
		Logger.verbose(TAG, "createInstance context: " + context);
		if (instance == null) {
			instance = new WifiStateManager();
			instance.init(context);
		}
		return instance;
	}
	
	/**
	 * Throws until createInstance has run.
	 */
	public static WifiStateManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException();
		}
		return instance;
	}
	
	/** Connected over Wi-Fi or ethernet, as the connectivity receiver last reported. */
	public static boolean isConnected() {
		// Reads the ConnectionState flags, not the platform, so this stays false until
		// ConnectionState.setConnection is called.
		return ConnectionState.isWifiConnected() || ConnectionState.isEthernetConnected();
	}

	/** Asks the platform whether a Wi-Fi network is connected now. */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean isWifiOn() {
		return wifiOn;
	}
	
	/**
	 * Finds the BSSID in up to three steps: the current connection info, then a configured network
	 * with the same SSID, then a scan result with the same SSID. It returns null when Wi-Fi is
	 * disabled or no step yields a value.
	 */
	public String getBssid() {
		String bssid = null;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager.isWifiEnabled()) {
			WifiInfo info = wifiManager.getConnectionInfo();

			String connectedSsid = null;
			if (info != null) {
				bssid = info.getBSSID();
				connectedSsid = info.getSSID();
			} 

			if (connectedSsid != null) {
				// A missing BSSID, or one matching the all-zero pattern, counts as not known. In
				// that case the configured networks are searched by the connected SSID with all
				// double quotes removed, for example "\"Home\"" becomes "Home".
				if (bssid == null || bssid.matches("00:00:00:00:00:00")) {
					List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
					if (configs != null) {
						for (WifiConfiguration wifiConfig : configs) {
							if (TextUtils.equals(connectedSsid.replaceAll("\"", ""), wifiConfig.SSID)) {
								bssid = wifiConfig.BSSID;
								break;
							}
						}
					}
				}

				// This second fallback takes the first scan result whose SSID matches. If several
				// access points share that SSID, the first one listed wins.
				if (bssid == null || bssid.matches("00:00:00:00:00:00")) {
					List<ScanResult> results = getScanResults();
					if (results != null) {
						for (ScanResult result : results) {
							if (TextUtils.equals(connectedSsid.replaceAll("\"", ""), result.SSID)) {
								bssid = result.BSSID;
								break;
							}
						}
					}
				}
			}
		}
		return bssid;
	}

	/**
	 * Returns the SSID exactly as WifiInfo gives it. Unlike the comparisons in getBssid, no quotes
	 * are stripped here.
	 */
	public String getSsid() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String ssid = null;
		if (wifiManager.isWifiEnabled()) {
			WifiInfo info = wifiManager.getConnectionInfo();

			if (info != null) {
				ssid = info.getSSID();
			} 
		}
		return ssid;
	}
	
	/**
	 * Gives one of three results: true if the scan result with this BSSID lists WEP or WPA in its
	 * capabilities, false if it is found without either, and null if the BSSID is null, there are
	 * no scan results, or no result matches. Callers treat null as unknown.
	 */
	public Boolean getNetworkSecurity(String bssid) {
		Logger.debug(TAG, "getNetworkSecurity() " + bssid);

		if (bssid != null) {
			List<ScanResult> scanResults = getScanResults();
			if (scanResults != null) {
				for (ScanResult scanResult : scanResults) {
					Logger.debug(TAG, "getNetworkSecurity() scan result " + scanResult.BSSID);

					if (TextUtils.equals(bssid, scanResult.BSSID)) {
						// This is a substring test, so capability strings such as "WPA2-PSK" also
						// count as secured.
						if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA")) {
							Logger.debug(TAG, "getNetworkSecurity() secure " + scanResult);
							return true;
						}
						Logger.debug(TAG, "getNetworkSecurity() unsecure " + scanResult);
						return false;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * The context must be set before the receiver is built, because the receiver's constructor
	 * calls getBssid, registerReceiver and startScan, which all use it.
	 */
	private void init(Context context) {
		this.context = context;
        receiver = new ConnectionStateChangeReceiver(this);
	}
	
    /**
     * register a WifiStateChangeListener
     * 
     * @param listener
     *            , ignored if null
     */
    public static void registerWifiStateChangeListener(
            WifiStateChangeListener listener) {
        // Duplicates are rejected by equals, so registering the same listener twice still gives
        // one callback per change.
        if (listener != null && !listeners.contains(listener)) {
            Logger.info(TAG, "registerWifiStateChangeListener, listener="
                    + listener);
            listeners.add(listener);
        }
    }

    /**
     * unregister a WifiStateChangeListener
     * 
     * @param listener
     *            , ignored if null
     */
    public static void unregisterWifiStateChangeListener(
            WifiStateChangeListener listener) {
        if (listener != null && listeners.contains(listener)) {
            Logger.info(TAG, "unRegisterWifiStateChangeListener, listener="
                    + listener);
            listeners.remove(listener);
        }
    }
	
	public static void setEthernetEnabled(boolean enabled) {
		ethernetEnabled = enabled;
	}
	
	
	public boolean isWifiEnabled() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
	
	public List<ScanResult> getScanResults() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getScanResults();
	}
	
    public static class ConnectionState {
        /**
         * All flags stay false until setConnection is called.
         */
        private static boolean wifiConnected = false;
        private static boolean mobileConnected = false;
        private static boolean ethernetConnected = false;
    
        public static void setConnection(boolean navigationWifiConnected,
                boolean navigationMobileConnected, boolean ethernetConnected) {
            Logger.debug(TAG, "setConnection: "
                    + navigationWifiConnected + " "
                    + navigationMobileConnected + " " + ethernetConnected);
            wifiConnected = navigationWifiConnected;
            mobileConnected = navigationMobileConnected;
            ConnectionState.ethernetConnected = ethernetConnected;
        }
    
        public static boolean isWifiConnected() {
            Logger.debug(TAG,
                    "wifiConnected(): " + wifiConnected);
            return wifiConnected;
        }
    
        public static boolean isEthernetConnected() {
            Logger.debug(TAG, "ethernetConnected(): "
                    + ethernetConnected);
            return ethernetConnected;
        }
    }

    /**
     * Queries the ethernet network only on SDK 13 or later, or when the support_ethernet resource
     * is true. For example, SDK 10 with the resource false returns false without asking the
     * platform. Any exception during the query is logged and also gives false.
     */
    public static boolean isEthernetEnabled(Context context) {
        boolean ethernetEnabled = false;
        int sdk = Build.VERSION.SDK_INT;
    	Logger.verbose(TAG, "isEthernetEnabled: sdk: " + sdk);
    	Logger.verbose(TAG, "isEthernetEnabled: support_ethernet: " + context.getResources().getBoolean(R.bool.support_ethernet));
        if (sdk >= 13 || context.getResources().getBoolean(
                R.bool.support_ethernet)) {
            try {
                ConnectivityManager connManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo =
                    connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                ethernetEnabled =
                    networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
            }
            catch(Exception e) {
                Logger.error(TAG, "Error getting ethernet network status");
            }
        }
        Logger.verbose(TAG, "isEthernetEnabled: returning: " + ethernetEnabled);
        return ethernetEnabled;
    }

    public boolean isEthernetAvailable() {
    	return isEthernetEnabled(context);
    }
	
    /**
     * Inner receiver that shares the outer context and currentBssid. detailedState and ssid keep
     * the last Wi-Fi values so that scan-result broadcasts can reuse them.
     */
    private final class ConnectionStateChangeReceiver extends BroadcastReceiver {
        
        private final String TAG = ConnectionStateChangeReceiver.class.getSimpleName();
        private NetworkInfo.DetailedState detailedState;
        private String ssid;
        private boolean registered = false;
        private final WifiStateManager outerInstance;
      
        private ConnectionStateChangeReceiver(WifiStateManager outerInstance) {
        	Logger.verbose(TAG, "ConnectionStateChangeReceiver()");
        	this.outerInstance = outerInstance;
        	// getBssid uses the outer context, which init has already set.
        	String bssid = getBssid();
            if (bssid != null && bssid.length() > 0) {
                Logger.debug(TAG, "Connected to BSSID " + bssid);
                currentBssid = bssid;
            }
            
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); 
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(this, filter);
            
            // The scan's results arrive as SCAN_RESULTS_AVAILABLE_ACTION, which lets security be
            // worked out for currentBssid.
            outerInstance.startScan();
            registered = true;
        }
 
        @Override
        public void onReceive(Context context2, Intent intent) {
            // Listeners are notified here only once security is known. The stored detailedState
            // and ssid are used, and they are still null before the first Wi-Fi broadcast; in that
            // case notifyWifiChanged sets wifiOn to false.
            if (intent.getAction().contentEquals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Boolean hasSecurity = getNetworkSecurity(currentBssid);
                if (hasSecurity != null) {
                    outerInstance.notifyWifiChanged(currentBssid, detailedState, ssid, hasSecurity);
                }
            } else {
	        	// The BSSID extra is kept only when it is non-empty, so broadcasts without it
	        	// leave the previous currentBssid in place.
	        	String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
	            if (!TextUtils.isEmpty(bssid)) {
	                currentBssid = bssid;
	            }
	        	
            	NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            	Logger.debug(TAG, "onReceive() bssid " + currentBssid);
	            Logger.debug(TAG, "onReceive() NetworkInfo " + networkInfo);

	            // Only a Wi-Fi NetworkInfo updates state and notifies, and broadcasts for other
	            // network types are ignored.
	            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
		            detailedState = networkInfo.getDetailedState();
		            Logger.debug(TAG, "onReceive() DetailedState " + detailedState);
		            
		            String ssidTmp = networkInfo.getExtraInfo();
		            // An empty extra-info value keeps the SSID from the previous broadcast.
		            if (!TextUtils.isEmpty(ssidTmp)) {
		                ssid = ssidTmp;
		            }
		            Logger.debug(TAG, "onReceive() ssid " + ssid);
		            
    	            Boolean hasSecurity = getNetworkSecurity(currentBssid);
    	            // When security is not yet known, a scan is requested. Listeners are still
    	            // notified now with null, and again from the scan-result branch once the
    	            // lookup succeeds.
    	            if (hasSecurity == null) {
    	                outerInstance.startScan();	                
    	            }
    	            outerInstance.notifyWifiChanged(currentBssid, detailedState, ssid, hasSecurity);
    	            // This overwrites what notifyWifiChanged just set with whether the adapter is
    	            // enabled. For example, a DISCONNECTED state with the radio on first sets
    	            // wifiOn to false, then back to true.
    	            wifiOn = isWifiEnabled();
	            }
            }
        }
    }
    
    
    /**
     * notify to all client wifi state changed
     * 
     * @param currentBSSID , BSSID
     * @param detailedState , detail wifi state. e.g. CONNECTED.
     * @param currentSSID , SSID. may be null
     * @param hasSecurity , whether the network is secured; null if unknown
     */
    private void notifyWifiChanged(final String currentBSSID, 
            NetworkInfo.DetailedState detailedState, 
            String currentSSID,
            Boolean hasSecurity) {
        
        // Only null, DISCONNECTING, DISCONNECTED and CONNECTED change wifiOn. States such as
        // CONNECTING or OBTAINING_IPADDR leave it as it was.
        if (detailedState == null) {
            Logger.verbose(TAG, "onWifiChanged, detailedState is null, NetworkInfo.State.DISCONNECTED");
            wifiOn = false;
        } else if (NetworkInfo.DetailedState.DISCONNECTING.equals(detailedState) || NetworkInfo.DetailedState.DISCONNECTED.equals(detailedState)) {
            Logger.verbose(TAG, "onWifiChanged, NetworkInfo.State.DISCONNECTED");
            wifiOn = false;
        } else if (NetworkInfo.DetailedState.CONNECTED.equals(detailedState)) {
            Logger.verbose(TAG, "onWifiChanged, NetworkInfo.State.CONNECTED");
            wifiOn = true;
        }
        
        if (listeners.size() > 0) {
            Logger.verbose(TAG, "onWifiChanged, call listeners, wifiOn=" + wifiOn + ", DetailedState=" + detailedState + ", currentSSID=" + currentSSID + ", currentBSSID=" + currentBSSID);
            // Listeners are called in registration order, on the thread that delivered the
            // broadcast.
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onWifiStateChanged(currentBSSID, detailedState, currentSSID, hasSecurity);
            }
        }        
    }
    
    /**
     * the InnerClass is a interface, which will be implements by who want to
     * listen wifi state change.
     * 
     */
    public interface WifiStateChangeListener {
        void onWifiStateChanged(String BSSID, NetworkInfo.DetailedState detailedState, String ssid, Boolean hasSecurity);
    }
    
    /**
     * Returns whether the scan request was accepted. The results themselves arrive later as a
     * broadcast.
     */
    public boolean startScan() {
    	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	return wifiManager.startScan();
    }
}
