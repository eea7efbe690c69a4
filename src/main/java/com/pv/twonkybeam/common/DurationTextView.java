/*
 * Shows a duration as formatted text in parentheses and remembers the last raw value set, so
 * callers can skip redundant updates and learn whether the text changed.
 */
package com.pv.twonkybeam.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class DurationTextView extends TextView {
    
    private String lastDuration;

    public DurationTextView(Context context) {
        super(context, null);
    }

    public DurationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DurationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @return true if the duration is different to the previous call.
     */
    public boolean setDuration(String duration) {
        // For example, calling setDuration("90") twice returns true and then false, with setText
        // only on the first call. While lastDuration is null, every call counts as new, even one
        // passing null.
        boolean newDuration = !isCurrentDuration(duration);
        if (newDuration) {
            lastDuration = duration;
            setText("(" + DurationFormatter.format(duration) + ")");
        }
        return newDuration;
    }
    
    public boolean isCurrentDuration(String duration) {
        return (null == lastDuration) ?
                false : TextUtils.equals(duration, lastDuration);
    }
}
