/*
 * Shows the first-run welcome dialog: a heading, terms-of-use and privacy buttons, a data-sharing
 * checkbox and an OK button. Back and OK go to a listener, taken from the constructor or else from
 * the hosting activity; with neither, the fragment dismisses itself. On OK, the checkbox is
 * compared with the preference read when the view was built. Only when they differ is the choice
 * reported and TMS usage reporting switched.
 */
package com.pv.twonkybeam;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.datasharing.DataSharingReporter;
import com.pv.twonkyserver.TMSManager;

public class WelcomePopupFragment extends DialogFragment {

    public static final String TAG = WelcomePopupFragment.class.getSimpleName();
    /**
     * Null when built through the no-argument constructor; callbacks then fall back to the
     * activity when it implements the listener, and otherwise close the dialog themselves.
     */
    private final WelcomePopupListener listener;

    private Dialog dialog;
    private CheckBox checkBox;
    /**
     * Stored data-sharing preference read when the view was built. OK compares the checkbox
     * against it to detect a change.
     */
    private boolean initiallyChecked;

    public interface WelcomePopupListener {
        void onTermsOfUseClicked(String url);
        void onPrivacyPolicyClicked(String url);
        void onWelcomeDismissed();
        void onWelcomeConfirmed();
    }

    public WelcomePopupFragment() {
        super();
        this.listener = null;
    }

    public WelcomePopupFragment(final WelcomePopupListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle state) {
        Log.v(TAG, "onCreateDialog");

        this.dialog = super.onCreateDialog(state);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A color of 0 is fully transparent, so the inflated layout draws without the default
        // dialog background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Because the dialog is not cancelable, back does not close it on its own; the key
        // listener below handles back instead.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        /**
         * Implementation of onKey handles Android back button.
         */
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(final DialogInterface dialog,
                    final int keyCode,
                    final KeyEvent event) {
                boolean ret = false;

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    final WelcomePopupListener current = getListener();
                    if (current != null) {
                        current.onWelcomeDismissed();
                    } else {
                        dismiss();
                    }
                    // Back is always consumed; without a listener the dialog is closed here.
                    // All other keys pass on.
                    ret = true;
                }
                return ret;
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle state) {
        Log.v(TAG, "onCreateView");

        final View view = inflater.inflate(R.layout.tutorial_welcome, container, false);
        final Resources res = getActivity().getResources();
        final String app = res.getString(R.string.app_name);
        final String twonky = res.getString(R.string.twonky_label);
        // Both URLs come from resources and are passed to the listener; the fragment itself opens
        // neither.
        final String tos_url = res.getString(R.string.terms_of_use_url);
        final String privacy_url = res.getString(R.string.privacy_policy_url);

        // heading
        TextView txtView = (TextView) view.findViewById(R.id.tut_welcome_heading);
        txtView.setText(res.getString(R.string.tutorial_welcome_header, app));

        // tos
        Button btn = (Button) view.findViewById(R.id.tut_welcome_tos_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final WelcomePopupListener current = getListener();
                if (current != null) {
                   current.onTermsOfUseClicked(tos_url);
                }
            }
        });

        // checkbox
        checkBox = (CheckBox) view.findViewById(R.id.tut_welcome_checkbox);
        checkBox.setText(res.getString(R.string.str_msg_welcome_line2, app, twonky));
        initiallyChecked = AppPreferences.isTmsDataSharing();
        // The box always starts ticked, whatever the stored value. So when sharing is stored off,
        // pressing OK without touching the box counts as a change and switches sharing on.
        checkBox.setChecked(true);

        // privacy policy
        btn = (Button) view.findViewById(R.id.tut_welcome_privacy_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final WelcomePopupListener current = getListener();
                if (current != null) {
                    current.onPrivacyPolicyClicked(privacy_url);
                }
            }
        });

        // ok button
        btn = (Button) view.findViewById(R.id.tut_welcome_ok_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final WelcomePopupListener current = getListener();
                // The preference is updated before the listener is told of confirmation; without
                // a listener the dialog is closed here.
                updateMarketingPreference();
                if (current != null) {
                    current.onWelcomeConfirmed();
                } else {
                    dismiss();
                }
            }
        });

        return view;
    }

    /**
     * A listener given to the constructor wins. Otherwise the activity is used if it implements
     * the interface. Null is returned in all other cases, including when the fragment is detached.
     */
    private WelcomePopupListener getListener() {
        if (listener != null) {
            return listener;
        }
        if (getActivity() instanceof WelcomePopupListener) {
            return (WelcomePopupListener) getActivity();
        }
        return null;
    }

    /**
     * Does nothing when the box matches the baseline. Otherwise it reports the new choice and,
     * when a TMSManager instance exists, turns usage reporting on or off to match.
     */
    private void updateMarketingPreference() {
        boolean isChecked = checkBox.isChecked();
        if (isChecked != initiallyChecked) {

            DataSharingReporter.reportDataSharing(getActivity(), isChecked);
            TMSManager tmsManager = TMSManager.getInstance();
            if(tmsManager != null) {
                if (isChecked) {
                    tmsManager.enableUsageReporting();
                } else {
                    tmsManager.disableUsageReporting();
                }
            }
        }
    }

}
