/*
 * Caches the servers listed by an NMCServerContext, one item per server keyed by nmc:bookmark,
 * filled by FetchTasks rather than span fetchers. reset walks every index of the context and
 * initializeItems adds a given collection. Contact-lost and item-detected notifications remove or
 * append single servers. addItem first drops earlier local servers with the new item's baseURL.
 */
package com.pv.nmcwrapper.browse;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.fetcher.IndexedFetcher;
import com.pv.metadata.fetcher.IndexedFetcher.Span;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.nmcwrapper.context.NmcContext;
import com.pv.utils.Logger;

import java.util.Collection;

public class ServerCache extends NmcCache
{
	public ServerCache() throws NMCException
	{
		setWindowSize(1);
		setUniqueKey("nmc:bookmark");
	}
	
	@Override
	public void reset()
	{
		setReady(false);
		
		addFetcher(new FetchTask()
		{
			@Override
			public void fetch(NmcContext context, MetadataCache cache) throws NMCException
			{
				if (context == null)
				{
					context = new NMCServerContext();
					this.setContext(context);
					((ServerCache)cache).addFilter(context);
				}
				
				// The cache takes the context's own name.
				ServerCache.this.setName(context.getName());
				
				for (int i = 0; i < context.getCount(); i++)
				{
					context.goToIndex(i);
					ItemFetcher.extractMetadata(context, cache, -1);
				}
				
				// Ready is signalled only when at least one server was added.
				if (ServerCache.this.getSize() > 0)
				{
					ServerCache.this.signalReady();
				}
			}
		});
	}

	@Override
	public void initializeItems(final Collection<ImageCache2> items)
	{
		setReady(false);
		
		addFetcher(new FetchTask()
		{
			@Override
			public void fetch(NmcContext context, MetadataCache cache) throws NMCException
			{
				// A context is created even when items are supplied, so this cache is registered
				// as its listener and hears later server changes.
				if (context == null)
				{
					context = new NMCServerContext();
					this.setContext(context);
					((ServerCache)cache).addFilter(context);
				}

				ServerCache.this.setName(context.getName());
				
				for (ImageCache2 item : items)
				{
					cache.addItem(item);
				}
				
				if (ServerCache.this.getSize() > 0)
				{
					ServerCache.this.signalReady();
				}
			}
		});
	}
	

	@Override
	public boolean addItem(ImageCache2 item)
	{
		// Only items canAddItem accepts get the duplicate check; super.addItem is called either
		// way.
		if (canAddItem(item))
		{
			// Delete duplicate local servers.
			String isLocalDevice = item.getString("isLocalDevice");
			// Only an isLocalDevice value of exactly "true" counts.
			if (isLocalDevice != null && isLocalDevice.equals("true"))
			{
				// Get the baseURL to compare.
				String baseURL = item.getString("baseURL");
				if (baseURL != null)
				{
					int index = getSize();
					
					// Remove any duplicate local devices.
					while (--index >= 0)
					{
						// Walking from the end means a removal never shifts an index still to be
						// checked: with 3 items and a match at index 1, index 0 is still compared.
						ImageCache2 current = getItem(index);
						if (current != null)
						{
							if (baseURL.equals(current.getString("baseURL")))
							{
								Logger.warn("MetadataCache", "Deleting duplicate local server.");
								removeItem(index);
							}
						}
					}
				}
			}
		}
		
		return (super.addItem(item));
	}
	
	
	@Override
	protected IndexedFetcher createDataFetcher(Span span)
	{
		return (null);
	}
	
	// NmcContextListener methods.
	@Override
	public void onContactLost(NmcContext context, String bookmark)
	{
		// Unknown bookmarks give a negative index and leave the cache unchanged.
		int index = findIndex("nmc:bookmark", bookmark);
		
		if (index >= 0)
		{
			removeItem(index);
		}
	}

	@Override
	public void onItemDetected(NmcContext context, final String bookmark)
	{
		addFetcher(new FetchTask()
		{
			@Override
			public void fetch(NmcContext context, MetadataCache cache) throws NMCException
			{
				// Moves the shared context onto the detected server and appends its metadata.
				context.goToBookmark(bookmark, false);
				ItemFetcher.extractMetadata(context, cache, -1);
			}
		});
	}
}
