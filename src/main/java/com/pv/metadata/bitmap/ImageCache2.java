package com.pv.metadata.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pv.metadata.drawable.DrawableCache;
import com.pv.metadata.fetcher.BitmapFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Per-item attribute values plus the bitmaps and drawables derived from them. Values missing here
 * can come from the process-wide resolvers.
 */
public class ImageCache2
{
	// Attribute values
	private HashMap<String, List<String>> values; // Attr name, List of Values

	// Real images (bitmaps / drawables) created from values
	private HashMap<String, BitmapData> bitmaps;
	
	// Drawables
	private HashMap<String, DrawableHolder> drawables;
	
	/**
	 * Shared by every ImageCache2 and asked in insertion order. In getStringAt, the first resolver
	 * that lists the key wins.
	 */
	private static LinkedList<FallbackSource> resolvers =
		new LinkedList<FallbackSource>();
	
	private HashMap<Integer, Object> tags;
	
	// Shared provider of fallback drawables
	private static DrawableCache provider;
	
	// Version passed on to every BitmapData of this cache
	private int version = -1;
	
	public interface FallbackSource
	{
		String resolve(String name, ImageCache2 context);
		String[] getResolvableKeys();
	}
	
	public ImageCache2()
	{
		// Default constructor. Just initialize blank objects and don't populate
		// anything.
		this.values = new HashMap<String, List<String>>();
		this.bitmaps = new HashMap<String, BitmapData>();
		this.drawables = new HashMap<String, DrawableHolder>();
		this.tags = new HashMap<Integer, Object>();
		this.version = -1;
	}
	
	// Creates a cache holding one value per key of the given map.
	// The version argument is not used.
	public ImageCache2(int version, HashMap<String, String> values)
	{
		this();
		
		if(values != null)
		{
			Iterator<String> iterator = values.keySet().iterator();
			String key;
			
			while(iterator.hasNext())
			{
				key = iterator.next();
				List<String> list = new ArrayList<String>();
				list.add(values.get(key));
				this.values.put(key, list);
			}
		}
	}
	
	// Return true when this.values already contains the requested key or a
	// registered resolver can resolve it.
	// This method returns false when the key isn't found.
	public boolean hasValue(String name)
	{
		boolean answer = this.values.containsKey(name);
		
		if(!answer)
		{
			Iterator<FallbackSource> iterator = ImageCache2.resolvers.iterator();
			FallbackSource resolver;
			
			while(iterator.hasNext())
			{
				resolver = (FallbackSource)iterator.next();
				
				// If any of the keys from this resolver match the requested
				// key, return true (don't resolve the value, just make sure the
				// key exists).
				String[] keys = resolver.getResolvableKeys();
				
				// The break leaves only this resolver's key list. Later resolvers are still
				// scanned but cannot change the answer.
				for(int i = 0; i < keys.length; i++)
				{
					String key = keys[i];
					
					if(key.equals(name))
					{
						answer = true;
						break;
					}
				}
			}
		}
		
		return answer;
	}
	
	// Convenience method. Equivalent to getStringAt(key, 0).
	public String getString(String name)
	{
		return this.getStringAt(name, 0);
	}
	
	// Get the value of the attribute and return the
	// object from the array list with the index.
	// If no value is found then return null.
	public String getStringAt(String name, int index)
	{
		// Resolvers are only asked for keys absent from values, and their result ignores index.
		if(!this.values.containsKey(name))
		{
			Iterator<FallbackSource> iterator = ImageCache2.resolvers.iterator();
			FallbackSource resolver;
			
			while(iterator.hasNext())
			{
				resolver = (FallbackSource)iterator.next();
				
				// If any of the keys from this resolver match the requested
				// key, return the value it resolves.
				String[] keys = resolver.getResolvableKeys();
				
				for(int i = 0; i < keys.length; i++)
				{
					String key = keys[i];
					
					if(key.equals(name))
					{
						return resolver.resolve(name, this);
					}
				}
			}
			
			return null;
		}
		
		// For a present key, a negative or out-of-range index returns null rather than throwing.
		List<String> temp = this.values.get(name);
		
		if(temp != null &&
				index >= 0 && index < temp.size())
		{
			return temp.get(index);
		}
		else
		{
			return null;
		}
	}
	
	// Get the number of values available for the attribute.
	// If no attribute matches then return 0.
	public int getValueCount(String name)
	{
		// Keys that only a resolver can supply count as 0.
		if(this.values.containsKey(name))
		{
			List<String> temp = this.values.get(name);
			
			if(temp != null)
			{
				return temp.size();
			}
		}
		
		return 0;
	}
	
	public void setValue(String key, String value)
	{
		// Replaces every existing value for the key with this single one.
		List<String> temp = new ArrayList<String>();
		temp.add(value);
		
		this.values.put(key, temp);
	}
	
	public void addValue(String name, String value)
	{
		List<String> temp = this.values.get(name);
		
		if(temp == null)
		{
			temp = new ArrayList<String>();
			this.values.put(name, temp);
		}
		
		temp.add(value);
	}
	
	public Set<String> getKeys()
	{
		// Returns the map's live key view, so removing a key from it also removes its values.
		return this.values.keySet();
	}
	
	public Bitmap getBitmap(String key, int width, int height)
	{
		Bitmap bitmap = null;
		BitmapData bitmapData = this.getBitmapData(key);
		
		if(bitmapData != null)
		{
			bitmap = bitmapData.getBitmap(width, height);
		}
		
		// The fallback yields a bitmap only when getDrawable returns a BitmapDrawable.
		if(bitmap == null)
		{
			Drawable drawable = this.getDrawable(key, width, height);
			
			if(drawable != null && drawable instanceof BitmapDrawable)
			{
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			}
		}
		
		return bitmap;
	}
	
	public BitmapFetcher createBitmapFetcher(String key, int width, int height)
	{
		// Without a provider there is no restriction. With one, canDraw must approve before any
		// fetch; canFetchBitmap applies the same gate.
		if(ImageCache2.getProvider() == null ||
				ImageCache2.getProvider().canDraw(this, key, width, height))
		{
			BitmapData bmpData = this.getBitmapData(key);
			
			if(bmpData != null)
			{
				return bmpData.createFetcher(width, height);
			}
		}
		
		return null;
	}
	
	public boolean canFetchBitmap(String key, int width, int height)
	{
		if(ImageCache2.getProvider() == null ||
				ImageCache2.getProvider().canDraw(this, key, width, height))
		{
			BitmapData bmpData = this.getBitmapData(key);
			
			if(bmpData != null)
			{
				return bmpData.canFetch(width, height);
			}
		}
		
		return false;
	}
	
	public String getBitmapUrl(String key, int width, int height)
	{
		BitmapData bmpData = this.getBitmapData(key);
		
		if(bmpData != null)
		{
			// Returns the URL of the best-matching version, whether or not its bitmap is loaded.
			BitmapVersion bestVersion =
				bmpData.findBestVersion(width, height);
			
			if(bestVersion != null)
			{
				return bestVersion.getUrl();
			}
		}
		
		return null;
	}
	
	public BitmapData getBitmapData(String key)
	{
		// Created lazily from the key's first value, which may come from a resolver, and that
		// value is used as the source URL. Once cached, the entry is kept even if the value later
		// changes. A null or empty value creates nothing and null is returned.
		if(!this.bitmaps.containsKey(key) && this.hasValue(key) &&
				this.getString(key) != null && this.getString(key).length() > 0)
		{
			String url = this.getString(key);
			
			if(url != null && url.length() > 0)
			{
				BitmapData bmpData = new BitmapData(key, this.getVersion());
				bmpData.addSource(url);
				this.bitmaps.put(key, bmpData);
			}
		}
		
		return this.bitmaps.get(key);
	}
	
	// Adds a source to the BitmapData of the key, creating the BitmapData
	// if it doesn't exist yet.
	public void setBitmapMimeType(String key, String mimeType)
	{
        BitmapData bmpData;
        
        if(this.bitmaps.containsKey(key))
        {
        	bmpData = this.bitmaps.get(key);
        }
        else
        {
        	bmpData = new BitmapData(key, this.getVersion());
        	this.bitmaps.put(key, bmpData);
        }
        
		bmpData.addSource(mimeType);
	}
	
	public Drawable getDrawable(String key, int width, int height)
	{
		Drawable drawable = null;
		BitmapData bitmapData = this.getBitmapData(key);
		
		if(bitmapData != null)
		{
			Bitmap bitmap = bitmapData.getBitmap(width, height);
			
			if(bitmap != null)
			{
				drawable = new BitmapDrawable(bitmap);
			}
		}

		if(drawable == null)
		{
			DrawableHolder holder = this.drawables.get(key);
			
			if(holder != null)
			{
				drawable = holder.getDrawable();
			}
		}
		
		if(drawable == null && this.getProvider() != null)
		{
			drawable = this.getProvider().createDrawable(
					this, key, width, height);
		}

		return drawable;
	}
	
	public void putBitmapData(String key, BitmapData bmpData)
	{
		// The cache's version overrides whatever version the given BitmapData carried.
		bmpData.setVersion(this.getVersion());
		
		this.bitmaps.put(key, bmpData);
	}
	
	public void putDrawable(String key, Drawable drawable)
	{
		this.drawables.put(key, new DrawableHolder(drawable));
	}
	
	public int getVersion()
	{
		return this.version;
	}
	
	public void setVersion(int version)
	{
		// Propagated to every existing BitmapData so that fetchers created afterwards carry the
		// new version.
		this.version = version;
		Iterator<BitmapData> iterator =
			this.bitmaps.values().iterator();
		BitmapData version_;
		
		while(iterator.hasNext())
		{
			version_ = (BitmapData)iterator.next();
			version_.setVersion(version);
		}
	}
	
	public long getTotalBytesUsed()
	{
		synchronized(this.bitmaps)
		{
			long count = 0;
			
			Iterator<String> iterator =
				this.bitmaps.keySet().iterator();
			BitmapData bitmap;
			
			while(iterator.hasNext())
			{
				bitmap = this.bitmaps.get(iterator.next());
				count += bitmap.getTotalBytesUsed();
			}
			
			return count;
		}
	}
	
	/**
	 * Applies to all caches. Setting null removes the provider gate in createBitmapFetcher and
	 * canFetchBitmap.
	 */
	public static void setProvider(DrawableCache provider)
	{
		ImageCache2.provider = provider;
	}
	
	public static DrawableCache getProvider()
	{
		return ImageCache2.provider;
	}
	
	public static void addResolver(FallbackSource resolver)
	{
		// Resolvers are never removed and affect every cache instance.
		ImageCache2.resolvers.add(resolver);
	}
	
	@Override
	public String toString()
	{
		// Output looks like [ a="x","y", b="z" ], with keys in HashMap order.
		Iterator<String> keysIterator = this.values.keySet().iterator();
		String key;
		String result = "[ ";
		List<String> values;
		
		while(keysIterator.hasNext())
		{
			key = (String)keysIterator.next();
			values = this.values.get(key);
			
			if(values != null)
			{
				result += key + "=";
				Iterator<String>
					valuesIterator = values.iterator();
				String value;
				
				while(valuesIterator.hasNext())
				{
					value = (String)valuesIterator.next();
					
					if(value != null)
					{
						result += "\"" + value + "\"";
					}
					else
					{
						result += "null";
					}
					
					if(valuesIterator.hasNext())
					{
						result += ",";
					}
				}
			}
			else
			{
				result += "null";
			}
			
			if(keysIterator.hasNext())
			{
				result += ", ";
			}
		}
		
		result += " ]";
		return result;
	}
}
