/*
 * Wraps the library NmcManager in a lazily created singleton that stores one status listener.
 * initialize and close run under a shared lock. initialize always hands the library the same
 * callback, and that callback forwards each status change to whichever listener was stored last.
 */
package com.pv.twonkyvideo.discovery;

import android.content.Context;

import com.pv.nmcwrapper.NmcManager.CmdArg;
import com.pv.twonkybeam.log.Logger;

import java.util.ArrayList;

public class NmcManager 
{
	private static final String logTag = NmcManager.class.getSimpleName();
	
	private NmcManager() { }

	/**
	 * Inner class to hold the singleton instance
	 */
	private static class SingletonHolder
	{
		private static final Object lock = new Object();

		private static final NmcManager INSTANCE = new NmcManager();

		private static StatusListener listener = null;
		private static com.pv.nmcwrapper.NmcManager.StatusListener nmcCallback = new com.pv.nmcwrapper.NmcManager.StatusListener()   
		{
			public void onStatusChanged(int libStatus) 
			{		 
				// Status changes that arrive before any listener is stored are dropped.
				if (listener != null)
				{
					Logger.debug(logTag, "onNmcStatus, libStatus=" + libStatus);
					listener.onStatus(libStatus);
				}
			}
		};
	}

	/**
	 * Return singleton instance
	 */
	public static NmcManager getInstance() 
	{
		return SingletonHolder.INSTANCE;
	}

	public interface StatusListener 
	{	
		void onStatus(int status);
	}

	public final boolean initialize(Context context, ArrayList<CmdArg> params, String uaString, StatusListener nmcListener) 
	{	
		synchronized (SingletonHolder.lock) 
		{	
			Logger.debug(logTag, "init(), uaString=" + uaString);		
			
			// A null listener keeps the previously stored one instead of clearing it.
			if (nmcListener != null)
				SingletonHolder.listener = nmcListener;
			try
			{
				com.pv.nmcwrapper.NmcManager.initialize(context, params, uaString, SingletonHolder.nmcCallback);
			}
			catch (Exception ee)
			{	
				Logger.error(logTag, "Initialisation failed: ", ee);
				// Any exception from the library becomes a false return, and its detail only goes
				// to the log.
				return false;
			}

			return true;
		}	
	}

	public final void close() 
	{	
		synchronized(SingletonHolder.lock)
		{
			Logger.debug(logTag, "close()");			
			com.pv.nmcwrapper.NmcManager.onDestroy();
		}
	}

	/**
	 * Discover a single external device.
	 * 	
	 * @param ipAddr
	 */
	public final void discoverDevice( String ipAddr, Context context ) 
	{		
		Logger.debug(logTag, "discoverDevice()");
		
		// Calls the library's one-argument initialize before discovery without taking the lock.
		// Any failure is logged and swallowed.
		try
		{
			// Make sure we've instantiated this wrapper library //
			com.pv.nmcwrapper.NmcManager.initialize( context );		
			com.pv.nmcwrapper.NmcManager.discoverDevice(ipAddr);
		}
		catch (Exception ee)
		{	
			Logger.error(logTag, "Failed to add external device.", ee);
		}
	}
	
	
}
