/*
 * Fills one music row of the player queue list from a BeamInfo: a 1-based index, title, formatted
 * duration, the two credit fields and a hyphen separator between them. Child views are looked up
 * once and cached in a holder kept as the row view's tag, so a recycled row skips findViewById. A
 * null item still shows its index, but its texts are blank and the separator is hidden.
 */
package com.pv.twonkybeam.player.av.queue.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.common.DurationFormatter;

public class MusicItemRenderer extends ItemRenderer {
	private final int itemHeight;
	
	private static class MusicViewHolder {
		TextView indexView;
		TextView titleView;
		TextView durationView;
		TextView artistView;
		TextView albumView;
		TextView separatorView;
	}
	
	public MusicItemRenderer(Context context) {
		itemHeight = context.getResources().getDimensionPixelOffset(R.dimen.player_list_item_height);		
	}

	@Override
	public void render(View view, int position, BeamInfo item) {
		if (view==null) {
			return;
		}
		
		// A row view without a tag is new, so the holder is built and attached before its fields
		// are filled, and later calls on the same view reuse it.
		MusicViewHolder h = (MusicViewHolder) view.getTag();
		if ( h == null ) {
			h = new MusicViewHolder();
			
			view.setTag(h);
			
			h.indexView = (TextView)view.findViewById(R.id.wizard_player_music_list_item_media_index);
			h.titleView = (TextView)view.findViewById(R.id.wizard_player_music_list_item_media_title);
			h.durationView = (TextView)view.findViewById(R.id.wizard_player_music_list_item_duration);
			h.artistView = (TextView)view.findViewById(R.id.wizard_player_music_list_item_artist);
			h.albumView = (TextView)view.findViewById(R.id.wizard_player_music_list_item_album);					
			h.separatorView = (TextView)view.findViewById(R.id.player_music_list_hyphen1);
		}
		
		
		// The index is shown 1-based, so position 0 displays "1".
		String indexText = Integer.valueOf(position+1).toString();
		String titleText = "";
		String durationText = "";
		String artistText = "";
		String albumText = "";
		// INVISIBLE rather than GONE keeps the separator's space, so the row layout does not shift
		// for empty items.
		int hyphenVisibility = View.INVISIBLE;

		if ( item != null) {
			titleText = item.getTitle();
			durationText = DurationFormatter.formatDuration((int)item.getDuration(), false);
			// BeamInfoFactory keeps a track's album in artist and its artist in album.
			artistText = item.getAlbum();
			albumText = item.getArtist();
			
			hyphenVisibility = View.VISIBLE;
		}
		
		h.indexView.setText(indexText);
		h.titleView.setText(titleText);
		h.durationView.setText(durationText);
		h.artistView.setText(artistText);
		h.albumView.setText(albumText);
		h.separatorView.setVisibility(hyphenVisibility);
	}
	
	
}
