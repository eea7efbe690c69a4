/*
 * Keeps a windowed cache of the items under one NMC bookmark, or of one search result.
 * goToBookmarkPath and openBookmarkOnServer empty the cache and queue a FetchTask that attaches a
 * fresh BrowseContext, names the cache, sets its size and signals ready. searchInternal instead
 * runs a query and queues one ItemFetcher per window of results. Contact-lost, item-detected and
 * updated notifications, and the optional update timer, re-sync the context, and trackSize decides
 * whether they may resize the cache.
 */
package com.pv.nmcwrapper.browse;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataComparator;
import com.pv.metadata.fetcher.IndexedFetcher;
import com.pv.metadata.fetcher.IndexedFetcher.Span;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.BrowseContext;
import com.pv.nmcwrapper.context.ItemChain;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.nmcwrapper.context.NmcContext;
import com.pv.utils.Instrumentation;
import com.pv.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class BrowseCache extends NmcCache implements NMCServerContext.UpdateListener
{
	/**
	 * Non-null only while a timer from startUpdateTimer is running; release and each restart
	 * cancel it.
	 */
	private Timer	updateTimer = null;
	private String	bookmark;		// Bookmark caches have just one bookmark.
	private boolean drillDown;		// Used when resetting the server context to the bookmark.
	/**
	 * Parent container metadata, written from the background thread that updateParentMetadata
	 * starts.
	 */
	private ImageCache2 parentMetadata = null;
	/**
	 * Set to the context type passed to setItemCount once the runnable handed to post3 runs; -1
	 * until then.
	 */
	private int itemCount = -1;
	/**
	 * True after a bookmark is opened, false after a search; only when true may onItemDetected and
	 * onUpdated resize the cache.
	 */
	private boolean trackSize = true;
	
	public BrowseCache() throws NMCException
	{
		// No context is attached yet, so this only sets the base window size.
		setWindowSize(50);
		setMaxCacheSize(500);
		setSizeKnown(false);
	}

	@Override
	protected IndexedFetcher createDataFetcher(Span span)
	{
		return (new ItemFetcher(span));
	}
	
	@Override
	public void setWindowSize(int windowSize)
	{
		// The base window changes first; the context's item cache then gets the same size, and a
		// failure there is only printed.
		super.setWindowSize(windowSize);
		
		if (initPurgeThreshold() != null)
		{
			try
			{
				((NMCServerContext)initPurgeThreshold()).setItemCache(windowSize, false);
			}
			catch (NMCException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void addFilter(NmcContext context)
	{
		// A newly attached context gets the current window size, as setWindowSize does for an
		// existing one.
		super.addFilter(context);
		
		if (initPurgeThreshold() != null)
		{
			try
			{
				((NMCServerContext)initPurgeThreshold()).setItemCache(getWindowSize(), false);
			}
			catch (NMCException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void openBookmark(String server, String bookmark)
	{
		openBookmarkOnServer(server, bookmark);
	}
	
	public void goToBookmark(String bookmark)
	{
		goToBookmarkPath(bookmark, true);
	}
	
	public void search(String bookmark, ItemChain query, MetadataComparator sort)
	{
		search2(bookmark, query, sort);
	}

	public void searchChild(String bookmark, String childBookmark, ItemChain query, MetadataComparator sort)
	{
		searchInternal(bookmark, childBookmark, query, sort);
	}

	
	@Override
	public void release() throws Exception
	{
		// Stop the autoupdate timer.
		if (updateTimer != null)
		{
			// The timer is stopped before super.release() closes the context, so no new timer run
			// calls onUpdated on it.
			updateTimer.cancel();
			updateTimer = null;
		}

		super.release();
	}
	
	/**
	 * Null or empty bookmarks are ignored. Otherwise the cache is emptied and marked not ready at
	 * once, and the bookmark and drillDown flag are kept so onUpdated can later navigate back with
	 * the same arguments.
	 */
	public void goToBookmarkPath(String bookmark, boolean drillDown)
	{
		if (bookmark != null && bookmark.length() > 0)	// Verify not null and not empty string.
		{
			clear();
			setReady(false);
			this.trackSize = true;
			this.bookmark = bookmark;
			this.drillDown = drillDown;
			
			FetchTask bookmarkFetcher = new FetchTask()
			{
				@Override
				public void fetch (NmcContext context, MetadataCache cache) throws NMCException
				{
					Logger.info("NMCFetcher", "NMCFetcher " + this.hashCode() + " fetching bookmark " + bookmark + ", drillDown=" + drillDown);
					Instrumentation.Stopwatch stopwatch1, stopwatch2, stopwatch3;
					
					stopwatch1 = Instrumentation.getInstance().newStopwatch("NMCBrowseCache.fetchBookmark").start();
					stopwatch2 = Instrumentation.getInstance().newStopwatch("NMCBrowseCache.fetchBookmark (go to bookmark)").start();

					BrowseContext browseContext = new BrowseContext();
					this.setContext(browseContext);
					((BrowseCache)cache).addFilter(browseContext);
					browseContext.goToBookmark(bookmark, drillDown);

					stopwatch2.stop();
					
					stopwatch3 = Instrumentation.getInstance().newStopwatch("NMCBrowseCache.fetchBookmark (setup name, level and count)").start();

					// Get our content length.
					int level = ((NMCServerContext)browseContext).getType();
					// A type below 1 fails the task; FetchTask.fetch passes the exception to
					// notifyError and the cache stays not ready.
					if (level < 1)
					{
						throw (new NMCException("Invalid level " + level + " after goToBookmark().", 7));
					}
					
					// Set the cache name.
					if (level == 1)
					{
						// At type 1 the name comes from the friendlyName metadata; deeper levels
						// use the context's own name.
						cache.setName(browseContext.getMetadata("friendlyName"));
					}
					else
					{
						cache.setName(browseContext.getName());
					}
					
					setItemCount(level);
					// The size is set before signalReady, so readiness is signalled with the count
					// already in place.
					cache.setSize(browseContext.getCount());
					cache.signalReady();
					
					stopwatch3.stop();
					stopwatch1.stop();
					
					// Runs last, once the context sits on the bookmark; the lookup itself happens
					// on another thread.
					updateParentMetadata();
				}};
				
			// addFetcher runs inside the runnable handed to post3, so the task receives whatever
			// context the cache holds at that moment.
			post3(new Runnable() { public void run() { addFetcher(bookmarkFetcher); } });
		}
	}
	
	/**
	 * Same sequence as goToBookmarkPath, but it navigates with goToWellKnownBookmark, does not
	 * store the bookmark or drillDown fields and does not check the resulting level.
	 */
	public void openBookmarkOnServer(final String server, final String bookmark)
	{
		if (bookmark != null && bookmark.length() > 0)	// Verify not null and not empty string.
		{
			clear();
			setReady(false);
			this.trackSize = true;
			
			FetchTask bookmarkFetcher = new FetchTask()
			{
				@Override
				public void fetch (NmcContext context, MetadataCache cache) throws NMCException
				{
					Logger.info("NMCFetcher", "NMCFetcher " + this.hashCode() + " fetching bookmark " + bookmark + " for server " + server + ".");
					Instrumentation.Stopwatch stopwatch1, stopwatch2, stopwatch3;
					
					stopwatch1 = Instrumentation.getInstance().newStopwatch("NMCBrowseCache.fetchBookmark").start();
					stopwatch2 = Instrumentation.getInstance().newStopwatch("NMCBrowseCache.fetchBookmark (go to bookmark)").start();

					BrowseContext browseContext = new BrowseContext();
					this.setContext(browseContext);
					((BrowseCache)cache).addFilter(browseContext);
					((NMCServerContext)browseContext).goToWellKnownBookmark(server, bookmark);
					int level = ((NMCServerContext)browseContext).getType();

					stopwatch2.stop();
					stopwatch3 = Instrumentation.getInstance().newStopwatch("NMCBrowseCache.fetchBookmark (setup name, level and count)").start();

					// Set the cache name.
					if (level == 1)
					{
						cache.setName(browseContext.getMetadata("friendlyName"));
					}
					else
					{
						cache.setName(browseContext.getName());
					}
					
					setItemCount(level);
					cache.setSize(browseContext.getCount());
					cache.signalReady();
					
					stopwatch3.stop();
					stopwatch1.stop();
					
					updateParentMetadata();
				}};
				
			post3(new Runnable() { public void run() { addFetcher(bookmarkFetcher); } });
		}
	}
	
	/**
	 * Runs for any arguments, including a null bookmark, and turns trackSize off. The task reuses
	 * the cache's context when one exists, follows bookmark and then childBookmark (childBookmark
	 * only after a bookmark), runs the query, and queues fetchers for every result.
	 */
	public void searchInternal(String bookmark, final String childBookmark, final ItemChain query, final MetadataComparator sort)
	{
		clear();
		setReady(false);
		this.trackSize = false;
		
		addFetcher(new FetchTask()
			{
			@Override
			public void fetch(NmcContext context, MetadataCache cache) throws NMCException
			{
				String msg = "NMCFetcher " + this.hashCode() + " searching.";
				if (bookmark != null) { msg += " Bookmark = " + bookmark; }
				if (query != null) { msg += " Query = " + query.toString(); }
				if (sort != null) { msg += " Sort = " + sort.toString(); }
				Logger.info("NMCFetcher", msg);
				
				Instrumentation.Stopwatch stopwatch;
				stopwatch = Instrumentation.getInstance().newStopwatch("NMCBrowseCache.search").start();
				
				// The sort replaces the cache comparator before any result is added.
				cache.setUniqueKey("nmc:hashCode");
				if (sort != null) { cache.setComparator(sort); }

				// The context passed in is the one the cache held when the task was queued; only
				// if none exists is a new one created and attached.
				if (context == null)
				{
					context = new NMCServerContext();
					this.setContext(context);
					((BrowseCache)cache).addFilter(context);
				}
				
				NMCServerContext nmcContext = (NMCServerContext) context;
				
				if (bookmark != null)
				{
					nmcContext.goToBookmark(bookmark, false);
					
					if (childBookmark != null)
					{
						nmcContext.goToBookmark(childBookmark, false);
					}
				}
				
				nmcContext.search(query);
				
				cache.setName("Search Results");
				setItemCount(nmcContext.getType());
				
				int contextCount = context.getCount();
				int itemsPerFetch = getWindowSize();
				
				// Ready is signalled before any result metadata has been fetched.
				cache.signalReady();
				
				// Create fetchers that will fetch metadata for all results.
				for (int offset = 0; offset < contextCount; offset += itemsPerFetch)
				{
					// One fetcher per window: 120 results with a window of 50 give fetchers
					// starting at 0, 50 and 100. indexed=false makes each item append through
					// addItem instead of being put at its index.
					addFetcher(new ItemFetcher(new Span(offset, itemsPerFetch), false));
				}
				
				stopwatch.stop();
			}});
	}
	
	
	public void search2(String bookmark, ItemChain query, MetadataComparator sort)
	{
		searchInternal(bookmark, null, query, sort);
	}
	
	// NmcContextListener methods.
	@Override
	public void onContactLost(NmcContext context, String bookmark)
	{
		Logger.warn("NMCBrowseCache", "Contact lost notification received for context " + context.getHandleValue() + ", bookmark " + bookmark);
		
		// If the reset fails, clear the cache and notify listeners.
		try
		{
			// A successful reset keeps the cached items; only a failed one empties the cache and
			// reports the error.
			context.reset();
		}
		catch (NMCException ex)
		{
			Logger.warn("NMCBrowseCache", "Context reset failed: " + ex + ".");
			clear();
			notifyError(ex);
		}
	}

	@Override
	public void onItemDetected(NmcContext context, String bookmark)
	{
		Logger.verbose("NMCBrowseCache", "Detected notification received for context " + context.getHandleValue() + ", bookmark " + bookmark);
		
		// Reset only if we currently have no data to display.
		if (getSize() == 0)
		{
			// A cache already showing items is left alone; an empty one resets and, while
			// trackSize is on, takes a positive count through resize.
			try
			{
				context.reset();
				
				// Update the size of this container - it might have changed.
				if (trackSize)
				{
					int newSize = context.getCount();
					
					if (newSize > 0)
					{
						Logger.warn("NMCBrowseCache", "Cache " + this.hashCode() + " reconnected to context " + context.getHandleValue() + ": size = " + newSize + ".");
						resize(newSize);
					}
				}
			}
			catch (Throwable ex)
			{
				Logger.error("NMCBrowseCache", "Cache " + this.hashCode() + " encountered Exception resetting context " + context.getHandleValue() + ": " + ex + ".");
				notifyError(ex);
			}
		}		
	}
	
	@Override
	public void onUpdated(NMCServerContext context, String bookmark)
	{
		Logger.debug("NMCBrowseCache", "Context updated notification received for context " + context.getHandleValue() + ", bookmark " + bookmark);
			
		try
		{
			// Read before re-navigating, so the comparison below is against what the cache held
			// before the update.
			int cachedSize = getSize();
			
			if (this.bookmark != null)
			{
				// With a stored bookmark the context goes back to it with the same drillDown flag;
				// without one it is reset.
				Logger.info("NMCBrowseCache", "Cache " + this.hashCode() + " using original bookmark " + this.bookmark + " to reset server context.");
				context.goToBookmark(this.bookmark, this.drillDown);
			}
			else
			{
				Logger.info("NMCBrowseCache", "Cache " + this.hashCode() + " resetting server context.");
				context.reset();
			}
				
			// Update the size of this container - it might have changed.
			if (trackSize)
			{
				// For example, 40 cached items and a new count of 42 lead to resize(42); equal
				// counts change nothing.
				int newSize = context.getCount();
			
				if (newSize != cachedSize)
				{
					Logger.warn("NMCBrowseCache", "Cache " + this.hashCode() + " detected size change in context " + context.getHandleValue() + 
								": old size = " + cachedSize + ", new size = " + newSize + ".");
				
					resize(newSize);
				}
			}
		}
		catch (Throwable ex)
		{
			Logger.error("NMCBrowseCache", "Cache " + this.hashCode() + " encountered Exception resetting context " + context.getHandleValue() + ": " + ex + ".");
			// Any failure, unchecked ones included, empties the cache before listeners get the
			// error.
			clear();
			notifyError(ex);
		}
	}
	
	/**
	 * Replaces any running timer; an interval of 0 or less only stops it. The interval in
	 * milliseconds is both the first delay and the period, so 5000 fires after 5 s and then every
	 * 5 s.
	 */
	public void startUpdateTimer(int interval)
	{
		// Kill the old timer if it was running.
		if (updateTimer != null)
		{
			updateTimer.cancel();
			Logger.debug("NMCBrowseCache", "Cache " + this.hashCode() + " update timer canceled.");
			updateTimer = null;
		}
		
		// Start a new timer with specified interval.
		if (interval > 0)
		{
			updateTimer = new Timer();
			Logger.debug("NMCBrowseCache", "Cache " + this.hashCode() + " starting update timer at interval " + interval + "ms.");
			// Runs on the Timer's own thread and calls onUpdated there, only while the cache has
			// both a context and a bookmark.
			updateTimer.schedule(new TimerTask() { public void run() { 
				
				try
				{
					NMCServerContext context =  (NMCServerContext)initPurgeThreshold();
					String bookmark = getBookmark();
					if (context != null && bookmark != null)
					{
						Logger.debug("NMCBrowseCache", "Cache " + BrowseCache.this.hashCode() + " timer sending update.");
						onUpdated(context, bookmark);			// Trigger onUpdate event.
					}
				}
				catch (NMCException ex)	// getBookmark() may throw.
				{
					Logger.error("NMCBrowseCache", "Cache " + BrowseCache.this.hashCode() + " encountered an error during auto-update.");
				}
				}}, interval, interval);
		}
	}
	
	public void sortBy(MetadataComparator sort) throws NMCException
	{
		// Without a context this does nothing; otherwise an NMCException from the context reaches
		// the caller.
		if (initPurgeThreshold() != null)
		{
			((NMCServerContext)initPurgeThreshold()).setSortOption(sort);
		}
	}
	
	private void setItemCount(final int count)
	{
		post3(new Runnable(){ public void run() {
			itemCount = count;
			}});
	}
	
	/**
	 * Looks up the parent of the current bookmark without moving the cache's own context; no
	 * failure reaches the caller.
	 */
	private void updateParentMetadata()
	{
		try
		{
			// The parent is looked up on a separate thread.
			final BrowseContext browseContext = (BrowseContext)initPurgeThreshold();
			if (browseContext != null)
			{
				final String parentBookmark = browseContext.getBookmark();
				new Thread(new Runnable(){ public void run()
					{
					try
					{
						// A separate context is used so the cache's own context keeps its
						// position; it is closed once the lookup ends.
						NMCServerContext context = new NMCServerContext();
						try
						{
							context.goToBookmark(parentBookmark, false);

							int originalType = context.getType();
							context.goToParent();
							// The parent is accepted only when its type is exactly one less: a
							// bookmark of type 3 must reach type 2, or parentMetadata keeps its
							// old value.
							if (context.getType() == (originalType - 1))
							{
								parentMetadata = context.getAllMetadata();
								Logger.debug("NMCBrowseCache", "Updated parent metadata: " + parentMetadata + ".");	
							}
							else
							{
								Logger.warn("NMCBrowseCache", "Go to parent failure updating parent metadata.");
							}
						}
						finally
						{
							context.close();
						}
					}
					catch (Throwable ex)
					{
						Logger.error("NMCBrowseCache", "Exception updating parent metadata.");
						ex.printStackTrace();
					}
					}}).start();
			}
		}
		catch (Throwable ex)
		{
			Logger.error("NMCBrowseCache", "Exception updating parent metadata.");
			ex.printStackTrace();
		}
	}
}
