/*
 * Animates a carousel whose items each have a "flow" value from 0 to maxFlow. The value rises
 * toward maxFlow while an item is selected and falls toward 0 once it is not. Eleven slots,
 * centred on the selected position, record for each nearby adapter position the clock time at
 * which its flow settles. Selection changes shift the slots and restart the two affected flows
 * from their current values. Each draw stamps lastDrawTime and keeps scheduling layouts while any
 * flow is still running. During binding, FlowBlender places an item between two key frames and
 * their child positions, weighted by its flow.
 */
package com.pv.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Adapter;

import com.pv.utils.InverseInterpolator;

public class FlowCarousel<T extends Adapter> extends KeyFrameCarousel<T> {
  /**
   * A key frame that may carry child positions; FlowBlender interpolates between these children
   * according to an item's flow value.
   */
  public static class FlowKeyFrame extends ItemPosition {
    public ItemPosition[] children;

	public FlowKeyFrame() {
	}
    public FlowKeyFrame(int index, ItemPosition[] children) {
      super(index);
      this.children = children;
    }

    /**
     * Copy shifted in space, z-order and index; the children move in space and z-order only, and
     * their index is left unchanged.
     */
    public FlowKeyFrame(FlowKeyFrame base,
                        int xOffset, int yOffset,
                        float zOrderOffset, int frameOffset) {
      super(base);
      this.topLeftX += xOffset;
      this.topRightX += xOffset;
      this.bottomLeftX += xOffset;
      this.bottomRightX += xOffset;
      this.topLeftY += yOffset;
      this.topRightY += yOffset;
      this.bottomLeftY += yOffset;
      this.bottomRightY += yOffset;
      this.zOrder += zOrderOffset;
      this.index += frameOffset;
      // Each non-null child gets a new ItemPosition built from the base's child, so the offsets
      // below leave the base untouched; null slots stay null.
      if (base.children != null) {
        this.children = new ItemPosition[base.children.length];
        for (int i = 0; i < base.children.length; ++i) {
          if (base.children[i] != null) {
            this.children[i] = new ItemPosition(base.children[i]);
          }
        }
      }
      if (this.children != null) {
        for (ItemPosition child : children) {
          if (child != null) {
            child.topLeftX += xOffset;
            child.topRightX += xOffset;
            child.bottomLeftX += xOffset;
            child.bottomRightX += xOffset;
            child.topLeftY += yOffset;
            child.topRightY += yOffset;
            child.bottomLeftY += yOffset;
            child.bottomRightY += yOffset;
            child.zOrder += zOrderOffset;
          }
        }
      }
    }
  }

  public static class FlowBlender {
    /**
     * Blends bilinearly: across the two key frames by keyFrameIndex, and within them across the
     * children that bracket currentIndex. With frame indices 0 and 100, keyFrameIndex 25, children
     * at 0 and 100 and currentIndex 40, the weights are 0.45 and 0.15 for the preceding children
     * and 0.3 and 0.1 for the following children.
     */
    public void blend(ItemPosition item, FlowKeyFrame keyFrame1, FlowKeyFrame keyFrame2, int keyFrameIndex, int currentIndex) {
      ItemPosition child1Mid = ItemPosition.findPrecedingItem(keyFrame1.children, currentIndex);
      ItemPosition child1Max = ItemPosition.findFollowingItem(keyFrame1.children, currentIndex);
      ItemPosition child2Mid = ItemPosition.findPrecedingItem(keyFrame2.children, currentIndex);
      ItemPosition child2Max = ItemPosition.findFollowingItem(keyFrame2.children, currentIndex);
      int tWeightA = keyFrame2.index - keyFrameIndex;
      int tWeightB = keyFrameIndex - keyFrame1.index;
      int tKeyIndexRange = keyFrame2.index - keyFrame1.index;
      if (tKeyIndexRange == 0) {
        tWeightA = 1;
        tWeightB = 1;
        tKeyIndexRange = 2;
      }
      // Scaled by tKeyIndexRange so it can be compared with the weighted child index sums on the
      // next lines.
      int cKeyIndexRange = tKeyIndexRange * currentIndex;
      int cMinIndexRange = tWeightA * child1Mid.index + tWeightB * child2Mid.index;
      int cMaxIndexRange = tWeightA * child1Max.index + tWeightB * child2Max.index;
      int cMaxWeight = cMaxIndexRange - cKeyIndexRange;
      int cMinWeight = cKeyIndexRange - cMinIndexRange;
      int cIndexRange = cMaxIndexRange - cMinIndexRange;
      if (cIndexRange == 0) {
        cMaxWeight = 1;
        cMinWeight = 1;
        cIndexRange = 2;
      }
      int denominator = tKeyIndexRange * cIndexRange;
      int t1Num = tWeightA * cMaxWeight;
      int t2Num = tWeightB * cMaxWeight;
      int mid1Num = tWeightA * cMinWeight;
      int mid2Num = tWeightB * cMinWeight;

      item.topLeftX = (child1Mid.topLeftX * t1Num + child2Mid.topLeftX * t2Num + child1Max.topLeftX * mid1Num + child2Max.topLeftX * mid2Num) / denominator;
      item.topLeftY = (child1Mid.topLeftY * t1Num + child2Mid.topLeftY * t2Num + child1Max.topLeftY * mid1Num + child2Max.topLeftY * mid2Num) / denominator;
      item.topRightX = (child1Mid.topRightX * t1Num + child2Mid.topRightX * t2Num + child1Max.topRightX * mid1Num + child2Max.topRightX * mid2Num) / denominator;
      item.topRightY = (child1Mid.topRightY * t1Num + child2Mid.topRightY * t2Num + child1Max.topRightY * mid1Num + child2Max.topRightY * mid2Num) / denominator;
      item.bottomLeftX = (child1Mid.bottomLeftX * t1Num + child2Mid.bottomLeftX * t2Num + child1Max.bottomLeftX * mid1Num + child2Max.bottomLeftX * mid2Num) / denominator;
      item.bottomLeftY = (child1Mid.bottomLeftY * t1Num + child2Mid.bottomLeftY * t2Num + child1Max.bottomLeftY * mid1Num + child2Max.bottomLeftY * mid2Num) / denominator;
      item.bottomRightX = (child1Mid.bottomRightX * t1Num + child2Mid.bottomRightX * t2Num + child1Max.bottomRightX * mid1Num + child2Max.bottomRightX * mid2Num) / denominator;
      item.bottomRightY = (child1Mid.bottomRightY * t1Num + child2Mid.bottomRightY * t2Num + child1Max.bottomRightY * mid1Num + child2Max.bottomRightY * mid2Num) / denominator;
      item.zOrder = (child1Mid.zOrder * t1Num + child2Mid.zOrder * t2Num + child1Max.zOrder * mid1Num + child2Max.zOrder * mid2Num) / denominator;
    }
  }

  private FlowBlender flowInterpolator = new FlowBlender();
  /**
   * Position held in the centre slot of the arrays below; -1 when nothing is selected.
   */
  private int selectedPosition2 = -1;
  /**
   * Slot 5 holds the selected position, slots 0 to 4 the ones before it and 6 to 10 the ones
   * after. Each time is the clock time at which that slot's flow settles, and 0 means already
   * settled.
   */
  private long flowTimes[] = new long[10 + 1];
  private int flowPositions[] = new int[10 + 1];
  /**
   * Until the first draw or selection no flow time can exceed this, so every flow reads as
   * finished.
   */
  private long lastDrawTime = Long.MAX_VALUE;
  private long selectedDuration = 1000;
  private long unselectedDuration = 1000;
  private int maxFlow = 100;
  private InverseInterpolator selectedInterpolator = new InverseInterpolator(null, 1f / 10000);
  private InverseInterpolator unselectedInterpolator = new InverseInterpolator(null, 1f / 10000);

  public FlowCarousel(Context context, AttributeSet attrs) {
    super(context, attrs);
    updateCenter();
  }

  public void setInterpolators(Interpolator selectedInterpolator, Interpolator unselectedInterpolator) {
    this.selectedInterpolator.setInterpolator(selectedInterpolator);
    this.unselectedInterpolator.setInterpolator(unselectedInterpolator);
  }

  public void setFlowInterpolator(FlowBlender flowInterpolator) {
    this.flowInterpolator = flowInterpolator;
  }

  public void setSelectedFlowDuration(long duration) {
    this.selectedDuration = duration;
    updateCenter();
  }

  public void setUnselectedFlowDuration(long duration) {
    this.unselectedDuration = duration;
    updateCenter();
  }

  public void setMaxFlow(int maxFlow) {
    this.maxFlow = maxFlow;
    updateCenter();
  }

  /**
   * Rebuilds the slots outward from the selection and zeroes every time, so calling it through the
   * setters also cuts off running flows.
   */
  protected void updateCenter() {
    selectedPosition2 = getSelectedItemPosition();
    if (selectedPosition2 >= 0) {
      flowPositions[10 / 2] = selectedPosition2;
      flowTimes[10 / 2] = 0;
      for (int i = 10 / 2; --i >= 0;) {
        flowPositions[i] = getPreviousPosition(flowPositions[i + 1]);
        flowTimes[i] = 0;
      }
      for (int i = 10 / 2; ++i < 10 + 1;) {
        flowPositions[i] = getNextPosition(flowPositions[i-1]);
        flowTimes[i] = 0;
      }
    } else {
      for (int i = 10 + 1; --i >= 0;) {
        flowPositions[i] = -1;
        flowTimes[i] = 0;
      }
    }
  }

  /**
   * Turns the time remaining into a flow value. Linear case with duration 1000 and maxFlow 100: a
   * selected item with 250 ms left has flow 75, and an unselected one has flow 25.
   */
  protected int getPositionForTime(long time, boolean item) {
    if (item && selectedInterpolator.getInterpolator() != null) {
      return (int) (maxFlow * selectedInterpolator.getInterpolator().getInterpolation((selectedDuration - time) / (float) selectedDuration));
    }
    if (!item && unselectedInterpolator.getInterpolator() != null) {
      return maxFlow - (int) (maxFlow * unselectedInterpolator.getInterpolator().getInterpolation((unselectedDuration - time) / (float) unselectedDuration));
    }
    return (int) (item ? maxFlow * (selectedDuration - time) / selectedDuration : maxFlow * time / unselectedDuration);
  }

  /**
   * Turns a flow value into the time left; in the linear case this inverts getPositionForTime, so
   * flow 75 gives 250 ms when selected and 750 ms when not.
   */
  protected long getOrCreateItem(int flowPosition, boolean item) {
    if (item && selectedInterpolator.getInterpolator() != null) {
      return selectedDuration - (long) (selectedDuration * selectedInterpolator.getInterpolation(flowPosition / (float) maxFlow));
    }
    if (!item && unselectedInterpolator.getInterpolator() != null) {
      return unselectedDuration - (long) (unselectedDuration * unselectedInterpolator.getInterpolation((maxFlow - flowPosition) / (float) maxFlow));
    }
    return item ? (maxFlow - flowPosition) * selectedDuration / maxFlow : (flowPosition * unselectedDuration / maxFlow);
  }

  @Override
  protected void bindItem(ItemPosition result, ItemPosition keyFrame, ItemPosition keyFrame1, int position) {
    // Key frames must be FlowKeyFrame instances or these casts fail.
    flowInterpolator.blend(result, (FlowKeyFrame)keyFrame, (FlowKeyFrame)keyFrame1, position, getFlowPosition(result.index));
  }

  @Override
  protected void setSelectedPosition(int position) {
    super.setSelectedPosition(position);
    // Stamped first so every time computed below is measured from the current clock.
    lastDrawTime = System.currentTimeMillis();
    int relativeOffset = getRelativeOffset(selectedPosition2, position);
    if (relativeOffset != 0) {
      if (relativeOffset > 0 && relativeOffset < 10 + 1) {
        int i = 0;
        // Ascending copy for a positive shift reads each source slot before it is overwritten.
        // With offset 2, slots 0 to 8 take slots 2 to 10, and slots 9 and 10 are refilled with
        // following positions.
        for (; i < (10 + 1) - relativeOffset; ++i) {
          this.flowTimes[i] = flowTimes[i + relativeOffset];
          this.flowPositions[i] = flowPositions[i + relativeOffset];
        }
        for (; i < 10 + 1; ++i) {
          flowPositions[i] = getNextPosition(flowPositions[i - 1]);
          flowTimes[i] = 0;
        }
      } else if (relativeOffset < 0 && relativeOffset > -(10 + 1)) {
        // Descending copy does the same for a negative shift; the vacated leading slots are then
        // filled with preceding positions.
        for (int i = 10 + 1; --i >= -relativeOffset;) {
          flowTimes[i] = flowTimes[i + relativeOffset];
          flowPositions[i] = flowPositions[i + relativeOffset];
        }
        for (int i = -(relativeOffset); --i >= 0;) {
          flowPositions[i] = getPreviousPosition(flowPositions[i + 1]);
          flowTimes[i] = 0;
        }
      } else {
        updateCenter();
      }
      // The old selection now sits at slot 5 minus offset, and that slot exists only for offsets
      // from -5 to 5.
      if (relativeOffset > -(10 / 2 + 1) && relativeOffset <= 10 / 2) {
        flowTimes[10 / 2 - relativeOffset] = computeStartTime(flowTimes[10 / 2 - relativeOffset]);
      }
      // The new selection starts its selected flow from its current unselected level; a settled
      // slot with flow 0 gets the full selected duration.
      flowTimes[10 / 2] = computeEndTime(flowTimes[10 / 2]);
      selectedPosition2 = position;
      scheduleLayout();
    }
  }

  @Override
  protected void onDataChange() {
    super.onDataChange();
    updateCenter();
  }

  @Override
  protected void onDataInvalidated() {
    super.onDataInvalidated();
    updateCenter();
  }

  @Override
  public void draw(Canvas canvas) {
    lastDrawTime = System.currentTimeMillis();
    super.draw(canvas);
    boolean hasMoreFrames = false;
    // Settled slots hold 0 or a past time, so the loop only finds flows that are still running.
    for (long t : flowTimes) {
      if (t > lastDrawTime) {
        hasMoreFrames = true;
        break;
      }
    }
    if (hasMoreFrames) {
      scheduleLayout();
    }
  }

  /**
   * Looks for the slot holding this adapter position, taking the highest-numbered match. Positions
   * found in no slot, or whose time has passed, count as 0 ms remaining; only slot 5 counts as
   * selected.
   */
  private int getFlowPosition(int index) {
    long postFlowTime = 0;
    boolean selected = false;
    for (int i = 10 + 1; --i >= 0;) {
      if (flowPositions[i] == index) {
        selected = (i == 10 / 2);
        if (flowTimes[i] >= lastDrawTime) {
          postFlowTime = this.flowTimes[i] - lastDrawTime;
        }
        break;
      }
    }
    return getPositionForTime(postFlowTime, selected);
  }

  private long computeStartTime(long oldEndTime) {
    // Keeps the motion continuous: the old selection's remaining selected time becomes its current
    // flow, which then sets how long its unselected flow will take. For example, 250 ms left gives
    // flow 75, so the new end is 750 ms from now.
    return lastDrawTime + getOrCreateItem(getPositionForTime(oldEndTime > lastDrawTime ? oldEndTime - lastDrawTime : 0, true), false);
  }

  private long computeEndTime(long oldStartTime) {
    return lastDrawTime + getOrCreateItem(getPositionForTime(oldStartTime > lastDrawTime ? oldStartTime - lastDrawTime : 0, false), true);
  }
}
