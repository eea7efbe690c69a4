/*
 * Reads the title and text colors once, in the constructor, from the platform's status bar event
 * text styles, and then returns the stored values. Getters therefore cost nothing, but the colors
 * do not follow a theme change after construction.
 */
package com.pv.twonkybeam.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * CommonHelper for platforms older than Honeycomb: notifications built by hand take their text
 * colors from the status bar's text appearances.
 */
public class LegacyApiHelper implements CommonHelper {
    private final int titleColor;
    private final int textColor;

    public LegacyApiHelper(Context context) {
        titleColor = readTextColor(context, android.R.style.TextAppearance_StatusBar_EventContent_Title);
        textColor = readTextColor(context, android.R.style.TextAppearance_StatusBar_EventContent);
    }

    private static int readTextColor(Context context, int style) {
        // The attribute array has a single entry, so the color sits at index 0.
        TypedArray a = context.obtainStyledAttributes(style, new int[] { android.R.attr.textColor });
        try {
            // Black is used when the style sets no text color.
            return a.getColor(0, Color.BLACK);
        } finally {
            // The TypedArray is recycled in finally, so it is released even if reading the color
            // throws.
            a.recycle();
        }
    }

    @Override
    public int getTitleColor() {
        return titleColor;
    }

    @Override
    public int getTextColor() {
        return textColor;
    }
}
