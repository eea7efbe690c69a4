/*
 * Shows the open browser tabs of one web view fragment as a grid of thumbnails and captions, from
 * which the user can switch to, close or add a tab. onCreate finds the tab manager by the fragment
 * id passed in the intent, and every tab action goes through that manager. After an action the
 * activity finishes with the slide animation, except after a close that leaves more than one tab.
 * The grid adapter reads the tab count and the tabs live from the same manager, so each change is
 * followed by notifyDataSetChanged.
 */
package com.pv.twonkybeam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

public class PagesOverlayActivity extends Activity {
	/**
	 * The tab source shared by the grid and all actions. It is null when the intent carried no
	 * fragment id; then the grid is empty and every action only closes the overlay.
	 */
	private TabPagerAdapter pageManager;
	private PageGridAdapter gridAdapter;
	private Button newPageButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		Log.i("PagesOverlayActivity","onCreate()");
		// Sets the slide animation for this activity's entrance; the same pair is reused on every
		// exit path.
		overridePendingTransition(R.anim.slideup, R.anim.slidedown);

		
		setContentView(R.layout.web_pages);
		
		// 0 is the default when the extra is missing, so an id of 0 is treated as no manager.
		final Integer fragmentId = getIntent().getIntExtra(WebViewFragment.FRAGMENT_ID_KEY, 0);
		
		if (fragmentId == 0)
		{
			Log.e("PagesOverlayActivity","No id defined for webview manager.");
			pageManager = null;
		}
		else
		{
			pageManager = (TabPagerAdapter) WebViewFragment.getWebViewManager(fragmentId);
		}
		
		final GridView gridview = (GridView) findViewById(R.id.pages_grid);
		gridAdapter = new PageGridAdapter();
		if (gridview != null && gridAdapter != null)
		{
			gridview.setAdapter(gridAdapter);
			gridview.setFocusable(false);
		}
		newPageButton = (Button) findViewById(R.id.open_new_page_btn);
		if (newPageButton != null)
		{
			// Sets the enabled state from the current tab count before the button takes initial
			// focus.
			updateNewPageButton();
			newPageButton.requestFocus();
			newPageButton.setOnClickListener(new View.OnClickListener() {
				                        
				@Override
				public void onClick(View v){
					openNewPage();
				}
				                          
			}); 
			
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes counts and thumbnails, since tabs may have changed while the overlay was not
		// in front.
		if (gridAdapter != null)
			gridAdapter.notifyDataSetChanged();
	}
	
	private void closeActivity()
	{
		finish();
		// Called after finish so the exit uses the slide animation instead of the default one.
		overridePendingTransition(R.anim.slideup, R.anim.slidedown);

	}
	
	@Override
	public void onBackPressed () {
		super.onBackPressed();
		overridePendingTransition(R.anim.slideup, R.anim.slidedown);
	}
	
	private void openNewPage()
	{
		Log.v("PagesOverlayActivity","openNewPage()");
		if (pageManager != null)
		{
			// Adds an empty tab without loading any URL; the overlay then closes either way.
			pageManager.addTabWithoutLoad((String) null);
		}
		closeActivity();
	}
	
	private void showPage(int position)
	{
		Log.v("PagesOverlayActivity","showPage() "+position);
		if (pageManager != null)
		{
			// The grid position is used directly as the tab index, matching getItemId, which
			// returns the position itself.
			pageManager.selectTab(position);
		}
		
		closeActivity();
	}
	
	private void closePage(int position)
	{
		Log.v("PagesOverlayActivity","closePage() "+position);
		if (pageManager != null)
		{
			pageManager.removeTab(position);
			// Example: with three tabs, closing one leaves two and the grid is redrawn; with two
			// tabs, closing one leaves one and the overlay closes.
			if (pageManager.getTabCount() > 1)
			{
				updateNewPageButton();
				gridAdapter.notifyDataSetChanged();
			}
			else
			{
				closeActivity();
			}
		}
		
		
	}
	
	private void updateNewPageButton()
	{
		Log.v("PagesOverlayActivity","setNewPageButtonStatus()");
		if (newPageButton != null && pageManager != null)
		{
			// Eight tabs is the cap: at 8 or more the button is disabled, below 8 it is enabled
			// again, and closePage relies on this after each removal.
			if (pageManager.getTabCount() >= 8)
			{
				newPageButton.setEnabled(false);
			}
			else
			{
				newPageButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Adapter over the manager's tabs; each position is a tab index, and the item id is that same
	 * position.
	 */
	private class PageGridAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getPage(position);
		}

		@Override
		public int getCount() {
			Log.v("PagesOverlayActivity","getCount()");
			return pageManager != null ? pageManager.getTabCount() : 0;
		}

		public WebViewTab getPage(int position) {
			Log.v("PagesOverlayActivity","getItem() "+position);
			return pageManager != null ? pageManager.getTab(position) : null;
		}

		@Override
		public long getItemId(int position) {
			Log.v("PagesOverlayActivity","getItemId() "+position);
			return position;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.v("PagesOverlayActivity","getView() "+position);
			Context mContext = getApplicationContext();
	        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(
	                      Context.LAYOUT_INFLATER_SERVICE);
	        
	        // A fresh item view is inflated on every call, so nothing carries over between
	        // positions.
	        View view = layoutInflater.inflate(R.layout.page_grid_item, null);
	        
	        final WebViewTab tab = (WebViewTab) getPage(position);
		    if (tab != null)
		    {
		    	String title = tab.getTitle();
		    	// An empty or null title falls back to the tab URL as the caption.
		    	String caption = TextUtils.isEmpty(title) ? tab.getUrl() : title;
		    	TextView capButton = (TextView) view.findViewById(R.id.caption);
	        	if (capButton != null)
	        	{
	        		capButton.setText(caption);
		        	capButton.setOnClickListener(new View.OnClickListener() {
		                
		    			@Override
		    			public void onClick(View view){
		    				showPage(position);
		    			}
		    			
		    		}); 

	        	}
		    	
		    	
		    	WebView webView = tab.webView;
		    	Picture picture = null;
		    	if (webView != null)
		    	{
		    		// Takes a snapshot of the tab's rendered page. It stays null when the tab has
		    		// no WebView, and the drawable is built from it either way.
		    		picture = webView.capturePicture();
		    	}
		    	
	    	    PictureDrawable pictureDrawable = new PictureDrawable(picture);
	    	    ImageButton imgButton = (ImageButton) view.findViewById(R.id.thumbnail);
	        	if (imgButton != null)
	        	{
	        		imgButton.setFocusable(false);
		    	    
		    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    	    	imgButton.setLayerType( android.view.View.LAYER_TYPE_SOFTWARE, null ); // disable hw acceleration if necessary
		    	    } 

		    		imgButton.setImageDrawable(pictureDrawable);
		    		imgButton.setOnClickListener(new View.OnClickListener() {
		    			                           
		    			@Override
		    			public void onClick(View view){
		    				showPage(position);
		    			}
		    			                          
		    		}); 
	        	}
	        	
	        	
		    }
		    
		    ImageButton closeBtn = (ImageButton) view.findViewById(R.id.close_button);

        	if (closeBtn != null)
        	{
        		// The first tab gets no close button, so position 0 can never be removed from the
        		// overlay.
        		if (position == 0)
        		{
        			closeBtn.setVisibility(View.GONE);
        		}
        		else
        		{
        			closeBtn.setVisibility(View.VISIBLE);
        			closeBtn.setOnClickListener(new View.OnClickListener() {
	                	        
	            				@Override
	            				public void onClick(View view){
	            					closePage(position);
	            				}
	            				                          
	            	}); 
        		}
        	}
		    
		    return view;
		    
	        
		}
		
	}

	

}
