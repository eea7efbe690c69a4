/*
 * Keeps a process-wide registry of renderer queues, at most one per renderer id when they are
 * created through createQueue. Callers call initialize with a Context first, because createQueue
 * returns null until a context is set. The manager tracks which queue is current, and remembers
 * that queue's renderer id in currentInfo. This lets getCurrentQueue rebuild or find the queue
 * again after it has been cleared. The release methods stop, destroy and unregister queues, and
 * close tears everything down.
 */
package com.pv.renderers;

import android.content.Context;

import com.pv.twonkybeam.RendererInfo;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.dmr.impl.LocalPlayerModule;

import java.util.ArrayList;
import java.util.Observable;

public class RendererQueueManager extends Observable
{
	private static final String TAG = RendererQueueManager.class.getSimpleName();
	private final ArrayList<ITWBBRendererQueue> queues = new ArrayList<>();
	private ITWBBRendererQueue localQueue;
	private String rendererKey;
	private Renderer rendererInterface;
	private LocalPlayerModule playerModule;
	private Context context;
	private ITWBBRendererQueue currentQueue;
	private final RendererInfo localInfo = new RendererInfo();
	/**
	 * Not reset when the current queue is set to null, so the last renderer id survives to drive
	 * the fallback in getCurrentQueue.
	 */
	private final RendererInfo currentInfo = new RendererInfo();


	/**
	 * Holder-class idiom: the JVM creates INSTANCE on the first getInstance call, and class
	 * initialization makes that creation happen only once across threads.
	 */
	private static class InstanceHolder
	{
		private static final RendererQueueManager INSTANCE = new RendererQueueManager();
	}

	public static RendererQueueManager getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	public void initialize(Context context)
	{
		this.context = context;

		// Empties the list without calling destroy on the queues it held, and resets the local
		// renderer key to "localRenderer".
		queues.clear();
		rendererInterface = null;
		rendererKey = "localRenderer";
	}

	public void close()
	{
		Logger.debug(TAG, "close");

		deleteObservers();

		if (queues != null)
		{
			// Walks from the end so that removing index i does not shift the entries still to be
			// visited.
			for (int i = queues.size() - 1; i >= 0; i--)
			{
				ITWBBRendererQueue queue = queues.remove(i);
				queue.destroy();
			}
		}

		rendererInterface = null;
		rendererKey = null;
		currentQueue = null;
	}

	/**
	 * Looks for an existing queue whose getRendererId equals rendererInfo.getBookmark() and
	 * returns it if found. Otherwise it builds a TWBBRendererQueue, initializes it and appends it
	 * to the list. It returns null if rendererInfo is null or initialize(Context) has not run.
	 */
	public ITWBBRendererQueue createQueue(final RendererInfo rendererInfo)
	{
		Logger.debug(TAG, "createQueue, renderer info:" + rendererInfo);
		ITWBBRendererQueue queue = null;

		if (rendererInfo != null && context != null)
		{
			boolean isAdded = false;
			if (queues != null && !queues.isEmpty())
			{
				for (ITWBBRendererQueue iterator : queues)
				{
					if (iterator != null && iterator.getRendererId().equals(rendererInfo.getBookmark()))
					{
						queue = iterator;
						isAdded = true;
						break;
					}
				}
			}

			if (!isAdded)
			{
				queue = new TWBBRendererQueue(rendererInfo, context);
				queue.initialize();

				if (queue.isConnected())
				{
					queue.connect();
				}

				if (queues != null)
				{
					queues.add(queue);
				}
			}
		}

		return queue;
	}
 
	public void releaseQueue(ITWBBRendererQueue queue)
	{
		Logger.debug(TAG, "releaseQueue");
		
		if (queue != null)
		{
			// Stops the queue first, then clears it as current, then destroys it and drops it from
			// the list.
			queue.stopAsync();

			if (queue == currentQueue)
			{
				setCurrentQueue(null);
			}

			queue.destroy();
			removeQueue(queue);
		}
	}

	public void releaseQueueSync(ITWBBRendererQueue queue)
	{
		Logger.debug(TAG, "releaseQueueSync");
		
		if (queue != null)
		{
			queue.stopSync();

			if (queue == currentQueue)
			{
				setCurrentQueue(null);
			}

			queue.destroySync();
			removeQueue(queue);
		}
	}

	/**
	 * Releases the local queue first; releaseQueueSync ignores null. It then walks the list
	 * backwards. Every queue is released through releaseQueueSync, whatever the flag. When
	 * synchronously is true, queues with id "nullRenderer" are kept: with [A, nullRenderer] only A
	 * is released. When it is false, both are released.
	 */
	public void releaseAllQueues(final boolean synchronously)
	{
		Logger.debug(TAG, "releaseAllQueuesSync");

		ITWBBRendererQueue queue = getLocalRendererQueue();
		releaseQueueSync(queue);

		// Walk backwards, since releasing a queue removes it from the list
		for (int i = queues.size() - 1; i >= 0; i--)
		{
			queue = queues.get(i);

			if (queue != null && (!synchronously || !queue.getRendererId().contentEquals("nullRenderer")))
			{
				releaseQueueSync(queue);
			}
		}
	}

	public Renderer createRendererInterface(String rendererId)
	{
		Logger.debug(TAG, "createRendererInterface");
		// Any id other than "nullRenderer", including null, yields a DlnaRenderer.
		return ("nullRenderer".equals(rendererId)) ? new NullRenderer() : new DlnaRenderer(rendererId, null);
	}

	public void setCurrentQueue(ITWBBRendererQueue queue)
	{
		Logger.debug(TAG, "setCurrentQueue");
		currentQueue = queue;

		// Passing null clears only the reference; currentInfo keeps the previous renderer id.
		if (currentQueue != null)
		{
			currentInfo.setBookmark(currentQueue.getRendererId());
			currentInfo.setDeviceName(currentQueue.getCurrentUrl());
			Logger.verbose(TAG, "setCurrentQueue() rendererId " + currentInfo.getBookmark() + ", rendererName " + currentInfo.getDeviceName());
		}
	}
	
	/**
	 * When no queue is current, it first checks the remembered bookmark. If the bookmark equals
	 * rendererKey, it uses the local queue. If the bookmark is another non-null id, it calls
	 * createQueue, which returns the registered queue with that id or builds a new one, and makes
	 * the result current. With no bookmark, it returns null.
	 */
	public ITWBBRendererQueue getCurrentQueue()
	{
		Logger.verbose(TAG, "getCurrentQueue");
		ITWBBRendererQueue queue = currentQueue;
		
		if (currentQueue == null)
		{
			if (rendererKey != null && rendererKey.equals(currentInfo.getBookmark()))
			{
				queue = getLocalRendererQueue();
				currentQueue = queue;
			}
			else if (currentInfo.getBookmark() != null)
			{
				queue = createQueue(currentInfo);
				currentQueue = queue;
			}
		}
		
		return queue;
	}

	public ITWBBRendererQueue getLocalRendererQueue()
	{
		Logger.verbose(TAG, "getLocalRendererQueue");
		
		return localQueue;
	}

	/**
	 * Matches on renderer id, not on identity, and removes only the first match. A queue that is
	 * not in the list leaves the list unchanged.
	 */
	private void removeQueue(ITWBBRendererQueue queue)
	{
		Logger.debug(TAG, "removeQueue");
		
		for (int i = 0; i < queues.size(); i++)
		{
			ITWBBRendererQueue loopQueue = queues.get(i);

			if (loopQueue != null && loopQueue.getRendererId().equals(queue.getRendererId()))
			{
				queues.remove(i);
				break;
			}
		}
	}

	/**
	 * Changes the key that getCurrentQueue compares the remembered bookmark against to choose the
	 * local queue.
	 */
	public void setLocalRendererId(String rendererId)
	{
		rendererKey = rendererId;
	}

	public void setPlayerModule(LocalPlayerModule playerModule)
	{
		this.playerModule = playerModule;
	}
}
