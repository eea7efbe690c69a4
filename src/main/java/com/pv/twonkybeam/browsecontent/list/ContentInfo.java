package com.pv.twonkybeam.browsecontent.list;

import android.graphics.Point;

/**
 * Holds the browse state values used by the list controllers.
 */
public final class ContentInfo {
	/**
	 * Width and height pair; DeviceBrowseController passes height as a view id to the premium
	 * binder.
	 */
	public static class Pair2 {
		public int width;
        public int height;

		public Pair2() {
			this.width = 0;
			this.height = 0;
		}

		public Pair2(final int w, final int h) {
			this.width = w;
			this.height = h;
		}
	}

	/**
	 * The fields are generic, but setMargins fills them with left, top and right in that order.
	 */
	public static class Triple {
		public int first;
		public int second;
		public int third;

		public Triple() {
			this.first = 0;
			this.second = 0;
			this.third = 0;
		}

		public Triple(final int aFirst, final int aSecond, final int aThird) {
			this.first = aFirst;
			this.second = aSecond;
			this.third = aThird;
		}
	}

	/**
	 * Seven values: four outer edges, then three inner edges with no inner bottom.
	 */
	public static class Septet {
		public int left;
		public int top;
		public int right;
		public int bottom;
		public int innerLeft;
		public int innerTop;
		public int innerRight;

		/** Default constructor, all values are set to zero. */
		public Septet() {
			this.left = 0;
			this.top = 0;
			this.right = 0;
			this.bottom = 0;
			this.innerLeft = 0;
			this.innerTop = 0;
			this.innerRight = 0;
		}

		/** Full constructor, all values are set. */
		public Septet(final int lft, final int tp, final int rgt, final int btn, final int iln, final int itp, final int irg) {
			this.left = lft;
			this.top = tp;
			this.right = rgt;
			this.bottom = btn;
			this.innerLeft = iln;
			this.innerTop = itp;
			this.innerRight = irg;
		}
	}

	/** Column index. */
	public final int columnIndex;
	
	/** Row index. */
	public final int rowIndex;
	
	/** Depth. */
	public final int depth;

	/** Sort order. */
	public final int sortOrder;

	/** Priority. */
	public final int priority;

	/** The title text. */
	public String title;

	/** The subtitle text. */
	public String subtitle;

	/** The summary text. */
	public String summary;

	/** The caption. */
	public String caption;

	/** The margins. */
	public Triple margins;

	/** The padding. */
	public Septet padding;

	/** The size. */
	public Pair2 size;

	/** The saved list position. */
	public Point origin;

	/**
	 * Constructs the content info.
	 *
	 * @param aColumnIndex column index
	 * @param aRowIndex row index
	 * @param aDepth depth
	 * @param aSortOrder sort order
	 * @param aPriority priority
	 */
	public ContentInfo(final int aColumnIndex, final int aRowIndex, final int aDepth, final int aSortOrder, final int aPriority) {
		// Only these five ints are final; the label, margin, padding, size and origin fields stay
		// null until set.
		this.columnIndex = aColumnIndex;
		this.rowIndex = aRowIndex;
		this.depth = aDepth;
		this.sortOrder = aSortOrder;
		this.priority = aPriority;
	}

	/** Default constructor, all values are set to zero. */
	public ContentInfo() {
		this.columnIndex = 0;
		this.rowIndex = 0;
		this.depth = 0;
		this.sortOrder = 0;
		this.priority = 0;
	}

	/** Sets the size. */
	public void setSize(final int width, final int height) {
		// Each setter builds a new holder instead of changing the old one, so a reference read
		// earlier keeps the old values.
		this.size = new Pair2(width, height);
	}

	/** Sets the margins. */
	public void setMargins(final int left, final int top, final int right) {
		this.margins = new Triple(left, top, right);
	}

	/** Sets the padding. */
	public void setPadding(final int left, final int top, final int right, final int bottom, final int innerLeft, final int innerTop, final int innerRight) {
		// Argument order matches the Septet constructor: outer left, top, right, bottom, then
		// inner left, top, right.
		this.padding = new Septet(left, top, right, bottom, innerLeft, innerTop, innerRight);
	}

	/** Sets the labels. */
	public void setLabels(final String title, final String subtitle, final String summary, final String caption) {
		// Any of these may be null; DeviceBrowseController shows title as the name of local items,
		// subtitle as its title, summary as the empty text and caption as the error text.
		this.title = title;
		this.subtitle = subtitle;
		this.summary = summary;
		this.caption = caption;
	}
}
