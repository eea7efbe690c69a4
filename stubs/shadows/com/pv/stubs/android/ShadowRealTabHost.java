package com.pv.stubs.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for the device's TabHost, which the host's own shadow replaces by a list that finds its TabWidget only
 * in an activity's views: a tab host built in code (the player's FragmentTabHost) then has none. This shadow
 * shadows nothing, so the framework's TabHost runs.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
