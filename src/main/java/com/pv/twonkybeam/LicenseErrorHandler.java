package com.pv.twonkybeam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pv.twonkybeam.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns license error codes and error JSON into user messages, shown in dialogs that cannot be
 * cancelled.
 */
public class LicenseErrorHandler {

    private static final String TAG = LicenseErrorHandler.class.getSimpleName();

    /* Key of the redirect URL entry in the error json */

    final String redirectUrlKey = "SERVER_REDIRECT_URL";

    /**
     * Returns an error message based on the given information.
     *
     * @return error message text
     */
    private String getErrorMessage(JSONObject json, int errorCode, String contentName, Context context) {
        String msg = null;
        Logger.verbose(TAG, "getErrorMessage() error: "+ json);
        //
        // Check for explicit timeout error in the 'json'
        //
        if(json != null) {
            try {
                // getString throws when the key is absent, so the key's presence selects the
                // timeout message. This check takes priority over errorCode. An absent key falls
                // through to the code checks.
                Object jsonVal = json.getString("LICENSE_ACQUISITION_TIME_OUT");
                if(jsonVal != null) return context.getString(R.string.pr_error_request_timed_out);
            } catch (JSONException e) {}
        }
        //
        // Check other error codes
        //
        if (errorCode == -54) {
            // For -54 the message depends only on whether a redirect URL exists. The URL itself
            // never goes into the text.
            String redirectURL = null;
            if(json != null) {
                try {
                    redirectURL = json.getString(redirectUrlKey);
                } catch (JSONException e) {}
            }
            Logger.verbose(TAG, "getErrorMessage() redirectURL "+ redirectURL);
            if (redirectURL != null) {
                // Including the get_license_link text is what makes showErrorDialog show the link
                // button.
                msg = String.format(context.getString(R.string.pr_error_not_activated_with_link), contentName, context.getString(R.string.get_license_link));
            }
            else {
                msg = String.format(context.getString(R.string.pr_error_not_activated), contentName);
            }
        }
        else if (errorCode == -142) {
            msg = String.format(context.getString(R.string.pr_error_license_server_not_allowed), contentName);
        }
        else if (errorCode == -143) {
            msg = String.format(context.getString(R.string.pr_error_license_url_invalid), contentName);
        }
        else {
            // Any other code, including unknown ones, goes through the generic code table.
            msg = getErrorText(errorCode, context);
        }
        return msg;
    }

    /**
     * Simple AlertDialog with none-negative button
     *
     * @param errorCode
     * @param context
     */
    private void showErrorAlert(int errorCode, Context context)
    {
        // Uses the code table only, so -54, -142 and -143 get the default license-request-failed
        // text here.
        String message = getErrorText(errorCode, context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so the OK button is the only way to close the dialog.
        builder.setCancelable(false);
        builder.create().show();
    }


    /**
     * Shows an error message to the user.
     *
     * @param errorJSON
     *           -- JSON string containing error info.
     * @param errorCode
     *           -- the error code to show a message for.
     * @param context
     *           -- Context for creating the dialog.
     */
    public void showError(String contentName, String PrItemJSON, String errorJSON, int errorCode,
            String contentUrl, final Context context) {
        JSONObject json = null;
        String redirectURL = null;
        // Malformed error JSON is swallowed and treated as if none was given.
        if (errorJSON != null) {
            try {
                json = new JSONObject(errorJSON);
            } catch (JSONException e) {
            }
        }
        // Without a content name, item JSON or usable error JSON, only the code-based alert is
        // shown.
        if(contentName == null && PrItemJSON == null && json == null) {
            showErrorAlert(errorCode, context);
        }
        else {
            if(errorCode == -54 && json != null) {
                try {
                    redirectURL = json.getString(redirectUrlKey);
                } catch (JSONException e) {}
            }
            showErrorDialog(json, errorCode, contentName, redirectURL, context);
        }
    }

    /**
     * Get Twonky Beam error message for {@code errorCode}.
     *
     * @param errorCode
     * @param context Necessary for localized String resource.
     * @return
     */
    private String getErrorText(int errorCode, Context context) {
        String errorText;
        // Several codes share one message. Any code not listed gets the license-request-failed
        // text.
        switch (errorCode) {
        case -303:
        case -302:
        case -301:
        case -43:
            errorText = context.getString(R.string.pr_error_network);
            break;
        case -45:
        case -42:
        case -40:
        case -39:
            errorText = context.getString(R.string.pr_error_fatal);
            break;
        case -11:
            errorText = context.getString(R.string.pr_error_request_timed_out);
            break;
        case -41:
            errorText = context.getString(R.string.pr_error_no_license);
            break;
        case -25:
            errorText = context.getString(R.string.pr_error_no_storage_space);
            break;
        case -10:
            errorText = context.getString(R.string.pr_error_corrupt_content);
            break;
        case -4:
            errorText = context.getString(R.string.pr_error_not_supported);
            break;
        case -3:
            errorText = context.getString(R.string.pr_error_no_memory);
            break;
        case -64:
            errorText = context.getString(R.string.pr_error_provisioning_failure);
            break;
        case -140:
        case -139:
        case -55:
            errorText = context.getString(R.string.pr_error_drm_server);
            break;
        case -401:
            errorText = context.getString(R.string.pr_error_cannot_export_dtcp);
            break;
        case -402:
            errorText = context.getString(R.string.pr_error_renderer_no_support_dtcp);
            break;
        default:
            errorText = context.getString(R.string.pr_error_license_request_failed);
        }
        return errorText;
    }

    /**
     * Shows a error dialog to the user.
     * <br>If the message contains the license link text then show a button with that text and a "Cancel" button,
     * otherwise just an "Ok" button.
     *
     * @param json
     *           -- JSON object containing error info.
     * @param errorCode
     *           -- the error code to show a message for.
     * @param context
     *           -- Context for creating the dialog.
     */
    private void showErrorDialog(JSONObject json, int errorCode, String contentName,
            String redirectURL, final Context context) {
        String message = getErrorMessage(json, errorCode, contentName, context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        String link = context.getString(R.string.get_license_link);
        // The -54 message puts the link label in the text when a redirect URL is present. That
        // label is what switches to link/Cancel buttons.
        if (message.contains(link)) {
            builder.setPositiveButton(link, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        else {
            builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        builder.setCancelable(false);
        builder.create().show();
    }
}
