package com.pv.twonkysdk.rendererqueue.impl;

import com.pv.rendererqueue.RendererRegistry;
import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.dmr.LocalPlayer;
import com.pv.twonkysdk.dmr.impl.LocalPlayerModule;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.persistence.Favorites;
import com.pv.twonkysdk.persistence.ImageCache;
import com.pv.twonkysdk.persistence.UsageStatistics;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.twonkysdk.rendererqueue.RendererQueueMgr;
import com.pv.twonkysdk.startup.Startup;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.utils.Logger;
import com.pv.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Service provider for media queue
 */
public class RendererQueueMgrModule extends ServiceBase implements RendererQueueMgr, 
																   LocalPlayerModule.ItemObserver
{
    
    /**
     * Optional dependency; every use in this module checks it for null.
     */
    @ServiceField(sessionDataRequired=false) public LocalPlayer localPlayer;
    @ServiceField public Favorites favorites;
    @ServiceField public ImageCache imageCache;
    @ServiceField public UsageStatistics usageStats;
    @ServiceField public Startup startup;
    @ServiceField public TaskManager taskMgr;
  
    // Holds the renderer instances
    protected LinkedList<WeakReference<RendererImpl>> renderers = new LinkedList<WeakReference<RendererImpl>>();
    
    // Renderer registry shared by all renderer instances
    private RendererRegistry registry = new RendererRegistry();
    
    public RendererQueueMgrModule(ServiceProvider serviceProvider) 
    {
        super(serviceProvider);

    }
    
    @Override
    protected void doStart()
    {
    	try
    	{
    		// The cast fails unless the player is a LocalPlayerModule; any throwable here is
    		// reported and notifyStarted is skipped.
    		LocalPlayerModule localPlayerModule = (LocalPlayerModule) localPlayer;
    		if(localPlayerModule != null) localPlayerModule.resolveNavigation(this);
    		
    		notifyStarted();
    	}
    	catch(Throwable e)
    	{
    		reportError(e);
    	}
    }
    
    @Override
    protected void doStop()
    {
    	// Passing true makes each playing renderer stop immediately instead of requesting a stop.
    	pausePlayingRenderers(true);
    	
        notifyStopped();
    }
    
    /**
     * Returns a renderer instance matching the given bookmark and queue type
     * @param bookmark the bookmark of the server hosting the renderer queue
     * @param type the queue type
     * @return IRenderer the renderer instance matching these params
     */
    public IRenderer getOrCreateRenderer(Enums.Bookmark bookmark, Enums.QueueType type)
    {
    	// Returns null for a null bookmark; otherwise an existing renderer with the same server
    	// and queue type, or a new one.
    	RendererImpl renderer = null;
    	
        if(bookmark != null)
        {
        	try
        	{
	            Iterator<WeakReference<RendererImpl>> iter = renderers.iterator();
	            while(iter.hasNext())
	            {
	                renderer = iter.next().get();
	                
	                if(renderer == null) { iter.remove(); continue; }
	                if(renderer.getServer().matches(bookmark) && 
	                	renderer.getQueueType() == type) break;
	                else renderer = null;
	            }
        	}
        	catch(Exception e)
        	{
        		Logger.error("RendererQueueMgr", "Could not add renderer.");
        		// A failure during the search counts as not found, so a fresh renderer is created
        		// and added below.
        		renderer = null;
        	}
	            
            if(renderer == null)
            {
                renderer = new RendererImpl(bookmark, type, registry, this);
                // The list keeps only a weak reference, so it does not by itself keep the renderer
                // alive.
                renderers.add(new WeakReference<RendererImpl>(renderer));
            }
        }
        
        return renderer;
    }
    
  
    /**
     * Stops playback on each renderer which is currently playing
     * @param pause passed on to stopPlayback of each playing renderer
     * @return boolean true if all playing renderers were handled without error
     */
    public boolean pausePlayingRenderers(boolean pause)
    {
        boolean success = false;
        
        // The first exception ends the loop, leaves later renderers untouched and makes the result
        // false.
        try
        {
	        RendererImpl renderer;
	        Iterator<WeakReference<RendererImpl>> iter = renderers.iterator();
	        while(iter.hasNext())
	        {
	            renderer = iter.next().get();
	            
	            // Only renderers reporting RENDERER_PLAYING are stopped; a suspended queue reports
	            // RENDERER_STOPPED and is skipped.
	            if(renderer != null && renderer.getPlayState() == IRenderer.RendererPlayState.RENDERER_PLAYING) renderer.stopPlayback(pause);
	        }
	        
	        success = true;
        }
        catch(Exception e) { success = false; }
        
        return success;
    }

    /**
     * Restarts playback on playing renderers whose current item comes from the given server
     * @param bookmark the server bookmark
     */
    public void recoverPlayback(Enums.Bookmark bookmark)
    {
    	Logger.info("RendererQueueMgr", "Recover playback for server " + bookmark + ".");
        if(bookmark != null)
        {
        	RendererImpl renderer;
            Iterator<WeakReference<RendererImpl>> iter = renderers.iterator();
            while(iter.hasNext())
            {
                renderer = iter.next().get();
                
                if(renderer != null && renderer.getPlayState() == IRenderer.RendererPlayState.RENDERER_PLAYING)
                {
					final RendererImpl finRenderer = renderer; // final copy for use in the thread
					Enums.Bookmark currentBookmark = renderer.getCurrentServer();
	                // Matches when the current item's bookmark string begins with the given
	                // server's bookmark string.
	                if(currentBookmark != null && currentBookmark.toString().startsWith(bookmark.toString()))
	                {
						// Only a renderer whose item belongs to the given server re-enters its current index.
						renderer.goToIndex(renderer.getCurrentIndex());
						
	                	final Enums.Bookmark finBookmark = currentBookmark; // final copy for use in the thread
	                	// Runs on its own thread so the seek calculation and restart do not block
	                	// the caller; one thread per matching renderer.
	                	new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								int currentPlaytime = TimeUtils.parseDuration(finRenderer.getElapsedTime());
								int totalPlaytime = TimeUtils.parseDuration(finRenderer.getTotalTime());
								int seekPos = 0;
								
								if (totalPlaytime > 0 && currentPlaytime >= 0)
								{
									// Whole percent of the track, truncated: 95 s elapsed of 300 s
									// gives 31. Stays 0 when the duration is not positive.
									seekPos = (int) (100 * ((float)currentPlaytime / (float)totalPlaytime));
								}
								
								Logger.warn("RendererQueueMgr", "Recovering playback of item " + finBookmark + " on renderer " + finRenderer.getName() +
										" at position " + currentPlaytime + ".");
								
								// set the seek position as pending seek before restarting playback
								if (seekPos > 0)
								{
									// A position below 1% sets no pending seek.
									Logger.warn("RendererQueueMgr", "Setting auto play seek to " + seekPos + ".");
									finRenderer.seekToPercent(seekPos);
								}
								
								// true selects playBookmarkNow on the queue.
								boolean result = finRenderer.playBookmark(finBookmark, true);
								Logger.warn("RendererQueueMgr", "Restarted playback, result=" + result + ".");
							}
						}).start();
                    }
                }
            }
        }
    }

	@Override
	public void onItemFound(ListItem item) 
	{
		// Get or create the renderer for the item and add the item to its queue
    	if(localPlayer != null)
    	{
	    	// Renderer and queue type both come from the item's object type; a null renderer
	    	// bookmark yields no renderer, and the item is dropped.
	    	RendererImpl renderer = (RendererImpl)getOrCreateRenderer(localPlayer.rendererFor(item.getObjectType()), Enums.QueueType.fromObjectType(item.getObjectType()));
	    	if(renderer != null) renderer.addItem(item);
    	}		
	}

	@Override
	public void onItemChanged(ListItem item) 
	{
    	// Get or create the renderer for the item and remove the item from its queue
    	if(localPlayer != null)
    	{
	    	// Same lookup as onItemFound, so a renderer may be created just to have the item
	    	// removed from it.
	    	RendererImpl renderer = (RendererImpl)getOrCreateRenderer(localPlayer.rendererFor(item.getObjectType()), Enums.QueueType.fromObjectType(item.getObjectType()));
	    	if(renderer != null) renderer.removeItem(item);
    	}		
	}
}
