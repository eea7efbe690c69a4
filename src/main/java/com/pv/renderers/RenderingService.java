/*
 * Turns each incoming Intent's action into a local broadcast named "Twonky Beam Play Action",
 * carrying the action as the "Twonky Beam Play Command" extra. IntentService runs onHandleIntent
 * on one worker thread, one intent at a time. A null intent is only logged.
 */
package com.pv.renderers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pv.utils.Logger;

public class RenderingService extends IntentService
{
	private static final String TAG = RenderingService.class.getSimpleName();

	public RenderingService()
	{
		super("RenderingService");
	}

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public RenderingService(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			Logger.debug(TAG, "onHandleIntent() intent is null");
		}
		else
		{
			sendPlayControlMessage(intent.getAction());
		}
	}
	
	public void sendPlayControlMessage(String action)
	{
		Logger.error(TAG, "sendPlayControlMessage() " + action);
		Intent intent = new Intent("Twonky Beam Play Action");
		intent.putExtra("Twonky Beam Play Command", action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
