/*
 * Keeps an index-addressed cache of ImageCache2 records for a list-like collection and loads
 * missing entries lazily through three fetcher queues: command fetchers, data fetchers and bitmap
 * fetchers. Readers such as getItem, getProperty and getBitmap either return what is cached or
 * queue a fetcher, and the fetchers report back through onFinished, onCanceled and onError, which
 * update size, notify CacheObserver listeners and start the next fetchers. Each index is in one of
 * three states in the items map: no key means never requested, a null value means pending or
 * failed, and a non-null value means loaded. Structural changes such as add, remove, resize and
 * setSize run as Runnables through post2/post3 on the main looper thread. While a resize is
 * pending, updatePending stops new fetchers from being queued or started. Two most-recently-used
 * index lists, together with the priority range, decide which items and bitmap entries are dropped
 * when limits are exceeded.
 */
package com.pv.metadata.cache;

import android.app.ActivityManager;
import android.database.Observable;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.pv.metadata.bitmap.BitmapVersion;
import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.fetcher.BitmapFetcher;
import com.pv.metadata.fetcher.Fetcher;
import com.pv.metadata.fetcher.IndexedFetcher;
import com.pv.utils.Logger;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * Acts as the observer of every fetcher it queues, and as an Observable that fans each state
 * change out to the registered CacheObserver instances.
 */
public class MetadataCache extends Observable<MetadataCache.CacheObserver> implements Fetcher.FetcherObserver {
	
	/**
	 * Apart from onReady and onError, the notify methods deliver callbacks only once the cache is
	 * ready, so listeners see no item or size events before onReady.
	 */
	public static interface CacheObserver {
		public void onReady(MetadataCache cache);
		public void onBitmapLoaded(MetadataCache cache, int index);
		public void onItemsAdded(MetadataCache cache, int index, int count);
		public void onItemRemoved(MetadataCache cache, int index, ImageCache2 metadata);
		public void onError(MetadataCache cache, Throwable error);
		public void onCleared(MetadataCache cache);
		public void onItemsChanged(MetadataCache cache, int start, int count);
		public void onSizeChanged(MetadataCache cache, int oldSize, int newSize);
	}
	
	/**
	 * Runnables waiting to run on the main looper thread. They are drained in insertion order by
	 * the Handler task that post2 schedules.
	 */
	private LinkedList<Runnable> pendingRunnables = new LinkedList<Runnable>();
	
	// The cache stores objects representing the metadata for items in the collection that it represents.
	// A metadata object is null if it is not yet loaded or failed to load.
	private HashMap<Integer, ImageCache2> items = new HashMap<>();

	private static ActivityManager activityManager = null;
	
	// Property used to reject duplicate items.
	private String uniqueKey;
	
	/**
	 * Maximum number of consecutive indices that computeRange asks one data fetcher to load.
	 */
	private int windowSize = 10;

	// The MetadataCache maintains a queue of Fetchers
	private LinkedList<Fetcher> fetcherQueue = new LinkedList<Fetcher>();
	/**
	 * Command fetchers are started one at a time. activeCommandFetchers counts the started ones
	 * that are still queued.
	 */
	private int maxCommandFetchers = 1;
	private int activeCommandFetchers = 0;
	
	// The MetadataCache maintains a queue of IndexedFetchers
	private LinkedList<IndexedFetcher> dataQueue = new LinkedList<IndexedFetcher>();
	private int maxDataFetchers = 1;
	private int activeDataFetchers = 0;
	
	// The MetadataCache maintains a queue of BitmapFetchers
	private LinkedList<BitmapFetcher> bitmapQueue = new LinkedList<BitmapFetcher>();
	private int maxBitmapFetchers = 1;
	private int activeBitmapFetchers = 0;
	/**
	 * Upper bound on the number of touched item entries that purgeItems keeps. The default,
	 * Integer.MAX_VALUE, means purgeItems never drops anything.
	 */
	private int maxCacheSize = Integer.MAX_VALUE;
	
	// This caps the amount of heap allocated to bitmaps.
	private long purgeThreshold = 0;

	// Set when the MetadataCache gets a request to clear or reset. This
	// blocks the startup of any new Fetchers until the change has been applied.
	private boolean updatePending = false;
	/**
	 * Most-recently-used order of indices read through getItem or getProperty. The head is the
	 * newest, and purgeItems drops entries starting from the tail.
	 */
	private LinkedList<Integer> recentIndices = new LinkedList<Integer>();
	/**
	 * Most-recently-used order of indices whose bitmaps or drawables were requested. purgeBitmaps
	 * walks it starting from the tail.
	 */
	private LinkedList<Integer> recentBitmapIndices = new LinkedList<Integer>();
	
	/**
	 * Logical item count. It can be larger than items.size(), because unloaded indices have no
	 * key.
	 */
	private int size = 0;
	private String name = null;
	/**
	 * Set only by notifyReady or setReady. While false, most notify methods send nothing.
	 */
	private boolean ready = false;

	/**
	 * When set, addItem inserts each new item before the first stored entry that compares greater
	 * than it, instead of appending it.
	 */
	private Comparator<ImageCache2> comparator;
	/**
	 * Every filter must accept an item before addItem will store it.
	 */
	private LinkedList<ItemFilter> filters = new LinkedList<ItemFilter>();
	
	public MetadataCache() {
		initPurgeThreshold();
	}
	
	public void release() throws Exception {
		clear();
		unregisterAll();
	}
	
	public void clear() {
		resize(0);
	}

	/**
	 * Running fetchers are cancelled at once, but the change to the map and size is deferred to
	 * the main thread. Examples: with size 5, resize(0) notifies onSizeChanged(5, 0), and
	 * resize(5) empties the map and notifies onCleared.
	 */
	public void resize(final int newSize) {
		
		// Cancelling without force empties all three queues and resets the active counters before
		// the posted change runs.
		cancelAll(false);
		// An already empty cache asked to stay empty needs no posted work, so the pending flag is
		// cleared immediately.
		if (size <= 0 && newSize == size) {
			updatePending = false;
		} else {
			// Block dispatching of new fetchers until the cache change has been applied.
			updatePending = true;
			// Posted without the synchronous flag, so if the cache is not ready this may wait
			// until a later post drains the queue.
			post3(new Runnable() {
				@Override
				public void run() {
					// The size is read inside the Runnable, so any earlier queued changes are
					// already reflected by the time it runs.
					int oldSize = size;
					if (size > 0) {
						Logger.verbose("MetadataCache", "Runnable " + hashCode() + " clearing cache " + MetadataCache.this.hashCode() + ".");
						purgeAllBitmaps();
						items.clear();
						recentIndices.clear();
					}
					if (newSize != oldSize) {
						Logger.info("MetadataCache", "Runnable " + hashCode() + " changing cache " + MetadataCache.this.hashCode() + " size from " + oldSize + " to " + newSize + ".");
						size = newSize;
					}
		
					// At this point, it is safe to continue dispatching fetchers now
					// that changes have been made to the cache structure.
					updatePending = false;

					// A size change takes precedence over the cleared event, so observers get
					// exactly one of the two, or neither when the size was 0 and stays 0.
					if (newSize != oldSize) {
						notifySizeChanged(oldSize, newSize);
					} else if (oldSize > 0) {
						notifyCleared();
					}
				}
			});
		}
	}
	
	public int getSize() {
		return size;
	}
	
	/**
	 * Lowering the limit takes effect at once, because purgeItems runs immediately.
	 */
	public void setMaxCacheSize(int size) {
		maxCacheSize = size;
		Logger.verbose("MetadataCache", "Maximum cache size set to " + size + ".");
		purgeItems();
	}

	public int getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public boolean isReady() {
		return ready;
	}
	
	/**
	 * Gives a loaded item its hashCode as an id and falls back to the index for pending, failed or
	 * absent entries, so an id can change when an item finishes loading.
	 */
	public long getItemId(int index) {
		if (items.containsKey(index)) {
			ImageCache2 item = items.get(index);
			if (item != null) {
				return item.hashCode();
			} else {
				return index;
			}
		} else {
			return index;
		}
	}

	/**
	 * Returns null while the index is unrequested, pending or failed. On the first call for an
	 * unrequested index it also queues a data fetcher covering up to windowSize neighbours.
	 */
	public String getProperty(int index, String key) {
		
		String value = null;

		// The span is non-null only when the index has no key at all, meaning it was never
		// requested.
		IndexedFetcher.Span span = computeRange(index, windowSize);
		// A null span means the index is already loaded, loading or failed.
		if (span != null) {
			// We don't have data for the index
			if (dataLoadEnabled) {
				IndexedFetcher fetcher = createDataFetcher(span);
				if (fetcher != null) {
					addFetcher(fetcher);
				}
			}
		} else {
			// isFailed is also true while a data fetcher is pending, because addFetcher marks the
			// span's indices with null values.
			if (isFailed(index)) {
				// Failed or still loading; nothing to return.
			} else if (items.containsKey(index)) {
				touchItem(index);
				try {
					value = items.get(index).getString(key);
				} catch (Exception ex) {
					// If the cast to a String failed, nullify the return value.
					Logger.error("MetadataCache", "geItemProperty() failed");
					value = null;
				}
			}
		}

		return value;
	}

	/**
	 * Returns whatever bitmap the item already holds, which may be null, and additionally queues a
	 * BitmapFetcher when the item reports that one can be fetched for this key and size.
	 */
	public Bitmap getBitmap(int index, String bitmapKey, int width, int height) {

		Bitmap bitmap = null;	
		try {
			if (items.containsKey(index)) {
				// The index is moved to the front of the bitmap MRU list even when its item is
				// still a null placeholder.
				touchBitmap(index);
				final ImageCache2 item = items.get(index);
				if (item != null) {
					bitmap = items.get(index).getBitmap(bitmapKey, width, height);
					if (bitmapLoadEnabled) {
						if (item.canFetchBitmap(bitmapKey, width, height)) {
							BitmapFetcher fetcher = item.createBitmapFetcher(bitmapKey, width, height);
							addFetcher(fetcher);
						}
					}
				}
			}
		} catch (Exception ex) {
			Logger.error("MetadataCache", "Error retrieving bitmap: " + ex + ".");
		} catch (OutOfMemoryError e) {
			Logger.error("MetadataCache", "Out of memory retrieving bitmap. Purged bitmaps, " +
					purgeAllBitmaps() + " bytes recovered.");
		}
		return bitmap;
	}
	
	/**
	 * Same flow as getBitmap, but reads a Drawable from the item.
	 */
	public Drawable getDrawable(int index, String drawableKey, int width, int height) {

		Drawable drawable = null;	
		try {
			if (items.containsKey(index)) {
				touchBitmap(index);
				final ImageCache2 item = items.get(index);
				if (item != null) {
					drawable = items.get(index).getDrawable(drawableKey, width, height);
					if (bitmapLoadEnabled) {
						if (item.canFetchBitmap(drawableKey, width, height)) {
							BitmapFetcher fetcher = item.createBitmapFetcher(drawableKey, width, height);
							addFetcher(fetcher);
						}
					}
				}
			}
		} catch (Exception ex) {
			Logger.error("MetadataCache", "Error retrieving drawable: " + ex + ".");
		} catch (OutOfMemoryError e) {
			Logger.error("MetadataCache", "Out of memory retrieving drawable. Purged bitmaps, " +
					purgeAllBitmaps() + " bytes recovered.");
		}
		return drawable;
	}

	/**
	 * Behaves like getProperty but returns the whole record. The result is null for unrequested,
	 * pending and failed indices, and only the first of these states triggers a fetch.
	 */
	public ImageCache2 getItem(int index) {
		
		ImageCache2 metadata = null;

		IndexedFetcher.Span span = computeRange(index, windowSize);
		if (span != null) {
			// We don't have data for the index
			if (dataLoadEnabled) {
				IndexedFetcher fetcher = createDataFetcher(span);
				if (fetcher != null) {
					addFetcher(fetcher);
				}
			}
		} else {
			if (!isFailed(index)) {
				touchItem(index);
				metadata = items.get(index);
			}
		}

		return metadata;
	}
	
	public int findIndex(String propertyName, String id) {
		return findIndex(propertyName, id, 0);
	}
	
	/**
	 * Linear scan from startAt to size - 1 that skips indices without a loaded item. Returns -1
	 * when nothing matches or when startAt is already at or beyond size.
	 */
	public int findIndex(String propertyName, String id, int startAt) {
		int i;
		for (i = startAt; i < getSize(); i++) {
			ImageCache2 item = items.get(i);
			if (item != null) {
				String propertyValue = item.getString(propertyName);
				if (propertyValue != null && propertyValue.equals(id)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * True only for a key that maps to a non-null record.
	 */
	public boolean isLoaded(int index) {
		return items.containsKey(index) && items.get(index) != null;
	}
	
	/**
	 * Also true for indices that are still being loaded, because pending indices map to null as
	 * well.
	 */
	public boolean isFailed(int index) {
		return items.containsKey(index) && items.get(index) == null;
	}
	
	/**
	 * Window of indices currently considered visible. Fetchers outside it are cancelled, and
	 * purging never drops entries inside it.
	 */
	private IndexedFetcher.Span priorityRange = new IndexedFetcher.Span();

	
	/**
	 * maxBitmapFetchers follows the visible length. For example, setRange(20, 6) allows six
	 * concurrent bitmap fetchers, and a range of 0 or less still allows one.
	 */
	public void setRange(int pos, int range) {
		priorityRange.set(pos, range);

		// Allow as many bitmap fetchers as there are items in the visible range.
		if (range > 0) {
			maxBitmapFetchers = range;
		} else {
			maxBitmapFetchers = 1;
		}
	}

	/**
	 * The length of the priority range doubles as the margin. For example, with range 20-29 a
	 * pending fetcher may sit within about ten indices of it and still be kept.
	 */
	protected void reprioritize() {
		
		if (!priorityRange.isValid()) {
			// If the viewport hasn't initialized, abort until it does.
			return;
		}
		
		final int pageMargin = priorityRange.getLength();

		// Move pending DataFetchers whose span overlaps the priority range to the
		// front of the queue; cancel those outside of it.
		if (dataQueue.size() > 0) {
			synchronized (dataQueue) {
				int skip = 0;
				// The loop walks backwards, so that moving an element to the head does not shift
				// the indices that are still to be visited.
				for (int i = dataQueue.size() - 1; i >= skip; --i) {
					IndexedFetcher fetcher = dataQueue.get(i);
					if (fetcher.getSpan().overlaps(priorityRange, pageMargin) && !fetcher.isStarted()) {
						Logger.info("MetadataCache", "Moving DataFetcher " + fetcher.hashCode() + ": range " + fetcher.getSpan().getStart() + "-" + fetcher.getSpan().getEnd() + " to front of queue.");
						// Only fetchers that have not started are moved. A started fetcher that
						// still overlaps the range is left where it is.
						dataQueue.addFirst(dataQueue.remove(i));
						if (i > ++skip) {
							i++;
						}
					} else if (!fetcher.getSpan().overlaps(priorityRange, pageMargin)) {
						if (!fetcher.isCanceled()) {
							Logger.warn("MetadataCache", "Canceling DataFetcher " + fetcher.hashCode() +
									": range " + fetcher.getSpan().getStart() + "-" + fetcher.getSpan().getEnd() +
									" outside priority range " + priorityRange.getStart() + "-" + priorityRange.getEnd() + ".");
							// Fetchers are cancelled here but left in the queue, and their removal
							// from the queue is left to the onCanceled callback.
							fetcher.cancel();
						}
					}
				}
			}
		}
		
		// We scan the bitmap queue to find any incomplete fetches that are
		// outside the current visible range, with some margin as determined
		// by pageMargin.
		if (bitmapQueue.size() > 0) {
			synchronized (bitmapQueue) {
				for (int i = bitmapQueue.size() - 1; i >= 0; --i) {
					final BitmapFetcher fetcher = bitmapQueue.get(i);
					// Bitmap fetchers are judged by their single index rather than a span.
					if (!priorityRange.containsWithMargin(fetcher.getIndex(), pageMargin)) {
						// This fetch request is out of the current range - we should cancel it.
						Logger.warn("MetadataCache", "Canceling BitmapFetcher " + fetcher.hashCode() +
								": index " + fetcher.getIndex() + " outside priority range " +
								priorityRange.getStart() + "-" + priorityRange.getEnd() + ".");
						fetcher.cancel();
					}
				}
			}
		}
	}

	/**
	 * Enabling reruns prioritisation and dispatch, then tells observers that the visible range
	 * changed so they request bitmaps again. Disabling force-cancels every queued bitmap fetcher.
	 */
	public void setBitmapLoadEnabled(boolean enabled) {
		if (enabled != bitmapLoadEnabled) {
			if (enabled) {
				Logger.verbose("MetadataCache", "Bitmap load enabled.");
			} else {
				Logger.verbose("MetadataCache", "Bitmap load disabled.");
			}
			bitmapLoadEnabled = enabled;
			if (bitmapLoadEnabled) {
				reprioritize();
				dispatchFetchers();
				notifyItemsChanged(priorityRange.getStart(), priorityRange.getLength());
			} else {
				cancelBitmapFetchers(true);
			}
		}
	}

	/**
	 * Mirror of setBitmapLoadEnabled for the data queue.
	 */
	public void setDataLoadEnabled(boolean enabled) {
		if (enabled != dataLoadEnabled) {
			if (enabled) {
				Logger.verbose("MetadataCache", "Data load enabled.");
			} else {
				Logger.verbose("MetadataCache", "Data load disabled.");
			}
			dataLoadEnabled = enabled;
			if (dataLoadEnabled) {
				reprioritize();
				dispatchFetchers();
				notifyItemsChanged(priorityRange.getStart(), priorityRange.getLength());
			} else {
				cancelDataFetchers(true);
			}
		}
	}
	
	/**
	 * Returns null, so getItem and getProperty queue nothing until a subclass supplies a fetcher
	 * for the given span.
	 */
	protected IndexedFetcher createDataFetcher(IndexedFetcher.Span timedRange) {
		return null;
	}

	/**
	 * The cache reports not ready until the posted clear has run and signalReady has fired
	 * onReady.
	 */
	public void reset() {
		setReady(false);
		this.post2(new Runnable() {
			@Override
			public void run() {
				clear();
				signalReady();
			}
		}, true);
	}

	/**
	 * Stores the records at indices 0..n-1 in iteration order, gives each record its index as its
	 * version, and then sets the size to n.
	 */
	public void initializeItems(final Collection<ImageCache2> items) {
		setReady(false);
		this.post2(new Runnable() {
			@Override
			public void run() {
				Logger.verbose("MetadataCache", "Runnable " + hashCode() + " initializing cache " + MetadataCache.this.hashCode() + " from Collection.");
				int i = 0;
				for (ImageCache2 item : items) {
					// Each record's version is kept equal to its index, and every method that
					// moves records updates it.
					item.setVersion(i);
					getItems().put(i, item);
					i++;
				}
				setSize(i);
				signalReady();
			}
		}, true);
	}

	/**
	 * Replaces or inserts the record at index and grows size when needed. For example, with size
	 * 3, putItem(7, ...) makes the size 8 and leaves indices 3 to 6 absent.
	 */
	public void putItem(final int index, final ImageCache2 item, final boolean notify) {
		this.post3(new Runnable() {
			@Override
			public void run() {
				Logger.verbose("MetadataCache", "Runnable " + hashCode() + " setting item data at cache " + MetadataCache.this.hashCode() + ", index " + index + ".");

				int oldSize = size;
				item.setVersion(index);
				items.put(index, item);
				if (index >= size) {
					size = index + 1;
					notifySizeChanged(oldSize, size);
				}
				if (notify) {
					notifyItemsChanged(index, 1);
				}
			}
		});
	}
	
	public void setComparator(MetadataComparator comparator) {
		this.comparator = comparator;
	}

	/**
	 * Returns true when the item passed the filters and duplicate check at call time and its
	 * insertion was posted. The insertion itself can still be skipped when the Runnable runs.
	 */
	public boolean addItem(final ImageCache2 item) {

		// Null items are rejected before any filter runs.
		if (item == null) {
			Logger.warn("MetadataCache", "Can't add a null item to the cache.");
			return false;
			
		} else if (canAddItem(item)) {

			final Runnable r = new Runnable() {
				@Override
				public void run() {
					// A second check is needed because another queued addItem may have stored a
					// duplicate in the meantime.
					if (canAddItem(item)) { // The item may have been added while this thread was waiting to start.
						int index = getSize();

						// The scan stops at the first loaded entry that sorts after the new item,
						// and that entry's key becomes the insertion index.
						if (comparator != null) {
							synchronized(items) {
								for (Map.Entry<Integer, ImageCache2> entry : items.entrySet()) {
									if (entry.getValue() == null) {
										continue;												
									} else if (comparator.compare(item, entry.getValue()) < 0) {
										index = entry.getKey();
										Logger.verbose("MetadataCache", "Runnable " + hashCode() + " inserting item into cache " + MetadataCache.this.hashCode() + " at index " + index + ".");
										// We need to slot this into the array
										for (int i = size; i > index; --i) {
											if (items.containsKey(i - 1)) {
												ImageCache2 rem  = items.get(i - 1);
												if (rem != null) {
													rem.setVersion(i);
													items.put(i, rem);
												}
											}
										}
										break;
									}
								}
							}
						} else {
							Logger.verbose("MetadataCache", "Runnable " + hashCode() + " adding item to cache " + MetadataCache.this.hashCode() + ".");
						}

						item.setVersion(index);
						synchronized(items) {
							items.put(index, item);
							// Size and map change together under the items lock, so the size
							// always grows by exactly one per stored item.
							size++;							
						}
						notifyItemsAdded(index, 1);
					}
				}
			};
			
			// While the cache is not ready, the add is posted with the synchronous flag, which
			// forces a drain to be scheduled instead of waiting for a later post.
			post2(r, !isReady());
			return true;
			
		} else {
			Logger.info("MetadataCache", "Metadata record filtered from addItem(), ignored.");
		}
		return false;
	}
	
	/**
	 * With uniqueKey set, an item whose value for that key already appears in a loaded entry is
	 * rejected. Then every filter must match.
	 */
	public boolean canAddItem(ImageCache2 item) {
		if (uniqueKey != null) {
			String id = item.getString(uniqueKey);
			// An item that lacks the unique key, or has a null value for it, skips the duplicate
			// check.
			if (id != null && findIndex(uniqueKey, id) >= 0) {
				Logger.info("MetadataCache", "Duplicate proeprty key found, canAddItem() returning false. key=" + uniqueKey + ", value=" + id + ".");
				return false;
			}
		}
		for (ItemFilter filter : filters) {
			if (!filter.matches(item)) {
				return false;
			}
		}
		return true;
	}
	
	public void addFilter(ItemFilter filter) {
		filters.add(filter);
	}

	/**
	 * Removing an index that has no key does nothing. Otherwise the entries after it shift down
	 * and size drops by one.
	 */
	public void removeItem(final int index) {
		this.post3(new Runnable() {
			@Override
			public void run() {
				Logger.verbose("MetadataCache", "Runnable " + hashCode() + " deleting item in cache " + MetadataCache.this.hashCode() + ", index " + index + ".");

				if (items.containsKey(index)) {
					ImageCache2 item = items.remove(index);
					// Each later key moves to key - 1 and its old key is deleted, so gaps of
					// absent indices shift down along with the records.
					for (int i = index + 1; i < size; i++) {
						if (items.containsKey(i)) {
							ImageCache2 next = items.get(i);
							items.put(i - 1, next);
							
							// Version must change when the index changes
							if (next != null) {
								next.setVersion(i - 1);
							}
							items.remove(i);
						}
					}
					// Observers are told about the size change before the removal, and both
					// callbacks are sent only while the cache is ready.
					size--;
					notifySizeChanged(size + 1, size);
					notifyItemRemoved(index, item);
				}
			}
		});
	}

	/**
	 * If no priority range has been set yet, the first size change also seeds one at index 0. For
	 * example, with windowSize 10 and newSize 4, the range becomes 0 to 3 and four bitmap fetchers
	 * are allowed.
	 */
	public void setSize(final int newSize) {
		this.post3(new Runnable() {
			@Override
			public void run() {
				Logger.verbose("MetadataCache", "Runnable " + hashCode() + " setting cache " + MetadataCache.this.hashCode() + " size to " + newSize + ".");
				
				// If we have not set a render range for this cache yet, default it
				// to the window size.
				if (newSize != size) {
					if (!priorityRange.isValid()) {
						setRange(0, Math.min(getWindowSize(), newSize));
					}
					int oldSize = size;
					size = newSize;
					notifySizeChanged(oldSize, size);
				}				
			}
		});
	}
	
	/**
	 * Posts notifyReady, which fires onReady only if the cache is not ready yet and either its
	 * size is unknown or greater than 0.
	 */
	public void signalReady() {
		this.post2(new Runnable() {
			@Override
			public void run() {
				Logger.verbose("MetadataCache", "Runnable " + hashCode() + " notifying cache " + MetadataCache.this.hashCode() + " ready.");
				notifyReady();
			}
		}, true);
	}
	
	protected void setReady(boolean ready) {
		this.ready = ready;
	}
	
	/**
	 * The name is updated through the same queue as structural changes, so it is ordered after any
	 * of them that are already pending.
	 */
	public void setName(final String name) {
		this.post3(new Runnable() {
			@Override
			public void run() {
				Logger.verbose("MetadataCache", "Runnable " + hashCode() + " setting cache " + MetadataCache.this.hashCode() + " name to \"" + name + "\".");
				MetadataCache.this.name = name;
			}
		});
	}
	
	/**
	 * Routes a fetcher to the queue for its type, with BitmapFetcher checked before
	 * IndexedFetcher, and then tries to start queued work.
	 */
	public void addFetcher(Fetcher fetcher) {
		// While a resize is pending, the fetcher is dropped without being observed or started, and
		// the caller is not told.
		if (!updatePending) {
			fetcher.addObserver(this);
			// This check must come before the IndexedFetcher branch, so that a BitmapFetcher
			// always goes to the bitmap queue.
			if (fetcher instanceof BitmapFetcher) {
				synchronized(bitmapQueue) {
					BitmapFetcher bitmapFetcher = (BitmapFetcher)fetcher;
					bitmapQueue.add(bitmapFetcher);								
					Logger.verbose("MetadataCache", "BitmapFetcher " + fetcher.hashCode() + " queued for cache " + hashCode() + " index " + bitmapFetcher.getIndex() + ".");
				}
			} else if (fetcher instanceof IndexedFetcher) {
				synchronized(dataQueue) {
					IndexedFetcher dataFetcher = (IndexedFetcher)fetcher;
					// Mark the fetcher's indices as pending.
					if (dataFetcher.getSpan().getStart() < size) {
						// Marking the whole span as null placeholders stops computeRange from
						// requesting the same indices again while this fetcher is queued.
						for (int i = dataFetcher.getSpan().getStart(); i <= dataFetcher.getSpan().getEnd(); i++) {
							items.put(i, null);
						}						
					}
					dataQueue.add(dataFetcher);
					Logger.verbose("MetadataCache", "DataFetcher " + fetcher.hashCode() + " queued for cache " + hashCode() + ", indices " + dataFetcher.getSpan().getStart() + "-" + dataFetcher.getSpan().getEnd() + ".");
				}
			} else {
				synchronized(fetcherQueue) {
					fetcherQueue.add(fetcher);
					Logger.verbose("MetadataCache", "Fetcher " + fetcher.hashCode() + " queued for cache " + hashCode() + ".");
				}
			}
			Logger.verbose("MetadataCache", "Cache " + hashCode() +
					" fetcher queues: commands=" + fetcherQueue.size() +
					", data=" + dataQueue.size() +
					", bitmaps=" + bitmapQueue.size() + ".");
			Logger.verbose("MetadataCache", "Cache " + hashCode() +
					" active fetchers: commands=" + activeCommandFetchers +
					", data=" + activeDataFetchers +
					", bitmaps=" + activeBitmapFetchers + ".");
			// A new fetcher starts immediately only if the dispatch order and concurrency limits
			// allow it.
			dispatchFetchers();
		}
	}
	
	/**
	 * Returns whether the fetcher was still queued. The active counter is guarded at zero because
	 * the cancel methods reset it while started fetchers may still report back.
	 */
	private boolean removeFetcher(Fetcher fetcher) {
		boolean removed = false;
		if (fetcher != null) {
			if (fetcher instanceof IndexedFetcher) {
				synchronized (dataQueue) {
					removed = dataQueue.remove(fetcher);
					if (fetcher.isStarted() && activeDataFetchers > 0) {
						activeDataFetchers--;
					}
					Logger.info("MetadataCache", "DataFetcher " + fetcher.hashCode() +
							" removed, " + dataQueue.size() + " DataFetchers remaining.");
				}
			} else if (fetcher instanceof BitmapFetcher) {
				synchronized (bitmapQueue) {
					removed = bitmapQueue.remove(fetcher);
					if (fetcher.isStarted() && activeBitmapFetchers > 0) {
						activeBitmapFetchers--;
					}
					Logger.info("MetadataCache", "BitmapFetcher " + fetcher.hashCode() +
							" removed, " + bitmapQueue.size() + " BitmapFetchers remaining.");
				}
			} else {
				synchronized (fetcherQueue) {
					removed = fetcherQueue.remove(fetcher);
					if (fetcher.isStarted() && activeCommandFetchers > 0) {
						activeCommandFetchers--;
					}
					Logger.info("MetadataCache", "Fetcher " + fetcher.hashCode() +
							" removed, " + fetcherQueue.size() + " command Fetchers remaining.");
				}
			}
		}
		
		return removed;
		
	}
	
	/**
	 * Cancels in the same order that dispatchFetchers gives priority: commands, then data, then
	 * bitmaps.
	 */
	public void cancelAll(boolean force) {
		cancelCommands(force);
		cancelDataFetchers(force);
		cancelBitmapFetchers(force);
	}

	protected void cancelCommands(boolean force) {
		synchronized (fetcherQueue) {
			for (Fetcher fetcher : fetcherQueue) {
				Logger.warn("MetadataCache", "Fetcher " + fetcher.hashCode() + " canceling.");
				// Each fetcher is asked to cancel and notify its observers, and afterwards the
				// queue is emptied regardless of the outcome.
				fetcher.cancelAndNotify(force);
			}
			fetcherQueue.clear();
			// The counter is reset to 0 directly, which is why removeFetcher never decrements it
			// below zero.
			activeCommandFetchers = 0;
		}
	}

	protected void cancelDataFetchers(boolean force) {
		synchronized (dataQueue) {
			for (IndexedFetcher fetcher : dataQueue) {
				Logger.warn("MetadataCache", "DataFetcher " + fetcher.hashCode() + " canceling.");
				fetcher.cancelAndNotify(force);
			}
			dataQueue.clear();
			activeDataFetchers = 0;
		}
	}

	protected void cancelBitmapFetchers(boolean force) {
		synchronized (bitmapQueue) {
			for (BitmapFetcher fetcher : bitmapQueue) {
				Logger.warn("MetadataCache", "BitmapFetcher " + fetcher.hashCode() + " canceling.");
				fetcher.cancelAndNotify(force);
			}
			bitmapQueue.clear();
			activeBitmapFetchers = 0;
		}
	}

	/**
	 * A finished data fetcher may report the total item count. Any positive count that differs
	 * from the current size replaces it before the fetched span is announced, and dispatch then
	 * starts the next work.
	 */
	@Override
	public void onFinished(Fetcher fetcher) {
		Logger.info("MetadataCache", "Fetcher " + fetcher.hashCode() + " done.");
		removeFetcher(fetcher);
		if (fetcher instanceof BitmapFetcher) {
			BitmapFetcher bitmapFetcher = (BitmapFetcher)fetcher;
			notifyBitmapLoaded(bitmapFetcher.getIndex());
		} else if (fetcher instanceof IndexedFetcher) {
			IndexedFetcher indexedFetcher = (IndexedFetcher)fetcher;
			int count = indexedFetcher.getCount(); 
			if (count > 0 && count != size) {
				int oldSize = size;
				size = count;
				notifySizeChanged(oldSize, size);
			}
			IndexedFetcher.Span range = indexedFetcher.getSpan();
			if (range != null) {
				notifyItemsChanged(range.getStart(), range.getValue());
			}
		}
		
		dispatchFetchers();
	}
	
	@Override
	public void onCanceled(Fetcher fetcher) {
		Logger.warn("MetadataCache", "Cache " + hashCode() + " received Fetcher " + fetcher.hashCode() + " canceled.");

		removeFetcher(fetcher);
		
		// Clear the pending entries of a canceled IndexedFetcher so that they
		// can be fetched again.
		if (fetcher instanceof IndexedFetcher) {

			IndexedFetcher.Span span = ((IndexedFetcher)fetcher).getSpan();
			// Only indices from start plus getValue() up to the end are released back to the
			// no-key state, so they can be requested again.
			int i = span.getStart() + span.getValue();
			int end = span.getEnd();
			Logger.warn("MetadataCache", "Cache " + hashCode() + " clearing indices " + i + "-" + end + ".");

			for (; i <= end; i++) {
				items.remove(i);
			}
		}
		
		dispatchFetchers();
	}

	/**
	 * Bitmap fetcher errors never reach observers. An out-of-memory error only triggers a
	 * threshold check, and errors from all other fetcher types are forwarded.
	 */
	@Override
	public void onError(Fetcher fetcher, Throwable error) {

		if (fetcher instanceof BitmapFetcher) {
			if (error instanceof OutOfMemoryError) {
				Logger.error("MetadataCache", "BitmapFetcher out of memory error: " + purgeIfNeeded() + " bytes freed purging bitmaps.");
			}
		} else {
			this.notifyError(error);
		}
	}
	
	// Command fetchers run first, one at a time. Data fetchers run only when no
	// command fetcher is active, and bitmap fetchers only when no data fetcher is
	// active, up to maxBitmapFetchers at once.
	
	protected void dispatchFetchers() {
		// While a resize is pending nothing starts. Any queued or still active command fetcher
		// blocks the data and bitmap queues entirely.
		if (updatePending) {
			return;
			
		} else if (fetcherQueue.size() > activeCommandFetchers) {
			synchronized (fetcherQueue) {
				// Entries are scanned from the head, so fetchers that reprioritize moved to the
				// front start first.
				for (int i = 0; i < fetcherQueue.size() && activeCommandFetchers < maxCommandFetchers; i++) {
					final Fetcher fetcher = fetcherQueue.get(i);
					// If we're not started, we will want to be.
					if (!fetcher.isStarted()) {
						Logger.verbose("MetadataCache", "Cache " + hashCode() + " starting Fetcher " + fetcher.hashCode() + ".");
						fetcher.setPriority(10);
						fetcher.start();
						activeCommandFetchers++;
					}
				}
			}
			
		} else if (activeCommandFetchers > 0) {
			return;
		
		} else {
			
			// Now is a good time to sanity-check our range - reprioritize().
			reprioritize();
			
			// Data loading must be enabled for data fetchers to start, and while any data fetcher
			// is active no bitmap fetcher starts.
			if (dataQueue.size() > activeDataFetchers) {
				if (dataLoadEnabled) {
					synchronized (dataQueue) {
						for (int i = 0; i < dataQueue.size() && activeDataFetchers < maxDataFetchers; i++) {
							final IndexedFetcher fetcher = dataQueue.get(i);
							// If we're not started, we will want to be.
							if (!fetcher.isStarted()) {
								Logger.verbose("MetadataCache", "Cache " + hashCode() + " starting DataFetcher " + fetcher.hashCode() +
										", range " + fetcher.getSpan().getStart() + "-" + fetcher.getSpan().getEnd() + ".");
								fetcher.setPriority(dataPriority);
								fetcher.start();
								activeDataFetchers++;
							}
						}						
					}
				}
				
			} else if (activeDataFetchers > 0) {
				return;
			
			} else if (bitmapQueue.size() > activeBitmapFetchers) {
				if (bitmapLoadEnabled) {
					synchronized (bitmapQueue) {
						for (int i = 0; i < bitmapQueue.size() && activeBitmapFetchers < maxBitmapFetchers; i++) {
							final BitmapFetcher fetcher = bitmapQueue.get(i);
							// If we're not started, we will want to be.
							if (!fetcher.isStarted()) {
								Logger.verbose("MetadataCache", "Cache " + hashCode() + " starting BitmapFetcher " + fetcher.hashCode() +
										", index " + fetcher.getIndex() + ".");
								fetcher.setPriority(bitmapPriority);
								fetcher.start();
								activeBitmapFetchers++;
							}
						}						
					}
				}
			}
		}
	}
	
	/**
	 * notifyReady runs first, so the first change that makes the cache ready also delivers onReady
	 * before onItemsChanged.
	 */
	protected void notifyItemsChanged(int start, int range) {
		notifyReady();
		if (isReady()) {
			Logger.verbose("MetadataCache", "Notifying " + range + " items updated at index " + start + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				CacheObserver observer = mObservers.get(i);
				if (observer != null) {
					observer.onItemsChanged(this, start, range);
				}
			}
			// After items have changed, check to see if the cache can be pared down.
			purgeItems();
		}
	}
	
	/**
	 * Once the listeners have been notified, purgeIfNeeded checks the bitmap byte total against
	 * purgeThreshold.
	 */
	protected void notifyBitmapLoaded(int index) {
		if (isReady()) {
			Logger.verbose("MetadataCache", "Notifying bitmap loaded at index " + index + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				CacheObserver observer = mObservers.get(i);
				if (observer != null) {
					observer.onBitmapLoaded(this, index);
				}
			}
			// Instead of directly purging, we check the total capacity of bitmaps
			// created so far against purgeThreshold. If purgeTreshold is exceeded,
			// we purge based off an estimated number of bytes needed to release.
			purgeIfNeeded();
		}
	}
	
	/**
	 * purgeItems runs after listeners are notified, so it may drop entries that the listeners just
	 * read.
	 */
	protected void notifyItemsAdded(int index, int count) {
		notifyReady();
		if (isReady()) {
			Logger.verbose("MetadataCache", "Notifying " + count + " items added at index " + index + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				CacheObserver observer = mObservers.get(i);
				if (observer != null) {
					observer.onItemsAdded(this, index, count);
				}
			}
			// After we've added items, check to see if the cache can be pared down.
			purgeItems();
		}
	}

	protected void notifyItemRemoved(int index, ImageCache2 metadata) {
		if (isReady()) {
			Logger.verbose("MetadataCache", "Notifying item deleted at index " + index + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				CacheObserver observer = mObservers.get(i);
				if (observer != null) {
					observer.onItemRemoved(this, index, metadata);
				}
			}
		}
	}
	
	protected void notifyCleared() {
		if (isReady()) {
			Logger.verbose("MetadataCache", "Notifying cleared.");
			for (int i = 0; i < mObservers.size(); i++) {
				CacheObserver observer = mObservers.get(i);
				if (observer != null) {
					observer.onCleared(this);
				}
			}
		}
	}

	/**
	 * Sending onReady first ensures that observers see onReady before the first onSizeChanged.
	 */
	protected void notifySizeChanged(int oldSize, int newSize) {
		// Must try and notify ready before any changes in size are passed along to observers
		notifyReady();
		if (isReady()) {
			Logger.verbose("MetadataCache", "Notifying size changed to " + newSize + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				CacheObserver observer = mObservers.get(i);
				if (observer != null) {
					observer.onSizeChanged(this, oldSize, newSize);
				}
			}
		}
	}

	/**
	 * Fires at most once until setReady(false). For example, with sizeKnown true and size 0 the
	 * cache stays not ready, and every notification except onError is held back.
	 */
	protected void notifyReady() {
		if (!ready && (!isSizeKnown() || size > 0)) {
			ready = true;
			Logger.verbose("MetadataCache", "Notifying ready. Initial size=" + size + ".");
			for (int i = 0; i < mObservers.size(); i++) {
				CacheObserver observer = mObservers.get(i);
				if (observer != null) {
					observer.onReady(this);
				}
			}
		}
	}

	/**
	 * Errors are forwarded even while the cache is not ready, unlike the other events.
	 */
	protected void notifyError(Throwable error) {
		Logger.error("MetadataCache", error.toString());
		for (int i = 0; i < mObservers.size(); i++) {
			CacheObserver observer = mObservers.get(i);
			if (observer != null) {
				observer.onError(this, error);
			}
		}
	}

	/**
	 * Both flags start true. Turning either off stops the matching fetchers from being queued by
	 * the getters and from being started.
	 */
	private boolean dataLoadEnabled = true; 
	private boolean bitmapLoadEnabled = true;

	/**
	 * Thread priority given to data fetchers when they start. Bitmap fetchers use bitmapPriority,
	 * and command fetchers always use 10.
	 */
	private int dataPriority = 10;

	private int bitmapPriority = 10;

	/**
	 * Moves the index to the head of recentIndices, or inserts it there. An index already at
	 * position 0 is left unchanged.
	 */
	protected void touchItem(int index) {
		synchronized (recentIndices) {
			int pos = recentIndices.indexOf(index);
			if (pos > 0) {
				recentIndices.addFirst(recentIndices.remove(pos));
			} else if (pos < 0) {
				recentIndices.addFirst(index);
			}
		}
	}
	
	// Drops the least recently used items outside the priority range until
	// the cache is within maxCacheSize.
	protected void purgeItems() {

		// The count is read outside the lock, so the limit is checked against a snapshot that may
		// be slightly out of date.
		int count = recentIndices.size();

		if (count > maxCacheSize) {
			synchronized (recentIndices) {
				Logger.warn("MetadataCache", "Cache is storing " + count + " items. Need to purge down to " + maxCacheSize + ".");

				int removed = 0;
				int itemCount = 0;
				// The iterator is placed just before the last element and advanced past it, so
				// that the following previous() call returns the oldest index first.
				ListIterator<Integer> li = recentIndices.listIterator(count - 1);
				li.next();
				itemCount = items.size();
				// The stop condition uses items.size(), which includes pending placeholders. For
				// example, with maxCacheSize 50 and 60 map entries, at most ten old indices are
				// dropped.
				while (li.hasPrevious() && itemCount - removed > maxCacheSize) {
					Integer idx = li.previous();
					// Indices inside the priority range are skipped, so the cache can stay above
					// maxCacheSize when the visible range alone exceeds it.
					if (priorityRange != null && !priorityRange.contains(idx)) {
						li.remove();
						items.remove(idx);
						removed++;
					}
				}

				Logger.verbose("MetadataCache", String.valueOf(removed) + " items purged.");
			}
		}
	}
	
	/**
	 * Unlike touchItem, an index already at the head is removed and re-added, which leaves the
	 * order unchanged.
	 */
	protected void touchBitmap(int index) {
		synchronized (recentBitmapIndices) {
			int pos = recentBitmapIndices.indexOf(index);
			if (pos >= 0) {
				recentBitmapIndices.addFirst(recentBitmapIndices.remove(pos));
			} else {
				recentBitmapIndices.addFirst(index);
			}
		}
	}
	
	/**
	 * Worked values: with a 64 MB maximum heap a fifth is about 12.8 MB, so the cap of 5 MB
	 * applies, while a 16 MB heap gives a 3.2 MB threshold.
	 */
	private void initPurgeThreshold() {
		// Use a fifth of the heap for bitmaps, capped at 5 MB.
		setPurgeThreshold(Math.min(Runtime.getRuntime().maxMemory() / 5L, 5 * 1024 * 1024));
	}
	
	/**
	 * A threshold of 0 or less disables purgeIfNeeded.
	 */
	public void setPurgeThreshold(long bytes) {
		Logger.verbose("MetadataCache", "Bitmap purge threshold set to " + bytes + ".");
		purgeThreshold = bytes;
	}
	
	/**
	 * Returns the byte total reported by purgeBitmaps, or 0 when the total is still under the
	 * threshold.
	 */
	public long purgeIfNeeded() {
		if (purgeThreshold > 0 && BitmapVersion.getTotalBytesUsedStatic() > purgeThreshold) {
			// Requests the excess plus half the threshold. For example, with a 5 MB threshold and
			// 6 MB used, the request is 2.5 MB + 1 MB = 3.5 MB, aiming to end near half the
			// threshold.
			return purgeBitmaps(purgeThreshold / 2 + BitmapVersion.getTotalBytesUsedStatic() - purgeThreshold);
		}
		return 0;
	}
	
	/**
	 * Walks the bitmap MRU list from the least recently used end and stops once the tallied bytes
	 * reach the request. It returns the tally, which can overshoot or fall short of the request.
	 */
	public long purgeBitmaps(long bytes) {
		long used = 0;
		if (bytes > 0) {
			synchronized (recentBitmapIndices) {
				ListIterator<Integer> li = recentBitmapIndices.listIterator(recentBitmapIndices.size());
				// Indices within one slot of the priority range are skipped, so a small request
				// over a mostly visible list can return less than was asked.
				while (li.hasPrevious() && used < bytes) {
					Integer index = li.previous();
					
					// Don't purge if we're currently in a range
					if (priorityRange == null || !priorityRange.containsWithMargin(index, 1)) {
						// The index leaves the bitmap MRU list whether or not its item is loaded.
						// Only loaded items add to the tally.
						li.remove();
						ImageCache2 item = items.get(index);
						if (item != null) {
							used += item.getTotalBytesUsed();
						}
					}
				}
				Logger.verbose("MetadataCache", "Purge bitmaps: " + bytes + " bytes requested, " + used + " bytes freed.");
			}
		} else {
			Logger.error("MetadataCache", "Purge bitmaps error: no byte count provided.");
		}
		return used;
	}
	
	/**
	 * Sums getTotalBytesUsed over every loaded record and empties the bitmap MRU list. It is also
	 * called from resize just before the items map is cleared.
	 */
	public long purgeAllBitmaps() {
		long used = 0;
		synchronized(items) {
			for (Integer key : items.keySet()) {
				ImageCache2 item = items.get(key);
				if (item != null) {
					used += item.getTotalBytesUsed();
				}
			}
		}
		synchronized (recentBitmapIndices) {
			recentBitmapIndices.clear();
		}
		Logger.verbose("MetadataCache", "Purge all bitmaps: " + used + " bytes freed.");
		return used;
	}
	
	// Returns the span of not yet requested indices around index, limited by
	// windowSize, or null if index is already loaded or pending.
	protected IndexedFetcher.Span computeRange(int index, int windowSize) {

		IndexedFetcher.Span span = null;

		// If items are null or present, they have already loaded or already failed.
		if (!isLoaded(index) && !isFailed(index)) {
			// Only an index with no key starts a span. Both scans stop at the first index that
			// already has a key, whether loaded or pending.
			int lowEnd = index;
			int hiEnd = index;

			// Grows the span upward up to windowSize indices or the end of the cache. For example,
			// with size 100, windowSize 10 and index 50, hiEnd becomes 59.
			for (int i = index + 1; !isLoaded(i) && !isFailed(i) && i - index < windowSize && i < size; i++) {
				hiEnd = i;
			}
			// Grows the span downward only while the whole span stays shorter than windowSize. For
			// index 50 this adds nothing, but for index 95 hiEnd stops at 99 and lowEnd reaches
			// 90.
			for (int i = index - 1; !isLoaded(i) && !isFailed(i) && hiEnd - i < windowSize && i >= 0; i--) {
				lowEnd = i;
			}
			
			// The span is built from its start and its count, hiEnd - lowEnd + 1. In both examples
			// above the count is 10.
			span = new IndexedFetcher.Span(lowEnd, hiEnd - lowEnd + 1);
		}
		
		return span;
	}
	
	/**
	 * Runs r immediately when called on the main looper thread or when there is no main looper.
	 * Otherwise r is queued, and the synchronous flag only forces a drain task to be posted
	 * without blocking the caller.
	 */
	protected void post2(final Runnable r, final boolean synchronous) {
		if (Looper.getMainLooper() == null || Looper.getMainLooper() == Looper.myLooper()) {
			Logger.verbose("MetadataCache", "Executing Runnable " + r.hashCode() + " directly, not on UI thread.");
			r.run();
		} else {
			Logger.verbose("MetadataCache", "Queueing Runnable " + r.hashCode() + " to run on UI thread.");
			synchronized (pendingRunnables) {
				pendingRunnables.add(r);
			}
			// A drain is scheduled only for the first pending Runnable of a ready cache, or when
			// the caller passes synchronous. A non-synchronous post made while the cache is not
			// ready waits for a later drain.
			if ((pendingRunnables.size() == 1 && isReady()) || synchronous) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The whole backlog runs in FIFO order in a single Handler task, while
						// holding the pendingRunnables lock.
						synchronized (pendingRunnables) {
								Iterator<Runnable> it = pendingRunnables.iterator();
								while (it.hasNext()) {
									Runnable r = it.next();
									it.remove();
									Logger.verbose("MetadataCache", "Executing Runnable " + r.hashCode() + " on UI thread.");
									r.run();
								}
						}
					}
				});				
			}
		}
	}

	/**
	 * Shorthand for a non-synchronous post.
	 */
	protected void post3(final Runnable r) {
		post2(r, false);
	}

	/**
	 * Returns the live map rather than a copy, so subclasses that change it bypass the posting and
	 * notifications.
	 */
	protected HashMap<Integer, ImageCache2> getItems() {
		return items;
	}

	/**
	 * A null key turns off the duplicate check in canAddItem.
	 */
	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}
	
	/**
	 * Stored in a static field that is shared by every cache instance.
	 */
	public static void setActivityManager(ActivityManager activityManager) {
		MetadataCache.activityManager = activityManager;
	}

	// When false, the cache reports ready even while its size is still 0.
	private boolean sizeKnown = true;
	protected boolean isSizeKnown() {
		return sizeKnown;
	}
	
	/**
	 * Set this to false for sources whose size arrives later, so that the cache can report ready
	 * while its size is still 0.
	 */
	public void setSizeKnown(boolean sizeKnown) {
		this.sizeKnown = sizeKnown;
	}
	
	/**
	 * A predicate applied by canAddItem. Every registered filter must return true for an item to
	 * be stored.
	 */
	public static interface ItemFilter {
		public boolean matches(ImageCache2 metadata);
	}
	
	/**
	 * Compares one string property of a record against a fixed value, using one of five match
	 * modes.
	 */
	public static class MetadataPropertyFilter implements ItemFilter {
		
		public enum MatchType {
			EQUALS,
			CONTAINS,
			STARTS_WITH,
			ENDS_WITH,
			REGEX,
		}
		
		private String propertyName;
		private String value;
		private MatchType matchType;
		private boolean invert;
		private boolean matchIfMissing;
		
		/**
		 * The value is lower-cased each time an item that has the property is tested, so it must
		 * be non-null whenever any tested record carries that property.
		 */
		public MetadataPropertyFilter(String propertyName, MatchType matchType, String value, boolean invert, boolean matchIfMissing) {
			super();
			this.propertyName = propertyName;
			this.value = value;
			this.matchType = matchType;
			this.invert = invert;
			this.matchIfMissing = matchIfMissing;
		}

		@Override
		public boolean matches(ImageCache2 metadata) {
			// Both the property text and the value are lower-cased, so matching ignores case. For
			// REGEX the pattern itself is lower-cased too. An absent property, or one
			// without a value, returns matchIfMissing.
			if (metadata.hasValue(getPropertyName())) {
				// hasValue can be true while getString still returns null, and that case also ends
				// in the matchIfMissing result.
				String hayStack = metadata.getString(getPropertyName());
				if (hayStack != null) {
					hayStack = hayStack.toLowerCase();
					switch (matchType) {
						case EQUALS:
							return hayStack.equals(getValue().toLowerCase()) ? invert : !invert;
						case CONTAINS:
							return hayStack.contains(getValue().toLowerCase()) ? invert : !invert;
						case STARTS_WITH:
							return hayStack.startsWith(getValue().toLowerCase()) ? invert : !invert;
						case ENDS_WITH:
							return hayStack.endsWith(getValue().toLowerCase()) ? invert : !invert;
						case REGEX:
							return hayStack.matches(getValue().toLowerCase()) ? invert : !invert;
					}
				}
			}
			
			// Also reached when matchType is null for a record that has the property, because no
			// switch case then returns.
			return matchIfMissing;
		}

		public String getPropertyName() {
			return propertyName;
		}
		
		public String getValue() {
			return value;
		}		
	}
}
