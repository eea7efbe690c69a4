/*
 * A Fetcher over a range of indexes: fetch() hands its Span to fetchSpan() and stores the returned
 * count as the span's value. A Span is a start and a length with an inclusive end. No code here
 * assigns count, so getCount() returns 0.
 */
package com.pv.metadata.fetcher;

public abstract class IndexedFetcher extends Fetcher {

	private Span span;
	private int count = 0;
	
	public IndexedFetcher(Span span) {
		this.span = span;
	}
	
	@Override
	public void fetch() {
		int added = fetchSpan(span);
		span.setValue(added);
	}
	
	public final Span getSpan() {
		return span;
	}
	
	public int getCount() {
		return count;
	}
	
	// Fetches the given span; the result is stored as the span's value.
	public abstract int fetchSpan(Span span);
	
	public static class Span {
		private int start = -1;
		private int length = 0;
		private int value = 0;
		
		public Span() {
			
		}
		
		public Span(int from, int len) {
			start = from;
			length = len;
		}
		
		/**
		 * A negative start counts as invalid, as does the default span (-1, 0).
		 */
		public boolean isValid() {
			return (start >= 0 && length > 0);
		}
		
		public void set(int from, int len) {
			start = from;
			length = len;
		}
		
		public int getStart() {
			return start;
		}
		
		/**
		 * Inclusive: start 10 with length 5 gives 14, and a length of 0 gives start - 1.
		 */
		public int getEnd() {
			return start + length - 1;
		}
		
		public int getValue() {
			return value;
		}
		
		public void setValue(int val) {
			value = val;
		}
		
		public boolean contains(int index) {
			return start <= index  && start + length > index;
		}
		
		/**
		 * The margin widens both ends; span 10..14 with margin 2 accepts 8 through 16.
		 */
		public boolean containsWithMargin(int index, int margin) {
			return start - margin <= index  && start + length + margin > index;
		}
		
		/**
		 * Compares inclusive ends widened by the margin; 10..14 and 16..20 overlap with margin 2
		 * (16 <= 16) but not with margin 1.
		 */
		public boolean overlaps(Span other, int margin) {
			return other.getStart() <= getEnd() + margin && other.getEnd() >= getStart() - margin; 
		}
		
		public int getLength() {
			return length;
		}
	}
}
