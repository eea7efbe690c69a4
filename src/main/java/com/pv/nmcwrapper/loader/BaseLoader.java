/*
 * Common metadata-cursor base for the loaders, forwarding the projection unchanged.
 */
package com.pv.nmcwrapper.loader;

import com.pv.metadata.cursor.MetadataCursor;

public abstract class BaseLoader extends MetadataCursor
{
	public BaseLoader(String[] projection) throws Exception
	{
		super(projection);
	}
}
