/*
 * A dialog fragment that warns that a new item's media type differs from the queued one and asks
 * whether to clear the queue. newInstance stores both ObjectTypes as strings in the arguments, and
 * onCreate parses them back. onCreateView turns the types into lower-case labels, formats them
 * into a two-part message, and wires the buttons. As in AddToQueueDialogFragment, a ticked box
 * stores the chosen answer, and each button dismisses the dialog and then notifies the host
 * listener inherited from PlayerLauncherDialogFragment.
 */
package com.pv.twonkybeam.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;

import java.util.Locale;

public class ClearQueueDialogFragment extends PlayerLauncherDialogFragment {
    private static final String TAG = ClearQueueDialogFragment.class.getSimpleName();

    private Enums.ObjectType oldObjectType;
    private Enums.ObjectType newObjectType;
    private static String oldObjectTypeKey = PlayerLauncherDialogFragment.class.getSimpleName()+".oldObjectType";
    private static String newObjectTypeKey = PlayerLauncherDialogFragment.class.getSimpleName()+".newObjectType";
    /**
     * Both types must be non-null, since toString is called on each. Going through arguments lets
     * the values survive the fragment being recreated.
     */
    public static final ClearQueueDialogFragment newInstance(Enums.ObjectType oldObjectType_, Enums.ObjectType newObjectType_) {
        ClearQueueDialogFragment result = new ClearQueueDialogFragment();
        Bundle args = new Bundle(2);
        args.putString(oldObjectTypeKey, oldObjectType_.toString());
        args.putString(newObjectTypeKey, newObjectType_.toString());
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported as a negative answer, but the checkbox choice is not stored.
        Logger.verbose(TAG, "onCancel");
        if (listener != null) {
            listener.onNegativeClick(ClearQueueDialogFragment.this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the strings written by newInstance. getArguments is only set through
        // newInstance, so constructing the fragment any other way leaves these reads without
        // arguments.
        newObjectType = Enums.ObjectType.fromString(getArguments().getString(newObjectTypeKey));
        oldObjectType = Enums.ObjectType.fromString(getArguments().getString(oldObjectTypeKey));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.wizard_clear_queue_dialog);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_clear_queue_dialog,
                container, false);
        TextView titleView = (TextView) view.findViewById(R.id.wizard_clear_queue_title);
        TextView messageView = (TextView) view.findViewById(R.id.wizard_clear_queue_message);

        final Resources resources = getResources();

        // Use readable strings for the new ObjectType
        final String newLabel;
        // The new type uses plural labels (music, photos, videos) and the old type uses singular
        // ones (music, photo, video). Each is lower-cased in the default locale. Any other type
        // gives an empty label.
        if (Enums.ObjectType.AUDIO.equals(newObjectType)) {
            newLabel = resources.getString(R.string.local_server_music).toLowerCase(Locale.getDefault());
        } else if (Enums.ObjectType.IMAGE.equals(newObjectType)) {
            newLabel = resources.getString(R.string.local_server_photos).toLowerCase(Locale.getDefault());
        } else if (Enums.ObjectType.VIDEO.equals(newObjectType)) {
            newLabel = resources.getString(R.string.local_server_videos).toLowerCase(Locale.getDefault());
        } else {
            newLabel = "";
        }

        // Use readable strings for the old ObjectType
        final String oldLabel;
        if (Enums.ObjectType.AUDIO.equals(oldObjectType)) {
            oldLabel = resources.getString(R.string.local_server_music).toLowerCase(Locale.getDefault());
        } else if (Enums.ObjectType.IMAGE.equals(oldObjectType)) {
            oldLabel = resources.getString(R.string.local_server_photo).toLowerCase(Locale.getDefault());
        } else if (Enums.ObjectType.VIDEO.equals(oldObjectType)) {
            oldLabel = resources.getString(R.string.local_server_video).toLowerCase(Locale.getDefault());
        } else {
            oldLabel = "";
        }

        String title, message;

        title = resources.getString(R.string.str_clear_queue_dialog_title);
        // The first format string takes the old label and the second the new one; they are joined
        // by a blank line. With AUDIO replaced by VIDEO, the texts would read with music and
        // videos.
        message = String.format(resources.getString(R.string.str_clear_queue_dialog_msg1), oldLabel) + 
            "\n\n" + String.format(resources.getString(R.string.str_clear_queue_dialog_msg2), newLabel);

        titleView.setText(title);
        messageView.setText(message);

        final CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.wizard_clear_queue_checkbox);
        Button positiveButton = (Button) view
                .findViewById(R.id.wizard_clear_queue_positive);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ticked box stores the choice of the button pressed.
                if (checkBox != null && checkBox.isChecked()) {
                    // Don't show this dialog again
                    AppPreferences.setClearQueue(true);
                }
                ClearQueueDialogFragment.this.getDialog().dismiss();
                if (listener != null) {
                    listener.onPositiveClick(ClearQueueDialogFragment.this);
                }
            }
        });
        Button negativeButton = (Button) view
                .findViewById(R.id.wizard_clear_queue_negative);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox != null && checkBox.isChecked()) {
                    // Don't show this dialog again
                    AppPreferences.setClearQueue(false);
                }
                // Like the positive button, it dismisses before notifying, so the host sees the
                // dialog closed when its callback runs.
                ClearQueueDialogFragment.this.getDialog().dismiss();
                if (listener != null) {
                    listener.onNegativeClick(ClearQueueDialogFragment.this);
                }
            }
        });

        return view;
    }

}
