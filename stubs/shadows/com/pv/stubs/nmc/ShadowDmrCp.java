package com.pv.stubs.nmc;

import com.pv.nmc.LDMR2;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_queueListenerInterface;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmc.tm_nmc_async_resultListenerInterface;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_metadataListenerInterface;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the DMR control point of the NMC library (tm_dmr_cp_j). The renderer list holds the
 * stand-in remote renderer and the local renderers enabled through LDMR2 (see ShadowLDMR2). A
 * context stands on one renderer and has its own cursor in that renderer's queue. Play states go
 * to the status listeners (0..6, 0x4002 detected, 0x4001 lost) and queue changes to the queue
 * listeners (1001 cleared, 1003 removed, 1004 added, 1005 moved, 1 playing, 1007 stopped).
 */
@Implements(tm_dmr_cp_j.class)
public class ShadowDmrCp {
	private static final int OK = 0, NOT_FOUND = tm_nmc_common_j.CP_ERR_NOT_FOUND,
			INVALID_INDEX = tm_nmc_common_j.CP_ERR_INVALID_INDEX, INVALID_PARAM = tm_nmc_common_j.CP_ERR_INVALID_PARAM;
	static final StubRenderer remote = new StubRenderer("uuid:stub-renderer", "Stand-in Renderer", null);
	static final List<StubRenderer> locals = new CopyOnWriteArrayList<StubRenderer>();
	static final Map<Integer, Ctx> contexts = new ConcurrentHashMap<Integer, Ctx>();

	static final class Ctx {
		StubRenderer renderer = remote;
		int queuePos = -1;
		tm_dmr_cp_statusListenerInterface status;
		tm_dmr_cp_queueListenerInterface queue;
	}

	static List<StubRenderer> renderers() {
		List<StubRenderer> list = new ArrayList<StubRenderer>();
		list.add(remote);
		list.addAll(locals);
		return list;
	}

	static StubRenderer local(LDMR2 ldmr) {
		for (StubRenderer r : locals) {
			if (r.ldmr == ldmr) {
				return r;
			}
		}
		return null;
	}

	/** Reports every renderer as detected to the contexts that listen. */
	static void announce() {
		for (StubRenderer r : renderers()) {
			device(r, 0x4002);
		}
	}

	/** A renderer appeared (0x4002) or went (0x4001). */
	static void device(StubRenderer r, int event) {
		for (Map.Entry<Integer, Ctx> e : contexts.entrySet()) {
			status(e.getKey(), e.getValue(), event, r.bookmark());
		}
	}

	static void stateChanged(StubRenderer r, int state) {
		for (Map.Entry<Integer, Ctx> e : contexts.entrySet()) {
			if (e.getValue().renderer == r) {
				status(e.getKey(), e.getValue(), state, r.bookmark());
				if (state == 1) {
					e.getValue().queuePos = r.playIndex;
				}
				if (state == 1 || state == 0) {
					queue(e.getKey(), e.getValue(), state == 1 ? 1 : 1007, r.playIndex, r.queue.size() - r.playIndex - 1);
				}
			}
		}
	}

	static void queueChanged(StubRenderer r, int event, int index) {
		for (Map.Entry<Integer, Ctx> e : contexts.entrySet()) {
			if (e.getValue().renderer == r) {
				queue(e.getKey(), e.getValue(), event, index, r.queue.size());
			}
		}
	}

	private static void status(final int handle, Ctx c, final int event, final String bookmark) {
		final tm_dmr_cp_statusListenerInterface l = c.status;
		if (l != null) {
			StubNmc.post(new Runnable() {
				@Override
				public void run() {
					l.statusCallback(handle, event, bookmark);
				}
			});
		}
	}

	private static void queue(final int handle, Ctx c, final int event, final int index, final int count) {
		final tm_dmr_cp_queueListenerInterface l = c.queue;
		if (l != null) {
			StubNmc.post(new Runnable() {
				@Override
				public void run() {
					l.queueCallback(handle, event, index, count);
				}
			});
		}
	}

	/** The playing item ended: the next queued one plays, or the renderer stops. */
	static void itemEnded(StubRenderer r) {
		if (r.playIndex + 1 < r.queue.size()) {
			r.play(r.playIndex + 1);
		} else if (r.ldmr == null) {
			r.transport(0);
		}
	}

	private static Ctx ctx(int context) {
		return contexts.get(context);
	}

	@Implementation
	protected static int tm_dmrcp_create_context_jni(tm_int32_class_j context) {
		int handle = StubNmc.newHandle();
		contexts.put(handle, new Ctx());
		context.Value = handle;
		return OK;
	}

	@Implementation
	protected static int tm_dmrcp_delete_context_jni(int context) {
		return contexts.remove(context) != null ? OK : INVALID_PARAM;
	}

	@Implementation
	protected static int tm_dmrcp_register_callback_j(int context, tm_dmr_cp_statusListenerInterface listener) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		c.status = listener;
		return OK;
	}

	@Implementation
	protected static int tm_queue_register_callback_j(int context, tm_dmr_cp_queueListenerInterface listener) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		c.queue = listener;
		return OK;
	}

	@Implementation
	protected static int tm_dmrcp_get_count_jni(int context, tm_int32_class_j count) {
		if (ctx(context) == null) {
			return INVALID_PARAM;
		}
		count.Value = renderers().size();
		return OK;
	}

	@Implementation
	protected static int tm_dmrcp_go_index_jni(int context, int index) {
		Ctx c = ctx(context);
		List<StubRenderer> list = renderers();
		if (c == null) {
			return INVALID_PARAM;
		}
		if (index < 0 || index >= list.size()) {
			return INVALID_INDEX;
		}
		c.renderer = list.get(index);
		c.queuePos = -1;
		return OK;
	}

	/** Goes to the renderer of a bookmark ("UDN,0" or the UDN). */
	@Implementation
	protected static int tm_dmrcp_go_bookmark_jni(int context, String bookmark) {
		Ctx c = ctx(context);
		if (c == null || bookmark == null) {
			return INVALID_PARAM;
		}
		for (StubRenderer r : renderers()) {
			if (bookmark.equals(r.udn) || bookmark.equals(r.bookmark())) {
				c.renderer = r;
				c.queuePos = -1;
				return OK;
			}
		}
		return NOT_FOUND;
	}

	@Implementation
	protected static int tm_dmrcp_get_bookmark_jni(int context, tm_string_class_j bookmark) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		bookmark.Value = c.renderer.bookmark();
		return OK;
	}

	@Implementation
	protected static int tm_dmrcp_extract_metadata_jni(int context, String key, int index, int flags, tm_string_class_j value) {
		Ctx c = ctx(context);
		if (c == null || key == null) {
			return INVALID_PARAM;
		}
		return pick(c.renderer.metadata(), key, index, value);
	}

	private static int pick(Map<String, List<String>> md, String key, int index, tm_string_class_j value) {
		List<String> values = md.get(key);
		if (values == null || index < 0 || index >= values.size()) {
			return NOT_FOUND;
		}
		value.Value = values.get(index);
		return OK;
	}

	/** DIDL-Lite of the renderer's playing item. */
	@Implementation
	protected static int tm_dmrcp_get_metadata_jni(int context, int index, tm_string_class_j metadata) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		StubRenderer r = c.renderer;
		if (r.playIndex < 0 || r.playIndex >= r.queue.size()) {
			return NOT_FOUND;
		}
		metadata.Value = r.queue.get(r.playIndex).metadata;
		return OK;
	}

	@Implementation
	protected static int tm_dmrcp_load_metadata_jni(int context, tm_nmc_metadataListenerInterface listener, int loadType) {
		Ctx c = ctx(context);
		if (c == null || listener == null) {
			return INVALID_PARAM;
		}
		ShadowDmsCp.deliver(listener, c.renderer.metadata());
		return OK;
	}

	/** "DMRCanPlay <MIME type or URL>" and the renderer's "DMRSet<X> <value>"/"DMRGet<X>" settings. */
	@Implementation
	protected static int tm_dmrcp_ioctl_jni(int context, String command, int flags, tm_string_class_j result) {
		Ctx c = ctx(context);
		if (c == null || command == null) {
			return INVALID_PARAM;
		}
		String[] parts = command.trim().split("\\s+", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		if (parts[0].equals("DMRCanPlay")) {
			boolean can = c.renderer.canPlay(arg);
			if (result != null) {
				result.Value = Boolean.toString(can);
			}
			return can ? OK : tm_nmc_common_j.CP_ERR_ILLEGAL_MIME_TYPE;
		}
		if (parts[0].startsWith("DMRSet")) {
			for (StubRenderer r : arg.endsWith(" global") ? renderers() : java.util.Collections.singletonList(c.renderer)) {
				r.settings.put(parts[0].substring(6), arg.replaceFirst(" global$", ""));
			}
			return OK;
		}
		if (parts[0].startsWith("DMRGet")) {
			String value = c.renderer.settings.get(parts[0].substring(6));
			if (value == null) {
				return NOT_FOUND;
			}
			result.Value = value;
			return OK;
		}
		Integer answer = StubNmc.ioctl(command, result);
		return answer != null ? answer : tm_nmc_common_j.CP_ERR_NOT_IMPLEMENTED;
	}

	/** DIDL-Lite for a URL or a server bookmark, from the details given. */
	@Implementation
	protected static int tm_dmrcp_create_metadata_jni(int context, String uri, String headers, int duration, String title,
			String artist, String album, String genre, String creator, String albumArtUri, String protocolInfo,
			tm_string_class_j metadata, tm_string_class_j url) {
		if (ctx(context) == null || uri == null || uri.isEmpty()) {
			return INVALID_PARAM;
		}
		StubMediaServer server = StubMediaServer.of(uri);
		String id = server != null ? server.idOf(uri) : null;
		if (id != null) {
			metadata.Value = server.didl(id);
			url.Value = server.uri(id);
			return OK;
		}
		String path = uri.replaceAll("[?#].*$", "");
		String name = path.substring(path.lastIndexOf('/') + 1);
		String mime = protocolInfo != null && protocolInfo.split(":").length > 2 ? protocolInfo.split(":")[2] : StubMediaServer.mimeType(name);
		String type = StubMediaServer.mediaType(mime).toLowerCase();
		StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ "<item id=\"1\" parentID=\"0\" restricted=\"1\">");
		sb.append("<dc:title>").append(StubMediaServer.xml(title != null ? title : name)).append("</dc:title>");
		sb.append("<upnp:class>object.item.").append(type).append("Item</upnp:class>");
		append(sb, "upnp:artist", artist);
		append(sb, "upnp:album", album);
		append(sb, "upnp:genre", genre);
		append(sb, "dc:creator", creator);
		append(sb, "upnp:albumArtURI", albumArtUri);
		sb.append("<res protocolInfo=\"http-get:*:").append(StubMediaServer.xml(mime)).append(":*\"");
		if (duration > 0) {
			sb.append(" duration=\"").append(StubRenderer.time(duration)).append(".000\"");
		}
		sb.append('>').append(StubMediaServer.xml(uri)).append("</res></item></DIDL-Lite>");
		metadata.Value = sb.toString();
		url.Value = uri;
		return OK;
	}

	private static void append(StringBuilder sb, String tag, String value) {
		if (value != null) {
			sb.append('<').append(tag).append('>').append(StubMediaServer.xml(value)).append("</").append(tag).append('>');
		}
	}

	/** Plays the queue item the context's cursor is on, else the renderer's current or first one. */
	@Implementation
	protected static int tm_dmrcp_play_jni(int context, int playMode) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		StubRenderer r = c.renderer;
		int index = c.queuePos >= 0 ? c.queuePos : Math.max(0, r.playIndex);
		if (r.state == 3 && index == r.playIndex) {
			return r.pause(false);
		}
		return r.play(index);
	}

	@Implementation
	protected static int tm_dmrcp_play_from_position_jni(int context, int playMode, long millis) {
		int error = tm_dmrcp_play_jni(context, playMode);
		return error != OK ? error : ctx(context).renderer.seek(millis);
	}

	@Implementation
	protected static int tm_dmrcp_pause_jni(int context, boolean resume) {
		// The callers pass false to pause and true to resume.
		Ctx c = ctx(context);
		return c == null ? INVALID_PARAM : c.renderer.pause(!resume);
	}

	@Implementation
	protected static int tm_dmrcp_stop_jni(int context) {
		Ctx c = ctx(context);
		return c == null ? INVALID_PARAM : c.renderer.stop();
	}

	@Implementation
	protected static int tm_dmrcp_seek_percent_jni(int context, int percent) {
		Ctx c = ctx(context);
		if (c == null || percent < 0 || percent > 100) {
			return INVALID_PARAM;
		}
		return c.renderer.seek(c.renderer.durationMs() * percent / 100);
	}

	@Implementation
	protected static int tm_dmrcp_seek_time_jni(int context, long millis) {
		Ctx c = ctx(context);
		return c == null ? INVALID_PARAM : c.renderer.seek(millis);
	}

	/** Play state, position and duration ("H:MM:SS") of the renderer. */
	@Implementation
	protected static int tm_dmrcp_get_state_jni(int context, tm_int32_class_j state, int relTimeFlags, tm_string_class_j relTime,
			int absTimeFlags, tm_string_class_j absTime) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		StubRenderer r = c.renderer;
		state.Value = r.playState();
		if (relTime != null) {
			relTime.Value = StubRenderer.time(r.positionMs());
		}
		if (absTime != null) {
			absTime.Value = StubRenderer.time(r.durationMs());
		}
		return OK;
	}

	/** Time and byte seek (3) while an item with a known length plays, none (0) else. */
	@Implementation
	protected static int tm_dmrcp_get_seek_capabilities_jni(int context, tm_int32_class_j capabilities) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		capabilities.Value = c.renderer.durationMs() > 0 ? 3 : 0;
		return OK;
	}

	@Implementation
	protected static int tm_dmrcp_get_volume_percent_jni(int context, tm_int32_class_j volume) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		volume.Value = c.renderer.volume();
		return OK;
	}

	@Implementation
	protected static int tm_dmrcp_set_volume_percent_jni(int context, int volume) {
		Ctx c = ctx(context);
		return c == null ? INVALID_PARAM : c.renderer.setVolume(volume);
	}

	@Implementation
	protected static int tm_dmrcp_get_mute_jni(int context, tm_boolean_class_j mute) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		mute.Value = c.renderer.mute();
		return OK;
	}

	@Implementation
	protected static int tm_dmrcp_set_mute_jni(int context, boolean mute) {
		Ctx c = ctx(context);
		return c == null ? INVALID_PARAM : c.renderer.setMute(mute);
	}

	@Implementation
	protected static int tm_dmrcp_get_playmode_jni(int context, tm_int32_class_j playMode) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		playMode.Value = c.renderer.playMode;
		return OK;
	}

	@Implementation
	protected static int tm_dmrcp_set_playmode_jni(int context, int playMode) {
		Ctx c = ctx(context);
		if (c == null || playMode < 0) {
			return INVALID_PARAM;
		}
		c.renderer.playMode = playMode;
		return OK;
	}

	/** Moves the queue and playback of the context's renderer to the renderer of the bookmark. */
	@Implementation
	protected static int tm_dmrcp_follow_me_async_jni(final int context, String bookmark, final tm_nmc_async_resultListenerInterface<?> listener,
			final int listenerId, tm_string_class_j messageId) {
		Ctx c = ctx(context);
		if (c == null || bookmark == null || listener == null) {
			return INVALID_PARAM;
		}
		StubRenderer from = c.renderer, to = null;
		for (StubRenderer r : renderers()) {
			if (bookmark.equals(r.udn) || bookmark.equals(r.bookmark())) {
				to = r;
			}
		}
		if (to == null) {
			return NOT_FOUND;
		}
		final int requestId = StubNmc.newHandle();
		if (messageId != null) {
			messageId.Value = Integer.toString(requestId);
		}
		long position = from.positionMs();
		boolean playing = from.playState() == 1;
		to.queue.clear();
		to.queue.addAll(from.queue);
		int index = from.playIndex;
		from.stop();
		c.renderer = to;
		int error = playing ? to.play(index) : OK;
		if (error == OK && playing) {
			to.seek(position);
		}
		final int result = error;
		StubNmc.post(new Runnable() {
			@Override
			public void run() {
				listener.resultCallback(requestId, listenerId, null, result);
			}
		});
		return OK;
	}

	/** Writes the queue as a WPL playlist to the listener, then an empty buffer. */
	@Implementation
	protected static int tm_dmrcp_export_queue_j(int context, int fileFormat, tm_nmc_downloadListenerInterface listener) {
		Ctx c = ctx(context);
		if (c == null || listener == null || fileFormat != tm_nmc_common_j.FILE_FORMAT_WPL) {
			return INVALID_PARAM;
		}
		StringBuilder sb = new StringBuilder("<?wpl version=\"1.0\"?><smil><head><title>")
				.append(StubMediaServer.xml(c.renderer.name)).append("</title></head><body><seq>");
		for (StubRenderer.Entry e : c.renderer.queue) {
			sb.append("<media src=\"").append(StubMediaServer.xml(e.url)).append("\"/>");
		}
		sb.append("</seq></body></smil>");
		listener.downloadCallback(sb.toString().getBytes(StandardCharsets.UTF_8));
		listener.downloadCallback(new byte[0]);
		return OK;
	}

	@Implementation
	protected static int tm_queue_add_bookmark_jni(int context, String bookmark) {
		Ctx c = ctx(context);
		if (c == null || bookmark == null) {
			return INVALID_PARAM;
		}
		StubMediaServer server = StubMediaServer.of(bookmark);
		String id = server != null ? server.idOf(bookmark) : null;
		if (id == null || server.file(id).isDirectory()) {
			return NOT_FOUND;
		}
		return add(c, new StubRenderer.Entry(server.didl(id), server.uri(id), bookmark));
	}

	@Implementation
	protected static int tm_queue_add_metadata_jni(int context, String metadata, String url, String fileUrl) {
		Ctx c = ctx(context);
		if (c == null || url == null) {
			return INVALID_PARAM;
		}
		return add(c, new StubRenderer.Entry(metadata, url, fileUrl));
	}

	private static int add(Ctx c, StubRenderer.Entry e) {
		StubRenderer r = c.renderer;
		r.queue.add(e);
		// the added item becomes the context's current queue item
		c.queuePos = r.queue.size() - 1;
		queueChanged(r, 1004, r.queue.size() - 1);
		return OK;
	}

	@Implementation
	protected static int tm_queue_clear_jni(int context) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		StubRenderer r = c.renderer;
		if (r.playState() == 1 || r.playState() == 3) {
			r.stop();
		}
		r.queue.clear();
		r.playIndex = -1;
		c.queuePos = -1;
		queueChanged(r, 1001, -1);
		return OK;
	}

	/** Deletes the queue item the context's cursor is on. */
	@Implementation
	protected static int tm_queue_delete_item_jni(int context) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		StubRenderer r = c.renderer;
		int pos = c.queuePos;
		if (pos < 0 || pos >= r.queue.size()) {
			return INVALID_INDEX;
		}
		r.queue.remove(pos);
		if (pos < r.playIndex) {
			r.playIndex--;
		} else if (pos == r.playIndex) {
			r.stop();
			r.playIndex = Math.min(pos, r.queue.size() - 1);
		}
		c.queuePos = Math.min(pos, r.queue.size() - 1);
		queueChanged(r, 1003, pos);
		return OK;
	}

	/** Moves the queue item the context's cursor is on to index. */
	@Implementation
	protected static int tm_queue_move_to_jni(int context, int index) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		StubRenderer r = c.renderer;
		int pos = c.queuePos;
		if (pos < 0 || pos >= r.queue.size() || index < 0 || index >= r.queue.size()) {
			return INVALID_INDEX;
		}
		StubRenderer.Entry playing = r.playIndex >= 0 ? r.queue.get(r.playIndex) : null;
		r.queue.add(index, r.queue.remove(pos));
		r.playIndex = playing != null ? r.queue.indexOf(playing) : -1;
		c.queuePos = index;
		queueChanged(r, 1005, index);
		return OK;
	}

	@Implementation
	protected static int tm_queue_get_count_jni(int context, tm_int32_class_j count) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		count.Value = c.renderer.queue.size();
		return OK;
	}

	@Implementation
	protected static int tm_queue_get_playindex_jni(int context, tm_int32_class_j playIndex, tm_int32_class_j count) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		c.renderer.positionMs();
		playIndex.Value = c.renderer.playIndex;
		count.Value = c.renderer.queue.size();
		return OK;
	}

	@Implementation
	protected static int tm_queue_go_index_jni(int context, int index) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		if (index == Integer.MAX_VALUE && !c.renderer.queue.isEmpty()) {
			index = c.renderer.queue.size() - 1; // the library's "end of the queue"
		}
		if (index < 0 || index >= c.renderer.queue.size()) {
			return INVALID_INDEX;
		}
		c.queuePos = index;
		return OK;
	}

	@Implementation
	protected static int tm_queue_go_bookmark_jni(int context, String bookmark) {
		Ctx c = ctx(context);
		if (c == null || bookmark == null) {
			return INVALID_PARAM;
		}
		List<StubRenderer.Entry> q = c.renderer.queue;
		for (int i = 0; i < q.size(); i++) {
			if (bookmark.equals(q.get(i).bookmark) || bookmark.equals(q.get(i).url)) {
				c.queuePos = i;
				return OK;
			}
		}
		return NOT_FOUND;
	}

	/** Plays the next (0x100000) or previous (0x200000) item, or the one at index. */
	@Implementation
	protected static int tm_queue_skip_jni(int context, int index, tm_int32_class_j playIndex, tm_int32_class_j count) {
		Ctx c = ctx(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		StubRenderer r = c.renderer;
		int target = index == 0x100000 ? r.playIndex + 1 : index == 0x200000 ? r.playIndex - 1 : index;
		int error = r.play(target);
		if (error == OK) {
			c.queuePos = target;
			playIndex.Value = target;
			count.Value = r.queue.size();
		}
		return error;
	}

	@Implementation
	protected static int tm_queue_get_bookmark_jni(int context, int index, tm_string_class_j bookmark) {
		StubRenderer.Entry e = entry(context, index);
		if (e == null) {
			return ctx(context) == null ? INVALID_PARAM : INVALID_INDEX;
		}
		bookmark.Value = e.bookmark != null ? e.bookmark : e.url;
		return OK;
	}

	@Implementation
	protected static int tm_queue_get_metadata_jni(int context, int index, tm_string_class_j metadata) {
		StubRenderer.Entry e = entry(context, index);
		if (e == null) {
			return ctx(context) == null ? INVALID_PARAM : INVALID_INDEX;
		}
		metadata.Value = e.metadata;
		return OK;
	}

	@Implementation
	protected static int tm_queue_extract_metadata_jni(int context, String key, int index, tm_string_class_j value) {
		StubRenderer.Entry e = entry(context, 0);
		if (e == null || key == null) {
			return ctx(context) == null ? INVALID_PARAM : INVALID_INDEX;
		}
		return pick(ctx(context).renderer.entryMetadata(e), key, index, value);
	}

	/** The queue item the context's cursor is on, else the playing one; index only carries flags. */
	private static StubRenderer.Entry entry(int context, int flags) {
		Ctx c = ctx(context);
		if (c == null) {
			return null;
		}
		int pos = c.queuePos >= 0 ? c.queuePos : c.renderer.playIndex;
		return pos >= 0 && pos < c.renderer.queue.size() ? c.renderer.queue.get(pos) : null;
	}
}
