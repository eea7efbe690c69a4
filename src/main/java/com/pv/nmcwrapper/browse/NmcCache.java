/*
 * Base class for caches backed by one NMC context. It owns that context, registers itself as its
 * listener, and closes it when it is replaced or released. Fetchers queued through addFetcher get
 * weak references to this cache and the current context. FetchTask subclasses can then create and
 * attach a context on first use, and ItemFetcher copies items from the context's cursor into the
 * cache, either by index or by appending.
 */
package com.pv.nmcwrapper.browse;

import android.graphics.drawable.Drawable;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.drawable.DrawableCache;
import com.pv.metadata.fetcher.Fetcher;
import com.pv.metadata.fetcher.IndexedFetcher;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NmcContext;
import com.pv.utils.Instrumentation;
import com.pv.utils.Logger;

import java.lang.ref.WeakReference;

public abstract class NmcCache extends MetadataCache implements NmcContext.ContextListener
{
	/**
	 * Closed only by addFilter when replaced, and by release.
	 */
	private NmcContext context = null;
	
	@Override
	public void addFetcher(Fetcher fetcher)
	{
		// The context injected is the one held now; a task queued before addFilter swaps it still
		// refers to the old one.
		if (fetcher instanceof FetchTask)
		{
			((FetchTask)fetcher).setCache(this);
			((FetchTask)fetcher).setContext(context);
		}
		else if (fetcher instanceof ItemFetcher)
		{
			((ItemFetcher)fetcher).setCache(this);
			((ItemFetcher)fetcher).setContext(context);
		}
		super.addFetcher(fetcher);
	}
	
	protected void addFilter(NmcContext newContext)
	{
		// Passing the current context again does nothing, so it is not closed; passing null closes
		// the old one and leaves none.
		if (newContext != context)
		{
			if (context != null)
			{
				try
				{
					context.close();
				}
				catch (NMCException ex)
				{
					Logger.error("MetadataCache", "Error closing context: " + ex + ".");
				}

				context = null;
			}
			
			context = newContext;
			
			if (context != null)
			{
				context.addListener(this);
			}
		}
	}
	
	protected NmcContext initPurgeThreshold()
	{
		return context;
	}
	
	@Override
	protected void notifyReady()
	{
		super.notifyReady();
	}
	
	@Override
	public void release() throws Exception
	{
		super.release();
		if (context != null)
		{
			context.close();
			context = null;
		}
	}
		
	@Override
	public Drawable getDrawable(int index, String fieldName, int maxWidth, int maxHeight)
	{
		Drawable result = null;
		
		// Items not yet loaded show the provider's "Loading" drawable, or null when there is no
		// provider.
		if (!isLoaded(index))
		{
			DrawableCache provider = ImageCache2.getProvider();
			if (provider != null)
			{
				result = provider.getDrawable("Loading");
			}
		}
		else
		{
			result = super.getDrawable(index, fieldName, maxWidth, maxHeight);
		}
		
		return (result);
	}
	
	public String getBookmark() throws NMCException
	{
		String result = null;
		if (context != null)
		{
			result = context.getBookmark();
		}
		return (result);
	}
	
	public static class ItemFetcher extends IndexedFetcher
	{
		/**
		 * Weak references keep queued fetchers from holding the cache or context alive; once the
		 * context is gone, fetchSpan returns 0.
		 */
		private WeakReference<MetadataCache> cacheRef= null;
		private WeakReference<NmcContext> contextRef = null;
		/**
		 * When false, items are appended with addItem instead of being put at their index.
		 */
		private boolean indexed = true;
		
		public ItemFetcher(Span span)
		{
			super(span);
		}
		
		public ItemFetcher(Span span, boolean indexed)
		{
			super(span);
			this.indexed = indexed;
		}
		
		public void setCache(MetadataCache value) { cacheRef = new WeakReference<MetadataCache>(value); }
		public void setContext(NmcContext value) { contextRef = new WeakReference<NmcContext>(value); }
		
		public MetadataCache getCache()
		{
			MetadataCache result = null;
			if (cacheRef != null) { result = cacheRef.get(); }
			return (result);
		}
		
		public NmcContext getContext()
		{
			NmcContext result = null;
			if (contextRef != null) { result = contextRef.get(); }
			return (result);
		}
		
		@Override
		public int fetchSpan(Span span)
		{
			// Returns how many items were read. The span end is inclusive and the context count
			// caps it, so a span of 0 to 49 over 30 items reads 30; cancellation stops it early.
			int result = 0;
			
			NmcContext context = getContext();
			MetadataCache cache = getCache();
			
			if (context != null)
			{
				try
				{
					// Access to the context is synchronized.
					synchronized (context)
					{
						// Get metadata for each item in the range.
						for (int i=span.getStart(); i<=span.getEnd() && !isCanceled() && i<context.getCount(); i++)
						{
							Logger.verbose("Fetcher", "MetadataFetcher " + this.hashCode() + " fetching at index " + i + ".");
							Instrumentation.Stopwatch stopwatch;
							stopwatch = Instrumentation.getInstance().newStopwatch("MetadataFetcher.fetch (per item)").start();
							// The synchronized block keeps this cursor move and the read that
							// follows from interleaving with other ItemFetchers on the same
							// context.
							context.goToIndex(i);
							extractMetadata(context, cache, indexed ? i : -1);
							result++;
							stopwatch.stop();
						}
						
					}
				}
				catch (Throwable ex)
				{
					// An error ends the span; the items read before it stay counted.
					notifyError(ex);
				}
			}
			return (result);
		}

		
		public static void extractMetadata(NmcContext context, MetadataCache cache, int index)
		{
			Instrumentation.Stopwatch stopwatch;
			stopwatch = Instrumentation.getInstance().newStopwatch("NMCCache.extractMetadata()").start();
			ImageCache2 metadata = context.getAllMetadata();

			if (metadata != null)
			{
				// The version records the index, or -1 for appended items; null metadata is
				// skipped.
				metadata.setVersion(index);

				// Add the item to the cache.
				if (index >= 0)
				{
					cache.putItem(index, metadata, false);
				}
				else
				{
					cache.addItem(metadata);
				}
			}
			stopwatch.stop();
		}
	}
	
	public static abstract class FetchTask extends Fetcher
	{
		private WeakReference<MetadataCache> cacheRef= null;
		private WeakReference<NmcContext> contextRef = null;
		
		public void setCache(MetadataCache value) { cacheRef = new WeakReference<MetadataCache>(value); }
		public void setContext(NmcContext value) { contextRef = new WeakReference<NmcContext>(value); }
		
		@Override
		public void fetch()
		{
			// The task runs only while the cache is reachable and not cancelled. A null context is
			// passed on for the subclass to create one, and any Throwable goes to notifyError.
			NmcContext context = getContext();
			MetadataCache cache = getCache();

			if (cache != null)
			{
				try
				{
					if (!isCanceled())
					{
						fetch(context, cache);
					}
				}
				catch (Throwable ex)
				{
					notifyError(ex);
				}
			}
		}
		
		public MetadataCache getCache()
		{
			MetadataCache result = null;
			if (cacheRef != null) { result = cacheRef.get(); }
			return (result);
		}
		
		public NmcContext getContext()
		{
			NmcContext result = null;
			if (contextRef != null) { result = contextRef.get(); }
			return (result);
		}
		
		/**
		 * Receives the context captured at queue time; the tasks in this package that create a
		 * context store it with setContext and attach it with addFilter.
		 */
		public abstract void fetch(NmcContext context, MetadataCache cache) throws NMCException;
	}
}
