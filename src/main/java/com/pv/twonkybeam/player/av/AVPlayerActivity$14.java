/*
 * Runnable that checks the activity's pendingCount against the index given to the IndexedRunnable
 * constructor. Only on a match does it switch the ViewAnimator to child 1, and only if child 0 is
 * not the displayed child.
 */
package com.pv.twonkybeam.player.av;

import android.widget.ViewAnimator;

import com.pv.twonkybeam.log.Logger;

class AVPlayerActivity$14 extends AVPlayerActivity.IndexedRunnable {
    final AVPlayerActivity activity;
    final ViewAnimator val$animator;

    AVPlayerActivity$14(AVPlayerActivity activity, int idx, ViewAnimator viewAnimator) {
        activity.super(idx);
        this.activity = activity;
        this.val$animator = viewAnimator;
    }

    @Override
    public void run() {
        // Stale index: the run logs and returns without touching the animator.
        if (this.activity.pendingCount.get() != this.index) {
            Logger.debug(AVPlayerActivity.TAG, "updateOverlayStatus() paused id old " + this.index);
            return;
        }
        Logger.debug(AVPlayerActivity.TAG, "updateOverlayStatus() paused showing id" + this.index);
        if (this.val$animator.getDisplayedChild() != 0) {
            this.val$animator.setDisplayedChild(1);
        }
    }
}
