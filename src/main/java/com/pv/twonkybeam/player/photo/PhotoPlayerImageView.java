/*
 * Image view whose drawing zooms with a pinch gesture. Each touch event first goes to a
 * ScaleGestureDetector, whose listener multiplies the public scale field by each gesture step,
 * clamps it and requests a redraw; onDraw then scales the canvas by that factor around the
 * top-left corner before the normal ImageView drawing.
 */
package com.pv.twonkybeam.player.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * New image view for Photo Player
 */
public class PhotoPlayerImageView extends ImageView {
    /**
     * ScaleGestureDetector object
     */
    private final ScaleGestureDetector scaleDetector;

    /**
     * User Touch Scale factor
     */
    public float scale = 1f;

    /**
     * Constructor: PhotoPlayerImageView
     * 
     * @param context
     *            Context object
     */
    public PhotoPlayerImageView(Context context) {
        super(context);
        scaleDetector =
                new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Saving before scaling and restoring afterwards keeps the zoom from affecting later
        // drawing on the same canvas.
        canvas.save();
        canvas.scale(scale, scale);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        if (scaleDetector.onTouchEvent(ev)) {
            // When the detector reports the event as handled, the ImageView's own touch handling
            // is skipped.
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * On Scale Gesture listener class.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * @see android.view.ScaleGestureDetector.SimpleOnScaleGestureListener#onScale(android.view.ScaleGestureDetector)
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each factor is relative to the previous gesture step, so multiplying accumulates:
            // 1.0 followed by steps of 1.2 and 1.5 gives 1.8.
            scale *= detector.getScaleFactor();

            // This keeps the zoom between 0.1 and 5.0; for example, 4.0 times 1.5 gives 6.0, which
            // becomes 5.0.
            scale =
                    Math.max(
                            0.1f,
                            Math.min(
                                    scale,
                                    5.0f));

            // The redraw calls onDraw with the new scale.
            invalidate();
            return true;
        }
    }
}
