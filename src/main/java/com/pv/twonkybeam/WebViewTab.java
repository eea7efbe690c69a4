package com.pv.twonkybeam;

import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;

/**
 * Plain state holder for one browser tab. The view is attached separately through webView.
 */
public class WebViewTab {

    /** The URL being loaded in the tab, or which was last loaded */
    private String url;

    /** The title of the page */
    private String title;

    /** The web view for this tab */
    public BeamWebView webView;

    /** Favicon as a layered drawable */
    private LayerDrawable favicon;

    /** Bitmap shown as the tab's icon */
    private Bitmap preview;

    /**
     * Starts at -1, the same value addWebView gives every new tab.
     */
    private int progress = -1;


    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null layers argument keeps the previous favicon, but the preview is always replaced, even
     * with null.
     */
    public void setIcons(LayerDrawable layers, Bitmap preview) {
        if (layers != null) {
            setFavicon(layers);
        }
        setPreview(preview);
    }

    public void setFavicon(LayerDrawable favicon) {
        this.favicon = favicon;
    }

    public LayerDrawable getFavicon() {
        return favicon;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int value) {
        progress = value;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }
}
