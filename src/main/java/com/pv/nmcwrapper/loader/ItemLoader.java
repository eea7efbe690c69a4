/*
 * Loader whose cache is a ServerCache. Registered filters are attached, then the cache is filled
 * from the supplied items, or reset when there are none.
 */
package com.pv.nmcwrapper.loader;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.browse.ServerCache;

public class ItemLoader extends ListenerLoader
{
	public ItemLoader(String[] projection) throws Exception
	{
		super(projection);
	}

	@Override
	protected MetadataCache createCache() throws Exception
	{
		ServerCache cache = new ServerCache();
		applyListeners(cache);

		if( getItems() == null )
			cache.reset();
		else
			cache.initializeItems(getItems());

		return cache;
	}


	public ServerCache getCache4()
	{
		MetadataCache cache = super.getCache();
		// Returns null when no ServerCache exists.
		return (cache instanceof ServerCache) ? (ServerCache)cache : null;
	}
}
