package com.pv.twonkybeam.player.av.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * This class is needed to determine if the Volume control popup is attached to the window
 *
 */

	public class VolumeView extends RelativeLayout {

		/**
		 * Mirrors the window attach state. updateVolumePopupPosition reads it to skip positioning
		 * while the view is detached.
		 */
		public boolean attachedToWindow;
		
		public VolumeView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public VolumeView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public VolumeView(Context context) {
			super(context);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Set after super so the flag turns true only once attachment has completed.
			attachedToWindow = true;
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			attachedToWindow = false;
		}

	}
