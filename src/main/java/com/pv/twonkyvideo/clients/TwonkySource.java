/*
 * Tracks the cursors and holders a source hands out, closes them together and passes finished
 * requests on to observers. init creates the three maps. closeAll skips any map that is still
 * null, so closing before init does nothing. A Handler receives each request Message and, unless
 * arg1 is 7, marks the source changed and forwards the Message to observers such as DataManager,
 * which reads arg2 as the query id.
 */
package com.pv.twonkyvideo.clients;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pv.twonkybeam.log.Logger;
import com.pv.twonkyvideo.holders.SourceHolder;
import com.pv.twonkyvideo.observers.ObservableSource;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TwonkySource extends ObservableSource
{
	private static final String logTag = TwonkySource.class. getSimpleName();
	
	// Local Data //
	private Map<Integer, Message> requests;
	private ConcurrentHashMap<Integer,ManagedCursor> cursors;
	private ConcurrentHashMap<Integer,SourceHolder> holders;
	private Context context;
	final String folderName = "Folder name";
	
	public TwonkySource()
	{
		;
	}
		
	public final void init( Context inContext )
	{
		Logger.verbose(logTag, "init");
		
		context = inContext;
		requests = new ConcurrentHashMap<Integer,Message>();
		cursors = new ConcurrentHashMap<Integer,ManagedCursor>();
		holders = new ConcurrentHashMap<Integer,SourceHolder>();
	}
				
	// Close all //
	@Override
	public final void close()
	{
		Logger.verbose(logTag, "close");
		closeAll();
	}
	
	// Close all associated cursors //
	public final void closeAll()
	{
		ManagedCursor cursor;
		
		if (cursors != null)
		{	
			// Close all the source cursors //
			for (Iterator<ManagedCursor> itc = cursors.values().iterator(); itc.hasNext();) 
			{
				cursor = itc.next();
				// ManagedCursor.close does nothing, so closeManaged is the call that actually
				// releases each cursor.
				cursor.closeManaged();
			}
			cursors.clear();
		}
		
		if (holders != null)
		{
			for (Iterator<SourceHolder> ith = holders.values().iterator(); ith.hasNext();) 
			{
				// Each holder's cursor is closed through the same closeManaged path before the
				// holder map is emptied.
				ith.next().source.closeManaged();
			}
			holders.clear();
		}
		
		if (requests != null)
			requests.clear();
	}	
	
	// Handler for finished requests followed by Observer notification //
	private final Handler handler = new Handler() 
	{	
	    @Override
        public void handleMessage(Message msg) 
        {
	    	Logger.verbose(logTag,"handleMessage");
    		Logger.debug(logTag,  "Request done" + msg.toString());
    		
    		
			if (msg.arg1 != 7)
			{
				// Tell the observers we've done some work //
				setChanged();
				notifyObservers(msg);
			}
		}
    };

}
