/*
 * Runs the app end to end under Robolectric. A test starts it to the home screen, waits for the
 * media stack and for renderer discovery, beams items of the StubMediaServer root through the home
 * activity's player launcher, and opens the player activity that this launch starts. Play commands
 * go out as local broadcasts, and each "Twonky Beam State Action" broadcast is kept in state,
 * which the assertions read. The "stub.media" system property chooses the media folder; beamTwo
 * points it at a temporary folder of generated WAVs, and it is restored after each test.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.ListFragment;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.renderers.NotificationRenderer;
import com.pv.renderers.RendererQueueManager;
import com.pv.renderers.RenderingService;
import com.pv.rendererqueue.RendererQueueTest;
import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.player.AddToQueueDialogFragment;
import com.pv.twonkybeam.player.BasePlayerActivity;
import com.pv.twonkybeam.player.ClearQueueDialogFragment;
import com.pv.twonkybeam.player.av.AVPlayerActivity;
import com.pv.twonkybeam.player.photo.PhotoPlayerActivity;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.library.LibraryNavigation;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** Beaming from the app's player launcher, the play commands and state broadcasts, and the player's questions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class)
public class BeamPlaybackTest {
	/**
	 * A fresh folder for each test, removed afterwards, holds the WAVs that beamTwo writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final String media = System.getProperty("stub.media", "stubs/media");
	/**
	 * The latest state broadcast, set by the receiver that beamTwo registers; it stays null until
	 * the first one arrives.
	 */
	private Intent state;

	@After
	public void restoreMedia() {
		System.setProperty("stub.media", media);
	}

	/**
	 * Advances the main looper in 100 ms steps with a 10 ms real sleep after each, so work on
	 * other threads can post back between steps. run(1000) takes 10 steps, and run(250) would take
	 * 3, for i of 0, 100 and 200.
	 */
	static void run(int millis) throws Exception {
		for (int i = 0; i < millis; i += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	private static void send(Activity a, String action, String key, String value) throws Exception {
		// The 1 s run lets the receivers, and the state broadcast they cause, be handled before
		// the caller asserts.
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(action).putExtra(key, value));
		run(1000);
	}

	/** The home screen with the media stack up. */
	static Activity ready() throws Exception {
		Activity home = StartTest.home(StartTest.launch());
		StartTest.await(() -> TwonkyManager.getInstance() != null && TwonkyManager.getInstance().isReady());
		// Waits until discovery counts at least two renderers.
		StartTest.await(() -> RendererDiscovery.getInstance().getRendererCount() > 1);
		return home;
	}

	/** Beams the stand-in server's root folder, of the given number of items, from the home screen. */
	static void beamRoot(Activity home, int count) throws Throwable {
		ListItemCursor items = TwonkySDK.library.resolveNavigation(new LibraryNavigation("root", Enums.toBookmark("uuid:stub-media-server,0"), -1));
		// Waits until the cursor holds exactly count rows and the last row's item is loaded, so
		// the copy below collects every item. That loop ends when moveToPosition returns false
		// past the end.
		StartTest.await(() -> items.getCount() == count && items.moveToPosition(count - 1) && items.getItem() != null);
		List<ListItem> list = new ArrayList<>();
		for (int i = 0; items.moveToPosition(i); i++) {
			list.add(items.getItem());
		}
		((TwonkyBeamBaseActivity) home).getPlayer().launchPlayerWithBeamInfo(home, BeamInfoFactory.beamInfosFromListItems(list), 0, null, false);
		run(1000);
	}

	private static void click(Activity a, String tag, int id) throws Exception {
		DialogFragment dialog = (DialogFragment) ((TwonkyBeamBaseActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
		// Clicks a view of the dialog found by its tag, then runs 500 ms so the click's handling
		// completes.
		dialog.getDialog().findViewById(id).performClick();
		run(500);
	}

	private void command(Activity a, String command) throws Exception {
		send(a, "Twonky Beam Play Action", "Twonky Beam Play Command", command);
	}

	/** Beams two WAVs of a minute, of a folder of its own, from the home screen; returns the player's intent. */
	private Intent beamTwo() throws Throwable {
		File root = folder.newFolder();
		RendererQueueTest.wav(new File(root, "one.wav"), 60);
		RendererQueueTest.wav(new File(root, "two.wav"), 60);
		// The property is set before ready(), so the stack that starts serves this folder, and
		// beamRoot then expects its 2 items.
		System.setProperty("stub.media", root.getPath());
		Activity home = ready();
		// The receiver is registered before beaming so that the first state broadcast is caught.
		LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				state = i;
			}
		}, new IntentFilter("Twonky Beam State Action"));
		beamRoot(home, 2);
		// The launcher starts the player activity, and its intent is handed back for the test to
		// launch.
		return shadowOf(home).getNextStartedActivity();
	}

	/**
	 * Beams two items of a folder of its own from the home screen, picks the renderer named (or keeps the local
	 * one the manager chose), then pauses, resumes, seeks, turns the volume up, mutes and skips, each read back
	 * from the state broadcast; returns the player.
	 */
	private BasePlayerActivity beamAndControl(String renderer) throws Throwable {
		BasePlayerActivity player = (BasePlayerActivity) StartApp.launch(beamTwo());
		if (renderer != null) {
			// The current queue's helper thread is taken before the switch, so the test can wait
			// for it to end once another renderer is picked.
			Thread left = ReflectionHelpers.getField(RendererQueueManager.getInstance().getCurrentQueue(), "helperThread");
			player.findViewById(R.id.ibt_beamit_controls).performClick();
			run(500);
			// Opens the renderer list in the "rlf" fragment and clicks every row whose
			// RendererInfo has the given device name.
			ListView devices = ((ListFragment) player.getSupportFragmentManager().findFragmentByTag("rlf")).getListView();
			for (int i = 0; i < devices.getCount(); i++) {
				if (devices.getItemAtPosition(i) instanceof RendererInfo && renderer.equals(((RendererInfo) devices.getItemAtPosition(i)).getDeviceName())) {
					devices.performItemClick(null, i, i);
				}
			}
			// Picking a renderer starts a new player activity, which replaces the one held here.
			player = (BasePlayerActivity) StartApp.launch(shadowOf(player).getNextStartedActivity());
			assertEquals(renderer, BeamPlaybackManager.getInstance().getRendererName());
			// the queue of the renderer left ends its helper thread
			StartTest.await(() -> !left.isAlive());
		}
		// The first command. Afterwards the state reports playing, 2 items, the title "one" and a
		// duration of 60000 ms, matching the 60-second WAVs.
		command(player, "status 200 test");
		assertEquals("playing", state.getStringExtra("status"));
		assertEquals(2, state.getIntExtra("count", 0));
		assertEquals("one", state.getStringExtra("title"));
		assertEquals(60000, state.getIntExtra("duration", 0));
		command(player, "pause");
		assertEquals("paused", state.getStringExtra("status"));
		command(player, "play");
		assertEquals("playing", state.getStringExtra("status"));
		BeamPlaybackManager.getInstance().seek(50);
		// Waits until the elapsed time reaches at least 30000 ms of the 60000 ms track.
		StartTest.await(() -> state.getIntExtra("elapsed", 0) >= 30000);
		command(player, "volume up");
		assertTrue(state.getIntExtra("volume", 0) > 0);
		command(player, "mute on");
		assertTrue(state.getBooleanExtra("mute", false));
		command(player, "next");
		// After next, both the state broadcast and the on-screen title show the second file, at
		// index 1.
		assertEquals("two", state.getStringExtra("title"));
		assertEquals(1, state.getIntExtra("index", 0));
		assertEquals("playing", state.getStringExtra("status"));
		assertEquals("two", ((TextView) player.findViewById(R.id.music_player_now_playing_song_title)).getText().toString());
		return player;
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.BeamPlaybackManager")
	public void beamsToTheLocalRendererAndControlsIt() throws Throwable {
		BasePlayerActivity player = beamAndControl(null);
		// the notification's pause button reaches the manager through the rendering service
		Notification shown = shadowOf((NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NotificationRenderer.NOTIFICATION_ID);
		// The notification's big view is inflated and its pause button clicked. That starts
		// RenderingService, which Robolectric only records, so the test builds the service from
		// that intent and handles the intent itself.
		shown.bigContentView.apply(player, null).findViewById(R.id.notification_pause).performClick();
		Robolectric.buildIntentService(RenderingService.class, shadowOf(player.getApplication()).getNextStartedService()).create().handleIntent();
		run(1000);
		assertEquals("paused", state.getStringExtra("status"));
		// the player keeps its position over a restart, and a refused activation shows the renderer's reason
		Bundle saved = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(player, saved);
		// Saving instance state must store the position under EXTRA_POSITION.
		assertTrue(saved.containsKey(BasePlayerActivity.EXTRA_POSITION));
		// A queue state broadcast carrying a refusal reason must put that text on screen.
		send(player, "Twonky Beam Queue State Action", "renderer_activation_failed", "Refused by the renderer");
		assertTrue(StartApp.textsOnScreen().contains("Refused by the renderer"));
		// back leaves the player once
		player.onBackPressed();
		assertTrue(player.isLeaving());
	}

	/** Play, with the placeholder renderer back in place of the one picked, leaves its queue taking commands. */
	@Test
	@Config(instrumentedPackages = "com.pv.renderers.NullRenderer")
	public void playOnThePlaceholderRendererKeepsItsQueueWorking() throws Throwable {
		ready();
		BeamPlaybackManager.getInstance().restoreDefaultRenderer();
		BeamPlaybackManager.getInstance().play();
		run(1000);
		// Play after restoreDefaultRenderer must leave the current queue's helper thread alive;
		// the thread is read by reflection.
		assertTrue(ReflectionHelpers.<Thread>getField(RendererQueueManager.getInstance().getCurrentQueue(), "helperThread").isAlive());
	}

	/** The player's overlay pauses and plays, its skip buttons move the position and its Beam button lists the renderers. */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.player.av.AVPlayerActivity")
	public void thePlayersOwnButtonsPauseSkipAndBeam() throws Throwable {
		BasePlayerActivity player = (BasePlayerActivity) StartApp.launch(beamTwo());
		command(player, "status 200 test");
		// performClick returns true only when a click listener ran, so each of these buttons must
		// be wired.
		assertTrue(player.findViewById(R.id.ibt_pause_surface_overlay).performClick());
		StartTest.await(() -> "paused".equals(state.getStringExtra("status")));
		assertTrue(player.findViewById(R.id.ibt_play_surface_overlay).performClick());
		StartTest.await(() -> "playing".equals(state.getStringExtra("status")));
		assertTrue(player.findViewById(R.id.video_skip_ff_interval).performClick());
		// The forward skip must bring the elapsed time to 30000 ms or more, and the back skip must
		// bring it below that again.
		StartTest.await(() -> state.getIntExtra("elapsed", 0) >= 30000);
		assertTrue(player.findViewById(R.id.video_skip_back_interval).performClick());
		StartTest.await(() -> state.getIntExtra("elapsed", 0) < 30000);
		assertTrue(StartApp.click("ibt_beamit"));
		run(500);
		assertTrue(player.getSupportFragmentManager().findFragmentByTag("rlf").isVisible());
	}

	/** A player started with a stored position plays its item from there. */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.player.av.AVPlayerActivity")
	public void thePlayerStartsAtItsStoredPosition() throws Throwable {
		AppPreferences.setClearQueue(true); // a queue left by an earlier test is cleared without a question
		BasePlayerActivity player = (BasePlayerActivity) StartApp.launch(beamTwo().putExtra(BasePlayerActivity.EXTRA_POSITION, 40000));
		command(player, "status 200 test");
		// A stored position of 40000 ms must show up as an elapsed time of at least 40000 ms in
		// the first state after "status 200 test".
		assertTrue(state.getIntExtra("elapsed", 0) >= 40000);
	}

	/** The volume pop-up shows its - and + buttons while its mute button is hidden for a ready queue. */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.player.av.controls.PlayerControlsFragment")
	public void theVolumePopUpShowsItsButtons() throws Throwable {
		BasePlayerActivity player = (BasePlayerActivity) StartApp.launch(beamTwo());
		command(player, "status 200 test");
		assertTrue(StartApp.click("ibt_wizard_music_playback_controls_vol"));
		run(500);
		assertTrue(StartApp.click("ibt_beam_vol_plus"));
		StartTest.await(() -> state.getIntExtra("volume", 0) > 0);
		assertTrue(StartApp.click("ibt_beam_vol_minus"));
		// The mute button must not take the click.
		assertFalse(StartApp.click("ibt_beam_vol_mute"));
	}

	/** Pause brings the play button into the player's controls, and play brings pause back. */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.player.av.controls.MusicPlayerControlsFragment")
	public void playComesBackAfterPause() throws Throwable {
		BasePlayerActivity player = (BasePlayerActivity) StartApp.launch(beamTwo());
		command(player, "status 200 test");
		assertTrue(StartApp.click("ibt_wizard_music_playback_controls_pause"));
		StartTest.await(() -> "paused".equals(state.getStringExtra("status")));
		assertTrue(StartApp.click("ibt_wizard_music_playback_controls_play"));
		StartTest.await(() -> "playing".equals(state.getStringExtra("status")));
		assertTrue(StartApp.click("ibt_wizard_music_playback_controls_pause"));
	}

	/** Back leaves the player, and its tab host's pending queue refresh dies with it. */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.player.av.AVTabHostFragment")
	public void backLeavesThePlayerWithoutACrash() throws Throwable {
		// setup runs the activity through to resumed, and 3 s of run lets its tab host schedule
		// work. After back and a full teardown, another 2 s lets any pending refresh fire against
		// the destroyed activity.
		ActivityController<AVPlayerActivity> player = Robolectric.buildActivity(AVPlayerActivity.class, beamTwo()).setup();
		run(3000);
		player.get().onBackPressed();
		player.pause().stop().destroy();
		run(2000);
		assertTrue(player.get().isDestroyed());
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.player.BasePlayerActivity")
	public void beamsToTheRemoteRendererAndControlsIt() throws Throwable {
		beamAndControl("Stand-in Renderer");
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.player.photo")
	public void showsAPhotoInThePhotoPlayer() throws Throwable {
		Activity home = ready();
		ListItemCursor items = TwonkySDK.library.resolveNavigation(new LibraryNavigation("root", Enums.toBookmark("uuid:stub-media-server,picture"), -1));
		// The "picture" folder holds one item, and the test waits for that item to load.
		StartTest.await(() -> items.getCount() == 1 && items.moveToPosition(0) && items.getItem() != null);
		((TwonkyBeamBaseActivity) home).getPlayer().launchPlayerWithBeamInfo(home, BeamInfoFactory.beamInfoListFromListItem(items.getItem()), 0, null, false);
		run(1000);
		// the default renderer is the local one, so the launcher opens the player itself
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(PhotoPlayerActivity.class.getName(), next.getComponent().getClassName());
		Activity player = StartApp.launch(next);
		ImageView photo = (ImageView) player.findViewById(R.id.iv_wizard_photo_player_image);
		StartTest.await(() -> photo.getDrawable() != null);
		assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() > 0);
		// a second photo joins the queue without a question about clearing it
		((TwonkyBeamBaseActivity) player).getPlayer().launchPlayerWithBeamInfo(player, BeamInfoFactory.beamInfoListFromListItem(items.getItem()), 0, null, true);
		run(1000);
		assertNull(((TwonkyBeamBaseActivity) player).getSupportFragmentManager().findFragmentByTag("ClearQueueDialogFragment"));
		assertEquals(2, BeamPlaybackManager.getInstance().getPlayerQueue().getCount());
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.player.ClearQueueDialogFragment")
	public void rememberedQueueAnswersKeepTheButtonPressed() throws Exception {
		TwonkyBeamBaseActivity home = (TwonkyBeamBaseActivity) StartTest.home(StartTest.launch());
		// Both dialogs are shown at once and their remember boxes ticked, with the box id picked
		// by tag.
		ClearQueueDialogFragment.newInstance(Enums.ObjectType.AUDIO, Enums.ObjectType.VIDEO).show(home.getSupportFragmentManager(), "clear");
		new AddToQueueDialogFragment().show(home.getSupportFragmentManager(), "add");
		run(500);
		for (String tag : new String[] { "clear", "add" }) {
			int box = tag.equals("clear") ? R.id.wizard_clear_queue_checkbox : R.id.wizard_add_to_queue_checkbox;
			((CheckBox) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(box)).setChecked(true);
		}
		// Answering "clear" negatively and "add" positively, with the boxes ticked, must store
		// FALSE for clear queue and TRUE for show playlist.
		click(home, "clear", R.id.wizard_clear_queue_negative);
		click(home, "add", R.id.wizard_add_to_queue_positive);
		assertEquals(Boolean.FALSE, AppPreferences.getClearQueue());
		assertEquals(Boolean.TRUE, AppPreferences.getShowPlaylist());
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.RendererDiscovery")
	public void theLocalRendererOfTheModelOffersAdtsAndWmaApart() throws Exception {
		// The model is set before ready(), so the stack starts with it in place.
		ShadowBuild.setModel("HB-100");
		ready();
		tm_int32_class_j context = new tm_int32_class_j(0), count = new tm_int32_class_j(0);
		// A control point context walks every renderer and collects each entry of its
		// comma-separated SinkProtocolInfo.
		tm_dmr_cp_j.tm_dmrcp_create_context_jni(context);
		tm_dmr_cp_j.tm_dmrcp_get_count_jni(context.Value, count);
		List<String> protocols = new ArrayList<>();
		for (int i = 0; i < count.Value; i++) {
			tm_string_class_j value = new tm_string_class_j(null);
			tm_dmr_cp_j.tm_dmrcp_go_index_jni(context.Value, i);
			tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(context.Value, "SinkProtocolInfo", 0, 0, value);
			// String.valueOf keeps a null value from failing the split.
			protocols.addAll(Arrays.asList(String.valueOf(value.Value).split(",")));
		}
		assertTrue(protocols.contains("http-get:*:audio/vnd.dlna.adts:*"));
		assertTrue(protocols.contains("http-get:*:audio/x-ms-wma:*"));
	}
}
