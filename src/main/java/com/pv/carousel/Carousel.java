/*
 * Renders each adapter item's view into an off-screen bitmap, then draws that bitmap onto a
 * four-corner shape, with optional mirrored and faded reflections and an optional full-view double
 * buffer. Data changes go through refreshItems, which fixes the selection and calls
 * scheduleLayout; the next onDraw runs the subclass's prepareLayout before it draws anything.
 * updatePositions takes a list of ItemPosition shapes, keeps those that reach the screen, and
 * binds a cached or recycled Item2 to each. Items are cached by adapter id and their views are
 * reused by view type. Touch and d-pad input drive two FlingManagers, and their combined mode is
 * reported to an AbsListView.OnScrollListener.
 */
package com.pv.carousel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.utils.AttributeUtils;
import com.pv.utils.FlingManager;
import com.pv.utils.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Subclasses must implement prepareLayout and setSelection(int, boolean); refreshItems and
 * setSelection(int) both call the second with a position that may be count - 1 or 0.
 */
public abstract class Carousel<T extends Adapter> extends AdapterView<T> {

    /**
     * ARGB_8888 keeps an alpha channel, which the transparent clears and the DST_IN reflection
     * fade depend on; the same config is used for the view buffer, the reflection buffer and every
     * item bitmap.
     */
    public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.ARGB_8888;
    private static final String LOGTAG = "Carousel";


    /**
     * Turns raw touches into the scroll, fling, tap and long-press callbacks of GestureListener;
     * it is left null in edit mode.
     */
    private GestureDetector gestureDetector;
    private FlingListener flingListener;

    /**
     * Neither manager is ever null: both start as the no-op instance, and setFlingManagers swaps
     * in that instance for null, so key handling can test an axis by comparing against it.
     */
    private FlingManager horizontalFling;
    private FlingManager verticalFling;

    /**
     * Fractional scroll distance not yet passed to drag(), carried between onScroll calls and
     * reset on each ACTION_DOWN.
     */
    private float scrollRemainderX;
    private float scrollRemainderY;

    /**
     * True once a drag starts, or when a touch lands while either manager is still active; while
     * set, taps and long presses do not act on items for that gesture.
     */
    private boolean scrolling;
    /**
     * Last combined state sent to the scroll listener; starts at 0 and only changes in
     * FlingListener.
     */
    private int scrollState;

    /**
     * Origin, in view pixels, that every ItemPosition corner is relative to; updateCenter derives
     * it from offsetBase and the current view size.
     */
    private int centerX;
    private int centerY;
    private int selectedPosition = INVALID_POSITION;
    /**
     * Id of the row at selectedPosition when it was last read; refreshItems compares it with the
     * current id to tell whether a different row now sits at the selected position.
     */
    private long selectedItemId;

    /**
     * Together with cachedCount this caches the adapter count; refreshItems clears the flag so
     * that getCount asks the adapter again once per data change.
     */
    private boolean countValid;
    private int cachedCount;

    private boolean doubleBuffered;
    private boolean longPressEnabled;
    private boolean redrawsOnChange;
    private boolean reusesViews;
    private boolean usesViewTags;
    /**
     * When set, next, previous and relative-offset arithmetic runs past either end back to the
     * other.
     */
    private boolean wraps;
    /**
     * When false, positions advance toward lower numbers, so next of 3 is 2 and the reverse
     * helpers count from the other end.
     */
    private boolean forwards;

    /**
     * Each flag flips the direction flag that the d-pad keys pass to scroll() on its axis.
     */
    private boolean horizontalInverted;
    private boolean verticalInverted;
    /**
     * When true, the next DPAD_CENTER release does not click; every such release resets it to
     * false.
     */
    private boolean clickSuppressed;

    private boolean animatesItems;
    /**
     * Milliseconds between redraws while items animate; zero or less stops the redraw loop in
     * onDraw.
     */
    private int animateInterval;

    private boolean showsReflection;

    /**
     * Set by scheduleLayout and cleared by onDraw just before it calls prepareLayout, so many
     * changes between frames cost one layout.
     */
    private boolean layoutPending;

    /**
     * View-sized off-screen bitmap, reallocated whenever the view's width or height differs from
     * it; bufferCanvas draws into it.
     */
    private Bitmap buffer;
    /**
     * One item-sized scratch bitmap that every reflection is built in, in turn, just before it is
     * drawn.
     */
    private Bitmap reflectionBuffer;
    /**
     * A single bitmap shared by every item created while animatesItems is on, so each such item
     * has to be redrawn on every frame.
     */
    private Bitmap animBuffer;
    private Canvas bufferCanvas;
    private Canvas reflectionCanvas;

    private Paint itemPaint;
    private Paint itemBackgroundPaint;
    private Paint backgroundPaint;
    /**
     * A null paint draws the buffer onto the screen without modification.
     */
    private Paint bufferPaint = null;
    private Paint reflectionPaint;
    private Paint reflectionFadePaint;
    private Paint bufferBackgroundPaint;

    private T adapter;
    private DataSetObserver dataSetObserver;
    /**
     * Items keyed by adapter id, or by -1 - position for rows whose id is negative; each cached
     * item also sits in visibleItems or recycledItems.
     */
    private Map<Long, Item2> cachedItems;
    /**
     * After updatePositions this holds the on-screen items in ascending zOrder; onDraw paints it
     * from the end, and getItemAt searches it from the start.
     */
    private LinkedList<Item2> visibleItems;
    /**
     * Second list that updatePositions fills and then swaps with visibleItems, so no new list is
     * made per layout.
     */
    private LinkedList<Item2> scratchItems;
    /**
     * On-screen positions of the current layout, ordered by compareZOrder; positions that compare
     * equal keep only the first one added.
     */
    private SortedSet<ItemPosition> sortedItems;
    /**
     * Cached items with no view attached, oldest first; obtainRecycledItem takes from here and
     * updatePositions trims the cache from the head.
     */
    private Queue<Item2> recycledItems;
    /**
     * Parent for item views so adapters can inflate and measure them; the views are drawn into
     * item bitmaps rather than laid out on screen.
     */
    private ItemContainer<T> itemContainer;

    /**
     * Only null is ever stored, since setEmptyView rejects any view.
     */
    private View emptyView;
    /**
     * Gravity that picks where the origin for item shapes sits; the default puts it at the top
     * edge, halfway across.
     */
    private int offsetBase = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    /**
     * How many extra items the cache may keep beyond the largest number ever visible at once.
     */
    private int maxCachedItems = 2;

    /**
     * Largest visible-item count seen so far; -1 until the first updatePositions raises it.
     */
    private int maxVisibleItems = -1;

    /**
     * Attributes are read with a null namespace, so they appear unprefixed in XML, and attrs must
     * not be null. The itemWidth and itemHeight initializers of 80 already ran, because Java runs
     * field initializers before the constructor body.
     */
    public Carousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.bufferConfig = DEFAULT_CONFIG;
        this.horizontalFling = FlingManager.NoOpFlingManager.INSTANCE;
        this.verticalFling = FlingManager.NoOpFlingManager.INSTANCE;
        this.doubleBuffered = true;
        this.layoutPending = true;
        this.horizontalInverted = false;
        this.verticalInverted = false;
        this.clickSuppressed = false;
        this.animatesItems = false;
        this.longPressEnabled = false;
        this.redrawsOnChange = false;
        this.reusesViews = true;
        this.usesViewTags = true;
        this.animateInterval = 100;
        this.flingListener = new FlingListener();

        boolean forwards = attrs.getAttributeBooleanValue(null, "forwards", true);
        boolean wraps = attrs.getAttributeBooleanValue(null, "wraps", false);
        boolean showReflection = attrs.getAttributeBooleanValue(null, "showReflection", true);
        int reflectionAlpha = attrs.getAttributeIntValue(null, "reflectionAlpha", 64);
        // Each end of the reflection fade falls back to reflectionAlpha, itself 64 by default, so
        // the fade is uniform unless one end is set.
        int reflectionAlphaTop = attrs.getAttributeIntValue(null, "reflectionAlphaTop", reflectionAlpha);
        int reflectionAlphaBottom = attrs.getAttributeIntValue(null, "reflectionAlphaBottom", reflectionAlpha);
        redrawsOnChange = attrs.getAttributeBooleanValue(null, "redrawOnChange", true);
        itemWidth = attrs.getAttributeIntValue(null, "itemWidth", itemWidth);
        itemHeight = attrs.getAttributeIntValue(null, "itemHeight", itemHeight);
        // A true longPressEnabled attribute makes the setter throw, so construction fails with
        // UnsupportedOperationException.
        setLongPressEnabled(attrs.getAttributeBooleanValue(null, "longPressEnabled", false));
        this.animatesItems = attrs.getAttributeBooleanValue(null, "animateItems", false);
        this.animateInterval = attrs.getAttributeIntValue(null, "animateInterval", 100);
        this.maxCachedItems = attrs.getAttributeIntValue(null, "maxCachedItems", 2);
        configure(forwards, wraps, showReflection, reflectionAlphaTop, reflectionAlphaBottom);
        // The default offsetBase equals the field's starting value, so setOffsetBase only acts
        // when the attribute names another gravity.
        setOffsetBase(AttributeUtils.getGravityAttribute(attrs, "offsetBase", offsetBase));
    }

    /**
     * Stores the direction flags, decides whether reflections show, and in normal runs creates the
     * collections, gesture detector and paints the rest of the class uses.
     */
    private void configure(boolean forwards, boolean wraps, boolean showReflection, int reflectionAlphaTop, int reflectionAlphaBottom) {
        this.forwards = forwards;
        this.wraps = wraps;
        // Reflections show only if requested and at least one end alpha lies in 1 to 255; for
        // example top 64 and bottom -64 keeps them on, while 0 and 0 turns them off.
        this.showsReflection = showReflection
                && ((reflectionAlphaTop > 0 && reflectionAlphaTop <= 255) || (reflectionAlphaBottom > 0 && reflectionAlphaBottom <= 255));
        // ViewGroups skip onDraw by default, and all drawing here happens in onDraw.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);

        // In the layout editor nothing below is created, so the collections and paints stay null;
        // setItemSize and onDraw test isInEditMode before touching them.
        if (isInEditMode()) {
            return;
        }

        // onChanged keeps items when ids are stable, while onInvalidated always drops them; both
        // go through refreshItems.
        this.dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                onDataChange();
            }

            @Override
            public void onInvalidated() {
                onDataInvalidated();
            }
        };
        this.cachedItems = new HashMap<Long, Item2>();
        this.visibleItems = new LinkedList<Item2>();
        this.scratchItems = new LinkedList<Item2>();
        this.sortedItems = new TreeSet<ItemPosition>();
        this.itemContainer = new ItemContainer<T>(this);
        this.recycledItems = new LinkedList<Item2>();

        gestureDetector = new GestureDetector(getContext(), new GestureListener());

        // SRC_OVER blends item bitmaps over what is already drawn, and bitmap filtering smooths
        // the stretched and skewed shapes.
        this.itemPaint = new Paint();
        this.itemPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.itemPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // A fully transparent color with SRC replaces every pixel, so drawPaint with it clears an
        // item bitmap before its view is drawn again.
        this.itemBackgroundPaint = new Paint();
        this.itemBackgroundPaint.setARGB(0, 0, 0, 0);
        this.itemBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setARGB(0, 0, 0, 0);
        this.backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Clears the whole view buffer to transparent at the start of every buffered frame.
        this.bufferBackgroundPaint = new Paint();
        this.bufferBackgroundPaint.setARGB(0, 0, 0, 0);
        this.bufferBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Made whether or not reflections show, so turning them on later finds its paints.
        this.reflectionPaint = new Paint();
        this.reflectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.reflectionPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // DST_IN keeps the pixels already in the reflection buffer and scales their alpha by this
        // paint's alpha or shader, leaving a faded copy of the item.
        this.reflectionFadePaint = new Paint();
        this.reflectionFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        this.reflectionFadePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        if (reflectionAlphaTop == reflectionAlphaBottom) {
            this.reflectionFadePaint.setAlpha(reflectionAlphaTop);
        } else {
            int rh = itemHeight;

            // A negative bottom alpha shortens the gradient so that it
            // reaches full transparency inside the item.
            if (reflectionAlphaBottom < 0) {
                // With itemHeight 80, top 64 and bottom -64, rh = 80 * 64 / 128 = 40, so the fade
                // covers the 40 rows nearest the item and the far half is fully clear.
                rh = (itemHeight * reflectionAlphaTop) / (reflectionAlphaTop - reflectionAlphaBottom);
                reflectionAlphaBottom = 0;
            }

            // The alphas go into the top byte of black colors, such as 64 << 24; the gradient runs
            // from the bottom alpha at row itemHeight - rh to the top alpha at the last row, which
            // updateReflection places against the item's lower edge, and CLAMP holds the bottom
            // alpha on the rows above its start.
            reflectionFadePaint.setShader(new LinearGradient(
                    0.0f, itemHeight - rh,
                    0.0f, itemHeight,
                    reflectionAlphaBottom << 24, reflectionAlphaTop << 24,
                    Shader.TileMode.CLAMP));
        }
    }

    /**
     * Recomputes the origin at once and schedules a layout, since every item shape is relative to
     * it; the same gravity does nothing.
     */
    public void setOffsetBase(int offsetBase) {
        if (this.offsetBase != offsetBase) {
            this.offsetBase = offsetBase;
            updateCenter();
            scheduleLayout();
        }
    }

    public void setAnimatesItems(boolean animateItems) {
        setAnimatesItems(animateItems, this.animateInterval);
    }

    /**
     * Redraws now only when turning animation on, and only if it was off or the new interval is
     * positive and shorter than the old one, or the old one was negative; for example going from
     * 100 to 50 ms redraws, from 50 to 100 does not.
     */
    public void setAnimatesItems(boolean animateItems, int animateInterval) {
        boolean invalidate = animateItems && (animateInterval > 0
                && (animateInterval < this.animateInterval || this.animateInterval < 0)
                || !this.animatesItems);
        this.animatesItems = animateItems;
        this.animateInterval = animateInterval;
        // Drops all cached items so that new ones get their bitmaps from createItemBitmap under
        // the new mode.
        refreshItems(true);
        if (invalidate) {
            this.invalidate();
        }
    }

    public void setRedrawsOnChange(boolean redrawOnChange) {
        this.redrawsOnChange = redrawOnChange;
    }

    public boolean isWrapping() {
        return this.wraps;
    }

    public void setHorizontalScrollInverted(boolean inverted) {
        this.horizontalInverted = inverted;
    }

    public void setVerticalScrollInverted(boolean inverted) {
        this.verticalInverted = inverted;
    }

    public final int getItemWidth() {
        return this.itemWidth;
    }

    public final int getItemHeight() {
        return this.itemHeight;
    }

    /**
     * Turning buffering off frees the buffer; turning it back on lets onDraw allocate a new one at
     * the next frame.
     */
    public void setDoubleBuffered(boolean doubleBuffered) {
        this.doubleBuffered = doubleBuffered;
        if (!doubleBuffered) {
            this.buffer = null;
            this.bufferCanvas = null;
        }
    }

    /**
     * The new paints are used from the next frame; a null bufferPaint draws the buffer unchanged.
     */
    public void setDoubleBuffered(boolean doubleBuffered, Paint bufferBackgroundPaint, Paint bufferPaint) {
        this.doubleBuffered = doubleBuffered;
        if (!doubleBuffered) {
            this.buffer = null;
            this.bufferCanvas = null;
        }
        this.bufferBackgroundPaint = bufferBackgroundPaint;
        this.bufferPaint = bufferPaint;
    }

    /**
     * A null paint makes onDraw skip the background fill.
     */
    public void setBackgroundPaint(Paint backgroundPaint) {
        this.backgroundPaint = backgroundPaint;
        invalidate();
    }

    /**
     * A null paint makes drawItem skip clearing item bitmaps; items are dropped so they redraw
     * with the new paint.
     */
    public void setItemBackgroundPaint(Paint itemBackgroundPaint) {
        this.itemBackgroundPaint = itemBackgroundPaint;
        refreshItems(true);
    }

    /**
     * Only false is accepted, and it changes nothing; true throws UnsupportedOperationException.
     */
    public final void setLongPressEnabled(boolean longPressEnabled) {
        if (longPressEnabled) {
            throw new UnsupportedOperationException();
        }
    }

    public final boolean showsReflection() {
        return this.showsReflection;
    }

    /**
     * Frees the reflection buffer on each change so it is reallocated at the item size only when
     * reflections are next drawn.
     */
    public final void setShowsReflection(boolean showsReflection) {
        if (this.showsReflection != showsReflection) {
            this.reflectionBuffer = null;
            this.reflectionCanvas = null;
            this.showsReflection = showsReflection;
            invalidate();
        }
    }

    /**
     * Item bitmaps match the item size, so a new size drops every cached, visible and recycled
     * item, all item views and the item-sized buffers before scheduling a fresh layout; in edit
     * mode the call is ignored.
     */
    public void setItemSize(int itemWidth, int itemHeight) {
        if ((this.itemWidth != itemWidth || this.itemHeight != itemHeight) && !isInEditMode()) {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
            this.cachedItems.clear();
            this.visibleItems.clear();
            this.scratchItems.clear();
            this.recycledItems.clear();
            this.itemContainer.removeAllViews();
            this.reflectionBuffer = null;
            this.animBuffer = null;
            this.reflectionCanvas = null;
            scheduleLayout();
        }
    }

    @Override
    public T getAdapter() {
        return this.adapter;
    }

    /**
     * The old adapter stops notifying this view before the new one is registered, and
     * clearItems(true) throws away views, since view types belong to the previous adapter.
     */
    @Override
    public void setAdapter(T adapter) {
        if (this.adapter != adapter) {
            // If adapter was set previously, we need to unregister it.
            if (this.adapter != null) {
                this.adapter.unregisterDataSetObserver(dataSetObserver);
            }

            this.adapter = adapter;
            clearItems(true);

            if (this.adapter != null) {
                this.adapter.registerDataSetObserver(dataSetObserver);
                // Runs the data-change path even for a fresh adapter so that the count is reread,
                // a selection is chosen and a layout is scheduled.
                onDataChange();
            } else {
                onDataInvalidated();
            }
        }
    }

    /**
     * Reads the adapter only after refreshItems has cleared countValid, and returns 0 while no
     * adapter is set.
     */
    @Override
    public int getCount() {
        if (!this.countValid) {
            this.cachedCount = (this.adapter == null) ? 0 : this.adapter.getCount();
            this.countValid = true;
        }
        return this.cachedCount;
    }

    @Override
    public Object getItemAtPosition(int position) {
        return (adapter == null) ? null : adapter.getItem(position);
    }

    /**
     * Negative adapter ids are replaced by -1 - position, so position 0 maps to -1 and position 3
     * to -4, giving each such row its own cache key.
     */
    @Override
    public long getItemIdAtPosition(int position) {
        long id = (adapter == null) ? -1 : adapter.getItemId(position);
        return (id < 0) ? (-1 - position) : id;
    }

    /**
     * May create and cache an item for the selected row without attaching it; INVALID_ROW_ID when
     * no item can be made.
     */
    @Override
    public long getSelectedItemId() {
        Item2 item = getOrCreateItem(getSelectedItemPosition(), false);
        return (item == null) ? INVALID_ROW_ID : item.itemId;
    }

    @Override
    public View getSelectedView() {
        Item2 item = getOrCreateItem(getSelectedItemPosition(), false);
        return (item == null) ? null : item.view;
    }

    /**
     * Only null is accepted; any view throws UnsupportedOperationException.
     */
    @Override
    public void setEmptyView(View emptyView) {
        if (emptyView != null) {
            throw new UnsupportedOperationException();
        }
        this.emptyView = emptyView;
    }

    @Override
    public View getEmptyView() {
        return this.emptyView;
    }

    protected abstract void prepareLayout();

    /**
     * Only a change in bounds moves the origin and reruns the subclass layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            updateCenter();
            scheduleLayout();
        }
    }

    /**
     * Always returns true so the view keeps receiving the rest of each gesture, whatever the
     * detector makes of it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Both managers get a zero-velocity fling before the detector sees this ACTION_UP, so
            // any onFling it triggers arrives afterwards.
            horizontalFling.fling(0);
            verticalFling.fling(0);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch that lands on a moving carousel counts as scrolling, so it stops the motion
            // without clicking the item under it.
            scrolling = horizontalFling.isActive() || verticalFling.isActive();

            boolean isLongpressEnabled = false;
            // Long press is offered only when enabled, nothing is moving and the finger is on the
            // selected item.
            if (longPressEnabled && !scrolling) {
                Item2 item = getItemAt((int) event.getX(), (int) event.getY());
                isLongpressEnabled = item != null && item.position == getSelectedItemPosition();
            }
            gestureDetector.setIsLongpressEnabled(isLongpressEnabled);

            // Both managers hold still for the duration of the gesture, and leftover fractions
            // from the previous gesture are dropped.
            horizontalFling.hold();
            verticalFling.hold();

            scrollRemainderX = 0;
            scrollRemainderY = 0;
        }

        gestureDetector.onTouchEvent(event);
        return true;
    }

    public abstract void setSelection(int position, boolean animate);

    @Override
    public void setSelection(int position) {
        setSelection(position, false);
    }

    /**
     * Lowest position among visible items, or -1 when none are visible.
     */
    @Override
    public int getFirstVisiblePosition() {
        int position = Integer.MAX_VALUE;
        for (Item2 item : this.visibleItems) {
            position = (position > item.position) ? item.position : position;
        }

        return (position == Integer.MAX_VALUE) ? -1 : position;
    }

    /**
     * Highest position among visible items, or -1 when none are visible.
     */
    @Override
    public int getLastVisiblePosition() {
        int position = -1;
        for (Item2 item : this.visibleItems) {
            position = (position < item.position) ? item.position : position;
        }

        return position;
    }

    /**
     * Matches only views of visible items, by identity; -1 otherwise.
     */
    @Override
    public int getPositionForView(View view) {
        for (Item2 item : this.visibleItems) {
            if (view == item.view) {
                return item.position;
            }
        }

        return -1;
    }

    /**
     * Turns off the view animations that AdapterView would otherwise allow for layout changes.
     */
    @Override
    protected boolean canAnimate() {
        return false;
    }

    /**
     * EXACTLY uses the given size and UNSPECIFIED the suggested minimum; any other mode takes the
     * smaller of the two, so AT_MOST 300 with minimum 120 gives 120, and with minimum 400 gives
     * 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                width = getSuggestedMinimumWidth();
                break;
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                width = MeasureSpec.getSize(widthMeasureSpec);
                if (width > getSuggestedMinimumWidth()) {
                    width = getSuggestedMinimumWidth();
                }
        }

        int height = 0;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                height = getSuggestedMinimumHeight();
                break;
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            default:
                height = MeasureSpec.getSize(heightMeasureSpec);
                if (height > getSuggestedMinimumHeight()) {
                    height = getSuggestedMinimumHeight();
                }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            // The subclass layout runs first so the shapes drawn below belong to the current
            // state.
            if (layoutPending) {
                layoutPending = false;
                prepareLayout();
            }

            int w = getWidth();
            int h = getHeight();
            // With no area to draw, the frame ends after the layout has run, and no redraw is
            // posted.
            if (w <= 0 || h <= 0) {
                return;
            }

            Canvas c;
            if (doubleBuffered) {
                try {
                    // The buffer is rebuilt only when the view size changes.
                    if (buffer == null
                            || buffer.getWidth() != w
                            || buffer.getHeight() != h) {
                        buffer = Bitmap.createBitmap(w, h, bufferConfig);
                        bufferCanvas = new Canvas(buffer);
                    }

                    // The whole buffer is cleared first; then its clip is replaced with this
                    // frame's clip, since the buffer canvas outlives single frames.
                    bufferCanvas.drawPaint(this.bufferBackgroundPaint);
                    bufferCanvas.clipRect(canvas.getClipBounds(), Region.Op.REPLACE);
                    c = bufferCanvas;
                } catch (OutOfMemoryError e) {
                    Logger.error(LOGTAG, "Out of memory", e);
                    this.doubleBuffered = false;
                    this.buffer = null;
                    this.bufferCanvas = null;
                    c = canvas;
                }
            } else {
                c = canvas;
            }

            if (backgroundPaint != null) {
                c.drawPaint(backgroundPaint);
            }

            // Drawing from the end paints the highest zOrder first, so items with the lowest
            // zOrder end up on top.
            for (int i = visibleItems.size() - 1; i >= 0; --i) {
                Item2 item = visibleItems.get(i);
                // Items whose shape could not be turned into a matrix are neither rendered nor
                // drawn.
                if (item.polyValid) {
                    // Renders the item's view into its bitmap when needed, before the bitmap is
                    // used for the reflection or the item itself.
                    drawItem(item);

                    // Reflections need the off-screen buffer; without double buffering none are
                    // drawn.
                    if (showsReflection && doubleBuffered) {
                        try {
                            if (reflectionBuffer == null
                                    || reflectionBuffer.getWidth() != itemWidth
                                    || reflectionBuffer.getHeight() != itemHeight) {
                                reflectionBuffer = Bitmap.createBitmap(itemWidth, itemHeight, bufferConfig);
                                reflectionCanvas = new Canvas(reflectionBuffer);
                            }

                            // SRC replaces every pixel left by the previous reflection, so the
                            // scratch bitmap needs no separate clear.
                            reflectionCanvas.drawBitmap(item.bitmap, 0.0f, 0.0f, this.reflectionPaint);
                            reflectionCanvas.drawRect(0.0f, 0.0f, itemWidth, itemHeight, this.reflectionFadePaint);
                            // The reflection is drawn before the item so the item covers any
                            // overlap, and blends over what is already drawn.
                            c.drawBitmap(this.reflectionBuffer, item.reflectionMatrix, this.itemPaint);
                        } catch (OutOfMemoryError e) {
                            // Out of memory turns reflections off for good, while items keep
                            // drawing.
                            Logger.error(LOGTAG, "Out of memory", e);
                            this.showsReflection = false;
                            this.reflectionBuffer = null;
                            this.reflectionCanvas = null;
                        }
                    }

                    c.drawBitmap(item.bitmap, item.matrix, this.itemPaint);
                }
            }

            if (doubleBuffered) {
                // The finished frame is copied to the screen in one step.
                canvas.drawBitmap(this.buffer, 0.0f, 0.0f, this.bufferPaint);
            }

            // Each frame asks for the next while there is something to animate, which keeps
            // redrawing going until the setting or the item list changes.
            if (animatesItems && visibleItems.size() > 0 && animateInterval > 0) {
                postInvalidateDelayed(animateInterval);
            }
        }
    }

    /**
     * Arrow keys drive the fling manager of their axis; an axis that still has the no-op manager
     * passes the key to AdapterView.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (getVerticalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE) {
                    // UP passes the opposite of the inverted flag and DOWN passes the flag itself;
                    // LEFT and RIGHT do the same with the horizontal flag.
                    getVerticalFlingManager().scroll(!verticalInverted);
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (getVerticalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE) {
                    getVerticalFlingManager().scroll(verticalInverted);
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (getHorizontalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE) {
                    getHorizontalFlingManager().scroll(!horizontalInverted);
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getHorizontalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE) {
                    getHorizontalFlingManager().scroll(horizontalInverted);
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Any key release ends a key-driven scroll on either axis, whichever key started it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;

        if (getHorizontalFlingManager().getMode() == FlingManager.Mode.Scrolling) {
            getHorizontalFlingManager().endScroll();
        }

        if (getVerticalFlingManager().getMode() == FlingManager.Mode.Scrolling) {
            getVerticalFlingManager().endScroll();
        }

        // Releasing DPAD_CENTER clicks the selected item unless clicks are suppressed; either way
        // suppression ends here.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (!clickSuppressed) {
                Item2 item = getOrCreateItem(getSelectedItemPosition(), false);
                if (item != null) {
                    clickItem(item);
                }
            }
            clickSuppressed = false;
        }

        // Releases of arrow keys that an active axis handled in onKeyDown are swallowed here too.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (getVerticalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE) {
                    return handled;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getHorizontalFlingManager() != FlingManager.NoOpFlingManager.INSTANCE) {
                    return handled;
                }
                break;
            default:
                break;
        }

        handled = super.onKeyUp(keyCode, event);
        return handled;
    }

    /**
     * Layout work waits until the next draw, so several changes between frames run prepareLayout
     * once.
     */
    protected void scheduleLayout() {
        this.layoutPending = true;
        this.invalidate();
    }

    /**
     * Clears the count cache, then either keeps items and optionally marks them for redraw, which
     * happens only for stable ids on a plain change, or drops them all. It then clamps or reports
     * the selection and schedules a layout.
     */
    private void refreshItems(boolean invalidated) {
        this.countValid = false;
        if (!invalidated && this.adapter != null && this.adapter.hasStableIds()) {
            if (this.redrawsOnChange) {
                invalidateItems();
            }
        } else {
            clearItems(false);
        }

        int count = getCount();
        // When rows vanish the selection moves to the new last row; with count 0 that is
        // setSelection(-1, true).
        if (this.selectedPosition >= count) {
            setSelection(count - 1, true);
        } else if (this.selectedPosition >= 0) {
            long id = getItemIdAtPosition(this.selectedPosition);
            // Without stable ids the listener is told on every refresh, since the same id says
            // nothing about the row behind it.
            if (this.selectedItemId != id || !this.adapter.hasStableIds()) {
                this.selectedItemId = id;

                OnItemSelectedListener onSelectedListener = getOnItemSelectedListener();
                if (onSelectedListener != null) {
                    Item2 item = getOrCreateItem(this.selectedPosition, false);
                    if (item != null) {
                        onSelectedListener.onItemSelected(this, item.view, item.position, item.itemId);
                    } else {
                        onSelectedListener.onNothingSelected(this);
                    }
                }
            }
        } else if (count > 0) {
            setSelection(0, true);
        }

        scheduleLayout();
    }

    protected void onDataChange() {
        refreshItems(false);
    }

    protected void onDataInvalidated() {
        refreshItems(true);
    }

    /**
     * Only a real change updates the stored id and tells the listener; the listener gets nothing
     * selected when no item can be built for the position.
     */
    protected void setSelectedPosition(int position) {
        if (this.selectedPosition != position) {
            this.selectedPosition = position;

            if (this.selectedPosition >= 0 && this.adapter != null) {
                this.selectedItemId = getItemIdAtPosition(this.selectedPosition);
            }

            OnItemSelectedListener onSelectedListener = getOnItemSelectedListener();
            if (onSelectedListener != null) {
                Item2 item = getOrCreateItem(selectedPosition, false);
                if (item != null) {
                    onSelectedListener.onItemSelected(this, item.view, item.position, item.itemId);
                } else {
                    onSelectedListener.onNothingSelected(this);
                }
            }
        }
    }

    /**
     * Moves the shared FlingListener from the old managers to the new ones, then calls it once so
     * the reported scroll state matches the new pair.
     */
    protected void setFlingManagers(FlingManager horizontalFling, FlingManager verticalFling) {
        if (horizontalFling == null) {
            horizontalFling = FlingManager.NoOpFlingManager.INSTANCE;
        }

        if (verticalFling == null) {
            verticalFling = FlingManager.NoOpFlingManager.INSTANCE;
        }

        if (this.horizontalFling != horizontalFling || this.verticalFling != verticalFling) {
            if (this.horizontalFling != null) {
                this.horizontalFling.getListeners().remove(this.flingListener);
            }

            if (this.verticalFling != null) {
                this.verticalFling.getListeners().remove(this.flingListener);
            }

            this.horizontalFling = horizontalFling;
            this.verticalFling = verticalFling;

            if (this.horizontalFling != null) {
                this.horizontalFling.getListeners().add(this.flingListener);
            }

            if (this.verticalFling != null) {
                this.verticalFling.getListeners().add(this.flingListener);
            }

            this.flingListener.onModeChanged(null, null, null);
        }
    }

    protected FlingManager getHorizontalFlingManager() {
        return this.horizontalFling;
    }

    protected FlingManager getVerticalFlingManager() {
        return this.verticalFling;
    }

    /**
     * With count 5 and forwards, next of 4 is 0 when wrapping and -1 otherwise; backwards, next of
     * 0 is 4 when wrapping. An empty adapter always gives -1.
     */
    public int getNextPosition(int position) {
        int count = getCount();
        if (!isWrapping() && position == (forwards ? count - 1 : 0) || count <= 0) {
            return -1;
        }

        return ((forwards ? position + 1 : position + count - 1) % count);
    }

    /**
     * Mirror of getNextPosition: with count 5 and forwards, previous of 0 is 4 when wrapping and
     * -1 otherwise.
     */
    public int getPreviousPosition(int position) {
        int count = getCount();
        if (!isWrapping() && position == (forwards ? 0 : count - 1)) {
            return -1;
        }
        return count > 0 ? ((forwards ? position + count - 1 : position + 1) % count) : -1;
    }

    /**
     * When wrapping, the offset is folded into the range from minus half the count to just under
     * half; with count 10, from 8 to 1 gives -7 + 10 = 3, and from 1 to 8 gives 7 - 10 = -3.
     */
    public int getRelativeOffset(int position, int targetPosition) {
        int offset = (forwards ? targetPosition - position : position - targetPosition);
        if (isWrapping()) {
            int count = getCount();
            offset += (offset < 0) ? count : 0;
            offset -= (offset >= (count >> 1)) ? count : 0;
        }

        return offset;
    }

    /**
     * -1 while wrapping; otherwise the position counted from the start of the travel direction, so
     * count 5, backwards, position 1 gives 3.
     */
    public int reverseIndex(int position) {
        return (isWrapping() ? -1 : (forwards ? position : getCount() - 1 - position));
    }

    /**
     * -1 while wrapping; otherwise counts from the end of the travel direction, so count 5,
     * forwards, position 1 gives 3.
     */
    public int reverseIndexIfForwards(int position) {
        return (isWrapping() ? -1 : (forwards ? getCount() - 1 - position : position));
    }

    /**
     * A quad for one item slot: four corners relative to the carousel origin, an index saying
     * which slot it is, and a zOrder for stacking. Ordering is by zOrder, then by absolute index.
     */
    public static class ItemPosition implements Cloneable, Comparable {
        public int index;
        public float zOrder;

        public int topLeftX;
        public int topLeftY;

        public int topRightX;
        public int topRightY;

        public int bottomLeftX;
        public int bottomLeftY;

        public int bottomRightX;
        public int bottomRightY;

        /**
         * Routes Cloneable cloning through copy, so subclasses that deepen copy are cloned deeply
         * too.
         */
        public Object clone() throws CloneNotSupportedException {
            return this.copy();
        }

        public int compareTo(Object o) {
            return compareZOrder((ItemPosition) o);
        }

        /**
         * Returns the entry with the greatest index not above the target, or, when none exists,
         * the nearest one above it; for indexes -2, 0, 3, target 1 gives 0 and target -5 gives -2.
         * Null or empty input gives null.
         */
        public static ItemPosition findPrecedingItem(ItemPosition[] positions, int targetIndex) {
            ItemPosition previousPos = null;
            int previousIndex = Integer.MIN_VALUE;

            int count = (positions == null) ? 0 : positions.length;
            for (int i = count - 1; i >= 0; --i) {
                int idx = positions[i].index;
                // Because the scan runs backwards and ties replace the current pick, among equal
                // indexes the entry earliest in the array wins.
                if (previousIndex <= idx && idx <= targetIndex) {
                    previousPos = positions[i];
                    previousIndex = idx;
                }
            }

            // Fall back to the nearest following item when none precedes
            // the target.
            return (previousPos == null && count > 0)
                    ? findFollowingItem(positions, targetIndex) : previousPos;
        }

        /**
         * Returns the entry with the smallest index not below the target, or the nearest one below
         * it; any non-empty array satisfies one of the two searches, so the mutual fallback cannot
         * loop.
         */
        public static ItemPosition findFollowingItem(ItemPosition[] positions, int targetIndex) {
            ItemPosition nextPos = null;
            int nextIndex = Integer.MAX_VALUE;

            int count = (positions == null) ? 0 : positions.length;
            for (int i = count - 1; i >= 0; --i) {
                int idx = positions[i].index;
                if (nextIndex >= idx && idx >= targetIndex) {
                    nextPos = positions[i];
                    nextIndex = idx;
                }
            }

            // Fall back to the nearest preceding item when none follows
            // the target.
            return (nextPos == null && count > 0)
                    ? findPrecedingItem(positions, targetIndex) : nextPos;
        }

        public ItemPosition() {
            super();
        }

        public ItemPosition(int index) {
            super();
            this.index = index;
        }

        public ItemPosition(int index, float zOrder) {
            super();
            this.index = index;
            this.zOrder = zOrder;
        }

        /**
         * Copies an axis-aligned rectangle into the four corners; null bounds put every corner at
         * the origin.
         */
        public ItemPosition(int index, Rect bounds, float zOrder) {
            super();
            this.index = index;
            this.zOrder = zOrder;
            setBounds(bounds);
        }

        public ItemPosition(ItemPosition pos)
        {
            index = pos.index;
            zOrder = pos.zOrder;

            topLeftX = pos.topLeftX;
            topLeftY = pos.topLeftY;

            topRightX = pos.topRightX;
            topRightY = pos.topRightY;

            bottomLeftX = pos.bottomLeftX;
            bottomLeftY = pos.bottomLeftY;

            bottomRightX = pos.bottomRightX;
            bottomRightY = pos.bottomRightY;
        }

        /**
         * Copy shifted by the given deltas, leaving the source untouched.
         */
        public ItemPosition(ItemPosition pos, int dx, int dy, float dz, int di) {
            index = pos.index + di;
            zOrder = pos.zOrder + dz;
            topLeftX = pos.topLeftX + dx;
            topRightX = pos.topRightX + dx;
            bottomLeftX = pos.bottomLeftX + dx;
            bottomRightX = pos.bottomRightX + dx;
            topLeftY = pos.topLeftY + dy;
            topRightY = pos.topRightY + dy;
            bottomLeftY = pos.bottomLeftY + dy;
            bottomRightY = pos.bottomRightY + dy;
        }

        /**
         * Compound assignment truncates back to int, so 15 scaled by 0.5 becomes 7, and index 3
         * scaled by 0.5 becomes 1.
         */
        public void scale(float xScale, float yScale, float indexScale) {
            topLeftX *= xScale;
            topRightX *= xScale;
            bottomLeftX *= xScale;
            bottomRightX *= xScale;
            topLeftY *= yScale;
            topRightY *= yScale;
            bottomLeftY *= yScale;
            bottomRightY *= yScale;
            index *= indexScale;
        }

        public void setBounds(Rect bounds) {
            if (bounds != null) {
                topLeftX = bottomLeftX = bounds.left;
                topRightX = bottomRightX = bounds.right;
                topLeftY = topRightY = bounds.top;
                bottomLeftY = bottomRightY = bounds.bottom;
            } else {
                topLeftX = topRightX = bottomLeftX = bottomRightX = 0;
                topLeftY = topRightY = bottomLeftY = bottomRightY = 0;
            }
        }

        public void offset(int dx, int dy, float dz, int di) {
            topLeftX += dx;
            topRightX += dx;
            bottomLeftX += dx;
            bottomRightX += dx;
            topLeftY += dy;
            topRightY += dy;
            bottomLeftY += dy;
            bottomRightY += dy;
            zOrder += dz;
            index += di;
        }

        /**
         * Lower zOrder sorts first; equal zOrder sorts by absolute index, so index -1 comes before
         * index 2, while -2 and 2 compare equal.
         */
        public int compareZOrder(ItemPosition item) {
            return (zOrder < item.zOrder) ? -1 : ((zOrder > item.zOrder) ? 1
                    : (Math.abs(index) - Math.abs(item.index)));
        }

        /**
         * Cubic blending is used only when both ends carry control points and differ in index, and
         * the lower index always goes first.
         */
        public void interpolate(ItemPosition previous, ItemPosition next, int index) {
            if (previous instanceof ControlledItemPosition && next instanceof ControlledItemPosition && previous.index != next.index) {
                if (previous.index < next.index) {
                    cubicInterpolate((ControlledItemPosition) previous, (ControlledItemPosition) next, index);
                } else {
                    cubicInterpolate((ControlledItemPosition) next, (ControlledItemPosition) previous, index);
                }
            } else {
                linearInterpolate(previous, next, index);
            }
        }

        /**
         * Weights each end by its distance to the other; from index 0 to 4, index 1 gives a = 3, b
         * = 1, c = 4, or three quarters of previous plus one quarter of next.
         */
        public void linearInterpolate(ItemPosition previous, ItemPosition next, int index) {
            int a = next.index - index;
            int b = index - previous.index;
            int c = next.index - previous.index;
            // Two ends with the same index would divide by zero, so the result is their plain
            // average.
            if (c == 0) {
                a = 1;
                b = 1;
                c = 2;
            }
            topLeftX = (a * previous.topLeftX + b * next.topLeftX) / c;
            topLeftY = (a * previous.topLeftY + b * next.topLeftY) / c;
            topRightX = (a * previous.topRightX + b * next.topRightX) / c;
            topRightY = (a * previous.topRightY + b * next.topRightY) / c;
            bottomLeftX = (a * previous.bottomLeftX + b * next.bottomLeftX) / c;
            bottomLeftY = (a * previous.bottomLeftY + b * next.bottomLeftY) / c;
            bottomRightX = (a * previous.bottomRightX + b * next.bottomRightX) / c;
            bottomRightY = (a * previous.bottomRightY + b * next.bottomRightY) / c;
            zOrder = (a * previous.zOrder + b * next.zOrder) / c;
        }

        // Cubic Bezier between the two positions, using the end control of
        // the first and the start control of the second.
        public void cubicInterpolate(ControlledItemPosition previous, ControlledItemPosition next, int index) {
            // Requires both control points to be present; for indexes 0 to 3 at index 1, a = 1 and
            // b = 2 give weights 8, 12, 6 and 1 over span3 = 27.
            int a = index - previous.index;
            int b = next.index - index;
            long b2 = b * b;
            long b3 = b * b2;
            long ab23 = b2 * (a * 3);
            long a2 = a * a;
            long a3 = a * a2;
            long a2b3 = b * 3 * a2;
            ItemPosition endControl = previous.endControl;
            ItemPosition startControl = next.startControl;
            long span = next.index - previous.index;
            long span3 = span * (span * span);
            topLeftX = (int) ((previous.topLeftX * b3 + endControl.topLeftX * ab23 + startControl.topLeftX * a2b3 + next.topLeftX * a3) / span3);
            topLeftY = (int) ((previous.topLeftY * b3 + endControl.topLeftY * ab23 + startControl.topLeftY * a2b3 + next.topLeftY * a3) / span3);
            topRightX = (int) ((previous.topRightX * b3 + endControl.topRightX * ab23 + startControl.topRightX * a2b3 + next.topRightX * a3) / span3);
            topRightY = (int) ((previous.topRightY * b3 + endControl.topRightY * ab23 + startControl.topRightY * a2b3 + next.topRightY * a3) / span3);
            bottomLeftX = (int) ((previous.bottomLeftX * b3 + endControl.bottomLeftX * ab23 + startControl.bottomLeftX * a2b3 + next.bottomLeftX * a3) / span3);
            bottomLeftY = (int) ((previous.bottomLeftY * b3 + endControl.bottomLeftY * ab23 + startControl.bottomLeftY * a2b3 + next.bottomLeftY * a3) / span3);
            bottomRightX = (int) ((previous.bottomRightX * b3 + endControl.bottomRightX * ab23 + startControl.bottomRightX * a2b3 + next.bottomRightX * a3) / span3);
            bottomRightY = (int) ((previous.bottomRightY * b3 + endControl.bottomRightY * ab23 + startControl.bottomRightY * a2b3 + next.bottomRightY * a3) / span3);
            // zOrder uses float arithmetic, so it keeps the fraction that the integer corner math
            // drops.
            float z = b3 * previous.zOrder;
            float z1 = ab23 * endControl.zOrder + z;
            zOrder = (a2b3 * startControl.zOrder + z1 + a3 * next.zOrder) / span3;
        }

        public String toString() {
            return "{(" + topLeftX + "," + topLeftY + "), "
                    + "(" + topRightX + "," + topRightY + "), "
                    + "(" + bottomLeftX + "," + bottomLeftY + "), "
                    + "(" + bottomRightX + "," + bottomRightY + "), "
                    + "index=" + index + ", zOrder=" + zOrder + "}";
        }

        /**
         * zOrder is left out, which keeps equal objects on equal hashes, since equals also
         * compares it.
         */
        public int hashCode() {
            return bottomLeftX + bottomLeftY
                    + bottomRightX + bottomRightY
                    + topLeftX + topLeftY
                    + topRightX + topRightY
                    + index;
        }

        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            // Exact class match, so an ItemPosition never equals a ControlledItemPosition with the
            // same values.
            if (obj.getClass() != getClass()) {
                return false;
            }

            ItemPosition o = (ItemPosition) obj;
            return o.bottomLeftX == bottomLeftX && o.bottomLeftY == bottomLeftY
                    && o.bottomRightX == bottomRightX && o.bottomRightY == bottomRightY
                    && o.topLeftX == topLeftX && o.topLeftY == topLeftY
                    && o.topRightX == topRightX && o.topRightY == topRightY
                    && o.index == index && o.zOrder == zOrder;
        }

        /**
         * A field-by-field copy; the class is Cloneable, so the null branch is not taken for it.
         */
        public ItemPosition copy() {
            ItemPosition clone;
            try {
                clone = (ItemPosition) super.clone();
            } catch (Exception ex) {
                clone = null;
            }

            return clone;
        }
    }

    /**
     * ItemPosition with control points: startControl shapes the curve arriving from a lower index
     * and endControl the curve leaving toward a higher one.
     */
    public static class ControlledItemPosition extends ItemPosition {
        private ItemPosition startControl;
        private ItemPosition endControl;

        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public ControlledItemPosition(ItemPosition other, ItemPosition startControl, ItemPosition endControl) {
            super(other);
            this.startControl = startControl;
            this.endControl = endControl;
        }

        /**
         * Control points scale together with the corners so the curve keeps its shape.
         */
        public void scale(float xScale, float yScale, float indexScale) {
            super.scale(xScale, yScale, indexScale);
            if (this.startControl != null) {
                this.startControl.scale(xScale, yScale, indexScale);
            }
            if (this.endControl != null) {
                this.endControl.scale(xScale, yScale, indexScale);
            }
        }

        /**
         * Control points are copied too, so scaling or offsetting a copy never moves the
         * original's curve.
         */
        public ItemPosition copy() {
            ControlledItemPosition clone = (ControlledItemPosition) super.copy();
            if (this.startControl != null) {
                clone.startControl = startControl.copy();
            }
            if (this.endControl != null) {
                clone.endControl = endControl.copy();
            }

            return clone;
        }
    }

    protected final int getCenterX() {
        return this.centerX;
    }

    protected final int getCenterY() {
        return this.centerY;
    }

    /**
     * Size in pixels of every item bitmap and of the bounds item views are measured to.
     */
    private int itemWidth = 80;
    private int itemHeight = 80;

    private Bitmap.Config bufferConfig;

    /**
     * Tests the corners' bounding box, moved to view coordinates, against the view; an item whose
     * right edge lands at x = 0 counts as off screen because the test is strict.
     */
    public boolean isItemOnScreen(ItemPosition item) {
        final int topLeftX = item.topLeftX + centerX;
        final int topRightX = item.topRightX + centerX;
        final int bottomLeftX = item.bottomLeftX + centerX;
        final int bottomRightX = item.bottomRightX + centerX;
        final int topLeftY = item.topLeftY + centerY;
        final int topRightY = item.topRightY + centerY;
        final int bottomLeftY = item.bottomLeftY + centerY;
        final int bottomRightY = item.bottomRightY + centerY;

        final int left = Math.min(
                Math.min(
                        Math.min(topLeftX, topRightX),
                        bottomLeftX
                ), bottomRightX);

        final int right = Math.max(
                Math.max(
                        Math.max(topLeftX, topRightX),
                        bottomLeftX
                ), bottomRightX);

        final int top = Math.min(
                Math.min(
                        Math.min(topLeftY, topRightY),
                        bottomLeftY
                ), bottomRightY);

        final int bottom = Math.max(
                Math.max(
                        Math.max(topLeftY, topRightY),
                        bottomLeftY
                ), bottomRightY);

        return right > 0 && bottom > 0 && left < getWidth() && top < getHeight();
    }

    /**
     * Rebuilds the visible list for a new set of shapes. Visible items that stay are kept, the
     * rest are recycled, an item is bound to each on-screen shape in zOrder, and the cache is
     * trimmed before the visible range is reported.
     */
    protected void updatePositions(List<? extends ItemPosition> positionList) {
        this.sortedItems.clear();

        for (ItemPosition pos : positionList) {
            if (isItemOnScreen(pos)) {
                this.sortedItems.add(pos);
            }
        }

        // Pulls out items already visible for one of the new positions so the loop below leaves
        // them alone.
        for (ItemPosition pos : sortedItems) {
            Item2 item = findVisibleItem(pos.index);
            if (item != null) {
                this.visibleItems.remove(item);
                this.scratchItems.add(item);
            }
        }

        // Whatever is still in the list is no longer on screen, so it loses its attached view.
        while (!this.visibleItems.isEmpty()) {
            recycleItem(visibleItems.get(0));
        }

        LinkedList<Item2> tmp = this.visibleItems;
        this.visibleItems = this.scratchItems;
        this.scratchItems = tmp;

        // Fetches, creates or reattaches the item for each shape in zOrder and moves it to the
        // scratch list in that order, so the final list ends up sorted.
        for (ItemPosition pos : this.sortedItems) {
            Item2 item = getOrCreateItem(pos.index, true);
            if (item != null) {
                this.visibleItems.remove(item);
                this.scratchItems.add(item);

                item.updateBounds(pos.topLeftX, pos.topLeftY,
                        pos.topRightX, pos.topRightY,
                        pos.bottomLeftX, pos.bottomLeftY,
                        pos.bottomRightX, pos.bottomRightY,
                        centerX, centerY);

                // The reflection matrix is built from the destination points just computed, so it
                // only makes sense when those points formed a valid shape.
                if (item.polyValid) {
                    item.updateReflection();
                }
            }
        }

        // Items still left here got no shape in this layout and are recycled.
        while (!this.visibleItems.isEmpty()) {
            recycleItem(visibleItems.get(0));
        }

        tmp = this.visibleItems;
        this.visibleItems = this.scratchItems;
        this.scratchItems = tmp;

        if (maxVisibleItems < this.visibleItems.size()) {
            maxVisibleItems = this.visibleItems.size();
        }

        // Drops the oldest recycled items until the cache holds at most maxVisibleItems +
        // maxCachedItems, but never more than the recycled count; with 12 cached, limits 5 and 2
        // and 3 recycled, 3 go.
        int recycledDeleteCount = recycledItems.size();
        int cachedDeleteCount = cachedItems.size() - maxVisibleItems - maxCachedItems;
        cachedDeleteCount = cachedDeleteCount > recycledDeleteCount ? recycledDeleteCount : cachedDeleteCount;
        while (cachedDeleteCount-- > 0) {
            Item2 removed = recycledItems.remove();
            cachedItems.remove(removed.itemId);
        }

        dispatchVisibleRange();
    }

    /**
     * Last range sent to the scroll listener, kept so that repeats are not sent.
     */
    private int firstVisiblePosition = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;

    /**
     * Called with null in place of the list view, since this class is not one.
     */
    private AbsListView.OnScrollListener scrollListener;

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public int getSelectedItemPosition() {
        return this.selectedPosition;
    }

    /**
     * Marks every cached item for rebinding through the adapter at its next draw and requests a
     * redraw from any thread.
     */
    public void invalidateItems() {
        for (Item2 item : this.cachedItems.values()) {
            item.setTagRetained(true);
        }
        postInvalidate();
    }

    /**
     * Seeds the largest visible count used when trimming the cache; updatePositions still raises
     * it when more items are seen.
     */
    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
    }

    /**
     * While animating, every new item shares one bitmap, created once; otherwise each gets its
     * own.
     */
    protected Bitmap createItemBitmap() {
        Bitmap b;
        if (this.animatesItems) {
            if (this.animBuffer == null) {
                this.animBuffer = Bitmap.createBitmap(itemWidth, itemHeight, bufferConfig);
            }
            b = animBuffer;
        } else {
            b = Bitmap.createBitmap(itemWidth, itemHeight, bufferConfig);
        }
        return b;
    }

    /**
     * LEFT and RIGHT put the origin at an edge and any other horizontal gravity at the middle,
     * with the same rule vertically; the default TOP | CENTER_HORIZONTAL on a 480-wide view gives
     * (240, 0).
     */
    private void updateCenter() {
        if ((offsetBase & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            centerX = 0;
        } else if ((offsetBase & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            centerX = getWidth();
        } else {
            centerX = getWidth() / 2;
        }

        if ((offsetBase & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            centerY = 0;
        } else if ((offsetBase & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            centerY = getHeight();
        } else {
            centerY = getHeight() / 2;
        }
    }

    /**
     * Looks up by id, not position, and ignores cached items that are not visible.
     */
    private Item2 findVisibleItem(int position) {
        Item2 item = null;
        if (adapter != null) {
            long id = getItemIdAtPosition(position);

            item = cachedItems.get(id);
            if (item != null && !visibleItems.contains(item)) {
                item = null;
            }
        }

        return item;
    }

    /**
     * Cache hits keep their view and bitmap; a miss for a valid position reuses a recycled item
     * when possible, binds a view from the adapter, and caches the item. With attach, the item
     * becomes visible and its view joins the container. Any failure returns null.
     */
    private Item2 getOrCreateItem(int position, boolean attach) {
        Item2 item = null;
        if (adapter != null) {
            try {
                // A boxed Long so that the map lookup and put use the same key type.
                Long id = getItemIdAtPosition(position);

                item = cachedItems.get(id);
                // Positions outside 0 to count - 1 are never created, though a cached item may
                // still be found for them by id.
                if (item == null && position >= 0 && position < getCount()) {
                    int type = adapter.getItemViewType(position);
                    item = obtainRecycledItem(type);
                    if (item == null) {
                        Bitmap b = createItemBitmap();
                        item = new Item2(b);
                    }

                    // The item's old view is offered for reuse; obtainRecycledItem cleared it if
                    // its type did not match.
                    item.view = adapter.getView(position, item.view, itemContainer);
                    item.viewType = type;
                    item.itemId = id;
                    // The item is marked for rebinding, and savedTag set to the item itself makes
                    // the first tag check in drawItem see a change unless the view's tag is this
                    // very item.
                    item.setTagRetained(true);
                    item.savedTag = item;
                    cachedItems.put(id, item);
                    // New items start in the recycled queue, and attaching moves them out, so a
                    // cached item that is not visible can be reused.
                    recycledItems.add(item);
                }

                if (item != null) {
                    item.position = position;

                    // The position is refreshed on every lookup, since with stable ids the same
                    // item can move to another row.
                    if (attach && !visibleItems.contains(item)) {
                        recycledItems.remove(item);
                        visibleItems.add(item);

                        if (item.view != null) {
                            itemContainer.attachViewToParent(item.view, 0, null);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                Logger.error(LOGTAG, "Out of memory in getOrCreateItem()", e);
                item = null;
            } catch (RuntimeException e) {
                Logger.error(LOGTAG, "Exception in getOrCreateItem()", e);
                item = null;
            }
        }

        return item;
    }

    /**
     * Takes the first recycled item of the wanted type, or else the first item at all with its
     * view cleared; for types 1, 0, 0 and type 0 wanted, the second item is picked.
     */
    private Item2 obtainRecycledItem(int type) {
        Item2 item = null;

        if (!this.recycledItems.isEmpty()) {
            for (Item2 i : recycledItems) {
                if (item == null || i.viewType == type && item.viewType != type) {
                    item = i;
                }
            }
            if (item != null) {
                this.recycledItems.remove(item);

                if (item.viewType != type) {
                    item.view = null;
                }

                // The item will be bound to a new id, so its old cache entry goes.
                cachedItems.remove(item.itemId);
            }
        }

        return item;
    }

    /**
     * Detaches the view but keeps item, bitmap and cache entry for reuse.
     */
    private void recycleItem(Item2 item) {
        visibleItems.remove(item);
        recycledItems.add(item);

        if (item.view != null) {
            itemContainer.removeView(item.view);
        }
    }

    /**
     * Rebinds the item's view through the adapter when it is marked or animating, then measures it
     * if it asked for layout and draws it into the item bitmap, skipping the draw when nothing
     * changed.
     */
    private void drawItem(Item2 item) {
        boolean needsMeasure = false;
        boolean needsDraw = false;

        if (animatesItems || item.needsRebind) {
            item.needsRebind = false;

            if (reusesViews) {
                View oldView = item.view;

                // Keep the previous view if the adapter returns none.
                item.view = adapter.getView(item.position, item.view, itemContainer);
                if (item.view == null) {
                    item.view = oldView;
                }

                if (item.view != null) {
                    Object tag = usesViewTags ? item.view.getTag() : null;

                    // A different view replaces the old one in the container and always needs
                    // drawing.
                    if (item.view != oldView) {
                        if (oldView != null) {
                            itemContainer.removeView(oldView);
                        }
                        itemContainer.attachViewToParent(item.view, 0, null);
                        needsDraw = true;
                    } else {
                        // With view tags, an unchanged tag skips redrawing the same view, unless
                        // the shared animation bitmap holds another item's drawing.
                        needsDraw = animatesItems || !usesViewTags || tag != item.savedTag;
                    }

                    item.savedTag = tag;
                } else {
                    needsDraw = true;
                }
            } else {
                needsDraw = true;
            }
        }

        if (item.view != null) {
            // A view that asked for layout is measured and redrawn even when its binding did not
            // change.
            needsDraw |= (needsMeasure = item.view.isLayoutRequested());

            if (needsDraw) {
                if (needsMeasure) {
                    // Views are measured and placed at exactly the item size, since the
                    // container's own layout does nothing.
                    ItemContainer.measureAndLayout(item.view, itemWidth, itemHeight);
                }

                // Clears the bitmap first so transparent parts of the view do not show its
                // previous content.
                if (itemBackgroundPaint != null) {
                    item.canvas.drawPaint(itemBackgroundPaint);
                }

                item.view.draw(item.canvas);
            }
        }
    }

    /**
     * Searches from the start of the visible list, which holds the lowest zOrder first, the item
     * drawn on top, and tests the axis-aligned bounds rather than the exact shape.
     */
    private Item2 getItemAt(int x, int y) {
        Item2 item = null;

        for (Item2 i : visibleItems) {
            if (i.bounds.contains(x, y)) {
                item = i;
                break;
            }
        }

        return item;
    }

    /**
     * A tap on the selected item clicks it, first through the item-click listener and then the
     * view itself; a tap elsewhere selects that item without animation.
     */
    private void clickItem(Item2 item) {
        if (item.position == getSelectedItemPosition()) {
            if (!performItemClick(item.view, item.position, item.itemId) && item.view != null) {
                item.view.performClick();
            }
        } else {
            setSelection(item.position, false);
        }
    }

    /**
     * Long press acts only on the selected item, first through the listener and then the view;
     * elsewhere the pending long press is cancelled.
     */
    private void longClickItem(Item2 item) {
        if (item.position == getSelectedItemPosition()) {
            boolean handled = false;
            OnItemLongClickListener listener = getOnItemLongClickListener();
            if (listener != null) {
                handled = listener.onItemLongClick(this, item.view, item.position, item.itemId);
            }

            if (!handled && item.view != null) {
                item.view.performLongClick();
            }
        } else {
            cancelLongPress();
        }
    }

    /**
     * Moves all visible items into the recycled queue, empties the cache and the container, and
     * forgets the ids; clearViews also drops views and types so no view is reused.
     */
    private void clearItems(boolean clearViews) {
        this.recycledItems.addAll(visibleItems);
        this.visibleItems.clear();
        this.cachedItems.clear();
        this.itemContainer.removeAllViews();

        for (Item2 item : this.recycledItems) {
            item.itemId = -1;
            item.savedTag = null;

            if (clearViews) {
                item.viewType = -1;
                item.view = null;
            }
        }
    }

    /**
     * Only a changed range reaches the listener, so repeated layouts of the same range stay
     * silent.
     */
    private void dispatchScrollChanged(int first, int count, int total) {
        if (firstVisiblePosition != first
                || visibleItemCount != count
                || totalItemCount != total) {
            this.firstVisiblePosition = first;
            this.visibleItemCount = count;
            this.totalItemCount = total;

            if (this.scrollListener != null) {
                this.scrollListener.onScroll(null, firstVisiblePosition, count, total);
            }
        }
    }

    /**
     * Reports the span from the lowest to the highest visible position, so visible 3, 5 and 4 give
     * first 3, count 3; any position outside the adapter reports an empty range.
     */
    private void dispatchVisibleRange() {
        int first = 0;
        int count = visibleItems.size();
        int total = getCount();
        if (count > 0 && total > 0) {
            int min = Integer.MAX_VALUE;
            int max = -1;

            for (Item2 item : visibleItems) {
                min = (min > item.position) ? item.position : min;
                max = (max < item.position) ? item.position : max;
            }

            if (min < 0 || max < 0 || min >= total || max >= total) {
                first = count = 0;
            } else {
                first = min;
                count = max - min + 1;
            }
        }

        dispatchScrollChanged(first, count, total);
    }

    /**
     * Parent for item views; it is not added to the view tree here, and its children are only
     * drawn into item bitmaps.
     */
    private static class ItemContainer<T extends Adapter> extends ViewGroup {

        private Carousel<T> carousel;

        public ItemContainer(Carousel<T> carousel) {
            super(carousel.getContext());
            this.carousel = carousel;
        }

        /**
         * Left empty because measureAndLayout places each item view at the item size itself.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        /**
         * Context menu requests from item views go to the carousel's parent.
         */
        @Override
        public boolean showContextMenuForChild(View originalView) {
            return carousel.getParent().showContextMenuForChild(originalView);
        }

        /**
         * Redeclaring the protected method inside this package lets the enclosing Carousel call it
         * on the container.
         */
        @Override
        protected void attachViewToParent(View child, int index,
                                          ViewGroup.LayoutParams params) {
            super.attachViewToParent(child, index, params);
        }

        public static void measureAndLayout(View view, int width, int height) {
            view.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
    }

    /**
     * One slot's rendering state: the bound view, the bitmap it is drawn into, and the matrices
     * that map the bitmap onto its shape and onto its reflection.
     */
    private static class Item2 {

        public View view;
        public int viewType;
        public int position;
        public long itemId;

        public Bitmap bitmap;
        public Canvas canvas;

        /**
         * Tag seen at the last draw, compared by identity to skip redrawing an unchanged view.
         */
        private Object savedTag;

        /**
         * False when the destination points could not form a mapping, in which case onDraw skips
         * the item.
         */
        private boolean polyValid;

        public Matrix matrix = new Matrix();
        public Matrix reflectionMatrix = new Matrix();
        /**
         * Corners in the order top-left, top-right, bottom-right, bottom-left for both source and
         * destination.
         */
        public float[] srcPoints = new float[8];
        public float[] dstPoints = new float[8];
        public float[] reflectionPoints = new float[8];

        /**
         * Axis-aligned view-coordinate bounds used for hit testing only.
         */
        public Rect bounds = new Rect();

        /**
         * Starts true so a new item is always bound and drawn the first time.
         */
        private boolean needsRebind = true;

        public Item2(Bitmap b) {
            super();
            setBitmap(b);
        }

        /**
         * Source corners cover the whole bitmap in clockwise order, matching the order
         * updateBounds writes.
         */
        public void setBitmap(Bitmap b) {
            bitmap = b;
            canvas = new Canvas(b);
            srcPoints[0] = 0;
            srcPoints[1] = 0;
            srcPoints[2] = b.getWidth();
            srcPoints[3] = 0;
            srcPoints[4] = b.getWidth();
            srcPoints[5] = b.getHeight();
            srcPoints[6] = 0;
            srcPoints[7] = b.getHeight();
        }

        /**
         * Converts origin-relative corners to view coordinates; the parameters come in top-left,
         * top-right, bottom-left, bottom-right order but are stored clockwise.
         */
        public void updateBounds(int topLeftX, int topLeftY,
                                 int topRightX, int topRightY,
                                 int bottomLeftX, int bottomLeftY,
                                 int bottomRightX, int bottomRightY,
                                 int centerX, int centerY) {
            dstPoints[0] = topLeftX + centerX;
            dstPoints[1] = topLeftY + centerY;
            dstPoints[2] = topRightX + centerX;
            dstPoints[3] = topRightY + centerY;
            dstPoints[4] = bottomRightX + centerX;
            dstPoints[5] = bottomRightY + centerY;
            dstPoints[6] = bottomLeftX + centerX;
            dstPoints[7] = bottomLeftY + centerY;

            // Bounds come from the outer edges only, such as left from the two left corners, which
            // matches the quad whenever its left corners lie left of its right ones.
            bounds.left = Math.min(topLeftX, bottomLeftX) + centerX;
            bounds.right = Math.max(topRightX, bottomRightX) + centerX;
            bounds.top = Math.min(topLeftY, topRightY) + centerY;
            bounds.bottom = Math.max(bottomLeftY, bottomRightY) + centerY;

            polyValid = matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);
        }

        /**
         * Mirrors the top corners across the bottom ones: a square with top 0 and bottom 80 gets a
         * reflection spanning 80 to 160, with the bitmap's bottom row touching the item.
         */
        public void updateReflection() {
            reflectionPoints[0] = dstPoints[0];
            reflectionPoints[1] = dstPoints[7] + dstPoints[7] - dstPoints[1];
            reflectionPoints[2] = dstPoints[2];
            reflectionPoints[3] = dstPoints[5] + dstPoints[5] - dstPoints[3];
            reflectionPoints[4] = dstPoints[4];
            reflectionPoints[5] = dstPoints[5];
            reflectionPoints[6] = dstPoints[6];
            reflectionPoints[7] = dstPoints[7];

            reflectionMatrix.setPolyToPoly(srcPoints, 0, reflectionPoints, 0, 4);
        }

        /**
         * True marks the item for rebinding; false records the view's current tag as already
         * drawn.
         */
        public void setTagRetained(boolean flag) {
            this.needsRebind = flag;
            if (!flag) {
                this.savedTag = (view == null) ? null : view.getTag();
            }
        }
    }

    /**
     * Reports scroll-state changes whenever either manager changes mode, using the combination of
     * both managers' modes.
     */
    private class FlingListener implements FlingManager.ModeListener {
        public void onModeChanged(
                FlingManager flingManager,
                FlingManager.Mode oldMode,
                FlingManager.Mode newMode) {
            FlingManager.Mode mode = FlingManager.Mode.combine(
                    horizontalFling.getMode(), verticalFling.getMode());

            if (scrollState != mode.getState()) {
                scrollState = mode.getState();
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(
                            null,
                            mode.getState());
                }
            }
        }
    }

    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // The return value is ignored, since onTouchEvent always claims the gesture itself.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities go to the managers as is, without the sign flip that drags get.
            horizontalFling.fling((int) velocityX);
            verticalFling.fling((int) velocityY);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press during a scroll is ignored; otherwise both managers stop before the
            // item under the finger is handled.
            if (!scrolling) {
                horizontalFling.fling(0);
                verticalFling.fling(0);

                Item2 item = getItemAt((int) e.getX(), (int) e.getY());
                if (item != null) {
                    longClickItem(item);
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1,
                                MotionEvent e2, float distanceX, float distanceY) {
            // Scrolling cancels any pending long press and marks the gesture as a scroll for the
            // tap check.
            cancelLongPress();
            scrolling = true;

            scrollRemainderX += distanceX;
            scrollRemainderY += distanceY;

            // Only whole pixels are dragged and the rest carries over: 2.7 then 0.6 drags 2, then
            // 1, leaving 0.3.
            int xd = (int) scrollRemainderX;
            int yd = (int) scrollRemainderY;

            scrollRemainderX -= xd;
            scrollRemainderY -= yd;

            // GestureDetector gives the old position minus the new one, so the sign is flipped to
            // follow the finger.
            horizontalFling.drag(-xd);
            verticalFling.drag(-yd);

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Any tap stops both managers, but only a tap that was not a scroll acts on an item.
            horizontalFling.fling(0);
            verticalFling.fling(0);

            if (!scrolling) {
                Item2 item = getItemAt((int) e.getX(), (int) e.getY());
                if (item != null) {
                    clickItem(item);
                }
            }

            return true;
        }
    }
}
