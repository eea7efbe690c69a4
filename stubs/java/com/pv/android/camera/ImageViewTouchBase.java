package com.pv.android.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the camera/gallery ImageViewTouchBase: an ImageView whose image is fitted into the
 * view (base matrix) and then panned and zoomed by a second matrix. getScale() is that second
 * matrix's zoom; center() pulls the image back so it is centred where it is smaller than the view
 * and leaves no gap at an edge where it is larger.
 */
public class ImageViewTouchBase extends ImageView {

    /** Fits the image into the view, keeping its aspect ratio. */
    private final Matrix baseMatrix = new Matrix();
    /** Pan and zoom on top of the base matrix. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before the matrices exist.
        if (suppMatrix != null) {
            suppMatrix.reset();
            fitBase();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            fitBase();
            center(true, true);
        }
    }

    private void fitBase() {
        baseMatrix.reset();
        final Drawable d = getDrawable();
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            final float w = d.getIntrinsicWidth();
            final float h = d.getIntrinsicHeight();
            final float scale = Math.min(viewWidth / w, viewHeight / h);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
        }
        setImageMatrix(getImageViewMatrix());
    }

    private Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    protected void translate(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
    }

    public void panBy(float dx, float dy) {
        translate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    public void center(boolean horizontal, boolean vertical) {
        final Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        final RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageViewMatrix().mapRect(rect);
        final float dx = horizontal ? centerDelta(rect.left, rect.right, getWidth()) : 0f;
        final float dy = vertical ? centerDelta(rect.top, rect.bottom, getHeight()) : 0f;
        panBy(dx, dy);
    }

    private static float centerDelta(float start, float end, int size) {
        if (end - start < size) {
            return (size - (end - start)) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0f;
    }
}
