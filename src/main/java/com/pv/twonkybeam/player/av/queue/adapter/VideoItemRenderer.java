/*
 * Fills one video row of the player queue list: a 1-based index, title, duration, two more text
 * fields and a thumbnail button loaded through the shared Picasso instance at the configured
 * thumbnail size. Child views are looked up once per row view and cached in a holder stored as its
 * tag. Values start as blanks with the generic ITEM class, so a null item yields an index-only row
 * with a visible, empty duration and the default video icon.
 */
package com.pv.twonkybeam.player.av.queue.adapter;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.common.DurationFormatter;
import com.pv.twonkybeam.common.DurationTextView;
import com.pv.twonkysdk.Enums;

public class VideoItemRenderer extends ItemRenderer {
	private final int itemHeight;
	private final Point thumbSize = new Point();
	
	private static class VideoViewHolder {
		TextView indexView;
		TextView titleView;
		DurationTextView durationView;
		TextView channelView;
		TextView dateView;
		ImageButton thumbButton;
	}
	
	public VideoItemRenderer(Context context) {
		itemHeight = context.getResources().getDimensionPixelOffset(R.dimen.player_list_item_height);		
		thumbSize.set((int) context.getResources().getDimension(
				R.dimen.wizard_video_thumb_width),
				(int) context.getResources().getDimension(
				R.dimen.wizard_video_thumb_height));
	}
	
	@Override
	public void render(View view, int position, BeamInfo item) {
		if (view == null ) {
			return;
		}
		
		VideoViewHolder h = (VideoViewHolder) view.getTag();
		if ( h == null ) {
			h = new VideoViewHolder();
			
			view.setTag(h);
			
			h.indexView = (TextView)view.findViewById(R.id.wizard_player_video_list_item_media_index);
			h.titleView = (TextView)view.findViewById(R.id.wizard_player_video_list_item_media_title);
			h.durationView = (DurationTextView)view.findViewById(R.id.wizard_player_video_list_item_duration);
			h.channelView = (TextView)view.findViewById(R.id.wizard_player_video_list_item_channel);
			h.dateView = (TextView)view.findViewById(R.id.wizard_player_video_list_item_date);
			h.thumbButton = (ImageButton)view.findViewById(R.id.wizard_player_video_list_item_thumb);					
		}
		
		
		String indexText = Integer.valueOf(position+1).toString();
		String titleText = "";
		String durationText = "";
		String channelText = "";
		String dateText = "";
		String thumbUrl = "";
		// Defaulting to ITEM means the live check below needs no null test when item is null.
		Enums.UpnpClass upnpClass = Enums.UpnpClass.ITEM;
		
		if ( item != null) {
			titleText = item.getTitle();
			durationText = DurationFormatter.formatDuration(item.getDuration(), false);
			channelText = (item.getAlbumArtUri() == null)? "":item.getAlbumArtUri();
			dateText = DurationFormatter.formatDate(item.getFileSize());
			thumbUrl = item.getThumbnailUrl();	
			upnpClass = item.getObjectClass();
		}
		
		h.indexView.setText(indexText);
		h.titleView.setText(titleText);
		// Live items and VIDEO_BROADCAST objects hide the duration, and INVISIBLE keeps its space;
		// the duration text is still set either way.
		if (upnpClass.isLive() || upnpClass.equals(Enums.UpnpClass.VIDEO_BROADCAST) ) {
			h.durationView.setVisibility(View.INVISIBLE);
		} else {
			h.durationView.setVisibility(View.VISIBLE);
		}
		h.durationView.setDuration(durationText);
		h.channelView.setText(channelText);
		h.dateView.setText(dateText);
		
		if(!TextUtils.isEmpty(thumbUrl)){
			TwonkyBeamApplication.picasso.load(thumbUrl)
				.resize(thumbSize.x, thumbSize.y)
				.into(h.thumbButton);
		} else {
			// Cancelling first stops a load that was still pending when this recycled row showed
			// another item from later replacing the default icon.
			TwonkyBeamApplication.picasso.cancelRequest(h.thumbButton);
			h.thumbButton.setImageResource(R.drawable.icon_list_default_videos);
		}
		
		h.thumbButton.setTag(position);
		// An ImageButton is focusable by default, and inside a ListView row that stops the row
		// itself from receiving clicks.
		h.thumbButton.setFocusable(false);
	}
}
