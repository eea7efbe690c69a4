/*
 * Shows the play queue's current video in the video now-playing layout: a thumbnail loaded with
 * Picasso, a title, channel text, a description and a formatted date. It follows the same
 * lifecycle as the music details view, keeping the active-item receiver registered only while
 * resumed and not hidden and rebinding on each broadcast. The thumbnail size and a placeholder
 * drawable scaled to it are prepared in onCreateView and reused by every later bind.
 */
package com.pv.twonkybeam.player.av.nowplaying;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.common.DurationFormatter;

public class NowPlayingVideoDetailsFragment extends NowPlayingDetailsFragment {

	private BitmapDrawable placeholderDrawable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wizard_video_player_now_playing, container, false);

		// bindVideoViews reads both thumbSize and placeholderDrawable, so they are filled here
		// before the first bind below.
		thumbSize.set((int) getResources().getDimension(R.dimen.item_background_small_width),
				(int) getResources().getDimension(R.dimen.item_background_small_height));

		Bitmap placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_list_default_videos);
		placeholderBitmap = Bitmap.createScaledBitmap(placeholderBitmap, thumbSize.x, thumbSize.y, false);
		placeholderDrawable = new BitmapDrawable(getResources(), placeholderBitmap);
		bindVideoViews(view);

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
		return (view != null) ? bindVideoViews(view) : false;
	}

	/**
	 * Thumbnail width and height in pixels, taken from the small item background dimensions with
	 * the fraction dropped (120.7 becomes 120); both stay zero until onCreateView fills them.
	 */
	final Point thumbSize = new Point();

	private boolean bindVideoViews(View fragmentView) {

		boolean result = false;

		if (getQueueMaster() == null) {
			return result;
		}

		BeamInfo item = getQueueMaster().getCurrentItem();

		if (item == null) {
			return result;
		}

		final String title = item.getTitle();
		// The thumbnail source is taken from getParentId() and the channel text from
		// getAlbumArtUri(); an empty source falls back to the default video icon below.
		final String imageUrl = item.getParentId();
		final String channel = item.getAlbumArtUri();
		DurationFormatter.formatDuration((int) item.getDuration(), false);
		final String description = item.getDescription();
		// The date line shows DurationFormatter.formatDate applied to getFileSize().
		final long date = item.getFileSize();

		final ImageView thumbView = (ImageView) fragmentView.findViewById(R.id.video_player_now_playing_thumb);
		final TextView titleView = (TextView) fragmentView.findViewById(R.id.video_player_now_playing_media_title);
		final TextView channelView = (TextView) fragmentView.findViewById(R.id.video_player_now_playing_channel);
		final TextView descriptionView = (TextView) fragmentView.findViewById(R.id.video_player_now_playing_description);
		final TextView dateView = (TextView) fragmentView.findViewById(R.id.video_player_now_playing_date);

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				titleView.setText(title);
				// Both branches use the same placeholder, resize and centerCrop, so the default
				// icon and a loaded thumbnail fill the same size; TextUtils.isEmpty treats null
				// and an empty string alike.
				if (TextUtils.isEmpty(imageUrl)) {
					TwonkyBeamApplication.picasso.load(R.drawable.icon_list_default_videos)
							.placeholder(placeholderDrawable)
							.resize(thumbSize.x, thumbSize.y).centerCrop().into(thumbView);
				} else {
					TwonkyBeamApplication.picasso.load(imageUrl)
							.placeholder(placeholderDrawable)
							.resize(thumbSize.x, thumbSize.y).centerCrop().into(thumbView);
				}
				channelView.setText(channel);
				descriptionView.setText(description);
				// The date is written only when the inflated layout contains the date view.
				if (dateView != null) {
					dateView.setText(DurationFormatter.formatDate(date));
				}
			}
		});

		result = true;
		return result;
	}
}
