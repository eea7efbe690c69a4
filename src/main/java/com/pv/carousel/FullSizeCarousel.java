/*
 * Shows one item at a time filling the whole view. It uses three key frames (previous, current,
 * next) spaced one view length plus "gap" apart along the axis chosen by dispatchVisibleRange.
 */
package com.pv.carousel;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Adapter;

public class FullSizeCarousel extends KeyFrameCarousel<Adapter> {

	private int gap;
	private int overrunPercent;

	public FullSizeCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		gap = attrs.getAttributeIntValue(null, "gap", 0);
		overrunPercent = attrs.getAttributeIntValue(null, "overrunPercent", 25);
	}

	@Override
	public boolean isItemOnScreen(ItemPosition frame) {
		// Every item is reported as on screen.
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			boolean v = dispatchVisibleRange();

			final int w = r - l;
			final int h = b - t;
			final int offset = (v ? w : h) + gap;
			// Overrun is a share of the item length without the gap: width 400, gap 10 and 25
			// percent give offset 410 and overrun 100.
			final int overrunDistance = (offset - gap) * overrunPercent / 100;
			final ItemPosition mid = new ItemPosition(0, new Rect(0, 0, w, h), 0);
			final ItemPosition before = new ItemPosition(mid, v ? -offset : 0, v ? 0 : -offset, 0, -offset);
			final ItemPosition after = new ItemPosition(mid, v ? offset : 0, v ? 0 : offset, 0, offset);
			setKeyFrames(new ItemPosition[]{before, mid, after}, offset);
			setMaxOverrun(overrunDistance, overrunDistance);
			setItemSize(w, h);
		}
	}
}
