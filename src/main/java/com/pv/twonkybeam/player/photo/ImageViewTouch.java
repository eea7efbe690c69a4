package com.pv.twonkybeam.player.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.pv.android.camera.ImageViewTouchBase;

/**
 * Image view that pans on D-pad keys while trackball scrolling is enabled; key handling reads the
 * paused flag of the hosting PhotoPlayerActivity.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    private final PhotoPlayerActivity activity;

    private boolean trackballScrollEnabled;

    private long keyPanDeadline;

    /**
     * Constructor of Image view: ImageViewTouch
     * 
     * @param context
     *            Context object received when the function is called
     */
    public ImageViewTouch(Context context) {
        super(context);

        // The context must be a PhotoPlayerActivity; any other context fails this cast.
        activity = (PhotoPlayerActivity) context;
    }

    /**
     * Constructor of Image view: ImageViewTouch
     * 
     * @param context
     *            Context object
     * @param attrs
     *            AttributeSet object instance
     */
    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor the context is not the activity, so the field stays null there.
        if (isInEditMode()) {
            activity = null;
        } else {
            activity = (PhotoPlayerActivity) context;
        }
    }

    /**
     * Pans the image with the D-pad while trackball scrolling is enabled.
     * Left and right only pan when zoomed in or when pressed again within
     * 500 ms; otherwise the first press is consumed.
     * 
     * @param keyCode
     *            Key code of the pressed key
     * @param event
     *            Key event
     * 
     * @return True if the event was handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false while paused leaves the key to other handlers and skips the base class
        // too.
        if (activity.paused) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (trackballScrollEnabled) {
                    panBy(0.0F, 20.0F);
                    center(false, true);

                    return true;
                }

                break;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (trackballScrollEnabled) {
                    panBy(0.0F, -20.0F);
                    center(false, true);

                    return true;
                }

                break;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (trackballScrollEnabled) {
                    // Left and right share one deadline. At scale 1 or below, a press at 1000 ms
                    // sets it to 1500 ms; a press of either key at 1400 ms pans, one at 1600 ms
                    // only sets it again. Panning does not extend the deadline.
                    if (getScale() > 1.0f
                            || event.getEventTime() < keyPanDeadline) {
                        panBy(20.0F, 0.0F);
                        center(true, false);
                    } else {
                        keyPanDeadline =
                                event.getEventTime() + 500L;
                    }

                    // True even when the press only set the deadline, so that press never reaches
                    // the base class.
                    return true;
                }

                break;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (trackballScrollEnabled) {
                    if (getScale() > 1.0f
                            || event.getEventTime() < keyPanDeadline) {
                        panBy(-20.0F, 0.0F);
                        center(true, false);
                    } else {
                        keyPanDeadline =
                                event.getEventTime() + 500L;
                    }

                    return true;
                }

                break;
            }
        }

        // Other keys, and all D-pad keys while scrolling is disabled, go to the base class.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Translates the image and centers it in both directions.
     * 
     * @param deltaX
     *            Horizontal offset
     * @param deltaY
     *            Vertical offset
     */
    protected void panAndRefresh(float deltaX, float deltaY) {
        super.translate(deltaX, deltaY);

        center(true, true);
    }

    /**
     * used to enable/disable trackball scrolling.
     * 
     * @param b
     *            If set true, scrolling will be enabled, otherwise, disabled
     */
    public void setEnableTrackballScroll(boolean b) {
        trackballScrollEnabled = b;
    }
}
