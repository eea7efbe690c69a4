/*
 * WebViewManager that ignores tab-change callbacks and gives access to its tabs list by position.
 */
package com.pv.twonkybeam;

public class TabPagerAdapter extends WebViewManager {

    public TabPagerAdapter(WebViewFragment initialWebViewFragment) {
        super(initialWebViewFragment);
    }

    @Override
    protected void onTabsChanged() {
    }

    public WebViewTab getTab(int position) {
        return tabs.get(position);
    }
}
