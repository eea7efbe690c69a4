/*
 * Loader whose cache is a BrowseCache opened from a bookmark. Each load overload stores some of
 * the bookmark, class filter, source chain and comparator, then refreshes, and createCache turns
 * the stored fields into a browse, open or search call. Fields that an overload does not set keep
 * their values from earlier loads.
 */
package com.pv.nmcwrapper.loader;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataComparator;
import com.pv.nmcwrapper.browse.BrowseCache;
import com.pv.nmcwrapper.context.ItemChain;

public class MetadataLoader extends BaseLoader
{
	private ItemChain sourceInfo;
	private MetadataComparator cache2;

	private String objectId = null;
	private String objectClass = null;


	public MetadataLoader(String[] projection) throws Exception
	{
		super(projection);
	}

	/**
	 * The source chain and comparator from a previous four-argument load stay in place, so this
	 * can still run a search and sort.
	 */
	public void load(String bookmark, String cache2)
		throws Exception
	{
		this.objectId = bookmark;
		this.objectClass = cache2;

		super.refresh();
	}

	/**
	 * Only the bookmark changes; objectClass, sourceInfo and the comparator stay as they were.
	 */
	public void load(String gbookmark)
		throws Exception
	{
		objectId = gbookmark;
		super.refresh();
	}

	public void load(String gbookmark, String filter, ItemChain sourceInfo, MetadataComparator cache2)
		throws Exception
	{
		this.objectId = gbookmark;
		this.objectClass = filter;
		this.sourceInfo = sourceInfo;
		this.cache2 = cache2;

		super.refresh();
	}

	public void load(String bookmark, ItemChain sourceInfo, MetadataComparator cache2)
		throws Exception
	{
		this.objectId = bookmark;
		this.sourceInfo = sourceInfo;
		this.cache2 = cache2;

		super.refresh();
	}


	@Override
	protected MetadataCache createCache()
		throws Exception
	{
		BrowseCache cache = new BrowseCache();

		// Bookmark and class together with a source chain run searchChild, and without one run
		// openBookmark. A bookmark alone runs search or goToBookmark. With no bookmark the cache
		// stays empty.
		if( objectClass != null && objectId != null )
		{
			if( sourceInfo != null )
				cache.searchChild(objectId, objectClass, sourceInfo, cache2);
			else
				cache.openBookmark(objectId, objectClass);
		}
		else if( objectId != null )
		{
			if( sourceInfo != null )
				cache.search(objectId, sourceInfo, cache2);
			else
				cache.goToBookmark(objectId);
		}

		// Sorting applies whenever a comparator is held, whichever branch ran.
		if( cache2 != null )
			cache.sortBy(cache2);

		return cache;
	}


	/**
	 * This and setProperty act on the current cache only and do nothing before a cache exists.
	 */
	public void setOption(String path, boolean reference)
	{
		if( getCache2() != null )
			getCache2().goToBookmarkPath(path, reference);
	}

	public void setProperty(String objectType, String objectClass)
	{
		if( getCache2() != null )
			getCache2().openBookmarkOnServer(objectType, objectClass);
	}


	public BrowseCache getCache2()
	{
		return (getCache() instanceof BrowseCache) ? (BrowseCache)getCache() : null;
	}
}
