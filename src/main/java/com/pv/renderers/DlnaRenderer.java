/*
 * Drives one networked media renderer through the native tm_dmr_cp_j control-point library. It
 * turns Renderer interface calls into operations on native context handles and turns native
 * callbacks into listener events. Each instance owns two handles, context for queue and transport
 * commands and autoplayContext, and applyBookmark points both at the renderer named by bookmark.
 * Items enter through createMediaItem and addToQueue and are remembered in queueResults, so
 * playContext can restore a saved seek position when the renderer's current bookmark matches one
 * of them. Native failures pass through handleErrorCode, which maps known codes to listener errors
 * and tells the caller whether to send its own fallback code.
 */
package com.pv.renderers;

import android.text.TextUtils;

import com.pv.ldmr.DmrPlayerBase;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_queueListenerInterface;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmc.tm_nmc_async_resultListenerInterface;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.renderers.Constants.PlaybackState;
import com.pv.renderers.Constants.TWBBRendererQueueState;
import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.log.Logger;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class DlnaRenderer implements tm_dmr_cp_queueListenerInterface, tm_dmr_cp_statusListenerInterface,
		Renderer {

	private static final String TAG = DlnaRenderer.class.getSimpleName();

	/**
	 * Counts queue items from native queue events: raised on an add event, lowered on a remove
	 * event, and zeroed by a clear event or by a successful clearQueue.
	 */
	private int queueCount;

	/**
	 * Native handle of the main control-point context, with 0 meaning none. resetContext creates
	 * it and disconnect zeroes it only when deletion succeeds; after that it stays 0 until
	 * resetContext runs again, which createMediaItem does on demand.
	 */
	private final tm_int32_class_j context;
	/**
	 * Second native context, created and deleted alongside context and pointed at the same
	 * bookmark by applyBookmark; callbacks are registered only on the main context, never on this
	 * one.
	 */
	private final tm_int32_class_j autoplayContext;
	/**
	 * Listeners in registration order; setListener keeps each instance once, and the notify
	 * methods skip null entries.
	 */
	private final ArrayList<RendererEventListener> listeners = new ArrayList<RendererEventListener>();
	/**
	 * Last known state, written by the transport methods, both callbacks, getStatus and
	 * clearQueue; resumeRenderer decides from a fresh getStatus call rather than from this field.
	 */
	private PlaybackState playbackState = PlaybackState.NULL;
	/**
	 * Stays -1 until a PLAYING queue event supplies an index, and returns to -1 after reset.
	 */
	private int playIndex = -1;

	/**
	 * Identifier of the selected renderer: passed to tm_dmrcp_go_bookmark_jni, sent with every
	 * listener event and returned by getName; setRendererBookmark replaces it.
	 */
	private String bookmark;
	/**
	 * Result of the most recent checkDtcpSupport run, reported through isReady.
	 */
	private boolean dtcpSupported = false;
	/**
	 * Set true only when the native isLocalDevice metadata reads "true" in any letter case;
	 * otherwise it stays false.
	 */
	private boolean localDevice;
	/**
	 * Only items whose queueing succeeded are added; playContext removes an entry once its
	 * bookmark matches the renderer's current one, and a successful clearQueue empties the vector.
	 */
	protected Vector<MediaItem2> queueResults;// Contains Duration of the
												// already
												// playing item in the queue.This can be retrieved if we go back to
												// an already played item in the queue

	public DlnaRenderer(final String bookmark, final DmrPlayerBase dmrPlayer) {

		// Order matters here: resetContext creates both native contexts and applies the bookmark,
		// so the isLocalDevice query and the DTCP check below run on a context already pointed at
		// the selected renderer.
		Logger.debug(TAG, "DLNARenderer this = " + this);
		context = new tm_int32_class_j(0);
		autoplayContext = new tm_int32_class_j(0);
		queueResults = new Vector<MediaItem2>();
		// The bookmark must be stored before resetContext, because resetContext ends with
		// applyBookmark, which reads this field.
		this.bookmark = bookmark;
		resetContext();

		Logger.debug(TAG, "After resetContext this = " + this + " mContext = " + context.Value);

		// A non-zero result leaves localDevice false and only logs that the answer is unknown.
		tm_string_class_j strIsLocalDevice = new tm_string_class_j("");
		if (tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(context.Value, "isLocalDevice", 0, 0, strIsLocalDevice) == 0) {
			Logger.debug(TAG, "isLocalDevice: " + strIsLocalDevice.Value);
			if (strIsLocalDevice.Value.equalsIgnoreCase(Boolean.TRUE.toString())) {
				Logger.debug(TAG, "isLocalDevice: true");
				localDevice = true;
			}
		} else {
			Logger.debug(TAG, "isLocalDevice: unknown");
		}

		// resetContext already registered both callbacks when creation succeeded; these calls
		// register them again on the same handle and only log a non-zero result, so construction
		// carries on either way.
		final int registerDmrCallbackError = tm_dmr_cp_j.tm_dmrcp_register_callback_j(context.Value, DlnaRenderer.this);
		if (registerDmrCallbackError != 0) {
			Logger.error(TAG, "register dmr callback failed, error=" + registerDmrCallbackError
					+ ", context=" + context.Value);
		}
		final int registerQueueCallbackError = tm_dmr_cp_j.tm_queue_register_callback_j(context.Value,
				DlnaRenderer.this);
		if (registerQueueCallbackError != 0) {
			Logger.error(TAG, "register queue callback failed, error=" + registerQueueCallbackError
					+ ", context=" + context.Value);
		}

		// Runs last so that dtcpSupported describes the renderer the bookmark selected.
		checkDtcpSupport();
	}

	/**
	 * Any ioctl error means unsupported. setRendererBookmark reruns this for the new renderer.
	 */
	private void checkDtcpSupport() {
		final tm_string_class_j dtcpString = new tm_string_class_j("");
		// Only the error code is used; the reply written into dtcpString is not read.
		int error = tm_dmr_cp_j.tm_dmrcp_ioctl_jni(context.Value, "DMRCanPlay application/x-dtcp1", 0,
				dtcpString);
		if (error != 0) {
			dtcpSupported = false;
			Logger.error(TAG, "Renderer does not support any kind of dtcp.");
		} else {
			dtcpSupported = true;
			Logger.debug(TAG, "Renderer supports dtcp.");
		}
	}
	
	@Override
	public tm_int32_class_j getVolumeControl() {
		// Returns the field itself rather than a copy, so a caller that writes Value changes the
		// handle that every method here uses.
		return context;
	}

	@Override
	public final void disconnect() {

		Logger.debug(TAG, "release context " + context.Value);
		// Callbacks are unregistered before deletion, and Value is zeroed only on a successful
		// delete, so a failed delete leaves the handle in place for a later attempt.
		if (context.Value != 0) {
			tm_dmr_cp_j.tm_dmrcp_register_callback_j(context.Value, null);
			tm_dmr_cp_j.tm_queue_register_callback_j(context.Value, null);
			final int tm_dmrcp_delete_context_jni = tm_dmr_cp_j.tm_dmrcp_delete_context_jni(context.Value);
			if (tm_dmrcp_delete_context_jni == 0) {
				Logger.debug(TAG, "release context success, context=" + context.Value);
				context.Value = 0;
			} else {
				Logger.error(TAG, "release context failed, error=" + tm_dmrcp_delete_context_jni
						+ ", context=" + context.Value);
			}
		}
		// The autoplay context is released independently, even when the main context was already 0
		// or its delete failed.
		if (autoplayContext.Value != 0) {
			final int deleteAutoplayContextError = tm_dmr_cp_j.tm_dmrcp_delete_context_jni(autoplayContext.Value);
			if (deleteAutoplayContextError == 0) {
				Logger.debug(TAG, "release context success, autoplay context="
						+ autoplayContext.Value);
				autoplayContext.Value = 0;
			} else {
				Logger.error(TAG, "release context failed, error=" + deleteAutoplayContextError
						+ ", autoplay context=" + autoplayContext.Value);
			}
		}
	}

	/**
	 * Rebuilds the native state: it releases any live context through disconnect, creates a fresh
	 * context wherever the handle is 0, registers both callbacks on the new main context and
	 * finally points both contexts at bookmark.
	 */
	private void resetContext() {
		if (context != null && context.Value != 0) {
			Logger.debug(TAG, "resetContext " + context.Value);
			disconnect();
		}
		int error = 0;
		// Creation runs only when the handle is 0; if disconnect failed to delete, Value stays
		// non-zero and the old context is kept.
		if (context != null && context.Value == 0) {
			error = tm_dmr_cp_j.tm_dmrcp_create_context_jni(context);
			if (error == 0) {
				Logger.debug(TAG, "context " + context.Value + " created");
				tm_dmr_cp_j.tm_dmrcp_register_callback_j(context.Value, DlnaRenderer.this);
				tm_dmr_cp_j.tm_queue_register_callback_j(context.Value, DlnaRenderer.this);
			} else {
				Logger.error(TAG, "create context failed, context " + context.Value);
			}
		}
		if (autoplayContext.Value == 0) {
			final int error2 = tm_dmr_cp_j.tm_dmrcp_create_context_jni(autoplayContext);
			if (error2 == 0) {
				Logger.debug(TAG, "autoplay context " + autoplayContext.Value + " created");
			} else {
				Logger.error(TAG, "create context failed, autoplay context " + autoplayContext.Value);
				if (error != 0) {
					error = error2;
				}
			}
		}
		// A creation error goes through handleError, which notifies listeners for known codes;
		// applyBookmark still runs afterwards even when creation failed.
		if (error != 0) {
			handleError(error);
		}
		applyBookmark();
	}

	@Override
	public final String getName() {
		return bookmark;
	}

	/*
	 * is dtcp supported
	 */
	@Override
	public boolean isReady() {
		return dtcpSupported;
	}

	/**
	 * Returns null when the object is null, lacks the key, or getString throws, so absent metadata
	 * fields reach the native call as null.
	 */
	private final String getJsonString(final JSONObject jsonObject, final String key) {
		String value = null;

		if (jsonObject != null && jsonObject.has(key)) {
			try {
				value = jsonObject.getString(key);
			} catch (final JSONException e1) {
				e1.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * Queues one item and records it in queueResults only when queueing succeeded, so playContext
	 * can later restore its seek position; on failure the returned item is inactive and is not
	 * recorded.
	 */
	@Override
	public final MediaItem2 createMediaItem(final BeamInfo mediaItem) {

		Logger.debug(TAG, "queueItem(), item=" + mediaItem);

		// A context deleted by disconnect is recreated before queueing; the duration is then
		// narrowed from long to int for the native call.
		if (context.Value == 0) {
			resetContext();
		}
		MediaItem2 item = addToQueue(mediaItem.getUrl(), mediaItem.getBookmark(), mediaItem.getSeekPos(),
				(int) mediaItem.getDuration(), mediaItem.getMime(), mediaItem.getTitle(), mediaItem.getMetadata());
		
		if( item.isActive() )
		{
			Logger.debug(TAG, "queueItem - Adding the values in DLNAQueueResult  vector");
			queueResults.add(item);
		}
		return item;
	}

	/**
	 * Chooses between two native routes: a non-empty identifier not starting with "http" is queued
	 * directly as a bookmark, and anything else is described with generated XML metadata and
	 * queued by URL. Success marks stat active. A failed add notifies through handleError with
	 * 1008 as the fallback, and a failed metadata creation notifies 1007. On success the new
	 * entry's bookmark and metadata are read back into stat.
	 */
	private MediaItem2 addToQueue(String fileUrl, String bookmarkUrl, long offSet, int duration,
			String mediaTypeAsString, String name, JSONObject metadata) {

		// Starts inactive with offSet as the fourth argument; every failure path below leaves it
		// inactive.
		MediaItem2 stat = new MediaItem2 (false, null, null, offSet );
		
		// Example: a plain identifier without the http prefix takes the bookmark route, while a
		// null or empty bookmark, or one starting with http, takes the metadata route.
		if (!TextUtils.isEmpty(bookmarkUrl) && !bookmarkUrl.startsWith("http")) {

			final int queueBookmarkError = tm_dmr_cp_j.tm_queue_add_bookmark_jni(context.Value, bookmarkUrl);
			Logger.debug(TAG, "result = " + queueBookmarkError
					+ "  tm_queue_add_bookmark_jni(context:=" + context.Value + " bookmark:= "
					+ bookmarkUrl);
			if (queueBookmarkError == 0) {
				stat.setActive(true);
			} else {
				Logger.error(TAG, "add bookmark failed, error=" + queueBookmarkError
						+ ", context=" + context.Value);
				if( !handleError(queueBookmarkError) )
				{
					notifyError(1008);
				}
			}
		} else {
			String xml = null;
			String outUrl = fileUrl;
			// Every occurrence of "content:" is rewritten to "file:" in the URL sent for metadata
			// creation, while the unmodified fileUrl is still passed as the last argument of
			// tm_queue_add_metadata_jni.
			if (fileUrl.startsWith("content:")) {
				outUrl = fileUrl.replace("content:", "file:");
			}
			String artist = getJsonString(metadata, "artist");
			String album = getJsonString(metadata, "album");
			String genre = getJsonString(metadata, "genre");
			String albumArt = getJsonString(metadata, "albumart");
			// Each field, including proxyHeaders, is null when the JSON lacks it, and it is passed
			// to the native call as it is.
			String proxyHeaders = getJsonString(metadata, "proxyHeaders");
			
			tm_string_class_j strXmlMetaData = new tm_string_class_j(null);
			tm_string_class_j strOutUrl = new tm_string_class_j(null);
			// Any exception from the native metadata call is swallowed and leaves stat inactive,
			// which leads to notification 1007 below.
			try {
				final int metadataError = tm_dmr_cp_j.tm_dmrcp_create_metadata_jni(context.Value, outUrl,
						proxyHeaders, duration, name, artist, album, genre, null, albumArt, null,
						strXmlMetaData, strOutUrl);
				if (metadataError != 0) {
					Logger.error(TAG, "tm_dmrcp_create_metadata_jni FAILED with error="
							+ metadataError);
					// On error the outputs are discarded, so neither generated XML nor a rewritten
					// URL is used.
					strXmlMetaData.Value = null;
					strOutUrl.Value = null;
					xml = null;
				} else {
					Logger.debug(TAG, "XML Metadata: " + strXmlMetaData.Value);
					xml = strXmlMetaData.Value;
					stat.setActive(true);
					Logger.debug(TAG, "Outurl: " + strOutUrl.Value);
					// A URL returned by the native call replaces outUrl; when none comes back, the
					// local URL, possibly with content: rewritten, is queued.
					if (strOutUrl.Value != null) {
						outUrl = strOutUrl.Value;
					} else {
						Logger.warn(TAG, "tm_dmrcp_create_metadata_jni, Outurl is NULL");
					}
				}
			} catch (Exception e) {
				// do not log this error
			}
			
			// stat is only active here when metadata creation succeeded; a failed add turns it
			// inactive again, so createMediaItem does not record it.
			if( stat.isActive())
			{
				int result = tm_dmr_cp_j.tm_queue_add_metadata_jni(context.Value, xml, outUrl, fileUrl);
				Logger.debug(TAG, "result = " + result+ "  tm_queue_add_metadata_jni(context:=" + context.Value + " unraveledUri:= "+ outUrl + ")" );
				if (result == 0) {
					Logger.debug(TAG, "added " + outUrl + " to Q");
				} else {
					Logger.error(TAG,
							"add metadata failed, error=" + result + ", context=" + context.Value);
					stat.setActive(false);
					if( !handleError(result) )
					{
						notifyError(1008);
					}
				}
			}
			else
			{
				Logger.error(TAG, "create metadata failed, context=" + context.Value);
				notifyError(1007);
			}

		}
		// The new entry is read back with the same selector value 0x2000 that playContext uses,
		// and the bookmark is unescaped so that both sides compare equal strings.
		if( stat.isActive() )
		{
			tm_string_class_j out = new tm_string_class_j(null);
			int error = tm_dmr_cp_j.tm_queue_get_bookmark_jni(context.Value, 0x2000, out);
			if( error == 0 )
			{
				Logger.debug(TAG, "queueItem() strItemBookmarkID " + out.Value);
				// setUrl stores the entry's bookmark, not the media URL; playContext matches
				// against exactly this value.
				stat.setUrl( unescapeXml( out.Value ) );
			}
			
			// out2 starts as an empty string, and on error the title is left unset.
			tm_string_class_j out2 = new tm_string_class_j("");
			error = tm_dmr_cp_j.tm_queue_get_metadata_jni(context.Value, 0x2000, out2);
			if( error == 0 )
			{
				Logger.debug(TAG, "queueItem() Metadata is " + out2.Value);
				stat.setTitle(out2.Value);
			}
		}
		return stat ;
	}

	/**
	 * Starts playback on the main context; a timeToSeekOnRestart of 0 or less lets a saved
	 * position from queueResults take over.
	 */
	public final void play4(long timeToSeekOnRestart, boolean showError) {
		Logger.debug(TAG, "play()");
		playContext(context, timeToSeekOnRestart, showError);
	}

	/**
	 * Finds the queue entry the renderer currently points at, takes that entry's saved seek value
	 * out of queueResults, then plays from the start or from a position. A failed bookmark read
	 * does not stop the play call, but it still marks the attempt as an error afterwards. On any
	 * error playbackState becomes ERROR, and listeners get an error code followed by an ERROR
	 * state.
	 */
	private final void playContext(final tm_int32_class_j context, long secondsToSeekOnRestart, boolean showError) {
		Logger.debug(TAG, "play(), context=" + context.Value + ", current state="
				+ playbackState
				+ " seekPosition "
				+ secondsToSeekOnRestart);

		Logger.debug(TAG, "play() - trying to play");

		int nError = 0;
		boolean isError = false;
		try {
			
			tm_string_class_j outBookMarkString = new tm_string_class_j(null);
			// Reads through this.context while the play calls use the parameter; play4 passes the
			// same holder, so both refer to one handle.
			int  bookmarkError = tm_dmr_cp_j.tm_queue_get_bookmark_jni(this.context.Value, 0x2000, outBookMarkString );
			if( bookmarkError != 0 )
			{
				Logger.error(TAG, "Bookmark retrieval failed, error=" + bookmarkError
						+ ", context=" + context.Value);
				isError = true;
			}
			Logger.debug(TAG, "play() - Value of BookMark is " + outBookMarkString.Value);
			
			// Removing the match means its saved value is used only once; a later play of the same
			// entry starts without it unless a position is passed in.
			for (int i = 0; i < queueResults.size(); i++) 
			{ 
				MediaItem2 stat = queueResults.get(i);
				Logger.debug(TAG, "play() - Let's compare the bookmarks. BookMark in the vector is "
						+ stat.getUrl());

				// a queued item with the current bookmark restores its saved seek position
				if (stat.getUrl() != null && outBookMarkString.Value != null
						&& stat.getUrl().contentEquals( unescapeXml( outBookMarkString.Value )) )
				{
					Logger.debug(TAG, "play() - Matching Bookmark Found!!");
					final long savedSeconds = queueResults.remove(i).getDuration();
					Logger.debug(TAG, "play() - Value of seekPosition here is=" + savedSeconds);
					// Example: an incoming 0 with a saved 95 plays from 95; an incoming 30 keeps
					// 30, and the saved 95 is dropped along with the entry.
					if (secondsToSeekOnRestart <= 0) {
						secondsToSeekOnRestart = savedSeconds;
					} else {
						Logger.debug(TAG, "play() - using incoming seek position " + secondsToSeekOnRestart
								+ " instead of saved position " + savedSeconds);
					}
					break;
				}
			}
		
		  // A value of 0 or less plays the current item from its start; a positive value uses the
		  // position variant with that value.
		  if (secondsToSeekOnRestart <= 0) {

				nError = tm_dmr_cp_j.tm_dmrcp_play_jni(context.Value, 0);
			} else {
				nError = tm_dmr_cp_j.tm_dmrcp_play_from_position_jni(context.Value, 0,
						secondsToSeekOnRestart);
			}
		  
			if (nError != 0) {
				Logger.error(TAG, "play failed, error=" + nError + ", context="
						+ context.Value);
				isError = true;
			}
		  

		} catch (Exception ex) {
			Logger.debug(TAG, "play(): Failed with exception", ex);
			isError = true;
		}

		// When the error came from the bookmark read or an exception and nError is still 0,
		// handleErrorCode does not map it, so the fallback 1008 is sent even when showError is
		// false.
		if (isError) {
			playbackState = PlaybackState.ERROR;
			if (!handleErrorCode(nError, showError)) {
				notifyError(1008);
			}
			notifyPlaybackState(PlaybackState.ERROR, 0, 0);
		}
	}

	/**
	 * Pauses the renderer with errors shown, by delegating to pauseRenderer.
	 */
	@Override
	public final void play3() {
		pauseRenderer(true);
	}

	/**
	 * Pauses on the main context; only a successful call sets PAUSED and notifies it, and a
	 * failure leaves playbackState unchanged.
	 */
	public final void pauseRenderer(boolean showError) {
		Logger.debug(TAG, "pause() - context:" + context.Value + ", current state="
				+ playbackState);

		int nError = 0;
		try {
			nError = tm_dmr_cp_j.tm_dmrcp_pause_jni(context.Value, false);
			if (nError != 0) {
				Logger.error(TAG, "pause failed, error=" + nError + ", context="
						+ context.Value);
				// Known codes are notified by handleErrorCode only when showError is true; unknown
				// codes always get 1008.
				if (!handleErrorCode(nError, showError)) {
					notifyError(1008);
				}
			} else {
				playbackState = PlaybackState.PAUSED;
				notifyPlaybackState(PlaybackState.PAUSED, 0, 0);
			}
		} catch (Exception ex) {
			Logger.error(TAG, "Pause failed with exception");
			if (showError) {
				notifyError(1008);
			}
		}
	}

	/**
	 * Resumes or starts playback with errors shown, through resumeRenderer.
	 */
	@Override
	public final void pause() {
		resumeRenderer(true);
	}

	/**
	 * Asks the renderer for its live state first. When it is paused, the pause call is sent with
	 * true and PLAYING is set here; otherwise a plain play is issued and playbackState is not
	 * changed on success. error starts at 1, so an exception on either path still counts as a
	 * failure.
	 */
	public final void resumeRenderer(boolean showError) {
		Logger.debug(TAG, "resume() - context:" + context.Value + ", current state="
				+ playbackState);

		int error = 1;// we expect an error
		int nError = 0;
		// getStatus also overwrites playbackState, and it notifies 1001 if the state query fails.
		if (getStatus().getState().equals(PlaybackState.PAUSED)) {
			Logger.debug(TAG, "resume() - trying to resume");
			try {
				nError = tm_dmr_cp_j.tm_dmrcp_pause_jni(context.Value, true);
				if (nError != 0) {
					Logger.error(TAG, "play failed, error=" + nError + ", context="
							+ context.Value);
				} else {
					playbackState = PlaybackState.PLAYING;
					notifyPlaybackState(PlaybackState.PLAYING, 0, 0);
					error = 0;
				}
			} catch (Exception ex) {
				Logger.error(TAG, "resume(): Resume failed with exception");
			}
		} else {

			Logger.debug(TAG, "resume() - trying to play");
			try {

				nError = tm_dmr_cp_j.tm_dmrcp_play_jni(context.Value, 0);
				if (nError != 0) {
					Logger.error(TAG, "play failed, error=" + nError + ", context="
							+ context.Value);
				} else {
					error = 0;
				}
			} catch (Exception ex) {
				Logger.error(TAG, "resume(): Failed with exception");
			}
		}
		// As in playContext, an exception leaves nError at 0, so the fallback 1008 is sent
		// whatever showError is.
		if (error != 0) {
			playbackState = PlaybackState.ERROR;
			if (!handleErrorCode(nError, showError)) {
				notifyError(1008);
			}
			notifyPlaybackState(PlaybackState.ERROR, 0, 0);
		}
	}

	/**
	 * Stops with errors shown by delegating to setRepeat, which sends the stop command.
	 */
	@Override
	public final void stop() {
		setRepeat(true);
	}

	/**
	 * Sends the stop command on the main context. showError only gates the notifications for
	 * mapped codes and for exceptions, and playbackState is not changed here.
	 */
	@Override
	public final void setRepeat(boolean showError) {
		Logger.debug(TAG, "stop() - context:" + context.Value + ", current state="
				+ playbackState);

		int nError = 0;
		try {
			nError = tm_dmr_cp_j.tm_dmrcp_stop_jni(context.Value);
			if (nError != 0) {
				Logger.error(TAG, "stop failed, error=" + nError + ", context="
						+ context.Value);
				if (!handleErrorCode(nError, showError)) {
					notifyError(1008);
				}
			}
		} catch (Exception ex) {
			Logger.error(TAG, "Stop failed with exception");
			if (showError) {
				notifyError(1008);
			}
		}
	}

	/**
	 * Seeks within the current item: when usePosition is true, value goes to the time-based seek,
	 * otherwise to the percentage seek. handleError always shows mapped codes, and unmapped codes
	 * and exceptions notify 2003.
	 */
	@Override
	public final void setMute(final int value, final boolean usePosition) {
		Logger.debug(TAG, "seek: " + String.valueOf(value) + " timeSeek " + usePosition);
		int nError = 0;
		try {
			if (usePosition) {
				nError = tm_dmr_cp_j.tm_dmrcp_seek_time_jni(context.Value, value);
			} else {
				nError = tm_dmr_cp_j.tm_dmrcp_seek_percent_jni(context.Value, value);
			}
			if (nError != 0) {
				Logger.error(TAG, "seek failed, error=" + nError + ", context="
						+ context.Value);
				if (!handleError(nError)) {
					notifyError(2003);
				}
			}
		} catch (Exception ex) {
			Logger.error(TAG, "Seek failed with exception");
			notifyError(2003);
		}
	}

	/**
	 * Clears the queue first, then stops, then forgets the play index; a successful clearQueue
	 * also resets playbackState, queueCount and queueResults.
	 */
	@Override
	public final void reset() {
		Logger.debug(TAG, "reset() - context:" + context.Value);
		clearQueue();
		stop();
		playIndex = -1;
	}

	/**
	 * Sets the volume as a percentage. Error 13 is reported as 2004 without going through
	 * handleError, which would report it as 1008; other unmapped codes become 3002, and exceptions
	 * become 1008.
	 */
	@Override
	public final void setVolume(final int value) {
		Logger.debug(TAG, "setVolume - percentage:" + String.valueOf(value));

		int nError = 0;
		try {
			nError = tm_dmr_cp_j.tm_dmrcp_set_volume_percent_jni(context.Value, value);
			if (nError != 0) {
				Logger.error(TAG, "setVolume failed, error=" + nError + ", context="
						+ context.Value);
				if (nError == 13) {
					notifyError(2004);
				} else if (!handleError(nError)) {
					notifyError(3002);
				}
			}
		} catch (Exception ex) {
			Logger.error(TAG, "setVolume failed with exception");
			notifyError(1008);
		}
	}

	/**
	 * Returns the renderer's volume percentage, or 0 on failure; error 13 notifies 2004 and other
	 * unmapped codes notify 3001.
	 */
	@Override
	public final int getVolume() {
		int nRet = 0;

		final tm_int32_class_j outVolume = new tm_int32_class_j(0);

		final int error = tm_dmr_cp_j.tm_dmrcp_get_volume_percent_jni(context.Value,
				outVolume);
		if (error == 0) {
			nRet = outVolume.Value;
		} else {
			Logger.info(TAG, "getVolume failed, error=" + error + ", context="
					+ context.Value);
			if (error == 13) {
				notifyError(2004);
			} else if (!handleError(error)) {
				notifyError(3001);
			}
		}
		return nRet;
	}

	/**
	 * Asks through the DMRCanPlay command whether the renderer can play strUri. Only error 714
	 * counts as unsupported; success and any other error both return true, so a failing query does
	 * not block playback.
	 */
	@Override
	public boolean load(final String strUri) {
		boolean isSupported = false;
		// Check for support of other types of media(i.e video / audio)
		final String command = "DMRCanPlay " + strUri;

		final tm_string_class_j strReturn = new tm_string_class_j("");
		final int error = tm_dmr_cp_j.tm_dmrcp_ioctl_jni(context.Value, command, 0,
				strReturn);
		if (714 == error) {
			Logger.info(TAG, "isSupported() Renderer does not support " + strUri);
		} else if (error != 0) {
			Logger.info(TAG, "isSupported() Renderer can play call failed for " + strUri
					+ " with error " + error);
			isSupported = true; // play on it
		} else {
			Logger.info(TAG, "isSupported() Renderer supports " + strUri);
			isSupported = true;
		}

		return isSupported;
	}

	/**
	 * Returns the current playback position in milliseconds, parsed from the relative time of the
	 * state query, or 0 on failure. Example: relTime "0:02:05" gives 125000. Error 13 and unmapped
	 * codes both notify 3004.
	 */
	@Override
	public final int getMaxVolume() {
		int nRet = 0;
		final tm_int32_class_j state = new tm_int32_class_j(0);
		final tm_string_class_j relTime = new tm_string_class_j("");
		final tm_string_class_j absTime = new tm_string_class_j("");
		final int error = tm_dmr_cp_j.tm_dmrcp_get_state_jni(context.Value, state, 0,
				relTime, 0, absTime);
		if (error == 0) {
			nRet = (int) parseTimeToMillis(relTime.Value);
			Logger.debug(TAG, "getCurrentPosition: raw value=" + relTime.Value
					+ ", int value=" + String.valueOf(nRet));
		} else {
			Logger.error(TAG, "getPosition failed, error=" + error + ", context="
					+ context.Value);
			if (error == 13) {
				notifyError(3004);
			} else if (!handleError(error)) {
				notifyError(3004);
			}
		}
		return nRet;
	}

	/**
	 * Handles native queue events for the main context only; events for any other handle are
	 * logged and dropped. The log calls name each event code. Add, remove and clear events
	 * maintain queueCount, the playing event records playIndex and sets PLAYING, and the two stop
	 * codes set COMPLETED.
	 */
	@Override
	public final void queueCallback(final int nContext, final int nPlayState, final int nPlayIndex,
			final int nRemaining) {

		Logger.debug(TAG, "queueCallback>>> nContext: " + nContext + " bookmark" + bookmark
				+ " nPlayState: "
				+ nPlayState + " nPlayIndex: " + nPlayIndex + " nRemaining: " + nRemaining);

		if (nContext == context.Value) {
			try {
				// For an added item, num is 0 and the index travels in the trackCount argument.
				if (nPlayState == 0x03EC) {
					queueCount++;
					Logger.debug(TAG, "queueCallback: QUEUE_ITEM_ADDED mQueueCount is "
							+ queueCount);
					notifyQueueState(TWBBRendererQueueState.ITEM_ADDED, 0, nPlayIndex);
				} else if (nPlayState == 0x03EB) {
					// A removal only adjusts the count and sends no listener event.
					Logger.debug(TAG, "queueCallback: QUEUE_ITEM_REMOVED");
					queueCount--;
				} else if (nPlayState == 0x03E9) {
					Logger.debug(TAG, "queueCallback: QUEUE_CLEARED");
					queueCount = 0;
					notifyQueueState(TWBBRendererQueueState.CLEARED, 0, 0);
				} else if (nPlayState == 0x03ED) {
					Logger.debug(TAG, "queueCallback: QUEUE_ITEM_MOVED");
				} else if (nPlayState == 0x03EA) {
					Logger.debug(TAG, "queueCallback: QUEUE_SHUFFLED");
				} else if (nPlayState == 1) {
					Logger.debug(TAG, "queueCallback: QUEUE_PLAYING");
					playIndex = nPlayIndex;
					playbackState = PlaybackState.PLAYING;
					notifyQueueState(TWBBRendererQueueState.PLAYING, nPlayIndex, nRemaining);
				} else if (nPlayState == 0 || nPlayState == 0x03EF) {
					Logger.debug(TAG, "queueCallback: QUEUE_STOPPED");
					playbackState = PlaybackState.COMPLETED;
					notifyQueueState(TWBBRendererQueueState.STOPPED, 0, 0);
				} else if (nPlayState == 0x03EE) {
					Logger.debug(TAG, "queueCallback: NMC_QUEUE_EVENT_SYNC");
					notifyQueueState(TWBBRendererQueueState.ITEM_UPDATED, nPlayIndex,
							nRemaining);
				} else {
					Logger.debug(TAG, "state is " + nPlayState);
				}
			} catch (Exception e) {
				Logger.error(TAG, "queueCallback Exception: " + e.getLocalizedMessage());
			}
		} else {
			Logger.warn(TAG, "queueCallback: CONTEXT MISMATCH, context=" + nContext
					+ " nPlayState: " + nPlayState + " nPlayIndex: " + nPlayIndex + " nRemaining: "
					+ nRemaining);
		}
	}

	/**
	 * Handles renderer status events for the main context. For the stopped, playing and paused
	 * events, checkErrorState inspects the metadata first, and a status error replaces the normal
	 * state with ERROR followed by the error code. Detection and contact-loss events re-apply the
	 * bookmark, except that losing the selected renderer itself reports 1002. After the switch,
	 * every matching event is also checked for volume and mute change notices.
	 */
	@Override
	public final void statusCallback(final int nContext, final int nRendererEvent, final String strMetadata) {

		Logger.debug(TAG, "statusCallback>>> nContext: " + nContext + " nRendererEvent: "
				+ nRendererEvent
				+ " strMetadata: " + strMetadata);

		if (nContext == context.Value) {
			switch (nRendererEvent) {
				case 0: {
					Logger.info(TAG, "NMC renderer status callback STOPPED!");
					final int error = checkErrorState(strMetadata);
					if (error != 0) {
						playbackState = PlaybackState.ERROR;
						notifyPlaybackState(PlaybackState.ERROR, 0, 0);
						notifyError(error);
					} else {
						playbackState = PlaybackState.STOPPED;
						notifyPlaybackState(PlaybackState.STOPPED, 0, 0);
					}
					break;
				}
				case 1: {
					Logger.info(TAG, "NMC renderer status callback PLAYING!");
					int error = checkErrorState(strMetadata);
					if (error != 0) {
						// Example: a generic status error 1001 seen with a playing event is
						// reported as 1006, while the DTCP codes pass through unchanged.
						error = (error == 1001) ? 1006 : error;
						playbackState = PlaybackState.ERROR;
						notifyPlaybackState(PlaybackState.ERROR, 0, 0);
						notifyError(error);
					} else {
						playbackState = PlaybackState.PLAYING;
						notifyPlaybackState(PlaybackState.PLAYING, 0, 0);
					}
					break;
				}
				case 2: {
					Logger.info(TAG, "NMC renderer status callback TRANSITIONING!");
					playbackState = PlaybackState.PREPARING;
					notifyPlaybackState(PlaybackState.PREPARING, 0, 0);
					break;
				}
				case 3: {
					Logger.info(TAG, "NMC renderer status callback PAUSED PLAYBACK!");
					final int error3 = checkErrorState(strMetadata);
					if (error3 != 0) {
						playbackState = PlaybackState.ERROR;
						notifyPlaybackState(PlaybackState.ERROR, 0, 0);
						notifyError(error3);
					} else {
						playbackState = PlaybackState.PAUSED;
						notifyPlaybackState(PlaybackState.PAUSED, 0, 0);
					}
					break;
				}
				case 6: {
					Logger.info(TAG, "NMC renderer status callback NO_MEDIA_PRESENT!");
					// A NO_MEDIA_PRESENT event leaves a PLAYING state alone and turns any other
					// state into COMPLETED.
					if (playbackState != PlaybackState.PLAYING) {
						playbackState = PlaybackState.COMPLETED;
						notifyPlaybackState(PlaybackState.COMPLETED, 0, 0);
					}
					break;
				}
				case 16386:
					Logger.info(TAG, "NMC renderer status callback DETECTED. Context="
							+ nContext + " Metadata=" + strMetadata);
					applyBookmark();
					break;
				case 16385:
					Logger.info(TAG, "NMC renderer status callback CONTACT_LOST. Context="
							+ nContext + " Metadata=" + strMetadata);
					// strMetadata is compared with bookmark: a match reports 1002, and anything
					// else, including null, re-applies the bookmark.
					if (strMetadata != null && strMetadata.equals(bookmark)) {
						Logger.error(TAG, "Contact to the current renderer lost:");
						notifyError(1002);
					} else {
						applyBookmark();
					}
					break;

				default:
					break;
			}
			// Runs for every matching event, unknown ones included; -1 from either check means the
			// metadata was not that kind of change notice.
			final int volume = checkVolumeState(strMetadata);
			if (volume >= 0) {
				notifyPlaybackState(PlaybackState.VOLUME_CHANGED, volume, 0);
			}
			final int muteState = checkMuteState(strMetadata);
			if (muteState >= 0) {
				notifyPlaybackState(PlaybackState.MUTE_CHANGED, muteState, 0);
			}
		} else {
			Logger.warn(TAG, "statusCallback: CONTEXT MISMATCH, " + nContext
					+ " nRendererEvent: " + nRendererEvent + " strMetadata: " + strMetadata);
		}
	}

	/**
	 * Switches to another renderer: it stores the identifier, points both contexts at it and
	 * re-runs the DTCP check. The queue and queueResults are not touched.
	 */
	private void setRendererBookmark(final String bookmark) {
		Logger.verbose(TAG, "setRendererBookmark() " + bookmark);
		this.bookmark = bookmark;
		applyBookmark();

		checkDtcpSupport();
	}

	/**
	 * Points the main context, then the autoplay context, at bookmark; the autoplay context is
	 * tried only when the main one succeeded. A failure from either goes to handleError, with 1002
	 * as the fallback.
	 */
	private void applyBookmark() {
		int error = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(context.Value,
				this.bookmark);
		if (error != 0) {
			Logger.error(TAG, "set renderer bookmark failed, error=" + error
					+ ", context=" + context.Value);
		} else {
			error = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(autoplayContext.Value,
					this.bookmark);
			if (error != 0) {
				Logger.error(TAG, "set renderer bookmark failed, error=" + error
						+ ", autoplay context=" + autoplayContext.Value);
			}
		}
		if (error != 0) {
			if (!handleError(error)) {
				notifyError(1002);
			}
		} else {
			Logger.debug(TAG, "bookmark set on " + this.bookmark);
		}
	}

	/**
	 * Queries the live transport state, converts it into a PlaybackStatus and also overwrites
	 * playbackState. Position and duration come in milliseconds from the relative and absolute
	 * time strings for the playing, preparing and paused states, and are 0 otherwise. Example:
	 * state 3 with relTime "0:01:30" gives PAUSED at 90000. A failed query notifies 1001 and
	 * returns ERROR.
	 */
	@Override
	public final PlaybackStatus getStatus() {
		PlaybackStatus playStat = new PlaybackStatus();
		final tm_int32_class_j state = new tm_int32_class_j(0);
		final tm_string_class_j relTime = new tm_string_class_j("");
		final tm_string_class_j absTime = new tm_string_class_j("");
		final int error = tm_dmr_cp_j.tm_dmrcp_get_state_jni(context.Value, state, 0,
				relTime, 0, absTime);
		if (error == 0) {
			switch (state.Value) {
				case 0:
					playStat.setState(PlaybackState.STOPPED);
					playStat.setPosition(0);
                    playStat.setDuration(0);
					break;
				case 1:
					playStat.setState(PlaybackState.PLAYING);
					playStat.setPosition((int) parseTimeToMillis(relTime.Value));
					playStat.setDuration((int) parseTimeToMillis(absTime.Value));
					break;
				case 2:
					playStat.setState(PlaybackState.PREPARING);
					playStat.setPosition((int) parseTimeToMillis(relTime.Value));
					playStat.setDuration((int) parseTimeToMillis(absTime.Value));
					break;
				case 3:
					playStat.setState(PlaybackState.PAUSED);
					playStat.setPosition((int) parseTimeToMillis(relTime.Value));
					playStat.setDuration((int) parseTimeToMillis(absTime.Value));
					break;
                case 6:
                    playStat.setState(PlaybackState.NULL);
                    playStat.setPosition(0);
                    playStat.setDuration(0);
                    break;
				default:
					Logger.error(TAG, "getState(): Invalid state");
					playStat.setState(PlaybackState.ERROR);
                    playStat.setPosition(0);
                    playStat.setDuration(0);
					// error is 0 on this path, and handleErrorCode does not map 0, so an unknown
					// state is reported as 1008.
					if (!handleError(error)) {
						notifyError(1008);
					}
			}
		}
		else {
			Logger.error(TAG, "getState failed, error=" + error + ", context="
					+ context.Value);
			notifyError(1001);
			playStat.setState(PlaybackState.ERROR);
		}
		Logger.debug(TAG, "Current state: " + playStat.getState().name());
		playbackState = playStat.getState();
		return playStat;
	}

	/* remove all current queue items */
	private boolean clearQueue() {
		// Local bookkeeping is reset only after the native clear succeeds; on failure queueResults
		// and queueCount keep their values, and listeners get the mapped error or 1008.
		boolean success = false;
		Logger.debug(TAG, "clearQueue()");

        final int error = tm_dmr_cp_j.tm_queue_clear_jni(context.Value);
        if (error == 0) {
		    playbackState = PlaybackState.NULL;
		    queueCount = 0;
		    queueResults.clear();
        } else {
			Logger.error(TAG, "clear queue failed, error=" + error + ", context="
					+ context.Value);
			if (!handleError(error)) {
				notifyError(1008);
			}
        }
        success = (error == 0) ? true : false;
		return success;
	}

	/**
	 * Converts an "H:MM:SS" string to milliseconds, dropping everything from the first dot.
	 * Example: "1:02:03.500" gives 3600000 + 120000 + 3000 = 3723000. Null gives 0, and a
	 * non-numeric part stops the sum where it fails, so "NOT_IMPLEMENTED" gives 0.
	 */
	private long parseTimeToMillis(final String raw) {
		long result = 0L;
		String withoutMs = null;
		if (raw != null) {
			final int pos = raw.indexOf('.');
			withoutMs = (pos != -1) ? raw.substring(0, pos) : raw;
			final String[] split = withoutMs.split(":");
			try {
				result = Integer.parseInt(split[0]) * 3600000L;
				result += Integer.parseInt(split[1]) * 60000L;
				result += Integer.parseInt(split[2]) * 1000L;
			} catch (final NumberFormatException e) {
				/*
				 * silently discard exception, will occur for TrackDurations like
				 * "NOT_IMPLEMENTED"
				 */
			}
		}
		return result;
	}

	/**
	 * Returns 0 unless strMetadata is "DmrChangedStatus" in any case; it then reads DmrPropStatus
	 * from the main context and maps the known status strings to codes. ERROR_OCCURRED is matched
	 * ignoring case and the DTCP strings exactly; anything else, null included, gives 0.
	 */
	private int checkErrorState(final String strMetadata) {
		int nRet = 0;
		if ("DmrChangedStatus".equalsIgnoreCase(strMetadata)) {

			final tm_string_class_j strVal = new tm_string_class_j("");
			tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(context.Value, "DmrPropStatus", 0,
					0, strVal);
			final String strValue = strVal.Value;

			Logger.debug(TAG, "checkErrorState: " + strValue);
			if (strValue != null) {
				if (strValue.equalsIgnoreCase("ERROR_OCCURRED")) {
					nRet = 1001;
				} else if (strValue.equals("ERROR_DTCP_HDMI_CONNECTED")) {
					nRet = 0x4003;
				} else if (strValue.equals("ERROR_DTCP_WIFI_P2P_CONNECTED")) {
					nRet = 0x4002;
				} else if (strValue.equals("ERROR_DTCP_WIFI_UNSECURE")) {
					nRet = 0x4001;
				} else if (strValue.equals("ERROR_DTCP_WRONG_ANDROID_VERSION")) {
					nRet = 0x4004;
				}
			}
		}
		return nRet;
	}

	/**
	 * Returns -1 unless the metadata is a volume change notice; then it reads the volume through
	 * getVolume, which returns 0 and notifies an error when the read fails.
	 */
	private int checkVolumeState(final String strMetadata) {
		int nRet = -1;
		if ("DmrChangedVolume".equalsIgnoreCase(strMetadata)) {
			nRet = getVolume();
		}
		Logger.verbose(TAG, "checkVolumeState() " + nRet);
		return nRet;
	}

	/**
	 * For a mute change notice, it reads the mute flag through isPlaying: 1 means muted and 0
	 * means unmuted or unreadable; -1 means no such notice.
	 */
	private int checkMuteState(final String strMetadata) {
		int nRet = -1;
		if ("DmrChangedMute".equalsIgnoreCase(strMetadata)) {
			if (isPlaying()) {
				nRet = 1;
			} else {
				nRet = 0;
			}
		}
		Logger.verbose(TAG, "checkMuteState() " + nRet);
		return nRet;
	}

	/**
	 * Adds listener unless the same instance is already registered. The comparison is by identity,
	 * and a null listener can be added, which the notify methods then skip.
	 */
	@Override
	public final void setListener(final RendererEventListener listener) {

		Logger.info(TAG, "registerListener, this " + this + " listener " + listener);
		boolean contains = false;
		for (RendererEventListener element : listeners) {
			final RendererEventListener current = element;
			if (current != null && current == listener) {
				contains = true;
			}
		}

		if (contains == false) {
			listeners.add(listener);
		}
	}

	/**
	 * Same as handleErrorCode with showError true.
	 */
	private boolean handleError(final int error) {
		return handleErrorCode(error, true);
	}

	/**
	 * Maps a native error code to a listener error and returns true when the code is known, or
	 * false so the caller can send its own fallback. Known codes are notified only when showError
	 * is true, and 701 is known but never notified. Example: 4 with showError true sends 1002 and
	 * returns true; 0 returns false without notifying.
	 */
	private boolean handleErrorCode(final int error, final boolean showError) {
		Logger.info(TAG, "handleError, error=" + error);
		boolean isError = true;
		switch (error) {
			case 1:
			case 2:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 13:
			case 14: {
				if (showError) {
					notifyError(1008);
				}
			}
				break;
			case 3:
			case 4:
			case 6:
			case 11: {
				if (showError) {
					notifyError(1002);
				}
			}
				break;
			case 5: {
				if (showError) {
					notifyError(1009);
				}
			}
				break;
			case 25: {
				if (showError) {
					notifyError(1006);
				}
			}
				break;
			case 51: {
				if (showError) {
					notifyError(16387);
				}
			}
				break;
			case 52: {
				if (showError) {
					notifyError(16386);
				}
			}
				break;
			case 53:
			case 16385: {
				if (showError) {
					notifyError(16385);
				}
			}
				break;
			case 54: {
				if (showError) {
					notifyError(16388);
				}
			}
				break;
			case 701:
				break;
			default: {
				isError = false;
			}
				break;
		}
		Logger.info(TAG, "handleError, returning " + isError);
		return isError;
	}

	/**
	 * Sends the error code together with the current bookmark to each non-null listener through
	 * onItemChanged.
	 */
	private void notifyError(final int error) {
		Logger.info(TAG, "notifyError, this " + this + " error = " + error + " mListeners.size() "
				+ listeners.size());
		for (int i = 0; i < listeners.size(); i++) {
			final RendererEventListener current = listeners.get(i);
			if (current != null) {
				Logger.info(TAG, "notifyError, listener = " + current);
				current.onItemChanged(bookmark, error);
			}
		}
	}

	/**
	 * num carries the volume or mute value for VOLUME_CHANGED and MUTE_CHANGED, and it is 0 for
	 * every other state sent from this class.
	 */
	private final void notifyPlaybackState(final PlaybackState state, final int num, final int trackCount) {
		for (int i = 0; i < listeners.size(); i++) {
			final RendererEventListener current = listeners.get(i);
			if (current != null) {
				current.onPlaybackStateChanged(bookmark, context.Value, state, num, trackCount);
			}
		}
	}

	/**
	 * num is passed through unchanged; for PLAYING and ITEM_UPDATED it holds the play index, and
	 * trackCount holds the remaining count.
	 */
	private final void notifyQueueState(final TWBBRendererQueueState state, final int num, final int trackCount) {
		for (int i = 0; i < listeners.size(); i++) {
			final RendererEventListener current = listeners.get(i);
			final int floatTimeSeconds = num;
			if (current != null) {
				current.onQueueStateChanged(bookmark, context.Value, state, floatTimeSeconds, trackCount);
			}
		}
	}

	/**
	 * Does not seek within an item; it moves the queue to entry position through goIndexInternal.
	 */
	@Override
	public boolean seekTo(long position) {
		return goIndexInternal(position, context);
	}

	/**
	 * The long index is narrowed to int for the native call. The result is whatever castBoolReturn
	 * makes of the native code, and an exception gives false.
	 */
	private boolean goIndexInternal(long index, tm_int32_class_j context) {
		Logger.debug(TAG, "GoIndex " + index + ", context=" + context.Value);
		boolean success = false;
		try {
			int error = tm_dmr_cp_j.tm_queue_go_index_jni(context.Value, (int) index);
			success = tm_nmc_common_j.castBoolReturn(error);
			Logger.debug(TAG, "tm_queue_go_index_jni(" + index + ") OK=" + success);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Sends the DMRActivate command and returns its reply; a non-zero error gives "" and an
	 * exception gives null, so callers must handle both.
	 */
	@Override
	public String getCurrentUrl() {
		String bookmark = null;
		final tm_string_class_j strReturn = new tm_string_class_j("");
		try {
			final int error = tm_dmr_cp_j.tm_dmrcp_ioctl_jni(context.Value,
					"DMRActivate", 0, strReturn);
			if (error != 0) {
				Logger.debug(TAG, "Renderer does not support any kind of activation.");
				bookmark = "";
			} else {
				bookmark = strReturn.Value;
			}
		} catch (Exception ex) {
			Logger.warn(TAG, "Renderer activation call failed");
		}
		return bookmark;
	}

	/**
	 * Sends the slideshow delay to the renderer through the DMRSetSlideshowDelay command and
	 * reports the converted native result, with false on an exception.
	 */
	@Override
	public boolean selectTrack(final int slideShowInterval) {
		boolean result = false;
		Logger.debug(TAG, "setSlideShowInterval " + slideShowInterval);
		final tm_string_class_j strReturn = new tm_string_class_j("");
		try {
			final int error = tm_dmr_cp_j.tm_dmrcp_ioctl_jni(context.Value,
					"DMRSetSlideshowDelay " + slideShowInterval, 0, strReturn);
			result = tm_nmc_common_j.castBoolReturn(error);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Static counterpart that needs no instance: it sends the delay with a trailing " global" on
	 * the fixed context 65536, apart from any renderer's bookmark.
	 */
	public static boolean setGlobalSlideShowInterval(final int slideShowInterval) {
		boolean result = false;
		Logger.debug(TAG, "setGlobalSlideShowInterval " + slideShowInterval);
		final tm_string_class_j strReturn = new tm_string_class_j("");
		try {
			final int error = tm_dmr_cp_j.tm_dmrcp_ioctl_jni(65536, // global context
					"DMRSetSlideshowDelay " + slideShowInterval + " global", 0, strReturn);
			result = tm_nmc_common_j.castBoolReturn(error);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Returns the slideshow delay read back from the renderer. The command's error code is
	 * ignored, and a null, empty or non-numeric reply makes parseInt throw, so the method returns
	 * 0.
	 */
	@Override
	public int getDuration() {
		int delay = 0;
		final tm_string_class_j strReturn = new tm_string_class_j("");
		try {
			tm_dmr_cp_j.tm_dmrcp_ioctl_jni(context.Value, "DMRGetSlideshowDelay", 0, strReturn);
		} catch (Exception e) {
			// ignore
		}
		try {
			delay = Integer.parseInt(strReturn.Value);
		} catch (NumberFormatException e) {
			// delay stays 0
			Logger.warn(TAG, "getSlideShowInterval() NumberFormatException");
		}
		return delay;
	}

	/**
	 * Reads the metadata of the item the renderer is playing without touching the main context. It
	 * creates a temporary context, points it at bookmark, asks for the play index and moves the
	 * temporary context there before building the map. The temporary context is deleted on every
	 * path after its creation, and any failed step returns null.
	 */
	@Override
	public HashMap<String, String> getMetadata() {

		HashMap<String, String> metaData = null;

		final tm_int32_class_j newContext = new tm_int32_class_j(0);
		final int errorCreate = tm_dmr_cp_j.tm_dmrcp_create_context_jni(newContext);
		if (errorCreate != 0) {
			Logger.error(TAG, "getPlayingBookmark create context failed");
		} else {
			final int errorBookmark = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(newContext.Value, bookmark);
			if (errorBookmark != 0) {
				Logger.error(TAG, "getPlayingBookmark() set renderer bookmark failed, error=" + errorBookmark
						+ ", context=" + newContext.Value);
				tm_dmr_cp_j.tm_dmrcp_delete_context_jni(newContext.Value);
			} else {
				final tm_int32_class_j playIndex = new tm_int32_class_j(0);
				final tm_int32_class_j queueCount = new tm_int32_class_j(0);
				final int errorGetIndex = tm_dmr_cp_j.tm_queue_get_playindex_jni(newContext.Value, playIndex, queueCount);
				if (errorGetIndex != 0) {
					Logger.error(TAG, "getPlayingBookmark() get playing index, error=" + errorGetIndex
							+ ", context=" + newContext.Value);
					tm_dmr_cp_j.tm_dmrcp_delete_context_jni(newContext.Value);
				} else {
					final int errorGoIndex = tm_dmr_cp_j.tm_queue_go_index_jni(newContext.Value, playIndex.Value);
					if (errorGoIndex != 0) {
						Logger.error(TAG, "getPlayingBookmark() go index, error=" + errorGoIndex
								+ ", context=" + newContext.Value);
						tm_dmr_cp_j.tm_dmrcp_delete_context_jni(newContext.Value);
					} else {
						metaData = buildMetadataMap(newContext);
						tm_dmr_cp_j.tm_dmrcp_delete_context_jni(newContext.Value);
					}
				}
			}
		}
		return metaData;
	}
	
	/**
	 * Extracts a fixed set of fields from the context's current queue entry into a map keyed by
	 * the Metadata enum's values; the results of the individual extraction calls are not checked.
	 * Returns null only for a null context.
	 */
	private static HashMap<String, String> buildMetadataMap(final tm_int32_class_j context ) {

		HashMap<String, String> metaData = null;
		if (context == null) {
			// keep return value null
		} else {

			final tm_string_class_j strMetadataTitle = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "Title", 0, strMetadataTitle);
			final tm_string_class_j strMetadataArtist = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "Artist", 0, strMetadataArtist);
			final tm_string_class_j strMetadataAlbum = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "Album", 0, strMetadataAlbum);
			final tm_string_class_j strMetadataObjType = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "ObjectType", 0, strMetadataObjType);
			final tm_string_class_j strMetadataObjClass = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "ObjectClass", 0, strMetadataObjClass);
			final tm_string_class_j strMetadataDate = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "Date", 0, strMetadataDate);
			final tm_string_class_j strMetadataResProtocolInfo = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "Resource@ProtocolInfo", 0, strMetadataResProtocolInfo);
			final tm_string_class_j strMetadataResSize = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "Resource@Size", 0, strMetadataResSize);
			final tm_string_class_j strMetadataResDuration = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "Resource@Duration", 0, strMetadataResDuration);
			final tm_string_class_j strMetadataResUri = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "Resource@URI", 0, strMetadataResUri);
			final tm_string_class_j strMetadataResMimeType = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "Resource@MIMEType", 0, strMetadataResMimeType);
			final tm_string_class_j strMetadataResMeiaType = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "Resource@MediaType", 0, strMetadataResMeiaType);
			final tm_string_class_j strMetadataAlbumArtUri = new tm_string_class_j("");
			tm_dmr_cp_j.tm_queue_extract_metadata_jni(context.Value, "AlbumArtURI", 0, strMetadataAlbumArtUri);
			final tm_string_class_j strMetadataBookMark = new tm_string_class_j("");
			// Uses selector 0 here, unlike the 0x2000 used when queueing; the bookmark is
			// unescaped like the others read back in this class.
			tm_dmr_cp_j.tm_queue_get_bookmark_jni(context.Value, 0, strMetadataBookMark);
			metaData = new HashMap<String, String>();
			// HashMap accepts null values, so a null field is stored as null; if a
			// NullPointerException does occur, the entries put before it remain in the map.
			try {
				metaData.put(com.pv.twonkysdk.Enums.Metadata.TITLE.getTwonkyValue(), strMetadataTitle.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.ARTIST.getTwonkyValue(), strMetadataArtist.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.ALBUM.getTwonkyValue(), strMetadataAlbum.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.OBJECTTYPE.getTwonkyValue(), strMetadataObjType.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.OBJECTCLASS.getTwonkyValue(), strMetadataObjClass.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.DATE.getTwonkyValue(), strMetadataDate.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.RESOURCE_PROTOCOLINFO.getTwonkyValue(), strMetadataResProtocolInfo.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.RESOURCE_SIZE.getTwonkyValue(), strMetadataResSize.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.RESOURCE_DURATION.getTwonkyValue(), strMetadataResDuration.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.RESOURCE_URI.getTwonkyValue(), strMetadataResUri.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.RESOURCE_MIMETYPE.getTwonkyValue(), strMetadataResMimeType.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.RESOURCE_MEDIATYPE.getTwonkyValue(), strMetadataResMeiaType.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.ALBUMARTURI.getTwonkyValue(), strMetadataAlbumArtUri.Value);
				metaData.put(com.pv.twonkysdk.Enums.Metadata.BOOKMARK.getTwonkyValue(), unescapeXml(strMetadataBookMark.Value));
			} catch (final NullPointerException e) {
				/* silently do not write invalid values.. */

			}
		}
		return metaData;
	}

	/**
	 * Returns the seek capability value the renderer reports; the native error code is not
	 * checked, and an exception gives 0.
	 */
	@Override
	public int getCurrentPosition() {
		final tm_int32_class_j outCapabilities = new tm_int32_class_j(0);
		try {
			tm_dmr_cp_j.tm_dmrcp_get_seek_capabilities_jni(context.Value, outCapabilities);
		} catch (Exception e) {
			outCapabilities.Value = 0;
		}
		return outCapabilities.Value;
	}

	/**
	 * Returns the renderer's mute flag, or false on failure; error 13 notifies 2004 and other
	 * unmapped codes notify 3001.
	 */
	@Override
	public final boolean isPlaying() {
		boolean nRet = false;
		final tm_boolean_class_j outMute = new tm_boolean_class_j(false);
		final int error = tm_dmr_cp_j.tm_dmrcp_get_mute_jni(context.Value, outMute);
		if (error == 0) {
			nRet = outMute.Value;
		} else {
			Logger.error(TAG, "isMuted failed, error=" + error + ", context="
					+ context.Value);
			if (error == 13) {
				notifyError(2004);
			} else if (!handleError(error)) {
				notifyError(3001);
			}
		}
		return nRet;
	}

	/**
	 * Sets the renderer's mute flag. Error 13 and unmapped codes both notify 3002, mapped codes
	 * are reported through handleError, and exceptions notify 1008.
	 */
	@Override
	public final void setMuted(final boolean bMute) {
		Logger.debug(TAG, "setMute - isMuted: " + bMute);
		int nError = 0;
		try {
			nError = tm_dmr_cp_j.tm_dmrcp_set_mute_jni(context.Value, bMute);
			if (nError != 0) {
				Logger.error(TAG, "setMute failed, error=" + nError + ", context="
						+ context.Value);
				if (nError == 13) {
					notifyError(3002);
				} else if (!handleError(nError)) {
					notifyError(3002);
				}
			}
		} catch (Exception ex) {
			Logger.error(TAG, "setMute failed with exception");
			notifyError(1008);
		}
	}

	/**
	 * &amp; is replaced last so only one level of escaping is undone: "&amp;lt;" becomes "&lt;",
	 * not "<". Null and strings without '&' come back unchanged.
	 */
	public static String unescapeXml(String strString) {
		if (strString != null && strString.contains("&")) {
			strString = strString.replace("&quot;", "\"")
					.replace("&apos;", "'")
					.replace("&gt;", ">")
					.replace("&lt;", "<")
					.replace("&amp;", "&");
		}
		return strString;

	}

	/**
	 * Starts playback with errors shown and uses timeout as the seek position passed to
	 * playContext; 0 or less lets a saved position apply.
	 */
	@Override
	public void setTimeout(long timeout) {
		play4(timeout, true);
	}

	/**
	 * Sets the native play mode to flag, with 3006 for error 13 and for unmapped codes. setSource
	 * pairs it with getMinVolume to carry the play mode over to a new renderer.
	 */
	@Override
	public final void setVolumeStep(final int flag) {
		Logger.debug(TAG, "setPlayMode - flag:" + flag);

		int nError = 0;
		try {
			nError = tm_dmr_cp_j.tm_dmrcp_set_playmode_jni(context.Value, flag);
			if (nError != 0) {
				Logger.error(TAG, "setPlayMode failed, error=" + nError + ", context="
						+ context.Value);
				if (nError == 13) {
					notifyError(3006);
				} else if (!handleError(nError)) {
					notifyError(3006);
				}
			}
		} catch (Exception ex) {
			Logger.error(TAG, "setPlayMode failed with exception");
			notifyError(1008);
		}
	}

	/**
	 * Returns the current native play mode, or 0 on failure, with 3005 for error 13 and for
	 * unmapped codes.
	 */
	@Override
	public final int getMinVolume() {
		int nRet = 0;

		final tm_int32_class_j outVolume = new tm_int32_class_j(0);

		final int error = tm_dmr_cp_j.tm_dmrcp_get_playmode_jni(context.Value, outVolume);
		if (error == 0) {
			nRet = outVolume.Value;
		} else {
			Logger.info(TAG, "getPlayMode failed, error=" + error + ", context="
					+ context.Value);
			if (error == 13) {
				notifyError(3005);
			} else if (!handleError(error)) {
				notifyError(3005);
			}
		}
		return nRet;
	}

	/**
	 * Calls the queue skip with 0x100000, which the log names skipNext, and returns the first
	 * output value; a failure returns -1 with 3007 as the fallback.
	 */
	@Override
	public int getCurrentTrack() {
		int currentTrack = -1;
		final tm_int32_class_j outTrackCount = new tm_int32_class_j(0);
		final tm_int32_class_j outCount = new tm_int32_class_j(0);
		final int error = tm_dmr_cp_j.tm_queue_skip_jni(context.Value,
				0x100000, outTrackCount, outCount);
		if (error == 0) {
			currentTrack = outTrackCount.Value;
		} else {
			Logger.info(TAG, "skipNext failed, error=" + error + ", context=" + context.Value);
			if (!handleError(error)) {
				notifyError(3007);
			}
		}
		return currentTrack;
	}

	/*
	 * try to go to previous track in renderer
	 */
	@Override
	public int getTrackCount() {
		// Works like getCurrentTrack but passes 0x200000, which the log names skipPrevious, and
		// returns the first output, or -1 on failure.
		int trackCount = -1;
		final tm_int32_class_j outTrackCount = new tm_int32_class_j(0);
		final tm_int32_class_j outCount = new tm_int32_class_j(0);
		final int error = tm_dmr_cp_j.tm_queue_skip_jni(context.Value,
				0x200000, outTrackCount, outCount);
		if (error == 0) {
			trackCount = outTrackCount.Value;
		} else {
			Logger.info(TAG, "skipPrevious failed, error=" + error + ", context="
					+ context.Value);
			if (!handleError(error)) {
				notifyError(3007);
			}
		}
		return trackCount;
	}

	/**
	 * Switches playback to another renderer. The same identifier does nothing and returns true.
	 * With an empty queue the switch happens locally. Otherwise the native follow-me call runs
	 * asynchronously: a start failure returns false, and the later result either reports 1011 or
	 * switches the bookmark and announces RENDERER_CHANGED.
	 */
	@Override
	public boolean setSource(final String bookmark) {
		boolean isSuccess = true;

		Logger.debug(TAG, "followMe() " + bookmark);

		// On the follow-me path the bookmark changes only inside this callback, so until it
		// reports success getName still returns the old renderer.
		tm_nmc_async_resultListenerInterface resultCallback = new tm_nmc_async_resultListenerInterface<Object>() {
			@Override
			public void resultCallback(final int requestId,
					final int nArg2, final Object data, final int error) {
				if (error != 0) {
					Logger.info(TAG, "followMe failed, error=" + error + ", context="
							+ context.Value);
					notifyError(1011);
				} else {
					setRendererBookmark(bookmark);
					notifyPlaybackState(PlaybackState.RENDERER_CHANGED, 0, 0);
				}
			}
		};

		// bookmark must be non-null, because equals is called on it directly.
		if (bookmark.equals(getName())) {
			Logger.debug(TAG, "followMe() already selected");
		} else if (getQueueItemCount() <= 0) {
			// The play mode is read from the old renderer before the bookmark changes and written
			// to the new one afterwards.
			final int volumeStep = getMinVolume();
			setRendererBookmark(bookmark);
			setVolumeStep(volumeStep);
			notifyPlaybackState(PlaybackState.RENDERER_CHANGED, 0, 0);
		} else {
			final tm_string_class_j outMessageId = null;
			final int error = tm_dmr_cp_j.tm_dmrcp_follow_me_async_jni(context.Value,
					bookmark, resultCallback, 0, outMessageId);
			if (error != 0) {
				Logger.info(TAG, "followMe failed, error=" + error + ", context="
						+ context.Value);
				if (!handleError(error)) {
					notifyError(1011);
				}
				isSuccess = false;
			}
		}
		return isSuccess;
	}

	// Get how many items are currently in the queue.
	public int getQueueItemCount() {
		// Returns the native queue size, or 0 when the query fails or throws.
		int itemCount = 0;
		Logger.debug(TAG, "getQueueItemCount()");
		final tm_int32_class_j outCount = new tm_int32_class_j(0);
		try {
			final int error = tm_dmr_cp_j.tm_queue_get_count_jni(context.Value, outCount);
			if (error == 0) {
				itemCount = outCount.Value;
			} else {
				Logger.debug(TAG, "getQueueItemCount() Error getting count from tm_queue = "
						+ error);
			}
		} catch (Exception ex) {
			// do not log
		}

		return itemCount;
	}
}
