/*
 * Checks the video bookmark store end to end. Bookmarks are written through the beam-tag page's
 * dialog or seeded with SiteBookmarksTest.store, read back after SiteBookmarksTest.restart, and
 * shown by VideoBookmarksActivity's grid. cell() inflates cells straight from the adapter, so
 * tests read titles and press per-row buttons without laying out the grid. closeStack runs after
 * each test.
 */
package com.pv.twonkybeam;

import static com.pv.twonkybeam.SiteBookmarksTest.closeStack;
import static com.pv.twonkybeam.SiteBookmarksTest.dialog;
import static com.pv.twonkybeam.SiteBookmarksTest.restart;
import static com.pv.twonkybeam.SiteBookmarksTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.player.av.AVPlayerActivity;
import com.pv.twonkybeam.twonky.TwonkyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Video bookmarks: saved from a page's beam tag, shown in the grid from their JSON after a restart (entries that
 * cannot be shown skipped), retitled, deleted and beamed.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own: the app's statics (its running stack) stay out of other tests
@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkybeam.VideoBookmarksActivity")
public class VideoBookmarksTest {

	/**
	 * Both clips point at loopback URLs that differ only in file name.
	 */
	private static final String CLIP_A = "{\"type\":\"video\",\"title\":\"Clip A\",\"url\":\"http://127.0.0.1:9/a.mp4\"}";
	private static final String CLIP_B = "{\"type\":\"video\",\"title\":\"Clip B\",\"url\":\"http://127.0.0.1:9/b.mp4\"}";

	private GridView grid;

	/**
	 * Builds the activity fresh and idles the looper so the grid's adapter holds the stored
	 * bookmarks; the grid is kept for cell().
	 */
	private VideoBookmarksActivity open() {
		VideoBookmarksActivity activity = Robolectric.buildActivity(VideoBookmarksActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		grid = (GridView) activity.findViewById(R.id.video_bookmarks_grid);
		return activity;
	}

	private View cell(int position, int id) {
		// A null convertView makes the adapter inflate a new cell for that position, whatever the
		// grid has laid out.
		return grid.getAdapter().getView(position, null, grid).findViewById(id);
	}

	/**
	 * Reads what was persisted rather than what is on screen, by going through restart().
	 */
	private static List<String> saved() {
		List<String> titles = new ArrayList<>();
		for (BookmarkEntry2 entry : restart().getVideoBookmarks()) {
			titles.add(entry.getTitle());
		}
		return titles;
	}

	@After
	public void close() throws Exception {
		closeStack();
	}

	@Test
	public void savedFromABeamTagAndShownAfterARestart() {
		// The beam tag JSON carries one item, CLIP_A.
		Intent intent = new Intent().putExtra("com.pv.twonkybeam.EXTRA_BEAMTAG_JSON",
				"{\"url\":\"http://127.0.0.1:9/\",\"items\":[" + CLIP_A + "]}");
		BeamTagActivity page = Robolectric.buildActivity(BeamTagActivity.class, intent).setup().get();
		page.findViewById(R.id.btn_beamtag_bookmark_container).performClick();
		AlertDialog dialog = dialog(page);
		((EditText) dialog.findViewById(R.id.bookmark_add_edttext)).setText("Mine");
		// The typed title Mine replaces the clip's own title, as saved() then shows.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Mine"), saved());
		open();
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Mine", ((TextView) cell(0, R.id.videobookmark_title)).getText().toString());
	}

	@Test
	public void retitleAndDeleteActOnTheChosenBookmarkPastASkippedOne() throws Exception {
		// One stored entry cannot be parsed. After the restart the grid shows only the two clips,
		// so positions 0 and 1 are CLIP_A and CLIP_B.
		store("videobookmarks", 2, "", "{broken", "", CLIP_A, "", CLIP_B);
		restart();
		VideoBookmarksActivity activity = open();
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Clip B", ((TextView) cell(1, R.id.videobookmark_title)).getText().toString());

		cell(1, R.id.videobookmark_edit_btn).performClick();
		AlertDialog dialog = dialog(activity);
		EditText title = (EditText) dialog.findViewById(R.id.bookmark_edit_field);
		// An empty title disables the positive button, and typing text enables it again.
		title.setText("");
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		title.setText("Bee");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The new title lands on Clip B, the chosen row, even though a skipped entry comes before
		// it in storage.
		assertEquals("Bee", ((TextView) cell(1, R.id.videobookmark_title)).getText().toString());

		// Deleting row 0 removes Clip A.
		cell(0, R.id.videobookmark_delete_btn).performClick();
		dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getAdapter().getCount());
		// The stored list still holds an entry with an empty title ahead of the renamed one; only
		// Clip A is gone.
		assertEquals(List.of("", "Bee"), saved());
	}

	@Test
	public void aTapBeamsOnceTheStackIsReady() throws Exception {
		store("videobookmarks", 2, "", CLIP_A);
		restart();
		VideoBookmarksActivity activity = open();
		// Waits up to 600 steps for the manager, because the tap beams only once it is ready.
		for (int i = 0; i < 600 && (TwonkyManager.getInstance() == null || !TwonkyManager.getInstance().isReady()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(TwonkyManager.getInstance().isReady());
		// A null view and id 0 are enough for the grid's item click listener to act on position 0.
		grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// the default renderer is the local one, so the player opens at once
		assertEquals(AVPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("http://127.0.0.1:9/a.mp4", BeamPlaybackManager.getInstance().getPlayerQueue().getCurrentItem().getUrl());
	}
}
