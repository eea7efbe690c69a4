/*
 * Singleton that brings up and tears down a local media stack, the SDK services loaded on top of
 * it, a content source and a beaming playback session, all in a fixed order on one helper thread.
 * Public callbacks (server settings, Wi-Fi, download queue, stack status, sleep status) only set
 * flags and post integer commands to that thread's Handler, and each handled command moves
 * stackState forward or back. Start-up chains itself: stack init queues SDK loading, whose
 * completion queues source init and then either a new rendering session or a restored one. A
 * restart saves sessions, closes the source, unloads the SDK and restarts the server, after which
 * the stack-up status reloads everything. Release queues only the close steps that the current
 * state ordinal calls for, and the wake and Wi-Fi locks are held while any of three flags is set.
 */
package com.pv.twonkybeam.twonky;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmcwrapper.NmcManager.CmdArg;
import com.pv.renderers.RendererState;
import com.pv.service.ServiceException;
import com.pv.service.ServiceLoader;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.RendererInfo;
import com.pv.twonkybeam.WifiStateManager;
import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.BrowseContentController;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.persistence.ImageCache;
import com.pv.twonkysdk.startup.Startup;
import com.pv.twonkysdk.startup.impl.StartupModule;
import com.pv.twonkyserver.TMSManager;
import com.pv.twonkyserver.TmsShareLocations;
import com.pv.twonkyvideo.clients.TwonkySource;
import com.pv.twonkyvideo.discovery.NmcManager;
import com.pv.twonkyvideo.managers.DataManager;
import com.pv.types.tm_string_class_j;
import com.pv.utils.AppFlags;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Main class for managing Twonky specific resources.
 * 
 * Class is responsible for initializing/releasing Twonky specific resources:
 * the Twonky stack, the Twonky SDK, the Twonky source and the rendering
 * session.
 */
public class TwonkyManager implements WifiStateManager.WifiStateChangeListener,
		DownloadManagerHelper.QueueListener, BeamPlaybackManager.InitCallback,
		NmcManager.StatusListener {

	/**
	 * Used as the log tag and as the name of the helper thread.
	 */
	private final static String TAG = TwonkyManager.class.getSimpleName();

	/**
	 * Assigned only inside the synchronized createInstance(); getInstance() returns null until
	 * then.
	 */
	private static TwonkyManager instance = null;

	/**
	 * Set by initAsync(); used for system services, resources and the application context passed
	 * to the stack, source and SDK loader.
	 */
	private Context context = null;

	/**
	 * The single callback target; null until setListener() is called, so every call site checks it
	 * first.
	 */
	private TwonkyManagerListener listener = null;

	/**
	 * Also chooses between re-running stack init and reconfiguring the server in
	 * onShareSettingsCompleted(), and decides in onServicesFailed() whether a failure is reported
	 * as an init failure.
	 */
	private boolean initializing = false;

	/**
	 * Set to true only when stack init succeeds while initializing is true; isInitialized() also
	 * requires the stack state to have reached TWONKY_STACK_INITIALIZED.
	 */
	private boolean initialized = false;

	/**
	 * Set once by releaseAsync() and never cleared; afterwards callbacks stop queuing work, and
	 * the SDK unload and loader callbacks continue toward closing the stack instead.
	 */
	private boolean released = false;

	/**
	 * Created by initTwonkySdk(); closeTwonkySdk() unloads through it only when it is non-null and
	 * the SDK reports started.
	 */
	private static ServiceLoader serviceLoader = null;

	/**
	 * Shared data manager singleton, fetched and reset lazily; closeDataManager() nulls it so the
	 * next init fetches and resets it again.
	 */
	private DataManager dataManager = null;

	/**
	 * The one source this class registers with the data manager, always under key 1.
	 */
	private TwonkySource twonkySource = null;

	/**
	 * Static and shared by every caller; registration and removal synchronize on the list itself,
	 * and the same listener is never added twice.
	 */
	private static final ArrayList<StatusListener> statusListeners = new ArrayList<StatusListener>();

	/**
	 * Set when a share-settings request is sent to the listener so that at most one is
	 * outstanding; while set, onTMSSettingsCommitted() does not reconfigure the server. Cleared by
	 * onShareSettingsCompleted().
	 */
	private boolean sharePending = false;

	/**
	 * Compared in handleTMSWifiConnected() to tell a reconnection to the same trusted network from
	 * a move to a different one; only updated with non-null BSSIDs.
	 */
	private String lastWifiBssid = "";

	/**
	 * Rebuilt on every initTwonkyStack() call; lastStackArg refers to the most recently added
	 * argument.
	 */
	private ArrayList<CmdArg> stackArgs = null;
	private CmdArg lastStackArg = null;

	private boolean restarting = false;

	// the last renderer to beam to
	private String savedRendererId = null;
	/**
	 * Filled by saveSessions() and read by restoreSessions(); the renderer is reselected only when
	 * id and name are both non-null, while the address may be null.
	 */
	private String savedRendererName = null;
	private String savedRendererAddress = null;

	// State of the stack
	private StackState stackState = StackState.NULL;

	/**
	 * Starts true; release() clears it when a restart is pending, and nothing in this class sets
	 * it back to true.
	 */
	private boolean sourceStateRetained = true;

	/**
	 * Both locks are created in initAsync() with reference counting off, so one release() undoes
	 * any number of acquire() calls.
	 */
	PowerManager.WakeLock mWakeLock = null;
	WifiManager.WifiLock mWifiLock = null;

	/**
	 * The three reasons to hold the locks; acquireLocks() acquires when any is true and
	 * releaseLocks() releases only when all are false.
	 */
	private boolean awake = false;
	private boolean beamingLockHeld = false;
	private boolean downloadLockHeld = false;

	/**
	 * Broadcast to every registered listener by the notify methods, which skip null entries.
	 */
	public interface StatusListener {
		public void onStackRestarting();

		public void onStackFailed();

		public void onRenderingSessionStarted();
	}

	/**
	 * Built once at class load from six public external storage directories, each entry a prefix
	 * tag and an absolute path, joined by commas; initTwonkyStack() appends further locations in
	 * the same entry form before writing them to the INI file.
	 */
	private static final String sharePaths;
	static {
		// @formatter:off
		sharePaths =
			"+M|"
			+ Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
				.getAbsolutePath()
			+ ",+A|"
			+ Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
				.getAbsolutePath()
			+ ",+P|"
			+ Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				.getAbsolutePath()
			+ ",+V|"
			+ Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
				.getAbsolutePath()
			+ ",+A|"
	        + Environment
	                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
	                .getAbsolutePath()
	        + ",+A|"
	        + Environment
	                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
	                .getAbsolutePath();
		// @formatter:on
	}

	/**
	 * Helper thread for Twonky init/release tasks.
	 */
	private Handler handler;

	/**
	 * Command ids dispatched by the helper thread's handler and mapped back to names by
	 * getCommandName(); each value must stay distinct, and the numbers say nothing about execution
	 * order.
	 */
	private static final int HDLR_CMD_INIT_TWONKY_STACK = 103;
	private static final int HDLR_CMD_CLOSE_TWONKY_STACK = 113;
	private static final int HDLR_CMD_LOAD_TWONKYSDK = 104;
	private static final int HDLR_CMD_UNLOAD_TWONKYSDK = 111;
	private static final int HDLR_CMD_INIT_TWONKY_SOURCE = 105;
	private static final int HDLR_CMD_CLOSE_TWONKY_SOURCE = 110;
	private static final int HDLR_CMD_INIT_RENDERER_SESSION = 106;
	private static final int HDLR_CMD_CLOSE_RENDERER_SESSION = 109;
	private static final int HDLR_CMD_OTHER_NMC_COMMANDS = 118;
	private static final int HDLR_CMD_GET_TMS_SHARE_SETTINGS = 102;
	private static final int HDLR_CMD_RECONFIG_TMS = 112;
	private static final int HDLR_CMD_TMS_SETTINGS_ERROR = 114;
	private static final int HDLR_CMD_SAVE_SESSIONS = 115;
	private static final int HDLR_CMD_STACK_RESTARTING = 116;
	private static final int HDLR_CMD_RESTORE_SESSIONS = 117;
	private static final int HDLR_CMD_RELEASE = 119;
	private static final int HDLR_CMD_ACQUIRE_LOCKS = 121;
	private static final int HDLR_CMD_RELEASE_LOCKS = 122;
	private static final int HDLR_CMD_SLEEPING_STATUS_CHANGED = 123;

	/**
	 * HDLR_CMD_INIT_MEDIASTORE_SOURCE only creates and resets the data manager, without adding a
	 * source; HDLR_CMD_CLOSE_DATAMANAGER is queued by every release() whatever the state.
	 */
	private static final int HDLR_CMD_INIT_MEDIASTORE_SOURCE = 124;
	private static final int HDLR_CMD_CLOSE_MEDIASTORE_SOURCE = 125;
	private static final int HDLR_CMD_CLOSE_DATAMANAGER = 126;

	/**
	 * Listener for Twonky related events in this class.
	 */
	public interface TwonkyManagerListener {

		/**
		 * Called after the stack starts successfully, before SDK loading begins.
		 */
		public void onStackInitialized();

		/**
		 * Called by closeTwonkyStack(), and by release() directly when the stack was never
		 * initialized.
		 */
		public void onStackClosed();

		public void onRenderingSessionStarted();

		/**
		 * Sent from the helper thread only when no earlier request is still pending.
		 */
		public void onShareSettingsRequired();

		/**
		 * Called when the SDK services fail to load while start-up is still in progress.
		 */
		public void onInitFailed();

		/**
		 * Receives a string resource id; used when the stack reports an error status.
		 */
		public void showError(int resId);

		/**
		 * Called first thing in release(), before any close step is queued.
		 */
		public void onReleaseStarted();
	}

	/**
	 * Enumeration to hold current TMS stack state.
	 */
	private enum StackState {
		/**
		 * The order of these constants is relied on. release() and isInitialized() compare
		 * ordinals, so inserting or reordering a constant changes which close steps run.
		 */
		NULL, RESTARTING_TWONKY_STACK, TWONKY_STACK_INITIALIZED,
		/**
		 * Ordinals are NULL 0, RESTARTING_TWONKY_STACK 1, TWONKY_STACK_INITIALIZED 2,
		 * LOADING_TWONKY_SDK 3, TWONKY_SDK_LOADED 4, TWONKY_SOURCE_INITIALIZED 5,
		 * RENDERING_SESSION_INITIALIZED 6. For example, release() at state 4 skips the session
		 * close (unless restarting) and the source close, but queues the SDK unload because 4 >=
		 * 4.
		 */
		LOADING_TWONKY_SDK, TWONKY_SDK_LOADED,
		TWONKY_SOURCE_INITIALIZED,
		RENDERING_SESSION_INITIALIZED;

		/**
		 * Returns describing string for the particular state.
		 * <p>
		 * Helper for debugging.
		 * 
		 * @param state
		 *            enum state
		 */
		public static String describe(StackState state) {
			// "unknown" is returned only if a constant lacks a case; every current constant has
			// one.
			String status = "unknown";
			switch (state) {
			case NULL:
				status = "NULL";
				break;
			case RESTARTING_TWONKY_STACK:
				status = "RESTARTING_TWONKY_STACK";
				break;
			case TWONKY_STACK_INITIALIZED:
				status = "TWONKY_STACK_INITIALIZED";
				break;
			case LOADING_TWONKY_SDK:
				status = "LOADING_TWONKY_SDK";
				break;
			case TWONKY_SDK_LOADED:
				status = "TWONKY_SDK_LOADED";
				break;
			case TWONKY_SOURCE_INITIALIZED:
				status = "TWONKY_SOURCE_INITIALIZED";
				break;
			case RENDERING_SESSION_INITIALIZED:
				status = "RENDERING_SESSION_INITIALIZED";
				break;
			default:
				break;
			}

			return status;
		}
	};

	/**
	 * Sets the stack state.
	 * 
	 * @param newState
	 *            the new stack state
	 */
	private void setStackState(StackState newState) {
		Logger.verbose(TAG,
				"setStateState, newState=" + StackState.describe(newState));
		stackState = newState;
	}

	/**
	 * Synchronized so concurrent first calls create one instance; initAsync() runs inside the lock
	 * and blocks until the helper thread is ready. Later calls ignore their context and return the
	 * existing instance.
	 */
	public synchronized static TwonkyManager createInstance(Context context) {
		Logger.verbose(TAG, "createInstance");
		if (instance == null) {
			Logger.verbose(TAG, "createInstance, create new instance");
			instance = new TwonkyManager();
			instance.initAsync(context);
		}

		return instance;
	}

	/**
	 * Not synchronized; returns null, after logging an error, if createInstance() has not run yet.
	 */
	public static TwonkyManager getInstance() {

		if (instance == null) {
			Logger.error(TAG, "TwonkyManager instance is null");
		}

		return instance;

	}

	/**
	 * Runs once per instance from createInstance(). It starts the helper thread, registers for
	 * Wi-Fi changes, creates the server manager, logs the network and share state, creates both
	 * locks and queues the first stack init.
	 */
	private boolean initAsync(Context context) {
		Logger.verbose(TAG, "initAsync()");
		boolean didStart = true;

		this.context = context;

		// awaitReady() is needed because the handler is created inside the thread's run(); reading
		// it earlier could return null.
		HelperThread helperThread = new HelperThread(TAG);
		helperThread.start();
		helperThread.awaitReady();
		handler = helperThread.getHandler();

		// set up listen for wifi state changes
		WifiStateManager.registerWifiStateChangeListener(this);
		
		// configure the tms
		TMSManager tmsManager = TMSManager.createInstance(context);

		// This stays true until initRenderingSession(). Until then isReady() returns false and
		// share-setting completion re-runs stack init.
		initializing = true;
		// These values are only logged here; the share mode and trust checks are acted on later by
		// initTwonkyStack() and handleTMSWifiConnected().
		boolean isShare = tmsManager.getMediaShareMode();

		boolean wifiEnabled = WifiStateManager.getInstance()
				.isWifiEnabled();

		boolean wifiTrusted = tmsManager.isTrusted(WifiStateManager.getInstance()
				.getBssid());
		boolean ethernetEnabled = WifiStateManager.getInstance()
				.isEthernetAvailable();
		boolean ethernetTrusted = tmsManager.isTrusted(tmsManager
				.getEthernetTypeName());

		Logger.info(TAG, "initAsync, startup stats: mediaShareMode = "
				+ isShare);
		Logger.info(TAG, "initAsync, startup stats: wifiEnabled = "
				+ wifiEnabled);
		Logger.info(TAG, "initAsync, startup stats: wifiTrusted ["
				+ WifiStateManager.getInstance().getBssid() + "] ="
				+ wifiTrusted);
		Logger.info(TAG, "initAsync, startup stats: ethernetEnabled = "
				+ ethernetEnabled);
		Logger.info(TAG, "initAsync, startup stats: ethernetTrusted ["
				+ tmsManager.getEthernetTypeName() + "]= " + ethernetTrusted);

		// A partial wake lock keeps the CPU running while the screen may be off.
		PowerManager pm = (PowerManager) this.context
				.getSystemService(Context.POWER_SERVICE);

		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"TWBBKeepCPURunning");
		mWakeLock.setReferenceCounted(false);
		// Reference counting is turned off on both locks so that acquireLocks() can be called
		// repeatedly and one release still frees them.
		mWifiLock = createWifiLock();
		mWifiLock.setReferenceCounted(false);
		// the stack's start acquires the locks on the helper thread, so they exist before it is queued
		handler.sendEmptyMessage(HDLR_CMD_INIT_TWONKY_STACK);

		Logger.verbose(TAG, "End of initAsync()");

		return didStart;
	}
	
	/**
	 * The annotation lets the API 12 lock mode compile without a lint error; the runtime check
	 * falls back to the older full mode on earlier devices.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private WifiManager.WifiLock createWifiLock()
	{
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// the high performance mode is only available from API 12 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			return manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TWBBKeepWifiUp");
		else
			return manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "TWBBKeepWifiUp");
	}

	/**
	 * Begins shutdown from the caller's thread; all real close work happens on the helper thread
	 * through release().
	 */
	private void releaseAsync() {
		Logger.verbose(TAG, "releaseAsync()");
		// Set before the queue is cleared so that callbacks arriving afterwards no longer queue
		// work and loader or unload completions take the close path.
		released = true;
		WifiStateManager.unregisterWifiStateChangeListener(this);
		// Pending init or restart commands are dropped so that HDLR_CMD_RELEASE runs next.
		// release() then queues only the close steps that match the current stack state.
		handler.removeCallbacksAndMessages(null);
		handler.sendEmptyMessage(HDLR_CMD_RELEASE);
		
		Logger.debug(TAG, "releaseAsync() release wifi locks");
		// The locks are released at once on the calling thread. release() releases them again on
		// the helper thread, which has no further effect because they are not reference counted.
		mWifiLock.release();
		mWakeLock.release();
	}

	/**
	 * The only public way to begin release.
	 */
	public void cleanup() {
		Logger.verbose(TAG, "cleanup");
		releaseAsync();
	}

	/**
	 * Example: during first start-up (initializing true) the stack init is queued again so it
	 * picks up the new share settings; once the session is running the server is only
	 * reconfigured. Nothing is queued after release.
	 */
	public void onShareSettingsCompleted() {
		Logger.verbose(TAG, "onShareSettingsCompleted");
		sharePending = false;

		if (!released) {
			if (initializing) {
				handler.sendEmptyMessage(HDLR_CMD_INIT_TWONKY_STACK);
			} else {
				handler.sendEmptyMessage(HDLR_CMD_RECONFIG_TMS);
			}
		}
	}

	/**
	 * While a share-settings request is pending, no reconfigure is queued here;
	 * onShareSettingsCompleted() queues it when the request finishes after start-up.
	 */
	public void onTMSSettingsCommitted() {
		Logger.verbose(TAG, "onTMSSettingsCommitted");

		if (!released && sharePending == false) {

			handler.sendEmptyMessage(HDLR_CMD_RECONFIG_TMS);

		}
	}

	/**
	 * The failure is broadcast to status listeners from the helper thread.
	 */
	public void onTMSSettingsError() {
		Logger.verbose(TAG, "onTMSSettingsError");
		if (!released) {
			handler.sendEmptyMessage(HDLR_CMD_TMS_SETTINGS_ERROR);
		}
	}

	/**
	 * Queues save, source close and SDK unload in that order. The unload completion queues
	 * HDLR_CMD_STACK_RESTARTING, which restarts the server; the stack-up status then reloads the
	 * SDK, and its completion re-inits the source and restores the sessions.
	 */
	public void onTMSStackRestart() {
		Logger.verbose(TAG, "onTMSStackRestart");
		if (!released) {
			// This must be set before the messages are queued. The unload task, onStatus() and
			// onServicesLoaded() all check it to take the restart path. Only restoreSessions()
			// clears it.
			restarting = true;
			// Status listeners hear of the restart on the caller's thread, before any queued step
			// has run.
			notifyStackRestarting();
			handler.sendEmptyMessage(HDLR_CMD_SAVE_SESSIONS);
			handler.sendEmptyMessage(HDLR_CMD_CLOSE_TWONKY_SOURCE);
			handler.sendEmptyMessage(HDLR_CMD_UNLOAD_TWONKYSDK);
		}
	}

	/**
	 * Not guarded by released; the value is boxed into the message so the lock flags are only
	 * changed on the helper thread.
	 */
	public void onTMSSleepingStatusChanged(boolean sleeping) {
		Logger.verbose(TAG, "onTMSSleepingStatusChanged() sleeping = " + sleeping);
		Message msg = handler.obtainMessage(HDLR_CMD_SLEEPING_STATUS_CHANGED,
				(Boolean) sleeping);
		handler.sendMessage(msg);
	}

	/**
	 * Checks whether the given language is supported locale, the list can be
	 * updated in strings.xml in case of additions ect.
	 * 
	 * @param language
	 *            language in String format
	 */
	private boolean isLanguageSupported(String language) {
		// Splits a comma-separated resource list and compares case-insensitively without trimming;
		// a null language never matches. With a list "en,de", "DE" is accepted and "fr" is not.
		String[] supportedLanguages;
		boolean supported = false;

		supportedLanguages = context.getString(R.string.tms_supported_languages)
				.split(",");

		for (String sub : supportedLanguages) {
			if (sub != null && language != null
					&& sub.equalsIgnoreCase(language)) {
				supported = true;
				break;
			}
		}

		return supported;
	}

	/**
	 * Gets the current TMS language based on the device's default language
	 */
	private String getTmsLanguage() {
		// Trace: a Chinese Taiwan locale gives language "zh", which is replaced by the full locale
		// string "zh_TW"; if that is in the supported list it becomes "cht". "ja" becomes "jp",
		// and any unsupported code becomes "en".
		String tmsLanguage = context.getResources().getConfiguration().locale
				.getLanguage();

		if (tmsLanguage.equals("zh")) {
			// TMS takes language codes in form of "en", "de", except for
			// Chinese, where "zh_CN" or "zh_TW" is needed
			tmsLanguage = context.getResources().getConfiguration().locale
					.toString();
		}

		if (tmsLanguage != null && isLanguageSupported(tmsLanguage)) {
			if (tmsLanguage.equals("zh_CN")) {
				tmsLanguage = "chs";
			} else if (tmsLanguage.equals("zh_TW")) {
				tmsLanguage = "cht";
			} else if (tmsLanguage.equals("ja")) {
				tmsLanguage = "jp";
			}
		} else {
			Logger.warn(TAG, "Unsupported language " + tmsLanguage
					+ " defaulting to English");
			tmsLanguage = "en";
		}

		return tmsLanguage;
	}

	/**
	 * Writes the server configuration to the INI file, builds the stack's command arguments and
	 * starts the stack; on success it records the state, queues SDK loading and publishes the
	 * current connection state.
	 */
	private void initTwonkyStack() {
		Logger.debug(TAG, "initTwonkyStack()");

		/*
		 * Grab media sharing options from prefs
		 */
		com.pv.twonkyserver.TmsSettings shareSettings = TMSManager
				.getInstance().getCurrentShareSettings();

		String serverName = shareSettings.getShareName();
		String formattedShareString = null;
		// With media sharing off, the options are still formatted, with music, videos and photos
		// all false.
		if (TMSManager.getInstance().getMediaShareMode()) {
			formattedShareString = TMSManager.getInstance()
					.getFormattedMediaOptions(shareSettings.isShareMusic(),
							shareSettings.isShareVideos(),
							shareSettings.isSharePhotos());
		} else {
			formattedShareString = TMSManager.getInstance()
					.getFormattedMediaOptions(false, false, false);
		}

		// Chosen by the data-sharing preference and written into the INI file with the other
		// settings.
		String debugFlags = "0";
		if (AppPreferences.isTmsDataSharing()) {
			debugFlags = "15";
		}
		// The installation id goes both into the INI file and into the cookie header below.
		String appId = TwonkyBeamApplication.getApplicationHelper().getInstallationId();

		String tmsLanguage = getTmsLanguage();
		if (tmsLanguage == null)
			tmsLanguage = "en";

		// Example: if primary external storage is "/storage/emulated/0" and a detected location is
		// "/storage/sdcard1", the latter is not contained in the former and is appended as
		// ",+A|/storage/sdcard1"; a location equal to "/storage/emulated/0" is skipped.
		String formattedAutoSharePaths = sharePaths;
		// add on any paths which the tms auto share feature has detected
		for (String s : TmsShareLocations.getShareLocations()) {

			// skip paths on the primary external storage
			if (!Environment.getExternalStorageDirectory().getAbsolutePath()
					.contains(s)) {
				// The comma is only added when something already precedes the new entry.
				if (formattedAutoSharePaths.length() > 0)
					formattedAutoSharePaths += ",";
				formattedAutoSharePaths += "+A|" + s;
			}

		}

		Logger.info(TAG, "initTwonkyStack() full share path "
				+ formattedAutoSharePaths);

		// Written before the stack is started below.
		TMSManager.getInstance().saveToINIFile(serverName,
				formattedAutoSharePaths, formattedShareString, debugFlags,
				tmsLanguage, appId);
		// End of media sharing options

		stackArgs = null;
		// Add the additional HTTP headers for the stack
		stackArgs = new ArrayList<CmdArg>();

		// For appId "abc" the argument value is the quoted text "Cookie: appid=abc" followed by CR
		// LF inside the quotes.
		String header = "\"Cookie: appid=" + appId + "\r\n\"";

		// Two arguments are passed to the stack: the extra HTTP header and -disablelocalssdp with
		// value "0".
		lastStackArg = new CmdArg("-proxyaddlhttpheaders", header);

		stackArgs.add(lastStackArg);

		lastStackArg = new CmdArg("-disablelocalssdp", "0");

		stackArgs.add(lastStackArg);

		// Start the Twonky stack
		boolean noProblemPlease = NmcManager.getInstance().initialize(
				context.getApplicationContext(), stackArgs,
				TwonkyBeamApplication.getUserAgent(), this);
		// On success the SDK load is queued first; because the handler runs on this same thread,
		// it starts only after this method returns, so the connection state and listener call
		// below happen first.
		if (noProblemPlease) {
			setStackState(StackState.TWONKY_STACK_INITIALIZED);
			handler.sendEmptyMessage(HDLR_CMD_LOAD_TWONKYSDK);

			/*
			 * Publish the current connection state
			 */
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Reports whether the Wi-Fi radio is enabled, not whether it is connected.
			boolean wifiEnabled = wifiManager.isWifiEnabled();

			ConnectivityManager ctm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileNwInfo = ctm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// getNetworkInfo() can return null on devices without a mobile radio, which is treated
			// as not connected.
			boolean mobileConncted = (mobileNwInfo == null) ? false : mobileNwInfo.isConnected();
			
			boolean ethernetEnabled = WifiStateManager.getInstance()
					.isEthernetAvailable();
			WifiStateManager.ConnectionState.setConnection(wifiEnabled, mobileConncted, ethernetEnabled);
			
			if (listener != null) {
				listener.onStackInitialized();
			}
			
			// Outside first start-up, for example when init is re-queued, initialized keeps its
			// value.
			if (initializing) {
				initialized = true;
			}
		} else // something has gone wrong
		{
			// On failure the state is left as it was and no SDK load is queued; the install error
			// is shown on the current activity, or start-up is marked complete when there is none.
			initialized = false;
			TwonkyBeamBaseActivity currentActivity = TwonkyBeamApplication.getCurrentActivity();
			if(currentActivity !=null) {
				currentActivity.showInstallError();
			} else {
				TwonkyBeamApplication.markStartupComplete();
			}
		}
	}

	/**
	 * Reached from release(), from the SDK unload completion after release, from a stack-up status
	 * arriving after release, and from a service-load failure after release.
	 */
	private void closeTwonkyStack() {
		Logger.debug(TAG, "closeTwonkyStack()");
		NmcManager.getInstance().close();
		setStackState(StackState.NULL);
		if (listener != null) {
			Logger.verbose(TAG, "notify onCloseCompleted, listener=" + listener);
			listener.onStackClosed();
		}
	}

	/**
	 * Creates the data manager and the source only when they are missing, so a repeated init
	 * reuses existing ones; the state is set either way.
	 */
	private void initTwonkySource() {
		Logger.debug(TAG, "initTwonkySource()");
		// The data manager is reset only when this class first takes it, or again after
		// closeDataManager().
		if (dataManager == null) {
			dataManager = DataManager.getInstance();
			dataManager.reset();
		}

		// twonkySource is nulled by closeTwonkySource(), so after a restart a new source is
		// created and added under key 1 again.
		if (twonkySource == null) {
			twonkySource = new TwonkySource();
			twonkySource.init(context.getApplicationContext());
			dataManager.addSource(1, twonkySource);

		}
		
		setStackState(StackState.TWONKY_SOURCE_INITIALIZED);

	}
	
	/**
	 * Same lazy creation as in initTwonkySource(), but no source is added.
	 */
	private void initDataManager() {
		if (dataManager == null) {
			dataManager = DataManager.getInstance();
			dataManager.reset();
		}
	}

	private void closeMediaStoreDatasource() {
		Logger.debug(TAG, "closeMediaStoreDatasource()");
	}

	/**
	 * Does nothing to the source when none exists, but still sets the state.
	 */
	private void closeTwonkySource() {
		Logger.debug(TAG, "closeTwonkySource()");
		if (twonkySource != null) {
			twonkySource.close();
			twonkySource = null;
		}
		
		// Closing the source moves the state back one step, which keeps release()'s ordinal
		// checks consistent.
		setStackState(StackState.TWONKY_SDK_LOADED);

	}

	/**
	 * closeAll() runs before the reference is dropped, and the next initTwonkySource() fetches and
	 * resets the manager again.
	 */
	private void closeDataManager() {
		Logger.debug(TAG, "closeDataManager()");
		if (dataManager != null) {
			dataManager.closeAll();
			dataManager = null;
		}
	}

	/**
	 * Passes this object as the playback init callback, then clears initializing so isReady()
	 * returns true. Both listener kinds are told the session started, and the renderer cleanup
	 * commands are queued unless release has begun.
	 */
	private void initRenderingSession() {
		Logger.debug(TAG, "initRenderingSession()");
		BeamPlaybackManager.getInstance().init(context, this);
		initializing = false;

		setStackState(StackState.RENDERING_SESSION_INITIALIZED);

		if (listener != null) {
			listener.onRenderingSessionStarted();
		}

		notifyRenderingSessionStarted();

		if (!released) {
			handler.sendEmptyMessage(HDLR_CMD_OTHER_NMC_COMMANDS);
		}
	}

	/**
	 * Queued by release(); during a restart release() clears sourceStateRetained first, so the
	 * state is left where it was.
	 */
	private void closeRenderingSession() {
		Logger.debug(TAG, "closeRenderingSession()");
		BeamPlaybackManager.getInstance().release();

		// release() clears this during a restart, so the state is not moved back after the
		// session is closed.
		if (sourceStateRetained == true) {
			setStackState(StackState.TWONKY_SOURCE_INITIALIZED);
		}
	}

	/**
	 * Does nothing, not even a state change, when the SDK is already started. Otherwise it
	 * registers start-up settings (file logging on or off from preferences), browse settings with
	 * BASEURL and UDN as primary types and an image cache config, then starts asynchronous loading
	 * whose result arrives in ServiceLoaderListener.
	 */
	private void initTwonkySdk() {
		Logger.verbose(TAG, "initTwonkySdk()");

		boolean extraLogging = AppFlags.verboseLogging;
		boolean loggingEnabled = AppPreferences.isTwonkyLoggingEnabled();
		Logger.verbose(TAG, "initTwonkySdk(), loggingEnabled = " + loggingEnabled);

		if (!TwonkySDK.isStarted()) {
			if (loggingEnabled) {
				int loglevel = AppPreferences.getTwonkyLoggingLevel();
				Logger.verbose(TAG, "initTwonkySdk(), logLevel = " + loglevel);
				
				int logsrc = AppPreferences.getTwonkyLoggingSources();
				Logger.verbose(TAG, "initTwonkySdk(), logSources = " + logsrc);
				
				// show twonky file logs
				TwonkySDK.getServices().put(TwonkySDK.ServiceID.STARTUP,
						new Startup.Settings(extraLogging, logsrc, loglevel,
								null));
			} else {
				// don't show twonky file logs
				TwonkySDK.getServices().put(TwonkySDK.ServiceID.STARTUP,
						new StartupModule.StartupSettings(false,
								extraLogging));
			}

			Browse.BrowseSettings browseSettings = new Browse.BrowseSettings();
			browseSettings.addPrimaryType(Enums.Metadata.BASEURL);
			browseSettings.addPrimaryType(Enums.Metadata.UDN);

			TwonkySDK.getServices().put(TwonkySDK.ServiceID.BROWSE,
					browseSettings);

			// The same resource value fills both size arguments of the cache config.
			int cacheImageSize = context.getResources().getInteger(R.integer.cache_image_size);
			TwonkySDK.getServices().put(
		                TwonkySDK.ServiceID.IMAGE_CACHE,
		                new ImageCache.ImageCacheConfig(null, 0, cacheImageSize, 
		                        cacheImageSize, 0));
			    
			// Set before loading so that a release() arriving meanwhile (ordinal 3) skips both the
			// SDK unload and the stack close; onServicesLoaded() then sees released and queues the
			// unload itself.
			setStackState(StackState.LOADING_TWONKY_SDK);
			serviceLoader = new ServiceLoader(context.getApplicationContext(),
					TwonkySDK.class);
			serviceLoader.load(new ServiceLoaderListener());
		}
	}

	/**
	 * With the SDK started and a loader present, an unload task is registered and unloading starts
	 * asynchronously; otherwise the next step follows at once. Either way released takes priority
	 * over restarting when choosing between closing the stack and restarting the server.
	 */
	private void closeTwonkySdk() {
		Logger.verbose(TAG, "closeTwonkySDK()");
		if (TwonkySDK.isStarted() && serviceLoader != null) {
			// The task runs when the SDK finishes unloading, so the follow-up step is posted to
			// the handler rather than run directly.
			TwonkySDK.startup.getUnloadTasks().add(new Runnable() {
				@Override
				public void run() {
					Logger.verbose(TAG, "closeTwonkySDK() TwonkySDK unloaded");
					setStackState(StackState.TWONKY_STACK_INITIALIZED);
					if (released) {
						handler.sendEmptyMessage(HDLR_CMD_CLOSE_TWONKY_STACK);
					} else if (restarting) {
						handler.sendEmptyMessage(HDLR_CMD_STACK_RESTARTING);
					}
				}
			});

			serviceLoader.unloadAsync();
		} else if (released) {
			handler.sendEmptyMessage(HDLR_CMD_CLOSE_TWONKY_STACK);
		} else if (restarting) {
			handler.sendEmptyMessage(HDLR_CMD_STACK_RESTARTING);
		}
	}
	
	/**
	 * The server's port value is passed as a URL to device discovery; nothing happens when the
	 * manager or the value is null.
	 */
	private void signalLocalTmsInfo() {
		Logger.verbose(TAG, "signalLocalTMSInfoToNMC");
		if(TMSManager.getInstance() != null) {
			String localShareUrl = TMSManager.getInstance().getPortNum();
			if (localShareUrl != null) {
				com.pv.twonkyvideo.discovery.NmcManager.getInstance().discoverDevice(localShareUrl, context.getApplicationContext());
			}
		}
	}
	
	/**
	 * Called with an empty session id; any exception is ignored so the rest of the renderer
	 * cleanup still runs.
	 */
	private void pauseGlobalSlideshow() {
    	tm_string_class_j strSessionId = new tm_string_class_j("");
		try {
			final int DMRSetSlideshowTermination = (1 << 16);
			tm_dmr_cp_j.tm_dmrcp_ioctl_jni(DMRSetSlideshowTermination,
					"DMRSetSlideshowTermination pause global", 0, strSessionId);
		}catch(Exception e) {
			// errors are ignored
		}
	}
	
	private void clearRendererState() {
		RendererState.setState(0);
	}

	/**
	 * Queued after the first rendering session starts and after sessions are restored following a
	 * restart.
	 */
	private void cleanupRendererSession() {
		signalLocalTmsInfo();
		pauseGlobalSlideshow();
		clearRendererState();
	}

	/**
	 * On a trusted network, reconnecting to the last seen BSSID only re-enables auto client
	 * connect, while a different BSSID reconfigures the server. On an untrusted network auto
	 * connect is disabled and, in media share mode, a share-settings request is queued.
	 */
	private void handleTMSWifiConnected(String bssid) {
		Logger.debug(TAG, "handleTMSWifiConnected");

		if (TMSManager.getInstance() != null) {
			if (TMSManager.getInstance().isTrusted(bssid)) {
				// trusted network

				if (lastWifiBssid.equals(bssid)) {
					// reenable auto connect, if it was disabled
					TMSManager.getInstance().enableAutoClientConnect();
				}
				else {
					TMSManager.getInstance().reconfigServer();
				}

			} else {
				// untrusted network: disable auto connect
				TMSManager.getInstance().disableAutoClientConnect();

				// The request is not queued again while one is already waiting in the handler; the
				// handler itself also skips it while sharePending is set.
				if (TMSManager.getInstance().getMediaShareMode()
						&& !handler.hasMessages(HDLR_CMD_GET_TMS_SHARE_SETTINGS)) {
					handler.sendEmptyMessage(HDLR_CMD_GET_TMS_SHARE_SETTINGS);
				}
				
			}

			// Keep track of BSSID
			if (bssid != null) {
				// A null BSSID leaves the previous value, so the next connection is still compared
				// with the last known network.
				lastWifiBssid = bssid;
			}
		}
	}

	private void handleTMSWifiDisconnected() {
		Logger.debug(TAG, "handleTMSWifiDisconnected");
	}

	/**
	 * Reacts to the two stack status codes. For the up status, a pending restart reloads the SDK,
	 * a release closes the stack, and otherwise the server manager is told the server has started.
	 */
	@Override
	public void onStatus(int status) {
		Logger.debug(TAG, "onNmcHelperStatus:" + status);

		// The error is not shown during release or restart, or when no listener is set.
		if (status == 65537) {
			// NMC error
			if (!released && !restarting && listener != null) {
				listener.showError(R.string.twonkyStackFailure);
			}
		} else if (status == 65536) {
			// NMC up
			setStackState(StackState.TWONKY_STACK_INITIALIZED);
			if (!released && restarting) {
				Logger.debug(TAG, "onNmcHelperStatus() NMC is up, load TwonkySDK");
				setStackState(StackState.TWONKY_STACK_INITIALIZED);
				handler.sendEmptyMessage(HDLR_CMD_LOAD_TWONKYSDK);
			} else if (released) {
				Logger.debug(TAG, "onNmcHelperStatus() NMC is up, but app is exiting, close NMC");
				handler.sendEmptyMessage(HDLR_CMD_CLOSE_TWONKY_STACK);
			} else if (TMSManager.getInstance() != null) {
				Logger.debug(TAG, "onNmcHelperStatus() NMC is up the first time");
				TMSManager.getInstance().onServerStarted();
			}
		}

	}

	/**
	 * Listener for the Twonky SDK service loading.
	 */
	private class ServiceLoaderListener implements ServiceLoader.ServicesListener {

		/**
		 * The state becomes TWONKY_SDK_LOADED even after release, so ordinal checks stay correct.
		 * When not released, the image cache is attached to browse and source init is queued
		 * before the session step, so the session code runs with the source in place.
		 */
		@Override
		public void onServicesLoaded(ServiceLoader serviceLoader) {
			Logger.verbose(TAG, "onServicesLoaded()");
			setStackState(StackState.TWONKY_SDK_LOADED);
			if (!released) {
				// Set the image cache in the browse service
				TwonkySDK.browse.setImageCache(TwonkySDK.imageCache);
				handler.sendEmptyMessage(HDLR_CMD_INIT_TWONKY_SOURCE);
				if (restarting) {
					handler.sendEmptyMessage(HDLR_CMD_RESTORE_SESSIONS);
				} else {
					handler.sendEmptyMessage(HDLR_CMD_INIT_RENDERER_SESSION);
				}
				BrowseContentController.initBrowseIcons(context.getApplicationContext(), false);
			} else {
				handler.sendEmptyMessage(HDLR_CMD_UNLOAD_TWONKYSDK);
			}
		}

		/**
		 * Branches are tried in order: start-up reports an init failure, release continues to the
		 * stack close, and a restart is broadcast as a stack failure. The state stays at
		 * LOADING_TWONKY_SDK.
		 */
		@Override
		public void onServicesFailed(ServiceLoader serviceLoader,
				ServiceException e) {
			Logger.error(TAG, "onServicesFailed " + e);
			if (initializing) {
				// Notify listener for initialization failure
				if (listener != null) {
					listener.onInitFailed();
				}
			} else if(released) {
				handler.sendEmptyMessage(HDLR_CMD_CLOSE_TWONKY_STACK);
			}
			else if (restarting)
			{
				notifyStackFailed();
			}
		}
	}

	/**
	 * Inner private helper class for handling requests in separate thread.
	 */
	private class HelperThread extends Thread {
		/**
		 * Counted down once, after the handler exists, so awaitReady() returns only when
		 * getHandler() has a value.
		 */
		private final CountDownLatch readyLatch = new CountDownLatch(1);
		/**
		 * Assigned on the helper thread inside run() and read by the creating thread after
		 * awaitReady().
		 */
		private Handler handler;

		/**
		 * Constructor for the helper thread.
		 * 
		 * @param name
		 *            thread name
		 */
		public HelperThread(String name) {
			super(name);
		}

		/**
		 * Gets the command name.
		 * 
		 * Helper for logging.
		 * 
		 * @param command
		 *            the command ID
		 * @return command name for the command ID
		 */
		private final String getCommandName(int command) {
			// Used only for the log line of each handled message; ids without a case map to
			// "UNKNOWN".
			String commandName;

			switch (command) {
			case HDLR_CMD_CLOSE_RENDERER_SESSION:
				commandName = "HDLR_CMD_CLOSE_RENDERER_SESSION";
				break;
			case HDLR_CMD_CLOSE_TWONKY_SOURCE:
				commandName = "HDLR_CMD_CLOSE_TWONKY_SOURCE";
				break;
			case HDLR_CMD_CLOSE_TWONKY_STACK:
				commandName = "HDLR_CMD_CLOSE_TWONKY_STACK";
				break;
			case HDLR_CMD_INIT_RENDERER_SESSION:
				commandName = "HDLR_CMD_INIT_RENDERER_SESSION";
				break;
			case HDLR_CMD_LOAD_TWONKYSDK:
				commandName = "HDLR_CMD_LOAD_TWONKYSDK";
				break;
			case HDLR_CMD_INIT_TWONKY_SOURCE:
				commandName = "HDLR_CMD_INIT_TWONKY_SOURCE";
				break;
			case HDLR_CMD_INIT_TWONKY_STACK:
				commandName = "HDLR_CMD_INIT_TWONKY_STACK";
				break;
			case HDLR_CMD_OTHER_NMC_COMMANDS:
				commandName = "HDLR_CMD_OTHER_NMC_COMMANDS";
				break;
			case HDLR_CMD_UNLOAD_TWONKYSDK:
				commandName = "HDLR_CMD_UNLOAD_TWONKYSDK";
				break;
			case HDLR_CMD_RECONFIG_TMS:
				commandName = "HDLR_CMD_RECONFIG_TMS";
				break;
			case HDLR_CMD_GET_TMS_SHARE_SETTINGS:
				commandName = "HDLR_CMD_GET_TMS_SHARE_SETTINGS";
				break;
			case HDLR_CMD_TMS_SETTINGS_ERROR:
				commandName = "HDLR_CMD_TMS_SETTINGS_ERROR";
				break;
			case HDLR_CMD_SAVE_SESSIONS:
				commandName = "HDLR_CMD_SAVE_SESSIONS";
				break;
			case HDLR_CMD_STACK_RESTARTING:
				commandName = "HDLR_CMD_STACK_RESTARTING";
				break;
			case HDLR_CMD_RESTORE_SESSIONS:
				commandName = "HDLR_CMD_RESTORE_SESSIONS";
				break;
			case HDLR_CMD_RELEASE:
				commandName = "HDLR_CMD_RELEASE";
				break;
			case HDLR_CMD_ACQUIRE_LOCKS:
				commandName = "HDLR_CMD_ACQUIRE_LOCKS";
				break;
			case HDLR_CMD_RELEASE_LOCKS:
				commandName = "HDLR_CMD_RELEASE_LOCKS";
				break;
			case HDLR_CMD_SLEEPING_STATUS_CHANGED:
				commandName = "HDLR_CMD_SLEEPING_STATUS_CHANGED";
				break;
				
			case HDLR_CMD_INIT_MEDIASTORE_SOURCE:
				commandName = "HDLR_CMD_INIT_MEDIASTORE_SOURCE";
				break;
			case HDLR_CMD_CLOSE_MEDIASTORE_SOURCE:
				commandName = "HDLR_CMD_CLOSE_MEDIASTORE_SOURCE";
				break;
			case HDLR_CMD_CLOSE_DATAMANAGER:
				commandName = "HDLR_CMD_CLOSE_DATAMANAGER";
				break;
			default:
				commandName = "UNKNOWN";
			}

			return commandName;
		}

		/**
		 * Helper thread procedure.
		 */
		public void run() {
			// Looper.prepare() must come before the no-argument Handler constructor, which binds
			// to the current thread's looper; Looper.loop() then processes messages until the
			// looper quits.
			Looper.prepare();
			handler = new Handler() {
				public void handleMessage(Message msg) {
					// Every handled command is logged with the stack state it started from.
					Logger.verbose(TAG, "Helper thread got message "
							+ getCommandName(msg.what) + ", stackState="
							+ StackState.describe(stackState));

					switch (msg.what) {
					case HDLR_CMD_INIT_TWONKY_STACK:
						initTwonkyStack();
						break;
					case HDLR_CMD_CLOSE_TWONKY_STACK:
						closeTwonkyStack();
						break;
					case HDLR_CMD_LOAD_TWONKYSDK:
						initTwonkySdk();
						break;
					case HDLR_CMD_UNLOAD_TWONKYSDK:
						closeTwonkySdk();
						break;
					case HDLR_CMD_INIT_TWONKY_SOURCE:
						initTwonkySource();
						break;
					case HDLR_CMD_CLOSE_TWONKY_SOURCE:
						closeTwonkySource();
						break;
					case HDLR_CMD_INIT_RENDERER_SESSION:
						initRenderingSession();
						break;
					case HDLR_CMD_CLOSE_RENDERER_SESSION:
						closeRenderingSession();
						break;
					case HDLR_CMD_OTHER_NMC_COMMANDS:
						cleanupRendererSession();
						break;
					case HDLR_CMD_GET_TMS_SHARE_SETTINGS:
						// Repeated requests while one is pending are dropped here.
						if (!sharePending) {
							sharePending = true;

							if (listener != null) {
								listener.onShareSettingsRequired();
							}
						}
						break;
					case HDLR_CMD_RECONFIG_TMS:
						if (TMSManager.getInstance() != null) {
							TMSManager.getInstance().reconfigServer();
						}
						break;
					case HDLR_CMD_TMS_SETTINGS_ERROR:
						notifyStackFailed();
						break;
					case HDLR_CMD_SAVE_SESSIONS:
						saveSessions();
						break;
					case HDLR_CMD_STACK_RESTARTING:
						// The state is set to RESTARTING_TWONKY_STACK before the server restart;
						// the later stack-up status in onStatus() continues the restart.
						if (TMSManager.getInstance() != null) {
							setStackState(StackState.RESTARTING_TWONKY_STACK);
							TMSManager.getInstance().restartTMS();
						}
						break;
					case HDLR_CMD_RESTORE_SESSIONS:
						restoreSessions();
						break;
					case HDLR_CMD_RELEASE:
						release();
						break;
					case HDLR_CMD_ACQUIRE_LOCKS:
						acquireLocks();
						break;
					case HDLR_CMD_RELEASE_LOCKS:
						releaseLocks();
						break;
					case HDLR_CMD_SLEEPING_STATUS_CHANGED:
						// The value was boxed by onTMSSleepingStatusChanged().
						Boolean sleeping = (Boolean) msg.obj;
						handleSleepStatusChanged(sleeping.booleanValue());
						break;						
					case HDLR_CMD_INIT_MEDIASTORE_SOURCE:
						initDataManager();
						break;
					case HDLR_CMD_CLOSE_MEDIASTORE_SOURCE:
						closeMediaStoreDatasource();
						break;
					case HDLR_CMD_CLOSE_DATAMANAGER:
						closeDataManager();
						break;
					}
				}
			};

			Logger.verbose(TAG, "Thread created");
			// Counted down after the handler is assigned and before entering the loop, so messages
			// posted right after awaitReady() are queued and then handled.
			readyLatch.countDown();
			Looper.loop();
		}

		/**
		 * Gets the handler for posting messages.
		 * 
		 * @return the handler
		 */
		public Handler getHandler() {
			return handler;
		}

		/**
		 * Waits until the helper thread is ready for processing messages.
		 */
		public void awaitReady() {
			// If interrupted, it logs and returns without waiting further.
			Logger.verbose(TAG, "Waiting for helper thread to start up.");
			try {
				readyLatch.await();
			} catch (InterruptedException e) {
				Logger.debug(TAG,
						"Helper message handler startup interrupted: ", e);
			}
		}
	}

	/**
	 * Sets the listener for the callbacks.
	 * 
	 * @param listener
	 *            the listener to set
	 * @throws IllegalArgumentException
	 * @throws NullPointerException
	 */
	public void setListener(TwonkyManagerListener listener)
			throws IllegalArgumentException, NullPointerException {
		// Replaces any earlier listener; null and listeners that are not ContextWrapper instances
		// are rejected with the exceptions declared.
		if (listener == null) {
			throw new NullPointerException(
					"TwonkyManagerListener cannot be null!!!");
		} else if (!(listener instanceof ContextWrapper)) {
			throw new IllegalArgumentException(
					"TwonkyManagerListener has to be a ContextWrapper instance!!!");
		}

		this.listener = listener;
	}

	/**
	 * Duplicates, as judged by equals(), are ignored.
	 */
	public static void registerStatusListener(StatusListener listener) {
		Logger.info(TAG, "registerStatusListener, listener=" + listener);
		synchronized (statusListeners) {
			if (!statusListeners.contains(listener)) {
				statusListeners.add(listener);
			}
		}
	}

	public static void unregisterStatusListener(StatusListener listener) {
		unregisterStatusListener(listener, false);
	}

	/**
	 * When clearAll is true the given listener is ignored and every listener is removed.
	 */
	public static void unregisterStatusListener(StatusListener listener,
			boolean clearAll) {
		Logger.info(TAG, "unregisterStatusListener, listener=" + listener);
		synchronized (statusListeners) {
			if (clearAll) {
				statusListeners.clear();
			} else if (statusListeners.contains(listener)) {
				statusListeners.remove(listener);
			}
		}
	}

	/**
	 * Example: initialized true with state TWONKY_SDK_LOADED (4 >= 2) gives true; after
	 * closeTwonkyStack() sets NULL (0) it gives false.
	 */
	public boolean isInitialized() {
		Logger.verbose(TAG, "isInitialized, value=" + initialized
				+ ", stack state=" + StackState.describe(stackState));
		return initialized
				&& stackState.ordinal() >= StackState.TWONKY_STACK_INITIALIZED
						.ordinal();
	}

	/**
	 * False from initAsync() until initRenderingSession() runs.
	 */
	public boolean isReady() {
		Logger.verbose(TAG, "isReady, value=" + !initializing);
		return !initializing;
	}

	/**
	 * Iterates by index over the shared list and skips null entries.
	 */
	private void notifyStackFailed() {
		for (int i = 0; i < statusListeners.size(); ++i) {
			StatusListener listener = statusListeners.get(i);
			if (listener != null) {
				listener.onStackFailed();
			}
		}
	}

	private void notifyStackRestarting() {
		for (int i = 0; i < statusListeners.size(); ++i) {
			StatusListener listener = statusListeners.get(i);
			if (listener != null) {
				listener.onStackRestarting();
			}
		}
	}

	private void notifyRenderingSessionStarted() {
		for (int i = 0; i < statusListeners.size(); ++i) {
			StatusListener listener = statusListeners.get(i);
			if (listener != null) {
				listener.onRenderingSessionStarted();
			}
		}
	}

	/**
	 * Runs on the helper thread as the first restart step, before the source is closed and the SDK
	 * unloaded; does nothing when there is no playback manager.
	 */
	private void saveSessions() {
		Logger.debug(TAG, "saveSessions()");
		BeamPlaybackManager beamPlayback = BeamPlaybackManager.getInstance();

		// Identifiers are read after pausing and before the players are released.
		// restoreSessions() uses them to reselect the renderer.
		if (beamPlayback != null) {
			// stop sync, pause playback, save player identifiers
			beamPlayback.stopSync();
			beamPlayback.pauseSession();
			savedRendererId = beamPlayback.getRendererId();
			savedRendererName = beamPlayback.getRendererName();
			savedRendererAddress = beamPlayback.getRendererAddress();
			// put the player back into the default mode
			beamPlayback.restoreDefaultRenderer();
			// release the render module
			beamPlayback.releaseLocalPlayerModule();
			// release the proxy player service
			beamPlayback.releaseProxyPlayerService();
		}
	}

	/**
	 * Rebuilds the local player module, re-registers the local player and the proxy service,
	 * reselects the saved renderer and resumes. Then restarting is cleared, the server manager is
	 * told the restart completed, renderer cleanup is queued and the download listener is added
	 * again.
	 */
	private void restoreSessions() {
		Logger.debug(TAG, "restoreSessions()");
		BeamPlaybackManager beamPlayback = BeamPlaybackManager.getInstance();

		if (beamPlayback != null) {
			// re-init the renderer module
			beamPlayback.initLocalPlayerModule();
			// re-register to playback events
			beamPlayback.registerLocalPlayer();
			beamPlayback.initProxyPlayerService();
			// remember last playing renderer
			if (savedRendererId != null && savedRendererName != null) {
				beamPlayback.setRenderer(new RendererInfo(
						savedRendererId, savedRendererName, savedRendererAddress));
			}
			// resume the render session
			beamPlayback.resumeSession();
		}
		// Status listeners are notified even when there is no playback manager.
		notifyRenderingSessionStarted();
		restarting = false;

		if (TMSManager.getInstance() != null) {
			TMSManager.getInstance().onStackRestartCompleted();
		}
		handler.sendEmptyMessage(HDLR_CMD_OTHER_NMC_COMMANDS);

		addDownloadListener();
	}

	/**
	 * Runs on the helper thread after releaseAsync() cleared the queue; every close step it queues
	 * runs after it returns, in the order queued.
	 */
	private void release() {
		Logger.info(TAG, "release() stackState="
				+ StackState.describe(stackState));

		if (listener != null) {
			listener.onReleaseStarted();
		}

		// A restart pending at a lower state still closes the session, with the state rollback
		// turned off.
		if (stackState.ordinal() >= StackState.RENDERING_SESSION_INITIALIZED
				.ordinal()) {
			handler.sendEmptyMessage(HDLR_CMD_CLOSE_RENDERER_SESSION);
		} else if (restarting) {
			// a restart is pending: close the rendering session anyway
			sourceStateRetained = false;
			handler.sendEmptyMessage(HDLR_CMD_CLOSE_RENDERER_SESSION);
		}

		// Example: at TWONKY_SOURCE_INITIALIZED (5) the source close is queued but no session
		// close, unless a restart is pending.
		if (stackState.ordinal() >= StackState.TWONKY_SOURCE_INITIALIZED
				.ordinal()) {
			handler.sendEmptyMessage(HDLR_CMD_CLOSE_TWONKY_SOURCE);
		}
		
		// close the data manager
		handler.sendEmptyMessage(HDLR_CMD_CLOSE_DATAMANAGER);

		// From TWONKY_SDK_LOADED up, the unload task closes the stack afterwards, because released
		// is already true.
		if (stackState.ordinal() >= StackState.TWONKY_SDK_LOADED.ordinal()) {
			handler.sendEmptyMessage(HDLR_CMD_UNLOAD_TWONKYSDK);
		} else if (stackState.ordinal() != StackState.LOADING_TWONKY_SDK
				.ordinal()) {
			if (stackState.ordinal() >= StackState.TWONKY_STACK_INITIALIZED
					.ordinal()) {
				handler.sendEmptyMessage(HDLR_CMD_CLOSE_TWONKY_STACK);
			} else if (stackState.ordinal() < StackState.RESTARTING_TWONKY_STACK
					.ordinal()) {
				// the stack was never initialized; not notified while restarting
				if (listener != null) {
					listener.onStackClosed();
				}
			}
		}

		// Stops download-queue callbacks so they no longer acquire or release locks after release.
		removeDownloadListener();
		
		Logger.debug(TAG, "release() release wifi locks");	
		// The locks were already released in releaseAsync(); releasing a non-counted lock again
		// here has no further effect.
		if(mWifiLock != null) {
			mWifiLock.release();
		} else {
			Logger.error(TAG, "release() mWifiLock == null");	
		}
		
		if(mWakeLock != null) {
			mWakeLock.release();
		} else {
			Logger.error(TAG, "release() mWakeLock == null");
		}
	}

	private void removeDownloadListener() {
		Logger.verbose(TAG, "removeDownloadListener()");

		DownloadManagerHelper.getInstance().removeQueueListener(this);
	}

	/**
	 * The flag is set on the caller's thread before the command is queued, so acquireLocks() sees
	 * it when the message runs.
	 */
	public void acquireWifiWakeLocksForBeaming() {
		Logger.verbose(TAG, "acquireWifiWakeLocksForBeaming()");
		beamingLockHeld = true;
		handler.sendEmptyMessage(HDLR_CMD_ACQUIRE_LOCKS);
	}

	public void acquireWifiWakeLocksForDownload() {
		Logger.verbose(TAG, "acquireWifiWakeLocksForDownload()");
		addDownloadListener();
		// The flag is set before the message is queued so that acquireLocks() sees it when the
		// message runs.
		downloadLockHeld = true;
		handler.sendEmptyMessage(HDLR_CMD_ACQUIRE_LOCKS);

	}

	/**
	 * Acquires both locks when any reason holds; with reference counting off, repeated calls still
	 * need only one release.
	 */
	private void acquireLocks() {
		Logger.verbose(TAG, "acquireLocks()");
		if (awake || beamingLockHeld || downloadLockHeld) {
			Logger.debug(TAG, "acquireLocks() acquiring");
			mWifiLock.acquire();
			mWakeLock.acquire();
		}
	}

	/**
	 * The locks are released only if releaseLocks() finds no other reason left to hold them.
	 */
	public void releaseWifiWakeLocksForBeaming() {
		Logger.verbose(TAG, "releaseWifiWakeLocksForBeaming()");
		beamingLockHeld = false;
		Message msg = handler.obtainMessage(HDLR_CMD_RELEASE_LOCKS);
		handler.sendMessage(msg);
	}

	public void releaseWifiWakeLocksForDownload() {
		Logger.verbose(TAG, "releaseWifiWakeLocksForDownload()");
		downloadLockHeld = false;
		Message msg = handler.obtainMessage(HDLR_CMD_RELEASE_LOCKS);
		handler.sendMessage(msg);
	}

	/**
	 * Example: with beaming finished but a download still running, downloadLockHeld is true and
	 * both locks stay held.
	 */
	private void releaseLocks() {
		Logger.verbose(TAG, "releaseLocks()");
		if (!awake && !beamingLockHeld && !downloadLockHeld) {
			Logger.debug(TAG, "releaseLocks() releasing");
			mWifiLock.release();
			mWakeLock.release();
		}
	}

	/**
	 * Waking acquires the locks at once. Going to sleep first checks the download queue, then
	 * clears awake and releases only if no beaming or download reason remains.
	 */
	private void handleSleepStatusChanged(boolean sleeping) {
		Logger.verbose(TAG, "sleepStatusChanged() sleeping = " + sleeping);
		
		if (!sleeping){
			awake = true;
			acquireLocks();
		} else {
			// The download queue is checked while awake is still true. If a download is running,
			// downloadLockHeld becomes true first, so the releaseLocks() below keeps both locks.
			addDownloadListener();
			onQueueUpdated();
			awake = false;
			releaseLocks();
		}
	}

	private void addDownloadListener() {
		Logger.verbose(TAG, "addDownloadListener()");
		DownloadManagerHelper.getInstance().addQueueListener(this);
	}

	/**
	 * Any item with DOWNLOADING status acquires the locks for download, which also registers this
	 * listener again; otherwise the download reason is dropped.
	 */
	@Override
	public void onQueueUpdated() {
		Logger.verbose(TAG, "onDownloadCountChange()");
		if (DownloadManagerHelper.getInstance().countByStatus(
				DownloadManagerHelper.ItemStatus.DOWNLOADING) > 0) {
			acquireWifiWakeLocksForDownload();
		} else {
			releaseWifiWakeLocksForDownload();
		}
	}

	/**
	 * Runs on the caller's thread. A null state is handled like DISCONNECTED, CONNECTED passes the
	 * BSSID on, and other states are ignored; nothing happens when there is no server manager.
	 */
	@Override
	public void onWifiStateChanged(String currentBSSID,
			NetworkInfo.DetailedState detailedState, String currentSSID,
			Boolean isSecureConnection) {
		Logger.verbose(TAG, "onWifiStateChange, currentBSSID " 
				+ currentBSSID + " detailedState " + detailedState
				+ " currentSSID " + currentSSID
				+ " secureConnection " + isSecureConnection);
		
		if (detailedState == null) {
			Logger.verbose(TAG, "DetailedState null, NetworkInfo.State.DISCONNECTED");
			if (TMSManager.getInstance() != null) {
				handleTMSWifiDisconnected();
			}
		} else if (detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) {
			Logger.verbose(TAG, "NetworkInfo.State.CONNECTED");
			if (TMSManager.getInstance() != null) {
				handleTMSWifiConnected(currentBSSID);
			} 
		} else if (detailedState.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
			Logger.verbose(TAG, "NetworkInfo.State.DISCONNECTED");
			if (TMSManager.getInstance() != null) {
				handleTMSWifiDisconnected();
			}
		} 
			
	}
}
