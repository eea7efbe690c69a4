package com.pv.stubs.nmc;

import com.pv.dtcputil.DTCPUtility;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_dms_cp_statusListenerInterface;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_metadataListenerInterface;
import com.pv.nmc.tm_nmc_uploadListenerInterface;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the DMS control point of the NMC library (tm_dms_cp_j) over StubMediaServer. A
 * context stands in a list: the server list (level 0), a folder (level = its depth + 1) or search
 * results, with one selected entry. Go bookmark selects the bookmarked object; a well-known
 * bookmark ".,path" opens the folder path of the server. Status events come on the event thread.
 */
@Implements(tm_dms_cp_j.class)
public class ShadowDmsCp {
	private static final int OK = 0, NOT_FOUND = tm_nmc_common_j.CP_ERR_NOT_FOUND,
			INVALID_INDEX = tm_nmc_common_j.CP_ERR_INVALID_INDEX, INVALID_PARAM = tm_nmc_common_j.CP_ERR_INVALID_PARAM;
	static final Map<Integer, Ctx> contexts = new ConcurrentHashMap<Integer, Ctx>();

	static final class Ctx {
		StubMediaServer server = StubMediaServer.NETWORK;	// the server of dir and of the listed entries
		String dir;					// object id of the listed folder, null for the server list
		int index;
		List<String> results;		// search results listed instead of the folder
		String sort = "";
		tm_dms_cp_statusListenerInterface listener;

		/** The listed object ids; the server list holds each server's root "0". */
		List<String> list() {
			if (results != null) {
				return results;
			}
			return dir == null ? Collections.nCopies(StubMediaServer.all().size(), "0") : server.children(dir, sort);
		}

		String current() {
			List<String> list = list();
			if (dir == null && index >= 0 && index < list.size()) {
				server = StubMediaServer.all().get(index);
			}
			return index >= 0 && index < list.size() ? list.get(index) : null;
		}

		int level() {
			return dir == null ? 0 : dir.equals("0") ? 1 : dir.split("/").length + 1;
		}

		void select(StubMediaServer server, String id) {
			this.server = server;
			results = null;
			dir = StubMediaServer.parentId(id);
			index = dir == null ? StubMediaServer.all().indexOf(server) : Math.max(0, list().indexOf(id));
		}
	}

	/** Announces the servers to every context that listens, as discovery does. */
	public static void announce() {
		for (StubMediaServer server : StubMediaServer.all()) {
			fire(4, server.bookmark("0"));
		}
	}

	static void fire(final int event, final String bookmark) {
		for (final Map.Entry<Integer, Ctx> e : contexts.entrySet()) {
			final tm_dms_cp_statusListenerInterface l = e.getValue().listener;
			if (l != null) {
				StubNmc.post(new Runnable() {
					@Override
					public void run() {
						l.statusCallback(e.getKey(), event, bookmark);
					}
				});
			}
		}
	}

	@Implementation
	protected static int tm_dmscp_create_context_jni(tm_int32_class_j context) {
		int handle = StubNmc.newHandle();
		contexts.put(handle, new Ctx());
		context.Value = handle;
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_delete_context_jni(int context) {
		return contexts.remove(context) != null ? OK : INVALID_PARAM;
	}

	@Implementation
	protected static int tm_dmscp_register_callback_j(int context, tm_dms_cp_statusListenerInterface listener) {
		Ctx c = contexts.get(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		c.listener = listener;
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_go_bookmark_jni(int context, String bookmark) {
		Ctx c = contexts.get(context);
		if (c == null || bookmark == null) {
			return INVALID_PARAM;
		}
		if (bookmark.startsWith(".,")) {
			String id = bookmark.substring(2);
			File f = c.server.file(id);
			if (f == null || !f.isDirectory()) {
				return NOT_FOUND;
			}
			c.results = null;
			c.dir = id;
			c.index = 0;
			return OK;
		}
		StubMediaServer server = StubMediaServer.of(bookmark);
		String id = server != null ? server.idOf(bookmark) : null;
		if (id == null) {
			return NOT_FOUND;
		}
		c.select(server, id);
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_go_index_jni(int context, int index) {
		Ctx c = contexts.get(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		if (index < 0 || index >= c.list().size()) {
			return INVALID_INDEX;
		}
		c.index = index;
		c.current();
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_go_directory_jni(int context) {
		Ctx c = contexts.get(context);
		String id = c != null ? c.current() : null;
		if (id == null || !c.server.file(id).isDirectory()) {
			return INVALID_PARAM;
		}
		c.results = null;
		c.dir = id;
		c.index = 0;
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_go_parent_jni(int context) {
		Ctx c = contexts.get(context);
		if (c == null || c.dir == null) {
			return INVALID_PARAM;
		}
		c.select(c.server, c.dir);
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_get_count_jni(int context, tm_int32_class_j count) {
		Ctx c = contexts.get(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		count.Value = c.list().size();
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_get_level_jni(int context, tm_int32_class_j level) {
		Ctx c = contexts.get(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		level.Value = c.level();
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_get_levelname_jni(int context, int index, tm_string_class_j name) {
		Ctx c = contexts.get(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		name.Value = c.results != null ? "Search Results" : c.dir == null ? "Media Servers"
				: StubMediaServer.first(c.server.metadata(c.dir), "Title");
		return OK;
	}

	/** The selected object's bookmark; in an empty folder, the folder's own. */
	@Implementation
	protected static int tm_dmscp_get_bookmark_jni(int context, int index, tm_string_class_j bookmark) {
		Ctx c = contexts.get(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		String id = c.current() != null ? c.current() : c.dir;
		if (id == null) {
			return INVALID_INDEX;
		}
		bookmark.Value = c.server.bookmark(id);
		return OK;
	}

	/** Bookmark of an object id or of a file path below the served folder. */
	@Implementation
	protected static int tm_dmscp_create_bookmark_jni(int context, String objectId, tm_string_class_j bookmark) {
		if (!contexts.containsKey(context) || objectId == null) {
			return INVALID_PARAM;
		}
		StubMediaServer server = contexts.get(context).server;
		String id = objectId;
		File f = new File(objectId).getAbsoluteFile();
		if (objectId.startsWith("/") && f.getPath().startsWith(server.root().getPath()) && f.exists()) {
			id = server.id(f);
		}
		if (server.file(id) == null) {
			return NOT_FOUND;
		}
		bookmark.Value = server.bookmark(id);
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_is_directory_jni(int context, tm_boolean_class_j isDirectory) {
		Ctx c = contexts.get(context);
		String id = c != null ? c.current() : null;
		if (id == null) {
			return c == null ? INVALID_PARAM : INVALID_INDEX;
		}
		isDirectory.Value = c.server.file(id).isDirectory();
		return OK;
	}

	/** Metadata of the selected object; the server's device keys answer for its items too. */
	@Implementation
	protected static int tm_dmscp_extract_metadata_jni(int context, String key, int index, int flags, tm_string_class_j value) {
		Ctx c = contexts.get(context);
		String id = c != null ? c.current() : null;
		if (id == null || key == null) {
			return c == null ? INVALID_PARAM : INVALID_INDEX;
		}
		Map<String, List<String>> md = c.server.metadata(id);
		if (!md.containsKey(key)) {
			c.server.putDevice(md);
		}
		List<String> values = md.get(key);
		if (values == null || index < 0 || index >= values.size()) {
			return NOT_FOUND;
		}
		value.Value = values.get(index);
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_get_metadata_jni(int context, int index, tm_string_class_j metadata) {
		Ctx c = contexts.get(context);
		String id = c != null ? c.current() : null;
		if (id == null) {
			return c == null ? INVALID_PARAM : INVALID_INDEX;
		}
		metadata.Value = c.server.didl(id);
		return OK;
	}

	/** Delivers the selected object's metadata (type 1 per value) then done (type 2) from another thread. */
	@Implementation
	protected static int tm_dmscp_load_metadata_jni(int context, final tm_nmc_metadataListenerInterface listener, int loadType) {
		Ctx c = contexts.get(context);
		final String id = c != null ? c.current() : null;
		if (id == null || listener == null) {
			return c == null || listener == null ? INVALID_PARAM : INVALID_INDEX;
		}
		final Map<String, List<String>> md = c.server.metadata(id);
		deliver(listener, md);
		return OK;
	}

	static void deliver(final tm_nmc_metadataListenerInterface listener, final Map<String, List<String>> md) {
		StubNmc.answer(Thread.currentThread(), new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<String, List<String>> e : md.entrySet()) {
					for (int i = 0; i < e.getValue().size(); i++) {
						if (!listener.metadataCallback(1, e.getKey(), e.getValue().get(i), i)) {
							return;
						}
					}
				}
				listener.metadataCallback(2, null, null, 0);
			}
		});
	}

	@Implementation
	protected static int tm_dmscp_get_search_capabilities_jni(int context, int index, tm_string_class_j capabilities) {
		return capabilities(context, capabilities);
	}

	@Implementation
	protected static int tm_dmscp_get_sort_capabilities_jni(int context, int index, tm_string_class_j capabilities) {
		return capabilities(context, capabilities);
	}

	/** The keys of the selected object's metadata, by which it can be searched and sorted. */
	private static int capabilities(int context, tm_string_class_j capabilities) {
		Ctx c = contexts.get(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		String id = c.current() != null ? c.current() : "0";
		StringBuilder sb = new StringBuilder();
		for (String key : c.server.metadata(id).keySet()) {
			sb.append(sb.length() > 0 ? "," : "").append(key);
		}
		capabilities.Value = sb.toString();
		return OK;
	}

	/** Lists the items below the selected folder (or the listed one) that match "key=value [and ...]". */
	@Implementation
	protected static int tm_dmscp_search_jni(int context, String criteria) {
		Ctx c = contexts.get(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		String scope = c.current() != null && c.server.file(c.current()).isDirectory() ? c.current()
				: c.dir != null ? c.dir : "0";
		List<String> found = c.server.search(scope, criteria, c.sort);
		if (found.isEmpty()) {
			return NOT_FOUND;
		}
		c.results = found;
		c.index = 0;
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_set_sort_option_jni(int context, String sortOption) {
		Ctx c = contexts.get(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		String current = c.current();
		c.sort = sortOption != null ? sortOption : "";
		if (c.results != null) {
			c.server.sort(c.results, c.sort);
		}
		if (current != null && (c.dir != null || c.results != null)) {
			c.index = Math.max(0, c.list().indexOf(current));
		}
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_ioctl_jni(int context, String command, int flags, tm_string_class_j result) {
		Ctx c = contexts.get(context);
		if (c == null || command == null) {
			return INVALID_PARAM;
		}
		String[] parts = command.trim().split("\\s+", 2);
		if (parts[0].equals("NMCRescan")) {
			announce();
			return OK;
		}
		if (parts[0].equals("DiscoverDevice")) {
			if (parts.length < 2 || StubMediaServer.of(parts[1]) == null && !parts[1].startsWith("127.0.0.1")) {
				return NOT_FOUND;
			}
			announce();
			return OK;
		}
		if (parts[0].equals("GetItemPath")) {
			String id = c.current();
			if (id == null) {
				return INVALID_INDEX;
			}
			result.Value = c.server.file(id).getAbsolutePath();
			return OK;
		}
		Integer answer = StubNmc.ioctl(command, result);
		return answer != null ? answer : tm_nmc_common_j.CP_ERR_NOT_IMPLEMENTED;
	}

	@Implementation
	protected static int tm_dmscp_delete_object_jni(int context) {
		Ctx c = contexts.get(context);
		String id = c != null ? c.current() : null;
		if (id == null) {
			return INVALID_PARAM;
		}
		File f = c.server.file(id);
		if (f.isDirectory() || !f.delete()) {
			return tm_nmc_common_j.CP_ERR_RESTRICTED_OBJECT_RESPONSE;
		}
		fire(1, c.server.bookmark(StubMediaServer.parentId(id)));
		return OK;
	}

	/** Hands the selected item's resource to the listener in buffers, then an empty buffer. */
	@Implementation
	protected static int tm_dmscp_download_jni(int context, tm_nmc_downloadListenerInterface listener, String key, int index, int bufferSize) {
		Ctx c = contexts.get(context);
		String id = c != null ? c.current() : null;
		if (id == null || listener == null || bufferSize <= 0 || c.server.file(id).isDirectory()) {
			return INVALID_PARAM;
		}
		try {
			byte[] data = StubMediaServer.read(c.server.file(id));
			for (int off = 0; off < data.length; off += bufferSize) {
				if (!listener.downloadCallback(Arrays.copyOfRange(data, off, Math.min(data.length, off + bufferSize)))) {
					return tm_nmc_common_j.CP_ERR_USER_ABORTED;
				}
			}
			listener.downloadCallback(new byte[0]);
			return OK;
		} catch (IOException e) {
			return tm_nmc_common_j.CP_ERR_FAILED;
		}
	}

	/** Writes what the listener hands out into a new file of the selected (or listed) folder. */
	@Implementation
	protected static int tm_dmscp_upload_jni(int context, tm_nmc_uploadListenerInterface listener, String name, String protocolInfo,
			int bufferSize, int sourceBufferSize, tm_string_class_j waitFor, int flags) {
		return upload(context, listener, name, bufferSize, waitFor);
	}

	@Implementation
	protected static int tm_dmscp_upload_playlist_jni(int context, tm_nmc_uploadListenerInterface listener, String name,
			int mediaType, int fileFormat, int bufferSize, int flags, Object userData) {
		return upload(context, listener, name != null && !name.contains(".") ? name + ".wpl" : name, bufferSize, null);
	}

	private static int upload(int context, tm_nmc_uploadListenerInterface listener, String name, int bufferSize, tm_string_class_j created) {
		Ctx c = contexts.get(context);
		if (c == null || listener == null || name == null || name.contains("/") || bufferSize <= 0) {
			return INVALID_PARAM;
		}
		String folder = c.current() != null && c.server.file(c.current()).isDirectory() ? c.current() : c.dir;
		if (folder == null) {
			return tm_nmc_common_j.CP_ERR_RESTRICTED_PARENT_RESPONSE;
		}
		File target = new File(c.server.file(folder), name);
		try (FileOutputStream out = new FileOutputStream(target)) {
			byte[] buf = new byte[bufferSize];
			for (int n = listener.uploadCallback(buf); n > 0; n = listener.uploadCallback(buf)) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			return tm_nmc_common_j.CP_ERR_FAILED;
		}
		if (created != null) {
			created.Value = c.server.bookmark(c.server.id(target));
		}
		fire(1, c.server.bookmark(folder));
		return OK;
	}

	/** The stand-in server offers its items for DTCP move, not for copy. */
	@Implementation
	protected static int tm_dmscp_dtcp_move_download_enabled_jni(int context, tm_boolean_class_j canCopy, tm_boolean_class_j canMove) {
		Ctx c = contexts.get(context);
		if (c == null) {
			return INVALID_PARAM;
		}
		canCopy.Value = false;
		canMove.Value = c.current() != null && !c.server.file(c.current()).isDirectory();
		return OK;
	}

	/** A DTCP move session of an item into the library's secured "dlna" folder. */
	static final class Move {
		final File source, target;
		volatile int state = 2;		// 2 ready, 5 failed or cancelled
		Move(File source, File target) {
			this.source = source;
			this.target = target;
		}
	}

	static final Map<Integer, Move> moves = new ConcurrentHashMap<Integer, Move>();

	/** Opens a move of the selected item; uri gets the local path the content is moved to. */
	@Implementation
	protected static int tm_dmscp_dtcp_move_download_init_jni(int context, tm_int32_class_j session, tm_string_class_j uri) {
		Ctx c = contexts.get(context);
		File source = c != null && c.current() != null ? c.server.file(c.current()) : null;
		if (source == null || source.isDirectory()) {
			return c == null ? INVALID_PARAM : tm_nmc_common_j.CP_ERR_NOT_AVAILABLE;
		}
		// NmcManager.getSecuredDir() + "/dlna", where the library keeps moved content
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "secured/dlna");
		dir.mkdirs();
		Move m = new Move(source, new File(dir, source.getName()));
		session.Value = StubNmc.newHandle();
		moves.put(session.Value, m);
		uri.Value = m.target.getAbsolutePath();
		return OK;
	}

	/**
	 * A move of protected content needs the device's DTCP-IP activation, which this device never
	 * got (the activation server refuses every request, ShadowDTCPUtility): as the library does on
	 * such a device, the start reports ACTIVATION_NEEDED to the app's DTCP utility (once the app has
	 * set one up) and fails before any byte moves.
	 */
	@Implementation
	protected static int tm_dmscp_dtcp_move_download_start_jni(int session) {
		Move m = moves.get(session);
		if (m == null || m.state != 2) {
			return INVALID_PARAM;
		}
		m.state = 5;
		if (DTCPUtility.getApplication() != null) {
			DTCPUtility.statusCallback(DTCPUtility.State.ACTIVATION_NEEDED.getValue4(), 0);
		}
		return tm_nmc_common_j.CP_ERR_PRECONDITION_FAILED;
	}

	@Implementation
	protected static int tm_dmscp_dtcp_move_download_status_jni(int session, tm_int64_class_j received, tm_int64_class_j total, tm_int32_class_j state) {
		Move m = moves.get(session);
		if (m == null) {
			return INVALID_PARAM;
		}
		received.Value = 0;
		total.Value = m.source.length();
		state.Value = m.state;
		return OK;
	}

	@Implementation
	protected static int tm_dmscp_dtcp_move_download_finish_jni(int session) {
		return moves.remove(session) != null ? OK : INVALID_PARAM;
	}

	@Implementation
	protected static int tm_dmscp_dtcp_move_download_cancel_jni(int session) {
		Move m = moves.get(session);
		if (m == null) {
			return INVALID_PARAM;
		}
		m.state = 5;
		return OK;
	}
}
