/*
 * nativeInit takes the embedded server's app-data folder and ini file from the "-appdata" and
 * "-inifile" options inside the wd string, and starts no server when "-appdata" is absent. The
 * StubNmc.running flag makes a second init fail with CP_ERR_DUPLICATE, and makes an exit without
 * an init fail with CP_ERR_NOT_AVAILABLE.
 */
package com.pv.stubs.nmc;

import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_twonkyLibStatusListenerInterface;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the start, stop and metadata extraction natives of the NMC library
 * (tm_nmc_common_j): start and stop report the library status through twonkyLibListenerCallback
 * on the library's event thread, and start runs the embedded server (StubTmsServer), announces the
 * stand-in media servers and makes the library's secured "dlna" folder (the download manager starts
 * once it exists).
 */
@Implements(tm_nmc_common_j.class)
public class ShadowNmcCommon {

	@Implementation
	protected static int nativeInit(String wd, boolean start_web_server, boolean use_widcomm_sdk) {
		if (wd == null || wd.trim().isEmpty()) {
			return tm_nmc_common_j.CP_ERR_INVALID_PARAM;
		}
		if (StubNmc.running) {
			return tm_nmc_common_j.CP_ERR_DUPLICATE;
		}
		StubNmc.running = true;
		new java.io.File(android.os.Environment.getExternalStorageDirectory(), "secured/dlna").mkdirs();
		StubNmc.post(new Runnable() {
			@Override
			public void run() {
				tm_nmc_common_j.twonkyLibListenerCallback(tm_nmc_twonkyLibStatusListenerInterface.TWONKYLIB_STARTED);
			}
		});
		java.util.regex.Matcher appData = java.util.regex.Pattern.compile("-appdata (\\S+)").matcher(wd);
		java.util.regex.Matcher iniFile = java.util.regex.Pattern.compile("-inifile (\\S+)").matcher(wd);
		if (appData.find()) {
			try {
				com.pv.stubs.tms.StubTmsServer.start(new java.io.File(appData.group(1)),
						iniFile.find() ? new java.io.File(iniFile.group(1)) : null);
			} catch (java.io.IOException e) {
				return tm_nmc_common_j.CP_ERR_NOT_AVAILABLE;
			}
		}
		ShadowDmsCp.announce();
		ShadowDmrCp.announce();
		return 0;
	}

	@Implementation
	protected static int nativeExit() {
		if (!StubNmc.running) {
			return tm_nmc_common_j.CP_ERR_NOT_AVAILABLE;
		}
		StubNmc.running = false;
		com.pv.stubs.tms.StubTmsServer.stop();
		StubNmc.post(new Runnable() {
			@Override
			public void run() {
				tm_nmc_common_j.twonkyLibListenerCallback(tm_nmc_twonkyLibStatusListenerInterface.TWONKYLIB_STOPPED);
			}
		});
		return 0;
	}

	/** DIDL-Lite of a URI: its title from the last path segment, its resource with the MIME type given. */
	@Implementation
	protected static int tm_nmc_extract_metadata_jni(String in_uri, String mimetype, int min_group, int size_limit,
			tm_string_class_j md_metadata_object_handle) {
		if (in_uri == null || in_uri.isEmpty()) {
			return tm_nmc_common_j.CP_ERR_INVALID_PARAM;
		}
		String path = in_uri.replaceAll("[?#].*$", "");
		String name = path.substring(path.lastIndexOf('/') + 1);
		String mime = mimetype != null && !mimetype.isEmpty() ? mimetype : StubMediaServer.mimeType(name);
		String type = StubMediaServer.mediaType(mime);
		String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		md_metadata_object_handle.Value = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ "<item id=\"" + StubMediaServer.xml(in_uri) + "\" parentID=\"-1\" restricted=\"1\"><dc:title>"
				+ StubMediaServer.xml(title) + "</dc:title><upnp:class>object.item." + type.toLowerCase() + "Item</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:" + StubMediaServer.xml(mime) + ":*\">" + StubMediaServer.xml(in_uri)
				+ "</res></item></DIDL-Lite>";
		return 0;
	}
}
