/*
 * Grabs the first frame of a video through MediaMetadataRetriever. It picks a network or local
 * data source by the url's scheme prefix and releases the retriever on every path.
 */
package com.pv.frame;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Captures the first frame of a video, for a preview before playback starts.
 */
public class FrameExtractor {

    /**
     * Returns the first frame of the video at the url or local path, or null when none can be read.
     */
    public static Bitmap extractFrame(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Network urls use the overload that takes a header map; the map is empty, so no
                // extra headers go with the request. Anything else, such as a file path, uses the
                // plain overload.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start. A
            // RuntimeException from setting the source or reading the frame becomes null.
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // A failure in release() is swallowed, so it cannot replace the frame or null
                // already chosen.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
