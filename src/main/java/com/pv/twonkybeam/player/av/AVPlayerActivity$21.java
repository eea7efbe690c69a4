/*
 * Runnable that, when the activity's pendingCount still equals the index passed to the
 * IndexedRunnable constructor, picks the ViewAnimator child from the object type: child 3 for
 * AUDIO and child 1 for anything else. It switches whatever child is currently displayed.
 */
package com.pv.twonkybeam.player.av;

import android.widget.ViewAnimator;

import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;

class AVPlayerActivity$21 extends AVPlayerActivity.IndexedRunnable {
    final AVPlayerActivity activity;
    final Enums.ObjectType val$objectType;
    final ViewAnimator val$viewAnimator;

    AVPlayerActivity$21(AVPlayerActivity activity, int idx, Enums.ObjectType objectType, ViewAnimator viewAnimator) {
        activity.super(idx);
        this.activity = activity;
        this.val$objectType = objectType;
        this.val$viewAnimator = viewAnimator;
    }

    @Override
    public void run() {
        // A stale index only logs, so a later run with the current index decides the displayed
        // child.
        if (this.activity.pendingCount.get() != this.index) {
            Logger.debug(AVPlayerActivity.TAG, "dismissProgressIndication() stopped id old" + this.index);
        } else if (Enums.ObjectType.AUDIO.equals(this.val$objectType)) {
            Logger.debug(AVPlayerActivity.TAG, "dismissProgressIndication() stopped display empty " + this.index);
            this.val$viewAnimator.setDisplayedChild(3);
        } else {
            Logger.debug(AVPlayerActivity.TAG, "dismissProgressIndication() stopped display play " + this.index);
            this.val$viewAnimator.setDisplayedChild(1);
        }
    }
}
