package com.pv.pvpcsplayer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class PVPCSPlayerFactory
{
	/**
	 * Returns null, not an exception, when PVPCSPlayer.CreatePlayer throws a RuntimeException, so
	 * callers must check for null. Errors are not caught and still propagate.
	 */
	static public PlayerInterface CreatePlayer(Context myContext, Activity myActivity)
	{
		PlayerInterface pvPlayer = null;
		try
		{
		    // Catch a failure while creating the player if possible.
		    pvPlayer = PVPCSPlayer.CreatePlayer(myContext, myActivity);
		}
		catch(RuntimeException e)
		{
		    // Log what happened in the logcat
		    Log.e("PVPCSPlayerFactory", e.toString());
		}
		    
		return pvPlayer;
		
	}

	/**
	 * Same null-on-RuntimeException rule as the overload taking a Context and an Activity.
	 */
	static public PlayerInterface CreatePlayer()
	{
		PlayerInterface pvPlayer = null;
		try
		{
		    // Catch a failure while creating the player if possible.
		    pvPlayer = PVPCSPlayer.CreatePlayer();
		}
		catch(RuntimeException e)
		{
		    // Log what happened in the logcat
		    Log.e("PVPCSPlayerFactory", e.toString());
		}
		    
		return pvPlayer;
	}
}
