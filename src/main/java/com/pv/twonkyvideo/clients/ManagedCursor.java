package com.pv.twonkyvideo.clients;

import android.database.Cursor;
import android.database.MergeCursor;

import com.pv.twonkybeam.log.Logger;

public class ManagedCursor extends MergeCursor
{
	private static final String logTag = ManagedCursor.class.getSimpleName();	
	
	private Cursor cursor;

	/**
	 * Closing through the Cursor API does nothing, so only closeManaged releases the cursor.
	 */
	@Deprecated
	@Override
	public void close() 
	{ 
    	Logger.verbose(logTag,  "close()");
    	
		// We cannot close until we're done //
		// Allow SourceHolder or ObservableSource to close them when necessary //
	}
	
	/**
	 * The only path that really closes; TwonkySource.closeAll calls it.
	 */
	public void closeManaged() 
    { 
    	Logger.verbose(logTag,  "closeManagedCursor()");
    	
        super.close();
        cursor = null;
    }	

	protected ManagedCursor()
	{
		super(null);
	}
}
