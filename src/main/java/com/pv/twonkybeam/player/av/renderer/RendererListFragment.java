/*
 * Lists the discovered UPnP renderers in a single-choice list, marks the one the playback manager
 * currently uses and passes the user's pick to the host activity, which must implement
 * LayoutProvider. onCreateView inflates an optional tip header with a checkbox and an empty-list
 * header. onActivityCreated then builds the adapter and measures the widest row, and updateLayout
 * asks the provider for layout params sized to that width and restores the check mark. When the
 * view is destroyed, the checkbox state is saved and the adapter is removed.
 */
package com.pv.twonkybeam.player.av.renderer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.RendererDiscovery;
import com.pv.twonkybeam.RendererInfo;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class RendererListFragment extends ListFragment {
	/**
	 * Argument key that controls whether the tip header is shown; onCreateView reads it with a
	 * default of true when arguments exist.
	 */
	public static final String HEADER_KEY = RendererListFragment.class.getPackage() + ".header";
	
	private static final String TAG = RendererListFragment.class.getSimpleName();
	private LayoutProvider layoutProvider = null;
	private RendererAdapter<RendererInfo> adapter;
	private View emptyView;
	private CheckBox dontShowAgainCheckBox;
	/**
	 * Index of the selected renderer: populateRenderers sets it as a position in the adapter's
	 * list, onListItemClick sets it as a ListView position, and it is INVALID_POSITION when
	 * nothing matches.
	 */
	private int checkedPosition;
	
	/**
	 * Returns the widest natural width among all rows. Each row is built through the adapter,
	 * reusing the previous row as convertView, and measured unconstrained inside a throwaway
	 * FrameLayout parent; an empty adapter gives 0.
	 */
	private int measureMaxWidth(Context context, Adapter adapter) {
		int maxWidth = 0;
		
		FrameLayout parent = new FrameLayout(context);
		View view = null;
		int n = adapter.getCount();
		for (int i=0; i<n; i++) {
			view = adapter.getView(i, view, parent);				
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			
			int w = view.getMeasuredWidth();
			
			if ( w > maxWidth ) {
				maxWidth = w;
			}
		}
		
		return maxWidth;
	}

	/**
	 * the max list item width.
	 */
	private int listWidth = 0;
	private boolean hasHeader = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Populating first sets listWidth and checkedPosition, which updateLayout needs for sizing
		// and for restoring the check.
		populateRenderers(getView());
		
		updateLayout(getView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// With no arguments at all the header is off; with arguments that lack the key it is on.
		if(arguments != null){
			hasHeader = arguments.getBoolean(HEADER_KEY, true);
		} else {
			hasHeader = false;
		}
		
		View mainView = super.onCreateView(inflater, container, savedInstanceState);
		
		tipView = inflater.inflate(R.layout.wizard_player_select_output_tip, null);
		dontShowAgainCheckBox = (CheckBox) tipView.findViewById(R.id.cb_dl_confirm_dont_show_again);
		if(dontShowAgainCheckBox != null){
			// The checkbox starts from the saved preference, and its state is written back in onDestroyView().
			dontShowAgainCheckBox.setChecked(AppPreferences.hasSavedRenderer());
		}
		
		emptyView = inflater.inflate(R.layout.wizard_player_output_devices_empty_list_item, null);
		
		ListView lv = (ListView)mainView.findViewById(android.R.id.list);
		if(lv != null){
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		return mainView;
	}

	@Override
	public void onDestroyView() {
        super.onDestroyView();
        // Provider release, the preference write and adapter removal run on every view teardown,
        // and the checkbox value is saved whether or not the user touched it.
        if(layoutProvider != null){
        	layoutProvider.release();
        }
		if(dontShowAgainCheckBox != null){
			AppPreferences.setSavedRenderer(dontShowAgainCheckBox.isChecked());
		}
		//Remove adapter
		setListAdapter(null);
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Logger.verbose(TAG, "onListItemClick() " + position);
		RendererInfo rendererInfo = (RendererInfo) l.getItemAtPosition(position);

		// The selection is forwarded only while a provider is attached; the row is then checked
		// and its position kept for later updateLayout calls.
		if(rendererInfo != null && layoutProvider != null){
			layoutProvider.onRendererSelected(rendererInfo);
			checkedPosition = position;
			l.setItemChecked(position, true);
		}
	}
	private View tipView;

	/**
	 * To Display upnp device in the renderer list panel
	 */
	private void populateRenderers(View view) {
		int rendererCount = RendererDiscovery.getInstance().getRendererCount();
		
		List<RendererInfo> infos = new ArrayList<RendererInfo>();
		
		RendererInfo selectedRenderInfo = BeamPlaybackManager.getInstance().getRendererInfo();
		// Reset before the scan, so if the current renderer is absent from discovery, nothing is
		// checked.
		checkedPosition = ListView.INVALID_POSITION;
		
		for (int childIdx = 0; childIdx < rendererCount; childIdx++) {
			RendererInfo renderInfo = RendererDiscovery.getInstance()
					.getRendererInfo(childIdx);
			// Null entries are skipped, so checkedPosition indexes the compacted list: if
			// discovery index 1 is null and index 2 matches, it becomes 1. When several names
			// match, the last one wins.
			if(renderInfo == null){
				continue;
			}
			infos.add(renderInfo);
			if(TextUtils.equals(selectedRenderInfo.getDeviceName(), renderInfo.getDeviceName())){
				checkedPosition = infos.size() - 1;
			}
		}
		// Headers are added before setListAdapter, which older Android versions require for
		// addHeaderView.
		if(hasHeader){
			getListView().addHeaderView(tipView);
		}
		if(infos.isEmpty()){
			getListView().addHeaderView(emptyView);
		}
		adapter = new RendererAdapter<RendererInfo>(getActivity(),R.layout.wizard_player_output_devices_list_item, infos);
		setListAdapter(adapter);
		
		listWidth = measureMaxWidth(getActivity(), adapter);
	}
	
    /**
     * Applies provider layout params to the fragment root, with the width taken from listWidth,
     * and to its parent, paints the background black and re-checks the saved renderer; without a
     * provider only the last two steps happen.
     */
    public void updateLayout(View v) {
    	if (v == null) return;
        
        // adjust size based on the widest item
    	if ( getActivity() !=null && layoutProvider != null ) {
    		v.setLayoutParams(layoutProvider.getItemLayoutParams(listWidth));
    	}

    	if ( layoutProvider != null ) {
    		ViewGroup.LayoutParams param = layoutProvider.getListLayoutParams();
    		if ( param != null ) {
    			((View) v.getParent()).setLayoutParams(param);
    		}
    	}
    	
		v.setBackgroundColor(getResources().getColor(R.color.black));

		if(checkedPosition >= 0 && getListView() != null){
			// The tip header takes list position 0, so when the header is shown, adapter index 2
			// is checked at ListView position 3.
			getListView().setItemChecked(hasHeader? checkedPosition + 1 : checkedPosition, true);
		}
    }
    
    public void refresh() {
    	updateLayout(getView());
    }
    

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		 // The host activity is the provider; any other activity fails at once with a
		 // ClassCastException that names it.
		 try {
	        	layoutProvider = (LayoutProvider) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement LayoutProvider");
	        }
	}



	@Override
	public void onDetach() {
		super.onDetach();
		
		layoutProvider = null;
	}



	public static interface LayoutProvider {
    	public ViewGroup.LayoutParams getItemLayoutParams(int width);
    	public ViewGroup.LayoutParams getListLayoutParams();
    	public void onRendererSelected(RendererInfo rendererInfo);
    	public void release();
   }
    
   
	/**
	 * Row adapter that inflates layoutRes, shows the renderer name in a CheckedTextView and puts
	 * its icon to the left via IconTarget.
	 */
	private class RendererAdapter<T> extends ArrayAdapter<RendererInfo> {
		Point thumbSize = new Point();
		int layoutRes;
		int defaultIconRes = R.drawable.icon_list_device_tv;
		
		public RendererAdapter(Context context, int layoutRes, List<RendererInfo> objects) {
			super(context, layoutRes, objects);
			this.layoutRes = layoutRes;
			
			thumbSize.set((int) context.getResources().getDimension(
					R.dimen.wizard_video_thumb_width),
					(int) context.getResources().getDimension(
					R.dimen.wizard_video_thumb_height));
			
			// The fallback icon is the TV one unless the current play queue holds audio, in which
			// case the audio device icon is used.
			Enums.ObjectType type = BeamPlaybackManager.getInstance().getPlayerQueue().getObjectType();
			if(Enums.ObjectType.AUDIO.equals(type)){
				defaultIconRes = R.drawable.icon_list_device_audio;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Android recommends using the reference of the convertView instead
			// of calling inflate. See ViewHolder pattern#.
			if (convertView == null) {
				/*
				 * passing null for the parent - do not attach the inflated hierarchy to
				 * a parent. The layout id passed to inflate() will be treated as a root
				 * layout or a current parent. The layout received as a parameter might
				 * have some layout params defined and they would be ignored.
				 */
				convertView = LayoutInflater.from(getContext())
						.inflate(layoutRes, null);
			} 
			CheckedTextView cv = (CheckedTextView) convertView
					.findViewById(R.id.wizard_player_device_list_item);
			
			RendererInfo item = getItem(position);
			final String deviceLabel = item.getDeviceName();
			String iconUrl = item.getIcon();

			cv.setText(deviceLabel);

			// Icon source, in order: the phone icon for the local device; the renderer's own icon
			// URL, falling back to defaultIconRes on error; otherwise defaultIconRes. Each is
			// resized to the notification icon size and center-cropped.
			IconTarget target = new IconTarget(cv);
			if(item.isLocalDevice()){
				TwonkyBeamApplication.picasso.load(R.drawable.icon_list_renderer_phone)
					.resizeDimen(R.dimen.notification_icon_size, R.dimen.notification_icon_size)
					.centerCrop()
					.into(target);
			} else if (!TextUtils.isEmpty(iconUrl)) {
				TwonkyBeamApplication.picasso.load(iconUrl)
						.error(defaultIconRes)
						.resizeDimen(R.dimen.notification_icon_size, R.dimen.notification_icon_size)
						.centerCrop()
						.into(target);
			} else {
				TwonkyBeamApplication.picasso.load(defaultIconRes)
						.resizeDimen(R.dimen.notification_icon_size, R.dimen.notification_icon_size)
						.centerCrop()
						.into(target);
			}
			
			return convertView;
		}
		
		/**
		 * Picasso callback that places the result as the left compound drawable of the row's text,
		 * so the text and the icon share one view.
		 */
		private class IconTarget implements Target{
			private CheckedTextView textView;

			public IconTarget(CheckedTextView textView){
				this.textView = textView;
			}
			
			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				textView.setCompoundDrawablesWithIntrinsicBounds(defaultIconRes, 0, 0, 0);
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				BitmapDrawable bmd = new BitmapDrawable(getContext().getResources(), bitmap);
				textView.setCompoundDrawablesWithIntrinsicBounds(bmd, null, null, null);
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
				
			}
		}
	}
}
