package com.pv.stubs.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** The platform's own TabHost.TabSpec, with ShadowRealTabHost: indicator and content as on a device. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
