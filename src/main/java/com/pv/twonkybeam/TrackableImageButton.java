/*
 * Image button that keeps its own id value and draws like a plain ImageButton.
 */
package com.pv.twonkybeam;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class TrackableImageButton extends ImageButton {

	Context context = null;
	int trackedId = -1;

	public TrackableImageButton(Context context) {
		super(context);
		this.context = context;
	}

	public TrackableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TrackableImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * The id is stored only in trackedId; View.setId is not called, so getId and findViewById do
	 * not see it.
	 */
	public void setId(int id) {
		this.trackedId = id;
	}

	protected void onDraw(android.graphics.Canvas canvas) {

		int deviceRotation = context.getResources().getConfiguration().orientation;

		int[] locations = new int[2];
		getLocationOnScreen(locations);
		int visibleHeight = this.getHeight();
		int visibleWidth = this.getWidth();

		// Drawing is left entirely to ImageButton; the orientation, location and size read above
		// do not change what is drawn.
		super.onDraw(canvas);

	};
}
