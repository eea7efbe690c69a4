/*
 * Keeps an ordered list of browser tabs and shows one BeamWebView at a time as the only child of a
 * FrameLayout taken from the fragment's layout. The constructor creates tab 0 without a view, and
 * attachFirstView supplies the container, the user agent and tab 0's view; it must run before any
 * call that touches the container or the current view. Adding, switching and removing tabs swap
 * the container's child and update currentView and currentTab. These changes are reported to the
 * fragment and to the onTab hooks that subclasses override. Page events from a view reach its tab
 * by matching the view object.
 */
package com.pv.twonkybeam;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pv.twonkybeam.log.Logger;

import java.util.ArrayList;

public class WebViewManager {

	protected WebViewFragment fragment;
	protected ArrayList<WebViewTab> tabs;
	private BeamWebView currentView;
	private WebViewTab currentTab;
	private FrameLayout container;
	private String userAgent;
	/**
	 * Opens a blank tab without loading anything; its url stays null.
	 */
	private final View.OnClickListener addTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addTabWithoutLoad(null);
		}
	};

	public WebViewManager(WebViewFragment fragment) {
		this.fragment = fragment;
		tabs = new ArrayList<WebViewTab>();
		tabs.add(createTab());
	}

	protected WebViewTab createTab() {
		return new WebViewTab();
	}

	public View.OnClickListener getNewTabClickListener() {
		return addTabClickListener;
	}

	public BeamWebView newTab(String url) {
		return addWebView(url, true);
	}

	public BeamWebView addTabWithoutLoad(String url) {
		return addWebView(url, false);
	}

	/**
	 * At 8 tabs, no new view is made; the last tab is reloaded with url instead. If fragment.getActivity()
	 * or the inflater is null, nothing is added and null is returned.
	 */
	public BeamWebView addWebView(String url, boolean loadNow) {
		BeamWebView newWebview = null;
		if (tabs.size() == 8) {
			newWebview = reuseLastWebView(url);
		} else if (fragment.getActivity() == null) {
			return newWebview;
		} else {
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			if (inflater == null) {
				return newWebview;
			} else {
				newWebview = (BeamWebView) inflater.inflate(R.layout.beam_browser_view,
						null);
				newWebview.setUpWebView(fragment.getActivity(), userAgent);
				newWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

				// createTab lets a subclass supply its own tab type. The tab is listed and made
				// current before onTabCreated runs, so the hooks see it as the active tab.
				WebViewTab newTab = createTab();
				newTab.webView = newWebview;
				if (url != null) {
					newTab.setUrl(url);
				}
				newTab.setProgress(-1);

				tabs.add(newTab);

				container.removeAllViews();
				container.addView(newWebview);

				currentView = newWebview;
				currentTab = newTab;

				onTabCreated(newTab);

				// When loadNow is false the view stays blank even if a url was given; the url is
				// only recorded on the tab.
				if (loadNow) {
					newWebview.loadUrl(url);
				}
			}
		}

		return newWebview;
	}

	/**
	 * Points the last tab at url and switches to it, and it always loads, even when addWebView was
	 * called with loadNow false.
	 */
	protected BeamWebView reuseLastWebView(String url) {
		return loadTab(tabs.size() - 1, url);
	}

	protected void onTabCreated(WebViewTab newTab) {
		notifyTabChanged(newTab);
		onTabsChanged();
	}

	private BeamWebView loadTab(int index, String url) {
		WebViewTab tab = tabs.get(index);
		tab.setUrl(url);
		return switchToTab(tab, true);
	}

	/**
	 * Loads into whichever view is current, so attachFirstView must have run first.
	 */
	public BeamWebView navigate(String url) {
		currentTab.setUrl(url);
		currentView.loadUrl(url);
		notifyTabChanged(currentTab);
		return currentView;
	}

	public void selectTab(int index) {
		showTab(tabs.get(index));
	}

	public void showTab(WebViewTab tab) {
		switchToTab(tab, false);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BeamWebView switchToTab(WebViewTab tab, boolean load) {
		BeamWebView newWebview = tab.webView;
		if (newWebview == currentView) {
			Logger.info("WebViewManager", "no change to web view");
			if (load) {
				newWebview.loadUrl(tab.getUrl());
			}
			return currentView;
		}
		container.removeAllViews();
		container.addView(newWebview);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			currentView.onPause();
		}

		currentView = newWebview;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			currentView.onResume();
		}

		currentTab = tab;

		notifyTabChanged(tab);

		if (load) {
			newWebview.loadUrl(tab.getUrl());
		}

		return currentView;
	}

	public WebViewTab getCurrentTab() {
		return currentTab;
	}

	/**
	 * An out-of-range index is logged and ignored.
	 */
	public void removeTab(int index) {
		try {
			removeTab(tabs.get(index));
		} catch (IndexOutOfBoundsException ex) {
			Logger.warn("WebViewManager", "Trying to remove non-existent web view");
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void removeTab(WebViewTab tab) {
		container.removeAllViews();
		WebViewTab newTab = tabs.get(0);
		BeamWebView newView = newTab.webView;
		container.addView(newView);

		tabs.remove(tab);
		destroyView(tab.webView);

		currentView = newView;
		currentTab = newTab;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			currentView.onResume();
		}

		notifyTabChanged(newTab);
		onTabsChanged();
	}

	/**
	 * Needs the fragment's view to exist, since the container is looked up in it. currentTab is
	 * set before the hooks run, but currentView only after them.
	 */
	void attachFirstView(BeamWebView view, String userAgent) {
		container = (FrameLayout) fragment.getView().findViewById(R.id.bm_main_content);
		this.userAgent = userAgent;

		WebViewTab firstTab = tabs.get(0);
		firstTab.webView = view;
		currentTab = firstTab;
		onTabAttached(firstTab);
		onTabSelected(firstTab);

		currentView = view;
		currentView.requestFocus();
	}

	protected void onTabAttached(WebViewTab firstTab) {
	}

	/**
	 * Tells the fragment first and then the subclass hook, so both see the same newly active tab.
	 */
	private void notifyTabChanged(WebViewTab newTab) {
		fragment.onActiveWebViewChanged(newTab);
		onTabSelected(newTab);
	}

	protected void onTabSelected(WebViewTab newTab) {
	}

	protected void onTabsChanged() {
	}

	/**
	 * Here and in the two methods below, only the first tab holding an equal view is updated, and
	 * a view that belongs to no tab is ignored.
	 */
	void updateUrl(String url, BeamWebView fromView) {
		for (WebViewTab tab : tabs) {
			if (tab.webView.equals(fromView)) {
				tab.setUrl(url);
				break;
			}
		}
	}

	void updateTitle(BeamWebView fromView, String title) {
		for (WebViewTab tab : tabs) {
			if (tab.webView.equals(fromView)) {
				tab.setTitle(title);
				break;
			}
		}
	}

	void updateIcons(LayerDrawable layers, Bitmap preview, BeamWebView fromView) {
		for (WebViewTab tab : tabs) {
			if (tab.webView.equals(fromView)) {
				tab.setIcons(layers, preview);
				break;
			}
		}
	}

	/**
	 * True when potentialMain is tab 0's view, the one set by attachFirstView.
	 */
	boolean isMainView(BeamWebView potentialMain) {
		return tabs.get(0).webView.equals(potentialMain);
	}

	public int getTabCount() {
		return tabs.size();
	}

	private void destroyView(BeamWebView webview) {
		if (webview != null) {
			webview.scheduleDestroy();
		}
	}

	/**
	 * Returns the urls of every tab except tab 0, in tab order; a tab opened without a url
	 * contributes null.
	 */
	public ArrayList<String> getOtherTabUrls() {
		ArrayList<String> tabUrls = new ArrayList<String>();
		for (int i = 1; i < tabs.size(); i++) {
			tabUrls.add(tabs.get(i).getUrl());
		}
		return tabUrls;
	}
}
