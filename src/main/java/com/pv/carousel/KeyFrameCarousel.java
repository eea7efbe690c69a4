package com.pv.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.pv.utils.AttributeUtils;
import com.pv.utils.BasicFlingManager;
import com.pv.utils.FlingManager;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * A KeyFrameCarousel consumes KeyFrame children to arrange its items by interpolating between key frames. The "horizontal"
 * property, which defaults to true, selects the axis along which the carousel scrolls. The "interval" property is the difference
 * in key frame index between adjacent items and must be greater than zero if key frames are added from XML.
 * <p>
 * "maxOverrun" sets how far the carousel may scroll past either end; "positiveOverrun" and "negativeOverrun" override it for
 * one direction.
 * <p>
 * In edit mode a preview of the key frames is drawn. The "previewColor" (default 0xFF000000) is used for the outline of each
 * item position and the "previewIntermediateColor" for the outlines halfway between two positions; both it and the
 * "previewReflectionColor", used for reflections, default to a quarter-opaque shade of the preview color.
 * <p>
 * The path of each corner is drawn in a color gradient by default. The "previewPathColor" attribute sets all four corners;
 * "previewTLColor", "previewTRColor", "previewBLColor" and "previewBRColor" override it for the top-left, top-right,
 * bottom-left and bottom-right corner.
 * <p>
 * The "previewMinOffset" and "previewMaxOffset" attributes limit the previewed range of key frame indices; when the minimum
 * is greater than the maximum, as by default, the range spans from the lowest to the highest key frame index.
 * <p>
 * The "basisWidth" and "basisHeight" properties scale the key frames to the size of the carousel as given by "scaleMode".
 * </p>
 */
public class KeyFrameCarousel<T extends Adapter> extends Carousel<T> implements FlingManager.Flingable {
	/* Assignable fields. */
	private ItemPosition[] baseKeyFrames, keyFrames;
	private int previewColor = 0xFF000000;
	private int previewIntermediateColor = 0x3F000000, previewReflectionColor = 0x3F000000; //set to a 25% opaque shade of preview color in constructor
	private int previewTLColor = 1, previewTRColor = 1, previewBLColor = 1, previewBRColor = 1; //1 means the gradient color is used
	/**
	 * min above max until key frames are set.
	 */
	private int rangeStart = Integer.MAX_VALUE, rangeEnd = Integer.MIN_VALUE;
	/**
	 * The default with min above max previews the whole key frame range.
	 */
	private int previewMinOffset = 1, previewMaxOffset = -1, scaledMinOffset = 1, scaledMaxOffset = -1;
	public enum ScaleMode {
		/** No transformations */
		None,
		/** Stretch horizontally to match X */
		StretchHorizontal,
		/** Stretch vertically to match Y */
		StretchVertical,
		/** Stretch to match X and Y axes */
		StretchBoth,
		/** Scale to match X */
		ScaleToMatchHorizontal,
		/** Scale to match Y */
		ScaleToMatchVertical,
		/** Scale to fit X and Y */
		ScaleToFit,
		/** Scale to fill X and Y */
		ScaleToFill
	}
	private FlingManager flingManager = FlingManager.create(this);
	/* True: X, False: Y */
	private boolean horizontal;
	/* The size to scale key frames to when changed. */
	private float basisWidth, basisHeight;
	/* Describes the scale type for the basis properties. */
	private ScaleMode scaleMode;
	
	/* State fields. */
	/* The difference in key frame index between adjacent items. */
	private int interval;
	/* The interval before scaling to the basis size. */
	private int baseInterval;
	/* How far scrolling may run past the first or last item. */
	private int positiveOverrun, negativeOverrun;
	/* Whether flings are adjusted to stop on an item. */
	private boolean snapsToItems = true;
	/* The scroll offset of the selected item. */
	private int scrollOffset;
	
	/* Cached fields. */
	/* The number of items that can be visible at once. */
	private int poolSize;
	/* The pool from which items are obtained. */
	private ItemPosition[] framePool;
	/* Whether the carousel wraps; requires at least as many items as can be visible. */
	private boolean poolValid;
	/* The interval divided by two. */
	private int halfInterval;
	private List<ItemPosition> pendingFrames = new LinkedList<ItemPosition>();
	
	public KeyFrameCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		boolean vertical = !attrs.getAttributeBooleanValue(null, "horizontal", true);
		interval = attrs.getAttributeIntValue(null, "interval", 0);
		// maxOverrun is read first so that positiveOverrun and negativeOverrun can override it.
		// negativeOverrun is always stored as zero or below.
		positiveOverrun = Math.abs(attrs.getAttributeIntValue(null, "maxOverrun", positiveOverrun));
		positiveOverrun = Math.abs(attrs.getAttributeIntValue(null, "positiveOverrun", positiveOverrun));
		negativeOverrun = -Math.abs(attrs.getAttributeIntValue(null, "maxOverrun", negativeOverrun));
		negativeOverrun = -Math.abs(attrs.getAttributeIntValue(null, "negativeOverrun", negativeOverrun));
		
		previewColor = attrs.getAttributeIntValue(null, "previewColor", previewColor);
		// The arithmetic shift copies the sign bit into the top bits, but the mask keeps only the
		// six bits that form a quarter of the alpha. For example, alpha 0xFF gives 0x3F and alpha
		// 0x80 gives 0x20, while the RGB bits are kept.
		previewIntermediateColor = previewReflectionColor = previewColor & 0x00FFFFFF | (previewColor >> 2) & 0x3F000000; //one quarter alpha
		previewIntermediateColor = attrs.getAttributeIntValue(null, "previewIntermediateColor", previewIntermediateColor);
		previewReflectionColor = attrs.getAttributeIntValue(null, "previewReflectionColor", previewReflectionColor);
		
		// The default of 1 keeps the gradient sentinel when previewPathColor is absent.
		previewTLColor = previewTRColor = previewBLColor = previewBRColor = attrs.getAttributeIntValue(null, "previewPathColor", previewTLColor);
		previewTLColor = attrs.getAttributeIntValue(null, "previewTLColor", previewTLColor);
		previewTRColor = attrs.getAttributeIntValue(null, "previewTRColor", previewTRColor);
		previewBLColor = attrs.getAttributeIntValue(null, "previewBLColor", previewBLColor);
		previewBRColor = attrs.getAttributeIntValue(null, "previewBRColor", previewBRColor);
		
		scaledMinOffset = previewMinOffset = attrs.getAttributeIntValue(null, "previewMinOffset", previewMinOffset);
		scaledMaxOffset = previewMaxOffset = attrs.getAttributeIntValue(null, "previewMaxOffset", previewMaxOffset);
		
		this.basisWidth = attrs.getAttributeIntValue(null, "basisWidth", 0);
		this.basisHeight = attrs.getAttributeIntValue(null, "basisHeight", 0);
		this.scaleMode = AttributeUtils.getEnumAttribute(attrs, "scaleMode", ScaleMode.class, ScaleMode.StretchBoth);
		
		if (flingManager instanceof BasicFlingManager) {
			BasicFlingManager basicFling = (BasicFlingManager)flingManager;
			// Attributes are read into a clone, leaving the settings object returned by
			// getSettings unchanged.
			BasicFlingManager.Settings flingSettings = (BasicFlingManager.Settings)basicFling.getSettings().clone();
			flingSettings.readAttributes(attrs);
			basicFling.setSettings(flingSettings);
		}
		
		//set up orientation and fling managers
		clearItems(vertical);
	}

	/**
	 * Sets the orientation and gives the fling manager to the scrolling axis only; the other axis
	 * gets the no-op manager.
	 */
	private void clearItems(boolean vertical) {
		horizontal = !vertical;
		if (horizontal)
			setFlingManagers(flingManager, FlingManager.NoOpFlingManager.INSTANCE);
		else
			setFlingManagers(FlingManager.NoOpFlingManager.INSTANCE, flingManager);
	}

	public void setFlingManager(FlingManager flingManager) {
		this.flingManager = flingManager;
		if (horizontal)
			setFlingManagers(flingManager, FlingManager.NoOpFlingManager.INSTANCE);
		else
			setFlingManagers(FlingManager.NoOpFlingManager.INSTANCE, flingManager);
	}
	
	public boolean dispatchVisibleRange() {
		return horizontal;
	}

	public void setKeyFrames(ItemPosition[] keyFrames, int interval) {
		if (interval == 0)
			throw new IllegalArgumentException();
		if (keyFrames == null)
			throw new NullPointerException();
		// Clearing the base frames stops a later layout from rescaling these frames.
		this.baseKeyFrames = null;
		this.keyFrames = keyFrames;
		this.interval = interval;
		updateCenter();
	}
	
	public void setKeyFrames(ItemPosition[] baseKeyFrames, int baseInterval, float basisWidth, float basisHeight, ScaleMode scaleMode) {
		// At least one basis dimension must be positive.
		if (basisWidth <= 0 && basisHeight <= 0 || baseInterval == 0)
			throw new IllegalArgumentException();
		if (baseKeyFrames == null)
			throw new NullPointerException();
		this.baseKeyFrames = baseKeyFrames;
		this.baseInterval = baseInterval;
		this.basisWidth = basisWidth;
		this.basisHeight = basisHeight;
		this.scaleMode = scaleMode == null? ScaleMode.StretchBoth : scaleMode;
		scaleToBasis(getWidth(), getHeight());
	}
	
	private void scaleToBasis(int w, int h) {
		if (baseKeyFrames != null && (basisWidth > 0 || basisHeight > 0)) {
			// A scale factor stays zero when its basis dimension is unset.
			float sx = basisWidth > 0? w / basisWidth : 0, sy = basisHeight > 0? h / basisHeight : 0;
			switch (scaleMode) {
				case ScaleToMatchHorizontal:
					sy = sx;
					break;
				case ScaleToMatchVertical:
					sx = sy;
					break;
				case ScaleToFit:
					sx = sy = Math.min(sx, sy);
					break;
				case ScaleToFill:
					sx = sy = Math.max(sx, sy);
					break;
				case StretchHorizontal:
					sy = sx;
					sx = 1;
					break;
				case StretchVertical:
					sx = sy;
					sy = 1;
					break;
				case StretchBoth:
					float either = sx;
					sx = sy;
					sy = either;
					break;
				case None:
				default:
					sx = sy = 1;
			}
			if (sy <= 0)
				sy = 1;
			if (sx <= 0)
				sx = 1;
			
			/* The properties dependent on the left/right axis; use y instead of x in vertical arrangement. */
			float sx2 = dispatchVisibleRange()? sy : sx;
			
			// The array is reused when the length matches.
			if (keyFrames == null || keyFrames.length != baseKeyFrames.length)
				keyFrames = new ItemPosition[baseKeyFrames.length];
			for (int i = baseKeyFrames.length; --i >= 0; ) {
				// Frames are copied from the unscaled base on every call, so repeated layouts
				// never compound the scale.
				keyFrames[i] = baseKeyFrames[i].copy();
				keyFrames[i].scale(sy, sx, sx2);
			}
			
			// The result is truncated. For example, a baseInterval of 10 scaled by 1.25 gives 12.
			interval = (int)(this.baseInterval * sx2);
			scaledMinOffset = (int)(previewMinOffset * sx2);
			scaledMaxOffset = (int)(previewMaxOffset * sx2);
			updateCenter();
		}
	}
	
	private void updateCenter() {
		// keyFrames must hold at least one frame; an empty array throws here.
		int minIndex = keyFrames[0].index, maxIndex = keyFrames[0].index;
		int maxWidth = 0, maxHeight = 0;
		for (ItemPosition frame : keyFrames) {
			if (minIndex > frame.index)
				minIndex = frame.index;
			if (maxIndex < frame.index)
				maxIndex = frame.index;
			int w;
			// The item size is the largest width and height over both edges of every frame;
			// negative extents count as zero.
			if (maxWidth < (w = frame.topRightX - frame.topLeftX))
				maxWidth = w;
			if (maxWidth < (w = frame.bottomRightX - frame.bottomLeftX))
				maxWidth = w;
			int h;
			if (maxHeight < (h = frame.bottomLeftY - frame.topLeftY))
				maxHeight = h;
			if (maxHeight < (h = frame.bottomRightY - frame.topRightY))
				maxHeight = h;
		}
		
		dispatchScrollChanged(minIndex, maxIndex, interval);
		setItemSize(maxWidth, maxHeight);
		scheduleLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Rescale only when the bounds change, because scaleToBasis rebuilds every key frame.
		if (changed)
			scaleToBasis(r - l, b - t);
		super.onLayout(changed, l, t, r, b);
	}
	
	public void setMaxOverrun(int negativeOverrun, int positiveOverrun) {
		this.positiveOverrun = Math.abs(positiveOverrun);
		this.negativeOverrun = -Math.abs(negativeOverrun);
	}
	
	public int refreshItems(boolean forwardScroll) {
		return forwardScroll? positiveOverrun : negativeOverrun;
	}
	
	public void setSnapsToItems(boolean snapsToItems) {
		this.snapsToItems = snapsToItems;
	}
	
	@Override
	public void setSelection(int position, boolean animate) {
		if (position >= getCount())
			position = getCount() - 1;
		if (position < 0)
			position = 0;
		// While the user holds or drags, the finger owns the scroll and the requested selection is
		// ignored.
		switch (flingManager.getMode()) {
			case Holding:
			case Dragging:
				break;
			default:
				// This is the scroll distance that brings the target item to its frame. With
				// interval 100, a target two items on and scrollOffset 30, it is -230.
				int scrollToSelection = -interval * getRelativeOffset(getClampedSelection(), position) - scrollOffset;
				if (animate && scrollToSelection != 0)
					flingManager.stopAt(scrollToSelection);
				else if (scrollToSelection != 0)
					flingManager.release(scrollToSelection);
				else if (position != getSelectedItemPosition())
					setSelectedPosition(position);
		}
	}
	
	@Override
	public void clearAnimation() {
		switch (flingManager.getMode()) {
			case Flinging:
				// Settle on the current item instead of continuing the fling. A stop already in
				// progress keeps its target.
				flingManager.stopAt(-scrollOffset);
				break;
			case Stopping:
				flingManager.stopAt(flingManager.getStopOffset());
				break;
			default: break;
		}
	}
	
	@Override
	protected void prepareLayout() {
		// pendingFrames holds the items of this layout pass, so it is emptied first.
		pendingFrames.clear();
		fillVisibleItems();
		updatePositions(pendingFrames);
	}
	
	/*************************
	 * Fling manager methods *
	 *************************/
	
	@Override
	public boolean isFlingEnabled() {
		// Nothing can be flung without items.
		return getCount() > 0;
	}

	@Override
	public void findVisibleItem(int scrollOffsetChange) {
		if (scrollOffsetChange != 0) {
			/* Scroll offset at position of selected item + selectionOffsetChange. */
			int scrollOffset = this.scrollOffset + scrollOffsetChange;
			/* Selected index; or if index is -1 (only possible if getCount() is 0) selects zero. */
			int index = getSelectedItemPosition();
			if (index < 0)
				index = 0;
			/* The new selection; -1 iff getCount() is 0. */
			int newIndex;
			/* If there are no items, there is no selection. */
			if (getCount() == 0) {
				newIndex = -1;
				scrollOffset = 0;
			}
			/* Offset is above ideal; shift down. */
			else if (scrollOffset >= halfInterval && index >= 0) {
				// Each step moves the selection one item back and the offset down by one interval,
				// until the offset is in [halfInterval - interval, halfInterval). With interval
				// 100, an offset of 130 becomes 30 with the previous item selected.
				for (newIndex = index; scrollOffset >= halfInterval && index >= 0; scrollOffset -= interval, newIndex = index, index = getPreviousPosition(index));
				/* Ran past the first item; undo the last step. */
				if (index < 0)
					scrollOffset += interval;
				else
					newIndex = index;
			/* Offset is below ideal; shift up. */
			} else {
				for (newIndex = index; scrollOffset < halfInterval - interval && index >= 0; scrollOffset += interval, newIndex = index, index = getNextPosition(index));
				/* Ran past the last item; undo the last step. */
				if (index < 0)
					scrollOffset -= interval;
				else
					newIndex = index;
			}
			
			// Overrun is allowed only at the first or last item. Elsewhere the offset stays in the
			// range kept by the loops above.
			if (scrollOffset > refreshItems(true) && getPreviousPosition(newIndex) < 0)
				scrollOffset = refreshItems(true);
			if (scrollOffset < refreshItems(false) && getNextPosition(newIndex) < 0)
				scrollOffset = refreshItems(false);
			
			// This is computed before setSelectedPosition, because that call changes what
			// getSelectedItemPosition returns.
			boolean changed = getSelectedItemPosition() != newIndex || this.scrollOffset != scrollOffset; 
			if (getSelectedItemPosition() != newIndex)
				setSelectedPosition(newIndex);
			if (changed) {
				this.scrollOffset = scrollOffset;
				scheduleLayout();
			}
		}
	}
	
	@Override
	public int computeFlingVelocity(boolean endOfRange, int velocity) {
		if (snapsToItems) {
			int beforePosition = 0;
			if (velocity < 0)
				velocity += (beforePosition = interval - (velocity - (velocity % interval)));
			if (endOfRange)
				velocity += interval - 1;
			velocity -= beforePosition + ((velocity + interval + scrollOffset) % interval);
		}
		return clampPosition(endOfRange, velocity);
	}
	
	public int clampPosition(boolean endOfRange, int velocity) {
		if (!isWrapping()) {
			int clamp;
			if (endOfRange) {
				// Without wrapping, the fling distance is capped so it cannot pass the last item
				// in that direction.
				if ((clamp = reverseIndex(getClampedSelection()) * interval - scrollOffset) <= velocity)
					velocity = clamp;
			} else {
				if ((clamp = reverseIndexIfForwards(getClampedSelection()) * -interval - scrollOffset) >= velocity)
					velocity = clamp;
			}
		}
		return velocity;
	}

	@Override
	public int computeStopDistance(boolean endOfRange, int velocity) {
		// Allows the overrun beyond the clamped distance, but never a distance longer than the
		// requested one.
		int peek = clampPosition(endOfRange, velocity) + refreshItems(endOfRange);
		return (endOfRange? peek <= velocity : peek >= velocity)? peek : velocity;
	}

	@Override
	public boolean isAtLimit() {
		// Zero means the selected item sits exactly on its frame.
		return scrollOffset == 0;
	}
	
	/***********
	 * Wrapping *
	 ***********/
	@Override
	public boolean isWrapping() {
		return poolValid;
	}
	
	
	/**********************************
	 * Data binding & lifecycle hooks *
	 **********************************/
	@Override
	protected void onDataChange() {
		updatePool();
		super.onDataChange();
	}
	
	@Override
	protected void onDataInvalidated() {
		updatePool();
		super.onDataInvalidated();
	}
	
	/*********************************
	 * First and last visible values *
	 *********************************/
	@Override
	public int getFirstVisiblePosition() {
		return getEdgePosition(getNextPosition(0) != 1);
	}

	@Override
	public int getLastVisiblePosition() {
		return getEdgePosition(getNextPosition(0) == 1);
	}
	
	/*******************
	 * Drawing methods *
	 *******************/
	private static int computeGradientColor(int pos, int min, int max) {
		// cycle runs from 0 to 1020 across [min, max], and max must be greater than min. The color
		// moves from red to yellow, green, cyan and then blue, and alpha rises from 31 at the ends
		// to 63 in the middle.
		int cycle = (255 * 4) * (pos - min) / (max - min);
		int alpha = (cycle <= 2 * 255)? 255 * (2 * 255 + cycle) / (255 * 16) << 24 : 255 * (3 * 255 * 2 - cycle) / (255 * 16) << 24;
		if (cycle <= 255)
			return alpha | 255 << 16 | cycle << 8;
		if (cycle <= 2 * 255)
			return alpha | (2 * 255 - cycle) << 16 | 255 << 8;
		if (cycle <= 3 * 255)
			return alpha | 255 << 8 | (cycle - 2 * 255);
		return alpha | (4 * 255 - cycle) << 8 | 255;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInEditMode())
			super.onDraw(canvas);
		else {
			int startIndex = 0, endIndex = 0;
			startIndex = scaledMinOffset <= scaledMaxOffset? scaledMinOffset : rangeStart;
			endIndex = scaledMinOffset <= scaledMaxOffset? scaledMaxOffset : rangeEnd;
			// Integer division truncates, so both ends are rounded toward zero to a multiple of
			// interval. With interval 10, -25 gives -20 and 25 gives 20.
			startIndex = -(-startIndex / interval * interval);
			endIndex = endIndex / interval * interval;
			
			Paint paint = new Paint();
			paint.setAlpha(0xFF);
			paint.setStrokeWidth(1);
			int cx = getCenterX(), cy = getCenterY();
			if (showsReflection()) {
				paint.setColor(previewReflectionColor);
				for (int i = startIndex; i <= endIndex; i += interval) {
					ItemPosition itemPos = obtainItem(0, i, 0);
					int hrTLY = itemPos.bottomLeftY * 2 - itemPos.topLeftY, hrTRY = itemPos.bottomRightY * 2 - itemPos.topRightY; //half-reflected values
					canvas.drawLine(cx + itemPos.topLeftX, cy + hrTLY, cx + itemPos.topRightX, cy + hrTRY, paint);
					canvas.drawLine(cx + itemPos.topRightX, cy + hrTRY, cx + itemPos.bottomRightX, cy + itemPos.bottomRightY, paint);
					canvas.drawLine(cx + itemPos.bottomLeftX, cy + itemPos.bottomLeftY, cx + itemPos.topLeftX, cy + hrTLY, paint);
				}
			}
			int centerColor = 0;
			for (int i = startIndex; i <= endIndex; i++) {
				ItemPosition itemPos = obtainItem(0, i, 0);
				
				centerColor = computeGradientColor(i, rangeStart, rangeEnd);
				
				paint.setColor(previewTLColor != 1? previewTLColor : centerColor);
				canvas.drawLine(cx + itemPos.topLeftX, cy + itemPos.topLeftY, cx + itemPos.topLeftX + 1, cy + itemPos.topLeftY, paint);
				paint.setColor(previewTRColor != 1? previewTRColor : centerColor);
				canvas.drawLine(cx + itemPos.topRightX, cy + itemPos.topRightY, cx + itemPos.topRightX + 1, cy + itemPos.topRightY, paint);
				paint.setColor(previewBRColor != 1? previewBRColor : centerColor);
				canvas.drawLine(cx + itemPos.bottomRightX, cy + itemPos.bottomRightY, cx + itemPos.bottomRightX + 1, cy + itemPos.bottomRightY, paint);
				paint.setColor(previewBLColor != 1? previewBLColor : centerColor);
				canvas.drawLine(cx + itemPos.bottomLeftX, cy + itemPos.bottomLeftY, cx + itemPos.bottomLeftX + 1, cy + itemPos.bottomLeftY, paint);
			}
			boolean midLine = true;
			// The step alternates between (interval + 1) / 2 and interval / 2, which add up to one
			// interval. Full outlines therefore land on item positions and intermediate ones
			// halfway between. An interval of 5 gives steps of 3 and 2.
			for (int i = startIndex; i <= endIndex; i += (interval + (midLine? 1 : 0)) / 2, midLine = !midLine) {
				paint.setColor(midLine? previewColor : previewIntermediateColor);
				ItemPosition itemPos = obtainItem(0, i, 0);
				canvas.drawLine(cx + itemPos.topLeftX, cy + itemPos.topLeftY, cx + itemPos.topRightX, cy + itemPos.topRightY, paint);
				canvas.drawLine(cx + itemPos.topRightX, cy + itemPos.topRightY, cx + itemPos.bottomRightX, cy + itemPos.bottomRightY, paint);
				canvas.drawLine(cx + itemPos.bottomRightX, cy + itemPos.bottomRightY, cx + itemPos.bottomLeftX, cy + itemPos.bottomLeftY, paint);
				canvas.drawLine(cx + itemPos.bottomLeftX, cy + itemPos.bottomLeftY, cx + itemPos.topLeftX, cy + itemPos.topLeftY, paint);
			}
		}
	}
	
	protected void dispatchScrollChanged(int startIndex, int endIndex, int interval) {
		this.rangeStart = startIndex;
		this.rangeEnd = endIndex;
		this.interval = interval;
		halfInterval = interval / 2;
		setMaxVisibleItems((rangeEnd - rangeStart) / interval + 1);
		updatePool();
	}
	
	protected ItemPosition obtainItem(int position, int offset, int recyledIndex) {
		ItemPosition before = ItemPosition.findPrecedingItem(keyFrames, offset);
		ItemPosition after = ItemPosition.findFollowingItem(keyFrames, offset);
		
		ItemPosition newItem = obtainRecycledItem(recyledIndex);
		
		// The index is set before binding so that an overriding bindItem can read it. It is set
		// again afterwards so the result carries the position whatever interpolate writes to
		// index.
		newItem.index = position;
		bindItem(newItem, before, after, offset);
		newItem.index = position;
		
		return newItem;
	}
	
	protected void bindItem(ItemPosition newItem, ItemPosition before, ItemPosition after, int offset) {
		newItem.interpolate(before, after, offset);
	}
	
	protected ItemPosition createItem() {
		return new ItemPosition();
	}
	
	protected ItemPosition obtainRecycledItem(int poolIndex) {
		// The same object is returned for the same slot, so a caller must finish with an item
		// before obtaining that slot again.
		return framePool[poolIndex];
	}
	
	protected int getClampedSelection() {
		int selectedItemPosition = getSelectedItemPosition();
		return selectedItemPosition < 0? 0 : selectedItemPosition;
	}
	
	/****************
	 * Data methods *
	 ****************/
	private void fillVisibleItems() {
		if (keyFrames == null || interval <= 0)
			return;
		
		// count is the pool slot, and it keeps increasing across both loops so that no two items
		// share an ItemPosition.
		int startIndex = scrollOffset, index = getClampedSelection(), count = 0;
		
		// Walks backward from the selection while frame offsets stay within the key frame range.
		for (; startIndex >= rangeStart && index >= 0; startIndex -= interval, index = getPreviousPosition(index), count++) {
			ItemPosition newItem = obtainItem(index, startIndex, count);
			if (newItem != null) {
				newItem.index = index;
				pendingFrames.add(newItem);
			}
		}
		
		/* Items after the selection continue from the next pool slot. */
		startIndex = scrollOffset + interval;
		index = getNextPosition(getClampedSelection());
		for (; startIndex <= rangeEnd && index >= 0; startIndex += interval, index = getNextPosition(index), count++) {
			ItemPosition newItem = obtainItem(index, startIndex, count);
			if (newItem != null) {
				newItem.index = index;
				pendingFrames.add(newItem);
			}
		}
	}
	
	private void updatePool() {
		int maxViews = 0;
		if (interval > 0)
			/* The max number of visible views (including selection). */
			maxViews = (rangeEnd - rangeStart) / interval + 1;
		
		/* Only required if we need to update the buffer. */
		if (poolSize != maxViews) {
			// The pool is reallocated only when its size changes, which keeps existing
			// ItemPositions across data changes.
			poolSize = maxViews;
			framePool = new ItemPosition[poolSize];
			for (int i = poolSize; --i >= 0; ) {
				framePool[i] = createItem();
				// createItem overrides must not return null.
				if (framePool[i] == null)
					throw new NullPointerException();
			}
		}
		/* Wrapping if the number of items is at least the max number of visible items. */
		poolValid = super.isWrapping() && poolSize <= getCount();
	}
	
	/**
	 * @param forwards true for the edge at rangeEnd, false for the edge at rangeStart
	 * @return visible edge, inclusive
	 */
	private int getEdgePosition(boolean forwards) {
		int selectedPosition = getClampedSelection();
		int count = getCount();
		if (interval > 0 && count > 1) {
			int offsetOfEdge = (forwards? rangeEnd : rangeStart) - scrollOffset;
			int moveForward = offsetOfEdge / interval; // goes to edge frame index
			// Steps toward the edge but stays on the last valid position when the list ends first.
			for (; moveForward > 0; moveForward--) {
				int next = getNextPosition(selectedPosition);
				selectedPosition = next < 0? selectedPosition : next;
			}
			for (; moveForward < 0; moveForward++) {
				int prev = getPreviousPosition(selectedPosition);
				selectedPosition = prev < 0? selectedPosition : prev;
			}
		}
		return selectedPosition;
	}
	
	/*****************************
	 * Implement utility methods *
	 *****************************/

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return null;
	}
	
	@Override
    public void addView(View child, ViewGroup.LayoutParams params) {
		// Only the frame of a child is kept; the child view itself is never added. Every child
		// must be a KeyFrame.
		pendingFrames.add(((KeyFrame)child).getFrame());
	}
	
	@Override
	protected void onFinishInflate() {
		if (!pendingFrames.isEmpty()) {
			/* Default interval is zero. */
			if (interval <= 0)
				throw new IllegalStateException("parsing XML for " + getClass() + ": interval attribute must be defined and greater than zero if key frames are added.");
			
			/* Add pending frames from XML. */
			ItemPosition[] initialFrames = pendingFrames.toArray(new ItemPosition[pendingFrames.size()]);
			// A new list is used because pendingFrames is later refilled on every layout pass.
			pendingFrames = new LinkedList<ItemPosition>();
			if (basisWidth > 0 || basisHeight > 0)
				setKeyFrames(initialFrames, interval, basisWidth, basisHeight, scaleMode);
			else
				setKeyFrames(initialFrames, interval);
		}
		super.onFinishInflate();
	}

}
