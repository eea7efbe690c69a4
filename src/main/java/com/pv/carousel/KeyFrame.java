/*
 * Lets a key frame be declared in layout XML: attributes give its index offset, z-order and four
 * corners. A KeyFrame may hold either no KeyFrame children or exactly two, and those children may
 * not have children of their own. addView only keeps the children's frames, and onFinishInflate
 * then wraps the parent frame together with both into a ControlledItemPosition. Until inflation
 * finishes, getFrame returns the plain parsed frame.
 */
package com.pv.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class KeyFrame extends ViewGroup {
  private Carousel.ItemPosition firstChild;
  private Carousel.ItemPosition secondChild;

  private Carousel.ItemPosition frame;
  /**
   * Whether the zOrder attribute was given; if not, addView lets a child take its parent's
   * z-order.
   */
  private boolean zOrderSet;

  public Carousel.ItemPosition getFrame() {
    return frame;
  }

  public KeyFrame(Context context, AttributeSet attrs) {
    super(context);
    this.frame = parseFrame(attrs);
  }

  protected Carousel.ItemPosition parseFrame(AttributeSet attrs) {
    Carousel.ItemPosition frame = new Carousel.ItemPosition();
    frame.index = attrs.getAttributeIntValue(null, "offset", 0);
    // -1000 marks a missing attribute, so an explicit value of -1000 is also treated as unset and
    // becomes 0.
    frame.zOrder = attrs.getAttributeIntValue(null, "zOrder", -1000);
    zOrderSet = frame.zOrder != -1000;
    if (!zOrderSet) {
      frame.zOrder = 0;
    }
    frame.topLeftX = frame.bottomLeftX = attrs.getAttributeIntValue(null, "left", 0);
    frame.topRightX = frame.bottomRightX = attrs.getAttributeIntValue(null, "right", 0);
    frame.topLeftY = frame.topRightY = attrs.getAttributeIntValue(null, "top", 0);
    frame.bottomLeftY = frame.bottomRightY = attrs.getAttributeIntValue(null, "bottom", 0);
    // Per-corner attributes override the rectangle edges: left 10 with tl_x 5 puts the top-left
    // corner at x 5 and the bottom-left corner at x 10.
    frame.topLeftX = attrs.getAttributeIntValue(null, "tl_x", frame.topLeftX);
    frame.topLeftY = attrs.getAttributeIntValue(null, "tl_y", frame.topLeftY);
    frame.topRightX = attrs.getAttributeIntValue(null, "tr_x", frame.topRightX);
    frame.topRightY = attrs.getAttributeIntValue(null, "tr_y", frame.topRightY);
    frame.bottomLeftX = attrs.getAttributeIntValue(null, "bl_x", frame.bottomLeftX);
    frame.bottomLeftY = attrs.getAttributeIntValue(null, "bl_y", frame.bottomLeftY);
    frame.bottomRightX = attrs.getAttributeIntValue(null, "br_x", frame.bottomRightX);
    frame.bottomRightY = attrs.getAttributeIntValue(null, "br_y", frame.bottomRightY);
    return frame;
  }

  @Override
  public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
    return null;
  }

  @Override
  public void addView(View child, ViewGroup.LayoutParams params) {
    // Children are never attached as views; only their frames are stored, and the params are
    // ignored.
    if (!(child instanceof KeyFrame)) {
      throw new IllegalArgumentException("Children of KeyFrames must be KeyFrames.");
    } else {
      KeyFrame frame = (KeyFrame) child;
      Carousel.ItemPosition childFrame = frame.frame;
      if (childFrame instanceof Carousel.ControlledItemPosition) {
        throw new IllegalArgumentException("Children of KeyFrames cannot have children.");
      }
      if (!frame.zOrderSet) {
        // Uses the parent's z-order as it stands when the child is added.
        childFrame.zOrder = this.frame.zOrder;
      }            
      if (firstChild == null) {
        firstChild = childFrame;
      } else if (secondChild == null) {
        secondChild = childFrame;
      } else {
        throw new IllegalArgumentException("KeyFrame can have only 2 children.");
      }
    }
  }    

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    //nothing
  }

  @Override
  protected void onFinishInflate() {
    // Both stored children are cleared after wrapping, so the slots are emptied once the frame
    // holds them.
    if (firstChild != null && secondChild != null) {
      frame = new Carousel.ControlledItemPosition(frame, firstChild, secondChild);
      firstChild = null;
      secondChild = null;
    } else if (firstChild != null) {
      throw new IllegalArgumentException("KeyFrame cannot have 1 child. It must have 2 or none.");        
    }
    super.onFinishInflate();
  }
}
