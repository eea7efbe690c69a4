/*
 * Adapts one RendererQueue to the IRenderer API. Control and query methods forward to the queue,
 * and the queue's playback callbacks are translated into IRenderer enums and passed to weakly held
 * RendererListeners. RendererQueueMgrModule.getOrCreateRenderer builds one instance per server
 * bookmark and queue type, passing in its shared RendererRegistry and itself as owner. The owner's
 * image cache sets the artwork size at construction, and its usage statistics record each item
 * that starts playing. Every method that touches the queue, except getName, first calls
 * checkBookmarkSet.
 */
package com.pv.twonkysdk.rendererqueue.impl;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.rendererqueue.RendererQueue;
import com.pv.rendererqueue.RendererRegistry;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemConverter;
import com.pv.twonkysdk.list.impl.ListItemMetadata;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.utils.Logger;
import com.pv.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class RendererImpl implements RendererQueue.PlaybackListener, IRenderer
{
    // Playback state listeners
    protected LinkedList<WeakReference<RendererListener>> listeners = new LinkedList<WeakReference<RendererListener>>();

    // == Renderer ==
    private RendererQueue queue = null;
    private boolean initialized = false;
    /**
     * May be null; every use checks it before reading imageCache or usageStats.
     */
    private RendererQueueMgrModule owner;
    
    public RendererImpl(Enums.Bookmark serverId, Enums.QueueType queueType, RendererRegistry r, RendererQueueMgrModule owner)
    {
        // The queue is keyed by the bookmark's string form; getServer later turns the queue's
        // renderer id back into a bookmark for matching.
        queue = new RendererQueue(serverId.toString(), queueType);
        // Registers this object, so the queue's state, time, metadata, index and error callbacks
        // arrive in the on* methods below.
        queue.setListener(this);
        queue.setRegistry(r);
        
        this.owner = owner;
        // Without an owner or an image cache, the art size is left as the queue sets it.
        if(this.owner != null && this.owner.imageCache != null)
        {
        	queue.setArtSize(this.owner.imageCache.getSize(), this.owner.imageCache.getCapacity());
        }
    }
    
	public String getName()
	{
		return queue.getFriendlyName();
	}
	
	/**
	 * getOrCreateRenderer compares this with matches() to reuse an existing renderer for the same
	 * server and queue type.
	 */
	public Enums.Bookmark getServer()
	{
		checkBookmarkSet();
		
		return Enums.toBookmark(queue.getRendererId());
	}
    
	public Enums.QueueType getQueueType()
	{
		checkBookmarkSet();
		
		return queue.getQueueType();
	}
	
    public int getItemCount()
    {
    	checkBookmarkSet();
    	
        return queue.getItemCount();
    }
    
    public int getCurrentIndex()
    {
    	checkBookmarkSet();
    	
        return queue.getCurrentIndex();
    }
    
    public String getElapsedTime()
    {
    	checkBookmarkSet();
    	
        return queue.getPlayTime();
    }
    
    public String getTotalTime()
    {
    	checkBookmarkSet();
    	
        return queue.getTrackDuration();
    }
    
    /**
     * Bookmark of the item being played, as opposed to getServer; recoverPlayback checks whether
     * it begins with a server's bookmark string.
     */
    public Enums.Bookmark getCurrentServer()
    {
    	checkBookmarkSet();
    	
        return Enums.toBookmark(queue.getCurrentBookmark());
    }

	public boolean goToIndex(int index) 
	{
		checkBookmarkSet();
    	
		return queue.goToIndex(index);
	}
    
    /**
     * now selects playBookmarkNow over playBookmark. Any exception from the queue is logged and
     * returned as false, but a null bookmark is logged and thrown as NullPointerException.
     */
    public boolean playBookmark(Enums.Bookmark objectId, boolean now)
    {
    	checkBookmarkSet();
    	
    	boolean result;
    	
    	if(objectId == null) 
        {
    		Logger.error("RendererQueueModule", "bookmark cannot be null.");
    		
    		throw new NullPointerException();
        }
    	
    	try
    	{
			result = !now ? queue.playBookmark(objectId.toString()) : queue.playBookmarkNow(objectId.toString());
		}
    	catch(Exception e)
    	{
			result = false;
			Logger.error("RendererQueueModule", "Unable to play renderer");
		}
    	return result;
    }
    
    /**
     * now selects an immediate stop() over requestStop(), and exceptions from the queue yield
     * false; pausePlayingRenderers passes its pause flag here as now.
     */
    public boolean stopPlayback(boolean now)
    {
    	checkBookmarkSet();
    	
    	boolean result;
    	
    	try
    	{
			result = !now ? queue.requestStop() : queue.stop();
		}
    	catch(Exception e)
    	{
			result = false;
			Logger.error("RendererQueueModule", "Unable to stop renderer");
		}
    	return result;
    }
            
	public RendererPlayState getPlayState() 
	{
		checkBookmarkSet();
		
		RendererPlayState state;
		// A suspended queue always reads as RENDERER_STOPPED, whatever state it holds, so
		// pausePlayingRenderers and recoverPlayback skip suspended renderers.
		if(queue.isSuspended()) state = RendererPlayState.RENDERER_STOPPED;
		else state = mapPlayState(queue.getPlayState());
		
		return state;
	}
    
    /**
     * Returns null rather than throwing for an empty queue, an index outside 0..count-1 or an
     * entry without metadata; with three items, getItem(3) and getItem(-1) both give null.
     */
    public ListItem getItem(int index)
    {
    	checkBookmarkSet();
    	
        ListItem item = null;
        
        int count = getItemCount();
        if(count > 0 && index >= 0 && index < count)
        {
        	ImageCache2 metadata = queue.getQueueItems().get(index).getMetadata();
        	// A new ListItemMetadata wrapper is built around the queue entry's metadata on every
        	// call.
        	if(metadata != null) item = new ListItemMetadata(metadata);
        }
        
        return item;
    }

	/**
	 * The position is stored as a pending seek rather than applied at once; recoverPlayback sets
	 * it before calling playBookmark, so the restart resumes at that percentage.
	 */
	public void seekToPercent(int position)
	{
		checkBookmarkSet();
		
		queue.setPendingSeek(position);
	}

	public boolean addItem(ListItem item)
	{
		checkBookmarkSet();
    	
		// Items reach the queue as metadata entries; removeItem deletes the queued entry of the
		// item's bookmark.
		ImageCache2 metadata = ListItemConverter.toMetadataEntry(item, false); 
		
		return queue.addMetadata(metadata);
	}

	public boolean removeItem(ListItem item)
	{
		checkBookmarkSet();
    	
		// Items are matched by the string form of their bookmark, and a negative index means no
		// entry matched.
		int index = queue.indexOf(item.getBookmark().toString());
		
		// The short-circuit keeps deleteItem from being called with a negative index, so a missing
		// item simply returns false.
		return index >= 0 && queue.deleteItem(index);
	}

	/**
	 * Translates the queue error with mapError and passes it to every live listener.
	 */
	@Override
	public void onError(RendererQueue.RendererQueueError e) 
	{
		RendererQueueError error = mapError(e);
		
		// Each fan-out holds the listeners lock while calling back. It uses an explicit Iterator
		// so that listeners already garbage collected are pruned with iter.remove() in the same
		// pass.
		synchronized(listeners)
        {
            RendererListener listener;
            Iterator<WeakReference<RendererListener>> iter = listeners.iterator();
            while(iter.hasNext())
            {
                listener = iter.next().get();
                
                if(listener != null) listener.onError(error);
                else iter.remove();
            }
        }	
	}

	@Override
	public void onMetadataChanged(ImageCache2 metadata) 
	{
		synchronized(listeners)
        {
            RendererListener listener;
            Iterator<WeakReference<RendererListener>> iter = listeners.iterator();
            while(iter.hasNext())
            {
                listener = iter.next().get();
                
                // Each listener gets its own ListItemMetadata wrapper around the same metadata
                // entry.
                if(listener != null) listener.onItemUpdated(new ListItemMetadata(metadata));
                else iter.remove();
            }
        }
		
	}

	@Override
	public void onTimeChanged(String elapsedTime, String totalTime) 
	{
        
		// Both times are parsed to seconds before the ratio is taken; with 45 elapsed and 180
		// total seconds, listeners get 25.0.
		int elapsedTimeSec = TimeUtils.parseDuration(elapsedTime);
		int totalTimeSec = TimeUtils.parseDuration(totalTime);
        // A non-positive total would divide by zero or be meaningless, and a negative elapsed
        // value is no position, so both cases report 0.0 while the formatted strings still pass
        // through.
        float percentage = totalTimeSec > 0 && elapsedTimeSec >= 0 ? 100.0f * ((float)elapsedTimeSec / (float)totalTimeSec) : 0.0f;
        
        synchronized(listeners)
        {
            RendererListener listener;
            Iterator<WeakReference<RendererListener>> iter = listeners.iterator();
            while(iter.hasNext())
            {
                listener = iter.next().get();
                
                if(listener != null) listener.onPositionChanged(elapsedTime, totalTime, percentage);
                else iter.remove();
            }
        }
		
	}

	@Override
	public void onStateChanged(int index, RendererQueue.RendererPlayState state) 
	{
		// Queue states are translated before any listener sees them; unmatched states become
		// RENDERER_STOPPED.
		RendererPlayState playState = mapPlayState(state);
		
		synchronized(listeners)
        {
            RendererListener listener;
            Iterator<WeakReference<RendererListener>> iter = listeners.iterator();
            while(iter.hasNext())
            {
                listener = iter.next().get();
                
                if(listener != null) listener.onPlayStateChanged(index, playState);
                else iter.remove();
            }
        }
	}

	/**
	 * Listeners hear of the new index before the item is looked up, so an out-of-range index still
	 * reaches them while getItem returns null and no statistics are recorded.
	 */
	@Override
	public void onPlayIndexChanged(int index) 
	{
		synchronized(listeners)
        {
            RendererListener listener;
            Iterator<WeakReference<RendererListener>> iter = listeners.iterator();
            while(iter.hasNext())
            {
                listener = iter.next().get();
                
                if(listener != null) listener.onItemPlayed(index);
                else iter.remove();
            }
        }

		// Looked up by index in the current queue; statistics are tracked once, only when an item
		// is found.
		ListItem item = getItem(index);

		// Record the played item in the usage statistics
		if (owner != null && owner.usageStats != null && item != null)
		{
			owner.usageStats.trackPlayed(item);
		}
	}
	
	

	@Override
	public void onVolumeChanged(int volume)
	{
		// RendererListener has no volume event.
	}

	/**
	 * Relays a removed index to listeners with the same prune-as-you-go loop as the callbacks
	 * above.
	 */
	public void onItemRemoved(int index) 
	{		
		synchronized(listeners)
        {
            RendererListener listener;
            Iterator<WeakReference<RendererListener>> iter = listeners.iterator();
            while(iter.hasNext())
            {
                listener = iter.next().get();
                
                if(listener != null) listener.onItemRemoved(index);
                else iter.remove();
            }
        }
	}

	/**
	 * Guards each queue call: a null queue is logged and raised as IllegalStateException instead
	 * of failing later with a NullPointerException.
	 */
	private void checkBookmarkSet()
	{
		if(queue == null) {
			Logger.error("RendererQueueModule", "Renderer Bookmark not set");
		
			throw new IllegalStateException("Renderer Bookmark not set");
		}
	}
	
	/**
     * Maps a queue play state to the renderer play state
     */
    private RendererPlayState mapPlayState(RendererQueue.RendererPlayState state)
    {
    	// Starting value; every path through the switch overwrites it.
    	RendererPlayState s = RendererPlayState.RENDERER_STOPPED;
    	
    	// Constants are matched by identical name, and the default branch maps anything else to
    	// RENDERER_STOPPED; a null state makes the switch throw NullPointerException.
    	switch(state)
    	{
    		case RENDER_QUEUE_CLEARED: s = RendererPlayState.RENDER_QUEUE_CLEARED; break;
    		case RENDER_QUEUE_ITEM_ADDED: s = RendererPlayState.RENDER_QUEUE_ITEM_ADDED; break;
    		case RENDER_QUEUE_ITEM_MOVED: s = RendererPlayState.RENDER_QUEUE_ITEM_MOVED; break;
    		case RENDER_QUEUE_ITEM_REMOVED: s = RendererPlayState.RENDER_QUEUE_ITEM_REMOVED; break;
    		case RENDER_QUEUE_SHUFFLED: s = RendererPlayState.RENDER_QUEUE_SHUFFLED; break;
    		case RENDERER_DETECTED: s = RendererPlayState.RENDERER_DETECTED; break;
    		case RENDERER_LOST: s = RendererPlayState.RENDERER_LOST; break;
    		case RENDERER_STOPPED: s = RendererPlayState.RENDERER_STOPPED; break;
    		case RENDERER_PLAYING: s = RendererPlayState.RENDERER_PLAYING; break;
    		case RENDERER_TRANSITIONING: s = RendererPlayState.RENDERER_TRANSITIONING; break;
    		case RENDERER_PAUSED_PLAYBACK: s = RendererPlayState.RENDERER_PAUSED_PLAYBACK; break;
    		case RENDERER_PAUSED_RECORDING: s = RendererPlayState.RENDERER_PAUSED_RECORDING; break;
    		case RENDERER_RECORDING: s = RendererPlayState.RENDERER_RECORDING; break;
    		case RENDERER_NO_MEDIA_PRESENT: s = RendererPlayState.RENDERER_NO_MEDIA_PRESENT; break;
    		default: s = RendererPlayState.RENDERER_STOPPED; break;
    	}
    	
    	return s;
    }
    
    private RendererQueueError mapError(RendererQueue.RendererQueueError e)
    {
    	// The default branch sends any constant without a same-named counterpart to ERROR_UNKNOWN.
    	RendererQueueError error = RendererQueueError.ERROR_UNKNOWN;
    	
    	switch(e)
    	{
    		case ERROR_STOP_FAILED: error = RendererQueueError.ERROR_STOP_FAILED; break;
    		case ERROR_PLAY_FAILED: error = RendererQueueError.ERROR_PLAY_FAILED; break;
    		case ERROR_PAUSE_FAILED: error = RendererQueueError.ERROR_PAUSE_FAILED; break;
    		case ERROR_ADD_FAILED: error = RendererQueueError.ERROR_ADD_FAILED; break;
    		case ERROR_GO_INDEX_FAILED: error = RendererQueueError.ERROR_GO_INDEX_FAILED; break;
    		case ERROR_RENDERER_LOST: error = RendererQueueError.ERROR_RENDERER_LOST; break;
    		case ERROR_UNKNOWN: error = RendererQueueError.ERROR_UNKNOWN; break;
    		case ERROR_FORMAT_NOT_SUPPORTED: error = RendererQueueError.ERROR_FORMAT_NOT_SUPPORTED; break;
    		default: error = RendererQueueError.ERROR_UNKNOWN; break;
    	}
    	
    	return error;
    }
}
