/*
 * Runs an Android started service that installs, starts, restarts and stops a native media server,
 * and keeps the UI informed through broadcasts. onStart turns each incoming action into a Runnable
 * posted to a private looper thread, so the action methods and settleState run one after another
 * on that thread; the shutdown action and the rejection of late intents are handled directly in
 * onStart. Wi-Fi, storage, language and share-settings events can stop, restart or reconfigure the
 * running server. Failures that leave the state at IDLE make settleState ask the service to shut
 * itself down. A separate monitor thread polls the server's status over RPC to report scan
 * progress and results.
 */
package com.pv.tmslib;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pv.tmsutil.ServiceActions;
import com.pv.tmsutil.ServiceHelper;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.utils.AppFlags;
import com.pv.utils.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

/**
 * The service keeps one server state machine. Every intent is
 * turned into a task on the looper thread, so those tasks run one at a time. Each task stores the
 * action's result in state and then calls settleState.
 */
public class TwonkyMobileService extends Service {
  
  private static final String TAG = "TMS_SERV";

  /**
   * Set once the shutdown action arrives; from then on onStart rejects every other action and
   * onConfigurationChanged posts nothing.
   */
  private boolean shuttingDown = false;
  /**
   * Owns the Handler that posted tasks run on; onDestroy quits its looper and clears this field.
   */
  ServiceLooperThread looperThread;
  /**
   * Created in onCreate and set to null by shutdown; the action methods expect it to still be set
   * when they run.
   */
  TmsServer server = null;
  /**
   * Parent of the app's files directory; used as the server's install root and as the folder
   * holding the installed-version file.
   */
  private String appPath = null;
  /**
   * Language code the server was last started with; actionConfigChanged compares the current
   * locale against it to decide whether to restart.
   */
  private String language = null;
  /**
   * Chosen by SDK level in createController; its lock is acquired in onCreate and released by
   * shutdown.
   */
  ServiceController controller = null;
  /**
   * Current server state, written on the looper thread from the value an action method returns and
   * then from settleState.
   */
  private ServerState state = ServerState.IDLE;
  /**
   * Set when a server is stopped for a reason the user should hear about; shutdown reads it to
   * send its extra error in the main app and then clears it.
   */
  boolean restartPending = false;
  /**
   * Set by onWifiTimeout before it stops the server; shutdown checks it ahead of restartPending,
   * so a Wi-Fi timeout is reported when both are set, then clears it.
   */
  boolean wifiTimedOut = false;
  /**
   * BSSID of the network the running server serves; actionWifiChange compares new network IDs with
   * it to tell a restored connection from a switch to another network.
   */
  String connectedBssid = null;
  /**
   * Share settings in use for the current network; its toString() is what gets passed to the
   * server and put into broadcasts.
   */
  private ShareSettingsHelper.ShareSettings contentDir;
  /**
   * Delay before a lost Wi-Fi connection stops the server: 60000 ms, one minute.
   */
  private final int wifiTimeoutMs = 60000;
  /**
   * Timeout in milliseconds handed to each RPC request sent to the server.
   */
  private static int rpcTimeoutMs = 5000;
  /**
   * Appended to the server's RPC URL to ask for a rescan.
   */
  private static String rescanPath = "rescan/";
  /**
   * Appended to the server's RPC URL to fetch the status reply that parseScanStatus reads.
   */
  private static String statusPath = "info_status/";
  /**
   * Upper bound, in summed milliseconds of short polls, on how long the monitor waits to see a
   * scan begin.
   */
  private static int scanWaitLimit = 2500;
  /**
   * Sleep between polls while waiting for a scan to start.
   */
  private static int shortPollIntervalMs = 200;
  /**
   * Sleep between polls while a scan is underway.
   */
  private static int pollIntervalMs = 1000;
  /**
   * Last non-zero code sent by broadcastError or broadcastErrorDetail; a cause of 0 resends it.
   */
  private int lastErrorCode = 0;
  /**
   * Plays the same role as lastErrorCode, but for broadcastErrorCanceled.
   */
  private int lastCancelCode = 0; 
  /**
   * Pending delayed task that stops the server after Wi-Fi loss; a non-null value means a timer
   * counts as running.
   */
  private Runnable wifiTimeoutTask;
  /**
   * Created in onCreate, registered in actionStart once a Wi-Fi network is found, and unregistered
   * in shutdown.
   */
  private WifiStateChangeReceiver wifiReceiver = null;
  /**
   * Created in onCreate, registered in actionStart before the Wi-Fi check, and unregistered in
   * shutdown.
   */
  private MediaMountReceiver mediaReceiver = null;
  /**
   * Polling thread. A Java Thread can be started only once, so startScanMonitor builds a new one
   * each time.
   */
  private Thread scanMonitor = null;
  /**
   * Shared with the monitor thread. When true, the next status reply that still shows a scan makes
   * the monitor send one progress broadcast and clear the flag.
   */
  private boolean rescanPending = false;
  /**
   * When true, an interrupted or failing monitor exits without broadcasting that a rescan is
   * needed; stopScanMonitor sets it from its argument.
   */
  private boolean scanMonitorStopped = false;
  /**
   * Read by a newly started monitor to decide whether to wait first for the scan to begin.
   */
  private boolean waitForScanStart = false;
  /**
   * Remember flag of the current share settings, sent with the start, share-change and edit
   * broadcasts.
   */
  private boolean remember = false;
  /**
   * String resource id of a comma-separated list of supported language codes, taken from the start
   * intent. 0 means no list was given, so every language falls back to English.
   */
  private int languagesSupported = 0;
  /**
   * Passed to the server on each start; a start intent with extras replaces it with its
   * "privacyPolicyFlag" string.
   */
  private String privacyPolicyFlag = "1";

  /**
   * STARTING and RESTARTING mean the service waits for share settings from the UI before the
   * server can run. IDLE, when left behind by a task, makes settleState shut the service down.
   * STOPPING means a shutdown has already been requested.
   */
  private enum ServerState { 
    IDLE,
    RUNNING,
    STARTING,
    RESTARTING,
    STOPPING,
  };
  
	private void createController() {
		// Build.VERSION.SDK holds the API level as a string. From DONUT (level 4) upward a
		// MulticastLocker is created; below it, a WifiLocker.
		int currentapiVersion = Integer.parseInt(Build.VERSION.SDK);
		if (currentapiVersion >= Build.VERSION_CODES.DONUT) {
		  controller = new MulticastLocker(this);
		}
		else {
		  controller = new WifiLocker(this);
		}
  }
	
  private void startController() {
    // Does nothing when no controller was created; stopController below follows the same rule.
    if (controller != null) {
      controller.acquireLock();
    }
  }

  private void stopController() {
    // Reached from shutdown, so the lock taken in onCreate is given back when the service stops.
    if (controller != null) {
      controller.releaseLock();
    }
  }

  @Override 
  public IBinder onBind(Intent intent) { 
    Logger.debug(TAG, "onBind"); 
    return null; 
  }
  
  @Override 
  public void onRebind(Intent intent) { 
    Logger.debug(TAG, "onRebind"); 
    super.onRebind(intent);
  }
  
  @Override 
  public boolean onUnbind(Intent intent) { 
    Logger.debug(TAG, "onUnbind"); 
    return super.onUnbind(intent);
  }

  @Override  
  public void onCreate() {
    Logger.debug(TAG, "onCreate");
    super.onCreate();

    shuttingDown = false;
    createController();
    startController();
    // The receivers are only built here; they are registered with the system later, once
    // actionStart has found storage and a network.
    if (wifiReceiver == null) {
      wifiReceiver = new WifiStateChangeReceiver();
    }
    if (mediaReceiver == null) {
      mediaReceiver = new MediaMountReceiver();
    }
    appPath = getFilesDir().getParentFile().getAbsolutePath();
    Logger.debug(TAG, "application path is " + appPath);
    server = new TmsServer(this, appPath);
    // onCreate blocks on the latch until the thread has created its Handler, so onStart can post
    // to looperThread.handler right away. If the wait is interrupted, the error is only logged.
    looperThread = new ServiceLooperThread();
    looperThread.start();
    try {
      looperThread.ready.await();
    } catch (InterruptedException e) {
      Logger.error(TAG, "Service startup interrupted");
      e.printStackTrace();
    }
  }
  
  private void shutdown(boolean rejectQueuedIntents) {
    // Releases the server, the lock and the receivers, tells the main app why a running server
    // went away, and can ask for the shutdown action. Each field is set to null so a second call
    // skips the parts already released.
    Logger.debug(TAG, "called destroy " + Boolean.toString(rejectQueuedIntents));
    if (server != null) {
      server.shutdown();
      server = null;
    }
    stopController();
    if (wifiReceiver != null) {
      wifiReceiver.unregister(this);
      wifiReceiver = null;
    }
    if (mediaReceiver != null) {
      mediaReceiver.unregister(this);
      mediaReceiver = null;
    }
    
    // In the main app, a Wi-Fi timeout is reported in preference to a pending restart; with
    // neither flag set, nothing is sent.
    if (isMainApp()) {
      if (wifiTimedOut) {
        // Let the user know why the server stopped
        broadcastError(8);
      }
      else if (restartPending) {
        // Let the user know why the server stopped
        broadcastError(9);
      }
    }
    // Both flags are cleared so that a later shutdown does not repeat the message.
    wifiTimedOut = false;
    restartPending = false;
  
    // The state machine passes true, so the shutdown action reaches onStart as a new intent and
    // sets shuttingDown. onDestroy passes false because the service is already ending.
    if (rejectQueuedIntents) {
      // Ask for the shutdown action; intents arriving until then are rejected.
      requestShutdown();  
    }
  }
	
  @Override
  public void onDestroy() {
    Logger.debug(TAG, "onDestroy");
    // The looper is quit before shutdown runs, so queued tasks are dropped instead of running
    // after shutdown has cleared the server.
    if ((looperThread != null) && (looperThread.handler != null)) {
      // Stop the handler thread without running the remaining posted tasks.
      looperThread.handler.getLooper().quit();
      looperThread = null;
    }
    shutdown(false);
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    Logger.debug(TAG, "onLowMemory"); 
    
    // Posting at the front makes the stop run before any queued action. No settleState follows
    // because actionStop returns STOPPING.
    Runnable task = new Runnable() {
      public void run() {
        state = actionStop();
      }
    };
    
    // Run the stop ahead of any queued tasks.
    looperThread.handler.postAtFrontOfQueue(task);
    
    super.onLowMemory();
  } 

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY lets the system recreate the service after its process dies and deliver a null
    // intent, which onStart treats as a crash restart. The base class forwards the call to
    // onStart, where all the work happens.
    super.onStartCommand(intent, flags, startId);
    return START_STICKY;
  }

  @Override
  public void onStart(Intent intent, final int startId) {
    // A null intent comes from a sticky restart; the UI is told the service is ready, and nothing
    // is queued.
    if (intent == null) {
      Logger.warn(TAG, "onStart: intent is null. Restarted after crash.");
      broadcastCrashRestart();
      return;
    }
    
    // The logging flag is applied here, before the log line below, so logging for this very
    // request already follows the caller's choice.
    if (intent.getAction().equals(ServiceActions.getStartTmsAction(TwonkyMobileService.this))) {
      if (intent.getExtras() != null) { 
        // Load debug logging flag
        AppFlags.loggingEnabled = intent.getExtras().getBoolean("logging", false);
      }
    }

    Logger.info(TAG, "onStart: action=" + intent.getAction() +
        ", startId=" + startId + ".");
    
    super.onStart(intent, startId);
    
    // The shutdown action overrides all others, whatever the current state.
    if (intent.getAction().equals(ServiceActions.getShutdownAction(this))) {
      shuttingDown = true;
      stopSelf();
      // In the main app, stopSelf lets the service end through onDestroy; in any other package,
      // System.exit ends the process at once.
      if (!isMainApp()) {
        // Embedded case: exit the whole process.
        System.exit(0);
      }
    } 

    else if (shuttingDown) {
      // Reject all other requests while shutting down
      rejectIntent(intent);
      // Each rejected intent also calls stopSelf, repeating the stop request.
      stopSelf();
    }     
  
    else if (intent.getAction().equals(ServiceActions.getStartTmsAction(this))) {
      Logger.debug(TAG, "ACTION_START_TMS");

      Bundle extras = intent.getExtras();
      // Bundle lookups return 0 and null for missing keys, so a start intent whose extras lack
      // these keys resets both fields to those values.
      if (extras != null) {
        languagesSupported = extras.getInt("languagesSupported");
        privacyPolicyFlag = extras.getString("privacyPolicyFlag");
      }
      
      // The start and its settleState run together on the looper. A start that fails from IDLE
      // leaves IDLE, so the same task shuts the service down.
      Runnable task = new Runnable() {
        public void run() {
          state = actionStart();
          state = settleState();
        }
      };
      looperThread.handler.post(task);
    }
    
    else if (intent.getAction().equals(ServiceActions.getRestartTmsAction(this))) {
      Logger.debug(TAG, "ACTION_RESTART_TMS");
      
      Runnable task = new Runnable() {
        public void run() {
          state = actionRestart();
          state = settleState();
        }
      };
      looperThread.handler.post(task);
    }
    
    else if (intent.getAction().equals(ServiceActions.getScanStatusAction(this))) {
      Bundle extras = intent.getExtras();
      boolean doScan = false;
      if (extras != null) {
        // rescan=true asks the server to rescan and then waits for the scan to start; false only
        // makes sure a monitor reports the current scan state.
        doScan = extras.getBoolean("rescan", false);
      }
      Logger.debug(TAG, "ACTION_SCAN_STATUS rescan " + doScan);
      if (doScan) {
        Runnable task = new Runnable() {
          public void run() {
            actionRescan();
            state = settleState();
          }
        };
        looperThread.handler.post(task);
      }
      else {
        Runnable task = new Runnable() {
          public void run() {
            requestScan(false);
            state = settleState();
          }
        };
        looperThread.handler.post(task);
      }
    }
   
    else if (intent.getAction().equals(ServiceActions.getStopTmsAction(this))) {
      Logger.debug(TAG, "ACTION_STOP_TMS");
      
      // No settleState follows: actionStop already returns STOPPING and requests the shutdown
      // itself unless one is in progress.
      Runnable task = new Runnable() {
        public void run() {
          state = actionStop();
        }
      };
      looperThread.handler.post(task);
    }

    else if (intent.getAction().equals(ServiceActions.getWifiChangeAction(this))) {
      Logger.debug(TAG, "ACTION_WIFI_CHANGE");
      
      Runnable task = new Runnable() {
        public void run() {
          state = actionWifiChange();
          state = settleState();
        }
      };
      looperThread.handler.post(task);
    }
    
    else if (intent.getAction().equals(ServiceActions.getMediaChangeAction(this))) {
      Logger.debug(TAG, "ACTION_MEDIA_CHANGE");
      
      Runnable task = new Runnable() {
        public void run() {
          state = actionMediaChange();
          state = settleState();
        }
      };
      looperThread.handler.post(task);
    }

    else if (intent.getAction().equals(ServiceActions.getEditSettingsAction(this))) {
      Logger.debug(TAG, "ACTION_EDIT_SETTINGS");
      
      Runnable task = new Runnable() {
        public void run() {
          state = actionEditSettings();
          state = settleState();
        }
      };
      looperThread.handler.post(task);
    }
    
    else if (intent.getAction().equals(ServiceActions.getShareSettingsAvailableAction(this)) ||
             intent.getAction().equals(ServiceActions.getShareSettingsErrorAction(this)) ||
             intent.getAction().equals(ServiceActions.getShareSettingsCanceledAction(this))) {
      // ShareSettingsTask picks its handler by action and runs settleState itself.
      ShareSettingsTask task = new ShareSettingsTask(this, intent);
      looperThread.handler.post(task);
    }

    else if (intent.getAction().equals(ServiceActions.getNativeErrorAction(this))) {
      // This runs on the looper thread, like the other actions.
      final String error = intent.getStringExtra("error");
      Runnable task = new Runnable() {
        public void run() {
          state = handleNativeError(error);
          state = settleState();
        }
      };
      looperThread.handler.post(task);
    }
    
    else {
      // Ignore other received intents 
      Logger.debug(TAG, "Unknown service action: " + intent.getAction());
      // Even an unknown action gets a settleState pass, so one that arrives while IDLE shuts the
      // service down.
      Runnable task = new Runnable() {
        public void run() {
          state = settleState();
        }
      };
      looperThread.handler.post(task);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Skipped while shutting down. Otherwise the task restarts a running server if the locale now
    // maps to a different language.
    if (!shuttingDown) {
      Logger.debug(TAG, "onConfigurationChanged lang is " + 
          newConfig.locale.getLanguage());
      Runnable task = new Runnable() {
        public void run() {
          state = actionConfigChanged();
          state = settleState();
        }
      };
      looperThread.handler.post(task);
    }
  }
    
  //----------------------------------------------------------
  //  Rejected Intent Processing Methods 
  //----------------------------------------------------------
  
  /**
   * Force the completion of requests received while in-progress of shutting 
   * down.
   */
  private void rejectIntent(Intent intent) {
    // Each rejected action gets the broadcast its sender waits for. A start repeats the last error
    // (cause 0). A restart or edit reports not-running with cause 0. A scan request reports that a
    // rescan is needed, and a stop reports that no running server was stopped.
    if (intent.getAction().equals(ServiceActions.getStartTmsAction(this))) {
      broadcastError(0);
    }
    
    else if (intent.getAction().equals(ServiceActions.getRestartTmsAction(this))) {
      broadcastStatus(0);
    }
    
    else if (intent.getAction().equals(ServiceActions.getScanStatusAction(this))) {
      broadcastRescanNeeded();
    }
   
    else if (intent.getAction().equals(ServiceActions.getStopTmsAction(this))) {
      broadcastStateChanged(false);
    }

    else if (intent.getAction().equals(ServiceActions.getWifiChangeAction(this)) ||
             intent.getAction().equals(ServiceActions.getMediaChangeAction(this))) {
      // No broadcast to send. 
    }
    
    else if (intent.getAction().equals(ServiceActions.getEditSettingsAction(this))) {
      broadcastStatus(0);
    }
    
    else if (intent.getAction().equals(ServiceActions.getShareSettingsAvailableAction(this)) ||
             intent.getAction().equals(ServiceActions.getShareSettingsErrorAction(this)) ||
             intent.getAction().equals(ServiceActions.getShareSettingsCanceledAction(this)) ||
             intent.getAction().equals(ServiceActions.getNativeErrorAction(this))) {
      // Ignore these actions
    }

    else {
      Logger.debug(TAG, "Unexpected service action in rejectIntent: " + intent.getAction());
    }
  }
  
  //----------------------------------------------------------
  //  Intent Processing Methods 
  //----------------------------------------------------------
  
  private ServerState actionStart() {
    Logger.debug(TAG, "actionStartTms");
    // Each failure path below returns the unchanged IDLE, which settleState turns into a shutdown.
    ServerState nextState = state;
    
    if (state == ServerState.IDLE) {
      Logger.debug(TAG, "actionStartTms-IDLE");
      // A missing or mismatched version file means the server files are installed first; if
      // installing fails, the start ends here with the state unchanged.
      if (!isInstalledVersionCurrent()) {
        broadcastPreStart();
        if (installAndStart()) {
          broadcastPostStart();
        }
        else {
          return nextState;
        }
      }
      
      // Default share settings are ensured before any are loaded for this network below.
      ShareSettingsHelper.ensureDefaultShareSettings(this);
      
      if (!isStorageWritable()) {
        Logger.error(TAG, "No SD card, server won't be started");
        broadcastError(2);
        nextState = state;
      }
      else {
        // The media receiver is registered as soon as storage is writable, even if the Wi-Fi check
        // then fails.
        mediaReceiver.register(this);
        ShareSettingsHelper.NetworkId networkId = 
            ShareSettingsHelper.getNetworkId(this);
        if (networkId.bssid == null) {
          Logger.error(TAG, "No Wifi, server won't be started");
          broadcastError(3);
          nextState = state;
        }
        else {
          wifiReceiver.register(this);
          // Share settings are stored per BSSID. If none exist for this network, the UI must
          // supply them, and the service waits in STARTING for a ShareSettingsTask.
          contentDir = 
              ShareSettingsHelper.loadShareSettings(this, networkId.bssid);
          if (contentDir != null) {
            remember = true;
            language = currentLanguage();
            // connectedBssid is recorded only after a successful start, so later Wi-Fi events
            // compare against the network actually being served.
            if (server.start(contentDir.toString(), language, privacyPolicyFlag)) {
              broadcastServerStarted("started", contentDir.toString(), remember);
              requestScan(false);
              connectedBssid = networkId.bssid;
              nextState = ServerState.RUNNING;
            }
            else {
              broadcastError(4);
              nextState = state;
            }
          }
          else {
            broadcastShareSettings();
            nextState = ServerState.STARTING;
          }
        }
      }
    }
    else if (state == ServerState.STOPPING) {
      Logger.debug(TAG, "actionStartTms-STOPPING");
      // Cannot start while stopping: report the failure and retry the shutdown.
      broadcastError(4);
      requestShutdown();
      nextState = state;
    }
    
    else if (state == ServerState.RUNNING) {
      // Send an update on server status
      Logger.debug(TAG, "actionStartTms-Running");
      // Repeats the started broadcast with "running", so a UI can pick up the current settings and
      // RPC URL.
      broadcastServerStarted("running", contentDir.toString(), remember);
      nextState = state;
    }
    
    else if ((state == ServerState.STARTING) || (state == ServerState.RESTARTING)) {
      // A start request is already in-progress. Ignore this one
      Logger.debug(TAG, "actionStartTms-Starting or Restarting");
      nextState = state;
    }
    
    else {
      Logger.warn(TAG, "Unhandled state");
      nextState = state;
    }
 
    return nextState;
  }

  private ServerState actionRestart() {
    // Restarts a running server in place with the current language. The UI first gets a restarting
    // broadcast carrying the server's friendly name when an RPC URL is known.
    ServerState nextState = state;
    
    if (state == ServerState.RUNNING) {
      // Notify the ui intermediate steps will be needed. 
      String friendlyName = null;
      String rpcUrl = server.getRpcUrl();
      if (rpcUrl != null) {
        friendlyName = ShareSettingsHelper.getFriendlyName(rpcUrl);
      }
      broadcastServerInfo(friendlyName, null);
      // Passing true marks the monitor as stopped, so the interrupted monitor does not broadcast
      // that a rescan is needed.
      stopServer(true);
      language = currentLanguage();
      // A null content directory is passed on restart, unlike a first start. On success the state
      // stays RUNNING; on failure IDLE leads settleState to shut the service down.
      if (server.start(null, language, privacyPolicyFlag)) {
        broadcastServerStarted("restarted", contentDir.toString(), remember);
        requestScan(false);
        nextState = state;
      }
      else {
        broadcastError(4);
        nextState = ServerState.IDLE;
      }
    }
    
    else {
      // The service can only be restarted while it is running. 
      broadcastStatus(5);
      nextState = state;
    }
    
    return nextState;
  }

  // Returns two-letter language code for current locale, 
  // or default "en", if unsupported language
    private String currentLanguage()
    {
      // Example: locale "ja" found in the supported list becomes "jp"; "fr" missing from the list,
      // or any language when no list was given, becomes "en".
      Configuration config = getResources().getConfiguration();
      String lang = config.locale.getLanguage();
      if (lang == null || !isLanguageSupported(lang)) {
        // the language is not supported, so use default
        Logger.warn(TAG, "Unsupported language " + lang + " defaulting to English");
        lang = "en";
      }
      else if (lang.equals("ja")) {
        // the server only uses two letters, so use jp for Japanese
        lang = "jp";
      }

    return lang;
  }

  // Restart the server if the configured language changed

  private ServerState actionConfigChanged() {
    Logger.debug(TAG, "actionConfigChanged");
    ServerState nextState = state;
    
    // Only a running server is affected; in any other state the event passes with the state
    // unchanged.
    if (state == ServerState.RUNNING) {
      // Language has possibly changed, so check current config
      String newLang = currentLanguage();
      // See if we start server with new language
      if (newLang != null && !newLang.equals(language)) {
        Logger.debug(TAG, "Server language change from " + language + " to " + newLang);
        // Notify the ui intermediate steps will be needed. 
        broadcastServerInfo(null, newLang);
        // Follows the same sequence as actionRestart, but the restarting broadcast carries the new
        // language instead of a friendly name.
        stopServer(true);
        // language is updated before the start, so it holds the new code even if the start fails.
        language = newLang;
        if (server.start(null, language, privacyPolicyFlag)) {
          broadcastServerStarted("restarted", contentDir.toString(), remember);
          requestScan(false);
        }
        else {
          broadcastError(4);
          nextState = ServerState.IDLE;
        }
      }
    }
  
    return nextState;
  }

  // Request a rescan from the server. 
  private void actionRescan() {
    Logger.debug(TAG, "actionRescan");
    // The rescan request gets 3 attempts. If it goes through, the monitor is told to wait for the
    // scan to start; if not, the UI is told a rescan is needed.
    if (sendRpcRequest(rescanPath, rpcTimeoutMs, 3) != null) {
      requestScan(true);
    }
    else {
      broadcastRescanNeeded();
    }
  }
  
  // Create a new scan monitor that polls the server for scan progress.
  // Once the scan is complete broadcasts an intent with the scan results. 
  private void createScanMonitor() {
    // The thread reads waitForScanStart, rescanPending and scanMonitorStopped from the service
    // while it runs, so callers set them before start(). Failed replies count into retries across
    // both loops, and a third failure ends polling.
    scanMonitor = new Thread() {
      public void run() {
        int retries = 0;
        int pollWaitTotal = 0;
        try {
          Logger.debug(TAG, "Scan Monitor thread");
          
          if (waitForScanStart) {
            // Wait for scan underway
            ScanStatus status = new ScanStatus();
            status.scanning = false;
            pollWaitTotal = 0;
            // Example: with a 200 ms interval and a 2500 ms limit, the loop checks at totals 0,
            // 200 and so on up to 2400, giving at most 13 polls and about 2.6 s. It ends sooner if
            // a scan is seen or 3 replies fail.
            while ((retries < 3) && (pollWaitTotal < scanWaitLimit) && !status.scanning) {
              pollWaitTotal += shortPollIntervalMs;
              sleep(shortPollIntervalMs);
              String xmlReply = sendRpcRequest(statusPath, rpcTimeoutMs, 1);  
              if (xmlReply == null) {
                ++retries;
                continue;
              }
              status = parseScanStatus(xmlReply);
            }
            // Failing to see the scan start is only logged; the monitor still goes on to the main
            // poll loop.
            if (!status.scanning) {
              Logger.warn(TAG, "Scan Monitor could not confirm scan start " +
                "after " + pollWaitTotal);
            }
            else {
              Logger.debug(TAG, "Scan Monitor confirmed scan start " +
              "after " + pollWaitTotal);
            }
          }
          
          // This loop has no time limit. It polls once a second until a reply shows no scan, which
          // broadcasts the counts and ends the thread, or until 3 replies in total have failed.
          while (retries < 3) {
            String xmlReply = sendRpcRequest(statusPath, rpcTimeoutMs, 1);
            if (xmlReply == null) {
              retries++;
            }
            else {
              ScanStatus status = parseScanStatus(xmlReply);
              if (!status.scanning) {
                Logger.debug(TAG, "Scan Monitor scan complete after " +
                    pollWaitTotal);
                broadcastScanResults(status);
                return;
              }
              else {
                // A scanning reply sends one progress broadcast for each pending request; the flag
                // then stays clear until requestScan or startScanMonitor sets it again.
                if (rescanPending) {
                  rescanPending = false;
                  broadcastScanProgress();
                }
              }
            }
            sleep(pollIntervalMs);
            pollWaitTotal += pollIntervalMs;
          }
        } catch (InterruptedException ia) {
          Logger.debug(TAG, "Scan Monitor Interruped!"); 
        }
        // Reached after 3 failed replies or an interrupt. An interrupt from stopScanMonitor(true)
        // suppresses the rescan-needed broadcast.
        if (!scanMonitorStopped) {
          broadcastRescanNeeded();
        }
      }
    };
  }
  
  // Request a scan rescan.
  // Spawns a new scan monitor as needed to complete the action. 
  private void requestScan(boolean waitForScanStart) { 
    // This monitor is built only so that isAlive() can be called on it; starting goes through
    // startScanMonitor, which builds a fresh thread.
    if (scanMonitor == null) {
      createScanMonitor();
    }
    if (scanMonitor.isAlive()) {
      if (waitForScanStart) {
        // Replace the running monitor with one that waits for the scan to start.
        stopScanMonitor(true);
        startScanMonitor(waitForScanStart);
      }
      else {
        // A live monitor that need not wait for a start is reused; the flag makes it send a
        // progress broadcast on its next scanning reply.
        rescanPending = true;
      }
    }
    else {
      startScanMonitor(waitForScanStart);
    }
  }
  
  private void startScanMonitor(boolean waitForScanStart) {
    Logger.debug(TAG, "startScanMonitor " + waitForScanStart);
    // The flags are set before start() so the new thread sees them. rescanPending starts true, so
    // the first scanning reply is reported as progress.
    createScanMonitor();
    rescanPending = true;
    this.waitForScanStart = waitForScanStart;
    scanMonitorStopped = false;
    scanMonitor.start();
    int miliSecsTotal = 0;
    // Wait up to 3 seconds for the monitor thread to come alive.
    while (!scanMonitor.isAlive() && (miliSecsTotal < 3000)) {
      miliSecsTotal += 100;
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Ignore
      }
    }
  }
  
  private void stopScanMonitor(boolean broadcastCanceled) {
    Logger.debug(TAG, "stopScanMonitor");
    // Does nothing unless a monitor is alive. The interrupt wakes the monitor from its sleep. The
    // wait below gives up after 30 checks of 100 ms even if the thread is still alive.
    if ((scanMonitor != null) && scanMonitor.isAlive()) {
      rescanPending = false;
      // A true argument makes the monitor exit without broadcasting that a rescan is needed.
      scanMonitorStopped = broadcastCanceled;
      scanMonitor.interrupt();
      int miliSecsTotal = 0;
      // Wait up to 3 seconds for the monitor thread to end.
      while (scanMonitor.isAlive() && (miliSecsTotal < 3000)) {
        miliSecsTotal += 100;
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // Ignore 
        }
      }
    }
  }
  
  public class ScanStatus {
    /**
     * The counts hold the text found in the status reply, each defaulting to "0".
     */
    boolean scanning = false;
    String musicTracks = "0";
    String pictures = "0";
    String videos = "0";
  }; 

  // Helper function used by all instances of the ScanMonitor.  Extracts the
  // scan fields from the server status reply. 
  private ScanStatus parseScanStatus(String reply) {
    // Each field is the text between one marker and the next, so the reply needs dbupdate|,
    // musictracks|, pictures|, videos| and licensestatus in that order. Example:
    // "dbupdate|Updating...musictracks|12pictures|3videos|0licensestatus" yields scanning with
    // counts "12", "3" and "0".
    ScanStatus status = new ScanStatus();

    // scanning is determined by looking for an ellipsis (...) in the dbupdate field
    int startIndex = reply.indexOf("dbupdate|") + 
        "dbupdate|".length();
    int endIndex =  reply.indexOf("musictracks|");
    String scanState = reply.substring(startIndex, endIndex);
    
    startIndex = reply.indexOf("musictracks|") + "musictracks|".length();
    endIndex = reply.indexOf("pictures|");
    status.musicTracks = reply.substring(startIndex, endIndex);

    startIndex = reply.indexOf("pictures|") +
        "pictures|".length();
    endIndex = reply.indexOf("videos|");
    status.pictures = reply.substring(startIndex, endIndex);

    startIndex = reply.indexOf("videos|") + "videos|".length();
    endIndex = reply.indexOf("licensestatus");
    status.videos = reply.substring(startIndex, endIndex);
    
    // A scan counts as underway only when the dbupdate text holds an ellipsis; the counts are
    // returned either way.
    if (scanState.contains("...")) {
      status.scanning = true;
    }
    else {
      status.scanning = false;
    }
    
    return status;
  }
 
  private ServerState actionStop() {
    ServerState nextState = state;

    // A running server is stopped, and restartPending is set so that shutdown tells the main app.
    // Otherwise the UI hears that nothing running was stopped.
    if (state == ServerState.RUNNING) {
      stopServer(false);
      broadcastStateChanged(true);
      restartPending = true;
    }
    else {
      broadcastStateChanged(false);
    }
    
    // shutdown is skipped when a stop is already in progress, avoiding a second teardown; either
    // way the result is STOPPING.
    if (state != ServerState.STOPPING) {
      shutdown(true);
    }

    nextState = ServerState.STOPPING;

    return nextState;
  }

  private ServerState settleState() {
    ServerState nextState = state;
    
    // Does the current state require an immediate change of state?
    // Normally, this can only happen if we have an error during startup
    if (state == ServerState.IDLE) {
        // shutdown(true) requests the shutdown action, so the service ends after any task that
        // left the state IDLE.
        shutdown(true);
      nextState = ServerState.STOPPING;
    }
    
    return nextState;
  }

  private boolean isInstalledVersionCurrent() {
    boolean current = false;
    int thisVersion = getAppVersionCode();
    int installedVersion = readInstalledVersion();
    Logger.debug(TAG, "thisVersion " + thisVersion + " installedVersion " + installedVersion);
    // Example: with no version file the value read is -1, which is never current. A file holding
    // 12 with versionCode 12 is current; with versionCode 13 it is not.
    if ((installedVersion > 0) && (installedVersion == thisVersion)) {
      current = true;
    }
    return current;
  }

  private int getAppVersionCode() {
    // Stays -1 if the package lookup fails.
    int versionCode = -1;

    try {
      PackageManager manager = this.getPackageManager();
      PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
      versionCode = info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // noop
    }

    return versionCode;
  }

  private int readInstalledVersion() {
    FileInputStream fInStream = null;
    BufferedReader in = null;
    int version = -1;
    // writeInstalledVersion writes this file after a successful install; only its first line is
    // read here.
    String vFilename = appPath + "/tmsversion.txt";
    File vFile = new File(vFilename);
    // A missing file returns -1 without opening anything.
    if (!vFile.exists()) {
      return version;
    }
    try {
      fInStream = new FileInputStream(vFilename);
      in = new BufferedReader(new InputStreamReader(fInStream), 128);
      String text = in.readLine();
      if (text != null) {
        version = Integer.parseInt(text);
      }
    } catch (FileNotFoundException e) {
      // Ignore; version stays -1.
    } catch (IOException e) {
      // Ignore; version stays -1.
    } finally {
      // Reader and stream are closed in separate try blocks, so a failure while closing one does
      // not skip closing the other.
      if (in != null) 
        try {
          in.close();
        } catch (IOException e) {
          // noop
        }
      if (fInStream != null)
        try {
          fInStream.close();
        } catch (IOException e) {
          // noop
        };
  }
    return version;
  }

  private void writeInstalledVersion(int version) {
    try {
      // Overwrites the file with the version as decimal text. Any failure is dropped, so a later
      // start may find the version mismatched and install again.
      BufferedWriter bw = new BufferedWriter(new FileWriter(appPath + "/tmsversion.txt"));
      bw.write(Integer.toString(version));
      bw.close();
      Logger.debug(TAG, "setInstalledVersion " + version);
    } catch (Exception e) {
      // Ignore write failures
    }
  }

  private boolean installAndStart() {
    boolean success = true;
    try {
      // Old files are removed before installing. The version is recorded only after the install
      // succeeds, so a failed install is tried again on the next start. An exception sends its
      // text as error detail; a plain false result sends nothing here.
      server.removeOldFiles();
  
      if (server.install()) {
        writeInstalledVersion(getAppVersionCode());
      }
      else {
        success = false;
      }
    } catch (Exception e) {
      broadcastErrorDetail(1, e.toString());
      success = false;
    }
    return success;
  }

  private ServerState stopOnNetworkChange() {
    // Returning IDLE makes settleState shut the service down; restartPending makes that shutdown
    // add its own message in the main app after this error.
    server.stop();
    // Notify user why the server is stopping
    restartPending = true;
    broadcastError(6);
    return ServerState.IDLE;
  }

  private ServerState stopOnNoStorage() {
    // Works like stopOnNetworkChange, but reports the storage error.
    server.stop();
    restartPending = true;
    broadcastError(2);
    return ServerState.IDLE;
  }

  private ServerState actionEditSettings() {
    ServerState nextState = state;
    
    // A running server with a known RPC URL gets an edit request carrying the current settings; a
    // missing URL is handled as a lost network.
    if (state == ServerState.RUNNING) {
      String url = server.getRpcUrl();
      if (url != null) {
        broadcastEditShare(true);
        nextState = state;
      }
      else {
        nextState = stopOnNetworkChange();
      }
    } else {
      // Settings can only be edited while the server is running. 
      broadcastStatus(0);
      nextState = state;
    }
    
    return nextState;
  }

  private boolean isMainApp() {
    // Compares the package name with one fixed name. For that package, shutdown adds error
    // messages, Wi-Fi loss starts a timer, and the shutdown action leaves the process alive. Any
    // other package has its process exited on shutdown.
    String packageName = getPackageName();
    if (packageName.equals("com.pv.TMS")) {
      return true;
    }
    return false;
  }
  
  private ServerState actionMediaChange() {
    // Only a running server that has lost writable storage changes state, to IDLE. STOPPING
    // retries the shutdown request; every other state just logs.
    if (state == ServerState.RUNNING) {
      if (!isStorageWritable()) {
        return stopOnNoStorage();
      }
      Logger.debug(TAG, "Media change event ignored");
    } 
    else if ((state == ServerState.STARTING) || (state == ServerState.RESTARTING)) {
      Logger.debug(TAG, "Media change event ignored");
    } 
    else if (state == ServerState.IDLE) {
      Logger.debug(TAG, "Media change event ignored");
    }
    else if (state == ServerState.STOPPING) {
      Logger.debug(TAG, "Media change event ignored");
      // Try shutting down again
      requestShutdown();
    }
    else {
      Logger.warn(TAG, "Unhandled state");
      Logger.debug(TAG, "Media change event ignored");
    }
    
    return state;
  }
 
  private ServerState actionWifiChange() {
    
    if (state == ServerState.RUNNING) {
      ShareSettingsHelper.NetworkId networkId = 
          ShareSettingsHelper.getNetworkId(this);
      // Losing the BSSID while running starts the one-minute timer, but only in the main app;
      // elsewhere nothing happens here.
      if (networkId.bssid == null) {
        // Wifi is off or being shutdown
        Logger.debug(TAG, "Wifi connection lost");
        // Do not create second wifi timer (may take a while for timeout)
        if (isMainApp()) {
          if (!isWifiTimerRunning()) {
            startWifiTimer();
          }
        }
      }
      else if (networkId.bssid.equals(connectedBssid)) {
        // Wifi is restored
        Logger.debug(TAG, "Wifi connection restored");
        // Stop wifi timer
        if (isWifiTimerRunning()) {
          cancelWifiTimer();
        }
      }
      else {
        // Wifi changed
        Logger.debug(TAG, "Wifi connection changed " + 
            "from " + connectedBssid + " to " + networkId.bssid);
        // Stop wifi timer
        if (isWifiTimerRunning()) {
          cancelWifiTimer();
        }
        // A switch to another network needs the server's RPC URL; without one, the server is
        // stopped as for a network change.
        String rpcUrl = server.getRpcUrl();
        if (rpcUrl == null) {
          // TMS server is not available-- didn't start
          return stopOnNetworkChange();
        }
        ShareSettingsHelper.ShareSettings serverShareSettings = 
            ShareSettingsHelper.fetchShareSettingsFromServer(rpcUrl);
        // If the fetch fails, an empty settings object is used, so the saved settings are compared
        // against empty settings.
        if (serverShareSettings == null) {
          serverShareSettings = new ShareSettingsHelper.ShareSettings();
        }
        this.contentDir = 
            ShareSettingsHelper.loadShareSettings(this, networkId.bssid);
        // With no saved settings for the new network, the server is stopped, connectedBssid is
        // cleared, and the service waits in RESTARTING for the UI to send settings through a
        // ShareSettingsTask.
        if (this.contentDir == null) {
          // Share settings have not been defined for this new network
          stopServer(false);
          connectedBssid = null;
          broadcastShareSettings();
          return ServerState.RESTARTING;
        }
        else {
          remember = true; 
        }
        // Settings are pushed only when they differ from what the server holds. A failed push
        // stops the server; a successful one is announced and followed by a rescan.
        if (!serverShareSettings.matchesSettings(this.contentDir)) {
          // We have a new configuration-- push it to the server       
          if (ShareSettingsHelper.pushShareSettingsToServer(
              rpcUrl, this.contentDir) == null) {
            return stopOnNetworkChange();
          }
          broadcastContentDirChanged();
          actionRescan();
        }
        // Recorded last, so the early returns above leave the old BSSID in place.
        connectedBssid = networkId.bssid;
      }
    }
    
    else if ((state == ServerState.STARTING) || (state == ServerState.RESTARTING)) {
      Logger.debug(TAG, "Wifi connection event ignored");
    }
    
    else if (state == ServerState.IDLE) {
      Logger.debug(TAG, "Wifi connection event ignored");
    }
    
    else if (state == ServerState.STOPPING) {
      Logger.debug(TAG, "Wifi connection event ignored");
      // Try shutting down again
      requestShutdown();
    }
    
    else {
      Logger.warn(TAG, "Unhandled state");
      Logger.debug(TAG, "Wifi connection event ignored");
    }
    
    return state;
  }

  private ServerState onWifiTimeout() {
    if (state == ServerState.RUNNING) {
      // Confirm we are still not connected to a wifi network. 
      ShareSettingsHelper.NetworkId networkId = 
          ShareSettingsHelper.getNetworkId(this);
      // The network is checked again when the timer fires; if one is back by then, the server
      // keeps running. Setting wifiTimedOut before actionStop makes shutdown report the Wi-Fi
      // timeout.
      if (networkId.bssid == null) {
        Logger.debug(TAG, "Wifi connection lost");
        connectedBssid = null;
        wifiTimedOut = true;
        return actionStop();
      }
    }
    else {
      Logger.debug(TAG, "wifi timeout ignored");
    }
    
    return state;
  }
  
  private void startWifiTimer() {
    Logger.debug(TAG, "startWifiTimer");
    // Cancelling first keeps at most one timeout pending. The task runs on the looper thread 60 s
    // later, like any other action.
    cancelWifiTimer();
    wifiTimeoutTask = new Runnable() {
      public void run() {
        Logger.debug(TAG, "Wifi Timeout");
        state = onWifiTimeout();
        state = settleState();
      }
    };
    looperThread.handler.postDelayed(wifiTimeoutTask, wifiTimeoutMs);
  }
  
  private boolean isWifiTimerRunning() {
    // Reports only whether the field is set; cancelWifiTimer clears it.
    return (wifiTimeoutTask != null);    
  }

  private void cancelWifiTimer() {
    if (wifiTimeoutTask != null) {
      Logger.debug(TAG, "cancelWifiTimer");
      looperThread.handler.removeCallbacks(wifiTimeoutTask);
      wifiTimeoutTask = null;
    }
  }
  
  private void broadcastShareSettings() {
    // Asks the UI for share settings for a new network, without sending current values.
    broadcastEditShare(false);
  }

  boolean stopServer(boolean broadcastCanceled) {
    // The monitor is stopped first so it stops polling before the server goes down; the argument
    // is passed on to stopScanMonitor. Returns whether a running server was stopped.
    stopScanMonitor(broadcastCanceled);
    if (server.isRunning()) {
      server.stop();
      return true;
    }
    return false;
  }
    
  private ServerState applyShareSettings(Bundle extras) {
    // Handles settings sent back by the UI. In both the running and the waiting states, the
    // settings are saved for the given BSSID before the current network is checked.
    ServerState nextState = state;
    
    if (state == ServerState.RUNNING) {
      String bssid = extras.getString("bssid");
      this.contentDir = new ShareSettingsHelper.ShareSettings(extras.getString("contentdir"));
      this.remember = extras.getBoolean("remember");
      ShareSettingsHelper.saveShareSettings(this, bssid, contentDir, remember);
      ShareSettingsHelper.NetworkId networkId = ShareSettingsHelper.getNetworkId(this);
      // While running, the settings take effect now only if the device is still on the BSSID they
      // were made for; otherwise they just stay saved.
      if ((networkId.bssid != null) && networkId.bssid.equals(bssid)) {
        String rpcUrl = server.getRpcUrl();
        if (rpcUrl == null) {
          // TMS server is not available-- didn't start
          return stopOnNetworkChange();
        }
        ShareSettingsHelper.ShareSettings serverShareSettings = 
            ShareSettingsHelper.fetchShareSettingsFromServer(rpcUrl);
        if (serverShareSettings == null) {
          serverShareSettings = new ShareSettingsHelper.ShareSettings();
        }
        if (!serverShareSettings.matchesSettings(this.contentDir)) {
          if (ShareSettingsHelper.pushShareSettingsToServer(rpcUrl, this.contentDir) == null) { 
            return stopOnNetworkChange();
          }
          broadcastContentDirChanged();
          actionRescan();
        }
      }
      else {
        // We are no longer on the network identified to us by the ShareSettings activity.
        // Ignore this message. 
        Logger.debug(TAG, "share settings ignored");
        nextState = state;
      }
    } 
    else if ((state == ServerState.STARTING) || (state == ServerState.RESTARTING)) {
      // The start broadcast tells the UI whether this completes a first start or a restart after a
      // network change.
      String startState = (state == ServerState.STARTING) ? "started" : "restarted";
      
      String bssid = extras.getString("bssid");
      this.contentDir = new ShareSettingsHelper.ShareSettings(extras.getString("contentdir"));
      this.remember = extras.getBoolean("remember");
      ShareSettingsHelper.saveShareSettings(this, bssid, contentDir, remember);
      
      if (!isStorageWritable()) {
        broadcastError(2);
        nextState = ServerState.IDLE;
      }
      else {
        ShareSettingsHelper.NetworkId networkId = 
           ShareSettingsHelper.getNetworkId(this);
        // Example: settings made for network A arrive after the device has moved to network B; the
        // error is sent, and IDLE then shuts the service down.
        if ((networkId.bssid == null) || !networkId.bssid.equals(bssid)) {
          // The network changed while we were waiting for user input. 
          Logger.error(TAG, "network changed from " + bssid + " to " + networkId.bssid);
          broadcastError(6);
          nextState = ServerState.IDLE;
        }
        else {
          language = currentLanguage();
          if (server.start(this.contentDir.toString(), language, privacyPolicyFlag)) {
            broadcastServerStarted(startState, contentDir.toString(), remember);
            requestScan(false);
            connectedBssid = bssid;
            nextState = ServerState.RUNNING;
          }
          else {
            broadcastError(4);
            nextState = ServerState.IDLE;
          }
        }
      }
    } 
    
    else {
      Logger.debug(TAG, "share settings ignored");
      nextState = state;
    }

    return nextState;
  }
  
  private ServerState cancelShareSettings() {
    ServerState nextState = state;
    
    // Only a wait for settings can be cancelled. For RESTARTING, restartPending makes shutdown
    // report the cancelled restart in the main app, and IDLE then shuts the service down.
    if ((state == ServerState.STARTING) || (state == ServerState.RESTARTING)) {
      broadcastErrorCanceled(7);
      if (state == ServerState.RESTARTING) {
        restartPending = true;
      }
      nextState = ServerState.IDLE;
    } 
    else {
      // We are no longer expecting the user share settings.
      // Ignore this message. 
      Logger.debug(TAG, "share settings cancel ignored");
      nextState = state;
    }
    
    return nextState;
  }
  
  private ServerState shareSettingsError(Bundle extras) {
    ServerState nextState = state;
    
    if ((state == ServerState.STARTING) || (state == ServerState.RESTARTING)) {
      // The UI's own error code from the "msg" extra is forwarded as given.
      broadcastError(extras.getInt("msg"));
      if (state == ServerState.RESTARTING) {
        restartPending = true;
      }
      nextState = ServerState.IDLE;
    } 
    else {
      // We are no longer expecting the user share settings.
       // Ignore this message. 
      Logger.debug(TAG, "share settings error ignored");
      nextState = state;
    }
    
    return nextState;
  }
  
  //----------------------------------------------------------
  // Environment checks
  //----------------------------------------------------------

  private boolean isStorageWritable() {
    // Checks only that the root of external storage can be written.
    return Environment.getExternalStorageDirectory().canWrite();
  }

  private boolean isLanguageSupported(String currentLang)  {
    String [] languagesSupportedArray;
    if (languagesSupported != 0) {
      // Example: a resource text of "en,de,ja" splits into three codes, and "DE" matches "de"
      // because the comparison ignores case.
      languagesSupportedArray = getString(languagesSupported).split(",");
    }
    else { // No languages specified
      return false;
    }
    for (String lang: languagesSupportedArray) { // Loop through list of supported languages
      if (lang != null && currentLang != null && lang.equalsIgnoreCase(currentLang)) {
        return true; // Yes, we support this language
      }
    }
    return false; // Language not found in the list
  }

  //--------------------------------------------------------

  private String sendRpcRequest(String path, int timeout, int retries) {
    // Returns null when the RPC URL is not known yet or the request throws; callers treat null as
    // a failed request.
    String xmlReply = null;
    try {
      String url = server.getRpcUrl();
      if (url == null) {
        // We don't know what the RPC Url is yet
        Logger.error(TAG, "Failed to send Rpc request-- server " +
            "RPC URL not available");
        return xmlReply;
      }
    
      // The path is appended directly, so any separator must come from the end of the base URL.
      String actionURL = url + path;
      xmlReply = ServiceHelper.sendRpcWithRetry(actionURL, timeout, retries);
    } catch (Exception e) {
      Logger.error(TAG, "critical error in sending RPC request");
    }
    
    return xmlReply;
  }

  //----------------------------------------------------------
  // Service UI Communications
  //----------------------------------------------------------

  private void broadcastPreStart() {
    // Sent just before installAndStart; the matching completed broadcast follows only when the
    // install succeeds.
    Logger.debug(TAG, ServiceActions.getInstallationStartedAction(this));
    sendBroadcast(new Intent(ServiceActions.getInstallationStartedAction(this)));
  }

  private void broadcastPostStart() {
    Logger.debug(TAG, ServiceActions.getInstallationCompletedAction(this));
    sendBroadcast(new Intent(ServiceActions.getInstallationCompletedAction(this)));
  }

  private void broadcastCrashRestart() {
    // Sent after a sticky restart, so the UI learns the service is back.
    Logger.debug(TAG, ServiceActions.getServiceReadyAction(this));
    sendBroadcast(new Intent(ServiceActions.getServiceReadyAction(this)));
  }

  private void broadcastError(int cause) {
    // 0 repeats the last reported error
    if (cause == 0) {
      cause = lastErrorCode;
    }
    else {
      lastErrorCode = cause;
    }
    Intent intent = new Intent(ServiceActions.getServerErrorAction(this));
    intent.putExtra("msg", cause);
    Logger.debug(TAG, ServiceActions.getServerErrorAction(this));
    sendBroadcast(intent);
  }

  private void broadcastErrorDetail(int cause, String detail) {
    // Follows the same code rules as broadcastError, with the detail text added under "extraMsg".
    if (cause == 0) {
      cause = lastErrorCode;
    }
    else {
      lastErrorCode = cause;
    }
    Intent intent = new Intent(ServiceActions.getServerErrorAction(this));
    intent.putExtra("msg", cause);
    intent.putExtra("extraMsg", detail);
    Logger.debug(TAG, ServiceActions.getServerErrorAction(this));
    sendBroadcast(intent);
  }

  private void broadcastStateChanged(boolean serviceRunning) {
    // true tells the UI a running server was stopped; false, that none was running.
    Intent intent = new Intent(ServiceActions.getServerStoppedAction(this));
    intent.putExtra("stateChanged", serviceRunning);
    Logger.debug(TAG, ServiceActions.getServerStoppedAction(this));
    sendBroadcast(intent);
  }

  private void broadcastErrorCanceled(int cause) {
    // Keeps its own remembered code, so a cancel does not change what broadcastError(0) resends.
    if (cause == 0) {
      cause = lastCancelCode;
    }
    else {
      lastCancelCode = cause;
    }
    Intent intent = new Intent(ServiceActions.getServerErrorAction(this));
    intent.putExtra("msg", cause);
    intent.putExtra("isCanceled", true);
    Logger.debug(TAG, ServiceActions.getServerErrorAction(this) + " (canceled)");
    sendBroadcast(intent);
  }

  private void broadcastContentDirChanged() {
    Intent intent = new Intent(ServiceActions.getServerShareChangeAction(this));
    // Reached only after share settings were loaded or applied, so contentDir is set.
    intent.putExtra("contentdir", contentDir.toString());
    intent.putExtra("remember", remember);
    Logger.debug(TAG, ServiceActions.getServerShareChangeAction(this) +
        " contentdir= " + contentDir + ", remember=" + remember);
    sendBroadcast(intent);
  }

  private void broadcastStatus(int cause) {
    // Sent when an action needs a running server. Unlike broadcastError, a cause of 0 is sent as
    // given.
    Intent intent = new Intent(ServiceActions.getServerNotRunningAction(this));
    intent.putExtra("msg", cause);
    Logger.debug(TAG, ServiceActions.getServerNotRunningAction(this));
    sendBroadcast(intent);
  }

  private void broadcastScanResults(ScanStatus scanStatus) {
    // Sent once by the monitor, when a reply shows the scan has finished.
    Intent intent = new Intent(ServiceActions.getServerScanCompleteAction(this));
    intent.putExtra("music", scanStatus.musicTracks);
    intent.putExtra("pictures", scanStatus.pictures);
    intent.putExtra("videos", scanStatus.videos);
    Logger.debug(TAG, ServiceActions.getServerScanCompleteAction(this));
    sendBroadcast(intent);
  }
  
  private void broadcastRescanNeeded() {
    // Sent when a rescan request fails, or when a monitor ends without a result and was not
    // stopped with suppression.
    Intent intent = new Intent(ServiceActions.getServerScanErrorAction(this));
    Logger.debug(TAG, ServiceActions.getServerScanErrorAction(this));
    sendBroadcast(intent);
  }

  private void broadcastScanProgress() {
    Intent intent = new Intent(ServiceActions.getServerScanningAction(this));
    Logger.debug(TAG, ServiceActions.getServerScanningAction(this));
    sendBroadcast(intent);
  }
  
  private void broadcastServerStarted(String condition, String statusMessage, boolean remember) {
    // The RPC URL extra is added only when the server has one.
    Intent intent = new Intent(ServiceActions.getServerStartedAction(this));
    intent.putExtra("startState", condition);
    intent.putExtra("contentdir", statusMessage);
    intent.putExtra("remember", remember);
    String rpcUrl = server.getRpcUrl();
    if (rpcUrl != null) {
      intent.putExtra("rpcUrl", rpcUrl);
    }
    Logger.debug(TAG, ServiceActions.getServerStartedAction(this) + " startState "
        + condition + ", contentdir=" + contentDir + ", remember=" + this.remember);
    sendBroadcast(intent);
  }

  private void broadcastServerInfo(String fName, String lang) {
    // Each extra is added only when non-null: a restart passes the friendly name, and a language
    // change passes the new language.
    Intent intent = new Intent(ServiceActions.getServerRestartingAction(this));
    if (fName != null) {
      intent.putExtra("friendlyname", fName);
    }
    if (lang != null) {
      intent.putExtra("language", lang);
    }
    Logger.debug(TAG, ServiceActions.getServerRestartingAction(this) +
        " fname " + fName + " lang " + lang);
    sendBroadcast(intent);
  }

  private void broadcastEditShare(boolean editMessage) {
    // false asks the UI for settings for a new network; true asks it to edit them and includes the
    // current settings, so contentDir must be set.
    Intent intent = new Intent(ServiceActions.getShareSettingsRequiredAction(this));
    intent.putExtra("isEditShare", editMessage);
    if (editMessage)  {
      intent.putExtra("contentdir", contentDir.toString());
      intent.putExtra("remember", remember);
    }
    Logger.debug(TAG, ServiceActions.getShareSettingsRequiredAction(this));
    sendBroadcast(intent);
  }

  //-------------------------------------------------------

  class ServiceLooperThread extends Thread {
    public Handler handler;
    public CountDownLatch ready = new CountDownLatch(1);
    
    @Override
    public void run() {
      // The Handler is created after Looper.prepare so it posts to this thread; counting down the
      // latch then releases onCreate.
      Looper.prepare();
      handler = new Handler();
      ready.countDown();
      Looper.loop();
    }
  };
  

  //-------------------------------------------------------
  
  private ServerState handleNativeError(String msg) {
    ServerState nextState = state;
    
    // Any state other than STOPPING or IDLE tears everything down. The native error is reported
    // with code 1, and restartPending makes shutdown add its own message in the main app.
    if ((state != ServerState.STOPPING) && (state != ServerState.IDLE)) {
      restartPending = true;
      broadcastErrorDetail(1, msg);
      shutdown(true);
      nextState = ServerState.STOPPING;
    }
    else {
      Logger.debug(TAG, "native error ignored ");
      nextState = state;
    }

    return nextState;
  }

  public void reportNativeError(String msg) {
    // Can be called from any thread; the error travels as an intent, so it is handled on the
    // looper thread through onStart.
    Logger.debug(TAG, "reportNativeError");
    Intent intent = new Intent(this, TwonkyMobileService.class);
    intent.setAction(ServiceActions.getNativeErrorAction(this));
    intent.putExtra("error", msg);
    ComponentName compName = startService(intent);
    if (compName != null) {
      Logger.debug(TAG, compName.flattenToString());
    }
  }

  private void requestShutdown() {
    // Sends the shutdown action to this same service; onStart then sets shuttingDown and calls
    // stopSelf.
    Logger.debug(TAG, "sendShutdownRequest");
    Intent intent = new Intent(this, TwonkyMobileService.class);
    intent.setAction(ServiceActions.getShutdownAction(this));
    ComponentName compName = startService(intent);
    if (compName != null) {
      Logger.debug(TAG, compName.flattenToString());
    }
  }

  // Helper inner classes

  public class ShareSettingsTask implements Runnable {
    private Bundle extras;
    private Intent intent;
    private TwonkyMobileService service;
    
    public ShareSettingsTask(TwonkyMobileService service, Intent intent) {
      this.service = service;
      this.intent = intent;
      // The extras are taken once, here, when onStart creates the task.
      this.extras = this.intent.getExtras();
    }
    
    @Override
    public void run() {
      // Whichever handler runs, settleState follows, so a cancel or error that leaves IDLE shuts
      // the service down.
      String action = this.intent.getAction(); 
      if (action.equals(ServiceActions.getShareSettingsAvailableAction(service))) {
        Logger.debug(TAG, "ACTION_SHARE_SETTINGS_AVAILABLE");
        service.state = applyShareSettings(this.extras);
      }
      else if (action.equals(ServiceActions.getShareSettingsCanceledAction(service))) {
        Logger.debug(TAG, "ACTION_SHARE_SETTINGS_CANCELED");
        service.state = cancelShareSettings();
      }
      else if (action.equals(ServiceActions.getShareSettingsErrorAction(service))) {
        Logger.debug(TAG, "ACTION_SHARE_SETTINGS_ERROR");
        service.state = shareSettingsError(this.extras);
      }
      else {
        Logger.debug(TAG, "Unknown intent received: " + action);
      }
      service.state = settleState();
    }
  }
  
}
