/*
 * Tests BitmapFetcher, BitmapData and ReloadingFetcherQueue against a local HttpServer that serves
 * the same 150×150 PNG for any path. The server answers HEAD requests with headers only. Source is
 * plugged in through the static BitmapFetcher.setCache. stop() clears that cache so one test's
 * source never reaches the next test.
 */
package com.pv.metadata.fetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pv.metadata.bitmap.BitmapData;
import com.pv.metadata.bitmap.BitmapSource;
import com.pv.metadata.bitmap.ImageCache2;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapFetcherTest {

	/** A persistent source holding one bitmap; it can cancel a fetcher when asked for it. */
	static class Source implements BitmapSource {
		/**
		 * When null, hasBitmap reports false for every URL.
		 */
		Bitmap bitmap;
		Fetcher cancelOnLoad;

		public Bitmap loadBitmap(String url) {
			if (cancelOnLoad != null) {
				// Cancels before returning the bitmap, so the cancel lands while the fetcher is
				// inside its load.
				cancelOnLoad.cancel();
			}
			return bitmap;
		}
		public int getMaxWidth() { return 200; }
		public int getMaxHeight() { return 200; }
		public boolean hasBitmap(String url) { return bitmap != null; }
		public boolean saveBitmap(String url, String mimeType, Bitmap bmp) { return true; }
	}

	private HttpServer server;
	private byte[] png;

	@Before
	public void serve() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		png = out.toByteArray();
		// Port 0 lets the system choose a free port; url() reads it back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean head = exchange.getRequestMethod().equals("HEAD");
			// A length of -1 tells HttpServer there is no body, which is what a HEAD reply needs.
			exchange.sendResponseHeaders(200, head ? -1 : png.length);
			if (!head) {
				try (OutputStream body = exchange.getResponseBody()) {
					body.write(png);
				}
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
		BitmapFetcher.setCache(null);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	@Test
	public void downloadsAndKeepsAtLeastTheRequestedSize() {
		BitmapData data = new BitmapData("art");
		data.addSource(url("a.png"));
		// run() fetches synchronously on the test thread, so the bitmap is ready on the next line.
		data.createFetcher(100, 100).run();
		Bitmap bitmap = data.getBitmap(100, 100);
		// The served PNG is 150 wide; the test only requires at least the requested 100, not a
		// downscale.
		assertTrue(bitmap.getWidth() >= 100);
	}

	@Test
	public void bitmapFromTheSourceIsScaledToTheRequestedSize() {
		Source source = new Source();
		source.bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		BitmapFetcher.setCache(source);
		BitmapData data = new BitmapData("art");
		data.addSource(url("b.png"));
		data.createFetcher(100, 100).run();
		// The source's 400-wide bitmap comes back scaled to exactly the requested 100.
		assertEquals(100, data.getBitmap(100, 100).getWidth());
	}

	@Test
	public void artSkippedBecauseTheSourceHoldsItCanStillBeLoaded() {
		Source source = new Source();
		source.bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		BitmapFetcher.setCache(source);
		ImageCache2 item = new ImageCache2();
		item.setBitmapMimeType("nmc:icon", url("art.jpg"));
		ReloadingFetcherQueue queue = new ReloadingFetcherQueue();
		// With the source already holding a 160×160 bitmap, reloadFromCache returns false. The
		// item must still allow a fetch of that size afterwards.
		assertFalse(queue.reloadFromCache(item, "nmc:icon", 160, 160, true));
		queue.stop();
		assertTrue(item.canFetchBitmap("nmc:icon", 160, 160));
	}

	@Test
	public void cancelDuringFetchIsReportedOnce() {
		final int[] canceled = { 0 };
		Fetcher.FetcherObserver observer = new Fetcher.FetcherObserver() {
			public void onError(Fetcher f, Throwable e) { }
			public void onFinished(Fetcher f) { }
			public void onCanceled(Fetcher f) { canceled[0]++; }
		};
		BitmapFetcher fetcher = new BitmapFetcher(url("c.png"), 0, 100, 100);
		fetcher.addObserver(observer);
		Source source = new Source();
		source.cancelOnLoad = fetcher;
		BitmapFetcher.setCache(source);
		fetcher.run();
		// The cancel fired during loadBitmap is reported to observers exactly once.
		assertEquals(1, canceled[0]);
	}

	@Test
	public void bestVersionAmongJpegsIsTheClosestInSize() {
		BitmapData data = new BitmapData("art");
		data.addVersion("http://h/tn.jpg", "image/jpeg", 160, 160);
		data.addVersion("http://h/large.jpg", "image/jpeg", 1024, 1024);
		// For a 160×160 request, the 160 version wins over the 1024 one.
		assertEquals("http://h/tn.jpg", data.findBestVersion(160, 160).getUrl());
	}
}
