/*
 * Records which media kinds are shared from which directories. It stores that record per Wi-Fi
 * BSSID in private SharedPreferences and reads or writes it on the server over RPC. A ShareEntry
 * is one directory with a flag prefix, and ShareSettings is a comma-joined list of entries whose
 * toString is the exact string that is saved and sent. The same string moves through
 * loadShareSettings, saveShareSettings, fetchShareSettingsFromServer and
 * pushShareSettingsToServer, so changing the encoding changes what all four read and write.
 * getNetworkId supplies the BSSID key.
 */
package com.pv.tmsutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.pv.utils.DeviceUtils;
import com.pv.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ShareSettingsHelper {

	public static class ShareEntry {

		/**
		 * Holds the whole encoded entry, the flag prefix followed by the path, for example
		 * "+A|/mnt/sdcard2". It stays null when the constructor gets an empty string or a path
		 * that does not exist.
		 */
		private String flags;

		/**
		 * From encoded String
		 * 
		 * @param shareSettings
		 */
		public ShareEntry(String shareSettings) {
			// Keeps only the text before the first comma; ShareSettings splits on commas first, so
			// each piece it passes in has none.
			if (shareSettings != null && shareSettings.length() > 0) {
				String[] entrySplit = shareSettings.split(",");
				if (entrySplit.length > 0) {
					this.flags = entrySplit[0];
				}
			}
		}

		public ShareEntry(boolean audio, boolean videos, boolean photos, String path) {
			String encodedFlags = getFlagsCode(audio, videos, photos);
			if (path != null && (new File(path)).exists()) {
				flags = encodedFlags + path;
			}
		}

		/**
		 * An uppercase letter allows only that kind and a lowercase letter marks the one kind left
		 * out. So music is allowed for "+A|", "+M|", "+v|" and "+p|", and the three allows methods
		 * read the same table from different sides.
		 */
		public boolean allowsMusic() {
			return flags.startsWith("+A|") || flags.startsWith("+M|") || flags.startsWith("+v|") || flags.startsWith("+p|");
		}

		public boolean allowsVideo() {
			return flags.startsWith("+A|") || flags.startsWith("+V|") || flags.startsWith("+m|") || flags.startsWith("+p|");
		}

		public boolean allowsPhotos() {
			return flags.startsWith("+A|") || flags.startsWith("+P|") || flags.startsWith("+v|") || flags.startsWith("+m|");
		}

		/**
		 * Compares the full encoded string, so the same path with different flags counts as a
		 * different entry.
		 */
		public boolean sameEntry(ShareEntry entry) {
			if (entry == this) {
				return true;
			} else if (entry == null) {
				return false;
			} else {
				return flags.equals(entry.flags);
			}
		}

		@Override
		public String toString() {
			return flags;
		}

		/**
		 * Builds the prefix: "+A|" for all three kinds, "-|" for none, uppercase for a single
		 * kind, lowercase for all but one. For audio=true, videos=false, photos=true it returns
		 * "+v|", for which allowsMusic and allowsPhotos are true and allowsVideo is false.
		 */
		private String getFlagsCode(boolean audio, boolean videos, boolean photos) {
			return (audio && videos && photos) ? "+A|" : ((audio && !videos && !photos) ? "+M|" : ((!audio && videos && !photos) ? "+V|" : ((!audio && !videos && photos) ? "+P|" : ((!audio && videos && photos) ? "+m|" : ((audio && !videos && photos) ? "+v|" : ((audio && videos && !photos) ? "+p|" : "-|"))))));
		}
	}

	public static class ShareSettings {

		/**
		 * Keeps entries in insertion order, which is the order toString writes them, and so the
		 * order stored in preferences and sent to the server.
		 */
		private ArrayList<ShareEntry> entries = new ArrayList<ShareEntry>();

		/**
		 * From encoded String
		 * 
		 * @param shareSettings
		 */
		public ShareSettings(String shareSettings) {
			// A null or empty string gives no entries; otherwise each comma-separated piece
			// becomes one entry, and duplicates are kept.
			if (shareSettings != null && shareSettings.length() > 0) {
				String[] shareEntries = shareSettings.split(",");
				for (String entry : shareEntries) {
					entries.add(new ShareEntry(entry));
				}
			}
		}

		public ShareSettings() {
		}

		/**
		 * True only when there is at least one entry and every entry allows music; one directory
		 * without music makes the whole set report false.
		 */
		public boolean allowsMusic() {
			if (entries.size() == 0)
				return false;
			for (ShareEntry entry : entries) {
				if (!entry.allowsMusic())
					return false;
			}
			return true;
		}

		public boolean allowsVideo() {
			if (entries.size() == 0)
				return false;
			for (ShareEntry entry : entries) {
				if (!entry.allowsVideo())
					return false;
			}
			return true;
		}

		public boolean allowsPhotos() {
			if (entries.size() == 0)
				return false;
			for (ShareEntry entry : entries) {
				if (!entry.allowsPhotos())
					return false;
			}
			return true;
		}

		/**
		 * True when every entry here has an equal entry in the other set. The other set may hold
		 * extra entries, so the check runs one way only. With no entries here, result stays false.
		 */
		public boolean matchesSettings(ShareSettings shareSettings) {
			if (shareSettings == this) {
				return true;
			} else if (shareSettings == null) {
				return false;
			}
			boolean result = false;
			for (ShareEntry entry : this.entries) {
				for (ShareEntry settingEntry : shareSettings.entries) {
					result = settingEntry.sameEntry(entry);
					if (result) {
						result = true;
						break;
					}
				}
				if (!result) {
					return false;
				}
			}
			return result;
		}

		@Override
		public String toString() {
			// Joins the entry strings with commas and no trailing separator, for example
			// "+A|/x,+M|/y"; with no entries it returns an empty string.
			String result = new String();
			for (int i = 0; i < entries.size(); i++) {
				ShareEntry entry = entries.get(i);
				result = result + (result.length() > 0 ? "," + entry.toString() : entry.toString());
			}
			return result;
		}

		/**
		 * Returns null and adds nothing when the path is null or missing on disk, so every entry
		 * added here has non-null flags.
		 */
		public ShareEntry addEntry(boolean audio, boolean videos, boolean photos, String path) {
			if (path == null)
				return null;
			if (!(new File(path)).exists())
				return null;
			ShareEntry entry = new ShareEntry(audio, videos, photos, path);
			entries.add(entry);
			return entry;
		}
	}

	// SD card search locations
	private final static String[] sdCardPaths = { Environment.getExternalStorageDirectory().getAbsolutePath(), "/Removable/MicroSD", "/Removable/SD", "/Removable/SDCARD", "/mnt/external1", "/sdcard-ext", "/mnt/sdcard2" };

	/**
	 * Create default ShareSettings for External Storage devices
	 * 
	 * @param audio
	 *            add audio to share settings
	 * @param videos
	 *            add video to share settings
	 * @param photos
	 *            add photos to share settings
	 * @return ShareSettings
	 */
	public static ShareSettings createDefaultShareSettings(boolean audio, boolean videos, boolean photos) {
		// Adds one entry for each listed location that exists, in array order, all with the same
		// three flags. If none exists, the result has no entries and toString is empty.
		ShareSettings defaultSettings = new ShareSettings();
		for (String path : sdCardPaths) {
			File temp = new File(path);
			if (temp != null && temp.exists()) {
				defaultSettings.addEntry(audio, videos, photos, path);
			}
		}
		Logger.verbose("ShareSettingsHelper", "Default share settings created: \"" + defaultSettings + "\"");
		return defaultSettings;
	}

	/**
	 * Both fields stay null when Wi-Fi is on but no connection info comes back, and when Wi-Fi is
	 * off in the package checked by isTmsPackage.
	 */
	public static class NetworkId {

		public String bssid = null;
		public String ssid = null;
	}

	/**
	 * Get SSID and BSSID of the currently connected access point
	 * 
	 * @param context
	 * @return NetworkId
	 */
	public static NetworkId getNetworkId(Context context) {
		NetworkId result = new NetworkId();

		// On an emulator, a fixed SSID and the fixed BSSID also used as the key in
		// ensureDefaultShareSettings are returned without asking WifiManager.
		if (isEmulator()) {
			result.ssid = "EMULATOR";
			result.bssid = "--.--.--.--.--.--";
		} else {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if (wm.isWifiEnabled()) {
				// obtaining the info on the connected access point
				WifiInfo info = wm.getConnectionInfo();
				if (info != null) {
					// A null BSSID here makes loadShareSettings return null and saveShareSettings
					// do nothing.
					result.ssid = info.getSSID(); // SSID
					result.bssid = info.getBSSID(); // BSSID
				}
			} else {
				// Without Wi-Fi, only packages other than the TMS one get the placeholder id
				if(!isTmsPackage(context)){
					result.ssid = "No network found";
					result.bssid = "--.--.--.--.--.--";
				}
				
			}
		}

		Logger.debug("ShareSettingsHelper", "getNetworkID BSSID " + result.bssid + " SSID " + result.ssid);
		return result;
	}
	
	private static boolean isTmsPackage(Context appContext) {
		return appContext.getPackageName().equals("com.pv.TMS");
	}

	/**
	 * Load previously saved ShareSettings
	 * 
	 * @param context
	 * @param bssid
	 * @return ShareSettings or null
	 */
	public static ShareSettings loadShareSettings(Context context, String bssid) {
		ShareSettings settings = null;
		String strSettings = null;

		// A null BSSID skips the lookup, so the method returns null, the same as when nothing was
		// stored under that key.
		if (bssid != null) {
			SharedPreferences prefs = context.getSharedPreferences("share_prefs", Context.MODE_PRIVATE);
			strSettings = prefs.getString(bssid, null);
		}

		Logger.verbose("ShareSettingsHelper", "Share settings \"" + strSettings + "\" found for BSSID " + bssid + ".");

		if (strSettings != null) {
			settings = new ShareSettings(strSettings);
		}

		return settings;
	}

	/**
	 * Store ShareSettings
	 * 
	 * @param context
	 * @param bssid
	 * @param shareSettings
	 */
	public static void saveShareSettings(Context context, String bssid, ShareSettings shareSettings, boolean remember) {
		// With remember true, the encoded settings overwrite any value under this BSSID. With
		// remember false, an existing value is removed, so a later loadShareSettings returns null
		// for it. A null BSSID changes nothing.
		if (bssid != null) {
			SharedPreferences prefs = context.getSharedPreferences("share_prefs", Context.MODE_PRIVATE);

			if (remember) {
				Logger.verbose("ShareSettingsHelper", "Saving share settings \"" + shareSettings + "\" for BSSID " + bssid + ".");

				// use SharedPreferences to save the paths which will be shared
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(bssid, shareSettings.toString());
				editor.commit();
			} else if (prefs.contains(bssid)) {
				Logger.warn("ShareSettingsHelper", "Discarding share settings for BSSID " + bssid + ".");

				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(bssid);
				editor.commit();
			}
		}
	}

	/**
	 * Check if default ShareSettings exist. If they don't exist new ShareSettings are created and saved.
	 * 
	 * @param context
	 */
	public static void ensureDefaultShareSettings(Context context) {
		// When nothing is stored under the fixed id yet, every default location that exists is
		// saved with all three kinds allowed. Later calls find that value and change nothing.
		ShareSettings settings = ShareSettingsHelper.loadShareSettings(context, "--.--.--.--.--.--");
		if (settings == null) {
			settings = ShareSettingsHelper.createDefaultShareSettings(true, true, true);

			ShareSettingsHelper.saveShareSettings(context, "--.--.--.--.--.--", settings, true);
		}
	}

	public static ShareSettings fetchShareSettingsFromServer(String rpcUrl) {
		ShareSettings shareSettings = null;
		String shareData = null;

		if (rpcUrl != null) {
			String strRequest = rpcUrl + "get_option?contentdir";

			// Up to two attempts of 2 s each. An empty or failed reply gives null rather than an
			// empty ShareSettings.
			shareData = ServiceHelper.sendRpcWithRetry(strRequest, 2000, 2);
		}

		if (shareData != null && shareData.length() > 0) {
			Logger.verbose("ShareSettingsHelper", "Share settings \"" + shareData + "\" retrieved from server " + rpcUrl + ".");
			shareSettings = new ShareSettingsHelper.ShareSettings(shareData);
		} else {
			Logger.error("ShareSettingsHelper", "Share settings could not be retrieved from server " + rpcUrl + ".");
		}

		return shareSettings;
	}

	public static String pushShareSettingsToServer(String rpcUrl, ShareSettings shareSettings) {
		String result = null;

		if (rpcUrl != null) {
			try {
				// The encoded string is URL-encoded because paths can hold spaces and the '|'
				// separator is not allowed raw in a URL. The returned value is the server's raw
				// reply, or null on failure.
				String strRequest = rpcUrl + "set_option?contentdir=" + URLEncoder.encode(shareSettings.toString(), "UTF-8");

				result = ServiceHelper.sendRpcWithRetry(strRequest, 2000, 2);

			} catch (UnsupportedEncodingException e) {
				Logger.error("ShareSettingsHelper", "Exception " + e.toString());
			}
		}

		if (result != null) {
			Logger.verbose("ShareSettingsHelper", "Share settings \"" + shareSettings + "\" saved to server " + rpcUrl + ", result=\"" + result + "\"");
		} else {
			Logger.error("ShareSettingsHelper", "Share settings could not be saved to server " + rpcUrl + ".");
		}

		return result;
	}

	private static boolean isEmulator() {
		return DeviceUtils.isEmulator();
	}

	public static String getFriendlyName(String rpcURL) {
		String strFriendlyName = null;
		if (rpcURL != null) {
			try {
				String strRequest = rpcURL + "get_option?friendlyname";
				// One attempt with no retry. An IOException is discarded and, like a timeout or a
				// non-200 status, gives null.
				strFriendlyName = ServiceHelper.sendRpc(strRequest, 2000);
			} catch (IOException e) {
			}
		}
		return strFriendlyName;
	}

	public static boolean setServerPrivacyFlag(String rpcURL, String reportDevice) {
		boolean success = false;
		String strRequest;
		String result;
		if (rpcURL != null) {
			strRequest = rpcURL + "set_option?reportdevice=" + reportDevice;
			try {
				
				// Success only means the server answered 200 with a readable body, whatever that
				// body says; an IOException gives false.
				result = ServiceHelper.sendRpc(strRequest, 2000);
				Logger.debug("ShareSettingsHelper", "SetServerPrivacyFlag set_option reportdevice response is " + result);
				success = (result != null);
			} catch (IOException e) {
			}
		}
		return success;
	}
}
