/*
 * Shows one photo thumbnail per queue row, loading the item's thumbnail URL through the
 * application's shared Picasso instance at a fixed icon size. A placeholder bitmap is decoded and
 * scaled once in the constructor, then reused both while a load is pending and for items without a
 * URL. The child lookup is cached in a holder kept as the row view's tag.
 */
package com.pv.twonkybeam.player.av.queue.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;

public class PhotoItemRenderer extends ItemRenderer {	
	private BitmapDrawable placeholder;
	private final Point size = new Point();
	
	private static class PhotoViewHolder {
		ImageView icon;
	}
	
	public PhotoItemRenderer(Context context) {		
		size.set((int) context.getResources().getDimension(
				R.dimen.wizard_photo_player_icon_width),
				(int) context.getResources().getDimension(
				R.dimen.wizard_photo_player_icon_height));
		Bitmap  placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_list_default_photos);
		// Scaling to the same size Picasso resizes to gives the placeholder and the loaded image
		// the same dimensions.
		placeholderBitmap = Bitmap.createScaledBitmap(placeholderBitmap, size.x, size.y, false);
		placeholder = new BitmapDrawable(context.getResources(), placeholderBitmap);
	}

	@Override
	public void render(View view, int position, BeamInfo item) {
		if (view == null ) {
			return;
		}
		
		PhotoViewHolder h = (PhotoViewHolder) view.getTag();
		if ( h == null ) {
			h = new PhotoViewHolder();
			
			view.setTag(h);
			
			h.icon = (ImageView)view.findViewById(R.id.iv_wizard_photo_playback_icon);
		}
		
		String thumbUrl = "";
		if ( item != null) {
			thumbUrl = item.getThumbnailUrl();
		}
		
		// TextUtils.isEmpty covers both a null URL from the item and the empty default used for a
		// null item.
		if(!TextUtils.isEmpty(thumbUrl)){
			TwonkyBeamApplication.picasso.load(thumbUrl)
				.placeholder(placeholder)
				.resize(size.x, size.y)
				.centerCrop()
				.into(h.icon);
		} else {
			h.icon.setImageDrawable(placeholder);
		}
		
		h.icon.setTag(position);
		h.icon.setFocusable(false);
	}
}
