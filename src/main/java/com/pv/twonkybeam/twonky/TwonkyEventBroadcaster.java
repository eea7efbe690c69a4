/*
 * Turns TwonkyManager listener callbacks into local broadcasts. Each callback sends an Intent with
 * action "tm_handler_action" and one string extra under "tm_handler_extra" naming the event, so a
 * receiver registered for that single action tells events apart by the extra. Initialization is
 * reported in two stages: the stack is ready, then the rendering session has started. The second
 * stage also schedules an analytics device read.
 */
package com.pv.twonkybeam.twonky;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pv.twonkybeam.analytics.AnalyticsReporter;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;

public class TwonkyEventBroadcaster extends ContextWrapper implements TwonkyManager.TwonkyManagerListener {
	private static final String TAG = TwonkyEventBroadcaster.class.getSimpleName();

	/**
	 * The context passed here becomes the base that every LocalBroadcastManager.getInstance(this)
	 * call resolves through.
	 */
	public TwonkyEventBroadcaster(TwonkyBeamApplication application, Context context) {
		super(context);
	}

	@Override
	public void showError(int messageResId) {
		// Any error is broadcast as a request to restart the stack.
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcastIntent("tm_request_restart"));
	}

	@Override
	public void onStackInitialized() {
		Logger.verbose(TAG, "onInitCompleted_PartOne");
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcastIntent("tm_on_init_completed_pt1"));
	}

	@Override
	public void onRenderingSessionStarted() {
		Logger.verbose(TAG, "onInitCompleted_PartTwo");
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcastIntent("tm_on_init_completed_pt2"));

		// The device read is scheduled only after the second stage, once a rendering session
		// exists.
		AnalyticsReporter.getInstance().scheduleDeviceRead();
	}

	@Override
	public void onInitFailed() {
		Logger.verbose(TAG, "onInitError");
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcastIntent("tm_on_init_error"));
	}

	@Override
	public void onReleaseStarted() {
		Logger.verbose(TAG, "onCloseStarted");
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcastIntent("tm_on_close_started"));
	}

	@Override
	public void onStackClosed() {
		Logger.verbose(TAG, "onCloseCompleted");
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcastIntent("tm_on_close_completed"));
	}

	@Override
	public void onShareSettingsRequired() {
		Logger.debug(TAG, "launchMediaShareSettings");
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcastIntent("tm_trigger_share_settings"));
	}

	/**
	 * Returns null for a null extra; every caller here passes a literal, so a broadcast intent is
	 * always built.
	 */
	private Intent createBroadcastIntent(String extra) {
		Intent intent = null;
		if (extra != null) {
			intent = new Intent("tm_handler_action");
			intent.putExtra("tm_handler_extra", extra);
		}
		return intent;
	}
}
