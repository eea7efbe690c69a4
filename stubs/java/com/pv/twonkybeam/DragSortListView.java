package com.pv.twonkybeam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Stand-in for the drag-sort-listview library's DragSortListView (the app expects it in its own
 * package): a ListView whose rows can be dragged to a new place and removed. A drag is started
 * by its DragSortController; the float view from the FloatViewManager follows the finger, and on
 * release the DropListener gets the old and new position. Removals go to the RemoveListener.
 * Positions given to the listeners do not count header views.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private FloatViewManager floatViewManager;

    private View floatView;
    private int srcPos = INVALID_POSITION;
    private int floatPos = INVALID_POSITION;
    private int touchOffsetY;
    private final Point floatLoc = new Point();
    private final Point touch = new Point();

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /**
     * Starts dragging the item at position (headers not counted); deltaY is the touch point's
     * distance from the top of the row. Returns false if no float view could be made.
     */
    public boolean startDrag(int position, int deltaY) {
        final int listPos = position + getHeaderViewsCount();
        if (isDragging() || floatViewManager == null || listPos < 0 || listPos >= getCount()) {
            return false;
        }
        final View v = floatViewManager.onCreateFloatView(position);
        if (v == null) {
            return false;
        }
        final View row = getChildAt(listPos - getFirstVisiblePosition());
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = row != null ? row.getHeight() : 0;
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        floatView = v;
        srcPos = floatPos = listPos;
        touchOffsetY = deltaY;
        floatLoc.set(getPaddingLeft(), row != null ? row.getTop() : 0);
        invalidate();
        return true;
    }

    /**
     * Ends the drag: with remove the dragged item goes to the RemoveListener, else a changed
     * position goes to the DropListener.
     */
    public boolean stopDrag(boolean remove) {
        if (!isDragging()) {
            return false;
        }
        final int from = srcPos - getHeaderViewsCount();
        final int to = floatPos - getHeaderViewsCount();
        final View v = floatView;
        floatView = null;
        srcPos = floatPos = INVALID_POSITION;
        if (floatViewManager != null) {
            floatViewManager.onDestroyFloatView(v);
        }
        if (remove) {
            removeItem(from);
        } else if (dropListener != null && from != to) {
            dropListener.drop(from, to);
        }
        invalidate();
        return true;
    }

    /** Removes the item at position (headers not counted) through the RemoveListener. */
    public void removeItem(int which) {
        if (removeListener != null && which >= 0) {
            removeListener.remove(which);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo((int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                dragTo((int) ev.getX(), (int) ev.getY());
                stopDrag(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                floatPos = srcPos;
                stopDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Unlike the library's list, this stub never scrolls when the float view nears the top or
     * bottom, and never moves the other rows aside to open a gap. It only records the row under
     * the finger, clamped between the first row after the headers and the last row before the
     * footers. So during a drag only rows on screen can become the drop place.
     */
    private void dragTo(int x, int y) {
        touch.set(x, y);
        floatLoc.y = y - touchOffsetY;
        final int first = getHeaderViewsCount();
        final int last = getCount() - getFooterViewsCount() - 1;
        int pos = pointToPosition(getWidth() / 2, y);
        if (pos == INVALID_POSITION) {
            // Above the first row, below the last, or on a divider (keeps the current place).
            if (getChildCount() > 0 && y < getChildAt(0).getTop()) {
                pos = getFirstVisiblePosition();
            } else if (getChildCount() > 0 && y >= getChildAt(getChildCount() - 1).getBottom()) {
                pos = getLastVisiblePosition();
            } else {
                pos = floatPos;
            }
        }
        floatPos = Math.max(first, Math.min(last, pos));
        if (floatViewManager != null) {
            floatViewManager.onDragFloatView(floatView, floatLoc, touch);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(floatLoc.x, floatLoc.y);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
