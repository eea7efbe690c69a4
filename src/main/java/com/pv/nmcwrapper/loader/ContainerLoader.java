/*
 * Loader whose cache is a MediaPlayerCache. Filters registered on the loader are attached before
 * the cache is filled from the supplied items. The cache is reset when no items were set.
 */
package com.pv.nmcwrapper.loader;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.browse.MediaPlayerCache;

public class ContainerLoader extends ListenerLoader
{

	public ContainerLoader(String[] projection) throws Exception
	{
		super(projection);
	}

	@Override
	protected MetadataCache createCache()
		throws Exception
	{
		MediaPlayerCache cache = new MediaPlayerCache();
		applyListeners(cache);

		if( getItems() == null )
			cache.reset();
		else
			cache.initializeItems(getItems());

		return cache;
	}


	public MediaPlayerCache getCache3()
	{
		MetadataCache cache = super.getCache();
		// Returns null when there is no cache or it is of another type.
		return (cache instanceof MediaPlayerCache) ? (MediaPlayerCache)cache : null;
	}

}
