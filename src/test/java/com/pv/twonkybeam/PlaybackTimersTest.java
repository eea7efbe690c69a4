package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pv.rendererqueue.RendererQueueTest;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.twonky.TwonkyManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The playback manager's resume positions, slide show and inactivity timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class)
public class PlaybackTimersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final String media = System.getProperty("stub.media", "stubs/media");
	private Intent state;

	@After
	public void restoreMedia() {
		System.setProperty("stub.media", media);
	}

	private void command(Activity a, String command) throws Exception {
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("Twonky Beam Play Action").putExtra("Twonky Beam Play Command", command));
		BeamPlaybackTest.run(1000);
	}

	/**
	 * Beams two files of a folder of its own from the home screen (WAVs of ten minutes, or photos) to the local renderer,
	 * or to the renderer named (no player opens then); returns the last activity.
	 */
	private Activity beam(String renderer, String... names) throws Throwable {
		File root = folder.newFolder();
		for (String name : names) {
			if (name.endsWith(".wav")) {
				RendererQueueTest.wav(new File(root, name), 600);
			} else {
				Files.copy(new File(media, "picture/sample.png").toPath(), new File(root, name).toPath());
			}
		}
		System.setProperty("stub.media", root.getPath());
		Activity home = StartTest.home(StartTest.launch());
		StartTest.await(() -> TwonkyManager.getInstance() != null && TwonkyManager.getInstance().isReady());
		StartTest.await(() -> RendererDiscovery.getInstance().getRendererCount() > 1);
		LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				state = i;
			}
		}, new IntentFilter("Twonky Beam State Action"));
		for (int i = 0; renderer != null && i < RendererDiscovery.getInstance().getRendererCount(); i++) {
			if (renderer.equals(RendererDiscovery.getInstance().getRendererInfo(i).getDeviceName())) {
				BeamPlaybackManager.getInstance().setRenderer(RendererDiscovery.getInstance().getRendererInfo(i));
				AppPreferences.setSavedRenderer(true);
			}
		}
		BeamPlaybackTest.beamRoot(home, 2);
		Activity player = renderer != null ? home : StartApp.launch(shadowOf(home).getNextStartedActivity());
		command(player, "status 200 test");
		StartTest.await(() -> state != null && "one".equals(state.getStringExtra("title")));
		return player;
	}

	/**
	 * A track stopped half way (as the player does when it leaves) starts there again from the notification's play
	 * (a bare play command; on a remote renderer the manager queues the playlist's current item itself).
	 */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.BeamPlaybackManager$BeamManagerHolder")
	public void aStoppedTrackResumesWhereItWasLeft() throws Throwable {
		Activity home = beam("Stand-in Renderer", "one.wav", "two.wav");
		BeamPlaybackManager.getInstance().seek(50);
		StartTest.await(() -> state.getIntExtra("elapsed", 0) >= 300000);
		BeamInfo one = BeamPlaybackManager.getInstance().getPlayerQueue().getCurrentItem();
		BeamPlaybackManager.getInstance().stop();
		StartTest.await(() -> one.getSeekPos() >= 300000 && "stopped".equals(state.getStringExtra("status")));
		command(home, "play");
		StartTest.await(() -> "playing".equals(state.getStringExtra("status")) && state.getIntExtra("elapsed", 0) >= 300000);
		assertEquals("one", state.getStringExtra("title"));
	}

	/** Play in the photo player (after a pause) runs the slide show at the interval chosen there, 10 s after 5. */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.player.photo.PhotoPlayerControlsFragment")
	public void photosAdvanceAtTheSlideShowInterval() throws Throwable {
		Activity player = beam(null, "one.png", "two.png");
		player.findViewById(R.id.bt_wizard_photo_playback_controls_slideshow).performClick();
		assertEquals(10, AppPreferences.getPhotoInterval());
		command(player, "pause");
		player.findViewById(R.id.ibt_wizard_photo_playback_controls_play).performClick();
		BeamPlaybackTest.run(8000);
		assertEquals("one", state.getStringExtra("title"));
		StartTest.await(() -> "two".equals(state.getStringExtra("title")));
		assertEquals(10000, state.getIntExtra("slideShowDelay", 0));
	}

	/** Photos beamed to a remote renderer from a list (no player opens) start there and advance on their own. */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.player.photo.PhotoPlayerQueue$MessageHandler")
	public void photosBeamedToARemoteRendererAdvanceOnTheirOwn() throws Throwable {
		beam("Stand-in Renderer", "one.png", "two.png");
		StartTest.await(() -> "two".equals(state.getStringExtra("title")));
	}

	/** A track paused on "This phone" moves where it is sought, stays paused and plays on from there. */
	@Test
	@Config(instrumentedPackages = "com.pv.ldmr.LocalDmrRenderer")
	public void aPausedTrackOnThisPhoneMovesWhereItIsSought() throws Throwable {
		Activity player = beam(null, "one.wav", "two.wav");
		// a track is paused once it plays
		StartTest.await(() -> "playing".equals(state.getStringExtra("status")));
		command(player, "pause");
		StartTest.await(() -> "paused".equals(state.getStringExtra("status")));
		BeamPlaybackManager.getInstance().seek(50);
		StartTest.await(() -> state.getIntExtra("elapsed", 0) == 300000);
		assertEquals("paused", state.getStringExtra("status"));
		command(player, "play");
		StartTest.await(() -> "playing".equals(state.getStringExtra("status")) && state.getIntExtra("elapsed", 0) > 300000);
	}

	/** A track sought on "This phone" while it is still being prepared plays from there once it is ready. */
	@Test
	@Config(instrumentedPackages = "com.pv.renderers.TWBBRendererQueue")
	public void aTrackSoughtWhilePreparingOnThisPhonePlaysFromThere() throws Throwable {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 8000));
		beam(null, "one.wav", "two.wav");
		BeamPlaybackManager.getInstance().seek(50);
		StartTest.await(() -> state.getIntExtra("elapsed", 0) >= 300000);
	}

	/** A skip on "This phone" while the track is still being prepared plays from there, not from the start. */
	@Test
	@Config(instrumentedPackages = "com.pv.renderers.TWBBRendererQueue$HelperThread")
	public void aSkipWhilePreparingOnThisPhonePlaysFromThere() throws Throwable {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 8000));
		beam(null, "one.wav", "two.wav");
		BeamPlaybackManager.getInstance().setPlaybackPosition(300000);
		StartTest.await(() -> state.getIntExtra("elapsed", 0) >= 300000);
	}

	/** A session left paused is released after ten minutes without use. */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.BeamPlaybackManager$HelperThread")
	public void aPausedSessionIsReleasedAfterTenMinutes() throws Throwable {
		Activity player = beam(null, "one.wav", "two.wav");
		command(player, "pause");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
		BeamPlaybackTest.run(1000);
		assertEquals("paused", state.getStringExtra("status"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		StartTest.await(() -> "stopped".equals(state.getStringExtra("status")));
		assertNull(BeamPlaybackManager.getInstance().getNowPlaying());
	}
}
