/*
 * Full-screen host for a single alert dialog whose message and optional title come from intent
 * extras. Closing the dialog, by OK or by cancelling, finishes the activity. A new intent is shown
 * only when no dialog is up, and stopping the activity dismisses the dialog.
 */
package com.pv.twonkybeam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pv.twonkybeam.log.Logger;

public class AlertActivity extends Activity {
    private static final String logTag = AlertActivity.class.getSimpleName();

    /**
     * Keys are built from the package object's string form plus a suffix, so senders must use
     * these constants rather than retyping the keys.
     */
    public static final String alertMessageExtra = AlertActivity.class.getPackage() + "alert_message_extra";
    public static final String alertTitleExtra = AlertActivity.class.getPackage() + "alert_title_extra";

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_view);

        Intent intent = getIntent();
        showAlertFromIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here also clears the dialog field, so a later onNewIntent can show a fresh
        // alert. Coming back without a new intent shows nothing.
        dismissDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.verbose(logTag, "onNewIntent");

        if (intent != null) {
            // While a dialog is up, an incoming alert is dropped rather than replacing the one
            // shown.
            if (dialog == null) {
                showAlertFromIntent(intent);
            }
        }

    }

    private void showAlertFromIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            String message = intent.getStringExtra(alertMessageExtra);
            if (!TextUtils.isEmpty(message)) {
                String title = intent.getStringExtra(alertTitleExtra);
                AlertActivity.this.showAlertBox(message, title);
            }
        }
    }

    private void showAlertBox(String errormessage, String errorTitle) {
        Logger.verbose(logTag, "showAlertBoxAndExit, message : " + errormessage + ", title: " + errorTitle);

        // A finishing activity should not host a new dialog, so the request is ignored.
        if (AlertActivity.this.isFinishing()) {
            Logger.verbose(logTag, "showAlertBox already finishing");
            return;
        }

        if (TextUtils.isEmpty(errormessage)) {
            Logger.error(logTag, "Message is required");
            return;
        }

        // Closes any earlier dialog so that only one is ever tracked in the field.
        dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(AlertActivity.this);
        builder.setMessage(errormessage);
        if (errorTitle != null) {
            builder.setTitle(errorTitle);
        }
        builder.setNeutralButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AlertActivity.this.finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AlertActivity.this.finish();
            }
        });

        dialog = builder.create();
        // Outside touches are ignored, which leaves OK and back as the only ways out; both finish
        // the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();

            dialog = null;
        }
    }
}
