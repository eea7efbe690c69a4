/*
 * Reorders ListView rows by dragging a row's grabber handle, with a floating snapshot that follows
 * the finger and auto-scrolling near the edges. A down event on a grabber in onInterceptTouchEvent
 * snapshots the row into a bitmap and startDrag shows it as a separate window; a non-null
 * mDragView marks a drag in progress. onTouchEvent then moves that window, computes the drop
 * position, reports changes to the DragListener, reshapes rows through updateDragLayout and
 * scrolls when the finger passes the scroll limits. Up or cancel removes the window, reports start
 * and final positions to the DropListener and restores row heights. Nothing is dragged unless a
 * DragListener or DropListener is set.
 */
package com.pv.twonkybeam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * <p>
 * Provides user Drag and Drop functionality for the ListView objects.
 * </p>
 * 
 * <p>
 * Features includes:
 * </p>
 * <ul>
 * <li>drag and drop list items (content is used as image for dragging)</li>
 * <li>list scrolling during drag and drop action</li>
 * </ul><br/>
 * 
 * <p>
 * To use drag and drop functionality the layout for each list row should contain a drag handle with
 * id @+id/grabber.
 * </p><br/>
 * 
 */

public class ListDragDrop extends ListView {

	private static final String TAG = "ListDragDrop";
	
	/**
	 * Row height from the sb_list_item_height dimension; every row is forced to this height
	 * outside of drag feedback.
	 */
	private final int mItemHeightNormal;
	/**
	 * Twice the normal height, so the row at the drop target shows a gap one row tall above its
	 * content.
	 */
	private final int mItemHeightExpanded;
	/**
	 * Used by getDropPosition to shift the probe point by half a row, so the target changes when
	 * the dragged row is halfway over a neighbour.
	 */
	private final int mItemHeightHalf;
	private final int mTouchSlop;

	private final int mNoneSet = -1;

	private DragListener mDragListener;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private FocusListener mFocusListener = null;
	private GestureDetector mGestureDetector;

	private int mDragPosition;
	private int mStartPosition;
	/**
	 * Distance from the touched row's top to the touch point, kept so the snapshot stays under the
	 * finger at the same offset.
	 */
	private int mTouchOffsetY;
	/**
	 * Screen y minus list y at touch-down; adding it converts list coordinates to screen
	 * coordinates for the floating window.
	 */
	private int mRawOffsetY;
	private int mListTopOnScreen;
	/**
	 * Touch y above this scrolls the list up; it starts at the touch point minus slop when that is
	 * higher than one third of the list, so a drag started near the top does not scroll at once.
	 */
	private int mAutoScrollTopLimit;
	private int mAutoScrollBottomLimit;

	private int mListHeight;
	private int mMaxDragTop;
	private final Rect mHitRect = new Rect();

	// Drag&Drop
	private Bitmap mDragBitmap;
	private View mDragView;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mDragLayoutParams;
	private final Context mContext;
    /**
     * Chooses how the grabber hit test is done in onInterceptTouchEvent: local drawing rect when
     * true, global visible rect when false.
     */
    private boolean grabberOnLeft = true;
    
	public ListDragDrop(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mItemHeightNormal = getResources().getDimensionPixelSize((R.dimen.sb_list_item_height));
		mItemHeightHalf = mItemHeightNormal / 2;
		mItemHeightExpanded = 2 * mItemHeightNormal;
		com.pv.twonkybeam.log.Logger.info(TAG, "ListDragDrop() mItemHeightNormal " + mItemHeightNormal + ", mItemHeightHalf: " + mItemHeightHalf);
	}
	
    public void setGrabberOnLeft(boolean onLeft) {
    	grabberOnLeft = onLeft;
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try
		{

			if (mRemoveListener != null && mGestureDetector == null) {
			}

			// Drag is only armed when someone listens; otherwise touches fall through to normal
			// ListView handling.
			if ((mDragListener != null) || (mDropListener != null)) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					int x = (int) ev.getX();
					int y = (int) ev.getY();
					int itemnum = pointToPosition(x, y);
					if (itemnum == AdapterView.INVALID_POSITION) {
						break;
					}
					// Assumes each row is a ViewGroup containing a view with id grabber; adapter
					// position is converted to a child index by subtracting the first visible
					// position.
					ViewGroup item = (ViewGroup) getChildAt(itemnum - getFirstVisiblePosition());
	
					mTouchOffsetY = y - item.getTop();
					mRawOffsetY = (int)ev.getRawY()- y;
	
					View dragHandle = item.findViewById(R.id.grabber);
					Rect hitRect = mHitRect;
					// With the grabber on the left the local drawing rect starts at 0, so x is
					// accepted while below its width; on the right the global rect's left edge is
					// compared against x.
					if (grabberOnLeft) {
					    dragHandle.getDrawingRect(hitRect);
					    
					} else {
					    dragHandle.getGlobalVisibleRect(hitRect);
					}
					
					if ((dragHandle.getVisibility() != View.VISIBLE)
							|| ((grabberOnLeft && x >= hitRect.right) || (!grabberOnLeft && x <= hitRect.left))) {
						
	
						// x was not on the dragging handle, or box is not visible
						mDragView = null;
						break;
					}
					
					// x was on the dragging handle of a non-empty slot:
					// turn the slot image into a drag view that follows
					// the finger until dropped
	
					boolean withCache = item.willNotCacheDrawing();
					boolean cacheEnabled = item.isDrawingCacheEnabled();
					
					item.setDrawingCacheEnabled(true);
					item.setWillNotCacheDrawing(false);
					item.buildDrawingCache();
					
					// Copies the cache into a separate bitmap because the cache itself is
					// destroyed on the next line.
					Bitmap b = Bitmap.createBitmap(item.getDrawingCache(true));
					item.destroyDrawingCache();
					
					item.setWillNotCacheDrawing(withCache);
					item.setDrawingCacheEnabled(cacheEnabled);
					
					startDrag(b, y);
	
					mDragPosition = itemnum;
					mStartPosition = mDragPosition;
					
					mListHeight = this.getHeight();
					int touchSlop = mTouchSlop;
					// Example: list height 900, touch at 100, slop 16 gives a top limit of min(84,
					// 300) = 84 and a bottom limit of max(116, 600) = 600.
					mAutoScrollTopLimit = Math.min(y - touchSlop, mListHeight / 3);
					mAutoScrollBottomLimit = Math.max(y + touchSlop, mListHeight * 2 / 3);

					// Returns false instead of calling super, so the list's own intercept handling
					// does not run for this down event.
					return false;
				}
			}
		}
		catch(Exception e)
		{
		// OK
		}


		return super.onInterceptTouchEvent(ev);
	}

    /**
     * Scans visible children from last to first and returns the adapter position of the first
     * child whose hit rect contains the point, or -1 when the point is on no row, such as a
     * divider or empty space.
     */
    private int findPositionAt(int x, int y)
	{
		try
		{
			Rect hitRect = mHitRect;
			int childCount = getChildCount();

			for (int i = childCount - 1; i >= 0; i--) {
				Rect hiRerect = hitRect;
				final int tmpRes = i;
				final View childView = getChildAt(tmpRes);
				
				childView.getHitRect(hiRerect);
				if (hitRect.contains(x, y)) {
					return i + getFirstVisiblePosition();
				}
			}
		}
		catch(Exception e)
		{
			// OK
		};

		return -1;
	}

	/**
	 * Calculates drop position
	 * 
	 * @param y
	 *            dragged rows is positioned around this Y coord.
	 * @return the drop position, or -1 if none was found
	 */
	private int getDropPosition(int y) {
		// Probes half a row above the dragged row's top. Example: row height 100, touch offset 40,
		// touch y 340 gives a probe at 250; with no dividers and first visible 0 that is position
		// 2, and with a start position of 5 it becomes 3.
		y = y - mTouchOffsetY - mItemHeightHalf;
		
		int position = findPositionAt(0, y);
		
		// Targets at or above the start are moved down one because the held row still occupies its
		// slot above them.
		if (position >= 0) {
			// drop target move down
			if (position <= mStartPosition) {
				position++;
			}
		} else {
			// Above the first visible row the target clamps to 0; below the last row it stays -1
			// and onTouchEvent ignores the move.
			if (y < 0) {
				position = 0;
			}
		}
		return position;
	}

	/**
	 * Resets the auto-scroll limits to the outer thirds of the list once the
	 * touch has moved past them.
	 * 
	 * @param touchY
	 */
	private void updateScrollBounds(int touchY) {
		// Once the finger passes a third of the height, the top limit is set back to that third;
		// the bottom limit likewise drops to two thirds once the finger moves above it.
		if (touchY >= mListHeight / 3) {
			mAutoScrollTopLimit = mListHeight / 3;
		}
		if (touchY <= mListHeight * 2 / 3) {
			mAutoScrollBottomLimit = mListHeight * 2 / 3;
		}
	}

	/**
	 * Resume ListView elements to the default state, returning dragged element
	 * back into the ListView
	 */
	private void resetItemHeights(boolean reload) {
		// Sets every child back to normal height and visible; when it runs out of children it lays
		// out again to create missing ones and stops only when none appear.
		try
		{
			int i = 0;
			while (true) {
				View itemView = getChildAt(i);
				if (itemView == null) {
					// With reload, resetting the same adapter rebuilds all rows while
					// setSelectionFromTop keeps the first visible row at its previous offset.
					if (reload) {
						int currentPosition = this.getFirstVisiblePosition();
						int listTop = getChildAt(0).getTop();
			
						ListAdapter adapter = getAdapter();
						this.setAdapter(adapter);
			
						this.setSelectionFromTop(currentPosition, listTop);
					}
					layoutChildren(); // force children to be recreated where needed
					itemView = getChildAt(i);
					if (itemView == null) {
						break;
					}
				}
				ViewGroup.LayoutParams lp = itemView.getLayoutParams();
				lp.height = mItemHeightNormal;
				itemView.setLayoutParams(lp);
				itemView.setVisibility(View.VISIBLE);
				i++;
			}
		}
		catch(Exception e)
		{
			// OK
		};
	}

	/**
	 * Adjusts the row heights and visibility to show where the dragged element would be dropped
	 */
	private void updateDragLayout() {

		try
		{
			// base the item views heights on the last drag
			
			int first = this.getFirstVisiblePosition();
		
			int dragRegion = mDragPosition;
			// The held row keeps a child slot, so targets after it sit one child further down.
			if (dragRegion > mStartPosition)
				dragRegion++;
		
			int expansionSize = mItemHeightExpanded;
		
			int expansionStart = dragRegion - first;

			View startItem = getChildAt(mStartPosition - this.getFirstVisiblePosition());
		
              
			int h;
			int i = 0;
			View slotView = this.getChildAt(i);
			while (slotView != null) {
				h = mItemHeightNormal;
			
				int visibility = View.VISIBLE;
			
				// The start row shrinks to 1 pixel once the target has left it, and is kept at
				// normal height but hidden while it is still the target.
				if (slotView.equals(startItem)) {
					// held slot: a thin line once the target moved away, invisible while it is also the target
					if (mDragPosition != mStartPosition) {
						h = 1;
					} else {
						visibility = View.INVISIBLE;
					}
				} else if (i == expansionStart) {
					// show open space for dragged item between the other items.
					if (mDragPosition < getCount() - 1) {
						h = expansionSize;
					}
				}
                
				ViewGroup.LayoutParams lp = slotView.getLayoutParams();
				lp.height = h;
				slotView.setLayoutParams(lp);
				slotView.setVisibility(visibility);
				i++;
				slotView = getChildAt(i);
			}
		}
		catch(Exception e)
		{
			// OK
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try
		{
			// Hook GestureDetector on top of dispatch event
			if (mGestureDetector != null) {
				// mGestureDetector is never assigned in this class, so this line only acts if it
				// is set elsewhere.
				mGestureDetector.onTouchEvent(ev);
			}

			// Only handles events while a drag is active; otherwise the ListView scrolls and
			// clicks normally.
			if ((mDragListener != null || mDropListener != null) && mDragView != null) {
				int x, y;
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					x = (int) ev.getX();
					y = (int) ev.getY();
	
					moveDragView(x, y);
					int itemnum = getDropPosition(y);
					if (itemnum < 0) {
						break;
					}
					// The DragListener gets the old and new target on the down event and on every
					// later change of target, never on unchanged moves.
					if (ev.getAction() == MotionEvent.ACTION_DOWN || itemnum != mDragPosition) {
						if (mDragListener != null) {
								mDragListener.onDrag(mDragPosition, itemnum);
						}
						mDragPosition = itemnum;
						updateDragLayout();
					}
					updateScrollBounds(y);
					
					int adjust = 0;
					// Example: height 900 with bottom limit 600: y 700 scrolls 4 pixels per move,
					// y 800 (beyond the midpoint 750) scrolls 16; the top edge mirrors this with
					// negative steps.
					if (y > mAutoScrollBottomLimit)
					{
						adjust = 4;
						if (y > ((mListHeight + mAutoScrollBottomLimit) / 2))
						{
							adjust = 16;
						}
					}
					else if (y < mAutoScrollTopLimit)
					{
						adjust = -4;
						if (y < ((0 + mAutoScrollTopLimit) / 2))
						{
							adjust = -16;
						}
					}
		
					if (adjust != 0) {
						// Scrolls by moving the row at mid-height up or down by adjust; if
						// mid-height falls on a divider, a point 64 pixels plus a divider lower is
						// tried instead.
						int pos = pointToPosition(0, mListHeight / 2);
						if (pos == AdapterView.INVALID_POSITION)
						{
							pos = pointToPosition(0, mListHeight / 2 + getDividerHeight() + 64);
						}
						View v = getChildAt(pos - getFirstVisiblePosition());
						
						if (v != null) {
							setSelectionFromTop(pos, v.getTop() - adjust);
						}
					}
					break;
	
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					Rect r = mHitRect;
					mDragView.getDrawingRect(r);
					stopDrag();
	
					// The drop is reported only for a target within the adapter's range; row
					// heights are restored either way.
					if (mDropListener != null && mDragPosition >= 0 && mDragPosition < getCount()) {
						mDropListener.onDrop(mStartPosition, mDragPosition);
					}
					resetItemHeights(false);
					break;
				}
				
				return true;
			}
		}
		catch(Exception e)
		{
			// OK
		}


		return super.onTouchEvent(ev);
	}

	// Create a view that handles dragging fluently  
	private void startDrag(Bitmap bm, int y) {
		try
		{
			int[] location = {
				0, 0
			};
			getLocationOnScreen(location);
	
			// The snapshot lives in its own window placed in screen coordinates at the list's left
			// edge and the row's top.
			mDragLayoutParams = new WindowManager.LayoutParams();
			mDragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			mDragLayoutParams.x = location[0];
			mDragLayoutParams.y = y - mTouchOffsetY + mRawOffsetY;
	
	        mDragLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	        mDragLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	
			// Not touchable and not focusable, so all touches keep reaching the list while the
			// window floats above it.
			mDragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			mDragLayoutParams.format = PixelFormat.TRANSLUCENT;
			mDragLayoutParams.windowAnimations = 0;

			ImageView v = new ImageView(mContext);
			
			v.setBackgroundColor(mContext.getResources().getColor(R.color.list_background));
	
			int tropicalOverlay = mContext.getResources().getColor(R.color.dragItemColorFilter);
			v.setColorFilter(tropicalOverlay, PorterDuff.Mode.MULTIPLY);
	
			v.setImageBitmap(bm);
			// The previous snapshot is recycled only here, when a new drag replaces it.
			if (mDragBitmap != null)
				mDragBitmap.recycle();
			mDragBitmap = bm;
	
			mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			mWindowManager.addView(v, mDragLayoutParams);
			mDragView = v;
			mListTopOnScreen = location[1];
			
			// Lowest screen y for the window's top that keeps the whole snapshot inside the list.
			mMaxDragTop = mListTopOnScreen + this.getHeight() - bm.getHeight();
		}
		catch(Exception e)
		{
			// OK
		}

	}

	private void moveDragView(int x, int y) {
		try
		{
			// Same conversion as in startDrag, then clamped between the list's top and mMaxDragTop
			// so the snapshot never leaves the list area.
			mDragLayoutParams.y = y - mTouchOffsetY + mRawOffsetY;
			if (mDragLayoutParams.y < mListTopOnScreen) {
				mDragLayoutParams.y = mListTopOnScreen;
			}
			if (mDragLayoutParams.y > mMaxDragTop) {
				mDragLayoutParams.y = mMaxDragTop;
			}
			mWindowManager.updateViewLayout(mDragView, mDragLayoutParams);
		}
		catch(Exception e)
		{
			// OK
		}
	}

	private void stopDrag() {
		try
		{
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			// Clearing mDragView ends drag handling in onTouchEvent; the bitmap reference is
			// dropped without being recycled.
			wm.removeView(mDragView);
			mDragView = null;
			if (mDragBitmap != null) {
				mDragBitmap = null;
			}
		}
		catch(Exception e)
		{
			// OK
		}

	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setFocusListener(FocusListener l) {
		mFocusListener = l;
	}


	public interface DragListener {
		void onDrag(int from, int to);
	}

	public interface DropListener {
		void onDrop(int from, int to);
	}

	/**
	 * Has no methods; a set RemoveListener does not change drag behaviour in this class.
	 */
	public interface RemoveListener {
	}
	
	public interface FocusListener {
		void onFocusChanged(boolean hasFocus);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Forwards focus changes to the FocusListener without calling the ListView's own
		// implementation.
		if (mFocusListener != null) {
			mFocusListener.onFocusChanged(hasFocus);
		}
	}
}
