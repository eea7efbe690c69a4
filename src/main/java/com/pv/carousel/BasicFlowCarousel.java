/*
 * Extends a given run of key frames with evenly spaced copies on both sides so the flow reaches
 * past the view's edges, rebuilding the list only when the layout bounds change.
 */
package com.pv.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;

public class BasicFlowCarousel<T extends Adapter> extends FlowCarousel<T> {

  private FlowKeyFrame[] frames;

  protected BasicFlowCarousel(Context context, AttributeSet attrs, FlowKeyFrame[] frames) {
    super(context, attrs);
    this.frames = frames;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    if (changed) {
      int count = frames.length;
      // Needs at least two frames; the spacing, index step and z-order step of the first pair are
      // reused for every added frame.
      int gap = frames[1].topLeftX - frames[0].topLeftX;
      int indexGap = frames[1].index - frames[0].index;
      float zOrderGap = frames[1].zOrder - frames[0].zOrder;

      // number of extra frames needed on each side to fill the visible area
      int additionalCount = 0;
      if (gap > 0) {
        int visibleRange = frames[0].topRightX - l;
        if (visibleRange > 0) {
          // Ceiling division: with gap 100 and 250 pixels between the left edge and the right side
          // of frames[0], 3 frames are added to each side.
          additionalCount = (visibleRange + gap - 1) / gap;
        }
      } else if (gap < 0) {
        int visibleRange = r - frames[0].topLeftX;
        if (visibleRange > 0) {
          additionalCount = (visibleRange - gap - 1) / -gap;
        }
      }

      FlowKeyFrame[] keyframes = new FlowKeyFrame[count + additionalCount * 2];
      for (int i = count; --i >= 0;) {
        keyframes[i + additionalCount] = new FlowKeyFrame(frames[i], 0, 0, 0, 0);
      }
      // Counting down lets each new frame copy its inner neighbour, which is already filled;
      // frames at both ends drop one z-order step.
      while (--additionalCount >= 0) {
        keyframes[additionalCount] = new FlowKeyFrame(keyframes[additionalCount + 1], -gap, 0, -zOrderGap, -indexGap);
        keyframes[keyframes.length - 1 - additionalCount] = new FlowKeyFrame(keyframes[keyframes.length - 2 - additionalCount], gap, 0, -zOrderGap, indexGap);
      }
      setKeyFrames(keyframes, indexGap);
    }
  }
}
