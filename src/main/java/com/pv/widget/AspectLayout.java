/*
 * Sizes itself to the natural aspect ratio of one chosen child, scaled to fit the space the parent
 * offers, and then gives every child exactly that size. onMeasure measures the child at the
 * "measureChild" index without limits and derives the container size, and measureChildrenExactly
 * applies it. onLayout then stacks all children at the top-left corner.
 */
package com.pv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AspectLayout extends ViewGroup {
	private final int measureChildIndex;
	
	public AspectLayout(Context context,AttributeSet attrs) {
		super(context, attrs);
		
		// attrs must not be null. Without the attribute the first child is measured, and an index
		// past the last child leaves the measured size at zero.
		this.measureChildIndex = attrs.getAttributeIntValue(null, "measureChild", 0);
		if(this.measureChildIndex < 0)
			throw new IllegalArgumentException("measureChild cannot be negative!");
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet arg0) {
		// This layout always sets the children's size itself, so their params carry none.
		return new LayoutParams(0,0);
	}
	
	@Override
	protected void onLayout(boolean changed,int l,int t,int r,int b) {
		int c;
		
		c = getChildCount();
		while(--c>=0) {
			// All children sit at the origin, overlapping, at the full size. They are placed
			// on every layout pass.
			getChildAt(c).layout(0, 0, r-l, b-t);
		}
	}
	private void measureChildrenExactly(int width,int height) {
		int lineLoop;
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY); 
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

		// The measured child is measured again here, this time exactly at the final size.
		setMeasuredDimension(width, height);
		
		lineLoop=getChildCount();
		while(--lineLoop>=0) {
			getChildAt(lineLoop).measure(widthSpec, heightSpec);
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		long measuredWidth=0, measuredHeight=0;
		long proposedSizeHeight=1L<<30; /*MeasureSpec: The measure spec packs both the mode and the size into a single int*/
		long proposedSizeWidth=1L<<30; /*MeasureSpec: EXACTLY==1<<30*/
		
		if(this.getChildCount() > this.measureChildIndex) {
			View child = this.getChildAt(this.measureChildIndex); 
			child.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			measuredWidth = child.getMeasuredWidth();
			measuredHeight = child.getMeasuredHeight();
		}
		
		if(View.MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED && View.MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.UNSPECIFIED) {
			/*We are inside of an unspecified container, so the child's own size is used.*/
			proposedSizeWidth=measuredWidth;
			proposedSizeHeight=measuredHeight;
		} else if(measuredWidth > 0 && measuredHeight > 0) {
			// widthGreater marks the width as the side that is kept. An EXACTLY width alone keeps
			// the width and an EXACTLY height alone keeps the height; otherwise the two ratios are
			// compared by cross-multiplying in long. An UNSPECIFIED side keeps its 1<<30 start.
			boolean widthGreater=true;
			
			if(View.MeasureSpec.getMode(widthMeasureSpec)!=MeasureSpec.UNSPECIFIED)
				proposedSizeWidth=View.MeasureSpec.getSize(widthMeasureSpec);
			if(View.MeasureSpec.getMode(heightMeasureSpec)!=MeasureSpec.UNSPECIFIED)
				proposedSizeHeight=View.MeasureSpec.getSize(heightMeasureSpec);
					
			/*a/b>p/q ==> aq>bp
			 * */
			
			if((View.MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.EXACTLY) && View.MeasureSpec.getMode(heightMeasureSpec)!=MeasureSpec.EXACTLY)
				widthGreater=true;
			else if(View.MeasureSpec.getMode(widthMeasureSpec)!=MeasureSpec.EXACTLY && View.MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.EXACTLY)
				widthGreater=false;
			else
				widthGreater=(measuredWidth*proposedSizeHeight) > (proposedSizeWidth*measuredHeight);
				
			// A 200x100 child under AT_MOST 300 by 300 gives 200*300 > 300*100, so the width stays
			// 300 and the height becomes 100*300/200 = 150. Two EXACTLY specs also get one side
			// recomputed this way.
			if(widthGreater) {
				long scaleToWidth = (measuredWidth*proposedSizeHeight/measuredHeight);
				
				if(scaleToWidth!=proposedSizeWidth)
					proposedSizeHeight = (measuredHeight*proposedSizeWidth/measuredWidth);
			} else {
				long scaleToHeight=(measuredHeight*proposedSizeWidth/measuredWidth);
				
				if(scaleToHeight!=proposedSizeHeight)
					proposedSizeWidth = (measuredWidth*proposedSizeHeight/measuredHeight);
			}
		} else {
			// With no child, or a child with a zero side, the child's own size is used.
			proposedSizeWidth=measuredWidth;
			proposedSizeHeight=measuredHeight;
		}

		this.measureChildrenExactly((int)proposedSizeWidth, (int)proposedSizeHeight);
	}
}
