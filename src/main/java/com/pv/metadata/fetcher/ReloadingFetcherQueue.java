package com.pv.metadata.fetcher;

import com.pv.metadata.bitmap.BitmapSource;
import com.pv.metadata.bitmap.ImageCache2;

public class ReloadingFetcherQueue extends FetcherQueue {
	
	/**
	 * Returns true only when the fetcher is enqueued. With reload, the fetcher loses its observers
	 * and is attached to the URI's bitmap data. It is then skipped when the source already holds
	 * the bitmap or the check throws, and the bitmap data is told so, so that the version can be
	 * fetched (from the source) later.
	 */
	public boolean reloadFromCache(ImageCache2 cache, String uri, int width, int height, boolean reload) {
		boolean result = false;
		BitmapFetcher bf = cache.createBitmapFetcher(uri, width, height);
		if (bf != null) {
			if (reload) {
				bf.clearObservers();
				bf.addObserver(cache.getBitmapData(uri));
				BitmapSource source = BitmapFetcher.getCache();
				if (source != null) {
					try {
						if (source.hasBitmap(bf.getUrl())) {
							// Don't run fetchers for existing bitmaps.
							cache.getBitmapData(uri).onCanceled(bf);
							return result;
						}
					} catch (Throwable t) {
						cache.getBitmapData(uri).onCanceled(bf);
						return result;
					}
				}	
			}
			enqueue(bf);
			result = true;
		}
		return result;
	}

	
}
