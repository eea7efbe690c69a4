/*
 * LinearLayout that plays an optional animation on visibility changes: the in animation on
 * becoming visible, and the out animation on becoming invisible or gone.
 */
package com.pv.twonkybeam.browsecontent.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class WizardActionControlLayout extends LinearLayout {

	private Animation in;
	private Animation out;

	public WizardActionControlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WizardActionControlLayout(Context context) {
		super(context);
	}

	public void setInAnimation(Animation inAnimation) {
		in = inAnimation;
	}

	public void setOutAnimation(Animation outAnimation) {
		out = outAnimation;
	}

	@Override
	public void setVisibility(int visibility) {
		// Animations start only on a real change, so repeated calls with the same value don't
		// restart them.
		if (getVisibility() != visibility) {
			if (visibility == View.VISIBLE) {
				if (in != null) {
					startAnimation(in);
				}
			} else if (visibility == View.INVISIBLE || visibility == View.GONE) {
				if (out != null) {
					startAnimation(out);
				}
			}
		}

		super.setVisibility(visibility);
	}
}
