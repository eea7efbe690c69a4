/*
 * Checks that the now-playing detail fragments render what a PlayQueue holds. The music fragment
 * is tested both ways: attached to an empty queue and updated by the queue's item-changed
 * broadcast, and given a filled queue before attaching, where artist and album come from a
 * metadata map passed through BeamInfoFactory. The video fragment must show title and channel as
 * soon as its view is created, with the shared Picasso instance swapped for a fresh one and
 * restored afterwards.
 */
package com.pv.twonkybeam.player.av.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.BeamInfoFactory;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.Enums.Metadata;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingDetailsFragmentTest {

	/** The now-playing details follow the queue's item-changed broadcast. */
	@Test
	public void detailsFollowTheQueuesItemChange() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		NowPlayingMusicDetailsFragment details = new NowPlayingMusicDetailsFragment();
		// The fragment is attached while the queue is still empty, so the title checked below has
		// to come from the later broadcast.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commitNow();
		PlayQueue queue = new PlayQueue();
		queue.setContext(activity);
		details.setQueueMaster(queue);
		BeamInfo item = new BeamInfo();
		item.setTitle("two");
		item.setObjectClass(Enums.UpnpClass.AUDIO_ITEM);
		queue.add(new ArrayList<>(List.of(item)));
		queue.getCurrentItem(); // the first ask for the current item broadcasts it
		// Runs the broadcast posted by getCurrentItem, which is what updates the attached
		// fragment.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("two", ((TextView) details.getView().findViewById(R.id.music_player_now_playing_song_title)).getText().toString());
	}

	/** A server track's artist and album show under their own labels. */
	@Test
	@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkybeam.player.av.nowplaying.NowPlayingMusicDetailsFragment")
	public void aTracksArtistAndAlbumShowUnderTheirLabels() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		NowPlayingMusicDetailsFragment details = new NowPlayingMusicDetailsFragment();
		PlayQueue queue = new PlayQueue();
		HashMap<String, String> map = new HashMap<>();
		// Keys are the metadata names as getTwonkyValue gives them; the protocol info carries an
		// audio/mpeg mime type.
		map.put(Metadata.TITLE.getTwonkyValue(), "Song");
		map.put(Metadata.ARTIST.getTwonkyValue(), "Singer");
		map.put(Metadata.ALBUM.getTwonkyValue(), "Record");
		map.put(Metadata.RESOURCE_PROTOCOLINFO.getTwonkyValue(), "http-get:*:audio/mpeg:*");
		queue.add(new ArrayList<>(List.of(BeamInfoFactory.createBeamInfoFromMap(map))));
		// Here the queue is set before the fragment is attached, so creating its view is what
		// reads the current item.
		details.setQueueMaster(queue);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Singer", ((TextView) details.getView().findViewById(R.id.music_player_now_playing_artist)).getText().toString());
		assertEquals("Record", ((TextView) details.getView().findViewById(R.id.music_player_now_playing_album)).getText().toString());
	}

	/** The video details show the playing item, its channel too, as soon as their view is made. */
	@Test
	public void videoDetailsShowTheCurrentItemWhenTheirViewIsMade() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Picasso shared = TwonkyBeamApplication.picasso;
		// A Picasso built on this activity replaces the shared static for the test; the finally
		// block shuts it down and restores the old one.
		TwonkyBeamApplication.picasso = new Picasso.Builder(activity).build();
		PlayQueue queue = new PlayQueue();
		BeamInfo item = new BeamInfo();
		item.setTitle("clip");
		// The album-art URI holds the text the channel view is expected to show.
		item.setAlbumArtUri("Channel 5");
		item.setObjectClass(Enums.UpnpClass.VIDEO_ITEM);
		queue.add(new ArrayList<>(List.of(item)));
		NowPlayingVideoDetailsFragment details = new NowPlayingVideoDetailsFragment();
		details.setQueueMaster(queue);
		try {
			activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commitNow();
			assertEquals("clip", ((TextView) details.getView().findViewById(R.id.video_player_now_playing_media_title)).getText().toString());
			assertEquals("Channel 5", ((TextView) details.getView().findViewById(R.id.video_player_now_playing_channel)).getText().toString());
		} finally {
			// Removing the fragment first, allowing state loss, detaches its view before the
			// Picasso it used is shut down.
			activity.getSupportFragmentManager().beginTransaction().remove(details).commitNowAllowingStateLoss();
			TwonkyBeamApplication.picasso.shutdown();
			TwonkyBeamApplication.picasso = shared;
		}
	}
}
