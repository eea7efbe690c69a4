/*
 * Runs DownloadManager against a loopback HTTP server that serves a fixed 20000-byte random body
 * and honours Range requests. While a latch is set, the server sends the first 10000 bytes and
 * then blocks. Each test opens a manager with a plain VIDEO folder and a DTCP folder on external
 * storage, then watches three things: states from a listener, the Range headers the server saw,
 * and files on disk. The latch lets a test catch a download midway, with 8192 bytes in its .part
 * file. Every test starts with a connected Wi-Fi network, which the error test later removes.
 */
package com.pv.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.pv.download.dtcp3box.Dtcp3BoxDownloadItem;
import com.pv.download.http.HttpDownloadItem;
import com.pv.stubs.nmc.StubMediaServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * States from onStateChanged, in order. Download threads add to this queue and awaitState
	 * polls it.
	 */
	private final LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
	/**
	 * Every request's Range header as a string, "null" when absent. Copy-on-write because the
	 * server's pool threads add while the test reads.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<String>();
	private final byte[] body = new byte[20000];
	private final File folder = new File(app.getFilesDir(), "video");
	private final File dtcpFolder = new File(Environment.getExternalStorageDirectory(), "secured/dlna");
	/**
	 * Volatile because server threads read it. Null means the whole body is sent in one go.
	 */
	private volatile CountDownLatch gate;
	private HttpServer server;
	private String url;

	/** Serves body with ranges; while gate is set, stops after 10000 bytes until it opens. */
	@Before
	public void serve() throws Exception {
		// The fixed seed gives the same content on every run, which the byte-for-byte file
		// comparisons rely on.
		new Random(5).nextBytes(body);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			// Strips every non-digit, so "bytes=8192-" gives a start offset of 8192 and no header
			// gives 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.getResponseHeaders().add("Content-Type", "video/mp4");
			if (ex.getRequestURI().getPath().equals("/huge")) {
				// /huge announces a length of 2^50 bytes and closes without sending a body.
				ex.sendResponseHeaders(200, 1L << 50);
				ex.close();
				return;
			}
			if (range != null) {
				// For a range starting at 8192 this reports "bytes 8192-19999/20000".
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
			// The length is the rest of the body from the start offset: 206 for a range request,
			// 200 otherwise.
			ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				// The field is read once, so the split and the wait use the same latch even if the
				// test changes the field meanwhile.
				CountDownLatch g = gate;
				// Without a latch the split is the end of the body, so the second write sends
				// nothing. A range from 8192 with a latch sends 10000 - 8192 = 1808 bytes before
				// blocking.
				int split = g == null ? body.length : 10000;
				out.write(body, from, split - from);
				out.flush();
				if (g != null) {
					// Holds this server thread, and with it the download, until the test counts
					// the latch down.
					g.await();
				}
				out.write(body, split, body.length - split);
			} catch (Exception e) {
				// client went away
			}
		});
		// A cached pool lets an exchange stay blocked on the latch while a later request is served
		// on another thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// A connected Wi-Fi network with its type name set by reflection. errorsReportTheirCodes
		// clears it to reach the no-network case.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
	}

	@After
	public void stop() {
		if (gate != null) {
			// Releases any server thread still blocked on the latch before the server stops.
			gate.countDown();
		}
		server.stop(0);
	}

	private DownloadManager open() {
		ArrayList<Map.Entry<String, DownloadManager.FolderSetting>> folders = new ArrayList<Map.Entry<String, DownloadManager.FolderSetting>>();
		// Both folders are registered the same way and differ only in the boolean passed to
		// newFolderSetting.
		folders.add(new AbstractMap.SimpleEntry<String, DownloadManager.FolderSetting>("VIDEO", DownloadManager.newFolderSetting(folder.getPath(), false)));
		folders.add(new AbstractMap.SimpleEntry<String, DownloadManager.FolderSetting>("DTCP", DownloadManager.newFolderSetting(dtcpFolder.getPath(), true)));
		// The second constructor argument answers every call with null.
		DownloadManager dm = new DownloadManager(app, (c, nm, item, intent, failed) -> null, folders);
		dm.addListener(new DownloadListener() {
			@Override
			public void onStateChanged(DownloadManager m, DownloadItem item, int state, Object data) {
				states.add(state);
			}

			@Override
			public void onUpdate(DownloadManager m) {
			}

			@Override
			public int onPrepare(DownloadManager m, DownloadItem item, File file) {
				// onPrepare returns 0 for every item.
				return 0;
			}
		});
		dm.start();
		return dm;
	}

	private void awaitState(int state) throws InterruptedException {
		// Waits up to 10 s for each state and skips the others. A timeout or state 6 fails the
		// wait, but awaiting 6 itself still works, because the loop condition compares with the
		// target before the body checks for 6.
		for (Integer s = states.poll(10, TimeUnit.SECONDS); s == null || s != state; s = states.poll(10, TimeUnit.SECONDS)) {
			if (s == null || s == 6) {
				throw new AssertionError("no state " + state + ", got " + s);
			}
		}
	}

	private void awaitPart() throws InterruptedException {
		File part = new File(folder, "clip.mp4.part");
		// Up to 500 checks 10 ms apart, about 5 s, until the .part file holds 8192 bytes.
		for (int i = 0; i < 500 && part.length() < 8192; i++) {
			Thread.sleep(10);
		}
		// Of the 10000 bytes sent before the block, exactly 8192 are on disk under the .part name,
		// and the final file does not exist yet.
		assertEquals(8192, part.length());
		assertFalse(new File(folder, "clip.mp4").exists());
	}

	@Test
	public void pausedHttpDownloadResumesWithRangeAndCompletesInItsFolder() throws Exception {
		gate = new CountDownLatch(1);
		DownloadManager dm = open();
		DownloadItem item = dm.addHttpDownload(url, "clip.mp4", "VIDEO", null);
		awaitPart();
		// The worker thread is taken before pause so the test can wait for it to stop.
		Thread worker = item.thread;
		item.pause();
		// The worker stops before the latch opens, so the rest of the first response is never
		// written into the part file.
		worker.join(5000);
		gate.countDown();
		item.start(true);
		awaitState(5);
		// ranges.get(0) is "null", from the first full request; the resumed request asks for the
		// range from 8192.
		assertEquals("bytes=8192-", ranges.get(1));
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
		assertFalse(new File(folder, "clip.mp4.part").exists());
		// The finished item heads queue 3.
		assertEquals(item, dm.getQueue(3).getItem(0));
	}

	/** close() puts running downloads back in the pending queue before it saves the queues. */
	@Test
	public void queuesComeBackAfterCloseAndReopen() throws Exception {
		gate = new CountDownLatch(1);
		DownloadManager first = open();
		first.addHttpDownload(url, "clip.mp4", "VIDEO", null);
		awaitPart();
		// Closes while the item is still mid-stream, with the server thread blocked.
		first.close();
		DownloadManager dm = open();
		// A new manager restores the same item from what close saved.
		assertEquals(url, dm.getQueue(0).getItem(0).getUri().toString());
		// Opening the latch lets the abandoned first exchange finish. The reopened manager's
		// request is the last one in ranges.
		gate.countDown();
		awaitState(5);
		// The last request starts from 8192, so the existing .part file was kept and resumed.
		assertEquals("bytes=8192-", ranges.get(ranges.size() - 1));
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
	}

	/** A box copy is not saved, so the finished download behind it is saved in its place. */
	@Test
	public void aQueueComesBackWholeBehindAnItemThatIsNotSaved() throws Exception {
		DownloadManager dm = open();
		// The queue is built directly with index 3, outside the manager's own queues.
		DownloadQueue queue = new DownloadQueue(dm, 3);
		queue.addLast(new Dtcp3BoxDownloadItem(dm, new URI(url), new URI("http://127.0.0.1/box"), "object", "box copy"));
		File done = new File(folder, "done.mp4");
		folder.mkdirs();
		Files.write(done.toPath(), body);
		// An item for a file that already exists on disk, placed behind the box copy.
		queue.addLast(new HttpDownloadItem(dm, queue, done));
		SharedPreferences prefs = app.getSharedPreferences("queues", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Both items go through save under "completed"; restoring into a new queue shows which of
		// them were written.
		queue.save(editor, "completed");
		editor.commit();

		DownloadQueue back = new DownloadQueue(dm, 3);
		back.restore(prefs, "completed");
		// Only the HTTP item comes back, still pointing at done.mp4.
		assertEquals(1, back.size());
		assertEquals(done, back.getItem(0).getTargetFile());
	}

	/** This device was never activated for DTCP-IP: a move of protected content fails with the download's error. */
	@Test
	public void dtcpMoveOfAStandInItemFailsOnANeverActivatedDevice() throws Exception {
		DownloadManager dm = open();
		// A text download of a bookmark from the stub media server into the DTCP folder.
		DownloadItem item = dm.addTextDownload(StubMediaServer.NETWORK.bookmark("music/sample.wav"), "sample.wav", "DTCP");
		// State -3 must arrive before 6, since each await skips everything up to its target.
		awaitState(-3);
		awaitState(6);
		assertEquals(-3, item.getErrorCode());
		assertFalse(new File(dtcpFolder, "sample.wav").exists());
		// The failed item sits in queue 2, and no file is left in the DTCP folder.
		assertEquals(item, dm.getQueue(2).getItem(0));
	}

	@Test
	public void errorsReportTheirCodes() throws Exception {
		DownloadManager dm = open();
		DownloadItem huge = dm.addHttpDownload(url.replace("clip.mp4", "huge"), "huge.mp4", "VIDEO", null);
		// The /huge response ends in state -11 and then 6, and the item keeps -11 as its error
		// code.
		awaitState(-11);
		awaitState(6);
		assertEquals(-11, huge.getErrorCode());
		// A copy download from "not a uri" gives no item at all.
		assertNull(dm.addCopyDownload("http://127.0.0.1/", "not a uri", "bookmark", "tag"));
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Clears states left by the earlier downloads, so the next wait sees only the new
		// download.
		states.clear();
		dm.addHttpDownload(url, "clip.mp4", "VIDEO", null);
		awaitState(-10);
		// With no active network the item reports -10 and stays in queue 1.
		assertEquals(1, dm.getQueue(1).size());
	}
}
