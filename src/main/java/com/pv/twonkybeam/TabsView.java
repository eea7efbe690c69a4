/*
 * Horizontal strip of browser tab buttons followed by a plus button, driven by a
 * TabbedWebViewManager that must be set before tabs are added or closed. Each tab button and title
 * carries its WebViewTabView as a view tag. One shared listener reads that tag and asks the
 * manager to show the tab. The plus button is kept as the last child and is disabled while eight
 * tabs are open.
 */
package com.pv.twonkybeam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TabsView extends LinearLayout {

	private LinearLayout tabLayout;
	private TabbedWebViewManager manager;
	private ImageButton plusButton;
	private final BrowserActivity activity;

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			activity = null;
		} else {
			// The context must be a BrowserActivity. In the layout editor there is none, so
			// activity stays null there.
			activity = (BrowserActivity) context;
		}
	}

	public void setWebViewManager(TabbedWebViewManager manager) {
		this.manager = manager;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		tabLayout = (LinearLayout) findViewById(R.id.tab_scroll_layout);
		plusButton = (ImageButton) findViewById(R.id.plus_btn);
		if (plusButton != null) {
			// set visible
			plusButton.setVisibility(View.VISIBLE);
			plusButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					if (manager != null) {
						// Tab creation is handed to the manager's own listener; clicks before a
						// manager is set are ignored.
						manager.getNewTabClickListener().onClick(view);
					}
				}

			});

		}
	}

	/**
	 * Binds the fixed home tab from the layout instead of inflating one; it gets the default
	 * favicon, a localized title and no close button.
	 */
	public void setupHomeTab(WebViewTabView homeTab) {
		// setup home tab
		final View homeTabContainer = findViewById(R.id.home_tab);
		homeTab.container = homeTabContainer;
		ImageView view = (ImageView) homeTabContainer.findViewById(R.id.tab_page_icon);
		homeTab.bindFaviconView(view);
		view.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_favicon_default));

		TextView tabTitle = (TextView) homeTabContainer.findViewById(R.id.tab_page_url);

		homeTab.bindTitleView(tabTitle);
		tabTitle.setText(activity.getResources().getString(R.string.homeTab));
		tabTitle.setTextSize(16);
		tabTitle.setTag(homeTab);
		tabTitle.setOnClickListener(tabClickListener);

		homeTab.closeButton = (ImageButton) homeTabContainer.findViewById(R.id.tab_delete_btn);
		homeTab.closeButton.setVisibility(GONE);
		RelativeLayout tabButton = (RelativeLayout) homeTabContainer.findViewById(R.id.tab_button);
		tabButton.setTag(homeTab);

		tabButton.setOnClickListener(tabClickListener);
	}

	public void setSelectedTab(View selectedTab) {
		int count = tabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = tabLayout.getChildAt(i);
			// Only the given view is selected; every other child, the plus button included, is
			// cleared.
			view.setSelected(view == selectedTab);
		}
	}

	public void addTab(final WebViewTabView tab) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final RelativeLayout tabContainer = (RelativeLayout) inflater.inflate(R.layout.tab_button, (ViewGroup) activity.findViewById(R.id.tab_layout), false);
		final RelativeLayout tabButton = (RelativeLayout) tabContainer.findViewById(R.id.tab_button);
		// Removing the plus button and adding it back keeps it after the new tab.
		tabLayout.removeView(plusButton);
		tabLayout.addView(tabContainer);
		setSelectedTab(tabContainer);
		tabLayout.addView(plusButton);
		int tabCount = manager == null ? 0 : manager.getTabCount();
		// This is an equality test, so only a count of exactly 8 at this point disables the
		// button. The close handler enables it again once the count drops below 8.
		if (tabCount == 8) {
			plusButton.setEnabled(false);
		}

		tab.container = tabContainer;
		tab.bindFaviconView((ImageView) tabContainer.findViewById(R.id.tab_page_icon));
		TextView tabTitle = (TextView) tabContainer.findViewById(R.id.tab_page_url);
		tabTitle.setTag(tab);
		tabTitle.setOnClickListener(tabClickListener);
		tab.bindTitleView(tabTitle);

		tab.closeButton = (ImageButton) tabContainer.findViewById(R.id.tab_delete_btn);
		tab.closeButton.setTag(tab);
		tab.closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				WebViewTabView tab = (WebViewTabView) v.getTag();
				// The view leaves the strip before the manager drops the tab.
				tabLayout.removeView(tab.container);
				manager.removeTab(tab);
				if (manager.getTabCount() < 8) {
					plusButton.setEnabled(true);
				}
			}
		});

		tabButton.setTag(tab);
		tabButton.setClickable(true);
		tabButton.setOnClickListener(tabClickListener);
	}

	private final OnClickListener tabClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (manager != null) {
				WebViewTabView tab = (WebViewTabView) view.getTag();
				manager.showTab(tab);
			}
		}
	};

}
