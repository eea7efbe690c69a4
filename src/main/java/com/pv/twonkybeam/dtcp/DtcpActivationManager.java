/*
 * Manages DTCP activation for the app. A lazily created singleton unpacks a bundled trust list
 * into the app's data directory once, then builds a DTCPUtility whose Handler receives activation
 * notifications and either requests activation again, logs progress, or reports a failure code.
 * License status from LicenseManager and PlayReady provisioning state are pushed into DTCPUtility
 * at startup and whenever its callback fires. Wi-Fi security changes arrive through the listener
 * interface and go to both DTCPUtility and WifiStateManager; failures are broadcast locally and
 * fall back to a status bar notification.
 */
package com.pv.twonkybeam.dtcp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pv.dtcputil.DTCPUtility;
import com.pv.playready.PVNativeException;
import com.pv.playready.PVPlayReadyUtilityDriverFactory;
import com.pv.twonkybeam.LicenseManager;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.WifiStateManager;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;
import com.pv.utils.AppFlags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DtcpActivationManager implements WifiStateManager.WifiStateChangeListener{

	private static final String TAG = DtcpActivationManager.class.getSimpleName();

	/**
	 * Single instance for the process, created on the first getInstance call.
	 */
	private static DtcpActivationManager sInstance;

	/**
	 * The context from the first getInstance caller is kept for the singleton's whole lifetime.
	 */
	private final Context mContext;
    /**
     * Set when activation was refused for a missing purchase while billing status was still
     * "unknown"; refreshLicenseState reports the outcome once the status settles, then clears it.
     */
    private boolean mShowBillingDialogPending = false;
	private DTCPUtility mDTCPUtility;

	/**
	 * All startup work runs here, so the first getInstance call unpacks assets and starts
	 * DTCPUtility on the calling thread.
	 */
	private DtcpActivationManager(Context context) {
		mContext = context;
		startDTCPUtility();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; the context passed on later
	 * calls is only logged, never stored.
	 */
	public static synchronized DtcpActivationManager getInstance(Context context) {
		Logger.info(TAG, "createInstance context " + context);
		if (sInstance == null) {
			sInstance = new DtcpActivationManager(context);
		}
		return sInstance;
	}

	@Override
	public void onWifiStateChanged(String bssid, NetworkInfo.DetailedState state, String ssid, Boolean secure) {
		if(bssid == null && ssid == null){
			Logger.debug(TAG, "onWifiStateChange() no (b)ssid");
		} else if (secure == null) {
			Logger.debug(TAG, "onWifiStateChange() secure connection state not available");
		} else {
			if(secure){
				applyWifiState(DTCPUtility.WifiSecureState.WIFISTATE_SECURE);
			} else {
				applyWifiState(DTCPUtility.WifiSecureState.WIFISTATE_UNSECURE);
			}
		}		
	}

	/**
	 * If a billing report is pending, a status of "none" reports code 4 and "error" reports code
	 * 2; "unknown" keeps waiting, and any other value clears the flag silently. It is called at
	 * startup and from DTCPUtility's update callback.
	 */
	public void refreshLicenseState() {
        String status = LicenseManager.getInstance().getLicenseStatus();

        if(mShowBillingDialogPending)
        {
            Logger.verbose(TAG,"BroadcastReceiver.onReceive - License status updated, mShowBillingDialogPending true");
            if(status.contentEquals("none"))
            {
                mShowBillingDialogPending = false;
                showActivationFailure(4); //user not licensed
            }
            else if(status.contentEquals("error"))
            {
                mShowBillingDialogPending = false;
                showActivationFailure(2);
            }
            else if(!status.contentEquals("unknown"))
            {
                //anything else, setting dialog pending to false should be ok.
                mShowBillingDialogPending = false;
            }
        }

		DTCPUtility.setActivator(status);

		boolean provRequired;
		// Any failure while checking provisioning is treated as provisioning required, so
		// DTCPUtility is told "false".
		try {
			provRequired = PVPlayReadyUtilityDriverFactory.isProvisioningRequired(mContext);
		} catch (InstantiationException e) {
			Logger.error(TAG, "startDTCPUtility InstantiationException");
			provRequired = true;
		} catch (PVNativeException e) {
			Logger.error(TAG, "startDTCPUtility PVNativeException");
			provRequired = true;
		}
		// DTCPUtility receives the string "true" or "false", the negation of provRequired.
		DTCPUtility.setPlayreadyProvisioned(Boolean.valueOf(!provRequired).toString());
	}

	private void startDTCPUtility() {
		Logger.info(TAG, "startDTCPUtility()");

		// The trust list directory is a sibling of the files directory, for example <app data
		// dir>/tlist.
		String path = mContext.getFilesDir().getParentFile() + "/tlist";
		File dtcpaept = new File(path);
		// Unpacking happens only when the directory is missing, so a run that fails partway leaves
		// the directory in place and later starts skip extraction.
		if (!dtcpaept.exists()) {
			dtcpaept.mkdir();
			unpackZip("tlist.zip", path);
		}

		final String userAgent = TwonkyBeamApplication.getUserAgent();

		// Each update from DTCPUtility reruns refreshLicenseState so billing changes reach it.
		final class ActivationCallback implements DTCPUtility.DTCPUCallback {

			@Override
			public void update() {
				refreshLicenseState();
			}
		}

		// A Handler built without a Looper binds to the creating thread's looper, so notifications
		// are handled on the thread that first called getInstance.
		mDTCPUtility = new DTCPUtility(mContext, new Handler() {
			// Counts activation requests from this handler. Connection errors decrement it so
			// network failures don't use up the budget: from 0, four requests raise it to 4, and
			// the next request is refused with code 3.
			private int mPendingAttempts = 0;

			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				// getInt yields 0 when a key is absent, so a message without these extras is
				// compared as 0.
				int notification = b.getInt("dtcpu_notification");
				int errcode = b.getInt("dtcpu_errcode");
                if (DTCPUtility.State.ACTIVATION_NEEDED.getValue4() == notification) {
					Logger.info(TAG, "DTCP Activation needed");
					startActivation();
				} else if (DTCPUtility.State.ACTIVATION_BAD_ACTIVATION.getValue4() == notification) {
					Logger.info(TAG, "DTCP Bad Activation File");
					startActivation();
				} else if (DTCPUtility.State.ACTIVATION_CONNECTING.getValue4() == notification) {
					Logger.verbose(
							TAG,
							"DTCP Connecting...");
				} else if (DTCPUtility.State.ACTIVATION_CONNECTED.getValue4() == notification) {
					Logger.verbose(
							TAG,
							"DTCP Connected");
				} else if (DTCPUtility.State.ACTIVATION_HANDSHAKE.getValue4() == notification) {
					Logger.verbose(
							TAG,
							"DTCP Handshaking...");
				} else if (DTCPUtility.State.ACTIVATION_ACTIVATING.getValue4() == notification) {
					Logger.verbose(
							TAG,
							"DTCP Activating...");
				} else if (DTCPUtility.State.ACTIVATION_ACTIVATED.getValue4() == notification) {
					Logger.info(TAG,
							"DTCP Activation is completed");
				} else if (DTCPUtility.State.ACTIVATION_ERROR.getValue4() == notification) {
					Logger.error(TAG,

							"DTCP Activation failed !!!");
					showActivationFailure(2);
				} else if (DTCPUtility.State.ACTIVATION_ERROR_CAN_NOT_CONNECT.getValue4() == notification) {
					Logger.error(TAG,
							"DTCP Activation failed - CANNOT CONNECT !!!");
					// Undo the count for this attempt, as it failed before reaching the server.
					mPendingAttempts--;
					showActivationFailure(1);
				} else if (DTCPUtility.State.ACTIVATION_ERROR_CONNECTION_LOST.getValue4() == notification) {
					Logger.error(TAG,
							"DTCP Activation failed - CONNECTION LOST!!!");
					mPendingAttempts--;
					showActivationFailure(1);
				} else if (DTCPUtility.State.DTCPU_ACTIVATION_CALLBACK_ERROR_NEED_TO_ENABLE_WIFI.getValue4() == notification) {
					Logger.error(TAG,
							"Need to enable wifi!!!");
					showActivationFailure(5);
				} else if (DTCPUtility.State.ACTIVATION_ERROR_REFUSED.getValue4() == notification) {
					Logger.error(TAG,
							"DTCP Activation failed - REFUSED!!!");
					// Precondition failed means a purchase is needed; before Ice Cream Sandwich
					// code 6 is reported without asking billing.
					if (DTCPUtility.HttpReturnCode.HTTP_CODE_PRECONDITION_FAILED.getValue3() == errcode){
						Logger.error(TAG,
								"In app purchase needed");
                        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        {
                            showActivationFailure(6);
                        }
                        else
                        {
                            String status = LicenseManager.getInstance().getLicenseStatus();
                            Logger.info(TAG,"DTCPUtility.State.ACTIVATION_ERROR_REFUSED - License status: "+status);
                            if(status.contentEquals("none")) //user not licensed
                            {
                                showActivationFailure(4);
                            }
                            else if(status.contentEquals("unknown")) //billing status failed.
                            {
                                // Defer the report until refreshLicenseState sees a settled
                                // status; any status not named here reports nothing.
                                mShowBillingDialogPending = true;
                            }
                            else if(status.contentEquals("error")) //general billing error
                            {
                                showActivationFailure(2);
                            }
                        }
					} else if (DTCPUtility.HttpReturnCode.HTTP_CODE_CLIENT_ERROR_START.getValue3() <=errcode 
							&& DTCPUtility.HttpReturnCode.HTTP_CODE_CLIENT_ERROR_END.getValue3() >= errcode){
						Logger.error(TAG,
								"Clinent error, need to ask user to update TWBB");
						showActivationFailure(3);
					} else if (DTCPUtility.HttpReturnCode.HTTP_CODE_SERVER_ERROR_START.getValue3() <=errcode
							&& DTCPUtility.HttpReturnCode.HTTP_CODE_SERVER_ERROR_END.getValue3() >= errcode){
						Logger.error(TAG,
								"Server error, need to ask user to try again later");
						showActivationFailure(2);
					}
				} else {
					Logger.verbose(TAG,
							"DTCP - Unexpected state received: " + notification);
				}
			}

			// The counter is raised before the request, so a BUSY result, which returns without
			// reporting, still counts as an attempt.
			private void startActivation() {
				if (mPendingAttempts > 3) {
					showActivationFailure(3);
				} else {
					mPendingAttempts++;
					int activationErr = mDTCPUtility.requestActivation("TwonkyBeamBrowser");
					if (activationErr == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_OK.getValue2()){
						//do nothing
					} else if (activationErr == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_BUSY.getValue2()){
						return;
					} else if (activationErr == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_FATAL.getValue2()
							|| activationErr == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_INPUT_ERROR.getValue2()
							|| activationErr == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_MALICIOUS_DETECTED.getValue2()){
						showActivationFailure(3);
					}

				}
			}
		}, userAgent, new ActivationCallback());
		WifiStateManager.registerWifiStateChangeListener(this);
		refreshLicenseState();
		Logger.info(TAG, "end of startDTCPUtility");
	}

	/**
	 * The msgId only travels as the "errorReported" extra; the notification title and text are the
	 * same for every code.
	 */
	private void showActivationFailure(int msgId) {
		NotificationManager notificationManager;
		String toastText = mContext.getString(R.string.dtcp_activation_failed);

		notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence from = mContext.getString(R.string.dtcp_activation_failed);
		CharSequence message = mContext.getString(R.string.dtcp_check_network);

		Intent i = new Intent(mContext, DtcpActivationManager.class);
		i.setAction("com.pv.twonkybeam.action.DTCP_NOTIFICATION");
		i.setClassName(mContext.getPackageName(), DtcpActivationManager.class.getSimpleName());
		// Codes used by callers: 1 connection failure, 2 general or server error, 3 client error
		// or retry limit, 4 not licensed, 5 Wi-Fi off, 6 purchase needed on older SDKs.
		i.putExtra("errorReported", msgId);

		// post a notification only when no local receiver handled the broadcast
		if (!LocalBroadcastManager.getInstance(mContext).sendBroadcast(i)) {
			Intent notificationIntent = new Intent(mContext, DtcpActivationManager.class);
			notificationIntent.putExtra("errorReported", msgId);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			// The notification id is the string resource id, so repeated failures replace one
			// notification instead of stacking; FLAG_AUTO_CANCEL removes it when tapped.
			Notification notification = new Notification(R.drawable.icon,
					toastText, System.currentTimeMillis());
			notification.setLatestEventInfo(mContext, from, message, contentIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(R.string.dtcp_activation_failed, notification);

		}

	}

	/**
	 * Reads the named asset as a zip and writes each entry under location; an IOException is
	 * logged and stops extraction, leaving entries already written in place.
	 */
	private void unpackZip(final String zipName, final String location) {
		Logger.debug(TAG,"unpackZip()" + zipName);
		InputStream is;
		ZipInputStream zis = null;
		try {
			is = mContext.getAssets().open(zipName);
			zis = new ZipInputStream(is);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				extractZipEntry(zis, ze.getName(), location);
			}
			zis.close();
		} catch (final IOException e) {
			Logger.error(TAG, "unpackZip() failed");
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
				} // do nothing
			}
		}
	}

	/**
	 * The entry name is appended to location; names ending in "/" are directories, anything else
	 * is copied in 4 KB chunks.
	 */
	private void extractZipEntry(InputStream input, String name, String location)
			throws IOException {
		final int BUFFER = 1024 * 4;
		byte data[] = new byte[BUFFER];
		String unzipLocation = location + "/" + name;
		Logger.debug(TAG,"Writing: " + unzipLocation);
		if (!unzipLocation.endsWith("/")) { // file
			// No parent directories are made here, so a file in a subfolder needs that folder's
			// directory entry to come earlier in the archive.
			OutputStream fout = new FileOutputStream(unzipLocation);
			while (true) {
				// On a ZipInputStream read returns -1 at the end of the current entry, which stops
				// the copy without consuming the next entry.
				int count = input.read(data);
				if (count <= 0) {
					break;
				} else {
					fout.write(data, 0, count);
				}
			}
			fout.close();
		} else { // folder
			ensureDirectory(unzipLocation);
		}
	}

	/**
	 * An existing directory is left alone; if creation fails the error is only logged and the
	 * caller carries on.
	 */
	private void ensureDirectory(String unzipLocation) {
		File file = new File(unzipLocation);
		if (file.exists() && file.isDirectory()) {
			Logger.debug(TAG,"Directory already exists: " + unzipLocation);
			// does not need to create the diretory if its already exists.
		} else if (file.mkdirs()) {
			Logger.debug(TAG,"Created directory: " + unzipLocation);
		} else {
			Logger.error(TAG,"Could not create directory: " + unzipLocation);
		}
	}

	private void applyWifiState(DTCPUtility.WifiSecureState state) {
		// The app flag overrides whatever the listener reported, forcing the secure state.
		if (AppFlags.forceSecureWifi) {
			state = DTCPUtility.WifiSecureState.WIFISTATE_SECURE;
		}
		Logger.verbose(TAG, "setWifiState: " + state);
		DTCPUtility.setWifiSecureState(state);
		// This reduces to state equal to SECURE: UNSECURE gives false, SECURE gives true, and any
		// other state gives false.
		boolean wifiEnabled = state != DTCPUtility.WifiSecureState.WIFISTATE_UNSECURE
				&& state != DTCPUtility.WifiSecureState.WIFISTATE_VERIFYING
				&& state == DTCPUtility.WifiSecureState.WIFISTATE_SECURE;
		WifiStateManager.setEthernetEnabled(wifiEnabled);
	}
}
