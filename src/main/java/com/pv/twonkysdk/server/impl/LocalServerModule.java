/*
 * Wraps a separately started media server service behind the LocalServer interface and turns its
 * broadcasts into listener calls. doStart reads the session configuration and registers with a
 * TMSMonitor. startServer and stopServer send start and stop intents to the app's own package,
 * while the monitor callbacks set or clear rpcUrl, which alone decides isRunning. Each monitor
 * event is forwarded to the registered ServerListeners through the observer set's proxy. A scan
 * start also queues a ServerScanTask that waits on those same listener calls until the scan ends.
 */
package com.pv.twonkysdk.server.impl;

import android.content.Intent;

import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.tmsutil.ServiceActions;
import com.pv.tmsutil.TMSMonitor;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.startup.Startup;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.twonkysdk.wifi.Wifi;
import com.pv.utils.Logger;
import com.pv.utils.ObserverSet;

import java.util.Set;

public class LocalServerModule extends ServiceBase implements LocalServer, MonitorHolder, TMSMonitor.TMSMonitorListener {

    /**
     * Copied from ServerConfig in doStart and sent as an extra by startServer; stays 0 when no
     * session config was supplied.
     */
    private int languagesSupported;

    /**
     * Copied from ServerConfig in doStart and sent as an extra by startServer; stays null when no
     * session config was supplied.
     */
    private String privacyPolicyFlag;

    /**
     * Listeners for server state changes.
     */
    private ObserverSet<ServerListener>     listeners   = new ObserverSet<>(ServerListener.class);

    /**
     * Server URL once started.
     */
    private String                          rpcUrl;

    /**
     * Are we restarting the sever (as opposed to starting it the first time).
     */
    private boolean                         restarting  = false;

    /**
     * Scan data for music files found.  This is only captured during
     * the latest scan.
     */
    private int                             musicCount  = 0;

    /**
     * Scan data for video files found.  This is only captured during
     * the latest scan.
     */
    private int                             videoCount  = 0;

    /**
     * Scan data for picture files found.  This is only captured during
     * the latest scan.
     */
    private int                             pictureCount= 0;

    /**
     * Wifi service instance.
     */
    @ServiceField
    public Wifi                             wifi;

    /**
     * Servers service instance.
     */
    @ServiceField
    public Servers                          servers;

    /**
     * Startup service instance.
     */
    @ServiceField
    public Startup                          startup;

    /**
     * TaskManager service instance.
     */
    @ServiceField
    public TaskManager                      taskMgr;

    /**
     * Created in doStart and unregistered and set to null in doStop; isScanning reads it only
     * while rpcUrl is set.
     */
    private TMSMonitor                      monitor;

    public LocalServerModule(ServiceProvider parent) {
        super(parent);
    }

    @Override
    protected void doStart() {
        // Session data may be absent; then the language and privacy fields keep their defaults (0
        // and null), and the start intent carries those.
        ServerConfig config = null;
        try {
            if (getServiceInfo() != null) {
                config = (ServerConfig)getServiceInfo().sessionData;
            }
            if (config != null) {
                this.languagesSupported = config.getLanguagesSupported();
                this.privacyPolicyFlag = config.getPrivacyPolicyFlag();
            }
            // The listener is attached before notifyStarted, so monitor events already reach this
            // module once it reports itself started; any failure here goes to reportError and
            // notifyStarted is not reached.
            monitor = new TMSMonitor(getContext());
            monitor.addListener(this);
            notifyStarted();
        } catch (Throwable e) {
           reportError(e);
        }
    }

    @Override
    protected void doStop() {
        // stopServer sends the stop intent only if rpcUrl is set and otherwise just logs; the
        // monitor is then detached and unregistered so later broadcasts no longer call this
        // module.
        stopServer();
        if (monitor != null) {
            monitor.removeListener(this);
            monitor.unregister();
            monitor = null;
        }
        notifyStopped();
    }

    @Override
    public TMSMonitor getMonitor() {
        return monitor;
    }

    @Override
    public Set<ServerListener> getListeners() {
        return listeners;
    }

    @Override
    public boolean isScanning() {
        // Reports false without asking the monitor when no RPC URL is known, that is, before
        // onServerStarted or after a stop.
        boolean scanning = false;
        if (isRunning()) {
            scanning = monitor.isScanning();
        } else {
            Logger.error("LocalServer", "Error getting scanning state: server not running.");
        }
        return scanning;
    }

    /**
     * Only requests a start: rpcUrl stays null until the monitor calls onServerStarted, so
     * isRunning is still false right after a successful call. It also returns true when the server
     * is already running, since the request is then just skipped.
     */
    public boolean startServer() {

        boolean success = true;

        if (!isRunning()) {
            // The intent is restricted to this app's package; its three extras come from the
            // session config captured in doStart and from the Startup service's current logging
            // flag.
            Intent startService = new Intent(ServiceActions.getStartTmsAction(getContext()));
            startService.setPackage(getContext().getPackageName());
            startService.putExtra("languagesSupported", this.languagesSupported);

            startService.putExtra("privacyPolicyFlag", this.privacyPolicyFlag);

            startService.putExtra("logging", startup.isLoggingEnabled());
            // startService returns null when no matching service is found, which is treated as a
            // failed request.
            if (getContext().startService(startService) != null) {
                Logger.info("LocalServer", "Start requested.");
            } else {
                success = false;
                Logger.error("LocalServer", "Start request failed.");
            }
        } else {
            Logger.warn("LocalServer", "Start request suppressed: server already started.");
        }

        return success;
    }

    /**
     * rpcUrl is the only running indicator: onServerStarted and onServerRestarted set it, and a
     * successful stopServer, onServerStopped and onServiceReady clear it.
     */
    public boolean isRunning() {
        return rpcUrl != null;
    }

    /**
     * Returns true when nothing was running as well, with only an error logged.
     */
    public boolean stopServer() {

        boolean success = true;
        if (isRunning()) {
            Intent stopService = new Intent(ServiceActions.getStopTmsAction(getContext()));
            stopService.setPackage(getContext().getPackageName());
            if (getContext().startService(stopService) != null) {
                // Cleared as soon as the stop request is accepted, so isRunning turns false before
                // the monitor reports onServerStopped.
                rpcUrl = null;
                Logger.info("LocalServer", "Stop requested.");
            } else {
                success = false;
                Logger.error("LocalServer", "Stop request failed.");
            }
        } else {
            Logger.error("LocalServer", "Can't stop server: server not running.");
        }

        return success;
    }

    @Override
    public void onServerError(TMSMonitor mon, int errorCodeId, String description) {
            ServerException exception;
            Logger.error("LocalServer", "Error Code: "+errorCodeId);
            // The monitor's id is mapped case by case rather than by the enum's mValue. For
            // example, id 2 becomes LOCAL_SERVER_ERR_SD_CARD_ERROR, whose mValue is 4, and id 4
            // becomes LOCAL_SERVER_ERR_START_FAILED, whose mValue is 3. Only id 1 keeps the
            // description text, and any id outside 0 to 7 becomes LOCAL_SERVER_ERR_UNKNOWN.
            switch(errorCodeId) {
                case 1:
                    exception = new ServerException(description, ServerException.ErrorCode.LOCAL_SERVER_ERR);
                    break;
                case 2:
                    exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_SD_CARD_ERROR);
                    break;
                case 3:
                    exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_WIFI_ERROR);
                    break;
                case 4:
                    exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_START_FAILED);
                    break;
                case 5:
                    exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_RESTART_FAILED);
                    break;
                case 0:
                    exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_NONE);
                    break;
                case 6:
                    exception =  new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_SHARE_SETTINGS);
                    break;
                case 7:
                    exception =  new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_START_CANCELED);
                    break;
                default:
                    exception = new ServerException(ServerException.ErrorCode.LOCAL_SERVER_ERR_UNKNOWN);
                    break;
            }
            listeners.getProxy().onServerError(this, exception);
    }

    @Override
    public void onServerRestarted(TMSMonitor mon, Intent intent) {
        Logger.debug("LocalServer", "Restarting.");
        // The URL is refreshed before listeners hear of the restart; a waiting ServerScanTask
        // cancels itself on this call.
        rpcUrl = TMSMonitor.getRpcUrl();
        listeners.getProxy().onServerRestarting(this, intent);
        restarting = true;
    }

    @Override
    public void onScanComplete(TMSMonitor mon, Intent intent) {
        // The extras must hold decimal strings; a missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException before listeners are notified. The counts
        // are stored before onScanCompleted goes out, so listeners see the new totals.
        Logger.verbose("LocalServer", "Scan completed.");
        //Capture the library sizes.
        musicCount      = Integer.parseInt(intent.getStringExtra("music"));
        videoCount      = Integer.parseInt(intent.getStringExtra("videos"));
        pictureCount    = Integer.parseInt(intent.getStringExtra("pictures"));
        listeners.getProxy().onScanCompleted(this, intent);
    }

    @Override
    public void onScanStarted(TMSMonitor mon, Intent intent) {
        Logger.verbose("LocalServer", "Scan started.");
        // Constructing the task adds it to the listener set, so it already receives this
        // onScanStarted call; if the monitor no longer reports scanning, the task starts out
        // completed.
        taskMgr.enqueue(new ServerScanTask(this), TaskManager.TaskType.SERVER_SCAN);
        listeners.getProxy().onScanStarted(this, intent);
    }

    @Override
    public void onShareSettingsChanged(TMSMonitor mon, String settings, boolean visualStudio) {
        Logger.debug("LocalServer", "Share settings changed to '" + settings + "'.");
        // ShareSettingsValues parses the raw settings string, and the boolean is passed on as its
        // remember flag.
        listeners.getProxy().onShareSettingsChanged(this, new ShareSettingsValues(settings, visualStudio));
    }

    @Override
    public void onShareSettingsRequired(TMSMonitor mon, String defaults, boolean visualStudio, boolean shouldRemember) {
        Logger.debug("LocalServer", "Share settings required. Default settings \"" + defaults + "\" provided, remember=" + visualStudio+".");
        // Built the same way as in onShareSettingsChanged, from the defaults string.
        listeners.getProxy().onShareSettingsRequired(this, new ShareSettingsValues(defaults,visualStudio));
    }

    @Override
    public void onServerStarted(TMSMonitor mon, Intent intent) {
        Logger.debug("LocalServer", "Started. RPC url = "+TMSMonitor.getRpcUrl());
        // Sets the URL that makes isRunning true and clears the restart marker set by
        // onServerRestarted.
        rpcUrl = TMSMonitor.getRpcUrl();
        restarting = false;
        listeners.getProxy().onServerStarted(this, intent);
    }

    @Override
    public void onServerStopped(TMSMonitor mon, Intent intent) {
        Logger.debug("LocalServer", "Stopped.");
        rpcUrl = null;
        listeners.getProxy().onServerStopped(this, intent);
    }

    @Override
    public void onServiceReady(TMSMonitor mon) {
        Logger.warn("LocalServer", "TMS Service restarted.");
        // rpcUrl is cleared first because startServer skips the request while isRunning is true;
        // without this step, a restarted service would not be asked to start the server again.
        if (isRunning()) {
            Logger.warn("LocalServer", "Resetting local server module state.");

            this.rpcUrl = null;
            Logger.warn("LocalServer", "Restarting local server.");

            startServer();
        }
    }
}
