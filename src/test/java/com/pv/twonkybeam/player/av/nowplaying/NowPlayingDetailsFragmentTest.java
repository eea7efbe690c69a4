package com.pv.twonkybeam.player.av.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkysdk.Enums;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingDetailsFragmentTest {

	/** The now-playing details follow the queue's item-changed broadcast. */
	@Test
	public void detailsFollowTheQueuesItemChange() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		NowPlayingMusicDetailsFragment details = new NowPlayingMusicDetailsFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commitNow();
		PlayQueue queue = new PlayQueue();
		queue.setContext(activity);
		details.setQueueMaster(queue);
		BeamInfo item = new BeamInfo();
		item.setTitle("two");
		item.setObjectClass(Enums.UpnpClass.AUDIO_ITEM);
		queue.add(new ArrayList<>(List.of(item)));
		queue.getCurrentItem(); // the first ask for the current item broadcasts it
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("two", ((TextView) details.getView().findViewById(R.id.music_player_now_playing_song_title)).getText().toString());
	}
}
