/*
 * Runnable that, when the activity's pendingCount still equals the index passed to the
 * IndexedRunnable constructor, moves the ViewAnimator to child 2. It then asks the activity to
 * schedule hiding of the controls with the arguments false, null and true.
 */
package com.pv.twonkybeam.player.av;

import android.widget.ViewAnimator;

import com.pv.twonkybeam.log.Logger;

class AVPlayerActivity$15 extends AVPlayerActivity.IndexedRunnable {
    final AVPlayerActivity activity;
    final ViewAnimator val$animator;

    AVPlayerActivity$15(AVPlayerActivity activity, int idx, ViewAnimator viewAnimator) {
        activity.super(idx);
        this.activity = activity;
        this.val$animator = viewAnimator;
    }

    @Override
    public void run() {
        // An index mismatch means this run is stale: it logs and returns without changing the
        // animator or scheduling anything.
        if (this.activity.pendingCount.get() != this.index) {
            Logger.debug(AVPlayerActivity.TAG, "updateOverlayStatus() playing id old " + this.index);
            return;
        }
        Logger.debug(AVPlayerActivity.TAG, "updateOverlayStatus() playing showing id" + this.index);
        // The switch to child 2 and the hide scheduling happen only when child 0 is not showing.
        // With child 0, both are skipped.
        if (this.val$animator.getDisplayedChild() != 0) {
            this.val$animator.setDisplayedChild(2);
            this.activity.scheduleToHideControls(false, null, true);
        }
    }
}
