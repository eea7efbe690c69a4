/*
 * Tracks the edit state of a bar holding an edit button and a done button above a download list.
 * setEditable and close choose between EDIT_ENABLED and EDIT_DISABLED, and setState shows or hides
 * the two buttons for the chosen state. A click on done ends the adapter's edit mode, returns the
 * bar to EDIT_ENABLED and then notifies an optional OnDoneListener.
 */
package com.pv.twonkybeam.download;

import android.view.View;

import com.pv.twonkybeam.browsecontent.activity.BrowseMediaActivity;
import com.pv.twonkybeam.browsecontent.download.DownloadListAdapter;
import com.pv.twonkybeam.log.Logger;

public class LocalContentBrowserBarController {
    private final static String TAG = LocalContentBrowserBarController.class.getSimpleName();

    private enum BrowseBarStates {
        EDIT_DISABLED,
        EDITING,
        EDIT_ENABLED
    }

    private final View doneButton;
    private final View editButton;
    /**
     * This is the adapter whose edit mode the done click ends. Only the two-argument constructor
     * sets it; otherwise it stays null and the done click skips that step.
     */
    private DownloadListAdapter downloadSession;
    private boolean editable;

    /**
     * This field starts null, so the first setState call that gets past the button check always
     * applies its state.
     */
    private BrowseBarStates state;

    public LocalContentBrowserBarController(BrowseMediaActivity activity, boolean editable) {
        // The editable argument is only logged here; the editable field stays false until
        // setEditable or setState changes it.
        Logger.debug(TAG, "Super: " + editable);
        this.editButton = null;
        this.doneButton = null;
        if (this.doneButton != null) {
            this.doneButton.setOnClickListener(new DoneClickListener());
        }
    }

    public LocalContentBrowserBarController(DownloadListAdapter downloadSession, BrowseMediaActivity activity) {
        this(activity, true);
        this.downloadSession = downloadSession;
    }

    public void close() {
        Logger.debug(TAG, "close");
        if (this.doneButton != null) {
            this.doneButton.setOnClickListener(null);
        }

        setState(BrowseBarStates.EDIT_DISABLED);
    }

    public void setEditable(boolean makeEditable) {
        Logger.debug(TAG, "setEditable: " + makeEditable);
        if (makeEditable) {
            setState(BrowseBarStates.EDIT_ENABLED);
        } else {
            setState(BrowseBarStates.EDIT_DISABLED);
        }
        // The flag is assigned after setState, so it follows the request even when setState
        // returns early because a button is missing or the state is unchanged.
        this.editable = makeEditable;
    }

    private void setState(BrowseBarStates newState) {
        Logger.debug(TAG, "setState: " + newState);
        // Nothing changes unless both buttons exist, and a request for the current state is
        // ignored.
        if (doneButton == null || editButton == null)
            return;
        if (state == newState)
            return;
        state = newState;
        switch (newState) {
            // EDIT_ENABLED and EDIT_DISABLED show the same buttons (edit visible, done gone) and
            // differ only in the editable flag. EDITING swaps the buttons and leaves the flag as
            // it was.
            case EDIT_ENABLED:
                if (this.doneButton != null)
                    this.doneButton.setVisibility(View.GONE);
                if (this.editButton != null)
                    this.editButton.setVisibility(View.VISIBLE);
                editable = true;
                break;

            case EDIT_DISABLED:
                if (this.doneButton != null)
                    this.doneButton.setVisibility(View.GONE);
                if (this.editButton != null)
                    this.editButton.setVisibility(View.VISIBLE);
                editable = false;
                break;

            case EDITING:
                if (this.doneButton != null)
                    this.doneButton.setVisibility(View.VISIBLE);
                if (this.editButton != null)
                    this.editButton.setVisibility(View.GONE);
                break;
        }
    }

    private class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Logger.debug(TAG, "done onClick");
            // The listener runs last, after the adapter has left edit mode and the bar has been
            // asked to return to EDIT_ENABLED.
            if (downloadSession != null) {
                downloadSession.exitEditMode();
            }
            setState(BrowseBarStates.EDIT_ENABLED);
            if (doneListener != null) {
                doneListener.onDone();
            }
        }
    }

    public interface OnDoneListener {
        public void onDone();
    }

    private OnDoneListener doneListener;

    public void setDoneListener(OnDoneListener listener) {
        this.doneListener = listener;
    }
}
