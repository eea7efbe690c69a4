/*
 * Ties a WebViewManager to a TabsView strip. Each tab is created as a WebViewTabView, the first
 * tab becomes the home tab, new tabs are appended to the strip, and selecting a tab highlights its
 * container view. The constructor registers this manager with tabsView.
 */
package com.pv.twonkybeam;

public class TabbedWebViewManager extends WebViewManager {

    private final TabsView tabsView;

    public TabbedWebViewManager(WebViewFragment fragment, TabsView tabsView) {
        super(fragment);
        this.tabsView = tabsView;
        tabsView.setWebViewManager(this);
    }

    @Override
    protected WebViewTab createTab() {
        return new WebViewTabView();
    }

    @Override
    protected void onTabAttached(WebViewTab firstTab) {
        tabsView.setupHomeTab((WebViewTabView) firstTab);
    }

    @Override
    protected BeamWebView reuseLastWebView(String url) {
        return super.reuseLastWebView(url);
    }

    @Override
    protected void onTabSelected(WebViewTab newTab) {
        tabsView.setSelectedTab(((WebViewTabView) newTab).container);
    }

    @Override
    protected void onTabCreated(WebViewTab newTab) {
        super.onTabCreated(newTab);
        tabsView.addTab((WebViewTabView) newTab);
    }
}
