/*
 * Holds one size breakpoint: the item width and height to use when the carousel's height is
 * atHeight, read from XML attributes or passed in directly.
 */
package com.pv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CarouselItemSize extends View {
	public int atHeight,width,height;
	
	public CarouselItemSize(Context context,AttributeSet attrs) {
		// A missing attribute reads as -1 and fails the check below, so XML must set all three.
		this(context, attrs.getAttributeIntValue(null, "atHeight", -1), attrs.getAttributeIntValue(null, "width", -1), attrs.getAttributeIntValue(null, "height", -1));
	}
	public CarouselItemSize(Context context,int atHeight,int width,int height) {
		super(context);
		
		if(atHeight < 0 || width < 0 || height < 0)
			throw new IllegalArgumentException("atHeight, width, and height cannot be negative.");
		
		this.atHeight = atHeight;
		this.width = width;
		this.height = height;
	}
}
