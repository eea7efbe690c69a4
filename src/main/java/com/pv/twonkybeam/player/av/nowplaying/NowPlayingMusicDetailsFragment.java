/*
 * Shows the play queue's current item as title, artist, album and description text in the music
 * now-playing layout, and rebinds those views each time the active-item broadcast reaches the
 * inherited receiver. The receiver is registered only while the fragment is resumed and not
 * hidden, so refreshes stop once it is paused or hidden. Binding happens once when the view is
 * created and again on each refresh, both through bindMusicViews.
 */
package com.pv.twonkybeam.player.av.nowplaying;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.R;

public class NowPlayingMusicDetailsFragment extends NowPlayingDetailsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wizard_music_player_now_playing, container, false);
		bindMusicViews(view);

		return view;
	}

	@Override
	public void onHiddenChanged(boolean isHidden) {
		if (isHidden) {
			unregisterQueueReceiver();
		} else {
			registerQueueReceiver();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterQueueReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is skipped while isHidden() is true, matching the hidden branch of onHiddenChanged().
		if (!isHidden()) {
			registerQueueReceiver();
		}
	}

	@Override
	public boolean refreshDetails() {
		View view = getView();
		// getView() is null before onCreateView and after the view is destroyed, so a broadcast at
		// those times returns false without touching any view.
		return (view != null) ? bindMusicViews(view) : false;
	}

	private boolean bindMusicViews(View fragmentView) {

		boolean result = false;

		if (getQueueMaster() == null) {
			return result;
		}

		BeamInfo item = getQueueMaster().getCurrentItem();

		if (item == null) {
			return result;
		}

		final String title = item.getTitle();
		// BeamInfoFactory keeps a track's album in artist and its artist in album.
		final String artist = item.getAlbum();
		final String album = item.getArtist();
		final String description = item.getDescription();

		final TextView titleView = (TextView) fragmentView.findViewById(R.id.music_player_now_playing_song_title);
		final TextView artistView = (TextView) fragmentView.findViewById(R.id.music_player_now_playing_artist);
		final TextView albumView = (TextView) fragmentView.findViewById(R.id.music_player_now_playing_album);
		final TextView descriptionView = (TextView) fragmentView.findViewById(R.id.music_player_now_playing_description);

		// Text is set through runOnUiThread so a refresh started by the receiver still updates the
		// views on the UI thread; the method returns true as soon as this is posted, before the
		// text is actually set.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				titleView.setText(title);
				artistView.setText(artist);
				albumView.setText(album);
				descriptionView.setText(description);
			}
		});

		result = true;
		return result;
	}

}
