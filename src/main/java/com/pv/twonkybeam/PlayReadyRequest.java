/*
 * Acquires PlayReady licenses on one background looper thread and reports each outcome to the app
 * through local broadcasts. getOrCreate builds the single instance and starts that thread, whose
 * handler first initializes the JsBridge driver (message 330) and then, for each queued
 * PendingRequest (message 331), downloads the initiator text with an HTTP GET and passes it to
 * driver.request. A request the driver accepts gets a 10-second LicenseTimeoutTimer keyed by its
 * command id. The driver's onResult callback finds the request by that id, cancels the timer and
 * broadcasts either an updated BeamInfo or an error. The requests list is shared by the queueing
 * methods, the worker thread, the timers and the callback; entries are matched by url plus title
 * when queued and by command id afterwards.
 */
package com.pv.twonkybeam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pv.playready.JsBridge;
import com.pv.playready.PVNativeException;
import com.pv.playready.PVPlayReadyUtilityDriverFactory;
import com.pv.renderers.ITWBBRendererQueue;
import com.pv.renderers.RendererQueueManager;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayReadyRequest implements JsBridge.Callback {

	/**
	 * Set only by getOrCreate; getInstance returns null until that has run.
	 */
	private static PlayReadyRequest instance = null;

	public static PlayReadyRequest getInstance() {
		return instance;
	}

	/**
	 * Synchronized so two first callers cannot both create an instance and start two worker
	 * threads. Later calls ignore context and userAgent and return the existing instance.
	 */
	public static synchronized PlayReadyRequest getOrCreate(final Context context,
			String userAgent) {
		if (instance == null) {
			instance = new PlayReadyRequest();
			instance.startWorker(context, userAgent);
		}

		return instance;
	}

	private Context context;
	private String userAgent;
	/**
	 * Bound to the worker thread's looper. It is null until startWorker has waited for the thread
	 * to create it, so queueRequest can only post messages after that.
	 */
	public Handler handler = null;
	private PlayReadyInitThread initThread = null;
	/**
	 * Assigned by initDriver on the worker thread. It stays null when creation throws or reports a
	 * Status of zero or less, and message 331 then retries initialization before each request.
	 */
	private JsBridge driver = null;
	private final ArrayList<PendingRequest> requests = new ArrayList<PendingRequest>();

	/**
	 * Blocks in awaitStart until the worker's handler exists, then posts message 330 so that
	 * driver initialization runs on the worker thread rather than the caller's. Returns false only
	 * when creating or starting the thread throws, and getOrCreate ignores the result.
	 */
	private boolean startWorker(final Context context, String userAgent) {
		this.context = context;
		this.userAgent = userAgent;
		boolean result = false;
		try {
			initThread = new PlayReadyInitThread();
			initThread.start();

			// Without this wait getHandler could return null, because the handler is assigned
			// inside run on the new thread.
			initThread.awaitStart();

			handler = initThread.getHandler();
		} catch (Exception e) {
			return result;
		}

		Message initmsg = Message.obtain(handler, 330, context);
		handler.sendMessage(initmsg);

		result = true;
		return result;
	}

	/**
	 * Reuses an existing entry with the same url and title unless its timer is running, in which
	 * case the call is dropped. A reused entry keeps its old playNow value. Either way the entry
	 * is posted as message 331, and the worker thread fetches its license.
	 */
	public void queueRequest(String url, String title, boolean playNow) {
		Logger.verbose("TWBBPlayReadyRequest", "execute () url " + url + ", title " + title
				+ ", playnow ? " + playNow);

		PendingRequest req = null;
		for (int i = 0; i < requests.size(); i++) {
			req = requests.get(i);
			if (TextUtils.equals(req.url, url) && TextUtils.equals(req.title, title)) {
				if (req.timer != null) {
					return; // already processing that request
				}
				Logger.verbose("TWBBPlayReadyRequest",
						"execute() Playready item is already in the list");
				break;
			}

			// Reset on each non-matching pass so that req is null when the loop ends without a
			// match, and a new entry is then made.
			req = null;
		}

		if (req == null) {
			req = new PendingRequest();
			req.title = title;
			req.url = url;
			req.playNow = playNow;
			requests.add(req);
		}

		// send message to handler thread to indicate that we have content to
		// process
		Message m = Message.obtain(handler, 331, req);
		handler.sendMessage(m);
	}

	/**
	 * Same matching as the url/title overload, with the key taken from the BeamInfo. A new entry
	 * keeps beamInfo, which onResult needs to broadcast a playable item on success; a reused entry
	 * keeps whatever beamInfo it already had.
	 */
	public void queueRequest(BeamInfo beamInfo) {
		Logger.verbose("TWBBPlayReadyRequest", "execute ()");

		PendingRequest req = null;
		for (int i = 0; i < requests.size(); i++) {
			req = requests.get(i);
			if (TextUtils.equals(req.url, beamInfo.getInitiatorUrl())
					&& TextUtils.equals(req.title, beamInfo.getTitle())) {
				if (req.timer != null) {
					Logger.warn("TWBBPlayReadyRequest", "execute () timer is still active");
					return; // already processing that request
				}
				Logger.verbose("TWBBPlayReadyRequest",
						"execute() Playready item is already in the list");
				break;
			}

			req = null;
		}

		if (req == null) {
			req = new PendingRequest();
			req.title = beamInfo.getTitle();
			req.url = beamInfo.getInitiatorUrl();
			req.playNow = beamInfo.isPlayNow();
			req.beamInfo = beamInfo;
			requests.add(req);
		}

		// send message to handler thread to indicate that we have content to
		// process
		Message m = Message.obtain(handler, 331, req);
		handler.sendMessage(m);
	}

	/**
	 * Runs on the worker thread. Downloads the initiator from req.url, joins its lines with the
	 * line breaks dropped by readLine, and hands the text to driver.request. A driver Status of 0
	 * starts the timeout timer and leaves the entry for onResult. Any other Status, a non-200 HTTP
	 * code or a caught exception removes the entry, and only the non-200 case and a socket timeout
	 * broadcast an error.
	 */
	private void fetchLicense(final PendingRequest req) {

		// Fetch the PlayReady initiator XML from the request URL
		HttpGet httpRequest = new HttpGet(req.url);

		// Execute the PlayReady Acquisition Request
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			Logger.debug("TWBBPlayReadyRequest",
					"User Agent string for HttpGet request: " + this.userAgent);

			httpRequest.setHeader("User-Agent", this.userAgent);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode != 200) {
				Logger.error("TWBBPlayReadyRequest", "Http request failed: status code "
						+ statusCode);
				removeRequest(req);
				sendErrorBroadcast(req.title, req.url, null, -301, null, null);
				return;
			}

			Logger.debug("TWBBPlayReadyRequest", "Success getting initiator xml");
			InputStream is = httpResponse.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 4096);
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			String responseString = sb.toString();
			Logger.debug("TWBBPlayReadyRequest", "Response String = " + responseString);

			// Every request sends the driver this same single fixed key and value as its params.
			JSONObject params = new JSONObject();
			params.put("testname", "testvalue");

			JSONObject response = driver.request(responseString, params, userAgent);

			// The command id ties later onResult and timer callbacks to this entry; if either key
			// is absent getInt throws JSONException, and the request is removed.
			req.commandId = response.getInt("Command Id");
			int status = response.getInt("Status");
			Logger.verbose("TWBBPlayReadyRequest",
					"startPlayReadyWebInitiator(): response from processInitiators() commandId: "
							+ req.commandId + ", status: " + status);

			if (status == 0) {
				Logger.verbose("TWBBPlayReadyRequest",
						"startPlayReadyWebInitiator() title " + req.title + ", url "
								+ req.url + ", commandId " + req.commandId + ", playNow? "
								+ req.playNow);

				// set a timer to track licence acquisition (10 seconds)
				req.timer = new LicenseTimeoutTimer(10 * 1000, 1000, req.commandId);
				req.timer.start();
			} else {
				Logger.warn("TWBBPlayReadyRequest",
						"startPlayReadyWebInitiator() status " + status);

				removeRequest(req);
			}
		} catch (SocketTimeoutException ste) {
			Logger.error("TWBBPlayReadyRequest",
					"Socket timeout exception = " + ste.getLocalizedMessage());
			removeRequest(req);
			JSONObject result = new JSONObject();
			try {
				result.put("LICENSE_ACQUISITION_TIME_OUT", true);
				sendErrorBroadcast(req.title, req.url, result, -1, null, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			removeRequest(req);
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
			removeRequest(req);
		} catch (IOException e) {
			e.printStackTrace();
			removeRequest(req);
		} catch (JSONException e) {
			e.printStackTrace();
			removeRequest(req);
		}
	}

	/**
	 * Cancels and clears the timer on the object passed in, then removes the first list entry with
	 * the same url and title, which may be a different object from req. A null req or no match
	 * leaves the list unchanged.
	 */
	private void removeRequest(PendingRequest req) {
		Logger.verbose("TWBBPlayReadyRequest",
				"removeFromList() " + (req != null ? req.title : "null"));

		if (req != null) {
			if (req.timer != null) {
				req.timer.cancel();
				req.timer = null;
			}

			// remove PendingRequest from list
			int i = 0;
			PendingRequest r = null;
			for (i = 0; i < requests.size(); i++) {
				r = requests.get(i);
				if (TextUtils.equals(r.url, req.url)
						&& TextUtils.equals(r.title, req.title)) {
					break;
				}
			}
			// When the loop finds no match, it ends with i equal to the size; -1 marks that case
			// so nothing is removed.
			if (i >= requests.size()) {
				i = -1;
			}

			if (i >= 0) {
				requests.remove(i);
			}
		}
	}

	/**
	 * Counts down the time the driver has to answer one command. It keeps only the command id, so
	 * on finish it has to search the requests list to find its entry again.
	 */
	class LicenseTimeoutTimer extends CountDownTimer {

		private int commandId = -1;

		public LicenseTimeoutTimer(long millisInFuture, long countDownInterval,
				int commandId) {
			super(millisInFuture, countDownInterval);
			this.commandId = commandId;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// do nothing
		}

		/**
		 * Broadcasts a timeout only if the request's timer is still set; onResult clears it when
		 * the driver answers in time. The entry is not removed here, but its timer is cleared so
		 * queueRequest can post it again for that url and title.
		 */
		@Override
		public void onFinish() {

			// find the PendingRequest for the command id and generate
			// a broadcast

			PendingRequest req = null;
			int i = 0;
			for (i = 0; i < requests.size(); i++) {
				req = requests.get(i);
				// The search stops at the first entry carrying this command id, whether or not its
				// timer is still set.
				if (req.commandId == commandId) {
					// send broadcast
					if (req.timer != null) {
						JSONObject result = new JSONObject();
						try {
							result.put("LICENSE_ACQUISITION_TIME_OUT", true);
							sendErrorBroadcast(req.title, req.url, result, -1, null, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						req.timer = null;
					}

					break;
				}
			}
		}
	}

	/**
	 * One license request. timer is non-null only from a driver Status of 0 until onResult,
	 * removeRequest or the timeout clears it, and queueRequest treats a non-null timer as work in
	 * progress.
	 */
	class PendingRequest {
		String title;
		String url;
		boolean playNow;
		BeamInfo beamInfo;
		/**
		 * Stays -1 until fetchLicense reads the command id from the driver's response.
		 */
		int commandId = -1;
		LicenseTimeoutTimer timer = null;
	}

	/**
	 * Worker thread with its own Looper. Every driver initialization and initiator download runs
	 * here, one at a time, in the order the messages were posted.
	 */
	private class PlayReadyInitThread extends Thread {
		private Handler handler;

		/**
		 * Counted down once the handler exists, which releases awaitStart.
		 */
		private final CountDownLatch startedLatch = new CountDownLatch(1);

		/**
		 * Asks the factory for a driver, which fills result with a Status. Any of the three caught
		 * exceptions, or a Status of 0 or less, leaves driver null and broadcasts an error with
		 * that status; the status is -1 when an exception was thrown before Status was read. On
		 * success the outer instance is set as the driver's callback, so onResult receives its
		 * command results.
		 */
		private void initDriver(Context context) {
			JSONObject result = new JSONObject();
			String error = null;
			int status = -1;

			try {
				// get a PlayReady driver instance
				driver = PVPlayReadyUtilityDriverFactory.getInstance(context, userAgent,
						result);

				Logger.verbose("TWBBPlayReadyRequest",
						"PlayReadyUtilityDriver getInstance() returns: " + result);
				status = result.getInt("Status");
			} catch (InstantiationException ex) {
				error = ex.getMessage();
				driver = null;
			} catch (PVNativeException ex) {
				error = ex.getMessage();
				driver = null;
			} catch (JSONException ex) {
				error = ex.getMessage();
				driver = null;
			}

			// This also covers a factory that returned a driver but reported failure in its
			// Status.
			if (status <= 0)
				driver = null;

			if (driver != null) {
				driver.setCallback(PlayReadyRequest.this);
			} else {
				Logger.warn("TWBBPlayReadyRequest",
						"WARNING: Cound not initialize PlayReady.  PlayReady protected content will not be usable. ");
				Logger.error("TWBBPlayReadyRequest", "status: " + status + ", error: "
						+ error);
				sendErrorBroadcast(null, null, null, status, null, null);
			}
		}

		@Override
		public void run() {
			// prepare must come first, because a Handler built without arguments binds to the
			// current thread's looper.
			Looper.prepare();

			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 330:
						initDriver((Context) msg.obj);
						break;
					case 331:
						// Retries with the context saved by startWorker. If it still fails, the
						// request stays in the list with a null timer, so queuing the same url and
						// title again posts it again.
						if (driver == null) {
							Logger.warn("TWBBPlayReadyRequest",
									"PRU Driver instance has not been obtained. Trying again...");
							// initialize and see if driver has been obtained.
							// Anyway, we return here as we cannot
							// proceed without the driver.
							initDriver(context);
							if (driver == null) {
								Logger.warn("TWBBPlayReadyRequest",
										"PRU Driver instance has not been obtained.");
								return;
							}
						}

						PendingRequest req = (PendingRequest) msg.obj;
						fetchLicense(req);
						break;
					}
				}
			};

			// Indicate that the thread has started. It is important to do this
			// before calling Looper.loop as the thread is blocked afterwards.
			startedLatch.countDown();
			Logger.verbose("TWBBPlayReadyRequest", "Thread started.");

			Looper.loop();
		}

		public Handler getHandler() {
			return this.handler;
		}

		/**
		 * Waits for the thread to start. This call will block until the thread
		 * is started. If the thread is already started, this method returns
		 * immediately.
		 */
		public void awaitStart() {
			Logger.verbose("TWBBPlayReadyRequest", "Waiting for thread to start up.");
			try {
				startedLatch.await();
			} catch (InterruptedException e) {
				Logger.debug("TWBBPlayReadyRequest",
						"message handler startup interrupted: ", e);
			}
		}
	}

	// ****** callback handler for PRU Driver*********************

	@Override
	public void onResult(int commandID, int status, String errMsg, JsBridge.JsResult phlResult) {
		// Driver callback for a command started by fetchLicense. It finds the entry by command id
		// and stops its timer, which suppresses the timeout broadcast. Status 1 saves the content
		// URL and, for BeamInfo requests, broadcasts the updated BeamInfo; any other status
		// broadcasts a failure. The entry stays in the list except after status -2.
		Logger.verbose("TWBBPlayReadyRequest", "processInitiatorsCompleted() commandId "
				+ commandID + ", status " + status);

		// find the PendingRequest for the command id and cancel its timer
		PendingRequest req = null;
		int i = 0;
		for (i = 0; i < requests.size(); i++) {
			req = requests.get(i);
			if (req.commandId == commandID) {
				req = requests.get(i);
				break;
			}

			req = null;
		}

		// Results for ids not in the list, such as a request already dropped by removeRequest, are
		// ignored.
		if (req == null) {
			Logger.warn("TWBBPlayReadyRequest",
					"processInitiatorsCompleted: unexpected command id. Ignored.");
			return;
		}

		// cancel timeout timer
		if (req.timer != null) {
			req.timer.cancel();
			req.timer = null;
		}

		// phlResult.params serves as the metadata for both the export flag and the BeamInfo, and
		// it may be null.
		JSONObject metadata = phlResult.params;
		if (metadata != null) {
			Logger.verbose("TWBBPlayReadyRequest", "processInitiatorsCompleted() Metadata: "
					+ metadata);
		}

		if (status == 1) {
			Logger.verbose("TWBBPlayReadyRequest",
					"processInitiatorsCompleted(): PlayReady license acquisition succeeded. Title "
							+ req.title + ", playNow? " + req.playNow);

			Logger.verbose("TWBBPlayReadyRequest",
					"processInitiatorsCompleted(): commandID " + commandID
							+ ", Content URL = " + phlResult.name);

			String contentUrl = phlResult.name;

			// Save content URL to shared preferences
			SharedPreferences.Editor editor = TwonkyBeamApplication.getPreferences().edit();
			editor.putString("ActiveContentURL", phlResult.name);
			editor.commit();

			Logger.verbose("TWBBPlayReadyRequest",
					"Active Content URL being saved in SharedPreferences: "
							+ phlResult.name);

			// Content counts as exportable only when metadata holds drm/can-export-via-dtcp equal
			// to yes, ignoring case. A missing key or null metadata leaves this false, and the
			// BeamInfo is then marked protected.
			boolean canExportContent = false;
			if (metadata != null) {
				String str = null;
				try {
					str = metadata.getString("drm/can-export-via-dtcp");
					Logger.verbose("TWBBPlayReadyRequest",
							"processInitiatorsCompleted(): export dtcp ? " + str);
				} catch (JSONException e) {
					// key not found, ignore
				}

				if (str != null) {
					canExportContent = str.equalsIgnoreCase("yes");
				}
			}
			ITWBBRendererQueue activeQueue = RendererQueueManager.getInstance()
					.getCurrentQueue();
			if (activeQueue != null) {
				Logger.verbose("TWBBPlayReadyRequest",
						"processInitiatorsCompleted(): is renderer "
								+ activeQueue.getCurrentUrl() + " DTCP enabled? "
								+ activeQueue.isPlaying());
			}
			// Only BeamInfo-based requests produce a success broadcast; url/title requests end
			// once the preference is saved.
			if (req.beamInfo != null) {
				// handle start position in the url in Milli second unit
				String[] array = contentUrl.split("\\?");
				if (array.length > 2) {
					Logger.warn("TWBBPlayReadyRequest",
							"processInitiatorsCompleted uri not formatted correctly, splitting with mandatory and optional failed");
				}
				contentUrl = array[0];
				array = (array.length > 1) ? array[1].split("=") : "".split("=");

				if (array.length > 1 && array[0].contains("startPosInMs")) {
					try {
						int startPosition = Integer.parseInt(array[1]);
						req.beamInfo.setSeekPos(startPosition);
					} catch (NumberFormatException e) {
						Logger.warn("TWBBPlayReadyRequest",
								"processInitiatorsCompleted() could not parse resource count from "
										+ array[1]);
					}
				}

				req.beamInfo.setTitle(req.title);
				req.beamInfo.setMetadata(metadata);
				// The MIME type is always set to the HLS playlist type, whatever the content.
				req.beamInfo.setMime("application/x-mpegURL");
				req.beamInfo.setUrl(contentUrl);
				req.beamInfo.setProtected(!canExportContent);
				sendStatusBroadcast(status, req.beamInfo);
			}

		}

		else { // failed, give user a hint by a broadcast
			Logger.verbose(
					"TWBBPlayReadyRequest",
					"processInitiatorsCompleted(): PlayReady license acquisition failed for:  "
							+ req.title + " with error Status: " + status);

			// Only status -2 drops the entry. Other failures leave it in the list with its timer
			// cleared, so the same url and title can be queued again.
			if (status == -2) {
				for (i = 0; i < requests.size(); i++) {
					if (requests.get(i).commandId == commandID) {
						requests.remove(i);
						break;
					}
				}

			}
			// The BeamInfo branch runs only when the title is null.
			if (req.title != null) {
				sendErrorBroadcast(req.title, req.url, phlResult.result, status,
						phlResult.params, phlResult.name);
			} else if (req.beamInfo != null) {
				req.beamInfo.setTitle(req.title);
				req.beamInfo.setUrl(phlResult.name);
				req.beamInfo.setMime("application/x-mpegURL");
				req.beamInfo.setMetadata(metadata);
				sendStatusBroadcast(status, req.beamInfo);
			}

		}
	}

	@Override
	public void onStateChanged(int newState, int cause) {
	}

	@Override
	public void onMessage(int event, int status, String msg) {
	}

	/**
	 * Uses the same action as sendErrorBroadcast; here error carries the driver status, and the
	 * BeamInfo is attached as a Parcelable.
	 */
	private void sendStatusBroadcast(int error, Parcelable beamInfo) {
		Intent intent = new Intent("PlayReady Status Notification");
		intent.putExtra("PlayReady Error Status", error);
		intent.putExtra("Playready BeamInfo", beamInfo);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * The status extra is always set, and every other extra is added only when its argument is
	 * non-null.
	 */
	private void sendErrorBroadcast(String title, String url, JSONObject result,
			int error, JSONObject metadata, String contentURL) {
		Intent intent = new Intent("PlayReady Status Notification");
		intent.putExtra("PlayReady Error Status", error);

		if (title != null)
			intent.putExtra("PlayReady Error Title", title);

		if (url != null)
			intent.putExtra("PlayReady Error URL", url);

		if (result != null)
			intent.putExtra("PlayReady Error URL", result.toString());

		if (metadata != null)
			intent.putExtra("PlayReady Error Code", metadata.toString());

		if (contentURL != null)
			intent.putExtra("PlayReady Error URL", contentURL);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
