/*
 * A dialog fragment that asks the user about adding to the queue and passes the answer to the host
 * activity. The host is the listener captured by PlayerLauncherDialogFragment. onCreateDialog
 * shapes a title-less window with a transparent background. onCreateView inflates the layout and
 * wires its two buttons. If the box is ticked, either button stores its choice in AppPreferences;
 * it then dismisses the dialog and reports a positive or negative click.
 */
package com.pv.twonkybeam.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.log.Logger;

public class AddToQueueDialogFragment extends PlayerLauncherDialogFragment {
    private static final String TAG = AddToQueueDialogFragment.class.getSimpleName();
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling with back or an outside touch counts as a negative answer, but it never
        // stores a preference.
        Logger.verbose(TAG, "onCancel");
        if (listener != null) {
            listener.onNegativeClick(AddToQueueDialogFragment.this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window has no title and a transparent background, so only the inflated layout's own
        // shapes are visible.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.wizard_add_to_queue_dialog);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // DialogFragment uses the view returned here as the dialog's content. The buttons wired
        // below are therefore the visible ones.
        View view = inflater.inflate(R.layout.wizard_add_to_queue_dialog,
                container, false);
        final CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.wizard_add_to_queue_checkbox);
        Button positiveButton = (Button) view
                .findViewById(R.id.wizard_add_to_queue_positive);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox != null && checkBox.isChecked()) {
                    // Don't show this dialog again
                    AppPreferences.setShowPlaylist(true);
                }
                // The dialog is dismissed before the host is notified, so a host that opens
                // another dialog does not stack it on this one.
                AddToQueueDialogFragment.this.getDialog().dismiss();
                if (listener != null) {
                    listener.onPositiveClick(AddToQueueDialogFragment.this);
                }
            }
        });
        Button negativeButton = (Button) view
                .findViewById(R.id.wizard_add_to_queue_negative);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox != null && checkBox.isChecked()) {
                    // Don't show this dialog again
                    AppPreferences.setShowPlaylist(false);
                }
                AddToQueueDialogFragment.this.getDialog().dismiss();
                if (listener != null) {
                    listener.onNegativeClick(AddToQueueDialogFragment.this);
                }
            }
        });

        return view;
    }

}
