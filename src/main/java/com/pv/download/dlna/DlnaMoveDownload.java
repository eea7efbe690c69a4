package com.pv.download.dlna;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;

import java.net.URI;

public class DlnaMoveDownload {
	private static final String TAG = DlnaMoveDownload.class.getSimpleName();
	/** Dlna context for download (must be valid during the download session) */
	private int dmsContext;
	/** Dlna download handle */
	private int downloadHandle = -1;
	/** Dlna object id */
	private String objectId;
	/** Source URL, set to the object id */
	private String sourceUrl;
	/** Resource protocol info */
	private String protocolInfo;
	/** Download URL from Dlna */
	private String downloadUrl;
	/** Persistent bookmark of the downloaded item in the local device */
	private String bookmark;
	/** Total download size (-1 means unknown size) */
	private long totalSize;
	/** Already downloaded size */
	private long downloadedBytes;
	/** Download title */
	private String title;
	/** source device friendly name */
	private String deviceName;
	
	//////////////////////////////////////////////////////////////////
	// DownloadState
	//////////////////////////////////////////////////////////////////
	/** Download status */
	private int status;
	/** Download status - working */
	private static final int DLSTATE_WORKING = 1;
	/** Download status - done */
	private static final int DLSTATE_DONE = 2;
	/** Download status - unknown */
	private static final int DLSTATE_UNKNOWN = 0;
	
	public DlnaMoveDownload(String objectId) {
		this.objectId = objectId;
		this.sourceUrl = objectId;

		// The size stays unknown until the first successful status query.
		totalSize = -1;
	}

	
	/** Get local source uri (use Object id as source uri) */
	public String getObjectId() {
		return objectId;
	}
	
	/** Get local bookmark (as bookmark) */
	public String getBookmark() {
		
		// The lookup repeats on each call while no bookmark is found, and a non-null result is
		// cached for later calls.
		if (bookmark == null) {
			String castDeviceId = getLocalFolderBookmark("dlna");
			// Without a title, which is set only by a successful init(), no lookup is done and
			// null is returned.
			if (title != null) {
				String t = title;
				int i = t.indexOf(".");
				if (i >= 0)
					t = t.substring(0, i);
				String found = findBookmarkByTitle(castDeviceId, t);
				bookmark = (found == null || found.length() == 0) ? null : found;
			}
		}
		return bookmark;
	}

	/**
	 * Gets destination uri, always null
	 */
	public URI getDestinationUri() {
		return null;
	}

	/**
	 * Returns source url
	 */
	public String getSourceUrl() {
		return sourceUrl;
	}
	
	/**
	 * Returns download filename
	 */
	public String getTitle() {
		return title;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	/** Initialize for download, return true if success */
	public boolean init() {
		int err = initMoveDownload(objectId);
		if (err != 0)
			Logger.error(TAG, "init(), tmDmscpDtcpMoveDownloadInit failed, error=" + err);
		
		return (err == 0);
	}

	/** Start download, return true if success */
	public boolean start() {
		int err = startMoveDownload(downloadHandle);
		if (err != 0)
			Logger.error(TAG, "start(), tmDmscpDtcpMoveDownloadStart failed, error=" + err);
		// The session is always finished and the context released right after start, whether start
		// succeeded or not, so a second start needs a fresh init().
		finishMoveDownload(downloadHandle);
		
		return (err == 0);
	}

    /** Stop download */
    public void stop() {
    	cancelMoveDownload(downloadHandle);
    }
    
	/** Query download status, return true if the query succeeded */
	public boolean isWorking() {
		// A missing handle (init not run or failed) also counts as success here, and leaves the
		// sizes and status unchanged.
		int ret = queryMoveDownloadStatus(downloadHandle);
		return (ret == 0);
	}

	/** Get total download size, updated by isWorking() */
	public long getTotalSize() {
		return totalSize;
	}

	/** Get downloaded size, updated by isWorking() */
	public long getDownloadedSize() {
		return downloadedBytes;
	}

	public String getMimeType() {
		return "application/octet-stream";
	}
	/**
	 * Get persistent bookmark of the item with given title in the local dlna folder
	 * @param containerObjectId title to search
	 * @return persistent bookmark
	 */
	public static String findLocalBookmark(String containerObjectId) {
		if (containerObjectId == null)
			return null;
		
		// Searches the local album folder titled "dlna" for an item whose title matches the given
		// text.
		String castDeviceId = getLocalFolderBookmark("dlna");
		return findBookmarkByTitle(castDeviceId, containerObjectId);
	}

	/**
	 * Delete the dlna object at given bookmark
	 * @param dlnaBookmark to delete
	 * @return true if success
	 */
	public static boolean deleteBookmarkedObject(String dlnaBookmark) {
		if (dlnaBookmark == null)
			return false;
		
		boolean result = false;
		int dmsContextId = -1;
		tm_int32_class_j dmsContextId_hnwp = new tm_int32_class_j(0);
		int err = tm_dms_cp_j.tm_dmscp_create_context_jni(dmsContextId_hnwp);
		if (err == 0) {
			dmsContextId = dmsContextId_hnwp.Value;
			err = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(dmsContextId, dlnaBookmark);
			if (err == 0) {
				err = tm_dms_cp_j.tm_dmscp_delete_object_jni(dmsContextId);
				if (err == 0) {
					result = true;
				}
			}
		}
		// The context is released on every path, and the result is true only when bookmark
		// navigation and deletion both succeed.
		tm_dms_cp_j.tm_dmscp_delete_context_jni(dmsContextId_hnwp.Value);
		
		return result;
	}

	/**
	 * Initialize DLNA download
	 * @param libCtlBkmk to download
	 * @return error code
	 */
	private int initMoveDownload(String libCtlBkmk) {

		tm_int32_class_j dmsContextId_hnwp = new tm_int32_class_j(0);
		tm_string_class_j metaData_hnwp = new tm_string_class_j("");
		tm_int32_class_j sessionId_hnwp = new tm_int32_class_j(0);
		tm_string_class_j downloadUri_hnwp = new tm_string_class_j("");

		int err = tm_dms_cp_j.tm_dmscp_create_context_jni(dmsContextId_hnwp);
		if (err != 0) {
			Logger.error(TAG, "tmDmscpDtcpMoveDownloadInit, create context failed, error=" + err);
			return err;
		}

		// Order matters: the context must reach the object by its bookmark before metadata
		// extraction and move init can address it.
		dmsContext = dmsContextId_hnwp.Value;
		err = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(dmsContext, libCtlBkmk);
		if (err != 0) {
			Logger.error(TAG, "tmDmscpDtcpMoveDownloadInit, go bookmark failed, error=" + err);
			return err;
		}
		
		// Get dlna device name (friendly name)
		err = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(dmsContext, "friendlyName", 0, 0, metaData_hnwp);
		// The friendly name is optional, and a failure here does not abort init.
		if (err == 0) {
			deviceName = metaData_hnwp.Value;
		}
		
		protocolInfo = getMobileResourceProtocolInfo(dmsContextId_hnwp);

		err = tm_dms_cp_j.tm_dmscp_dtcp_move_download_init_jni(dmsContext, sessionId_hnwp, downloadUri_hnwp);
		if (err == 0) {
			// downloadHandle stays -1 unless move init succeeds. With -1, start, stop and status
			// queries skip their native calls.
			downloadHandle = sessionId_hnwp.Value;
			downloadUrl = downloadUri_hnwp.Value;
			if (downloadUrl != null) {
				int i = downloadUrl.lastIndexOf("/");
				// The title is the last path segment of the download URL. For example,
				// ".../items/clip.mp4" gives "clip.mp4". A URL ending in "/" yields no title, so
				// the Title metadata is used instead.
				if (i >= 0 && i < downloadUrl.length() - 1)
					title = downloadUrl.substring(i + 1, downloadUrl.length());
			}
			if (title == null || title.length() == 0) {
				metaData_hnwp = new tm_string_class_j("");
				if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(dmsContextId_hnwp.Value, "Title", 0, 0, metaData_hnwp) == 0)
					title = metaData_hnwp.Value;
			}
		} else {
			Logger.error(TAG, "tmDmscpDtcpMoveDownloadInit, move download init failed, error=" + err);

		}

		return err;
	}

	/**
	 * Start Dlna work for external download manager
	 * @return dlna error code
	 */
	private int startMoveDownload(int downloadSession) {
		// A negative handle means no session exists, so this reports success without calling
		// native code.
		if (downloadSession >= 0)
			return tm_dms_cp_j.tm_dmscp_dtcp_move_download_start_jni(downloadSession);
		return 0;
	}

	/**
	 * Finish Dlna work for external download manager and release the context
	 * @return dlna error code
	 */
	private int finishMoveDownload(int downloadSession) {
		int iRet = 0;
		if (downloadSession >= 0) {

			iRet = tm_dms_cp_j.tm_dmscp_dtcp_move_download_finish_jni(downloadSession);
		}
		tm_dms_cp_j.tm_dmscp_delete_context_jni(dmsContext);

		return iRet;
	}

	/**
	 * Cancel Dlna work for external download manager
	 * @return dlna error code
	 */
	private int cancelMoveDownload(int dlnaDownloadHandle) {
		int ret = 0;
		// Cancelling without a session is a no-op that returns success.
		if (dlnaDownloadHandle >= 0)
			ret = tm_dms_cp_j.tm_dmscp_dtcp_move_download_cancel_jni(dlnaDownloadHandle);
		return ret;
	}
	
	/**
	 * Checks download current status
	 * @return dlna error code
	 */
	private int queryMoveDownloadStatus(int dlnaDownloadHandle) {
		tm_int64_class_j receivedSize_hnwp = new tm_int64_class_j(0);
		tm_int64_class_j totalSize_hnwp = new tm_int64_class_j(0);
		tm_int32_class_j status_hnwp = new tm_int32_class_j(0);
		int ret = 0;
		if (dlnaDownloadHandle >= 0) {
			ret = tm_dms_cp_j.tm_dmscp_dtcp_move_download_status_jni(dlnaDownloadHandle, receivedSize_hnwp, totalSize_hnwp, status_hnwp);
			if (ret == 0) {
				if (totalSize_hnwp.Value == 1)	// a reported total size of 1 is stored as 0
					totalSize = 0;
				else
					totalSize = totalSize_hnwp.Value;
				downloadedBytes = receivedSize_hnwp.Value;
				// Native state 3 maps to working, and 4 or 5 to done. Any other value maps to
				// unknown.
				switch (status_hnwp.Value) {
				case 3:
					status = DLSTATE_WORKING;
					break;
				case 5:
				case 4:
					status = DLSTATE_DONE;
					break;
				default :
					status = DLSTATE_UNKNOWN;
						break;
				}
			} else {
				// A failed query is treated as the end of the download, not as an unknown state.
				status = DLSTATE_DONE;
			}
		}
		
		return ret;
	}

	/**
	 * Search the given device folder for an item with matching title
	 * @param connectedDeviceName bookmark of the folder to search
	 * @param bookmark title to search
	 * @return persistent bookmark of the found item, empty if not found
	 */
	private static String findBookmarkByTitle(String connectedDeviceName, String bookmark) {
		
		if (connectedDeviceName == null)	// no connected Device
			return null;
		if (bookmark == null)
			return null;

		// The search expression is built from the given text and is passed to the native search
		// unescaped.
		String deviceRootUrl = "title=" + bookmark;

		tm_int32_class_j contextId_hnwp = new tm_int32_class_j(0);
		tm_string_class_j metaData_hnwp = new tm_string_class_j("");
		if (tm_dms_cp_j.tm_dmscp_create_context_jni(contextId_hnwp) == 0
				&& tm_dms_cp_j.tm_dmscp_go_bookmark_jni(contextId_hnwp.Value, connectedDeviceName) == 0) {
			int err = tm_dms_cp_j.tm_dmscp_search_jni(contextId_hnwp.Value, deviceRootUrl); // Search for Title match
			if (err == 0) {
				err = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(contextId_hnwp.Value, "PersistentBookmark", 0, 0, metaData_hnwp);
				if (err != 0) {
					tm_dms_cp_j.tm_dmscp_delete_context_jni(contextId_hnwp.Value);
					return null;
				}
			} else if (err == 9	// item not found
					&& tm_dms_cp_j.tm_dmscp_go_directory_jni(contextId_hnwp.Value) == 0) {
				tm_int32_class_j dmsCount_hnwp = new tm_int32_class_j(0);
				if (tm_dms_cp_j.tm_dmscp_get_count_jni(contextId_hnwp.Value, dmsCount_hnwp) == 0) {
					// the first item whose title matches is taken
					for (int i = 0; i < dmsCount_hnwp.Value; i++) {
						if (tm_dms_cp_j.tm_dmscp_go_index_jni(contextId_hnwp.Value, i) == 0) {
							tm_string_class_j title_hnwp = new tm_string_class_j("");
							if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(contextId_hnwp.Value, "Title", 0, 0, title_hnwp) == 0) {
								// Matches when the item's title is a prefix of the search text.
								// For example, an item titled "Movie" matches the search "Movie1".
								if (title_hnwp.Value != null && bookmark.indexOf(title_hnwp.Value) == 0) {
									if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(contextId_hnwp.Value, "PersistentBookmark", 0, 0, metaData_hnwp) != 0) {
										tm_dms_cp_j.tm_dmscp_delete_context_jni(contextId_hnwp.Value);
										return null;
									}
									break;
								}
							}
						}
					}
				}
			}
		}
		tm_dms_cp_j.tm_dmscp_delete_context_jni(contextId_hnwp.Value);
		// Returns whatever the metadata wrapper holds when no bookmark was extracted, not null.
		return metaData_hnwp.Value;
	}
	
	/**
	 * Find the folder with given title in the video albums of the local device
	 * @param connectedDeviceName title of the folder
	 * @return bookmark of the found folder
	 */
	private static String getLocalFolderBookmark(String connectedDeviceName) {
		if (connectedDeviceName == null)	// no connected Device
			return null;

	    tm_int32_class_j dmsContext_hnwp = new tm_int32_class_j(0);
	    tm_int32_class_j dmsCount_hnwp = new tm_int32_class_j(0);
	    tm_string_class_j metaData_hnwp = new tm_string_class_j("");
	    int err = tm_dms_cp_j.tm_dmscp_create_context_jni(dmsContext_hnwp);
	    if (err == 0) {
	    	// This index only marks that a local device exists. The album folder is then reached
	    	// through a fixed bookmark, not through this index.
	    	int deviceSetIndex = -1;
		    err = tm_dms_cp_j.tm_dmscp_get_count_jni(dmsContext_hnwp.Value, dmsCount_hnwp);
		    if (err == 0) {
				for (int i = 0; i < dmsCount_hnwp.Value; i++) {
					err = tm_dms_cp_j.tm_dmscp_go_index_jni(dmsContext_hnwp.Value, i);
					if (err == 0) {
						metaData_hnwp = new tm_string_class_j("");
						err = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(dmsContext_hnwp.Value, "isLocalDevice", 0, 0, metaData_hnwp);
						if (err == 0) {
							if (metaData_hnwp.Value != null && metaData_hnwp.Value.equals("true")) {
								deviceSetIndex = i;
								break;
							}
						}
					}
				}
			}
			// Without a local device there is no album list to search, so the result is null.
			if (deviceSetIndex >= 0) {	// found
			    err = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(dmsContext_hnwp.Value, ".,video/albums");
			    if (err == 0) {
				    err = tm_dms_cp_j.tm_dmscp_get_count_jni(dmsContext_hnwp.Value, dmsCount_hnwp);
				    if (err == 0) {
						for (int i = 0; i < dmsCount_hnwp.Value; i++) {
							err = tm_dms_cp_j.tm_dmscp_go_index_jni(dmsContext_hnwp.Value, i);
							if (err == 0) {
								metaData_hnwp = new tm_string_class_j("");
								err=tm_dms_cp_j.tm_dmscp_extract_metadata_jni(dmsContext_hnwp.Value, "Title", 0, 0, metaData_hnwp); 
								if (err == 0) {
									// The folder is matched by exact title against the given name,
									// for example "dlna".
									if (metaData_hnwp.Value != null && metaData_hnwp.Value.equals(connectedDeviceName)) {	// found folder in album list
										tm_string_class_j bookmark_hnwp = new tm_string_class_j("");
										err = tm_dms_cp_j.tm_dmscp_get_bookmark_jni(dmsContext_hnwp.Value, 0, bookmark_hnwp);
										if (err == 0) {
											tm_dms_cp_j.tm_dmscp_delete_context_jni(dmsContext_hnwp.Value);
											return bookmark_hnwp.Value;
										} 
									}
								}
							}
						}
				    }
			    } 
			} else {
				tm_dms_cp_j.tm_dmscp_delete_context_jni(dmsContext_hnwp.Value);
				return null;
			}
	    } 
	    tm_dms_cp_j.tm_dmscp_delete_context_jni(dmsContext_hnwp.Value);
	    return null;
	}
	
	private String getMobileResourceProtocolInfo(tm_int32_class_j dmsCtxId_hnwp) {
		int resourceNumber = -1;
		int err = -1;
		int resourceIndex = -1;

		tm_string_class_j metaData_hnwp = new tm_string_class_j("");

		// The caller passes the wrapper holding dmsContext, so this reads the object that was
		// reached through the bookmark.
		err = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(dmsCtxId_hnwp.Value, "Resource.Count", 0, 0, metaData_hnwp);
		
		if (err == 0) {
			try {
				// A non-numeric resource count gives null rather than a scan.
				resourceNumber = Integer.parseInt(metaData_hnwp.Value);
			} catch (NumberFormatException nfe) {
				return null;
			}

			boolean mobileResFound = false;
			// Resources that allow neither DTCP move nor copy are skipped. Among the rest, a URI
			// containing "quality=mobile" stops the scan.
			for (int i = 0; i < resourceNumber; i++) {
				metaData_hnwp = new tm_string_class_j("");
				boolean dtcpCanMove = false;
				err = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(dmsCtxId_hnwp.Value, "Resource@DtcpCanMove", i, 0, metaData_hnwp);
				if (err == 0) {
					dtcpCanMove = metaData_hnwp.Value.equals("1");
				}

				boolean dtcpCanCopy = false;
				metaData_hnwp = new tm_string_class_j("");
				err = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(dmsCtxId_hnwp.Value, "Resource@DtcpCanCopy", i, 0, metaData_hnwp);
				if (err == 0) {
					dtcpCanCopy = metaData_hnwp.Value.equals("1");
				}

				// not supported
				if (!dtcpCanMove && !dtcpCanCopy) {
					continue;
				}

				// find mobile resource
				metaData_hnwp = new tm_string_class_j(""); 
				err = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(dmsCtxId_hnwp.Value, "Resource@URI", i, 0, metaData_hnwp);
				if (err == 0) {
					String resUri = metaData_hnwp.Value;
					if (resUri != null) {
						if (resUri.contains("quality=mobile")) {
							mobileResFound = true;
						}
					}
				}

				resourceIndex = i;
				if (mobileResFound)
					break;
			}
			// If some resource allowed move or copy but none was mobile, the result is null. If
			// none allowed either, the current protocolInfo field is returned unchanged.
			if (resourceIndex >= 0) {
				if (mobileResFound) {
					metaData_hnwp = new tm_string_class_j("");
					err = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(dmsCtxId_hnwp.Value, "Resource@ProtocolInfo", resourceIndex, 0, metaData_hnwp);
					if (err == 0) {
						protocolInfo = metaData_hnwp.Value;
					}
				} else {
					return null;
				}
			}
		}

		return protocolInfo;
	}

}
