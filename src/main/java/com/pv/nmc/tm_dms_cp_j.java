/*
 * Static JNI entry points of the DMS control point. Each works through an int context handle from
 * create_context, freed by delete_context. Navigation calls move the context through servers and
 * containers, and the count, metadata and bookmark calls read items at the current level by index.
 * Results come back in holder objects, transfers stream bytes through download and upload
 * listeners, and DTCP move calls use a separate session handle.
 */
package com.pv.nmc;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;

/**
 * DMS control point of the NMC library: browses the media servers on the network through a context
 * handle. Every call returns 0 (CP_ERR_NO_ERROR) or a CP_ERR code of tm_nmc_common_j.
 */
public class tm_dms_cp_j {

	public tm_dms_cp_j() {}

	// context
	native public static int tm_dmscp_create_context_jni(tm_int32_class_j context);
	native public static int tm_dmscp_delete_context_jni(int context);
	native public static int tm_dmscp_register_callback_j(int context, tm_dms_cp_statusListenerInterface listener);

	// navigation
	native public static int tm_dmscp_go_bookmark_jni(int context, String bookmark);
	native public static int tm_dmscp_go_index_jni(int context, int index);
	native public static int tm_dmscp_go_directory_jni(int context);
	native public static int tm_dmscp_go_parent_jni(int context);
	native public static int tm_dmscp_get_count_jni(int context, tm_int32_class_j count);
	native public static int tm_dmscp_get_level_jni(int context, tm_int32_class_j level);
	native public static int tm_dmscp_get_levelname_jni(int context, int index, tm_string_class_j name);
	native public static int tm_dmscp_get_bookmark_jni(int context, int index, tm_string_class_j bookmark);
	/**
	 * Builds a bookmark from an object ID, which go_bookmark can later return to.
	 */
	native public static int tm_dmscp_create_bookmark_jni(int context, String objectId, tm_string_class_j bookmark);
	native public static int tm_dmscp_is_directory_jni(int context, tm_boolean_class_j isDirectory);

	// metadata
	native public static int tm_dmscp_extract_metadata_jni(int context, String key, int index, int flags, tm_string_class_j value);
	native public static int tm_dmscp_get_metadata_jni(int context, int index, tm_string_class_j metadata);
	native public static int tm_dmscp_load_metadata_jni(int context, tm_nmc_metadataListenerInterface listener, int loadType);

	// search and sort
	native public static int tm_dmscp_get_search_capabilities_jni(int context, int index, tm_string_class_j capabilities);
	native public static int tm_dmscp_get_sort_capabilities_jni(int context, int index, tm_string_class_j capabilities);
	native public static int tm_dmscp_search_jni(int context, String criteria);
	native public static int tm_dmscp_set_sort_option_jni(int context, String sortOption);

	native public static int tm_dmscp_ioctl_jni(int context, String command, int flags, tm_string_class_j result);
	native public static int tm_dmscp_delete_object_jni(int context);

	// transfer
	native public static int tm_dmscp_download_jni(int context, tm_nmc_downloadListenerInterface listener, String key, int index, int bufferSize);
	/**
	 * The listener supplies the upload's bytes one buffer per call.
	 */
	native public static int tm_dmscp_upload_jni(int context, tm_nmc_uploadListenerInterface listener, String name, String protocolInfo,
			int bufferSize, int sourceBufferSize, tm_string_class_j waitFor, int flags);
	native public static int tm_dmscp_upload_playlist_jni(int context, tm_nmc_uploadListenerInterface listener, String name,
			int mediaType, int fileFormat, int bufferSize, int flags, Object userData);

	// DTCP move
	native public static int tm_dmscp_dtcp_move_download_init_jni(int context, tm_int32_class_j session, tm_string_class_j uri);
	native public static int tm_dmscp_dtcp_move_download_start_jni(int session);
	native public static int tm_dmscp_dtcp_move_download_status_jni(int session, tm_int64_class_j received, tm_int64_class_j total, tm_int32_class_j state);
	native public static int tm_dmscp_dtcp_move_download_finish_jni(int session);
	native public static int tm_dmscp_dtcp_move_download_cancel_jni(int session);
	/**
	 * Tells whether the current item can be copied and whether it can be moved.
	 */
	native public static int tm_dmscp_dtcp_move_download_enabled_jni(int context, tm_boolean_class_j canCopy, tm_boolean_class_j canMove);
}
