/*
 * Abstract in this stub and makes no float view of its own, unlike the library's
 * DragSortController, which extends SimpleFloatViewManager and draws the row as a bitmap float
 * view.
 */
package com.pv.twonkybeam;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Stand-in for the drag-sort-listview library's DragSortController: the touch listener and
 * float view manager of a DragSortListView. A touch on the drag handle of a row starts a drag
 * (at once, after moving past the touch slop, or on a long press, as the drag init mode says);
 * a sideways fling over a row removes it (FLING_REMOVE), or a tap on the click-remove view does
 * (CLICK_REMOVE). Subclasses make and drop the float view and may narrow the hit positions.
 */
public abstract class DragSortController implements View.OnTouchListener,
        DragSortListView.FloatViewManager {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    public static final int MISS = -1;

    private final DragSortListView listView;
    private final GestureDetector detector;
    private final int touchSlop;

    private int dragHandleId;
    private int clickRemoveId;
    private boolean removeEnabled;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private int removeMode = FLING_REMOVE;

    private int hitPos = MISS;
    private int flingPos = MISS;
    private int downY;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        detector = new GestureDetector(listView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (dragInitMode == ON_LONG_PRESS) {
                    startDrag(hitPos, e);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (removeEnabled && removeMode == CLICK_REMOVE) {
                    final int pos = viewIdHitPosition(e, clickRemoveId);
                    if (pos != MISS) {
                        DragSortController.this.listView.removeItem(pos);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (flingPos != MISS && !DragSortController.this.listView.isDragging()
                        && Math.abs(velocityX) > Math.abs(velocityY)) {
                    DragSortController.this.listView.removeItem(flingPos);
                    flingPos = MISS;
                    return true;
                }
                return false;
            }
        });
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getY();
                hitPos = sortEnabled ? startDragPosition(ev) : MISS;
                flingPos = removeEnabled ? startFlingPosition(ev) : MISS;
                if (dragInitMode == ON_DOWN) {
                    startDrag(hitPos, ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragInitMode == ON_DRAG && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag(hitPos, ev);
                }
                break;
            default:
                break;
        }
        detector.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            hitPos = MISS;
            flingPos = MISS;
        }
        // The list goes on with the event: a started drag is moved and dropped there.
        return false;
    }

    private void startDrag(int position, MotionEvent ev) {
        if (position == MISS || listView.isDragging()) {
            return;
        }
        final View row = listView.getChildAt(position + listView.getHeaderViewsCount()
                - listView.getFirstVisiblePosition());
        listView.startDrag(position, row != null ? (int) ev.getY() - row.getTop() : 0);
    }

    /** Position (headers not counted) a drag starts from, or MISS: by default the drag handle's row. */
    public int startDragPosition(MotionEvent ev) {
        return dragHandleHitPosition(ev);
    }

    /** Position (headers not counted) a fling removes, or MISS: any row in FLING_REMOVE mode. */
    public int startFlingPosition(MotionEvent ev) {
        return removeMode == FLING_REMOVE ? viewIdHitPosition(ev, 0) : MISS;
    }

    public int dragHandleHitPosition(MotionEvent ev) {
        return viewIdHitPosition(ev, dragHandleId);
    }

    /** Position of the row whose view with the given id (0: the row itself) is under the touch. */
    private int viewIdHitPosition(MotionEvent ev, int id) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        final int touchPos = listView.pointToPosition(x, y);
        final int headers = listView.getHeaderViewsCount();
        if (touchPos == AdapterView.INVALID_POSITION || touchPos < headers
                || touchPos >= listView.getCount() - listView.getFooterViewsCount()) {
            return MISS;
        }
        final View item = listView.getChildAt(touchPos - listView.getFirstVisiblePosition());
        final View box = item == null ? null : id == 0 ? item : item.findViewById(id);
        if (box == null) {
            return MISS;
        }
        final Rect r = new Rect(0, 0, box.getWidth(), box.getHeight());
        if (box != item) {
            ((ViewGroup) item).offsetDescendantRectToMyCoords(box, r);
        }
        r.offset(item.getLeft(), item.getTop());
        return r.contains(x, y) ? touchPos - headers : MISS;
    }

    @Override
    public void onDragFloatView(View floatView, Point location, Point touch) {
        // The list itself moves the float view with the finger.
    }
}
