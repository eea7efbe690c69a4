package com.pv.twonkybeam.player.av.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pv.twonkybeam.player.PlayQueue;

public abstract class NowPlayingDetailsFragment extends Fragment {

	private ActiveQueueReceiver queueReceiver;
	private PlayQueue queueMaster;

	/**
	 * Null whenever no receiver is registered, so repeated unregister calls are harmless.
	 */
	protected void unregisterQueueReceiver() {
		if (queueReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(queueReceiver);
			queueReceiver = null;
		}
	}

	protected void registerQueueReceiver() {
		// The null check keeps repeated calls from registering a second receiver.
		if (queueReceiver == null) {
			queueReceiver = new ActiveQueueReceiver();

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pv.twonkybeam.player.queuemaster.active");
			// The same application-context manager is used in unregisterQueueReceiver, so that
			// call finds this receiver there.
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(queueReceiver, filter);
		}
	}

	/**
	 * Called from ActiveQueueReceiver when the active queue item changes.
	 * Returns false if the view returned by getView() is null or there is no current item.
	 * True return value does not guarantee that the metadata was completely bound.
	 */
	public abstract boolean refreshDetails();

	private final class ActiveQueueReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.pv.twonkybeam.player.queuemaster.active")
					&& intent.getExtras() != null) {
				// Only the presence of the queue item extra is checked; its value is never read.
				if (intent.getExtras().containsKey("com.pv.twonkybeam.player.queuemaster.active.item")) {
					refreshDetails();
				}
			}
		}
	}

	public void setQueueMaster(PlayQueue playQueue) {
		queueMaster = playQueue;

	}

	protected PlayQueue getQueueMaster() {
		return queueMaster;
	}

}
