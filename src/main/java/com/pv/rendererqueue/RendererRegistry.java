/*
 * Broadcasts RendererRegistryEvent objects to a list of weakly referenced listeners. Each event
 * carries a name, a queue type, a callback type and an int value. Adding, removing and notifying
 * all lock the list itself. Notifying walks a copy and calls each live listener on the calling
 * thread while the lock is held.
 */
package com.pv.rendererqueue;

import com.pv.twonkysdk.Enums;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class RendererRegistry
{
    public enum RendererRegistryCallbackType
    {
        ePlayActivity,
    }

    public static class RendererRegistryEvent
    {
        public String name;
        public Enums.QueueType queueType;
        public RendererRegistryCallbackType callbackType;
        public int value;
        public RendererRegistryEvent(String name, Enums.QueueType queueType, RendererRegistryCallbackType callbackType, int value)
        {
            this.name = name;
            this.queueType = queueType;
            this.callbackType = callbackType;
            this.value = value;
        }
    }

    public interface RendererRegistryListener
    {
        void onEvent(RendererRegistryEvent event);
    }

    /**
     * Weak references, so registration alone does not keep a listener alive; collected entries are
     * pruned on later calls.
     */
    protected LinkedList<WeakReference<RendererRegistryListener>> listeners;

    public RendererRegistry()
    {
        listeners = new LinkedList<WeakReference<RendererRegistryListener>>();
    }

    // add a listener
    public boolean addListener(RendererRegistryListener listener)
    {
        // Remove listener if added earlier
        this.removeListener(listener);

        // After the removal above, a listener registered twice appears once.
        synchronized(listeners)
        {
            // Add to the list
            listeners.add(new WeakReference<RendererRegistryListener>(listener));
        }
        return true;
    }

    // remove a listener
    public boolean removeListener(RendererRegistryListener listener)
    {
        synchronized(listeners)
        {
            // Remove from the list
            Iterator<WeakReference<RendererRegistryListener>> iterator = this.listeners.iterator();
            while (iterator.hasNext())
            {
                WeakReference<RendererRegistryListener> reference = iterator.next();

                // Is this one we want to remove, or it has been garbage collected?
                if (listener == reference.get() || reference.get() == null)
                {
                    // Remove it
                    iterator.remove();
                }
            }
        }
        return true;
    }

    /**
     * Listeners run on the caller's thread in list order, with the list lock held.
     */
    public void notifyListeners(RendererRegistryEvent event)
    {
        synchronized(listeners)
        {
            // Notify listeners
            Iterator<WeakReference<RendererRegistryListener>> iterator = new LinkedList<WeakReference<RendererRegistryListener>>(this.listeners).iterator();
            while (iterator.hasNext())
            {
                WeakReference<RendererRegistryListener> reference = iterator.next();

                RendererRegistryListener refListener = reference.get();

                // It has been garbage collected?
                if (refListener == null)
                {
                    // Remove it
                    listeners.remove(reference);
                }
                else
                {
                    refListener.onEvent(event);
                }
            }
        }
    }


}
