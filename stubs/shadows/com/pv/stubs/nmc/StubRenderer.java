/*
 * Models one renderer for the shadow DMR control point: when an LDMR2 is given, every transport,
 * volume and mute call goes to its Java methods. Without one, the transport state is kept here,
 * starting at 6 and set to 1 by play(), 3 by pause and 0 by stop, and ShadowDmrCp hears of each
 * change. The position is counted from the nanoTime at which play or seek last started, and an
 * item that reaches its duration is ended when the position is next read.
 */
package com.pv.stubs.nmc;

import com.pv.nmc.LDMR2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a renderer that the NMC library's DMR control point drives: the one remote renderer
 * of the stand-in network (transport kept in memory, position following the real clock), or a
 * local renderer the app enabled through LDMR2, whose Java methods carry out each command. The
 * play queue is the control point's own and is kept here for both.
 */
final class StubRenderer {
	static final String REMOTE_PROTOCOLS = "http-get:*:image/png:*,http-get:*:image/jpeg:*,http-get:*:audio/wav:*,"
			+ "http-get:*:audio/mpeg:*,http-get:*:video/mp4:*";

	/** One queued item: its DIDL-Lite, the URL played, and the server bookmark it came from. */
	static final class Entry {
		final String metadata, url, bookmark;

		Entry(String metadata, String url, String bookmark) {
			this.metadata = metadata;
			this.url = url;
			this.bookmark = bookmark;
		}
	}

	final String udn, name;
	final LDMR2 ldmr;
	final List<Entry> queue = new CopyOnWriteArrayList<Entry>();
	final Map<String, String> settings = new HashMap<String, String>();
	int playIndex = -1, state = 6, volume = 50, playMode;
	boolean mute, stopRequested;
	String status = "OK";
	private long positionMs, startedNanos;

	StubRenderer(String udn, String name, LDMR2 ldmr) {
		this.udn = udn;
		this.name = name;
		this.ldmr = ldmr;
	}

	String bookmark() {
		return udn + ",0";
	}

	String protocolInfo() {
		return ldmr != null ? String.valueOf(ldmr.getProtocolInfo()) : REMOTE_PROTOCOLS;
	}

	/** Whether the renderer takes a MIME type, a URL (by its extension) or a protocolInfo. */
	boolean canPlay(String what) {
		String mime = what.contains(":") && what.split(":").length >= 3 && !what.contains("//") ? what.split(":")[2]
				: what.contains("/") && !what.contains("//") ? what : StubMediaServer.mimeType(what);
		for (String p : protocolInfo().split(",")) {
			String[] f = p.split(":");
			if (f.length >= 3 && (f[2].equals("*") || f[2].equalsIgnoreCase(mime))) {
				return true;
			}
		}
		return false;
	}

	Map<String, List<String>> metadata() {
		Map<String, List<String>> md = new LinkedHashMap<String, List<String>>();
		StubMediaServer.put(md, "ObjectType", "Renderer");
		StubMediaServer.put(md, "ObjectClass", "object.device.mediaRenderer");
		// a local renderer describes itself by the device fragment of getDeviceInfo()
		String info = ldmr != null ? String.valueOf(ldmr.getDeviceInfo()) : "";
		String friendlyName = tag(info, "friendlyName");
		StubMediaServer.put(md, "friendlyName", friendlyName != null ? friendlyName : name);
		StubMediaServer.put(md, "Title", friendlyName != null ? friendlyName : name);
		StubMediaServer.put(md, "UDN", udn);
		StubMediaServer.put(md, "UNIQUE_NAME", name);
		for (String key : new String[] { "manufacturer", "modelName", "modelNumber", "modelDescription" }) {
			String value = tag(info, key);
			StubMediaServer.put(md, key, value != null ? value : ldmr != null ? "" : key.equals("manufacturer") ? "Stand-in" : "Remote renderer");
		}
		StubMediaServer.put(md, "isLocalDevice", Boolean.toString(ldmr != null));
		StubMediaServer.put(md, "isRemoteDevice", "false");
		StubMediaServer.put(md, "SinkProtocolInfo", protocolInfo());
		StubMediaServer.put(md, "DmrPropStatus", status);
		return md;
	}

	/** Keys of a queued item read from its DIDL-Lite, plus whether this renderer can play it. */
	Map<String, List<String>> entryMetadata(Entry e) {
		Map<String, List<String>> md = new LinkedHashMap<String, List<String>>();
		String xml = e.metadata != null ? e.metadata : "";
		StubMediaServer.put(md, "Title", tag(xml, "dc:title"));
		StubMediaServer.put(md, "Artist", tag(xml, "upnp:artist"));
		StubMediaServer.put(md, "Album", tag(xml, "upnp:album"));
		StubMediaServer.put(md, "Date", tag(xml, "dc:date"));
		StubMediaServer.put(md, "AlbumArtURI", tag(xml, "upnp:albumArtURI"));
		String cls = tag(xml, "upnp:class");
		StubMediaServer.put(md, "ObjectClass", cls);
		String protocol = attr(xml, "protocolInfo");
		String mime = protocol != null && protocol.split(":").length > 2 ? protocol.split(":")[2]
				: StubMediaServer.mimeType(String.valueOf(e.url));
		String type = cls != null && cls.contains("image") ? "Image" : cls != null && cls.contains("audio") ? "Audio"
				: cls != null && cls.contains("video") ? "Video" : StubMediaServer.mediaType(mime);
		StubMediaServer.put(md, "ObjectType", type);
		StubMediaServer.put(md, "Resource.Count", "1");
		StubMediaServer.put(md, "Resource@URI", e.url);
		StubMediaServer.put(md, "Resource@ProtocolInfo", protocol != null ? protocol : "http-get:*:" + mime + ":*");
		StubMediaServer.put(md, "Resource@MIMEType", mime);
		StubMediaServer.put(md, "Resource@MediaType", type);
		StubMediaServer.put(md, "Resource@Duration", attr(xml, "duration"));
		StubMediaServer.put(md, "Resource@Size", attr(xml, "size"));
		StubMediaServer.put(md, "Resource@Resolution", attr(xml, "resolution"));
		StubMediaServer.put(md, "Supported", Boolean.toString(canPlay(mime)));
		return md;
	}

	private static String tag(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + "[^>]*>([^<]*)</" + tag + ">").matcher(xml);
		return m.find() ? unescape(m.group(1)) : null;
	}

	private static String attr(String xml, String attr) {
		Matcher m = Pattern.compile("<res[^>]*\\s" + attr + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? unescape(m.group(1)) : null;
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	long durationMs() {
		if (ldmr != null) {
			return ldmr.getDurationMs();
		}
		if (playIndex < 0 || playIndex >= queue.size()) {
			return 0;
		}
		String d = StubMediaServer.first(entryMetadata(queue.get(playIndex)), "Resource@Duration");
		if (d == null) {
			return 0;
		}
		String[] f = d.split(":");
		double seconds = 0;
		for (String part : f) {
			seconds = seconds * 60 + Double.parseDouble(part);
		}
		return (long) (seconds * 1000);
	}

	/** Position in ms; a remote item that has played to its end moves the queue on. */
	long positionMs() {
		if (ldmr != null) {
			return ldmr.getPositionMs();
		}
		long pos = positionMs + (state == 1 ? (System.nanoTime() - startedNanos) / 1000000L : 0);
		long duration = durationMs();
		if (state == 1 && duration > 0 && pos >= duration) {
			ShadowDmrCp.itemEnded(this);
			return 0;
		}
		return pos;
	}

	int playState() {
		if (ldmr != null) {
			return ldmr.getPlayState();
		}
		positionMs();
		return state;
	}

	/** Starts the queued item at index on the renderer; returns a CP error code. */
	int play(int index) {
		if (index < 0 || index >= queue.size()) {
			return com.pv.nmc.tm_nmc_common_j.CP_ERR_INVALID_INDEX;
		}
		Entry e = queue.get(index);
		playIndex = index;
		stopRequested = false;
		if (ldmr != null) {
			int r = ldmr.setPlayinfo(e.url, e.metadata);
			return r != 0 ? r : ldmr.play();
		}
		if (!canPlay(StubMediaServer.first(entryMetadata(e), "Resource@MIMEType"))) {
			status = "ERROR_OCCURRED";
			return com.pv.nmc.tm_nmc_common_j.CP_ERR_ILLEGAL_MIME_TYPE;
		}
		status = "OK";
		positionMs = 0;
		transport(1);
		return 0;
	}

	int pause(boolean pause) {
		if (ldmr != null) {
			return ldmr.setPause(pause);
		}
		if (state != 1 && state != 3) {
			return com.pv.nmc.tm_nmc_common_j.CP_ERR_TRANSITION_NOT_AVAILABLE;
		}
		if (pause && state == 1) {
			positionMs = positionMs();
		}
		transport(pause ? 3 : 1);
		return 0;
	}

	int stop() {
		stopRequested = true;
		if (ldmr != null) {
			return ldmr.stop();
		}
		positionMs = 0;
		// a renderer that is stopped already has no new state to report
		if (state != 0) {
			transport(0);
		}
		return 0;
	}

	int seek(long millis) {
		if (ldmr != null) {
			return ldmr.seekTime(millis);
		}
		long duration = durationMs();
		if (millis < 0 || playIndex < 0 || duration > 0 && millis > duration) {
			return com.pv.nmc.tm_nmc_common_j.CP_ERR_ILLEGAL_SEEK_TARGET;
		}
		positionMs = millis;
		startedNanos = System.nanoTime();
		return 0;
	}

	int volume() {
		return ldmr != null ? ldmr.getVolumePercent() : volume;
	}

	int setVolume(int percent) {
		if (percent < 0 || percent > 100) {
			return com.pv.nmc.tm_nmc_common_j.CP_ERR_INVALID_PARAM;
		}
		volume = percent;
		return ldmr != null ? ldmr.setVolumePercent(percent) : 0;
	}

	boolean mute() {
		return ldmr != null ? ldmr.getMute() : mute;
	}

	int setMute(boolean value) {
		mute = value;
		return ldmr != null ? ldmr.setMute(value) : 0;
	}

	/** A new transport state of the remote renderer, reported to the contexts on it. */
	void transport(int newState) {
		if (newState == 1) {
			startedNanos = System.nanoTime();
		}
		state = newState;
		ShadowDmrCp.stateChanged(this, newState);
	}

	static String time(long millis) {
		return String.format(Locale.US, "%d:%02d:%02d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60);
	}
}
