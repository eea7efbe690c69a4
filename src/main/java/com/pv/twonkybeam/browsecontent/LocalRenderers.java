/*
 * Static helpers that find the local renderer through the SDK's renderers registry, returning null
 * or false when that registry is not yet available.
 */
package com.pv.twonkybeam.browsecontent;

import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.devices.Renderers;
import com.pv.twonkysdk.list.ListItem;

public class LocalRenderers {
	private static final String TAG = LocalRenderers.class.getSimpleName(); 	
	
	public static ListItem getLocalRenderer() {
		// The SDK's renderers field can be null here, so callers get null instead of an exception.
		if (TwonkySDK.renderers == null) {
			return null;
		}
		return TwonkySDK.renderers.findLocalByName(TwonkyBeamApplication.localProxyRendererName);
	}

	/**
	 * 
	 * @param bookmark the bookmark to check
	 * @return true if the bookmark matches the local renderer
	 */
	public static boolean isLocalRenderer(String bookmark) {
		Logger.verbose(TAG, "isLocalRenderer, bookmark=" + bookmark);

		if (bookmark != null) {
			Renderers renderers = TwonkySDK.renderers;
			if (renderers != null) {
				// Unlike getLocalRenderer's lookup by name, this check uses the registry's local
				// item, and gives false when there is none.
				ListItem localItem = renderers.getLocalItem();
				if (localItem != null) {
					return localItem.getBookmark().matches(bookmark);
				}
			}
		}
		return false;
	}
}
