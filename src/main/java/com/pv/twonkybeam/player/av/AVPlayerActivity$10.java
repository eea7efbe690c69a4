/*
 * Runnable that acts only if the activity's pendingCount still equals the index passed to the
 * IndexedRunnable constructor. In that case it switches the ViewAnimator to child 3, unless child
 * 0 is showing.
 */
package com.pv.twonkybeam.player.av;

import android.widget.ViewAnimator;

import com.pv.twonkybeam.log.Logger;

class AVPlayerActivity$10 extends AVPlayerActivity.IndexedRunnable {
    final AVPlayerActivity activity;
    final ViewAnimator val$animator;

    AVPlayerActivity$10(AVPlayerActivity activity, int idx, ViewAnimator viewAnimator) {
        activity.super(idx);
        this.activity = activity;
        this.val$animator = viewAnimator;
    }

    @Override
    public void run() {
        // Any other pendingCount value marks this run as stale, so it only logs and changes
        // nothing.
        if (this.activity.pendingCount.get() != this.index) {
            Logger.debug(AVPlayerActivity.TAG, "updateOverlayStatus() audio id old " + this.index);
        } else if (this.val$animator.getDisplayedChild() != 0) {
            Logger.debug(AVPlayerActivity.TAG, "updateOverlayStatus() audio showing id " + this.index);
            this.val$animator.setDisplayedChild(3);
        }
    }
}
