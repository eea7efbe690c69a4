package com.pv.nmcwrapper.context;

import com.pv.metadata.bitmap.BitmapData;
import com.pv.metadata.bitmap.BitmapVersion;
import com.pv.metadata.bitmap.ImageCache2;
import com.pv.nmc.tm_device_icon_j;
import com.pv.nmc.tm_nmc_metadataListenerInterface;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.NmcManager;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Instrumentation;
import com.pv.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * This base class abstracts the NMC "contexts".  Different implementations
 * lead the user to different goals as appropriate.
 */
public abstract class NmcContext
{
    //--------------------------------------------------------------------------
    //                                FIELDS
    //--------------------------------------------------------------------------
    /** NMC handle. */
	private int handle = 0;
	
	/** Active flag. */
	private boolean active = true;
	
	/** Context's listeners. */
	protected LinkedList<WeakReference<ContextListener>> listeners = new LinkedList<WeakReference<ContextListener>>();
	
    /** The required metadata keys for each Navigation item type. */ 
    private static Collection<String> defaultKeys;
    /**
     * Static and shared by every context. addRemoteKey and addContainerKey append to these lists
     * at runtime, and getRequiredMetadata picks one of them by getType().
     */
    private static Collection<String> remoteKeys;
    private static Collection<String> containerKeys;
    
    /** Keys which relate to the state of the context. */
    protected String resetBookmark;
    /**
     * -1 means no level is known yet. reset() skips its level comparison while the saved level is
     * negative.
     */
    protected int level = -1;
    
    /** Lifecycle tracking. */
	private long createdAt;
	/**
	 * Stack captured at construction. It is logged when a context outlives an NMC shutdown, to
	 * show who created it.
	 */
	private Throwable creationTrace;
	
	/** Error values that may occur from time to time and are safe to ignore. */
	protected static int ignoredError;
	
	//--------------------------------------------------------------------------
	//                            STATIC SECTION
	//--------------------------------------------------------------------------
    /** Append our list of required keys with the keys they want. */
    static
    {
        //Default metadata keys
        String[] dflt = new String[] {
                "nmc:bookmark",
                "nmc:hashCode",
                "nmc:icon",
                "ExtraInfo",
                "UDN",
        };
        //Remote device metadata keys
        String[] remote = new String[] {
                "isRemoteDevice",
        };
        //Container metadata keys
        String[] container = new String[] {
                "nmc:isDirectory",
                "nmc:parentDevice",
        };
        
        defaultKeys = new LinkedList<String>(Arrays.asList(dflt));
        remoteKeys = new LinkedList<String>(Arrays.asList(remote));
        containerKeys = new LinkedList<String>(Arrays.asList(container));
        
        // deleteContext implementations treat this status the same as 0 and do not throw.
        ignoredError = 11;  // Return code to ignore
    }

	//--------------------------------------------------------------------------
	//                              CONSTRUCTORS
	//--------------------------------------------------------------------------
    /**
     * Contexts are created on creation.
     * @throws NMCException If the context cannot be created.
     */
    protected NmcContext() throws NMCException
    {
        // createContext runs from this constructor, before subclass field initializers.
        // Implementations must not depend on their own instance fields. handle stays 0 until this
        // assignment completes.
        this.handle = createContext();
        this.createdAt = System.currentTimeMillis();
        this.creationTrace = new Throwable();
    }

    //--------------------------------------------------------------------------
	//                              OVERRIDDEN METHODS
    //--------------------------------------------------------------------------
	
	@Override
	protected void finalize() throws Throwable
	{
	    super.finalize();
	    // After an explicit close() the handle is 0 and active is false, so finalization does
	    // nothing for a closed context.
	    if(isValid()) { close(); }
	}
	
	//--------------------------------------------------------------------------
	//                                METHODS
	//--------------------------------------------------------------------------
	/**
	 * Closes an NME context.  If the context was created after NME has been 
	 * stopped, no real closing of the context is done since it's not valid.
	 * Contexts are re-created when NME is restarted.
	 */
	public void close() throws NMCException
	{
        // A context created before the last NMC destroy time belongs to a native instance that is
        // already gone. Only the log is written and deleteContext is skipped.
        if(createdAt < NmcManager.getDestroyTime())
        {
            Logger.info("NMCContext", "Closing context after NMC shut down - created by:", creationTrace);
        }
        else { deleteContext(); }
	    
		// This runs only if deleteContext did not throw. After it, isValid() is false and
		// getHandle() throws.
		clearListeners();
		active = false;
		handle = 0;
	}
	
	/**
	 * Resets the current level.
	 */
	public void reset() throws NMCException
	{
	    //Move to our previously found bookmark.
	    if(resetBookmark != null)
	    {
	        // Captured first because goToBookmark may overwrite resetBookmark and level through
	        // setResetState.
	        int originalLevel = level;
	        String currentBookmark = resetBookmark;
	        try { goToBookmark(resetBookmark, false); } 
	        catch(NMCException ex)
	        {
	            // A failed move restores the saved bookmark and level, so a later reset retries
	            // from the same state.
	            setResetState(currentBookmark, originalLevel);
	            throw ex;
	        }
	        // An original level below 0 means unknown, and any new level is accepted. Otherwise a
	        // change of level undoes the reset state and fails with code 7.
	        int newLevel = level;
	        
	        //Check the level if necessary.
	        if(originalLevel >= 0 && newLevel != originalLevel)
	        {
	            setResetState(currentBookmark, originalLevel);
	            throw new NMCException("Level changed from " + originalLevel + " to " + newLevel + " on reset.", 7);
	        }
	    }
	    
	    Logger.debug("NMCContext", "Context " + handle + " reset.");
	}
	
    /**
     * Gets metadata for the current item.
     *@param key The key to find.
     */
    public String getMetadata(String key)
    {
        // Index 0 is the first value of a key that may have several.
        return getMetadataAt(key, 0);
    }
	
	/**
	 * Implemented metadata retrieval.
	 * @param metadata The metadata to retrieve.
	 * @param index The index to retrieve.
	 * @return the result.
	 */
	public abstract String getMetadataAt(String metadata, int index);
	
	/**
	 * Retrieve all of the metadata associated with the current context.
	 * @return All metadata items.
	 */
	public ImageCache2 getAllMetadata()
	{
        // Keys already filled by the bulk load are skipped below. Only missing keys are fetched
        // one index at a time.
        ImageCache2 metadata = createMetadata();
		
        //Add each metadata value
		Collection<String> required = getRequiredMetadata();
		for(String key : required)
		{
			if(!metadata.hasValue(key))
			{
				// Indexes are read until a null is returned. Empty values are skipped, but the
				// loop continues past them.
				int index = 0;
				String value = getMetadataAt(key, index);
				while(value != null)
				{
					// ".Count" keys are single-valued. For example, "Resource.Count" keeps only
					// index 0, and a value at index 1 stops the loop with a warning.
					if(index > 0 && key.endsWith(".Count"))
					{
						Logger.warn("NMCContext", "Stopping metadata value extraction on key \"" + key + "\", index > 0.");
						break;
					}
					if(value.length() > 0)
					{
						metadata.addValue(key, value);
					}
					value = getMetadataAt(key, ++index);
				}
			}
		}
        
        //Add icons
        metadata.putBitmapData("nmc:icon", getIcons("nmc:icon"));
		return metadata;
	}
	
    /**
     * Gets the best URL for the icon.
     */
    public String getIconUrl(int width, int height)
    {
        BitmapVersion version;
        String result = null;
        
        //Find the best icon.
        BitmapData data = getIcons(null);
        // getIcons returns null when the native icon lookup fails, and this method then returns
        // null.
        if(data != null)
        {
            version = data.findBestVersion(width, height);
            if(version != null) { result = version.getUrl(); }
        }
        
        return result;
    }
    
    /**
     * Get the key for the current item.
     * @return The key or null if a problem occurred.
     * @throws NMCException If the type can't be accessed.
     */
    public String getItemKey() throws NMCException
    {
        String result = null;
        String temp;
        
        //Find the object type or return null if it's not known.
        String itemType = getMetadata("ObjectType");
        // An item with no ObjectType has no key, and null is returned.
        if(itemType != null)
        {
            // The key is "|"-separated: type, name, then type-specific fields. Example:
            // "Audio|Song|Artist|PT3M". A missing name is appended as the text "null", so the
            // second field is always present.
            result = new String(itemType);
            
            //Add generic information.
            if(getType() == 0)
            {
                result += "|" + getMetadata("friendlyName");
            }
            else
            {
                result += "|" + getMetadata("Title");
            }
            
            //Add specific and additional information depending on the type.
            if(itemType.equals("Server") || itemType.equals("Renderer"))
            {
                //UDN
                temp = getMetadata("UDN");
                // Optional fields are left out when null rather than appended empty. Later fields
                // then move up one position.
                if(temp != null) { result += "|" + temp;  }
            }
            else if(itemType.equals("Audio"))
            {
                //Artist
                temp = getMetadata("Artist");
                if(temp != null) { result += "|" + temp;  }

                //Duration
                temp = getMetadata("Resource@Duration");
                if(temp != null) { result += "|" + temp;  }
            }
            else if(itemType.equals("Image"))
            {
                //Date
                temp = getMetadata("Date");
                if(temp != null) { result += "|" + temp;  }
                
                //Size
                temp = getMetadata("Resource@Size");
                if(temp != null) { result += "|" + temp;  }
            }
            else if(itemType.equals("Video"))
            {
                //Duration
                temp = getMetadata("Resource@Duration");
                if(temp != null) { result += "|" + temp;  }
            }
            else
            {
                //Object class
                temp = getMetadata("ObjectClass");
                if(temp != null) { result += "|" + temp;  }
            }
        }
        
        return result;
    }
    
    /**
     * Reverses getItemKey by position. Returns null when there is no "|" or fewer than two fields.
     * For example, "Audio|" splits to one field because split drops trailing empty strings.
     */
    public static HashMap<String, String> parseItemKey(String itemKey)
    {
        String[] split;
        HashMap<String, String> result = null;
        String temp;
        
        //Confirm we have a separator, which is the minimum.
        if(itemKey != null && itemKey.contains("|"))
        {
            split = itemKey.split("\\|");

            //Confirm we have at least two values.
            if(split.length >= 2)
            {
                result = new HashMap<String, String>();
                
                //Place object type
                temp = split[0];
                result.put("ObjectType", temp);
                
                //Place title as-is
                result.put("Title", split[1]);
                
                // For Server and Renderer the second field is stored under both Title and
                // friendlyName. getItemKey fills it from friendlyName or Title depending on
                // getType().
                if(temp.equals("Server") || temp.equals("Renderer"))
                {
                    //Place friendly name
                    result.put("friendlyName", split[1]);
                    
                    //Place UDN
                    if(split.length >= 3) { result.put("UDN", split[2]); }
                }
                else
                {
                    //Parse the different specific cases.
                    if(temp.equals("Audio"))
                    {
                        //Artist.
                        if(split.length >= 3) { result.put("Artist", split[2]); }
                    
                        //Duration.
                        if(split.length >= 4) { result.put("Resource@Duration", split[3]); }
                    }
                    else if(temp.equals("Image"))
                    {
                        //Date.
                        if(split.length >= 3) { result.put("Date", split[2]); }
                    
                        //Size.
                        if(split.length >= 4) { result.put("Resource@Size", split[3]); }
                    }
                    else if(temp.equals("Video"))
                    {
                        //Duration.
                        if(split.length >= 3) { result.put("Resource@Duration", split[2]); }
                    }
                    else
                    {
                        //Place object class
                        if(split.length >= 3) { result.put("ObjectClass", split[2]); }
                    }
                }
            }
        }
        
        return result;
    }
	
	/**
	 * Non-public implementation of getting icons which will either fall back on thumbnails or album art.
	 */
	protected BitmapData getIcons(String key)
	{
        // getIconUrl passes a null key. getAllMetadata stores the result under "nmc:icon".
        BitmapData cache = new BitmapData(key);
        String uri, resolution;
        String[] split;
        int count, width, height;
        
        try
        {
            // Type 0 reads icons from the native device icon API. Other types use album art, then
            // image resources.
            if(getType() == 0)
            {
                // For servers, use the device icon
                tm_int32_class_j icon_count = new tm_int32_class_j(0);
                int status = tm_device_icon_j.tm_get_device_icon_count_jni(getHandle(), icon_count);
                if (status != 0)
                {
                    // A failed count returns null rather than an empty cache.
                    cache = null;
                }
                else if(icon_count.Value > 0)
                {
                    Instrumentation.Stopwatch iconSW = Instrumentation.getInstance().newStopwatch("NMCContext.getCurrentItemIcon (device icon resolving)").start();
                    for (int i = 0; i < icon_count.Value; i++)
                    {
                        tm_int32_class_j icon_width = new tm_int32_class_j(0);
                        tm_int32_class_j icon_height = new tm_int32_class_j(0);
                        tm_string_class_j icon_mime = new tm_string_class_j(new String());
                        tm_string_class_j icon_uri = new tm_string_class_j(new String());
                        status = tm_device_icon_j.tm_get_device_icon_info_jni(getHandle(), i, icon_width, icon_height, icon_mime, icon_uri);
                        if(status != 0)
                        {
                            // A failed info read returns null, discarding versions already added
                            // for earlier indexes.
                            return null;
                        }
                        Logger.verbose("NMCContext", "Icon info found. Width=" + icon_width.Value +
                                ", height=" + icon_height.Value +
                                ", mimeType=" + icon_mime.Value +
                                ", uri=" + icon_uri.Value + ".");
                        cache.addVersion(icon_uri.Value, icon_mime.Value, icon_width.Value, icon_height.Value);
                    }
                    iconSW.stop();
                }
            }
            else
            {
                // 1. Album art
                count = 0;
                // Every AlbumArtURI is added until a null index. count ends equal to the number
                // found.
                uri = getMetadataAt("AlbumArtURI", 0);
                while(uri != null)
                {
                    cache.addSource(uri);
                    uri = getMetadataAt("AlbumArtURI", ++count);
                }

                // 2. Thumbnail for pics if no album art
                if(count <= 0)
                {
                    //There was no album art, so go for a thumbnail
                    String numResourcesMD = getMetadata("Resource.Count");
                    // Thumbnails are considered only when no album art was found. A non-numeric
                    // Resource.Count throws NumberFormatException, which the NMCException handler
                    // does not catch.
                    if(numResourcesMD != null)
                    {
                        Instrumentation.Stopwatch iconSW = Instrumentation.getInstance().newStopwatch("NMCContext.getCurrentItemIcon (photo thumbnail resolving)").start();
                        String ext;
                        int res;
                        for (res = 0, count = Integer.parseInt(numResourcesMD); res < count; res++)
                        {
                            if("Image".equals(getMetadataAt("Resource@MediaType", res)))
                            {
                                //Does this have media enough to get a thumbnail?
                                uri = getMetadataAt("Resource@URI", res);
                                if(uri != null)
                                {
                                    //Get an extension.
                                    split = uri.split("\\.");
                                    if(split != null && split.length > 1)
                                    {
                                        ext = split[split.length - 1];
                                        // Keeps the last alphanumeric run after the last dot,
                                        // lowercased. For example, "photo.JPG" gives "jpg", and
                                        // "a.png#" gives "png".
                                        ext = ext.split("[^a-zA-Z0-9]")[ext.split("[^a-zA-Z0-9]").length - 1].toLowerCase();
                                        
                                        //Get a resolution in the form "wxh"
                                        resolution = getMetadataAt("Resource@Resolution", res);
                                        if(resolution != null)
                                        {
                                            // Resolution must be "wxh". For example, "640x480"
                                            // gives width 640 and height 480. Any other shape
                                            // skips this resource.
                                            split = resolution.split("x");
                                            if(split.length == 2)
                                            {
                                                width = Integer.parseInt(split[0]);
                                                height = Integer.parseInt(split[1]);
                                                cache.addVersion(uri, ext, width, height);
                                                Logger.verbose("NMCContext", "Photo version found: resolution=" + resolution +
                                                        ", ext=" + ext +
                                                        ", uri=" + uri + ".");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        iconSW.stop();
                    }
                }
            }
        } catch (NMCException e) { }
		// An NMCException part-way through returns whatever versions were collected before it.
		return cache;
	}
	
    /**
     * Notifies listener's that an item has been detected.
     * @param bookmark The bookmark of the event.
     */
    protected synchronized void notifyItemDetected(String bookmark)
    {
        Logger.verbose("NMCContext", "Item detected. Bookmark = " + bookmark);
    	// Listeners are held weakly. Collected ones are skipped here but remain in the list until
    	// clearListeners().
    	for(int i = 0; i < listeners.size(); i++)
    	{
    		ContextListener listener = listeners.get(i).get();
    		if(listener != null) { listener.onItemDetected(this, bookmark); }
    	}
    }
    
    /**
     * Notifies listener's that an item was lost.
     * @param bookmark The bookmark of the event.
     */
    protected synchronized void notifyContactLost(String bookmark)
    {
        Logger.verbose("NMCContext", "Contact lost. Bookmark = " + bookmark);
        for(int i = 0; i < listeners.size(); i++)
        {
            ContextListener listener = listeners.get(i).get();
            if(listener != null) { listener.onContactLost(this, bookmark); }
        }
    }
	
    /**
     * Add a listener and prevent duplicate values.
     */
    public void addListener(ContextListener listener)
    {
    	// Duplicates are detected by identity, not equals().
    	if(!hasListener(listener))
    	{
    		listeners.add(new WeakReference<ContextListener>(listener));
    	}
    }
    
    /**
     * Clear the listeners
     */
    public void clearListeners() { listeners.clear(); }
    
    /**
     * Check if the context contains a listener already.
     */
    public boolean hasListener(ContextListener listener)
    {
    	boolean result = false;
    	for(int i = 0; i < listeners.size(); i++)
    	{
    		// A collected reference yields null. So hasListener(null) is true once any listener
    		// has been collected.
    		if(listeners.get(i).get() == listener) { result = true; break; }
    	}
    	return result;
    }
    
	/**
	 * Get the handle.
	 * @return The context's handle.
	 * @throws NMCException If the handle can't be retrieved.
	 */
	public int getHandle() throws NMCException
	{
		// Zero after close() or a failed creation, so every native call through this method fails
		// fast.
		if(handle <= 0) { throw new NMCException("Context invalid (already deleted?)"); }
		return handle;
	}
	
	/**
	 * Get the handle without an exception to avoid previous exceptions leading to
	 * more.
	 * @return The handle - may be invalid.
	 */
	public int getHandleValue() { return handle; }

	/**
	 * Check if the context is valid.
	 * @return True if context is still valid (active and has a valid handle).
	 */
	public boolean isValid() { return (active && handle > 0); }
	
	/**
	 * Set the current reset state.
	 */
	protected void setResetState(String bookmark, int resetLevel)
	{
        // Navigation calls this to record the new position. reset() calls it to restore the saved
        // one.
        this.resetBookmark = bookmark;
        this.level = resetLevel;
	}
	
	/**
	 * Get the current level.
	 */
	protected int getLevel() { return this.level; }
    
    /**
     * Add our list of required keys with the keys they want.
     */
    public static void addRemoteKey(String key)
    {
        // These changes are static and affect every context's required keys from then on. Null and
        // duplicate keys are ignored.
        if(key != null && !remoteKeys.contains(key)) { remoteKeys.add(key); }
    }
    
    /**
     * Add our list of required keys with the keys they want.
     */
    public static void addContainerKey(String key)
    {
        if(key != null && !containerKeys.contains(key)) { containerKeys.add(key); }
    }
    
    /**
     * Gets the metadata keys required for the current item.
     * @return The list of keys to request.
     */
    protected Collection<String> getRequiredMetadata()
    {
        // This works on a copy, so callers cannot change defaultKeys. If getType() throws, only
        // the defaults are returned.
        Collection<String> result = new LinkedList<String>(defaultKeys);
        try
        {
            if(getType() > 0)
            {
                for(String key : containerKeys)
                {
                    if(!result.contains(key)) { result.add(key); }
                }
            }
            else
            {
                for(String key : remoteKeys)
                {
                    if(!result.contains(key)) { result.add(key); }
                }
            }
        }
        catch(NMCException ex) { Logger.error("NMCContext", "Exception getting required metadata: " + ex + "."); }
        
        return result;
    }
	
    /**
     * Accessor for container and default keys.
     * @return Collection of required values.
     */
    public static Collection<String> getContainerAndDefaultKeys()
    {
        // Defaults come first and container keys follow, and a key listed in both appears once.
        Collection<String> result = new LinkedList<String>();
        for(String key : defaultKeys)
        {
            if(!result.contains(key)) { result.add(key); }
        }
        for(String key : containerKeys)
        {
            if(!result.contains(key)) { result.add(key); }
        }
        return result;
    }
    
    /**
     * Accessor for remote and default keys.
     * @return Collection of required values.
     */
    public static Collection<String> getRemoteAndDefaultKeys()
    {
        Collection<String> result = new LinkedList<String>();
        for(String key : defaultKeys)
        {
            if(!result.contains(key)) { result.add(key); }
        }
        for(String key : remoteKeys)
        {
            if(!result.contains(key)) { result.add(key); }
        }
        return result;
    }

    //--------------------------------------------------------------------------
    //                               ABSTRACT METHODS
    //--------------------------------------------------------------------------
    /**
     * Get the count.
     * @return The item count at this context.
     * @throws NMCException If the count can't be accessed.
     */
    public abstract int getCount() throws NMCException;
    
    /**
     * Gets the name.
     * @return The name.
     * @throws NMCException If the name can't be accessed.
     */
    public abstract String getName() throws NMCException;
    
    /**
     * Gets the type.
     * @return The type.
     * @throws NMCException If the type is unknown.
     */
    public abstract int getType() throws NMCException;
    
    /**
     * Gets the current bookmark.
     * @return The bookmark.
     * @throws NMCException If the bookmark can't be accessed.
     */
    public abstract String getBookmark() throws NMCException;
    
    /**
     * Goes to an index.
     * @param id The index to access.
     * @throws NMCException If the index can't be accessed.
     */
    public abstract void goToIndex(int id) throws NMCException;
    
    /**
     * Goes to a bookmark.
     * @param bm The bookmark.
     * @param waitForContent Waiting for content flag.
     */
    public abstract void goToBookmark(String bm, boolean waitForContent) throws NMCException;
    
    /**
     * Creates the native context.
     * @return The handle of the new context.
     */
    protected abstract int createContext() throws NMCException;
    
    /**
     * delete the context
     */
    protected abstract void deleteContext() throws NMCException;
    
    /**
     * Gets all of the metadata.
     *@return The result.
     */
    protected abstract ImageCache2 createMetadata();

    //-------------------------------------------------------------------------
    //                    NESTED METADATA LISTENER CLASS
    //-------------------------------------------------------------------------
    /**
     * Simple listener that should only ever receive statuses, metadata and then
     * a finished.
     */
    protected class MetadataListener implements tm_nmc_metadataListenerInterface
    {
         /**
          * Set by the type 2 callback. createMetadata waits on this listener's monitor until it is
          * true.
          */
         private boolean done = false;
         private int status = 0;
         private ImageCache2 metadata = new ImageCache2();

         public MetadataListener() {}

        /**
         * Retrieve a status or metadata value from the API.
         * @param type The callback type: status, data or completion.
         * @param val0 The metadata key.
         * @param val1 The metadata value.
         * @param index The status value for status updates.
         * @return - True if the callback method should remain active and "false" otherwise. 
         */
        @Override
        public synchronized boolean metadataCallback(int type, String val0, String val1, int index)
        {
            // Type 0 records a status, type 1 adds a key/value pair, and type 2 marks completion.
            // Other types are ignored but still notify.
            switch(type)
            {
            case 0:
                //TradeMedia status
                status = index;
                break;
            case 1:
                //NMC metadata
                metadata.addValue(val0, val1);
                break;
            case 2:
                //Load complete
                done = true;
                break;
            default:
                //Unknown object type
                break;
            }
            // Wakes the thread in createMetadata on every callback. That thread rechecks isDone(),
            // so only completion ends its wait.
            notify();
            return true;
        }

        /** @return True if metadata loading is done. */
        public synchronized boolean isDone() { return done; }
        
        /** @return The metadata, possibly incomplete if isDone returns false. */
        public synchronized ImageCache2 getResult() { return metadata; }
    }
    
    //-------------------------------------------------------------------------
    //                          CALLBACK INTERFACE
    //-------------------------------------------------------------------------
    /**
     * Simple interface used to notify of various events that happen within
     * NME.
     */
    public interface ContextListener
    {
        /**
         * Called when a new item is discovered by the context.
         * @param context The context that sent the event.
         * @param bookmark The discovered item's bookmark.
         */
        public abstract void onItemDetected(NmcContext context, String bookmark);
        
        /**
         * Called when an item is lost.
         * @param context The context that sent the event.
         * @param bookmark The lost item's bookmark.
         */
        public abstract void onContactLost(NmcContext context, String bookmark);
    }
}
