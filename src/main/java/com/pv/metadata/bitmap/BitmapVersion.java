/*
 * Holds one rendition of an image: its URL, a normalised type, its original size, the decoded
 * bitmap once loaded, and loading and validity flags. A static byte total shared by all renditions
 * is adjusted whenever a bitmap is set or released, and it is recorded in instrumentation stats.
 * The bitmap field changes only in setBitmap and releaseBitmap, which keeps that total in step.
 * Dimensions left at 0 by a constructor are filled from the first bitmap that is set.
 */
package com.pv.metadata.bitmap;

import android.graphics.Bitmap;

import com.pv.utils.Instrumentation;
import com.pv.utils.Logger;

public class BitmapVersion
{
	/**
	 * Running sum of getByteCount over held bitmaps across every instance.
	 */
	private static long totalBytesUsed = 0;
	
    private String url;
    private Bitmap bitmap;
    private int originalWidth;
    private int originalHeight;
    
    private String mimeType;
    
    private boolean loading = false;
    
	private boolean valid = true;
	
	private int fixedByteCount = 0;

	public BitmapVersion(String url, String mimeType, int width, int height)
    {
    	this.url = url;
    	setMimeType(mimeType);
    	
		this.originalWidth = width;
		this.originalHeight = height;
		
		this.bitmap = null;
    }
	
    public BitmapVersion(String url)
    {
    	this.url = url;
    	// A URL ending in photo.PNG reduces to png through the rules in setMimeType.
    	setMimeType(url); // Guess mime type from URL
    	
		this.originalWidth = 0;
		this.originalHeight = 0;
		
		this.bitmap = null;
    }
    
    public BitmapVersion(String url, Bitmap bitmap, int width, int height)
    {
    	this.url = url;
    	setMimeType(url); // Guess mime type from URL
    	// Dimensions are still 0 here, so setBitmap takes the given sizes or, when those are not
    	// positive, the bitmap's own.
    	setBitmap(bitmap, width, height);
    }
    
    public void setMimeType(String mimeType)
    {
    	// Make sure mimeType is only the file extension
    	
		if(mimeType != null && mimeType.length() > 0)
		{
			// Keeps the text after the last slash, then the text after the last dot. For example,
			// image/JPEG becomes JPEG, then jpeg, then jpg, and a/b/photo.png becomes png. Null
			// and empty input are stored unchanged.
			if(mimeType.contains("/"))
			{
				String[] parts = mimeType.split("\\/");
				mimeType = parts[parts.length - 1];
			}
			
			if(mimeType.contains("."))
			{
				String[] parts = mimeType.split("\\.");
				mimeType = parts[parts.length - 1];
			}
			
			mimeType = mimeType.toLowerCase();
			
			if(mimeType.equals("jpeg"))
			{
				mimeType = "jpg";
			}
		}
		
    	this.mimeType = mimeType;
    }
    
    public Bitmap getBitmap()
    {
    	return this.bitmap;
    }
    
    void startLoading()
    {
    	this.loading = true;
    }
    
    public boolean isLoading()
    {
    	return this.loading;
    }
    
    void stopLoading()
    {
    	this.loading = false;
    }
    
    void markInvalid()
    {
    	// Also clears loading, so afterwards the rendition is neither busy nor fetchable.
    	this.valid = false;
    	this.stopLoading();
    }
    
	void setBitmap(Bitmap bitmap, int originalWidth, int originalHeight)
    {
		// Removes the old bitmap's bytes before replacing it, so setting a bitmap twice does not
		// count it twice; a null new bitmap leaves only the subtraction.
		BitmapVersion.totalBytesUsed -= this.getByteCount();
		
		Instrumentation.getInstance().getStats("Bitmap bytes used").record(
				BitmapVersion.totalBytesUsed);
    	
    	this.loading = false;
    	this.bitmap = bitmap;
    	
    	if(this.bitmap != null)
    	{
    		synchronized(this.bitmap)
    		{
    			// Known original sizes are kept and only a 0 dimension is filled, preferring a
    			// positive argument over the decoded bitmap's size, which may be a scaled copy.
    			if(this.originalWidth == 0)
    			{
    				if(originalWidth > 0)
    				{
    					this.originalWidth = originalWidth;
    				}
    				else
    				{
    					this.originalWidth = this.bitmap.getWidth();
    				}
    			}
    			
    			if(this.originalHeight == 0)
    			{
    				if(originalHeight > 0)
    				{
    					this.originalHeight = originalHeight;
    				}
    				else
    				{
    					this.originalHeight = this.bitmap.getHeight();
    				}
    			}
    			
    			BitmapVersion.totalBytesUsed += getByteCount();
    			
    			Instrumentation.getInstance().getStats("Bitmap bytes used").record(
    					BitmapVersion.totalBytesUsed);
    			
    			Logger.verbose("BitmapVersion", "Bitmap version loaded: original size=" +
    					originalWidth + "x" + originalHeight + ", scaled size = " +
    					bitmap.getWidth() + "x" + bitmap.getHeight() + ", total bytes used = " +
    					BitmapVersion.totalBytesUsed + ".");
    		}
    	}
    }
    
    public int getOriginalWidth()
    {
    	return this.originalWidth;
    }
    
    public int getOriginalHeight()
    {
    	return this.originalHeight;
    }
    
    public String getUrl()
    {
    	return this.url;
    }

    public String getMimeType()
    {
    	return this.mimeType;
    }
    
    // Returns number of bytes freed
    public long getBytesUsed()
    {
    	if(this.bitmap != null && this.url != null && this.url.length() > 0)
    	{
    		return releaseBitmap();
    	}
    	
    	return 0;
    }
    
    // Returns number of bytes freed
    public long releaseBitmap()
    {
		// Locking on the bitmap requires it to be non-null; getBytesUsed checks this before
		// calling.
		synchronized(bitmap)
		{
            int bytesNeeded = getByteCount();

	        BitmapVersion.totalBytesUsed -= bytesNeeded;

	        Instrumentation.getInstance().getStats(
    				"Bitmap bytes used").record(BitmapVersion.totalBytesUsed);

	        Logger.verbose("BitmapVersion",
	        		"Bitmap version cleared. " +
	        		"Total bytes used = " + BitmapVersion.totalBytesUsed + ".");

	        this.bitmap = null;

	        return bytesNeeded;
		}
    }
    
    public boolean isValid()
    {
    	return this.valid;
    }
    
    public static long getTotalBytesUsedStatic()
    {
    	return BitmapVersion.totalBytesUsed;
    }

	public int getByteCount()
	{
		int byteCount = 0;
		
		if(this.fixedByteCount == 0)
		{
			if(this.bitmap != null)
			{
				synchronized(this.bitmap)
				{
					Bitmap.Config config = null;
					
					try
					{
						config = this.bitmap.getConfig();
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						Logger.warn("BitmapVersion",
								"getByteCount() ArrayIndexOutOfBoundsException = " + e);
					}
					
					// getConfig can return null, and the caught exception also leaves config null;
					// both cases give 0 bytes.
					if(config != null)
					{
						int bpp;
						
						// Bits per pixel by format, with unknown formats counted as 32. Example:
						// ARGB_8888 at 100x50 gives 32 * 5000 / 8 = 20000 bytes.
						switch(config)
						{
						case ALPHA_8:
							bpp = 8;
							break;
						case RGB_565: case ARGB_4444:
							bpp = 16;
							break;
						case ARGB_8888: default:
							bpp = 32;
						}
						
						byteCount = bpp * (this.bitmap.getWidth() * this.bitmap.getHeight()) / 8;
					}
				}
			}
		}
		else
		{
			// Use fixed value instead of computing it from the bitmap
			byteCount = this.fixedByteCount;
		}
		
		return byteCount;
	}
}
