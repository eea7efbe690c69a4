/*
 * Keeps one process-wide JsBridge driver, which is created and opened by the first call to
 * getInstance that opens it successfully. getInstance copies open's Status and descriptions into
 * the caller's result object. A driver whose open does not report Status 1 is closed and
 * discarded, so the next call tries again. Class-level synchronization keeps two callers from
 * building drivers at the same time.
 */
package com.pv.playready;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PVPlayReadyUtilityDriverFactory {   
	
    /**
     * Non-null only after an open that reported Status 1.
     */
    private static JsBridge driver = null;

	/**
	 * result must not be null; it receives Status, Description and Detailed Description on every
	 * path that does not throw.
	 */
	public synchronized static JsBridge getInstance(Context context, String userAgent, JSONObject result)
			throws InstantiationException, PVNativeException {
		if (driver == null) {
			Log.v("PVPlayReadyUtilityDriverFactory", "PRU Driver is not instantiated, instantiating now...");
			// A null or empty user agent becomes "Unknown" before it reaches the native Create
			// call.
			if(userAgent == null || userAgent.length() == 0) {
				userAgent = "Unknown";
			}
			try {
				driver = new PVPlayReadyUtilityDriver(context, userAgent);
			} catch (IllegalAccessException e) {
				Log.e("PVPlayReadyUtilityDriverFactory", "exception during PRU instantiation " + e);
				throw new PVNativeException("Internal error happens");
			}
			int status = -1;
			String openResult = null;
			try {
				// An UnsatisfiedLinkError here means a native method could not be linked; the
				// driver is closed and cleared, and the call fails with PVNativeException.
				openResult  = driver.openJs();
			} catch (java.lang.UnsatisfiedLinkError e) {
				Log.e("PVPlayReadyUtilityDriverFactory", "error during PRU Driver openJs() " + e);
				//release the driver and return
				driver.close();
				driver = null;
				throw new PVNativeException("Not supported");
			}
			if (openResult != null) {
				try {
					JSONObject openResult_JSONObject = new JSONObject(openResult);
					status = openResult_JSONObject.getInt("Status");
					result.put("Status", status);
					result.put("Description", openResult_JSONObject.getString("Description"));
					result.put("Detailed Description", openResult_JSONObject.getString("Detailed Description"));
					Log.v("PVPlayReadyUtilityDriverFactory", "PRU getInstance: " + openResult_JSONObject.getString("Detailed Description"));
					Log.v("PVPlayReadyUtilityDriverFactory", "PRU getInstance return status: " + status);
				} catch (JSONException e) {
					Log.e("PVPlayReadyUtilityDriverFactory", "exception when parsing the result of openJs() " + e);
					status = -1;
				}
			} else {
				Log.e("PVPlayReadyUtilityDriverFactory", "PRU getInstance: PRU Driver openJs() returned NULL");
				try {
					result.put("Status", -1);
					result.put("Description", "PRU Driver openJs() failed");
					result.put("Detailed Description", "PRU Driver openJs() failed, returned NULL");
				} catch (JSONException e) {
					Log.e("PVPlayReadyUtilityDriverFactory", "openJs() returned NULL: Exception when adding info to JSON object");
				}
			}
			// status stays -1 when the open result could not be parsed, so a parse failure also
			// discards the driver and returns null.
			if (status != 1) {
				Log.e("PVPlayReadyUtilityDriverFactory", "PRU getInstance: PRU Driver openJs() failed: " + status);
				//release the driver and return
				driver.close();
				driver = null;
			}
		} else {
			// An existing driver is reported as success without being opened again.
			Log.v("PVPlayReadyUtilityDriverFactory", "PRU getInstance: PRU Driver instance already exists, return as it is");
			try {
				result.put("Status", 1);
				result.put("Description", "Success");
				result.put("Detailed Description", "Success");
			} catch (JSONException e) {
				Log.e("PVPlayReadyUtilityDriverFactory", "PRU Driver instance exists: Exception when adding info to JSON object");
			}
		}
		return driver;
	}

	/**
	 * Constructing a driver first makes a null context fail with NullPointerException and lets
	 * instantiation errors propagate; the actual check is the static native query.
	 */
	public static boolean isProvisioningRequired(Context context)throws InstantiationException, PVNativeException {
		try {
			new PVPlayReadyUtilityDriver(context, "Unknown");
		} catch (IllegalAccessException e) {
			Log.e("PVPlayReadyUtilityDriverFactory", "exception during PRU instantiation " + e);
			throw new PVNativeException("Internal error happens");
		}
		return PVPlayReadyUtilityDriver.isProvisioningRequired(context);
	} 
}
