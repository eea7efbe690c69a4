/*
 * Opens the compatibility notice page by handing a view intent to CustomUriHandler instead of
 * starting an activity.
 */
package com.pv.twonkybeam.dtcp;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.customURI.CustomUriHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CompatibilityNoticeLauncher {
	private static final String TAG = CompatibilityNoticeLauncher.class.getSimpleName();
	/**
	 * Does nothing when either argument is null. The resource URL is URL-encoded as a whole and
	 * appended to a fixed custom-scheme prefix, so it reaches the handler as a single path
	 * segment. An encoding failure is only logged.
	 */
	public static void openCompatibilityNotice(CustomUriHandler uriHandler, Resources getResources) {
		if (uriHandler != null && getResources != null) {
			String str = getResources.getString(R.string.dtcp_compatibility_notice_url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			try {
				String url = "beam.example://web/uri/" + URLEncoder.encode(str, "UTF8");
				intent.setData(Uri.parse(url));
				uriHandler.handleIntent(intent); 
			} catch (UnsupportedEncodingException e) {
				Log.v(TAG,"exception while encoding url",e);
			}
		}
	}
}
