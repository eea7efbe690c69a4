/*
 * Applies SDK-wide logging and diagnostics settings when the startup service starts, and runs
 * registered cleanup tasks when it stops. doStart reads the session Config and sets the global
 * AppFlags logging flag. It turns on diagnostics for a StartupSettings instance, then calls
 * applyLogging, which sends level, source and file commands to a native server context. Other code
 * adds Runnables to the set from getUnloadTasks, and doStop invokes them through the observer
 * set's proxy.
 */
package com.pv.twonkysdk.startup.impl;

import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.startup.Startup;
import com.pv.utils.AppFlags;
import com.pv.utils.Logger;
import com.pv.utils.ObserverSet;

import java.util.Set;

public class StartupModule extends ServiceBase implements Startup {

    private ObserverSet<Runnable> unloadTasks = new ObserverSet<>(Runnable.class);

    public StartupModule(ServiceProvider parent) {
        super(parent);
    }

    @Override
    protected void doStart() {
        Config settings = null;
        if (getServiceInfo() != null) {

            settings = (Config)getServiceInfo().sessionData;

            if (settings != null) {
                boolean logging = settings.isLogging();
                if (AppFlags.loggingEnabled && !logging) {
                    Logger.debug("StartupModule", "Disabling SDK logging.");
                }
                AppFlags.loggingEnabled = logging;
                if (!AppFlags.loggingEnabled && logging) {
                    Logger.debug("StartupModule", "Enabling SDK logging.");
                }
            }

            // Only the StartupSettings subclass carries the verbose flag; a plain Config leaves
            // AppFlags.diagnosticsEnabled unchanged.
            if (settings instanceof StartupSettings) {
                setDiagnosticsEnabled(((StartupSettings)settings).getVerboseLogging());
            }

            if (settings != null) {
                applyLogging(settings.isLogging());
            }
        }

        Logger.debug("StartupModule", "Startup module loaded.");
        notifyStarted();
    }

    @Override
    protected void doStop() {
        Logger.debug("StartupModule", "Startup module unloaded.");
        // The registered unload Runnables are invoked through the set's proxy only after the stop
        // has been reported.
        notifyStopped();

        //-- Run all registered unload tasks.
        unloadTasks.getProxy().run();
    }

    @Override
    public boolean isLoggingEnabled() {
        return AppFlags.loggingEnabled;
    }

    /**
     * Reads getServiceInfo().sessionData without a null check, so it relies on service info being
     * present, as it is on the doStart path. The global flag is changed before the native calls,
     * so it stays changed even if one of them throws NMCException.
     */
    public void applyLogging(boolean logging) {
        try {
            if (isLoggingEnabled() && !logging) {
                Logger.debug("StartupModule", "Disabling SDK logging.");
            }

            AppFlags.loggingEnabled = logging;

            Config settings = (Config)getServiceInfo().sessionData;
            // Fallbacks used when no Config is attached.
            int level = 2;
            int source = 1;
            String logFilename = null;

            if (settings != null) {
                level = settings.getLogLevel();
                source = settings.getLogSource();
                logFilename = settings.getLogFilename();
            }

            NMCServerContext context = new NMCServerContext();
            // With logging on, the configured values are sent: for example, level 3, source 1 and
            // no filename give "SetLogLevel 3", "SetLogSource 1" and "SetLogFilename /dev/null".
            // With logging off, the fixed values 5, 0 and /dev/null are sent regardless of Config.
            context.ioControl( "SetLogLevel " + (logging ? level : "5"));
            context.ioControl("SetLogSource " + (logging ? source : "0"));
            context.ioControl("SetLogFilename " + (!logging || logFilename == null ? "/dev/null" : logFilename));
            if (!isLoggingEnabled() && logging) {
                Logger.debug("StartupModule", "Enabling SDK logging.");
            }
        } catch (NMCException e) {
            Logger.error("StartupModule", "Error setting log level: " + e);
        }
    }

    @Override
    public Set<Runnable> getUnloadTasks() {
        return unloadTasks;
    }

    public static class StartupSettings extends Startup.Config {

        private boolean verboseLogging = false;

        /**
         * Leaves logging to Startup.Config's no-argument constructor and keeps verbose logging
         * off.
         */
        public StartupSettings() {
            this.verboseLogging = false;
        }
        public StartupSettings(boolean verboseSDKLogging, boolean logging) {
            super(logging);
            this.verboseLogging = verboseSDKLogging;
        }

        public boolean getVerboseLogging() {
            return this.verboseLogging;
        }
    }

    public void setDiagnosticsEnabled(boolean enable) {
        AppFlags.diagnosticsEnabled = enable;
    }
}
