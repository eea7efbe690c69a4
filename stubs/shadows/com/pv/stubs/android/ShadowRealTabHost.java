package com.pv.stubs.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Puts the platform's own TabHost back in place of the host's stand-in, which keeps tabs in a list of its own
 * and finds the tab widget only among the activity's views, so that a tab host built in code (the support
 * library's FragmentTabHost in the player) has none before it is attached. Every TabHost method runs as on a
 * device.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
