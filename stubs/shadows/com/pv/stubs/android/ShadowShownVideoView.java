package com.pv.stubs.android;

import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The host's VideoView stand-in, kept beside ShadowShownSurfaceView: a VideoView's attach runs the host's
 * no-op as before (the SurfaceView attach of ShadowShownSurfaceView can't run on the host's VideoView shadow).
 */
@Implements(VideoView.class)
public class ShadowShownVideoView extends ShadowVideoView {
	@Implementation
	protected void onAttachedToWindow() {
	}
}
