/*
 * Opens a URI in another app with an ACTION_VIEW intent. It returns true only when an activity was
 * started.
 */
package com.pv.twonkybeam;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pv.twonkybeam.log.Logger;

public class UriLauncher {

    private static final String TAG = UriLauncher.class.getSimpleName();

    public static boolean openExternalUri(String uriString, Context context) {
        Uri uri = Uri.parse(uriString);
        // A URI with no scheme gives null here, skips the http check and is still sent to the
        // intent.
        String scheme = uri.getScheme();   
        // http(s) URIs are not handed to an external activity
        if (scheme != null && scheme.startsWith("http")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        try {
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException anf) {
            // When no activity accepts the intent, a warning is logged and the method returns
            // false without throwing.
            Logger.warn(TAG, "Couldn't find activity to handle " + uriString);
            Logger.warn(TAG, "Intent used: " + intent.toString());
            return false;
        }
        return true;
    }
}
