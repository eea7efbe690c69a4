/*
 * Tab whose title and icon appear in views that the tab strip binds later. Until bindTitleView and
 * bindFaviconView are called, setUrl, setTitle and setIcons keep the latest value in a pending
 * field. Binding writes that value to the view and clears it. The label shows the page title, or
 * the url while it has no text.
 */
package com.pv.twonkybeam;

import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class WebViewTabView extends WebViewTab {

    View container;
    ImageButton closeButton;

    private TextView titleView;
    private ImageView faviconView;
    private String pendingTitle;
    private String pendingUrl;
    private Bitmap pendingIcon;


    @Override
    public void setUrl(String url) {
        super.setUrl(url);
        if (titleView != null) {
            // A url fills the label only while it is empty, so a title already shown is not
            // replaced by later navigation.
            if (titleView.getText().toString().equals("")) {
                titleView.setText(url);
            }
        } else {
            pendingUrl = url;
        }
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(title);
        } else {
            pendingTitle = title;
        }
    }

    @Override
    public void setIcons(LayerDrawable layers, Bitmap preview) {
        super.setIcons(layers, preview);
        if (faviconView != null) {
            // Only the preview bitmap is displayed; the layered favicon is stored by the parent
            // class but not shown here.
            faviconView.setImageBitmap(preview);
        } else {
            pendingIcon = preview;
        }
    }

    public void bindTitleView(TextView titleText) {
        titleView = titleText;
        // A pending title takes precedence over a pending url, and both are cleared so neither is
        // applied again.
        if (pendingTitle != null) {
            titleView.setText(pendingTitle);
            pendingTitle = null;
            pendingUrl = null;
        } else if (pendingUrl != null) {
            titleView.setText(pendingUrl);
            pendingUrl = null;
        }
    }

    public void bindFaviconView(ImageView favicon) {
        faviconView = favicon;
        if (pendingIcon != null) {
            faviconView.setImageBitmap(pendingIcon);
            pendingIcon = null;
        }
    }
}
