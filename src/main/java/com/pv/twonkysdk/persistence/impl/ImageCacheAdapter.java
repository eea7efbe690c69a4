/*
 * Exposes an ImageCache as a BitmapSource by forwarding each call to the wrapped cache. Saving
 * converts the format string to an Enums.ImageType before storing.
 */
package com.pv.twonkysdk.persistence.impl;

import android.graphics.Bitmap;

import com.pv.metadata.bitmap.BitmapSource;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.persistence.ImageCache;

public class ImageCacheAdapter implements BitmapSource {

    ImageCache cache;

    /**
     * Rejecting null up front lets every forwarding method call the cache without its own check.
     */
    public ImageCacheAdapter(ImageCache cache) {
        if( cache == null )
            throw new NullPointerException("ImageCache can not be null!");
        this.cache = cache;
    }
	
	@Override
	public boolean saveBitmap(String hash, String format, Bitmap bitmap) throws Throwable {
		return cache.putBitmap( hash, Enums.ImageType.fromString( format ), bitmap ); 
	}

	@Override
	public Bitmap loadBitmap(String hash) throws Throwable {
		return cache.getBitmap( hash );
	}

	@Override
	public int getMaxHeight() {
		return cache.getCapacity();
	}

	@Override
	public int getMaxWidth() {
		return cache.getSize();
	}

	@Override
	public boolean hasBitmap(String pathOrUrl) throws Throwable {
		return cache.removeBitmap( pathOrUrl );
	}

}
