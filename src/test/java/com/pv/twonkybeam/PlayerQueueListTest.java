/*
 * Beams three one-minute tracks to the local player, opens its queue tab and drives the list with
 * synthetic touch events and clicks. Results are read from the PlayQueue and from the list's
 * checked row. The state field keeps the latest state broadcast, so each title check reads what
 * the player reports after the action. click lets the playback run after each tap before anything
 * is checked.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pv.rendererqueue.RendererQueueTest;
import com.pv.renderers.ITWBBRendererQueue.RepeatMode;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.player.BasePlayerActivity;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.player.av.AVTabHostFragment;
import com.pv.twonkybeam.player.av.queue.PlayerQueueListFragment;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The AV player's queue tab (drag, tap and fling on its rows) and its repeat and shuffle buttons; a tall screen shows the rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class, qualifiers = "h1000dp", instrumentedPackages = "com.pv.twonkybeam.player.av.queue")
public class PlayerQueueListTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final String media = System.getProperty("stub.media", "stubs/media");
	private Intent state;

	@After
	public void restoreMedia() {
		System.setProperty("stub.media", media);
	}

	private static void touch(ListView list, long time, int action, float x, float y) {
		// The down time is now and the event time is later by the given milliseconds, so
		// successive calls read as one timed gesture; metaState 0 means no modifier keys.
		list.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + time, action, x, y, 0));
	}

	private static float rowY(ListView list, int position) {
		// getChildAt indexes visible rows, so this matches the adapter position only while the
		// list shows its first row at the top.
		View row = list.getChildAt(position);
		return row.getTop() + row.getHeight() / 2f;
	}

	private void click(Activity player, int button) throws Exception {
		player.findViewById(button).performClick();
		BeamPlaybackTest.run(2000);
	}

	@Test
	public void queueTabAndPlayModes() throws Throwable {
		File root = folder.newFolder();
		for (String name : new String[] { "one", "two", "three" }) {
			// 60 is the length in seconds of each track.
			RendererQueueTest.wav(new File(root, name + ".wav"), 60);
		}
		System.setProperty("stub.media", root.getPath());
		Activity home = BeamPlaybackTest.ready();
		LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				state = i;
			}
		}, new IntentFilter("Twonky Beam State Action"));
		BeamPlaybackTest.beamRoot(home, 3);
		BasePlayerActivity player = (BasePlayerActivity) StartApp.launch(shadowOf(home).getNextStartedActivity());
		PlayQueue queue = player.getPlayQueue();
		AVTabHostFragment tabs = (AVTabHostFragment) player.getSupportFragmentManager().findFragmentByTag("TAG_AVPLAYER_TABHOST");
		tabs.showPlayerQueue();
		BeamPlaybackTest.run(1000);
		PlayerQueueListFragment queueTab = null;
		// Keeps the last queue fragment among the tab host's children; if there is none, the
		// getListView call below throws.
		for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
			queueTab = f instanceof PlayerQueueListFragment ? (PlayerQueueListFragment) f : queueTab;
		}
		ListView rows = queueTab.getListView();
		// the folder lists one, three, two; "two" is dragged by its handle to the top, the playing "one" follows
		touch(rows, 0, MotionEvent.ACTION_DOWN, 5, rowY(rows, 2));
		touch(rows, 10, MotionEvent.ACTION_MOVE, 5, rowY(rows, 0));
		touch(rows, 20, MotionEvent.ACTION_UP, 5, rowY(rows, 0));
		BeamPlaybackTest.run(500);
		assertEquals("two", queue.getItem(0).getTitle());
		// "one" now sits at index 1, and the checked row follows the playing item there.
		assertEquals(1, rows.getCheckedItemPosition());
		// the player's next plays what now follows "one", and the list marks it
		click(player, R.id.ibt_wizard_music_playback_controls_skip_next);
		assertEquals("three", state.getStringExtra("title"));
		// The checked row moves to the new current item, "three" at index 2.
		assertEquals(2, rows.getCheckedItemPosition());
		// a tap plays that entry
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		BeamPlaybackTest.run(2000);
		assertEquals("two", state.getStringExtra("title"));
		// repeat one plays it again on next; shuffle then moves on to another entry
		click(player, R.id.ibtwizard_music_playback_controls_repeat_song);
		assertEquals(RepeatMode.REPEAT_SINGLE, queue.getRepeat());
		click(player, R.id.ibt_wizard_music_playback_controls_skip_next);
		assertEquals("two", state.getStringExtra("title"));
		// Two more taps move the mode off single repeat; otherwise the skip below could not leave
		// "two".
		click(player, R.id.ibtwizard_music_playback_controls_repeat_song);
		click(player, R.id.ibtwizard_music_playback_controls_repeat_song);
		click(player, R.id.ibt_wizard_music_playback_controls_suffle);
		assertTrue(queue.isRandom());
		click(player, R.id.ibt_wizard_music_playback_controls_skip_next);
		assertNotEquals("two", state.getStringExtra("title"));
		// a sideways fling removes a row that is not playing
		int other = queue.getCurrentIndex() == 1 ? 2 : 1;
		String removed = queue.getItem(other).getTitle();
		// The move from x 150 to 310 within 20 ms reads as a sideways fling over that row.
		touch(rows, 0, MotionEvent.ACTION_DOWN, 150, rowY(rows, other));
		touch(rows, 10, MotionEvent.ACTION_MOVE, 250, rowY(rows, other));
		touch(rows, 20, MotionEvent.ACTION_UP, 310, rowY(rows, other));
		BeamPlaybackTest.run(500);
		assertEquals(2, queue.getCount());
		assertEquals(2, rows.getCount());
		assertNotEquals(removed, queue.getItem(0).getTitle());
		assertNotEquals(removed, queue.getItem(1).getTitle());
	}
}
