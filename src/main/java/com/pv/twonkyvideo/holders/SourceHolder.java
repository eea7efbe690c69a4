/*
 * Mutable box whose cursor TwonkySource.closeAll closes.
 */
package com.pv.twonkyvideo.holders;

import com.pv.twonkyvideo.clients.ManagedCursor;

public class SourceHolder
{		
	public ManagedCursor source;

	public SourceHolder()
	{
		;
	}
}
