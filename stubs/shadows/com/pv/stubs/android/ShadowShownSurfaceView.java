package com.pv.stubs.android;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host stand-in for the surface that a device's window gives a SurfaceView: the host's SurfaceView never gets one,
 * so its holder's callbacks never hear of it (the video player waits for it before it plays). As on a device, a
 * SurfaceView that is shown at a draw of its window gets its surface (surfaceCreated, then surfaceChanged with the
 * view's size), and loses it (surfaceDestroyed) at a draw where it is no longer shown.
 */
@Implements(SurfaceView.class)
public class ShadowShownSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private boolean created;

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		view.getViewTreeObserver().addOnPreDrawListener(() -> {
			if (view.isShown() != created) {
				created = !created;
				SurfaceHolder holder = getHolder();
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(getFakeSurfaceHolder().getCallbacks())) {
					if (created) {
						callback.surfaceCreated(holder);
						// The format passed is always RGBA_8888, whatever format was requested
						// through the holder, and the size is always the view's own. On a device
						// the callback gets the surface's requested format and size.
						callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
					} else {
						callback.surfaceDestroyed(holder);
					}
				}
			}
			return true;
		});
	}
}
