/*
 * Keeps a list of item filters and an item collection for subclasses that build their own caches.
 * setItems stores the collection and triggers a refresh, which lets createCache read it through
 * getItems. Filters reach caches created later through applyListeners.
 */
package com.pv.nmcwrapper.loader;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataCache.ItemFilter;

import java.util.Collection;
import java.util.LinkedList;

public abstract class ListenerLoader extends BaseLoader
{
	private Collection<ImageCache2> items;


	public ListenerLoader(String[] projection) throws Exception
	{
		super(projection);
	}


	@Override
	public void setItems(Collection<ImageCache2> items) throws Exception
	{
		this.items = items;
		// The items must be stored before the refresh so that the new cache sees them.
		super.refresh();
	}


	LinkedList<ItemFilter> listeners = new LinkedList<ItemFilter>();

	public void addListener(ItemFilter listener)
	{
		listeners.add(listener);
		// A filter added while a cache exists goes onto that cache now, and onto later caches
		// through applyListeners.
		if( getCache() != null )
			getCache().addFilter(listener);
	}


	protected void applyListeners(MetadataCache cache)
	{
		if( cache != null )
			for(ItemFilter listener : listeners)
				cache.addFilter(listener);
	}

	protected Collection<ImageCache2> getItems()
	{
		return items;
	}
}
