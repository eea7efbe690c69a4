package com.pv.twonkybeam.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * This GridView never scrolls, and instead grows to fit it's full content.
 * This is useful when used with a ScrollView container, so a grid layout can be incorporated in the scrollable area. 
 */
public class NonScrollingGridView extends GridView {

    public NonScrollingGridView(Context context) {
        super(context);
    }
    
    public NonScrollingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public NonScrollingGridView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Override height requested from container layout to allow the grid view contents to fit. 
        int newHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The size is shifted right by two so it fits beside the mode bits in a MeasureSpec.
        // AT_MOST with this size lets every row be measured.
        super.onMeasure(widthMeasureSpec, newHeightSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Storing the measured height in the layout params makes the parent give the grid its full
        // height. Layout params must already be set.
        params.height = getMeasuredHeight();
    }
}
