package com.pv.twonkybeam.player;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

/**
 * Base dialog that reports the user's choice to the host activity.
 */
public class PlayerLauncherDialogFragment extends DialogFragment {
    // timeout for the dialog
    public static int timeoutMillis = 15000; // 15 sec
    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface DialogActionListener {
        void onPositiveClick(DialogFragment dialog);

        void onNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    DialogActionListener listener;

    @Override
    public void onAttach(Activity activity) {
        // The host is kept as listener only if it implements DialogActionListener. Otherwise
        // listener stays null, which is why subclasses check it before every callback.
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (DialogActionListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface
            dismiss();
        }
    }
}
