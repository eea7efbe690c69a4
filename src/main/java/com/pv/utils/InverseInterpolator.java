package com.pv.utils;

import android.view.animation.Interpolator;

/** Given a non-linear (or linear) interpolator I and a precision, determines x(L) such that
 * I(x(L)) = L where I(x) is the interpolator's getInterpolation(x) value, using bisection.
 */
public class InverseInterpolator implements Interpolator {
	/** The interpolator used to determine I(x). */
	private Interpolator interpolator;
	
	/** The precision of the result. */
	private float precision;
	
	/** Constructs a new InverseInterpolator. */
	public InverseInterpolator(Interpolator inputInterpolator, float precision) {
		this.interpolator = inputInterpolator;
		this.precision = precision;
	}
	
	/** Updates the interpolator. */
	public void setInterpolator(Interpolator interpolator) {this.interpolator = interpolator;}

	/** Returns the interpolator. */
	public Interpolator getInterpolator() {return interpolator;}

	@Override
	public float getInterpolation(float input) {
		float lower = 0, upper = 1, mid;
		float result;
		
		// Bisection assumes the interpolator is nondecreasing on [0, 1], and precision must be
		// positive. With a precision of 0.01 the loop halves 7 times, since 1/128 < 0.01.
		while ((upper - lower) > precision) {
			mid = (upper + lower) / 2;
			result = interpolator.getInterpolation(mid);
			
			if (result > input) {
				upper= mid;
			} else {
				lower = mid;
			}
		}
		
		// The result is always within [0, 1], even when input is outside the interpolator's range.
		return ((upper + lower) / 2);
	}
}
