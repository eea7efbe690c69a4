/*
 * Draws nothing and measures no larger than its padding. An EXACTLY spec is taken as given, an
 * UNSPECIFIED spec gives the padding sum, and any other spec gives the smaller of its size and the
 * padding sum.
 */
package com.pv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class Spacer extends View {
	public Spacer(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}
	public Spacer(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	public Spacer(Context context) {
		super(context);
	}
	@Override
	protected int getSuggestedMinimumHeight() {
		return getPaddingBottom()+getPaddingTop();
	}
	@Override
	protected int getSuggestedMinimumWidth() {
		return getPaddingLeft()+getPaddingRight();
	}
	@Override
	protected void onDraw(Canvas canvas){}
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		int width;
		int height;
		
		switch(MeasureSpec.getMode(widthMeasureSpec)) {
		// The default branch covers AT_MOST: with 8 px padding on each side and AT_MOST 300, the
		// width is 16.
		default:
			width=MeasureSpec.getSize(widthMeasureSpec);
			
			if(width>getSuggestedMinimumWidth())
				width=getSuggestedMinimumWidth();
			
			break;
		case MeasureSpec.UNSPECIFIED:
			width=getSuggestedMinimumWidth();
			break;
		case MeasureSpec.EXACTLY:
			width=MeasureSpec.getSize(widthMeasureSpec);
			break;
		}
		
		switch(MeasureSpec.getMode(heightMeasureSpec)) {
		default:
			height=MeasureSpec.getSize(heightMeasureSpec);
			
			if(height>getSuggestedMinimumHeight())
				height=getSuggestedMinimumHeight();
			
			break;
		case MeasureSpec.UNSPECIFIED:
			height=getSuggestedMinimumHeight();
			break;
		case MeasureSpec.EXACTLY:
			height=MeasureSpec.getSize(heightMeasureSpec);
			break;
		}
		
		setMeasuredDimension(width,height);
	}
}
