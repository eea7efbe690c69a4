/*
 * Loads an image from a URL into an Android Bitmap, either from the shared static BitmapSource or
 * by downloading it, sized for a requested box multiplied by the display density. On a cache miss,
 * fetch() checks a placeholder header, reads the image bounds to choose an inSampleSize, and
 * decodes from the network stream, falling back to a temp file named after this object's
 * hashCode(). It then stores a copy through cacheBitmap(). On either path, a bitmap still far
 * larger than needed is scaled down once more. Cancellation is polled between steps and thrown as
 * CancellationException, which fetch() swallows so that run() in Fetcher reports it.
 */
package com.pv.metadata.fetcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pv.metadata.bitmap.BitmapData;
import com.pv.metadata.bitmap.BitmapSource;
import com.pv.utils.HttpUtils;
import com.pv.utils.Instrumentation;
import com.pv.utils.Logger;
import com.pv.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;

public class BitmapFetcher extends Fetcher {

	/**
	 * Shared by every BitmapFetcher; null means no cache, and getCache() logs a warning on each
	 * call while it is null.
	 */
	private static BitmapSource cache = null;
	/**
	 * Ends with a separator so getTempFilePath() can append the hash code directly.
	 */
	private String cacheDir = StorageUtils.getCacheDirectory() + File.separator;
	private String url = null;
	private int index = -1;
	private Bitmap bitmap = null;
	/**
	 * Requested size in unscaled units; every comparison multiplies it by the display density,
	 * except the check in loadFromCache().
	 */
	private int requestedWidth = 0;
	private int requestedHeight = 0;
	/**
	 * Zero means not yet known; set from the decoded bounds, or from the bitmap itself in
	 * cacheBitmap().
	 */
	private int originalWidth = 0;
	private int originalHeight = 0;
	
	public BitmapFetcher(String url, int index, int w, int h) {
		this.url = url;
		this.index = index;
		this.requestedWidth = w;
		this.requestedHeight = h;
	}
	
	@Override
	public void fetch() {
		InputStream is = null;
		InputStream bis = null;
		try {
			// A cache hit skips all network work but still goes through the post-load shrink at
			// the end of the try block.
			if (!loadFromCache()) {
				
				// The plain Exception lands in the Throwable catch, so observers get onError, and
				// run() then calls finish() because the fetcher isn't canceled.
				if (isPlaceholder()) {
					throw new Exception("Bitmap fetching cancelled, image is a placeholder.");
				}
				System.gc();
				if (isCanceled()) {
					throw new CancellationException("Bitmap fetching canceled.");
				}				
				URL imgUrl = new URL(getUrl());
				URLConnection conn = imgUrl.openConnection();
				conn.connect();
				is = conn.getInputStream();
		        bis = new BufferedInputStream(is, 1024);
		        
		        // With a cache, the decode targets the cache's maximum size so the result can
		        // serve the cache too; for example, a max width of 400 at density 2.0 gives 800.
		        int idealWidth = scale(getCache() != null ? getCache().getMaxWidth() : requestedWidth, BitmapData.getDisplayDensity());
				int idealHeight = scale(getCache() != null ? getCache().getMaxHeight() : requestedHeight, BitmapData.getDisplayDensity());

		        BitmapFactory.Options opts = new BitmapFactory.Options();
		        
				if (idealWidth > 0 && idealHeight > 0) {
			        // Preload image metadata and calculate resampling.
					BitmapFactory.Options optsMeta = new BitmapFactory.Options();
					// A bounds-only decode fills outWidth and outHeight without allocating pixels,
					// but it consumes bytes from the stream, so the full decode needs a fresh
					// start.
					optsMeta.inJustDecodeBounds = true;
					if (isCanceled()) {
						throw new CancellationException("Bitmap fetching canceled.");
					}
					BitmapFactory.decodeStream(bis, null, optsMeta);
					if (optsMeta.outWidth > 0 && optsMeta.outHeight > 0) {
						setOriginalSize(optsMeta.outWidth, optsMeta.outHeight);
						
				        try {
					        // Rewinds to the start of the download; if that fails, a second
					        // connection downloads the image again.
					        bis.reset();
						} catch (IOException e) {
							if (isCanceled()) {
								throw new CancellationException("Bitmap fetching canceled.");
							}
							Logger.warn("BitmapFetcher", "Input stream for " + getUrl() + " couldn't be reset, reconnecting instead.");
							is.close();
							bis.close();
							conn = imgUrl.openConnection();
							conn.connect();
							is = conn.getInputStream();
							bis = new BufferedInputStream(is, 1024);
				        }
						
					} else {
						// Bounds could not be read from the network: a URL containing ".tif" fails
						// at once, otherwise the whole image is saved to the temp file and decoded
						// from there.
						if (getUrl().toLowerCase().contains(".tif")) {
							throw new NullPointerException("Could not load image " + getUrl() + ": TIFF format not supported.");
						}
						
						if (isCanceled()) {
							throw new CancellationException("Bitmap fetching canceled.");
						}
						Logger.warn("BitmapFetcher", "Image " + getUrl() + " couldn't be preloaded from network stream, switching to file stream.");
						
						is.close();
						bis.close();
						conn = imgUrl.openConnection();
						conn.connect();
						is = conn.getInputStream();
						writeToTempFile(is);
						FileInputStream fis = new FileInputStream(getTempFilePath());
						if (isCanceled()) {
							throw new CancellationException("Bitmap fetching canceled.");
						}
						BitmapFactory.decodeStream(fis, null, optsMeta);
						fis.close();
						// From here bis reads the temp file; the retry check below relies on this
						// type.
						bis = new FileInputStream(getTempFilePath());
					}	        					
					
					// Checked again because the file fallback may also have failed; without
					// bounds, opts stays default and the image decodes at full size.
					if (optsMeta.outWidth > 0 && optsMeta.outHeight > 0) {
						setOriginalSize(optsMeta.outWidth, optsMeta.outHeight);
						
						// Minimum of the floor ratios, so the image still covers the target box.
						// Example: 4000x3000 to fit 1000x1000 gives min(4, 3) = 3, about
						// 1333x1000; 1500x1500 gives 1.
						int sampleSize = Math.min(optsMeta.outWidth / idealWidth, optsMeta.outHeight / idealHeight);
																			
						// A sample size of 0 or 1 means no reduction; for example, a 500-pixel
						// side against a 1000-pixel target gives 0.
						if (sampleSize > 1 ) {
				        	opts.inSampleSize = sampleSize;
				        	float actualScale = ratio(1, sampleSize);
							Logger.verbose("BitmapFetcher", "Resample " + getUrl() + 
									" at 1:" + sampleSize + " " + optsMeta.outWidth + "x" + optsMeta.outHeight + "->" + 
									scale(optsMeta.outWidth, actualScale) + "x" + scale(optsMeta.outHeight, actualScale) + " to fit " + 
									idealWidth + "x" + idealHeight + ".");
				        } else {
							Logger.verbose("BitmapFetcher", "No resampling needed for " + getUrl() + ": size = " + 
									optsMeta.outWidth + "x" + optsMeta.outHeight + ", preferred = " 
									+ idealWidth + "x" + idealHeight + ".");
				        }
				        
					} else {
						Logger.warn("BitmapFetcher", "Image " + getUrl() + " dimensions couldn't be preloaded.");
					}
					        
				} else {
					Logger.warn("BitmapFetcher", "Couldn't calculate resampling for " + getUrl() +
							": destination size " + idealWidth + "x" + idealHeight + ".");
				}
				if (isCanceled()) {
					throw new CancellationException("Bitmap fetching canceled.");
				}
				// bis and is are closed just below and closed again in finally; closeQuietly
				// ignores any IOException from the second close.
				bitmap = BitmapFactory.decodeStream(bis, null, opts);
				bis.close();
				is.close();
		        
		        // A second attempt happens only when the first decode read the network stream; a
		        // null from the file path goes straight to the error.
		        if (bitmap == null && !(bis instanceof FileInputStream)) {
		        	if (isCanceled()) {
						throw new CancellationException("Bitmap fetching canceled.");
					}
		        	Logger.warn("BitmapFetcher", "Retrying image " + getUrl() + " using file stream.");
		        	conn = imgUrl.openConnection();
		        	conn.connect();
		        	is = conn.getInputStream();
		        	writeToTempFile(is);
		        	FileInputStream fis = new FileInputStream(getTempFilePath());
		        	bitmap = BitmapFactory.decodeStream(fis, null, opts);
		        	fis.close();
		        	is.close();
		        }
		        
		        if (bitmap == null) {
		        	throw new NullPointerException("Could not load image " + getUrl() + ".");
		        }
				
				Logger.info("BitmapFetcher", "Bitmap " + getUrl() + " loaded from URI.");
				// May swap bitmap for a smaller resampled copy when that copy still covers the
				// requested size.
				cacheBitmap();
			}
			// Takes the larger per-side ratio so both sides still cover the box, and shrinks only
			// at 0.6 or less; for example, a 600x600 box and a 1600x1200 bitmap give max(0.375,
			// 0.5) = 0.5, so 800x600, while 900x900 (ratio 0.67) is left alone.
			if (requestedWidth > 0 && requestedHeight > 0) {
				int idealWidth = scale(requestedWidth, BitmapData.getDisplayDensity());
				int idealHeight = scale(requestedHeight, BitmapData.getDisplayDensity());
				float widthRatio = ratio(idealWidth, bitmap.getWidth());
				float heightRatio = ratio(idealHeight, bitmap.getHeight());
				float actualScale = Math.max(widthRatio, heightRatio);
				
				if (actualScale <= 0.6) {
					int destWidth = scale(bitmap.getWidth(), actualScale);
					int destHeight = scale(bitmap.getHeight(), actualScale);
					Logger.warn("BitmapFetcher", "Resample " + getUrl() + " " + Math.round(100.0f * actualScale) + "% after loading, " + 
							bitmap.getWidth() + "x" + bitmap.getHeight() +
							"->" + destWidth + "x" + destHeight + " to fit " + idealWidth + "x" + idealHeight + ".");
					bitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
				}
			}
			
        } catch (CancellationException e) {
        	// run() reports the cancel to the observers.
        } catch (Throwable e) {
        	// Logged here and again inside notifyError; run() still follows with onFinished, since
        	// the fetcher is not canceled.
        	notifyError(e);
        	Logger.error("BitmapFetcher", "Exception fetching Bitmap: " + e.toString());
		} finally {
			closeQuietly(bis);
			closeQuietly(is);
		}
        // Runs after either catch, so the temp file is removed after failures as well as
        // successes.
        deleteTempFile();
	}
	
	/**
	 * On a hit, returns true; run() calls finish() after fetch() has scaled it. A cached bitmap
	 * is rejected only when both sides times 1.5 are below the raw requested size, which is not
	 * density scaled. Example: requested 300x300 rejects 190x190 (285 < 300) but accepts 200x190.
	 */
	public boolean loadFromCache() throws Throwable {
		boolean result = false;
		BitmapSource cache = getCache();
		if (cache != null) {
			// A rejected cached bitmap stays in the field until a download replaces it.
			bitmap = cache.loadBitmap(getUrl());
			if (bitmap != null) {
				Logger.debug("BitmapFetcher", "mBitmap width is " + bitmap.getWidth());
				Logger.debug("BitmapFetcher", "mBitmap height is " + bitmap.getHeight());
				if (bitmap.getWidth() * 1.5 < requestedWidth && bitmap.getHeight() * 1.5 < requestedHeight) {
					Logger.warn("BitmapFetcher", "Bitmap " + getUrl() + 
							" cached size is smaller than requested size, ignoring cached version.");
				} else {
					Logger.info("BitmapFetcher", "Bitmap " + getUrl() + " loaded from cache. Size = " + 
							bitmap.getWidth() + "x" + bitmap.getHeight() + ".");
					result = true;
				}
			}
		} 
		return result;
	}
	
	/**
	 * Shrinks only when both sides exceed the cache maximum (times density), using the larger
	 * ratio so both sides stay at or above it; for example, a max of 800x800 turns 2000x1000 into
	 * max(0.4, 0.8) = 0.8, so 1600x800. The URL is the key, and the extension is "jpg" when it
	 * mentions .jpg or .jpeg, otherwise "png". Returns false when there is no cache or no bitmap.
	 */
	public boolean cacheBitmap() throws Throwable {
		boolean result = false;
		
		BitmapSource cache = getCache();
		if (cache != null && bitmap != null) {
			// Covers a download whose bounds were never read.
			if (getOriginalWidth() == 0 || getOriginalHeight() == 0) {
				setOriginalSize(bitmap.getWidth(), bitmap.getHeight());
			}
			int maxWidthCache = scale(getCache().getMaxWidth(), BitmapData.getDisplayDensity());
			int maxHeightCache = scale(getCache().getMaxHeight(), BitmapData.getDisplayDensity());
			Bitmap dataToCache = bitmap;
			
			if (bitmap.getWidth() > maxWidthCache && bitmap.getHeight() > maxHeightCache) {
				float widthRatio = ratio(maxWidthCache, bitmap.getWidth());
				float heightRatio = ratio(maxHeightCache, bitmap.getHeight());
				float actualScale = Math.max(widthRatio, heightRatio);
				int destWidth = scale(bitmap.getWidth(), actualScale);
				int destHeight = scale(bitmap.getHeight(), actualScale);
				Logger.warn("BitmapFetcher", "Resample " + getUrl() + " " + Math.round(100.0f * actualScale) + "% for cache, " + 
						bitmap.getWidth() + "x" + bitmap.getHeight() +
						"->" + destWidth + "x" + destHeight + " to fit " + maxWidthCache + "x" + maxHeightCache + ".");
				dataToCache = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
				// The fetcher keeps the resampled copy only if it still fills the density-scaled
				// requested size; otherwise it keeps the larger original.
				if (destWidth >= scale(requestedWidth, BitmapData.getDisplayDensity()) && 
					destHeight >= scale(requestedHeight, BitmapData.getDisplayDensity())) {
					Logger.warn("BitmapFetcher", "Replacing bitmap " + getUrl() + " with resampled version.");
					bitmap = dataToCache;
				}
			} 
			String ext = "png";
			if (url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg")) {
				ext = "jpg";
			} 
			result = cache.saveBitmap(url, ext, dataToCache);
			if (result) {
				Logger.info("BitmapFetcher", "Bitmap " + getUrl() + " cached. Size = " + 
						dataToCache.getWidth() + "x" + dataToCache.getHeight() + ".");
			}
		}
		return result;
	}
	
	/**
	 * A header value of "1" marks a default image that shouldn't be downloaded; on any exception
	 * the result stays false, so the download goes ahead.
	 */
	public boolean isPlaceholder() {
		boolean result = false;
		Instrumentation.Stopwatch s = Instrumentation.getInstance().newStopwatch("Bitmap placeholder detection").start();
		try {
			result = HttpUtils.checkHeader(url, "X-PV-DEFAULTALBUMART", "1", 1000);
			s.stop();
		} catch (Exception e) {
			Logger.error("BitmapFetcher", "Exception checking " + url + " header for placeholder: " + e + ".");
		}
		
		return result;
	}
	
	public String getUrl() {
		return url;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public int getOriginalWidth() {
		return originalWidth;
	}
	
	public int getOriginalHeight() {
		return originalHeight;
	}
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * Both branches store the value; only the log message differs.
	 */
	public static void setCache(BitmapSource value) {
		if (value != null) {
			Logger.info("BitmapFetcher", "Bitmap cache " + value.hashCode() + " set.");
			cache = value;
		} else {
			Logger.warn("BitmapFetcher", "Bitmap cache set to null!");
			cache = null;
		}
	}
	
	public static BitmapSource getCache() {
		if (cache == null) {
			Logger.warn("BitmapFetcher", "Bitmap cache is null!");
		}
		return cache;
	}
	
	private static float ratio(int n, int d) {
		// Float division, so ratio(1, 3) is about 0.333 rather than 0.
		return (float)n / d;
	}
	
	private static int scale(int base, float factor) {
		// Truncates toward zero: 4000 * 0.333 gives 1333.
		return (int) (base * factor);
	}
	
	private String getTempFilePath() {
		// One file per fetcher instance, so concurrent fetchers with different hash codes don't
		// share a temp file.
		return cacheDir + hashCode();
	}
	
	private void writeToTempFile(InputStream is) throws IOException {
		String tmp = getTempFilePath();
		OutputStream output = null;
	    try {
	        byte data[] = new byte[4096];
	        int count;
	        output = new FileOutputStream(tmp);
	        // Copies in 4096-byte chunks until read returns 0 or -1, polling cancellation after
	        // each chunk.
	        while ((count = is.read(data)) > 0) {
	        	output.write(data, 0, count);
	            if (isCanceled()) {
	            	throw new CancellationException("Bitmap fetching canceled.");
	            }
	        }
	        output.close();
	    } catch (IOException e) {
	    	try {
	    		output.close();
	    	} catch (Exception e2) {
	    		// Silent
	    	}
	        // Rethrown after closing, so callers see the original IOException.
	        throw e;
	    }
	}
	
	private static void closeQuietly(InputStream s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// Silent
			}
		}
	}
	
	/**
	 * Failures here are only logged, so cleanup never changes the fetch outcome.
	 */
	private void deleteTempFile() {
		try {
			File tf = new File(getTempFilePath());
			if (tf.exists()) {
				tf.delete();
			}
		} catch (Throwable e) {
			Logger.error("BitmapFetcher", "Error deleting temp file " + getTempFilePath() + ": " + e);
		}
	}
	
	private void setOriginalSize(int width, int height) {
		Logger.verbose("BitmapFetcher", "Image " + getUrl() + " original version size set to " + width + "x" + height + ".");
		originalWidth = width;
		originalHeight = height;
	}

}
