/*
 * Tests BeamTagActivity by starting it from a JSON extra that holds a page URL and an items array,
 * then idling the main looper so the work that activity setup posted has run. The tests then drive
 * the grid, the bookmark dialog and the beam button, and check two things: the application's video
 * bookmarks and the player queue of BeamPlaybackManager. The third test holds AsyncTasks in a list
 * instead of running them. It points the activity's tagDataProcessor at a loopback HttpServer
 * through reflection, and only then runs the held tasks, so the resolving request reaches that
 * server.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.GridView;

import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.bookmarks.BookmarksDialogFragment;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The beam tags of a page of the test's own, as the page's scripts deliver them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkybeam.BeamTagActivity")
public class BeamTagActivityTest {

	/**
	 * Used both as the page URL in the extra and as the prefix of item URLs; no test here fetches
	 * anything from it.
	 */
	static final String PAGE = "http://127.0.0.1:9/page.html";

	/**
	 * Builds one item as plain string concatenation, so title, url and type go in unescaped and
	 * must not hold quotes or backslashes; thumbnail and duration are the same for every item.
	 */
	static String item(String title, String url, String type) {
		return "{\"title\":\"" + title + "\",\"url\":\"" + url + "\",\"type\":\"" + type
				+ "\",\"thumbnail_url\":\"http://127.0.0.1:9/t.png\",\"duration\":\"0:10\"}";
	}

	/**
	 * With no items the array is empty, "[]". setup() takes the activity through create, start and
	 * resume, and the idle that follows runs what those steps posted.
	 */
	static BeamTagActivity start(String... items) {
		Intent intent = new Intent().putExtra("com.pv.twonkybeam.EXTRA_BEAMTAG_JSON",
				"{\"url\":\"" + PAGE + "\",\"items\":[" + String.join(",", items) + "]}");
		BeamTagActivity activity = Robolectric.buildActivity(BeamTagActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void selectedItemsAreBeamedOrSavedAsVideoBookmark() {
		// Three items go in but the grid holds two, so the item with no url is left out; Clip sits
		// at position 0 and Song at position 1.
		BeamTagActivity activity = start("{\"title\":\"no url\"}", item("Clip", PAGE + "/clip.mp4", "video"),
				item("Song", PAGE + "/song.mp3", "audio"));
		GridView grid = (GridView) activity.findViewById(R.id.beamtag_multi_grid);
		assertEquals(2, grid.getCount());
		Button select = (Button) activity.findViewById(R.id.beamtag_multi_btn_select);
		assertEquals(activity.getString(R.string.btn_beamtag_multi_select_all), select.getText());
		// Clicks position 1, which selects Song, the audio item.
		shadowOf(grid).performItemClick(1);
		// one selected: the button deselects, and says so
		assertEquals(activity.getString(R.string.btn_beamtag_multi_deselect_all), select.getText());

		// Reading the size first means the new bookmark, appended last, sits at index saved.
		int saved = ((TwonkyBeamApplication) activity.getApplication()).getVideoBookmarks().size();
		activity.findViewById(R.id.btn_beamtag_bookmark_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is looked up only after idling, because the fragment is added by a posted
		// transaction.
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(BookmarksDialogFragment.TAG);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<BookmarkEntry2> bookmarks = ((TwonkyBeamApplication) activity.getApplication()).getVideoBookmarks();
		assertEquals(saved + 1, bookmarks.size());
		assertEquals("Song", bookmarks.get(saved).getTitle());

		activity.findViewById(R.id.btn_beamtag_beam).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the player launcher queues the selected item
		assertEquals(1, BeamPlaybackManager.getInstance().getPlayerQueue().getCount());
	}

	@Test
	public void aLoneItemResolvedAfterItShowedIsBeamedOnce() {
		BeamTagActivity activity = start(item("Clip", PAGE + "/clip.mp4", "video"));
		// Request id 0 and a one-element array replace the lone item after it was shown. The queue
		// is reset so that only the beam click below counts, and a count of 1 shows the item was
		// queued once.
		activity.onSuccess(0, "[" + item("Resolved", PAGE + "/resolved.mp4", "video") + "]");
		shadowOf(Looper.getMainLooper()).idle();
		BeamPlaybackManager.getInstance().getPlayerQueue().reset();
		activity.findViewById(R.id.btn_beamtag_beam).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, BeamPlaybackManager.getInstance().getPlayerQueue().getCount());
	}

	@Test
	public void anIncompleteVideoIsResolvedIntoItsOwnPlace() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("[" + item("Resolved", "http://127.0.0.1:9/resolved.mp4", "video") + "]").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		List<Runnable> tasks = new ArrayList<>();
		// Held tasks do not run, so the resolve request cannot go out before baseUrl is replaced;
		// the finally block passes null to undo the override.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		try {
			BeamTagActivity activity = start("{\"title\":\"no url\"}", item("Song", PAGE + "/song.mp3", "audio"),
					"{\"title\":\"Clip\",\"url\":\"http://localhost:9/clip\",\"type\":\"video\"}");
			// the resolving service, on loopback here
			Field fetcher = BeamTagActivity.class.getDeclaredField("tagDataProcessor");
			fetcher.setAccessible(true);
			// baseUrl is looked up on the declared type of tagDataProcessor. The server answers
			// every path with the same body, so the test does not depend on what follows "?url=".
			Field base = fetcher.getType().getDeclaredField("baseUrl");
			base.setAccessible(true);
			base.set(fetcher.get(activity), "http://127.0.0.1:" + server.getAddress().getPort() + "/resolve?url=");
			for (Runnable task : tasks) {
				task.run();
			}
			shadowOf(Looper.getMainLooper()).idle();
			GridView grid = (GridView) activity.findViewById(R.id.beamtag_multi_grid);
			// Two entries: the no-url item is dropped, Song keeps position 0, and the resolved
			// video takes the incomplete Clip's place at position 1 rather than being appended.
			assertEquals(2, grid.getCount());
			assertEquals("Song", ((BeamTagActivity.BeamTagObject) grid.getItemAtPosition(0)).getTitle());
			assertEquals("Resolved", ((BeamTagActivity.BeamTagObject) grid.getItemAtPosition(1)).getTitle());
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			server.stop(0);
		}
	}
}
