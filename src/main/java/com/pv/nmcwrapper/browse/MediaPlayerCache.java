/*
 * Caches the renderers listed by a RendererContext, one item per renderer keyed by nmc:bookmark,
 * filled by FetchTasks rather than span fetchers. reset walks every index of the context and
 * initializeItems adds a given collection. Contact-lost and item-detected notifications remove or
 * append single renderers.
 */
package com.pv.nmcwrapper.browse;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.fetcher.IndexedFetcher;
import com.pv.metadata.fetcher.IndexedFetcher.Span;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NmcContext;
import com.pv.nmcwrapper.context.RendererContext;

import java.util.Collection;

public class MediaPlayerCache extends NmcCache
{
	public MediaPlayerCache() throws NMCException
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
					context = new RendererContext();
					this.setContext(context);
					((MediaPlayerCache)cache).addFilter(context);
				}
				
				MediaPlayerCache.this.setName("Digital Media Players");
				
				// Items are appended with index -1, so each passes through the addItem override
				// below and gets its icon preloaded.
				for (int i = 0; i < context.getCount(); i++)
				{
					context.goToIndex(i);
					ItemFetcher.extractMetadata(context, cache, -1);
				}
				
				// Ready is signalled only when at least one renderer was found.
				if (MediaPlayerCache.this.getSize() > 0)
				{
					MediaPlayerCache.this.signalReady();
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
				// as its listener and hears later renderer changes.
				if (context == null)
				{
					RendererContext rendererContext = new RendererContext();
					this.setContext(rendererContext);
					((MediaPlayerCache)cache).addFilter(rendererContext);
				}

				MediaPlayerCache.this.setName("Digital Media Players");
				
				for (ImageCache2 item : items)
				{
					cache.addItem(item);
				}
				
				if (MediaPlayerCache.this.getSize() > 0)
				{
					MediaPlayerCache.this.signalReady();
				}
			}
		});
	}
	
	
	@Override
	public boolean addItem(ImageCache2 item)
	{
		if (item == null)
		{
			throw (new NullPointerException("Item can't be null."));
		}

		// Preload icons for renderers.
		if (item.hasValue("nmc:icon"))
		{
			// Icons are preloaded at 70 by 70 as soon as the item arrives.
			ImageCache2.getProvider().createDrawable(item, "nmc:icon", 70, 70);
		}
		
		
		// The first item canAddItem accepts signals readiness before the base class stores it.
		if (canAddItem(item) && !isReady())
		{
			signalReady();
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
				// Moves the shared context onto the detected renderer and appends its metadata.
				context.goToBookmark(bookmark, false);
				ItemFetcher.extractMetadata(context, cache, -1);
			}
		});
	}
}
