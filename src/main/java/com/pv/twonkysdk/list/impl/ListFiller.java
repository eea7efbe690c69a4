/*
 * View group that takes the inner area of its parent as its own size and stretches every child
 * over that whole area. onMeasure copies the parent's measured size minus padding, and onLayout
 * then measures each child exactly at that size and places it at the top-left corner.
 */
package com.pv.twonkysdk.list.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class ListFiller extends ViewGroup {

	public ListFiller(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a View parent there is no size to copy, so the default ViewGroup measurement
		// from the given specs is used.
		if (getParent() instanceof View) {
			View parent = (View) getParent();
			int width = parent.getMeasuredWidth();
			int height = parent.getMeasuredHeight();

			// An AbsListView parent has its list padding subtracted instead of plain padding: a
			// 480 by 800 list with 16 left and right and 8 top and bottom list padding gives 448
			// by 784.
			if (parent instanceof AbsListView) {
				@SuppressWarnings("deprecation")
				int paddingLeft = ((AbsListView)parent).getListPaddingLeft(), 
						paddingRight = ((AbsListView)parent).getListPaddingRight();
				@SuppressWarnings("deprecation")
				int paddingTop = ((AbsListView)parent).getListPaddingTop(), 
						paddingBottom = ((AbsListView)parent).getListPaddingBottom();
				
				width -= paddingLeft + paddingRight;
				height -= paddingTop + paddingBottom;
			} else {
				width -= parent.getPaddingLeft()+parent.getPaddingRight();
				height -= parent.getPaddingTop()+parent.getPaddingBottom();
			}
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Children are measured and laid out again only when this view's bounds changed; otherwise
		// their previous layout is kept.
		if (changed) {
			int children = getChildCount();
	        for (int i = 0; i < children; i++) {
	        	View child = getChildAt(i);
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                
                int mw = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int mh = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                // Do the layout
                child.measure(mw, mh);
                child.layout(0, 0, width, height);
	        }
		}
	}

}
