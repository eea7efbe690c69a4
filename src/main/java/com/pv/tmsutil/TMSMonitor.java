/*
 * Listens for the server's status broadcasts, keeps the latest RPC URL, share settings, scanning
 * flag and remember flag, and passes each event on to registered listeners. The constructor
 * registers a BroadcastReceiver at once, and unregister must be called once the monitor is no
 * longer needed. The server-started event is handled on a new thread because it may query the
 * server; the other events run on the thread that delivers the broadcast. A finished scan starts
 * the thumbnail thread, while restart, stop, share-change and share-required events interrupt it.
 * rpcUrl is static, so every instance sees the URL from the latest started event.
 */
package com.pv.tmsutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pv.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.apache.http.HttpException;

public class TMSMonitor {

	private BroadcastReceiver		receiver				= null;
	
	private Context					context;
	private static String			rpcUrl					= null;
	/**
	 * Weak references let a listener be garbage-collected without being removed. A collected entry
	 * stays in the list and is skipped during dispatch because get() returns null.
	 */
	private LinkedList<WeakReference<TMSMonitorListener>>	listeners		= new LinkedList<WeakReference<TMSMonitorListener>>();
	private ShareSettingsHelper.ShareSettings	shareSettings			= null;
	private boolean					scanning				= false;
	private Thread					thumbnailThread;
	private boolean					remember;
	
	public TMSMonitor(Context context){
		this.context = context;
		
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null && intent.getAction() != null) {
					Logger.debug("TMSMonitor", "Local server " + this.hashCode() + " event " + intent.getAction());
					// Each comparison rebuilds the action string from the receiving context,
					// matching the strings added to the filter below.
					if (intent.getAction().equals(ServiceActions.getServerScanningAction(context))) {
						onScanStarted(intent);
					}else if (intent.getAction().equals(ServiceActions.getServerScanCompleteAction(context))) {
						onScanComplete(intent);
					}else if (intent.getAction().equals(ServiceActions.getServerStartedAction(context))) {
						dispatchServerStarted(intent);
					}else if (intent.getAction().equals(ServiceActions.getServerRestartingAction(context))) {
						onServerRestarted(intent);
					}else if (intent.getAction().equals(ServiceActions.getServerStoppedAction(context))) {
						onServerStopped(intent);
					}else if (intent.getAction().equals(ServiceActions.getServerErrorAction(context))) {
						onServerError(intent);
					}else if (intent.getAction().equals(ServiceActions.getServerShareChangeAction(context))) {
						onShareSettingsChanged(intent);
					}else if (intent.getAction().equals(ServiceActions.getShareSettingsRequiredAction(context))) {
						onShareSettingsRequired(intent);
					}else if (intent.getAction().equals(ServiceActions.getServiceReadyAction(context))) {
						Logger.warn("TMSMonitor", "TMS service restarted.");
						onServiceReady(intent);
					}else{
						Logger.warn("TMSMonitor", "Local server event not handled");
					}
				}				
			}
		};
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ServiceActions.getServerScanningAction(TMSMonitor.this.context));
		filter.addAction(ServiceActions.getServerScanCompleteAction(TMSMonitor.this.context)); 
		filter.addAction(ServiceActions.getServerStartedAction(TMSMonitor.this.context));
		filter.addAction(ServiceActions.getServerRestartingAction(TMSMonitor.this.context));
		filter.addAction(ServiceActions.getServerStoppedAction(TMSMonitor.this.context));
		filter.addAction(ServiceActions.getServerErrorAction(TMSMonitor.this.context));
		filter.addAction(ServiceActions.getServerShareChangeAction(TMSMonitor.this.context));
		filter.addAction(ServiceActions.getShareSettingsRequiredAction(TMSMonitor.this.context));
		filter.addAction(ServiceActions.getServiceReadyAction(TMSMonitor.this.context));
		// Delivery starts as soon as the receiver is registered, so events that arrive before any
		// listener is added still update state but reach no listener.
		this.context.registerReceiver(receiver, filter);
	}
	
	@Override
	protected void finalize() throws Throwable {
		unregister();
	}
	
	/**
	 * Clearing receiver makes a second call, such as the one from finalize, do nothing.
	 */
	public void unregister(){
		if(receiver != null){
			this.context.unregisterReceiver(receiver);
		}
		receiver = null;
	}
		
	/**
	 * Skips a listener that is already present (compared by identity), checked under the same lock
	 * as the add so two addListener calls cannot both insert it.
	 */
	public void addListener(TMSMonitorListener listener) {
		synchronized (listeners) {
			if (!hasListener(listener)) {
				listeners.add(new WeakReference<TMSMonitorListener>(listener));
			}
		}
	}

	public void removeListener(TMSMonitorListener listener) {
		synchronized (listeners) {
			// Walks backwards so removing index i does not shift the indices still to be visited.
			for (int i = listeners.size()-1; i >= 0; i--) {
				if (listeners.get(i).get() == listener) {
					listeners.remove(i);
				}
			}
		}
	}

	public boolean hasListener(TMSMonitorListener listener) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i).get() == listener) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isScanning() {
		return scanning;
	}
	
	/**
	 * One attempt with a 2 s timeout. Returns null when hashcode or rpcUrl is null, which is the
	 * case before a started event and after any stop, restart or error.
	 */
	public String getPath(String hashcode) throws HttpException, OutOfMemoryError {
		String path = null;

		if ((hashcode != null) && (rpcUrl != null)) {
			String strRequest = rpcUrl + "get_path?id=" + hashcode;

			path = ServiceHelper.sendRpcWithRetry(strRequest, 2000, 1);
		}

		return path;
	}

	public static String getRpcUrl() {
		return rpcUrl;
	}
	
	private void loadShareSettingsFromServer() {
		String contentDir = null;

		if (rpcUrl != null) {
			String strRequest = rpcUrl + "get_option?contentdir";

			contentDir = ServiceHelper.sendRpcWithRetry(strRequest, 2000, 1);
		}

		Logger.info("TMSMonitor", "Server sharing state updated to " + contentDir + ".");

		// A failed query leaves contentDir null, which gives settings with no entries rather than
		// null.
		shareSettings = new ShareSettingsHelper.ShareSettings(contentDir);
	}
	
	private void onScanStarted(Intent intent) {
		scanning = true;

		Logger.info("TMSMonitor", "Server scanning started.");

		for (int i = 0; i < listeners.size(); i++) {
			TMSMonitorListener listener = listeners.get(i).get();
			if (listener != null) {
				listener.onScanStarted(this,intent);
			}
		}
	}
	
	private void onScanComplete(Intent intent) {
		scanning = false;

		Logger.info("TMSMonitor", "Server scanning complete.");

		for (int i = 0; i < listeners.size(); i++) {
			TMSMonitorListener listener = listeners.get(i).get();
			if (listener != null) {
				listener.onScanComplete(this,intent);
			}
		}

		// Thumbnails start after listeners have been told the scan finished; if a generator is
		// still alive, no second one is started.
		startThumbnails();
	}
	
	// Handles the start event off the main thread, since it may query the server.
	private void dispatchServerStarted(final Intent intent){
		// onServerStarted runs on this new thread, so listeners receive onServerStarted off the
		// thread that delivered the broadcast.
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				onServerStarted(intent);
			}				
			};
		thread.start();
		
	}

	private void onServerStarted(Intent intent) {
		Logger.info("TMSMonitor", "Server started.");
		// getExtras must not be null here. rpcUrl has to be set before the contentdir fallback
		// below, because loadShareSettingsFromServer reads it.
		rpcUrl = intent.getExtras().getString("rpcUrl");
		Logger.debug("TMSMonitor", "RPCURL is = " + rpcUrl);
		String startState = intent.getExtras().getString("startState");
		Logger.info("TMSMonitor", "startState is " + startState);
		// Only the states "started" and "restarted" set scanning; any other value leaves the flag
		// unchanged.
		if(startState != null && (startState.equals("started") || startState.equals("restarted"))){
			Logger.info("TMSMonitor", "set mIsScanning = true.");
			scanning = true;
		}
		String contentDir = intent.getExtras().getString("contentdir");
		if(contentDir == null){
			loadShareSettingsFromServer();
		}else{
			shareSettings = new ShareSettingsHelper.ShareSettings(contentDir);
		}
		// A missing "remember" extra reads as false.
		remember = intent.getExtras().getBoolean("remember");
		synchronized (listeners) {
			for (WeakReference<TMSMonitorListener> ref : listeners) {
				TMSMonitorListener listener = ref.get();
				if (listener != null) {
					listener.onServerStarted(this, intent);
				}
			}
		}
	}

	private void onServerRestarted(Intent intent) {
		// Clearing rpcUrl makes getPath return null until the next started event.
		rpcUrl = null;
		stopThumbnails();

		Logger.warn("TMSMonitor", "Server restarted.");

		synchronized (listeners) {
			for (WeakReference<TMSMonitorListener> ref : listeners) {
				TMSMonitorListener listener = ref.get();
				if (listener != null) {
					listener.onServerRestarted(this,intent);
				}
			}
		}
	}

	private void onServerStopped(Intent intent) {
		rpcUrl = null;
		stopThumbnails();

		Logger.warn("TMSMonitor", "Server stopped.");

		synchronized (listeners) {
			for (WeakReference<TMSMonitorListener> ref : listeners) {
				TMSMonitorListener listener = ref.get();
				if (listener != null) {
					listener.onServerStopped(this,intent);
				}
			}
		}
	}

	private void onServerError(Intent intent) {
		rpcUrl = null;
		// A missing "msg" extra reads as 0, which listeners receive as the error code. rpcUrl is
		// cleared here, but the thumbnail thread is left running.
		int msg = intent.getIntExtra("msg",0);
		String extraMsg = intent.getStringExtra("extraMsg");
		Logger.error("TMSMonitor", "Server error: " + msg);

		synchronized (listeners) {
			for (WeakReference<TMSMonitorListener> ref : listeners) {
				TMSMonitorListener listener = ref.get();
				if (listener != null) {
					listener.onServerError(this, msg, extraMsg);
				}
			}
		}
	}

	private void onShareSettingsChanged(Intent intent) {
		shareSettings = new ShareSettingsHelper.ShareSettings(intent.getStringExtra("contentdir"));
		remember = intent.getBooleanExtra("remember", false);
		stopThumbnails();

		// A share change sets scanning, so isScanning reports true until the next scan-complete
		// event.
		scanning = true;

		Logger.warn("TMSMonitor", "Server shares changed to " + shareSettings + ".");

		synchronized (listeners) {
			for (WeakReference<TMSMonitorListener> ref : listeners) {
				TMSMonitorListener listener = ref.get();
				if (listener != null) {
					listener.onShareSettingsChanged(this, shareSettings.toString(), remember);
				}
			}
		}
	}

	private void onShareSettingsRequired(Intent intent) {
		boolean isEditShare = intent.getBooleanExtra("isEditShare", false);
		// For an edit, the current settings and remember flag come from the intent; otherwise both
		// are cleared and listeners receive null settings.
		if (isEditShare) {
			shareSettings = new ShareSettingsHelper.ShareSettings(intent.getStringExtra("contentdir"));
			remember = intent.getBooleanExtra("remember", false);
		}else{
			shareSettings = null;
			remember = false;
		}
		Logger.verbose("TMSMonitor", "Server shares settings required");

		stopThumbnails();

		synchronized (listeners) {
			for (WeakReference<TMSMonitorListener> ref : listeners) {
				TMSMonitorListener listener = ref.get();
				if (listener != null) {
					listener.onShareSettingsRequired(this, shareSettings != null ? shareSettings.toString() : null, remember, isEditShare);
				}
			}
		}
	}

	private void onServiceReady(Intent intent) {
		synchronized (listeners) {
			for (WeakReference<TMSMonitorListener> ref : listeners) {
				TMSMonitorListener listener = ref.get();
				if (listener != null) {
					listener.onServiceReady(this);
				}
			}
		}
	}
	
	private void startThumbnails() {
		// A thread that has finished, or was never created (null below API level 7), is replaced
		// with a new one.
		if (thumbnailThread != null && thumbnailThread.isAlive()) {
			Logger.warn("TMSMonitor", "Thumbnail generator thread already running.");
		} else{
			thumbnailThread = ServiceHelper.startThumbnailThread(context);	
		}
	}

	private void stopThumbnails() {
		if (thumbnailThread != null) {
			Logger.info("TMSMonitor", "Stopping thumbnail generator.");

			// interrupt on the thread from startThumbnailThread also calls the generator's cancel.
			// Dropping the reference lets startThumbnails create a fresh one after the next scan.
			thumbnailThread.interrupt();
			thumbnailThread = null;
		} else {
			Logger.verbose("TMSMonitor", "Thumbnail generator already stopped.");
		}
	}
	
	/**
	 * onServerStarted is called on a background thread; the other methods are called from the
	 * receiver's onReceive, which runs on the main thread.
	 */
	public interface TMSMonitorListener {
		public void onServerStarted(TMSMonitor monitor, Intent intent);
		public void onServerRestarted(TMSMonitor monitor, Intent intent);
		public void onServerStopped(TMSMonitor monitor, Intent intent);
		public void onServerError(TMSMonitor monitor, int error, String extraMsg);
		public void onShareSettingsChanged(TMSMonitor monitor, String settings, boolean remember);
		public void onShareSettingsRequired(TMSMonitor monitor, String settings, boolean remember, boolean isEdit);
		public void onScanStarted(TMSMonitor monitor, Intent intent);
		public void onScanComplete(TMSMonitor monitor, Intent intent);
		public void onServiceReady(TMSMonitor monitor);
	}
}
