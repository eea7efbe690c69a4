/*
 * Holds a mutable snapshot of a renderer's playback: its state, duration and position. It starts
 * at NULL, 0 and 0.
 */
package com.pv.renderers;

import com.pv.twonkybeam.log.Logger;

public class PlaybackStatus
{
	private static final String TAG = PlaybackStatus.class.getSimpleName();
	private Constants.PlaybackState state 	= Constants.PlaybackState.NULL;
	private int duration 			= 0;
	private int position 			= 0;
	
	public PlaybackStatus()
	{
	}

	public Constants.PlaybackState getState()
	{
		return state;
	}

	/**
	 * Each setter logs the new value at verbose level before it stores it, so the log traces every
	 * status change.
	 */
	public void setState(Constants.PlaybackState currentState)
	{
		Logger.verbose(TAG, "setState " + currentState);
		this.state = currentState;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		Logger.verbose(TAG, "setDuration " + duration);
		this.duration = duration;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		Logger.verbose(TAG, "setPosition " + position);
		this.position = position;
	}
}
