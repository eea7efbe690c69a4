/*
 * Static JNI entry points of the DMR control point. Each takes an int context handle obtained from
 * createContext and freed with deleteContext. Outputs come back in the tm_*_class_j holders passed
 * in, and the int return is the status. A context holds a renderer list (get_count, go_index,
 * go_bookmark) and the play queue of the renderer it stands on; the transport and queue calls work
 * through that context.
 */
package com.pv.nmc;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

/**
 * DMR control point of the NMC library with the play queue of each renderer. Every call returns 0
 * (CP_ERR_NO_ERROR) or a CP_ERR code of tm_nmc_common_j.
 */
public class tm_dmr_cp_j {

	public tm_dmr_cp_j() {}

	/**
	 * Creates a control point context and returns its handle, 0 when none could be created.
	 */
	public static int createContext() {
		// The holder starts at 0 and is read only on success, so 0 also serves as the failure
		// value; callers must test for it before use.
		tm_int32_class_j context = new tm_int32_class_j(0);
		if (tm_dmrcp_create_context_jni(context) != tm_nmc_common_j.CP_ERR_NO_ERROR) {
			return 0;
		}
		return context.Value;
	}

	public static int deleteContext(int context) {
		// Takes only a handle from createContext and returns the native status unchanged.
		return tm_dmrcp_delete_context_jni(context);
	}

	// context
	native public static int tm_dmrcp_create_context_jni(tm_int32_class_j context);
	native public static int tm_dmrcp_delete_context_jni(int context);
	/**
	 * Renderer status events go to statusCallback, and changes to the play queue go to a separate
	 * queue listener.
	 */
	native public static int tm_dmrcp_register_callback_j(int context, tm_dmr_cp_statusListenerInterface listener);
	native public static int tm_queue_register_callback_j(int context, tm_dmr_cp_queueListenerInterface listener);

	// renderer list
	native public static int tm_dmrcp_get_count_jni(int context, tm_int32_class_j count);
	native public static int tm_dmrcp_go_index_jni(int context, int index);
	native public static int tm_dmrcp_go_bookmark_jni(int context, String bookmark);
	native public static int tm_dmrcp_get_bookmark_jni(int context, tm_string_class_j bookmark);
	native public static int tm_dmrcp_extract_metadata_jni(int context, String key, int index, int flags, tm_string_class_j value);
	native public static int tm_dmrcp_get_metadata_jni(int context, int index, tm_string_class_j metadata);
	/**
	 * Metadata is not returned; it is streamed to the listener as callbacks.
	 */
	native public static int tm_dmrcp_load_metadata_jni(int context, tm_nmc_metadataListenerInterface listener, int loadType);
	native public static int tm_dmrcp_ioctl_jni(int context, String command, int flags, tm_string_class_j result);
	/**
	 * Builds a metadata document for one URI from the given fields and returns it in metadata,
	 * with the URL in url. These outputs match the metadata and url arguments of
	 * tm_queue_add_metadata_jni.
	 */
	native public static int tm_dmrcp_create_metadata_jni(int context, String uri, String headers, int duration, String title,
			String artist, String album, String genre, String creator, String albumArtUri, String protocolInfo,
			tm_string_class_j metadata, tm_string_class_j url);

	// transport
	native public static int tm_dmrcp_play_jni(int context, int playMode);
	/**
	 * Positions and seek times are in milliseconds; seek_percent takes a share of the duration
	 * instead.
	 */
	native public static int tm_dmrcp_play_from_position_jni(int context, int playMode, long millis);
	/**
	 * The same call pauses or resumes, as the boolean selects.
	 */
	native public static int tm_dmrcp_pause_jni(int context, boolean resume);
	native public static int tm_dmrcp_stop_jni(int context);
	native public static int tm_dmrcp_seek_percent_jni(int context, int percent);
	native public static int tm_dmrcp_seek_time_jni(int context, long millis);
	/**
	 * Writes the play state and the relative and absolute times as strings; each time's format is
	 * chosen by its flags.
	 */
	native public static int tm_dmrcp_get_state_jni(int context, tm_int32_class_j state, int relTimeFlags, tm_string_class_j relTime,
			int absTimeFlags, tm_string_class_j absTime);
	native public static int tm_dmrcp_get_seek_capabilities_jni(int context, tm_int32_class_j capabilities);
	native public static int tm_dmrcp_get_volume_percent_jni(int context, tm_int32_class_j volume);
	native public static int tm_dmrcp_set_volume_percent_jni(int context, int volume);
	native public static int tm_dmrcp_get_mute_jni(int context, tm_boolean_class_j mute);
	native public static int tm_dmrcp_set_mute_jni(int context, boolean mute);
	native public static int tm_dmrcp_get_playmode_jni(int context, tm_int32_class_j playMode);
	native public static int tm_dmrcp_set_playmode_jni(int context, int playMode);
	/**
	 * The result reaches the listener's resultCallback later, tagged with listenerId.
	 */
	native public static int tm_dmrcp_follow_me_async_jni(int context, String bookmark, tm_nmc_async_resultListenerInterface<?> listener,
			int listenerId, tm_string_class_j messageId);
	/**
	 * The queue is written out in the chosen file format through the download listener's byte
	 * callbacks.
	 */
	native public static int tm_dmrcp_export_queue_j(int context, int fileFormat, tm_nmc_downloadListenerInterface listener);

	// queue
	native public static int tm_queue_add_bookmark_jni(int context, String bookmark);
	native public static int tm_queue_add_metadata_jni(int context, String metadata, String url, String fileUrl);
	native public static int tm_queue_clear_jni(int context);
	native public static int tm_queue_delete_item_jni(int context);
	native public static int tm_queue_move_to_jni(int context, int index);
	native public static int tm_queue_get_count_jni(int context, tm_int32_class_j count);
	/**
	 * Reports the playing index together with the queue length.
	 */
	native public static int tm_queue_get_playindex_jni(int context, tm_int32_class_j playIndex, tm_int32_class_j count);
	native public static int tm_queue_go_index_jni(int context, int index);
	native public static int tm_queue_go_bookmark_jni(int context, String bookmark);
	/**
	 * Returns the resulting play index and queue length in the same form as get_playindex.
	 */
	native public static int tm_queue_skip_jni(int context, int index, tm_int32_class_j playIndex, tm_int32_class_j count);
	native public static int tm_queue_get_bookmark_jni(int context, int index, tm_string_class_j bookmark);
	native public static int tm_queue_get_metadata_jni(int context, int index, tm_string_class_j metadata);
	native public static int tm_queue_extract_metadata_jni(int context, String key, int index, tm_string_class_j value);
}
