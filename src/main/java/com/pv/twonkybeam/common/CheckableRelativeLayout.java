package com.pv.twonkybeam.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A checkable relative layout whose drawable state includes the checked states while it is checked.
 */
public class CheckableRelativeLayout 
    extends RelativeLayout 
    implements Checkable {

    // States merged into the drawable state while checked.
    private static final int[] checkableStateSet = {
        android.R.attr.state_checked, 
        android.R.attr.state_checkable
    };
    
    boolean checked = false;
    
    public CheckableRelativeLayout(Context context) {
        super(context);
    }
    
    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /** 
     * Return the current check state. 
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /** @return the new state array with the checked states included. */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Room for both checked states is always reserved, so the merge has space; the slots stay
        // unused while unchecked.
        int[] newState = 
            super.onCreateDrawableState(extraSpace + checkableStateSet.length);

        if (checked)
            mergeDrawableStates(newState, checkableStateSet);

        return newState;
    }
    
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Rebuilds the drawable state through onCreateDrawableState, so state-based backgrounds
        // show the new check state.
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
