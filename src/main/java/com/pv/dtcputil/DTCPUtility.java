/*
 * Keeps one global, static DTCP activation context: an application object, a message handler, a
 * user-agent string, an optional update callback and an app profile. Each constructor call
 * overwrites all of it. AppProfile collects device and app properties into a shared map and turns
 * them into a backslash-separated string, which getAppProfileId returns. statusCallback packs a
 * notification code and an error code into a Bundle and sends it to the stored Handler. The enums
 * give the numbers used for activation results, activation states, Wi-Fi security and HTTP status
 * ranges.
 */
package com.pv.dtcputil;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DTCPUtility {
	/**
	 * These fields are static, so every DTCPUtility instance shares them. The most recent
	 * constructor call decides their values.
	 */
	private static String userAgent = null;
	private static Object application = null;
	private static AppProfile profile = null;
	/**
	 * Stays VERIFYING until setWifiSecureState is called. getWifiSecureState returns only the
	 * enum's number.
	 */
	private static WifiSecureState wifiSecureState = WifiSecureState.WIFISTATE_VERIFYING;
	public native int getActivationStatus(String str);
	public native int requestActivation(String str);
	public native int debug_trigger_dtcp(String str);
	private static Handler handler = null;	
	private static DTCPUCallback callback = null;

	/**
	 * Zero means success and every failure is negative. getValue2 exposes the raw number.
	 */
	public enum ActivationErrCode{
		ACTIVATION_ERR_DTCP_NOT_ALLOWED(-8),
		ACTIVATION_ERR_DEVICEDATA_IO_FAILURE(-7),
		ACTIVATION_ERR_REFUSED(-6),
		ACTIVATION_ERR_BUSY(-5),
		ACTIVATION_ERR_MALICIOUS_DETECTED(-4),
		ACTIVATION_ERR_INPUT_ERROR(-3),
		ACTIVATION_ERR_CONNECTION_ERROR(-2),
		ACTIVATION_ERR_FATAL(-1),
		ACTIVATION_ERR_OK(0);

		private final int	id;
		ActivationErrCode(int id){this.id = id;}
		public int getValue2(){return id;}
	}

	/**
	 * The numbers run in order from 0 to 15, one for each constant, and getValue4 returns them.
	 */
	public enum State{
		ACTIVATION_NEEDED(0),
		ACTIVATION_BAD_ACTIVATION(1),
		ACTIVATION_CONNECTING(2),
		ACTIVATION_CONNECTED(3),
		ACTIVATION_HANDSHAKE(4),
		ACTIVATION_ACTIVATING(5),
		ACTIVATION_ACTIVATED(6),
		ACTIVATION_ERROR(7),
		ACTIVATION_ERROR_CAN_NOT_CONNECT(8),
		ACTIVATION_ERROR_CONNECTION_LOST(9),
		ACTIVATION_ERROR_REFUSED(10),
		ACTIVATION_ERROR_DEVICEDATA_IO_FAILURE(11),
		ACTIVATION_ERROR_ROOTED_DEVICE(12),
		DTCPU_ACTIVATION_CALLBACK_ERROR_NON_SECURED_WIFI(13),
		DTCPU_ACTIVATION_CALLBACK_ERROR_NEED_TO_ENABLE_WIFI(14),
		DTCPU_ACTIVATION_CALLBACK_ERROR_NO_SCREENSHOT_DETECTION(15);

		private final int	id;
		State(int id){this.id = id;}
		public int getValue4(){return id;}    
	}
	public enum WifiSecureState{
		WIFISTATE_VERIFYING(0),
		WIFISTATE_UNSECURE(1),
		WIFISTATE_SECURE(2);

		private final int	id;
		WifiSecureState(int id){this.id = id;}
		public int getValue(){return id;}
	}

	/**
	 * The START and END constants mark the bounds of each status-class range. Some bounds share a
	 * number with a specific code: HTTP_CODE_CONTINUE and HTTP_CODE_INFORMATIONAL_START are both
	 * 100, and HTTP_CODE_OK and HTTP_CODE_SUCCESSFUL_START are both 200. Looking a constant up by
	 * its number therefore does not give a unique answer.
	 */
	public enum HttpReturnCode{
		HTTP_CODE_INFORMATIONAL_START(100),
			HTTP_CODE_CONTINUE(100),
		HTTP_CODE_INFORMATIONAL_END(199),
		HTTP_CODE_SUCCESSFUL_START(200),
			HTTP_CODE_OK(200),
		HTTP_CODE_SUCCESSFUL_END(299),
		HTTP_CODE_MULTIPLE_CHOICES_START(300),
		HTTP_CODE_MULTIPLE_CHOICES_END(399),
		HTTP_CODE_CLIENT_ERROR_START(400),
			HTTP_CODE_BAD_REQUEST(400),
			HTTP_CODE_NOT_FOUND(404),
			HTTP_CODE_PRECONDITION_FAILED(412),
		HTTP_CODE_CLIENT_ERROR_END(499),
		HTTP_CODE_SERVER_ERROR_START(500),
			HTTP_CODE_SERVICE_UNAVAILABLE(503),
		HTTP_CODE_SERVER_ERROR_END(599);

		private final int	id;
		HttpReturnCode(int id){this.id = id;}
		public int getValue3(){return id;}
	}

	public static interface DTCPUCallback{
		public void update();
	}

	public DTCPUtility(){
	}

	/**
	 * Uses a fixed default user agent. AppProfile takes the text before its first "/" as app-id.
	 */
	public DTCPUtility(Object obj, Handler handler){
		this(obj, handler, "TwonkyBeamBrowser/X.X.X (Android version;manufacturer model Build/display)", null);
	}

	public DTCPUtility(Object obj, Handler handler, String userAgent){
		this(obj, handler, userAgent, null);
	}

	/**
	 * The order matters here. application must be assigned before new AppProfile runs, because the
	 * profile's constructor calls refreshDeviceInfo, and that method reads device data only when
	 * application is non-null.
	 */
	public DTCPUtility(Object obj, Handler handler, String userAgent, DTCPUCallback callback){
		application = obj;
		DTCPUtility.handler = handler;
		DTCPUtility.userAgent = userAgent;
		DTCPUtility.callback = callback;
		profile = new AppProfile(userAgent); 
	}

	public static void destory(){
	}

	public static Object getApplication(){
		return application;
	}

	public static String getUserAgent(){
		return userAgent;
	}

	/**
	 * Throws NullPointerException if no constructor taking a handler has run, since profile is
	 * still null then. The string is rebuilt and logged on every call.
	 */
	public static String getAppProfileId(){
		return profile.toString();
	}

	public static int getWifiSecureState(){
		return wifiSecureState.getValue();
	}

	public static void setActivator(String activator){
		profile.setActivator2(activator);
	}

	public static void setPlayreadyProvisioned(String provisioned){
		profile.setPlayreadyProvisioned2(provisioned);
	}

	public static void setWifiSecureState(WifiSecureState state){
		wifiSecureState = state;
	}

	/**
	 * The new base is stored first. Device info is then refreshed, and only after that is the
	 * callback told, so a callback that calls getAppProfileId sees the updated values.
	 */
	public static void setClientIdBase(String clientIdBase){
		profile.setClientIdBase2(clientIdBase);		
		profile.refreshDeviceInfo();
		if(callback != null){
			callback.update();
		}
	}

	/**
	 * properties and dump are static. Building a new AppProfile replaces the map for every
	 * instance and throws away earlier values.
	 */
	public static class AppProfile {
		static AbstractMap<String,String> properties = null;
		static String dump = null;

		public AppProfile(String userAgent){
			// Initial capacity is 10, load factor 0.9 and concurrency level 1. Iteration order
			// follows hashing, not insertion order, so the keys in the dumped string appear in
			// that order.
			properties = new ConcurrentHashMap<String,String>(10,0.9f,1);
			// Example: a user agent of "Name/1.0 (x)" gives an app-id of "Name". If the text
			// contains no "/", the whole string is used.
			put("app-id", userAgent.split("/")[0]);
			put("activator", "none");
			put("sim-opname", "none");
			put("client-id-base", "none");
			put("pr-provisioned", "none");
			put("alt-device-id", "none");
			refreshDeviceInfo();
			// Called only for its side effects: it fills dump and logs it. The returned string is
			// not used.
			toString();
		}

		public void refreshDeviceInfo(){
			// Does nothing unless an application object has been supplied. That object must be an
			// Android Context.
			if(application != null){
				Context context = (Context) application;
				TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE ));
				if(telephonyManager != null){
					// A null device ID is recorded as "WIFI ONLY". With a device ID but a SIM that
					// is not ready, sim-opname keeps its previous value.
					if(telephonyManager.getDeviceId() != null){
						if(android.telephony.TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()){
							Log.d("AppProfileId","getSimOperatorName:" + telephonyManager.getSimOperatorName());	
							put("sim-opname", telephonyManager.getSimOperatorName());
						}
					}else{
						put("sim-opname", "WIFI ONLY");
					}
				}

				String androidId = android.provider.Settings.Secure.getString(
						context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				String md5Hash = null;
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(androidId.getBytes());
					// The signed-magnitude hex conversion drops leading zeros. For example, a
					// digest whose first byte is 0x0f gives a string that starts with "f" rather
					// than "0f", so the result can be shorter than 32 characters.
					md5Hash = new BigInteger(1, md.digest()).toString(16);
				} catch (final Exception e) {
					// Any failure is rethrown unchecked to the constructor or to the
					// setClientIdBase caller. This includes a null Android ID, which fails inside
					// the try block.
					throw new RuntimeException(e);
				}
				put("alt-device-id", md5Hash);
			}
		}

		void setActivator2(String activator){
			put("activator", activator);
		}

		void put(String k, String v){
			// Backslashes become "/" because toString uses the backslash as its separator. v must
			// be non-null, since replace is called on it.
			v = v.replace('\\', '/');
			properties.put(k, v);
		}

		void setPlayreadyProvisioned2(String provisioned){
			put("pr-provisioned", provisioned);
		}

		void setClientIdBase2(String clientIdBase){
			put("client-id-base", clientIdBase);
		}

		@Override
		public String toString(){
			// Each entry is written as key, backslash, value, backslash. For example,
			// activator=none adds "activator\none\".
			dump = new String();
			Set<Entry<String, String>> set = properties.entrySet();
			Iterator<Entry<String, String>> it = set.iterator();
			while(it.hasNext()){
				Entry<String, String> e = it.next();
				dump += e.getKey();
				dump += "\\";
				// An empty value is written as a single space, so two separators never sit next to
				// each other.
				dump += (e.getValue().length() == 0) ? " " : e.getValue();
				dump += "\\";
			}
			Log.d("AppProfileId","Dump toString : " + dump);
			return dump;
		}
	}

	public static void statusCallback(int notification, int errcode){
		// Posts the notification and its error code to the application's handler.
		Bundle bundle = new Bundle();
		bundle.putInt("dtcpu_notification", notification);
		bundle.putInt("dtcpu_errcode", errcode);
		Message msg = Message.obtain();
		msg.setData(bundle);
		// The message goes to the handler stored by the most recent constructor. sendToTarget
		// queues it to run on that handler's thread.
		msg.setTarget(handler);
		msg.sendToTarget();  
	}
}
