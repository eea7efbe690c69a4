/*
 * Reads intent extras without letting a malformed parcel throw, and launches a URI through a
 * chooser of the other apps that can handle it. Each getter returns its default when the intent is
 * null or when reading throws BadParcelableException, logging a warning in the latter case.
 * launchUri parses the URI into an intent and lists the matching activities. It then either shows
 * a chooser restricted to other packages or, when nothing matches, opens the market page for the
 * package named in the intent.
 */
package com.pv.twonkybeam.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class IntentExtras {
    
    private static final String logTag = IntentExtras.class.getSimpleName();
    
    public static boolean getBooleanExtra(Intent intent, String name, boolean defaultValue ) {
        boolean result = defaultValue;
        // A null intent returns defaultValue without logging.
        if (intent != null)
        {        
            try {
                result = intent.getBooleanExtra(name, defaultValue);
            }
            catch (BadParcelableException bpe) {
                Logger.warn(logTag, "Couldn't get bundle extra: malformed intent.");
            }
        }
        return result;
    }

    public static Bundle getBundleExtra(Intent intent, String name) {
        Bundle result = null;
        if (intent != null)
        {        
            try {
                result = intent.getBundleExtra(name);
            }
            catch (BadParcelableException bpe) {
                Logger.warn(logTag, "Couldn't get bundle extra: malformed intent.");
            }
        }
        return result;
    }

    public static int getIntExtra(Intent intent, String name) {
        // -1 is returned for a null intent, a missing key or a failed read, so it cannot be told
        // apart from a stored -1.
        int result = -1;
        if (intent != null) {
            try {
                result = intent.getIntExtra(name, -1);
            }
            catch (BadParcelableException bpe) {
                Logger.warn(logTag, "Couldn't get int extra: malformed intent.");
            }
        }
        return result;
    }

    public static String getStringExtra(Intent intent, String name) {
        String result = null;
        if (intent != null) {
            try {
                result = intent.getStringExtra(name);
            }
            catch (BadParcelableException bpe) {
                Logger.warn(logTag, "Couldn't get string extra: malformed intent.");
            }
        }
        return result;
    }
    
    /**
     * Throws URISyntaxException from Intent.parseUri when the string cannot be parsed as an intent
     * URI.
     */
    public static void launchUri( Context context, String uri) 
        throws URISyntaxException {
    		
    	Logger.verbose(logTag, "launchIntent");
    	
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = Intent.parseUri(uri, 0);
		List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(share, 0);
		
		if ( !resInfos.isEmpty() ) {
		    for (ResolveInfo resInfo : resInfos) {
	    		String packageName = resInfo.activityInfo.packageName;
	    		Logger.verbose(logTag, "packageName: " + packageName);
	    		// Activities in this app's own package are skipped. Each remaining package gets
	    		// its own freshly parsed copy of the intent, pinned to it with setPackage.
	    		if (!"com.pv.twonkybeam".equals(packageName)) {
			    	Intent targetedShare = Intent.parseUri(uri, 0);
			    	// FLAG_ACTIVITY_NEW_TASK is required because context may not be an activity,
			    	// and starting an activity from a non-activity context needs this flag.
			    	targetedShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	targetedShare.setPackage(packageName);
		    		targetedShareIntents.add(targetedShare);
	    		}
		    }
	
		    if (!targetedShareIntents.isEmpty()) {
		    	Logger.verbose(logTag, "launching chooser");
		    	// The last targeted intent becomes the chooser's main intent, and removing it
		    	// keeps it from also appearing among the initial intents. With packages A and B
		    	// found, B is the main intent and A goes into EXTRA_INITIAL_INTENTS.
		    	Intent chooserIntent = 
		    			Intent.createChooser(
		    					targetedShareIntents.remove(targetedShareIntents.size() - 1), 
		    					context.getResources().getString(R.string.open_with));
		    	chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
		    	chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	context.startActivity(chooserIntent);
		    } else {
		    	// Reached when every match belongs to this app; nothing is launched.
		    	Logger.verbose(logTag, "No targeted share intents found");
		    }
		} else if (!TextUtils.isEmpty(share.getPackage())) {
			// No activity matched. If the intent names a package, its market details page is
			// opened instead; otherwise nothing happens.
			Logger.verbose(logTag, "Try to find package from market");
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(("market://details?id=" + share.getPackage())));
			marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(marketIntent);
		}
    }

}
