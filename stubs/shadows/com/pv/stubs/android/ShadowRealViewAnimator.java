package com.pv.stubs.android;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Puts the platform's own ViewAnimator back in place of the host's stand-in, which keeps the displayed child in a
 * field of its own, so that the platform's methods it leaves alone (a ViewSwitcher's getNextView, the player's
 * play/pause switcher) read a child that never changes. Every ViewAnimator method runs as on a device.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
