/*
 * Tracks the available renditions of one image, picks the rendition closest to a requested size
 * scaled by the shared display density, and decides whether a fetch should start for it.
 * Renditions are registered through addVersion or addSource. createFetcher returns a fetcher that
 * reports back through the observer callbacks, where onFinished stores the downloaded bitmap into
 * the rendition with the same URL. The versions list is shared state, and its lookups and totals
 * lock on it. canFetch applies the same test as the normal branch of createFetcher but has no side
 * effects.
 */
package com.pv.metadata.bitmap;

import android.graphics.Bitmap;

import com.pv.metadata.fetcher.BitmapFetcher;
import com.pv.metadata.fetcher.Fetcher;
import com.pv.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class BitmapData implements Fetcher.FetcherObserver
{
	/**
	 * Renditions in insertion order; findBestVersion scans them all, and a later one can replace
	 * an earlier pick.
	 */
	private ArrayList<BitmapVersion> versions = new ArrayList<BitmapVersion>();
	/**
	 * Passed into each BitmapFetcher this class creates; stays -1 when the constructor is given
	 * none.
	 */
	private int version = -1;
	private String key;
	
	/**
	 * Shared by every instance; request sizes are multiplied by it before they are compared with
	 * rendition sizes.
	 */
	private static float density = 1.0f;
	
	public BitmapData(String key, int version)
	{
		this.key = key;
		this.version = version;
	}
	
	public BitmapData(String key)
	{
		this.key = key;
		this.version = -1;
	}
	
	// Implements Fetcher.FetcherObserver
	// Adds version to this BitmapData
	@Override
	public void onFinished(Fetcher main)
	{
		// Callbacks from fetchers of other kinds are ignored. The rendition is matched by the
		// fetcher URL, so a finished fetch either fills an existing rendition, which also clears
		// its loading flag, or appends a new one.
		if(main instanceof BitmapFetcher)
		{
			BitmapFetcher fetcher = (BitmapFetcher)main;
			
			BitmapVersion version = (BitmapVersion)findVersionByUrl(fetcher.getUrl());
			
			if(version == null)
			{
				BitmapVersion bmpv = new BitmapVersion(fetcher.getUrl(),
						fetcher.getBitmap(), fetcher.getOriginalWidth(),
						fetcher.getOriginalHeight());
				synchronized(this.versions)
				{
					this.versions.add(bmpv);
				}
			}
			else
			{
				version.setBitmap(fetcher.getBitmap(), fetcher.getOriginalWidth(),
						fetcher.getOriginalHeight());
			}
		}
	}
	
	@Override
	public void onCanceled(Fetcher main)
	{
		if(main instanceof BitmapFetcher)
		{
			BitmapFetcher fetcher = (BitmapFetcher)main;
			
			BitmapVersion version = (BitmapVersion)findVersionByUrl(fetcher.getUrl());
			version.stopLoading();
		}
	}
	
	@Override
	public void onError(Fetcher main, Throwable e)
	{
		if(main instanceof BitmapFetcher)
		{
			BitmapFetcher fetcher = (BitmapFetcher)main;
			
			BitmapVersion version = (BitmapVersion)findVersionByUrl(fetcher.getUrl());
			// createFetcher and canFetch refuse a normal fetch for a rendition marked invalid.
			version.markInvalid();
		}
	}
	
	public int getVersion()
	{
		return this.version;
	}
	
	public void setVersion(int version)
	{
		this.version = version;
	}
	
	public void addVersion(String url, String mimeType, int width, int height)
	{
		// Duplicates are detected by URL together with exact dimensions, so the same URL at
		// another size becomes a separate rendition.
		BitmapVersion version = findVersion(url, width, height);
		
		if(version == null)
		{
			version = new BitmapVersion(url, mimeType, width, height);
			this.versions.add(version);
		}
	}
	
	public void addSource(String url)
	{
		// Unlike addVersion, this matches on URL alone; a new rendition has size 0x0 until a
		// bitmap arrives.
		BitmapVersion version = findVersionByUrl(url);
		
		if(version == null)
		{
			version = new BitmapVersion(url);
			this.versions.add(version);
		}
	}
	
	public Bitmap getBitmap(int width, int height)
	{
		// Returns the best-sized rendition's bitmap, which is null while that rendition is
		// unloaded, even if another rendition holds a bitmap.
		BitmapVersion version = findBestVersion(width, height);
		return version != null
				? version.getBitmap() : null;
	}
	
	public BitmapFetcher createFetcher(int width, int height)
	{
		BitmapVersion version = findBestVersion(width, height);
		BitmapFetcher fetcher = null;
		
		// A normal fetch needs a valid, idle, empty rendition with a non-empty URL; otherwise only
		// a higher resolution refetch of an already loaded bitmap is considered.
		if(version == null || !version.isValid() || version.isLoading() ||
				version.getBitmap() != null	|| version.getUrl() == null ||
				version.getUrl().length() <= 0)
		{
			// Check for size constraints:
			fetcher = null;
			
			if(version != null && version.getBitmap() != null)
			{
				Bitmap bmp = version.getBitmap();
				int impliedWidth = scaleDimension(width, BitmapData.getDisplayDensity()),
					impliedHeight = scaleDimension(height, BitmapData.getDisplayDensity());
				
				Logger.debug("BitmapData", "getBitmapFetcher bmp width is " + bmp.getWidth());
				Logger.debug("BitmapData", "getBitmapFetcher version width is " +
						version.getOriginalWidth());
				Logger.debug("BitmapData", "getBitmapFetcher bmp height is " + bmp.getHeight());
				Logger.debug("BitmapData", "getBitmapFetcher version height is " +
						version.getOriginalHeight());
				
				// Refetch only when the held bitmap is below two thirds of the scaled target on
				// both axes and the source is at least that large. Example: density 1.5 and a
				// request of 200x200 give 300x300; a 150x150 bitmap gives 225 < 300, so a 400x400
				// original is fetched again.
				if(bmp.getWidth() * 1.5 < impliedWidth &&
						version.getOriginalWidth() >= impliedWidth)
				{
					if(bmp.getHeight() * 1.5 < impliedHeight &&
							version.getOriginalHeight() >= impliedHeight)
					{
						// Fetch a higher resolution bitmap:
						fetcher = new BitmapFetcher(version.getUrl(), getVersion(),
								width, height);
						Logger.info("BitmapData", "Created higher resolution BitmapFetcher " +
								fetcher.hashCode() + " for " + version.getUrl() + ": " +
								"size " + impliedWidth + "x" + impliedHeight + " > " +
								bmp.getWidth() + "x" + bmp.getHeight() + ".");
						fetcher.addObserver(this);
					}
				}
			}
		}
		else
		{
			// Create a BitmapFetcher for this version and observe it
			fetcher = new BitmapFetcher(version.getUrl(), getVersion(), width, height);
			Logger.verbose("BitmapData", "Created BitmapFetcher " + fetcher.hashCode() +
					" for " + version.getUrl() + ", size " + width + "x" + height + ".");
			fetcher.addObserver(this);
			// Marks the rendition busy, so later calls neither start a duplicate fetch nor report
			// it fetchable until the fetcher reports back.
			version.startLoading();
		}
		
		return fetcher;
	}
	
	public boolean canFetch(int width, int height)
	{
		BitmapVersion version = findBestVersion(width, height);
		
		if(version == null ||
				!version.isValid() ||
				version.isLoading() ||
				version.getBitmap() != null ||
				version.getUrl() == null ||
				version.getUrl().length() <= 0)
		{
			return false;
		}
		
		return true;
	}
	
	public long getTotalBytesUsed()
	{
		synchronized(this.versions)
		{
			long total = 0;
			Iterator<BitmapVersion> iterator = this.versions.iterator();
			
			while(iterator.hasNext())
			{
				BitmapVersion version = (BitmapVersion)iterator.next();
				total += version.getBytesUsed();
			}
			
			return total;
		}
	}
	
	public BitmapVersion findBestVersion(int width, int height)
	{
		BitmapVersion bmpv = null;
		int splashWidth = scaleDimension(width, BitmapData.getDisplayDensity()),
				splashHeight = scaleDimension(height, BitmapData.getDisplayDensity());
		
		synchronized(this.versions)
		{
			Iterator<BitmapVersion> iterator = this.versions.iterator();
			
			while(iterator.hasNext())
			{
				BitmapVersion curbmpv = (BitmapVersion)iterator.next();
				
				// A candidate replaces the current pick when it is closer in width or height to
				// the scaled target, when it reaches a dimension the pick falls short of, or when
				// isJpegMismatch prefers its type. Example: density 2 and a request of 100x50 give
				// 200x100; with 150x75 picked first, a 300x150 rendition wins because 150 < 200 <=
				// 300.
				if(bmpv == null ||
						!(Math.abs(splashWidth - curbmpv.getOriginalWidth()) >=
								Math.abs(splashWidth - bmpv.getOriginalWidth())) ||
								bmpv.getOriginalWidth() < splashWidth &&
								curbmpv.getOriginalWidth() >= splashWidth ||
								!(Math.abs(splashHeight - curbmpv.getOriginalHeight()) >=
										Math.abs(splashHeight - bmpv.getOriginalHeight())) ||
										bmpv.getOriginalHeight() < splashHeight &&
										curbmpv.getOriginalHeight() >= splashHeight ||
										isJpegMismatch(curbmpv.getMimeType(), bmpv.getMimeType()))
				{
					bmpv = curbmpv;
				}
			}
		}
		
		return bmpv;
	}
	
	/**
	 * True when only A has a type, or when A is a JPEG type and B has another type. Types stored
	 * through setMimeType are already reduced to "jpg", which this also matches.
	 */
	static boolean isJpegMismatch(String mimeTypeA, String mimeTypeB)
	{
		if(mimeTypeA != null && mimeTypeB == null)
		{
			return true;
		}
		
		if(mimeTypeA != null && mimeTypeB != null && isJpeg(mimeTypeA) && !isJpeg(mimeTypeB))
		{
			return true;
		}
		
		return false;
	}
	
	private static boolean isJpeg(String mimeType)
	{
		// Only exact, case-sensitive matches count.
		return mimeType.equals("image/jpeg") || mimeType.equals("jpg") || mimeType.equals("jpeg");
	}

	BitmapVersion findVersionByUrl(String url)
	{
		synchronized(this.versions)
		{
			BitmapVersion version;
			
			Iterator<BitmapVersion> iterator = this.versions.iterator();
			
			while(iterator.hasNext())
			{
				version = iterator.next();
				
				// Renditions without a URL are skipped, and the first match wins.
				if(version.getUrl() != null && version.getUrl().equals(url))
				{
					return version;
				}
			}
			
			return null;
		}
	}
	
	BitmapVersion findVersion(String url, int width, int height)
	{
		synchronized(this.versions)
		{
			BitmapVersion version;
			
			Iterator<BitmapVersion> iterator = this.versions.iterator();
			
			while(iterator.hasNext())
			{
				version = iterator.next();
				
				if(version.getOriginalWidth() == width && version.getOriginalHeight() == height &&
						version.getUrl().equals(url))
				{
					return version;
				}
			}
			
			return null;
		}
	}
	
	public static void setDisplayDensity(float pixelDensity)
	{
		Logger.verbose("BitmapData", "Setting display density to " + pixelDensity + ".");
		BitmapData.density = pixelDensity;
	}
	
	public static float getDisplayDensity()
	{
		return BitmapData.density;
	}
	
	private static int scaleDimension(int source, float density)
	{
		// Truncates toward zero: 101 at density 1.5 gives 151.
		return (int)(source * density);
	}
}
