/*
 * Defines extra metadata keys for downloaded items, each wrapping a fixed string that serves as
 * its Twonky key and its string form. None of them has a UPnP value.
 */
package com.pv.twonkybeam.browsecontent.download;

import com.pv.twonkysdk.Enums;

public enum DownloadMetadata implements Enums.MetadataKey {
	
	IS_DOWNLOAD_ITEM("is_download_item"),
	
	/** Playback status of a downloaded item */
	PLAYBACK_STATUS("playback_status"),
	
	/** Playback position of a downloaded item */
	PLAYBACK_POSITION("playback_position");

	private final String mKey;
    private DownloadMetadata(String key) {
        mKey = key;
    }

    @Override
    public String getTwonkyValue() {
        return mKey;
    }

    @Override
    public String getUpnpValue() {
        return null;
    }
    
    @Override
    public boolean matches(String key) {
        // A key matches only its exact string, and null input never matches.
        return mKey != null && mKey.equals(key);
    }

    @Override
    public String toString() {
        return mKey;
    }
}
