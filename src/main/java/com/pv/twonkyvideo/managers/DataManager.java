/*
 * Singleton hub that registers observable sources, listens to them and re-broadcasts finished
 * query results to its own observers. reset must run before addSource or closeAll, because the
 * maps stay null until it creates them. Two static caches hold their values through soft
 * references.
 */
package com.pv.twonkyvideo.managers;

import android.os.Message;

import com.pv.twonkybeam.log.Logger;
import com.pv.twonkyvideo.observers.ObservableSource;
import com.pv.twonkyvideo.observers.ResultObserver;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

public class DataManager extends Observable implements ResultObserver
{
	private static final String logTag = DataManager. class.getSimpleName();

	private static int counter = 0;

	// Local Singleton data //
	private Map<Integer, ObservableSource> sources;
	private Map<Integer, QueryState> queries;
	private Map<Integer, String> names;
	private ArrayList<String> ids;

	/**
	 * The caches are static and are never touched by reset or closeAll, so they keep their entries
	 * across both.
	 */
	private static final Cache queryCache = new Cache();
	private static final Cache resultCache = new Cache();

	private DataManager() {}

	private static class SingletonHolder
	{
		public static final DataManager INSTANCE = new DataManager();
	}

	// Map holding its values through soft references
	static class Cache extends LinkedHashMap<Integer, Object>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Each put wraps the value in a SoftReference, so the garbage collector may clear it at
		 * any time.
		 */
		@Override
		public Object put(Integer key, Object value)
		{
			return putReference(key, value);
		}

		/**
		 * LinkedHashMap calls this after every insert. The eldest entry is removed only if its
		 * referent is already cleared, so there is no fixed size cap.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest)
		{
			Object value = eldest.getValue();
			if (value instanceof SoftReference)
			{
				SoftReference ref = (SoftReference) value;
				return (ref.get() == null);
			}
			return false;
		}

		/**
		 * Returns null both for a missing key and for a cleared referent, and leaves the stale
		 * entry in place.
		 */
		@Override
		public Object get(Object key)
		{
			Object value = super.get(key);
			if (value instanceof SoftReference)
			{
				SoftReference ref = (SoftReference) value;
				return (ref.get() == null ? null : ref.get());
			}
			else
			{
				return null;
			}
		}

		/**
		 * Unlike get, this removes a stale entry, so after its referent is cleared containsKey(5)
		 * returns false and drops key 5.
		 */
		@Override
		public boolean containsKey(Object key)
		{
			Object value = super.get(key);
			if (value instanceof SoftReference)
			{
				SoftReference ref = (SoftReference) value;
				if (ref.get() == null)
				{
					super.remove(key);
				}
				else
				{
					return true;
				}
			}
			return false;
		}

		public Object putReference(Integer key, Object reference)
		{
			return super.put(key, new SoftReference(reference));
		}

	}

	public static DataManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	public final void reset()
	{
		sources = new HashMap<Integer, ObservableSource>();
		queries = new HashMap<Integer, QueryState>();
		names = new HashMap<Integer, String>();
		ids = new ArrayList<String>();
	}
	
	public final void closeAll()
	{
		deleteObservers();

		// For each client remove themselves as an observer, close the source and clean up the entry	

		Object[] keys = sources.keySet().toArray();

		// Each source drops all of its observers, this manager included, before it is closed.
		for (int index = 0; index < keys.length; index++)
		{
			ObservableSource source = sources.get(keys[index]);

			if (source != null)
			{
				source.deleteObservers();
				source.close();
			}
		}
		// Every map ends up empty, so sources can be added again without calling reset.
		clearMaps();

	}
	
	private void clearMaps()
	{
		sources.clear();
		queries.clear();
		names.clear();
		ids.clear();
	}

	// Registers a source //
	public final void addSource(int id, ObservableSource source)
	{			
		sources.put(id, source);

		// Listen in when the source has changed or completed a request
		source.addObserver(this);
	}	

	// Called back when a source reports a finished request //
	public final void update(Observable obj, Object arg)
	{		
		if (arg != null)
		{
			Message message = (Message) arg;

			// A non-null arg must be a Message, or the cast throws. arg2 holds the query id, and a
			// Message whose id matches no query is not forwarded.
			Integer queryId = (Integer) message.arg2;
			QueryState state = getQuery(queryId);

			if (state != null)
			{
				state.finished = true;

				setChanged();
				Logger.debug(logTag, "Query Finished, Id: " + queryId);

				// Immediately releases to all observers // 
				notifyObservers(message);		                
			}
		}
	}
	
	private QueryState getQuery(int id)
	{
		QueryState state;

		synchronized (queries)
		{
			state = (QueryState) queries.get(id);
		}

		return state;
	}	

	private static class QueryState
	{
		public boolean finished;

		QueryState() { ; }

	}	

}
