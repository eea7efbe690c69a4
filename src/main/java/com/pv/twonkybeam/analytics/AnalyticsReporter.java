/*
 * Collects app usage analytics and sends them as Mixpanel events, gated by a feature-control state
 * that is fetched from a configured URL and cached in shared preferences. A singleton holds the
 * per-session state: launch time, last activity time, one pending playback event with its
 * parameters, and the highest playback position seen. Launch, playback and download details are
 * gathered on AsyncTask background threads into JSONObjects by the add*Parameters helpers, then
 * handed to reportEvent. reportEvent tracks only when AppFlags.analyticsAllowed and the
 * feature-control flag are both set. Playback is reported in two steps: reportPlaybackEvent stores
 * the parameters, and sendPlaybackEvent adds the viewed time and sends them.
 */
package com.pv.twonkybeam.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.RendererInfo;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.common.DurationFormatter;
import com.pv.utils.HttpUtils;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.AppFlags;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields are read and written both on the caller's thread and on AsyncTask background
 * threads; only the two static session lists are accessed under synchronized blocks.
 */
public class AnalyticsReporter {

	public static final String TAG = AnalyticsReporter.class.getSimpleName();
	/**
	 * Created lazily by getInstance and never replaced.
	 */
	private static AnalyticsReporter instance;

	private MixpanelAPI mixpanel = null;

	/**
	 * A value of -1 means unset: no launch has been reported since the last session event, or no
	 * activity has been recorded for the session.
	 */
	private long launchTime = -1;
	private long sessionEndTime = -1;
	/**
	 * Highest playback position seen, in milliseconds. It is reset to 0 when a playback is stored
	 * and after sending, so 0 means no progress has arrived.
	 */
	private long playbackPosition = -1;
	
	/**
	 * Parameters of the stored playback; they are only sent by sendPlaybackEvent, together with
	 * pendingEventName.
	 */
	private JSONObject playbackParams = null;
	/**
	 * Non-null while a playback event is waiting to be sent; reportPlaybackEvent ignores new
	 * requests until it is cleared.
	 */
	private String pendingEventName = null;
	
	private String featureControlUrl = null;
	/**
	 * The key locates the cached feature-control JSON across launches, so its text must stay
	 * stable. Its prefix comes from getClass() on a Class object, so it is the name of
	 * java.lang.Class rather than of this class.
	 */
	private static final String FEATURE_CONTROL_PREF_KEY = AnalyticsReporter.class.getClass().toString() + ".FeatureControlResponse";

	/**
	 * Written only by updateFeatureControlState and false until the first feature-control check
	 * finishes, so events tracked before then are dropped.
	 */
	private boolean reportingEnabled = false;
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized AnalyticsReporter getInstance() {
		if (instance == null) {
			instance = new AnalyticsReporter();
		}

		return instance;
	}

	/**
	 * Must run before any event can be tracked, because reportEvent skips tracking while mixpanel
	 * is null. An exception here is logged and leaves every later step unset, for example
	 * featureControlUrl stays null.
	 */
	public void initialize(Application app) {
		Logger.verbose(TAG, "initializeReporting");

		try {
			mixpanel = MixpanelAPI.getInstance(app.getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
			// Pushes any events still queued by the Mixpanel library before the new session
			// starts.
			mixpanel.flush();

			// Add current session count value to super properties.
			JSONObject superProperties = new JSONObject();
			// The count is raised once for each initialize call. Registering it as a super
			// property attaches it to every event tracked afterwards.
			long sessionCount = incrementLaunchCount();
			addIntegerParameter("Application launches", (int)sessionCount, superProperties);
			mixpanel.registerSuperProperties(superProperties);

			// Set the feature control url
			featureControlUrl = getFeatureControlUrl(app.getApplicationContext());

		} catch (Exception e) {
			Logger.error(TAG, "Error initializing reporting: " + e);
		}
	}
	
	/**
	 * Reads the stored count, adds one and commits synchronously before returning, so the first
	 * launch reads 0 and stores and returns 1.
	 */
	private long incrementLaunchCount() {
	    SharedPreferences prefs = TwonkyBeamApplication.getPreferences();
	    long count = prefs.getLong("TWBBAnalyticsNumberOfApplicationLaunches", 0);
	    ++count;
	    
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("TWBBAnalyticsNumberOfApplicationLaunches", count);
	    editor.commit();
	    
	    return count;
	}

	/**
	 * If initialize failed, mixpanel is null, and the resulting exception is caught and logged
	 * here.
	 */
	public void finalizeReporting() {
		Logger.verbose(TAG, "finalizeReporting");

		try {
			mixpanel.flush();
		} catch (Exception e) {
			Logger.error(TAG, "Error finalizing reporting: " + e);
		}
	}

	/**
	 * Acts only on the first call after a session report, because launchTime stays set until
	 * reportApplicationSessionEvent resets it to -1.
	 */
	public void reportApplicationLaunchEvent() {
		Logger.verbose(TAG, "reportApplicationLaunchEvent");

		if (launchTime == -1) {
			launchTime = System.currentTimeMillis();

			try {
				// Check if reporting has been enabled...
				checkReportingAvailability();

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							JSONObject parameters = new JSONObject();
							// Uses launchTime captured on the caller's thread, so the reported
							// hour and minute are those of the call, not of when the task runs.
							addLaunchParameters(parameters);

							final String event = "Application Launched";
							reportEvent(event, parameters);
						}

						catch (Exception e) {
							Logger.error(TAG, "Error reporting application launch" + e);
						}
						return null;
					}
				}.execute();
			}

			catch (Exception e) {
				Logger.error(TAG, "Error reporting application launch: " + e);
			}
		}
	}

	/**
	 * Records the last activity time, which addSessionParameters uses as the session end.
	 */
	public void touchSession() {
		Logger.verbose(TAG, "reportApplicationSessionEvent");
		sessionEndTime = System.currentTimeMillis();
	}
	
	/**
	 * Sends a summary of the session since the last launch report, using the duration and the
	 * device names gathered by readConnectedDevices.
	 */
	public void reportApplicationSessionEvent() {
		Logger.verbose(TAG, "reportApplicationSessionEvent");

		try {
			final JSONObject parameters = new JSONObject();
			// Must run before the reset below, because it reads launchTime and sessionEndTime.
			addSessionParameters(parameters);

			// Reset values
			launchTime = -1;
			sessionEndTime = -1;

			// Read all servers and renderers
			synchronized (sessionServers) {
				// Nothing clears these lists, and each device read appends to them. A device seen
				// on several reads is listed several times, and names carry over into later
				// sessions.
				if (sessionServers.size() > 0) {
					JSONArray array = new JSONArray(sessionServers);
					parameters.put("Servers available during session (list)", array);
				}
			}

			synchronized (sessionRenderers) {
				if (sessionRenderers.size() > 0) {
					JSONArray array = new JSONArray(sessionRenderers);
					parameters.put("Renderers available during session (list)", array);
				}
			}

			final String event = "Session Complete";
			reportEvent(event, parameters);
		}

		catch (Exception e) {
			Logger.error(TAG, "Error reporting application session: " + e);
		}
	}

	/**
	 * Builds the playback parameters in the background and stores them as pending; nothing is sent
	 * until sendPlaybackEvent. pendingEventName is set only when that task finishes, so the guard
	 * takes effect only from then on.
	 */
	public void reportPlaybackEvent(final BeamInfo beamInfo, final RendererInfo rendererInfo, Boolean startedAsBeam) {
		Logger.verbose(TAG, "reportPlaybackEvent");

		// Ignore consecutive requests
		if (pendingEventName == null) {
			try {
				final Boolean beaming = startedAsBeam;
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							JSONObject parameters = new JSONObject();
							// beaming is unboxed here. A null value throws inside the try, is
							// logged, and leaves nothing pending.
							String contentInteraction = beaming ? "Beaming" : "Playback";
							addStringParameter("Content interaction", contentInteraction, parameters);

							// A null beamInfo gives a null source. The string is then skipped, but
							// the source comparison below throws, and the failure is logged with
							// nothing stored.
							String contentSource = getContentSource(beamInfo);
							addStringParameter("Content source", contentSource, parameters);

							addPlaybackParameters(beamInfo, parameters);
							addRendererParameters(rendererInfo, parameters);

							// Server details are looked up through the item's bookmark, and only
							// for sources that came from a media server or local storage.
							if (contentSource.equalsIgnoreCase("Server")|| contentSource.equalsIgnoreCase("Local")) {
								final String bookmark = beamInfo.getBookmark();
								addServerParameters(bookmark, parameters);
							}

							// These three assignments come last, so a failure in any step above
							// leaves the previous pending state untouched.
							playbackParams = parameters;
							pendingEventName = "Content Played";
							playbackPosition = 0;
						}

						catch (Exception e) {
							Logger.error(TAG, "Error in reporting playback event AsyncTask: " + e);
						}
						return null;
					}
				}.execute();
			}

			catch (Exception e) {
				Logger.error(TAG, "Error reporting playback event: " + e);
			}
		}
	}

	/**
	 * Only a larger position replaces the stored one, so seeking backwards never lowers the
	 * reported viewed time.
	 */
	public void updatePlaybackPosition(long position) {
		Logger.verbose(TAG, "updatePlaybackPosition: " + position);

		// Only the maximum playback position attained is tracked.
		if (position > playbackPosition) {
			playbackPosition = position;
		}
	}

	/**
	 * Adds viewed-time and viewed-percentage fields to the pending playback, sends it, then clears
	 * the pending state whether the event was sent or dropped.
	 */
	public void sendPlaybackEvent() {
		Logger.verbose(TAG, "sendPlaybackEvent");

		try {
			if (pendingEventName != null && playbackParams != null) {
				
				// Don't report if no playback at all has been registered
				final String contentType = playbackParams.optString("Content type");
				// A position of 0 means no update arrived since the playback was stored. Images
				// have no progress, so they are sent regardless. If the condition fails the event
				// is dropped. optString returns an empty string when "Content type" is absent,
				// which happens for object types other than video, audio and image.
				if (playbackPosition != 0 || contentType.equalsIgnoreCase("image")) {
					// Round the number of seconds.
					int seconds = (int) ((playbackPosition / 1000.0) + 0.5);
					
					// The stored type is always lowercase, so this case-sensitive test matches the
					// same items as the check above. Images always report 0 seconds.
					if (contentType.equals("image")) {
						seconds = 0;
					}
					// Example: a position of 125400 ms gives 125.4 + 0.5 = 125.9, truncated to 125
					// seconds, then 2 minutes and 0 hours by integer division.
					addIntegerParameter("Total Viewed time (sec)", seconds, playbackParams);
					
					final int minutes = seconds / 60;
					addIntegerParameter("Total Viewed time (min)", minutes, playbackParams);
					final int hours = minutes / 60;
					addIntegerParameter("Total Viewed time (hour)", hours, playbackParams);

					Object value;
					try {
						// org.json get throws when the key is absent. The length is stored only
						// when it is positive, so an absent key means the duration was unknown.
						value = playbackParams.get("Content length (sec)");
					}

					catch (JSONException e) {
						value = null;
					}

					if (value != null && value instanceof Integer) {
						final Integer totalLength = (Integer) value;
						
						// Integer division: 125 seconds of a 250-second item gives 50. Watching
						// 300 seconds of it gives 120, which is clamped to 100 and logged.
						final int viewedPercentage = (totalLength == 0) ? -1 : seconds * 100 / totalLength;
						
						// Clamp the percentage to the range 0..100.
						final int filteredPercentage = (viewedPercentage > 100) ? 100 
								: (viewedPercentage < 0) ? 0 : viewedPercentage;

						if (viewedPercentage > 100) {
							Logger.error(TAG, "Viewed percentage > 100: " + viewedPercentage);
						} else if (viewedPercentage < 0) {
							Logger.error(TAG, "Viewed percentage < 0: " + viewedPercentage);
						}

						if (filteredPercentage >= 0) {
							addIntegerParameter("Viewed precentage (%)", filteredPercentage, playbackParams);
						}
					}

					reportEvent(pendingEventName, playbackParams);
				}
				// Cleared even when the event was dropped, so the next reportPlaybackEvent is
				// accepted.
				pendingEventName = null;
				playbackParams = null;
				playbackPosition = 0;
			}
		} catch (Exception e) {
			Logger.error(TAG, "Error sending playback event: " + e);
		}
	}

	/**
	 * Unlike playback, a download is sent immediately from the background task, and its source is
	 * always reported as Server. A null bookmark throws there, and the failure is logged.
	 */
	public void reportDownloadEvent(final ListItem item) {
		Logger.verbose(TAG, "reportDownloadEvent");

		try {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						JSONObject parameters = new JSONObject();
						addContentParameters(item, parameters);
						addServerParameters(item.getBookmark().toString(), parameters);

						final String event = "Downloaded Content";
						reportEvent(event, parameters);
					}

					catch (Exception e) {
						Logger.error(TAG, "Error reporting download event AsyncTask: " + e);
					}
					return null;
				}
			}.execute();
		}

		catch (Exception e) {
			Logger.error(TAG, "Error reporting download event: " + e);
		}
	}

	/**
	 * Events with an empty name or null parameters are dropped silently. The verbose log comes
	 * before the enabled check, so events that reporting blocks still appear in the log.
	 */
	private void reportEvent(String event, JSONObject parameters) {
		if (!TextUtils.isEmpty(event) && parameters != null) {
			Logger.verbose(TAG, "reportEvent: EVENT = " + event + ", PARAMETERS = " + parameters.toString());

			if (isReportingEnabled()&& mixpanel != null) {
				mixpanel.track(event, parameters);
			}
		}
	}
	
	private boolean isReportingEnabled() {
		return AppFlags.analyticsAllowed && reportingEnabled;
	}

	private String getContentSource(BeamInfo beamInfo) {
		if (beamInfo == null) {
			return null;
		}

		Logger.verbose(TAG, "getContentSource");

		String uriString = beamInfo.getUrl();
		String initUriString = beamInfo.getInitiatorUrl();

		if (!TextUtils.isEmpty(initUriString) && initUriString.contains("unext"))
			return "U-Next";
		else if (!TextUtils.isEmpty(uriString) && uriString.indexOf("http") == 0)
			return uriString.contains("unext") ? "U-Next" : "Web";
		else if (beamInfo.isDownloadItem())
			return "Local";
		else
			return beamInfo.getResourceUri().contains("127.0.0.1")? "Local": "Server";
	}

	/**
	 * Takes the hour and minute from launchTime rather than from the current clock.
	 */
	private void addLaunchParameters(JSONObject parameters) {
		if (parameters != null) {
			Logger.verbose(TAG, "addLaunchParameters");

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(launchTime);

			addIntegerParameter("Local time of day (hour)", calendar.get(Calendar.HOUR_OF_DAY), parameters);
			addIntegerParameter("Local time of day (min)", calendar.get(Calendar.MINUTE), parameters);
		}
	}

	/**
	 * Example: a session of 3751.4 seconds rounds to 3751, which gives 62 minutes and 1 hour. Each
	 * unit is the whole duration truncated, not a remainder.
	 */
	private void addSessionParameters(JSONObject parameters) {
		if (parameters != null) {
			Logger.verbose(TAG, "addSessionParameters");

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(launchTime);
			addIntegerParameter("Last session local time of day (hour)", calendar.get(Calendar.HOUR_OF_DAY), parameters);
			addIntegerParameter("Last session local time of day (min)", calendar.get(Calendar.MINUTE), parameters);
			
			// If no end time was recorded, use the current time.
			if (sessionEndTime == -1) {
				sessionEndTime = System.currentTimeMillis();
			}
			double endSeconds = (double) (sessionEndTime - launchTime) / 1000.0;

			// Round the number of seconds.
			int seconds = (int) ((endSeconds) + 0.5);

			final int minutes = seconds / 60;
			final int hours = minutes / 60;

			addIntegerParameter("Last session total duration (hour)", hours, parameters);
			addIntegerParameter("Last session total duration (min)", minutes, parameters);
			addIntegerParameter("Last session total duration (sec)", seconds, parameters);
		}
	}

	/**
	 * BeamInfo times are in milliseconds and are truncated to seconds. Example: a seek of 90000 ms
	 * into a 600000 ms item gives 90 and 600, so the starting position is 15%. A zero duration
	 * gives -1, and the percentage is left out.
	 */
	private void addPlaybackParameters(BeamInfo beamInfo, JSONObject parameters) {
		if (beamInfo != null && parameters != null) {
			Logger.verbose(TAG, "addContentParametersForPlayback");

			Calendar calendar = Calendar.getInstance();
			addIntegerParameter("Local time of day (hour)", calendar.get(Calendar.HOUR_OF_DAY), parameters);
			addIntegerParameter("Local time of day (min)", calendar.get(Calendar.MINUTE), parameters);

			long duration = beamInfo.getDuration();
			duration = duration / 1000;

			if (duration > 0) {
				addIntegerParameter("Content length (sec)", (int) duration, parameters);
			}

			long seekPosition = beamInfo.getSeekPos();
			seekPosition = seekPosition / 1000;
			addIntegerParameter("Starting position (sec)", (int) seekPosition, parameters);

			final long positionInPercentage = (duration == 0) ? -1 : seekPosition * 100 / duration;
			if (positionInPercentage >= 0) {
				addIntegerParameter("Starting position (%)", (int) positionInPercentage, parameters);
			}

			// Content type is set only for video, audio and image; any other type leaves the key
			// absent.
			final Enums.ObjectType type = beamInfo.getObjectClass().getObjectType();

			if (type.equals(Enums.ObjectType.VIDEO)) {
				addStringParameter("Content type", "video", parameters);
			} else if (type.equals(Enums.ObjectType.AUDIO)) {
				addStringParameter("Content type", "audio", parameters);
			} else if (type.equals(Enums.ObjectType.IMAGE)) {
				addStringParameter("Content type", "image", parameters);
			}

			final String iniatorMime = beamInfo.getMime();

			boolean dtcp = false;
			// Lowercasing with Locale.US keeps the match independent of the device locale. When
			// both substrings are present, the first DRM label below wins.
			if (!TextUtils.isEmpty(iniatorMime) && iniatorMime.toLowerCase(Locale.US).contains("application/x-dtcp1")) {
				dtcp = true;
			}

			boolean playReady = false;
			if (!TextUtils.isEmpty(iniatorMime) && iniatorMime.toLowerCase(Locale.US).contains("x-pv/playready.initiator")) {
				playReady = true;
			}

			if (dtcp) {
				addStringParameter("DRM Type", "DTCP", parameters);
			} else if (playReady) {
				addStringParameter("DRM Type", "PlayReady", parameters);
			} else {
				addStringParameter("DRM Type", "None", parameters);
			}

			if (beamInfo.isDownloadItem()) {
				addStringParameter("Downloaded content?", "true", parameters);
			} else {
				addStringParameter("Downloaded content?", "false", parameters);
			}
		}
	}

	/**
	 * Mirrors addPlaybackParameters but reads from list-item metadata. The duration text is parsed
	 * into seconds by DurationFormatter, and types other than video, audio and image are reported
	 * as unknown instead of being left out.
	 */
	private void addContentParameters(ListItem item, JSONObject parameters) {
		if (item != null && parameters != null) {
			Logger.verbose(TAG, "addContentParameters");

			Calendar calendar = Calendar.getInstance();
			addIntegerParameter("Local time of day (hour)", calendar.get(Calendar.HOUR_OF_DAY), parameters);
			addIntegerParameter("Local time of day (min)", calendar.get(Calendar.MINUTE), parameters);

			addStringParameter("Content source", "Server", parameters);

			final String durationValue = item.getProperty(Enums.Metadata.RESOURCE_DURATION);
			if (!TextUtils.isEmpty(durationValue)) {
				long duration = DurationFormatter.parseDuration(durationValue, TimeUnit.SECONDS);
				if (duration > 0) {
					addIntegerParameter("Content length (sec)", (int) duration, parameters);
				}
			}

			final String type = item.getObjectType().name();

			// The enum constant's name is compared ignoring case, so VIDEO matches "video".
			if (type.equalsIgnoreCase("video")) {
				addStringParameter("Content type", "video", parameters);
			} else if (type.equalsIgnoreCase("audio")) {
				addStringParameter("Content type", "audio", parameters);
			} else if (type.equalsIgnoreCase("image")) {
				addStringParameter("Content type", "image", parameters);
			} else {
				addStringParameter("Content type", "unknown", parameters);
			}

			final String mime = item.getProperty(Enums.Metadata.RESOURCE_MIMETYPE);

			boolean dtcp = false;
			if (!TextUtils.isEmpty(mime) && mime.toLowerCase(Locale.US).contains("application/x-dtcp1")) {
				dtcp = true;
			}

			boolean playReady = false;
			if (!TextUtils.isEmpty(mime) && mime.toLowerCase(Locale.US).contains("x-pv/playready.initiator")) {
				playReady = true;
			}

			if (dtcp) {
				addStringParameter("DRM Type", "DTCP", parameters);
			} else if (playReady) {
				addStringParameter("DRM Type", "PlayReady", parameters);
			} else {
				addStringParameter("DRM Type", "None", parameters);
			}
		}
	}

	/**
	 * String concatenation turns a null model name into "null (LOCAL) " for local devices. Null
	 * manufacturer and version values are skipped by addStringParameter.
	 */
	private void addRendererParameters(RendererInfo rendererInfo, JSONObject parameters) {
		if (rendererInfo != null && parameters != null) {
			Logger.verbose(TAG, "addRendererParameters");

			String modelName = rendererInfo.getModelName();

			String value = rendererInfo.isLocalDevice() ? modelName + " (LOCAL) " : modelName;
			addStringParameter("Renderer model name", value, parameters);
			addStringParameter("Renderer manufacturer", rendererInfo.getManufacturer(), parameters);
			addStringParameter("Renderer version", rendererInfo.getModelNumber(), parameters);
		}
	}

	/**
	 * Opens a tm_dms_cp_j context, moves to the bookmarked server and reads four metadata values,
	 * each with a 1024 limit. Each value is added only when its call returns 0. The context is
	 * deleted whenever creation succeeded, even if the bookmark step failed.
	 */
	private void addServerParameters(String bookmark, JSONObject parameters) {
		if (!TextUtils.isEmpty(bookmark) && parameters != null) {
			Logger.verbose(TAG, "addServerParameters");

			tm_int32_class_j threadContext = new tm_int32_class_j(0);
			tm_int32_class_j retcode = new tm_int32_class_j(-1);

			retcode.Value = tm_dms_cp_j.tm_dmscp_create_context_jni(threadContext);
			if (retcode.Value == 0) {
				retcode.Value = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(threadContext.Value, bookmark);
				if (retcode.Value == 0) {
					boolean local = false;

					tm_string_class_j valueStr = new tm_string_class_j("");
					// isLocalDevice is read before modelName because the reported name depends on
					// it.
					retcode.Value = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(threadContext.Value, "isLocalDevice", 0, 1024, valueStr);
					if (retcode.Value == 0) {
						local = valueStr.Value.equalsIgnoreCase("true");
					}

					valueStr = new tm_string_class_j("");
					retcode.Value = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(threadContext.Value, "modelName", 0, 1024, valueStr);
					if (retcode.Value == 0) {
						String modelName = valueStr.Value;

						String value = local ? modelName + " (LOCAL) " : modelName;
						addStringParameter("Server model name", value, parameters);
					}

					valueStr = new tm_string_class_j("");
					retcode.Value = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(threadContext.Value, "manufacturer", 0, 1024, valueStr);
					if (retcode.Value == 0) {
						addStringParameter("Server manufacturer", valueStr.Value, parameters);
					}

					valueStr = new tm_string_class_j("");
					retcode.Value = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(threadContext.Value, "modelNumber", 0, 1024, valueStr);
					if (retcode.Value == 0) {
						addStringParameter("Server version", valueStr.Value, parameters);
					}
				}

				tm_dms_cp_j.tm_dmscp_delete_context_jni(threadContext.Value);
			}
		}
	}

	/**
	 * Returns null when the context cannot be created or the count cannot be read; the context is
	 * deleted in both cases. If an index cannot be selected, the loop stops and the names gathered
	 * so far are returned.
	 */
	private static List<String> getConnectedServerNames() {
		List<String> nameList = new ArrayList<String>();
		tm_int32_class_j threadContext = new tm_int32_class_j(0);
		tm_int32_class_j retcode = new tm_int32_class_j(-1);
		tm_int32_class_j count = new tm_int32_class_j(0);

		retcode.Value = tm_dms_cp_j.tm_dmscp_create_context_jni(threadContext);
		if (retcode.Value != 0) {
			tm_dms_cp_j.tm_dmscp_delete_context_jni(threadContext.Value);
			return null;
		}

		// Get number of known servers
		retcode.Value = tm_dms_cp_j.tm_dmscp_get_count_jni(threadContext.Value, count);
		if (retcode.Value != 0) {
			tm_dms_cp_j.tm_dmscp_delete_context_jni(threadContext.Value);
			return null;
		}

		for (int i = 0; i < count.Value; i++) {
			retcode.Value = tm_dms_cp_j.tm_dmscp_go_index_jni(threadContext.Value, i);
			if (retcode.Value == 0) {
				boolean isLocalDevice = false;

				tm_string_class_j metadataValue = new tm_string_class_j("");
				retcode.Value = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(threadContext.Value, "isLocalDevice", 0, 1024, metadataValue);
				if (retcode.Value == 0) {
					isLocalDevice = metadataValue.Value.equalsIgnoreCase("true");
				}

				metadataValue = new tm_string_class_j("");
				retcode.Value = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(threadContext.Value, "modelName", 0, 1024, metadataValue);
				if (retcode.Value == 0) {
					String modelName = metadataValue.Value;
					modelName = isLocalDevice ? modelName + " (LOCAL) " : modelName;
					nameList.add(modelName);
				}
			} else {
				break;
			}
		}

		tm_dms_cp_j.tm_dmscp_delete_context_jni(threadContext.Value);
		return nameList;
	}

	/**
	 * Same walk as getConnectedServerNames over renderers, except that a failed context creation
	 * returns null without calling delete.
	 */
	private static List<String> getConnectedRendererNames() {
		List<String> modelList = new ArrayList<String>();
		tm_int32_class_j threadContext = new tm_int32_class_j(0);
		tm_int32_class_j retcode = new tm_int32_class_j(-1);
		tm_int32_class_j count = new tm_int32_class_j(0);

		retcode.Value = tm_dmr_cp_j.tm_dmrcp_create_context_jni(threadContext);
		if (retcode.Value == 0) {
			retcode.Value = tm_dmr_cp_j.tm_dmrcp_get_count_jni(threadContext.Value, count);
			if (retcode.Value != 0) {
				tm_dmr_cp_j.tm_dmrcp_delete_context_jni(threadContext.Value);
				return null;
			}

			for (int i = 0; i < count.Value; i++) {
				retcode.Value = tm_dmr_cp_j.tm_dmrcp_go_index_jni(threadContext.Value, i);
				if (retcode.Value == 0) {
					boolean isLocalDevice = false;

					tm_string_class_j metadataValue = new tm_string_class_j("");
					retcode.Value = tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(threadContext.Value, "isLocalDevice", 0, 1024, metadataValue);
					if (retcode.Value == 0) {
						isLocalDevice = metadataValue.Value.equalsIgnoreCase("true");
					}

					metadataValue = new tm_string_class_j("");
					retcode.Value = tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(threadContext.Value, "modelName", 0, 1024, metadataValue);
					if (retcode.Value == 0) {
						String modelName = metadataValue.Value;
						modelName = isLocalDevice ? modelName + " (LOCAL) " : modelName;
						modelList.add(modelName);
					}
				} else {
					break;
				}
			}

			tm_dmr_cp_j.tm_dmrcp_delete_context_jni(threadContext.Value);
			return modelList;
		}

		return null;
	}
	
	/**
	 * Null or empty values are skipped, so a missing value becomes an absent key rather than an
	 * empty string.
	 */
	private void addStringParameter(String name, String value, JSONObject parameters) {
		if (!TextUtils.isEmpty(name) && parameters != null) {
			try {
				if (!TextUtils.isEmpty(value)) {
					parameters.put(name, value);
				}
			} catch (JSONException e) {
				Logger.error(TAG, "Error adding parameter: " + e);
			}
		}
	}

	private void addIntegerParameter(String name, Integer value, JSONObject parameters) {
		if (!TextUtils.isEmpty(name) && parameters != null && value != null) {
			try {
				parameters.put(name, value);
			}

			catch (JSONException e) {
				Logger.error(TAG, "Error adding parameter: " + e);
			}
		}
	}

	/**
	 * Handler() binds to the Looper of the thread that runs this static initializer and throws if
	 * that thread has none. Message 100 is the only one handled, and it starts a device read.
	 */
	private static final Handler readDevicesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.verbose(TAG, "handleMessage");
			switch (msg.what) {
			case 100:
				readConnectedDevices();
				break;
			}
		}
	};

	/**
	 * Session-wide device names, appended by readConnectedDevices and read by
	 * reportApplicationSessionEvent, each under a lock on the list itself.
	 */
	private static final List<String> sessionServers = new ArrayList<String>(10);
	private static final List<String> sessionRenderers = new ArrayList<String>(10);

	/**
	 * Schedules one read 30 seconds later; it does not repeat. Each call queues another message,
	 * so every call leads to one more read.
	 */
	public void scheduleDeviceRead() {
		Logger.verbose(TAG, "readConnectedDevices");

		if (readDevicesHandler != null) {
			readDevicesHandler.sendEmptyMessageDelayed(100, 30 * 1000);
		}
	}

	/**
	 * Runs the native device enumeration on a background task, outside the handler's thread.
	 */
	private static void readConnectedDevices() {
		Logger.verbose(TAG, "doReadConnectedDevices");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Read all servers and renderers
					List<String> list = getConnectedServerNames();
					if (list != null && list.size() > 0) {
						synchronized (sessionServers) {
							sessionServers.addAll(list);
						}
					}

					list = getConnectedRendererNames();
					if (list != null && list.size() > 0) {
						synchronized (sessionRenderers) {
							sessionRenderers.addAll(list);
						}
					}
				}

				catch (Exception e) {
					Logger.error(TAG, "Error reading connected devices: " + e);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Reads the cached feature-control data, requests new data when the cache is missing or
	 * expired, and then sets reportingEnabled from the result.
	 */
	private void checkReportingAvailability() {
		Logger.verbose(TAG, "checkReportingAvailability");

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Get the local data (if any)
					JSONObject fcData = readLocalFeatureControlData();
					Logger.verbose(TAG, "Local feature control data: " + fcData);

					JSONObject response = null;
					boolean validResponse = false;

					// If we have expired then request new data
					if (hasFeatureControlExpired(fcData)) {
						// If the data is just expired use previously acquired values for id and activated
						response = requestFeatureControlData(fcData);
						Logger.verbose(TAG, "Requested feature control data: " + response);
						// This is set even when the fetch returned null.
						// updateFeatureControlState treats a null after a request as a failure
						// and stores the default state.
						validResponse = true;
					}

					// Set or update state...
					updateFeatureControlState(validResponse ? response : fcData, validResponse);
				}

				catch (Exception e) {
					Logger.error(TAG, "Error reading feature control data: " + e);
				}

				return null;
			}
		}.execute();
	}

	/**
	 * An absent, null or empty expire value counts as expired. A non-numeric value makes parseLong
	 * throw, which the calling task catches, leaving reportingEnabled unchanged.
	 */
	private static boolean hasFeatureControlExpired(JSONObject featureControlData) throws JSONException {
		Logger.verbose(TAG, "hasExpired");

		boolean result = true;
		String value = null;

		if (featureControlData != null) {
			if (featureControlData.has("expire")) {
				value = featureControlData.getString("expire");
				if (!TextUtils.isEmpty(value)) {
					long expireTimestamp = Long.parseLong(value);
					Logger.verbose(TAG, "Expire timestamp: " + expireTimestamp);

					long currentTimestamp = System.currentTimeMillis();
					Logger.verbose(TAG, "Current timestamp: " + currentTimestamp);

					result = expireTimestamp < currentTimestamp ? true : false;
				}
			}
		}
		return result;
	}

	/**
	 * Builds the request from the configured URL, then appends id and activated, each with a
	 * leading "&". Activated is normalized to true or false, so a cached "1" is sent as true.
	 */
	private JSONObject requestFeatureControlData(JSONObject currentData) throws JSONException {
		Logger.verbose(TAG, "requestFeatureControlData");

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(featureControlUrl);

		if (currentData != null) {
			// Check id and activated flags
			if (currentData.has("id")) {
				final String id = currentData.getString("id");
				if (!TextUtils.isEmpty(id)) {
					urlBuilder.append("&").append("id").append("=").append(id);
				}
			}

			if (currentData.has("activated")) {
				final String value = currentData.getString("activated");
				Boolean activated = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1");
				if (!TextUtils.isEmpty(value)) {
					urlBuilder.append("&").append("activated").append("=").append(activated);
				}
			}
		}

		Logger.verbose(TAG, "Request url: " + urlBuilder.toString());
		String response = HttpUtils.fetchWithRetries(urlBuilder.toString(), 2000, 1);
		JSONObject json = null;

		// Only the inner featureData object is returned. A response without it yields null, which
		// updateFeatureControlState treats as a failed request. Text that is not JSON throws, and
		// the calling task logs it.
		if (!TextUtils.isEmpty(response)) {
			json = new JSONObject(response);
			json = json != null && json.has("featureData") ? json.getJSONObject("featureData") : null;
		}
		return json;
	}

	private String getFeatureControlUrl(Context context) {
		return context == null ? null : context.getResources().getString(R.string.mediafusion_feature_control_url);
	}

	/**
	 * After a request, the state comes from the response or from the defaults and is written to
	 * the cache. Otherwise the cached values are copied unchanged and nothing is written. data.get
	 * throws if the cached data lacks any key.
	 */
	private void updateFeatureControlState(JSONObject data, boolean requested) throws JSONException {
		Logger.verbose(TAG, "updateFeatureControlState()");

		// Check out if the server responded otherwise set defaults
		JSONObject jso = new JSONObject();

		if (requested) {
			if (data == null) {
				// Set default values...
				setDefaultErrorState(jso);
			} else {
				if (isResponseValid(data)) {
					jso.put("id", data.get("id"));
					jso.put("activated", data.get("activated"));
					jso.put("enabled", data.get("enabled"));
					jso.put("expireInMs", data.get("expireInMs"));
					// Turns the relative lifetime into an absolute time. Example: an expireInMs of
					// 86400000 means the next request happens a day after this one.
					jso.put("expire", data.getLong("expireInMs") + System.currentTimeMillis());
				} else {
					// Something went wrong so set default values
					setDefaultErrorState(jso);
				}
			}

			writeLocalFeatureControlData(jso);
		}

		else {
			jso.put("id", data.get("id"));
			jso.put("activated", data.get("activated"));
			jso.put("enabled", data.get("enabled"));
			jso.put("expireInMs", data.get("expireInMs"));
			jso.put("expire", data.get("expire"));
		}

		// Reporting is enabled only when both values read as "true", ignoring case. The value "1"
		// does not count here, even though the request builder treats it as true.
		final boolean enabled = jso.has("enabled") && jso.getString("enabled").equalsIgnoreCase("true") 
				? true : false;
		final boolean activated = jso.has("activated") && jso.getString("activated").equalsIgnoreCase("true") 
				? true: false;
		reportingEnabled = enabled && activated;
	}

	/**
	 * All flags are "0", so reporting is disabled. Expire is set 86400000 ms (24 hours) ahead as a
	 * string, so a failing server is not asked again until then.
	 */
	private static void setDefaultErrorState(JSONObject jso) throws JSONException {
		Logger.verbose(TAG, "setDefaultErrorState()");

		if (jso != null) {
			jso.put("id", "0");
			jso.put("activated", "0");
			jso.put("enabled", "0");
			jso.put("expireInMs", "0");
			jso.put("expire", System.currentTimeMillis() + (1000 * 60 * 60 * 24) + "");
		}
	}

	/**
	 * Only checks that the keys exist; their values are not examined.
	 */
	private static boolean isResponseValid(JSONObject jso) throws JSONException {
		Logger.verbose(TAG, "isResponseValid()");

		return jso != null && jso.has("id") && jso.has("activated")
				&& jso.has("enabled") && jso.has("expireInMs");
	}

	/**
	 * Returns null when the preference is missing or empty, which hasFeatureControlExpired treats
	 * as expired.
	 */
	private static JSONObject readLocalFeatureControlData() throws JSONException {
		Logger.verbose(TAG, "readLocalFeatureControlData");

		JSONObject json = null;
		SharedPreferences prefs = TwonkyBeamApplication.getPreferences();
		if (prefs != null) {
			String response = prefs.getString(FEATURE_CONTROL_PREF_KEY, "");
			if (!TextUtils.isEmpty(response)) {
				json = new JSONObject(response);
			}
		}
		return json;
	}

	/**
	 * commit writes synchronously, which is acceptable because its only caller runs on a
	 * background task.
	 */
	private static void writeLocalFeatureControlData(JSONObject jso) throws JSONException {
		Logger.verbose(TAG, "writeLocalFeatureControlData()");

		if (jso != null) {
			SharedPreferences prefs = TwonkyBeamApplication.getPreferences();
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(FEATURE_CONTROL_PREF_KEY, jso.toString());
					editor.commit();
				}
			}
		}
	}
}
