/*
 * A SeekBar drawn and touched vertically. Sizes and measure specs are passed to the base class
 * with width and height swapped, so the base class lays out a horizontal bar. onDraw rotates the
 * canvas so that bar appears upright. onTouchEvent maps y positions to progress itself and reports
 * to a listener stored here instead of the one in the base class.
 */
package com.pv.twonkybeam.player;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.pv.twonkybeam.log.Logger;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class sees height as width, so its horizontal track spans the view's vertical
        // length.
        super.onSizeChanged(h, w, oldh, oldw);
        Logger.info("VerticalSeekBar","onSizeChanged w " + w + " h " + h
                + " oldw " + oldw + " oldh " + oldh);
        // The super class gets swapped dimensions since the bar is drawn rotated.
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        // The base class measures with the specs swapped, and the result is swapped back so the
        // view reports vertical dimensions to its parent.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        Logger.info("VerticalSeekBar","widthMeasureSpec: " + widthMeasureSpec + " heightMeasureSpec: "
                + heightMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // A -90 degree rotation sends the drawing upward. The translate by -height then moves it
        // back into the view, so progress grows from bottom to top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    private OnSeekBarChangeListener seekBarListener;

    /**
     * The listener is kept here and not passed to the base class, so all callbacks come from
     * onTouchEvent below.
     */
    @Override
    public void setOnSeekBarChangeListener(
            OnSeekBarChangeListener listener) {
        seekBarListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The top of the view maps to max and the bottom to 0. With max 100 and height 200, y 50
        // gives 100 - 25 = 75. Touches outside the view give values beyond 0..max, and
        // onProgressChanged receives the value as clamped by setProgress.
        int i = getMax() - (int) (getMax() * event.getY() / getHeight());
        // DOWN only reports the start of tracking. MOVE sets progress and reports
        // onProgressChanged. UP sets the final progress and reports the stop but calls no
        // onProgressChanged, so the value at release reaches the listener only through
        // getProgress. All events are consumed while the bar is enabled.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if(seekBarListener!=null) {
            seekBarListener.onStartTrackingTouch(this);
            }
            break;

        case MotionEvent.ACTION_MOVE:
            setProgress(i);
            // Runs the base sizing again with the current dimensions after the progress change,
            // again passed through the swapping override.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            if (seekBarListener != null) {
                seekBarListener.onProgressChanged(this, getProgress(), true);
            }
            break;

        case MotionEvent.ACTION_UP:
            setProgress(i);
            if (seekBarListener != null) {
                seekBarListener.onStopTrackingTouch(this);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            break;
        default:
            break;
        }
        return true;
    }
}
