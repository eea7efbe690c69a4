/*
 * Contract for a store that loads, checks and saves bitmaps by URL and reports maximum dimensions.
 */
package com.pv.metadata.bitmap;

import android.graphics.Bitmap;

public interface BitmapSource
{
	Bitmap loadBitmap(String url) throws Throwable;
	int getMaxWidth();
	int getMaxHeight();

	boolean hasBitmap(String url) throws Throwable;
	boolean saveBitmap(String url, String mimeType, Bitmap bmp) throws Throwable;
}
