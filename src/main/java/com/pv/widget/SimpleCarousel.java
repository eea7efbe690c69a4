/*
 * Builds evenly spaced, equally sized key frames for a flat carousel, enough to span the view
 * width, and passes them to KeyFrameCarousel.
 */
package com.pv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Adapter;

import com.pv.carousel.Carousel;
import com.pv.carousel.KeyFrameCarousel;

public class SimpleCarousel extends KeyFrameCarousel<Adapter> {
	public SimpleCarousel(Context context,AttributeSet attrs) {
		super(context, attrs);
			
		// A true result derives the overrun from the item width and the minimum height from twice
		// the item height; false swaps the dimensions.
		if(dispatchVisibleRange()) {
			setMaxOverrun(getItemWidth(), getItemWidth());
			setMinimumHeight(getItemHeight()*2);
		} else {
			setMaxOverrun(getItemHeight(), getItemHeight());
			setMinimumHeight(getItemWidth()*2);
		}
	}
	
	@Override
	protected void onLayout(boolean changed,int left,int top,int right,int bottom) {
		if(changed) {
			int offset;
			int ndx;
			int ndx2;
			final int MAX_ITEMS;
			final int CENTER_X;
			final int ITEM_WIDTH=getItemWidth();
				
			// A 480-wide view with 100-wide items gives (480+99)/200 = 2, so 7 frames with the
			// centre at 3. The frames are spaced 125 apart around a centre rectangle spanning x
			// from -50 to 50.
			MAX_ITEMS = 3 + 2 * ( (right-left + ITEM_WIDTH - 1)/(ITEM_WIDTH*2) );
			CENTER_X=MAX_ITEMS/2;
			offset=-ITEM_WIDTH/2;
			ndx=ITEM_WIDTH*5/4;
			
			final Carousel.ItemPosition[] frames=new Carousel.ItemPosition[MAX_ITEMS];
				
			frames[CENTER_X]=new Carousel.ItemPosition(0,new Rect(offset,0,offset+ITEM_WIDTH,getItemHeight()),0.0f);
			ndx2=CENTER_X;
			// Each pass fills one frame left of the centre from its right neighbour and its mirror
			// on the right from its left neighbour, so each frame is built from one filled
			// earlier. Positions and indexes both move by the spacing ndx.
			while(--ndx2>=0) {
				frames[ndx2]=new Carousel.ItemPosition(frames[ndx2+1]);
				frames[ndx2].topLeftX-=ndx;
				frames[ndx2].topRightX -= ndx;
				frames[ndx2].bottomLeftX -= ndx;
				frames[ndx2].bottomRightX -= ndx;
				frames[ndx2].index -= ndx;
					
				int mirror = (frames.length-1) - ndx2;
				frames[mirror]=new Carousel.ItemPosition(frames[mirror-1]);
				frames[mirror].topLeftX += ndx;
				frames[mirror].topRightX += ndx;
				frames[mirror].bottomLeftX += ndx;
				frames[mirror].bottomRightX += ndx;
				frames[mirror].index += ndx;
			}
				
			setKeyFrames(frames,ndx);
		}
	}
}
