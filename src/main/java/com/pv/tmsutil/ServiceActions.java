/*
 * Builds the intent action strings that the service and its monitors exchange. Each one is the
 * application package name, then ".ServiceActions.", then a fixed suffix. Because the prefix comes
 * from the running app's package, two apps bundling this code get different action names, while
 * sender and receiver inside one app always agree. TMSMonitor builds its IntentFilter from the
 * BROADCAST_ getters and checks incoming actions against the same getters, so changing a suffix
 * here changes both sides at once.
 */
package com.pv.tmsutil;

import android.content.Context;

public class ServiceActions {

	/**
	 * Uses the application context rather than the passed one, so an Activity, a Service and a
	 * receiver all get the same prefix; for package "a.b" it returns "a.b.ServiceActions.".
	 */
	private static String getActionPrefix(Context context){
		return context.getApplicationContext().getPackageName() + ".ServiceActions.";
	}
	
	/**
	 * The strings are rebuilt on every call, so they must be compared by value with equals, never
	 * with ==, as the receiver in TMSMonitor does.
	 */
	public static String getInstallationStartedAction(Context context){
		return getActionPrefix(context) + "BROADCAST_INSTALLATION_STARTED";
	}
	
	public static String getInstallationCompletedAction(Context context){
		return getActionPrefix(context) + "BROADCAST_INSTALLATION_COMPLETED";
	}
	
	public static String getServiceReadyAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SERVICE_READY";
	}
	
	public static String getServerStoppedAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SERVER_STOPPED";
	}
	
	public static String getServerStartedAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SERVER_STARTED";
	}
	
	public static String getServerErrorAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SERVER_ERROR";
	}
	
	public static String getServerNotRunningAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SERVER_NOT_RUNNING";
	}
	
	public static String getServerShareChangeAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SERVER_SHARE_CHANGE";
	}
	
	public static String getServerRestartingAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SERVER_RESTARTING";
	}
	
	public static String getServerScanningAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SERVER_SCANNING";
	}
	
	public static String getServerScanCompleteAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SERVER_SCAN_COMPLETE";
	}
	
	public static String getServerScanErrorAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SERVER_SCAN_ERROR";
	}
	
	public static String getShareSettingsRequiredAction(Context context){
		return getActionPrefix(context) + "BROADCAST_SHARE_SETTINGS_REQUIRED";
	}
	
	/**
	 * The ACTION_ getters follow the same prefix rule with an ACTION_ suffix, so for package "a.b"
	 * this returns "a.b.ServiceActions.ACTION_START_TMS".
	 */
	public static String getStartTmsAction(Context context){
		return getActionPrefix(context) + "ACTION_START_TMS";
	}
	
	public static String getRestartTmsAction(Context context){
		return getActionPrefix(context) + "ACTION_RESTART_TMS";
	}
	
	public static String getStopTmsAction(Context context){
		return getActionPrefix(context) + "ACTION_STOP_TMS";
	}
	
	public static String getWifiChangeAction(Context context){
		return getActionPrefix(context) + "ACTION_WIFI_CHANGE";
	}
	
	public static String getMediaChangeAction(Context context){
		return getActionPrefix(context) + "ACTION_MEDIA_CHANGE";
	}
	
	public static String getEditSettingsAction(Context context){
		return getActionPrefix(context) + "ACTION_EDIT_SETTINGS";
	}
	
	public static String getNativeErrorAction(Context context){
		return getActionPrefix(context) + "ACTION_NATIVE_ERROR";
	}
	
	public static String getShutdownAction(Context context){
		return getActionPrefix(context) + "ACTION_SHUTDOWN";
	}
	
	public static String getScanStatusAction(Context context){
		return getActionPrefix(context) + "ACTION_SCAN_STATUS";
	}
	
	public static String getShareSettingsAvailableAction(Context context){
		return getActionPrefix(context) + "ACTION_SHARE_SETTINGS_AVAILABLE";
	}
	
	public static String getShareSettingsCanceledAction(Context context){
		return getActionPrefix(context) + "ACTION_SHARE_SETTINGS_CANCELED";
	}
	
	public static String getShareSettingsErrorAction(Context context){
		return getActionPrefix(context) + "ACTION_SHARE_SETTINGS_ERROR";
	}
	
	
}
