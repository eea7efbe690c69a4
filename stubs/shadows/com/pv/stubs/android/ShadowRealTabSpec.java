package com.pv.stubs.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Stands in for the device's TabSpec, with the framework's TabHost (ShadowRealTabHost): it shadows nothing. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
