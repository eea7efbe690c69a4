/*
 * Builds the app's modal error and prompt dialogs from a numeric dialog id, taking titles and
 * messages from string resources or from error details passed in the Bundle. Each button reports
 * the user's choice by posting an empty message with a fixed code to the supplied Handler. The one
 * exception is the no-renderers dialog, which just dismisses itself. Every dialog is
 * non-cancelable, so the back key cannot close it without a button press.
 */
package com.pv.twonkyvideo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;
import com.pv.utils.AppFlags;

public class DialogFactory {

    private static final String TAG = Dialog.class.getSimpleName();

    /**
     * The Bundle must be non-null for ids 108, 110 and 124, which read from it, and the Handler
     * must be non-null for any dialog whose button posts a message.
     */
    public static Dialog createDialog(final Context context, final int dialogId, Bundle tag, final Handler hnd) {
        Dialog dlg = null;
        switch (dialogId) {
            case 108: {
                // A missing error code defaults to -1, which matches no case, so the general error
                // title and text are kept.
                int reason = tag.getInt("com.pv.twonkyvideo.errorCode", -1);
                int title = R.string.str_dlg_general_error_title;
                int text = R.string.str_dlg_general_error_text;
                switch (reason) {
                    case 4:
                        title = R.string.str_dlg_network_error_title;
                        text = R.string.str_dlg_network_error_text;
                        break;
                    // Only the text changes here and the title stays the general error title,
                    // whereas code 4 replaces both.
                    case 8:
                        text = R.string.str_dlg_nmc_error;
                        break;
                }
                dlg = new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(text)
                    .setPositiveButton(R.string.btnOk, new OnClickListener(){
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Message 15 is shared by the general, content and activation error
                            // dialogs, so the Handler cannot tell which one the user acknowledged.
                            hnd.sendEmptyMessage(15);
                        }
                    }).setCancelable(false).create();
                break;
            }
            case 110: {
                Logger.info(TAG, "Server error dialog!");
                String serverMsg = tag.getString("com.pv.twonkyvideo.errorDetail");
                int title = R.string.str_dlg_content_error_title;
                int message = R.string.str_dlg_content_error_text;
                // A detail containing "videoDetails" switches both title and message to the data
                // error strings, while a null detail keeps the content error strings.
                if (serverMsg != null && serverMsg.contains("videoDetails")) {
                    title = R.string.str_dlg_data_error_title;
                    message = R.string.str_dlg_data_error_text;
                }
                // When AppFlags.debug is set, the raw server detail replaces the resource message
                // but the title chosen above is kept; otherwise, or when there is no detail, the
                // resource message is shown.
                if (AppFlags.debug && serverMsg != null) {
                    dlg = new AlertDialog.Builder(context).setTitle(title).setMessage(serverMsg)
                            .setPositiveButton(R.string.btnOk, new OnClickListener(){
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    hnd.sendEmptyMessage(15);
                                }
                            }).setCancelable(false).create();
                } else {
                    dlg = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                            .setPositiveButton(R.string.btnOk, new OnClickListener(){
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    hnd.sendEmptyMessage(15);
                                }
                            }).setCancelable(false).create();
                }
                break;
            }
            case 120: {
                dlg = new AlertDialog.Builder(context).setMessage(R.string.str_dlg_flight_mode)
                    .setPositiveButton(R.string.str_bt_flight_mode_positive,
                        new OnClickListener(){
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                final Intent intent = new Intent(
                                        Settings.ACTION_WIFI_SETTINGS);
                                // Settings are opened and message 8 is posted only when some
                                // activity resolves the Wi-Fi settings intent; if none does, the
                                // click posts nothing.
                                final boolean hasCallback = intent.resolveActivity(context.getPackageManager()) != null;
                                if (hasCallback) {
                                    context.startActivity(intent);
                                    hnd.sendEmptyMessage(8);
                                }
                            }
                        }).setNegativeButton(R.string.str_bt_flight_mode_negative,
                        new OnClickListener(){

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                hnd.sendEmptyMessage(7);
                            }
                        }).setCancelable(false).create();
                break;
            }
            case 118: {
                dlg = new AlertDialog.Builder(context)
                    .setTitle(R.string.str_dlg_no_renderers)
                    .setPositiveButton(R.string.btnOk,
                        new OnClickListener(){
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // No Handler message is sent for this dialog, since the button
                                // only dismisses it.
                                dialog.dismiss();
                            }
                        }).setCancelable(false).create();
                break;
            }
            case 123: {
                dlg = new AlertDialog.Builder(context).setTitle(R.string.str_dlg_tms_startup_failed_title)
                    .setMessage(R.string.str_dlg_tms_startup_failed)
                    .setPositiveButton(R.string.btnOk,
                        new OnClickListener(){

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // This startup-failure dialog is the only one that posts 63 on OK.
                                hnd.sendEmptyMessage(63);
                            }
                        }).setCancelable(false).create();
                break;
            }
            case 124: {
                Logger.info(TAG, "Renderer activation fail dialog!");
                String msg = tag.getString("com.pv.twonkyvideo.errorDetail");
                // Without an error detail the generic activation-failed string is shown; with one,
                // the detail text itself becomes the message, and both paths post message 15 on
                // OK.
                if (msg == null) {
                    dlg = new AlertDialog.Builder(context).setTitle(R.string.media_activation_title).setMessage(R.string.media_activation_failed_msg)
                            .setPositiveButton(R.string.btnOk, new OnClickListener(){
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    hnd.sendEmptyMessage(15);
                                }
                            }).setCancelable(false).create();
                } else {
                    dlg = new AlertDialog.Builder(context).setTitle(R.string.media_activation_title).setMessage(msg)
                            .setPositiveButton(R.string.btnOk, new OnClickListener(){
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    hnd.sendEmptyMessage(15);
                                }
                            }).setCancelable(false).create();
                }
                break;
            }
        }
        // This is null for any id not handled above, so callers must be ready to get no dialog.
        return dlg;
    }
}
