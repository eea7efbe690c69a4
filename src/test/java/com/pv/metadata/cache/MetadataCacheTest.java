/*
 * Tests MetadataCursor ordering and three MetadataCache rules: item versions after a removal, how
 * fetchers are canceled or kept depending on the set range, and property filters. item() builds an
 * ImageCache2 carrying only a title.
 */
package com.pv.metadata.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache.MetadataPropertyFilter;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.fetcher.IndexedFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataCacheTest {

	private static ImageCache2 item(String title) {
		ImageCache2 item = new ImageCache2();
		item.setValue("title", title);
		return item;
	}

	@Test
	public void cursorGivesItemsInComparatorOrder() throws Exception {
		MetadataCursor cursor = new MetadataCursor(new String[] { "title" });
		// "+" sorts by title ascending; the expected alpha, beta, Gamma shows the comparison
		// ignores case.
		cursor.setComparator(new MetadataComparator("title", "+"));
		cursor.refresh();
		for (String title : new String[] { "beta", "Gamma", "alpha" }) {
			assertTrue(cursor.addItem(item(title)));
		}
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(cursor.getColumnIndex("title")));
		}
		assertEquals(Arrays.asList("alpha", "beta", "Gamma"), rows);
	}

	@Test
	public void removedItemsFollowersTakeTheirNewIndexAsVersion() {
		MetadataCache cache = new MetadataCache();
		ImageCache2 a = item("a"), b = item("b"), c = item("c");
		cache.initializeItems(Arrays.asList(a, b, c));
		// Removing index 0 shifts b to 0 and c to 1, and each takes its new index as its version.
		cache.removeItem(0);
		assertSame(b, cache.getItem(0));
		assertEquals(0, b.getVersion());
		assertEquals(1, c.getVersion());
	}

	@Test
	public void queuedDataFetcherOutsideTheTopRangeIsCanceled() {
		MetadataCache cache = new MetadataCache();
		// Loading is disabled so the added fetcher waits in the queue instead of starting.
		cache.setDataLoadEnabled(false);
		IndexedFetcher far = new IndexedFetcher(new IndexedFetcher.Span(50, 10)) {
			@Override
			public int fetchSpan(Span span) {
				return 0;
			}
		};
		cache.addFetcher(far);
		// Span(50, 10) lies wholly past the range set by setRange(0, 10).
		cache.setRange(0, 10);
		// Re-enabling loading cancels the queued out-of-range fetcher instead of starting it.
		cache.setDataLoadEnabled(true);
		assertTrue(far.isCanceled());
	}

	@Test
	public void startedDataFetcherInsideTheRangeKeepsRunning() throws Exception {
		MetadataCache cache = new MetadataCache();
		// Keeps near inside fetchSpan, so it is still running when the second fetcher is added.
		final CountDownLatch release = new CountDownLatch(1);
		cache.setRange(0, 10);
		IndexedFetcher near = new IndexedFetcher(new IndexedFetcher.Span(0, 10)) {
			@Override
			public int fetchSpan(Span span) {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return 0;
			}
		};
		cache.addFetcher(near);
		// Adding an out-of-range fetcher must not cancel one already started inside the range.
		cache.addFetcher(new IndexedFetcher(new IndexedFetcher.Span(50, 10)) {
			@Override
			public int fetchSpan(Span span) {
				return 0;
			}
		});
		assertTrue(near.isStarted());
		assertFalse(near.isCanceled());
		// Lets the blocked fetchSpan return so its thread can end.
		release.countDown();
	}

	@Test
	public void filterAcceptsPerMatchAndTreatsAValuelessPropertyAsMissing() {
		MetadataCache cache = new MetadataCache();
		// "box" passes CONTAINS "X", so the match ignores case; "bag" fails; an item whose title
		// has no value passes, being treated as lacking the property.
		cache.addFilter(new MetadataPropertyFilter("title", MetadataPropertyFilter.MatchType.CONTAINS, "X", true, true));
		assertTrue(cache.addItem(item("box")));
		assertFalse(cache.addItem(item("bag")));
		assertTrue(cache.addItem(item(null)));
	}
}
