/*
 * Mirrors one download item's progress callbacks onto a list row view. The constructor and setView
 * tag the row with the item under R.id.tag_media_item. Each callback first checks that the view's
 * tag still equals this item, so a row that has been rebound to another item is left untouched.
 * State callbacks switch the row's mode through ListItemDownloadDecorator, while onProgress writes
 * the progress text directly and only falls back to a mode change when the bar is hidden.
 */
package com.pv.twonkybeam.download;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pv.download.DownloadItem;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;

public class DownloadItemViewUpdater implements DownloadManagerHelper.ItemProgressListener{
    private final static String TAG = DownloadItemViewUpdater.class.getSimpleName();

	//Instance data
	private final DownloadItem mediaItem;
	private final Context context;
	/**
	 * This field is not final because setView swaps in a new row when the list rebinds, and the
	 * tag check in every callback relies on the tag set there.
	 */
	private View mView;
	
	public DownloadItemViewUpdater(	DownloadItem mediaItem, View view, Context context){
		this.mediaItem = mediaItem;

		this.mView = view;
		
		if (mView != null){
			mView.setTag(R.id.tag_media_item, this.mediaItem);
		}
		
		this.context = context;
	}
	
	@Override
	public void setView(View view){
		mView = view;
		if (mView != null){
			mView.setTag(R.id.tag_media_item, this.mediaItem);
		}
	}
	
	@Override
	public View getView(){
		return mView;
	}
	
	@Override
	public void onStart(){
		
		// mediaItem must be non-null because equals is called on it. A null view, or a tag that
		// names another item, turns the callback into a no-op.
		if (	mView != null && mediaItem.equals(mView.getTag(R.id.tag_media_item))){

			Logger.verbose( TAG,"onStart, mView tag = " + (mView.getTag() == null ? "null" : mView.getTag().toString()));
			
			ListItemDownloadDecorator.setMode(	mView, 
												ListItemDownloadDecorator.ViewModes.DOWNLOADING,
												this.mediaItem);
		}
	}
	@Override
	public void onPending(){
		if (	mView != null && mediaItem.equals(mView.getTag(R.id.tag_media_item))){

			Logger.verbose( TAG,"onPending, mView tag = " + (mView.getTag() == null ? "null" : mView.getTag().toString()));
			
			ListItemDownloadDecorator.setMode(	 	mView, 
													ListItemDownloadDecorator.ViewModes.PENDING, 
													this.mediaItem);
		}
	}
	@Override
	public void onReady(){
		if (	mView != null && mediaItem.equals(mView.getTag(R.id.tag_media_item))){

			Logger.verbose( TAG,"onReady, mView tag = " + (mView.getTag() == null ? "null" : mView.getTag().toString()));
			
			ListItemDownloadDecorator.setMode(	 	mView, 
													ListItemDownloadDecorator.ViewModes.COMPLETE, 
													mediaItem);
		}
	}
	@Override
	public void onError(){
		if (	mView != null && mediaItem.equals(mView.getTag(R.id.tag_media_item))){

			Logger.verbose( TAG,"onError, mView tag = " + (mView.getTag() == null ? "null" : mView.getTag().toString()));
			
			ListItemDownloadDecorator.setMode(	 	mView, 
													ListItemDownloadDecorator.ViewModes.ERROR, 
													mediaItem);
		}
	}
	@Override
	public void onPaused(){
		if (	mView != null && mediaItem.equals(mView.getTag(R.id.tag_media_item))){

			Logger.verbose( TAG,"onPause, mView tag = " + (mView.getTag() == null ? "null" : mView.getTag().toString()));
			
			ListItemDownloadDecorator.setMode(	 	mView, 
													ListItemDownloadDecorator.ViewModes.PAUSED, 
													mediaItem);
		}

	}
	@Override
	public void onProgress(long progress, boolean inBytes, boolean threeboxing){
		if (	mView != null && mediaItem.equals(mView.getTag(R.id.tag_media_item))){
		
			Logger.verbose( TAG,"onProgressChange, mView tag = " + (mView.getTag() == null ? "null" : mView.getTag().toString()));
			
			// The progress bar and its text are found by string view tags rather than ids, so the
			// row layout must carry those tags. Without a ProgressBar under that tag, nothing is
			// updated.
			View view =  mView.findViewWithTag("TAG_PROGRESS_BAR_VIEW");
			if ( 	view != null &&  
					(view instanceof ProgressBar) ) {
		
				ProgressBar pb = (ProgressBar) view;
				
				TextView progressText = (TextView)mView.findViewWithTag("TAG_PROGRESS_TEXT_VIEW");
				 if ( progressText != null ) {
					String text = null;
					 if (inBytes) {
						// Bytes are shown as decimal megabytes with two places in the default
						// locale; for example, 2,500,000 becomes 2.50 MB. Otherwise the raw value
						// fills the resource string's format.
						text = String.format("%.2f MB", (double) (progress) / 1000000.0);
					 } else {
					    text = String.format(context.getResources().getString(R.string.my_media_downloaded_item_progress_text), progress);
	
					 }
					 if( threeboxing ) {
						 // The threeboxing suffix is appended after either form of the text.
						 text = text + context.getResources().getString(R.string.my_media_downloaded_item_3box_progress_text);
					 }
					 progressText.setText(text);
				 }
		
				// A progress tick that arrives while the bar is hidden puts the row back into
				// DOWNLOADING mode so that the bar appears.
				if (!pb.isShown()){
					ListItemDownloadDecorator.setMode(mView, ListItemDownloadDecorator.ViewModes.DOWNLOADING, mediaItem);
				}
			}
		}
	}

}
