package com.pv.utils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Adapter class that provides iterator functionality for an Enumeration.
 */
public class EnumerationIterator<E> implements Iterable<E>, Enumeration<E>,
    Iterator<E> {

  /** Generator method for EnumerationIterator of type E. */
  @SuppressWarnings("unchecked")
  public static <E> EnumerationIterator<E> of(
      Enumeration<?> enumeration) {
    // The element type is not checked here. A wrong type fails only where an element is used.
    return new EnumerationIterator<E>((Enumeration<E>) enumeration);
  }

  private final Iterator<E> iteratorSource;
  private final Enumeration<E> enumeration;
  private final boolean removable;

  /** Constructs an iterator over the given enumeration. */
  public EnumerationIterator(Enumeration<E> enumeration) {
    // This is the only constructor, so iteratorSource is always null and removable always false.
    // Only the enumeration branch ever runs.
    iteratorSource = null;
    this.enumeration = enumeration;
    removable = false;
  }

  /**
   * This returns itself, so it can be iterated only once.
   */
  public Iterator<E> iterator() {return this;}

  public boolean hasMoreElements() {
      return hasNext();
  }

  public E nextElement() {
      return next();
  }

  public boolean hasNext() {
      if (iteratorSource != null) {
          return iteratorSource.hasNext();
      } else if (enumeration != null) {
          return enumeration.hasMoreElements();
      } else {
          return false;
      }
  }

  public E next() {
      if (iteratorSource != null) {
          return iteratorSource.next();
      } else if (enumeration != null) {
          return enumeration.nextElement();
      } else {
          throw new NoSuchElementException();
      }
  }

  /**
   * Removes the last element returned by this enumeration.
   *
   * <p>
   * Use of this method is not supported if this enumeration is an
   * {@code Enumeration}.
   * </p>
   *
   * @throws UnsupportedOperationException if this enumeration is an
   *     {@code Enumeration} (regardless of whether the enumeration supports
   *     the operation).
   * @throws IllegalStateException if this enumeration is {@code removable}.
   */
  public void remove() {
      if (iteratorSource != null) {
          iteratorSource.remove();
      } else if (removable) {
          throw new IllegalStateException();
      } else {
          // This is the only outcome here, because iteratorSource is null and removable is false.
          throw new UnsupportedOperationException();
      }
  }
}
