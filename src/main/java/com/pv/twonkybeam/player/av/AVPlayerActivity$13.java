/*
 * Runnable that, when the activity's pendingCount still equals the index passed to the
 * IndexedRunnable constructor, moves the ViewAnimator to child 1 unless child 0 is showing.
 * Otherwise it only logs.
 */
package com.pv.twonkybeam.player.av;

import android.widget.ViewAnimator;

import com.pv.twonkybeam.log.Logger;

class AVPlayerActivity$13 extends AVPlayerActivity.IndexedRunnable {
    final AVPlayerActivity activity;
    final ViewAnimator val$animator;

    AVPlayerActivity$13(AVPlayerActivity activity, int idx, ViewAnimator viewAnimator) {
        activity.super(idx);
        this.activity = activity;
        this.val$animator = viewAnimator;
    }

    @Override
    public void run() {
        // A mismatch returns early and leaves the animator on whatever child it already shows.
        if (this.activity.pendingCount.get() != this.index) {
            Logger.debug(AVPlayerActivity.TAG, "updateOverlayStatus() playing id old " + this.index);
            return;
        }
        Logger.debug(AVPlayerActivity.TAG, "updateOverlayStatus() stopped showing id" + this.index);
        if (this.val$animator.getDisplayedChild() != 0) {
            this.val$animator.setDisplayedChild(1);
        }
    }
}
