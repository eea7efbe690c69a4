/*
 * A single shared set that never holds anything. add and remove report no change, size is 0 and
 * iteration yields nothing, so listeners registered with it are dropped.
 */
package com.pv.utils;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that stays empty: adding and removing are accepted and ignored.
 */
public class EmptyListenerSet<T> extends AbstractSet<T>
{
	private static final EmptyListenerSet<Object> INSTANCE = new EmptyListenerSet<Object>();

	@SuppressWarnings("unchecked")
	public static <T> Set<T> instance()
	{
		// One instance serves every element type. The unchecked cast cannot expose a wrongly typed
		// element, because none is ever stored.
		return (Set<T>) INSTANCE;
	}

	@Override
	public boolean add(T item)
	{
		// addAll, inherited from AbstractSet, calls add and so also adds nothing.
		return false;
	}

	@Override
	public boolean remove(Object item)
	{
		return false;
	}

	@Override
	public Iterator<T> iterator()
	{
		return Collections.<T>emptySet().iterator();
	}

	@Override
	public int size()
	{
		return 0;
	}
}
