/*
 * Runnable that, when the activity's pendingCount still equals the index passed to the
 * IndexedRunnable constructor, picks the ViewAnimator child from the object type: child 3 for
 * AUDIO and child 2 for anything else. There is no child-0 check here, so the switch happens
 * whatever child is showing.
 */
package com.pv.twonkybeam.player.av;

import android.widget.ViewAnimator;

import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;

class AVPlayerActivity$20 extends AVPlayerActivity.IndexedRunnable {
    final AVPlayerActivity activity;
    final Enums.ObjectType val$objectType;
    final ViewAnimator val$viewAnimator;

    AVPlayerActivity$20(AVPlayerActivity activity, int idx, Enums.ObjectType objectType, ViewAnimator viewAnimator) {
        activity.super(idx);
        this.activity = activity;
        this.val$objectType = objectType;
        this.val$viewAnimator = viewAnimator;
    }

    @Override
    public void run() {
        // With a stale index nothing is switched; the run only logs.
        if (this.activity.pendingCount.get() != this.index) {
            Logger.debug(AVPlayerActivity.TAG, "dismissProgressIndication() playing id old " + this.index);
        } else if (Enums.ObjectType.AUDIO.equals(this.val$objectType)) {
            Logger.debug(AVPlayerActivity.TAG, "dismissProgressIndication() playing display empty id " + this.index);
            this.val$viewAnimator.setDisplayedChild(3);
        } else {
            Logger.debug(AVPlayerActivity.TAG, "dismissProgressIndication() playing display pause " + this.index);
            this.val$viewAnimator.setDisplayedChild(2);
        }
    }
}
