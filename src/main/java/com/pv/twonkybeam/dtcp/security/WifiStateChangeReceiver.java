package com.pv.twonkybeam.dtcp.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.FileOutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a BroadcastReceiver.
 * 
 * Currently hearing WIFI_STATE_CHANGED events from OS and responding to only
 * Wifi enable event. On hearing a wifi enable event, we read the MAC-ID from
 * WifiManager and persist it encrypted in the file named "macIDCache".
 * 
 */
public class WifiStateChangeReceiver extends BroadcastReceiver {

	private static String logTag = WifiStateChangeReceiver.class.getSimpleName();
	private static String macIdCacheFile = "macIDCache";
	private static String salt = "SALT_PLACEHOLDER";

	@Override
	public void onReceive(Context context, Intent intent) {
	    // A null intent is ignored without logging.
	    if (intent != null) {
    		Log.i(logTag, "onReceive, intent action=" + intent.getAction());
    		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
    			// A missing extra reads as WIFI_STATE_UNKNOWN and falls to the default branch, so
    			// only a definite ENABLED state writes the file.
    			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
    			Log.i(logTag, "onReceive, wifi state=" + wifiState);
    			switch (wifiState) {
    			case WifiManager.WIFI_STATE_ENABLED:
    				/* When Wifi is turned ON then only get the MAC ID and put 
    				 * it into the file
    				 */
    				writeMacIdToFile(context);
    				break;
    			default:
    				break;
    			}
    		}
	    }
	}

	/**
	 * Matches only WIFI_STATE_CHANGED_ACTION, the one action onReceive acts on.
	 */
	public static IntentFilter createWifiStateFilter() {
	    IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
	    return intentFilter;
	}
	
	/*
	 * Encrypts the device's Wifi MAC address with a key derived from the
	 * ANDROID_ID and stores it in a file
	 */	
	private static void writeMacIdToFile(Context context) {
		Log.v(logTag, "writeMACIDtoFile");
		
    		try {
    			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    			WifiInfo info = wifiManager.getConnectionInfo();
    			String macID = info.getMacAddress();
    			Log.i(logTag, "writeMACIDtoFile, MAC-ID read");
    			// "AES" uses the provider's default mode and padding, so whatever reads the file
    			// must request the same transformation and derive the key the same way.
    			Cipher cipher = Cipher.getInstance("AES");
    			MessageDigest md = MessageDigest.getInstance("MD5");
    			// If ANDROID_ID comes back null, string concatenation turns it into "null"
    			// followed by the salt, so a key is still produced.
    			String oneDigit = Settings.Secure.getString(context.getContentResolver(), 
    					Settings.Secure.ANDROID_ID) + salt;
    			md.update(oneDigit.getBytes());
    			// MD5 yields 16 bytes, so the key is AES-128.
    			byte[] keyBytes = md.digest();
    			cipher.init(Cipher.ENCRYPT_MODE , new SecretKeySpec(keyBytes, "AES"));
				byte[] encryptedMACID = cipher.doFinal(macID.getBytes());
				Log.i(logTag, "Wifi ENABLED storing MACID");
				// The file is opened only after encryption succeeds, so a failure above leaves the
				// previous cache as it was. MODE_PRIVATE replaces the whole file on each write.
				FileOutputStream fos = context.openFileOutput(macIdCacheFile, Context.MODE_PRIVATE);
				fos.write(encryptedMACID, 0, encryptedMACID.length);
				fos.close();
    		
    		}catch(Exception e){
    			// Any failure, including a null connection info or MAC, is only logged and the
    			// caller is never told.
    			Log.e(logTag, "writeMACIDtoFile FAILED!!!, exception=" + e.getMessage());
    		}
    	}

	/*
	 * Stores the MAC ID right away if Wifi is already enabled
	 */
    public static void writeMacIdIfWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Writes without waiting for a state change, so the cache is filled even when Wifi was
        // already on.
        if (wifiManager.isWifiEnabled()) {
            writeMacIdToFile(context);
        }
    }
}
