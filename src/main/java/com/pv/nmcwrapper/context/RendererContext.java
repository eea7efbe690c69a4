/*
 * Drives a native renderer control-point context: the NmcContext constructor calls createContext,
 * which creates the native context and registers a status callback that routes events to the
 * listener notifications. Moving by index or bookmark moves the native cursor and records the
 * resulting bookmark with level 0 as the reset state, because getType is always 0. Metadata is
 * read key by key through getMetadataAt, with a few synthetic keys answered locally, or loaded in
 * bulk by createMetadata, which blocks until the native loader reports completion.
 * NmcContext.close calls deleteContext unless NMC was shut down after this context was created.
 */
package com.pv.nmcwrapper.context;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmcwrapper.NMCException;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Instrumentation;
import com.pv.utils.Logger;

/**
 * Wrapper to provide functionality for a renderer playback context for NMC server.
 */
public class RendererContext extends NmcContext
{
    //--------------------------------------------------------------------------
	//                              CONSTRUCTORS
	//--------------------------------------------------------------------------
	/**
	 * Contexts always have handles.
	 * @throws NMCException on error.
	 */
	public RendererContext() throws NMCException {}

	    //--------------------------------------------------------------------------
		//                              OVERRIDDEN METHODS
	    //--------------------------------------------------------------------------
	
    @Override
    protected int createContext() throws NMCException
    {
        tm_int32_class_j newHandle;
        int status;
        
        //Create context.
        newHandle = new tm_int32_class_j(0);
        // This runs inside the NmcContext constructor, so this object's handle field is still 0;
        // the native call writes the new handle into newHandle instead.
        status = tm_dmr_cp_j.tm_dmrcp_create_context_jni(newHandle);
        if(status != 0) { throw new NMCException( "Error creating new context.", status); }
        
        //Register callback.
        status = tm_dmr_cp_j.tm_dmrcp_register_callback_j(newHandle.Value, new tm_dmr_cp_statusListenerInterface()
        {
            @Override
            public void statusCallback(int context, int event, String bookmark)
            {
                // getHandleValue is 0 until the constructor stores the returned handle, and again
                // after close, so events arriving in those windows are dropped, as are events
                // tagged with another context's handle.
                if( context == getHandleValue() )  // only report events for this context
                {
                    // Contact-lost and detected events go to every live ContextListener; codes 0
                    // to 6 are playback states passed unchanged to notifyStateChange, which only
                    // RendererListener instances receive.
                    switch(event)
                    {
                        case 16385:
                            Logger.info("NMCRendererContext", "NMC renderer status callback CONTACT_LOST. Context=" + context + " Metadata=" + bookmark);
                            notifyContactLost(bookmark);
                            break;

                        case 16386:
                            Logger.info("NMCRendererContext", "NMC renderer status callback DETECTED. Context=" + context + " Metadata=" + bookmark);
                            notifyItemDetected(bookmark);
                            break;

                        case 0:
                            Logger.info("NMCRendererContext", "NMC renderer status callback STOPPED. Context=" + context + " Metadata=" + bookmark);
                            notifyStateChange(event, bookmark);
                            break;
                        case 1:
                            Logger.info("NMCRendererContext", "NMC renderer status callback PLAYING. Context=" + context + " Metadata=" + bookmark);
                            notifyStateChange(event, bookmark);
                            break;
                        case 2:
                            Logger.info("NMCRendererContext", "NMC renderer status callback TRANSITIONING. Context=" + context + " Metadata=" + bookmark);
                            notifyStateChange(event, bookmark);
                            break;
                        case 3:
                            Logger.info("NMCRendererContext", "NMC renderer status callback PAUSED_PLAYBACK. Context=" + context + " Metadata=" + bookmark);
                            notifyStateChange(event, bookmark);
                            break;

                        case 4:
                            Logger.info("NMCRendererContext", "NMC renderer status callback PAUSED_RECORDING. Context=" + context + " Metadata=" + bookmark);
                            notifyStateChange(event, bookmark);
                            break;
                        case 5:
                            Logger.info("NMCRendererContext", "NMC renderer status callback RECORDING. Context=" + context + " Metadata=" + bookmark);
                            notifyStateChange(event, bookmark);
                            break;
                        case 6:
                            Logger.info("NMCRendererContext", "NMC statusCallback NO_MEDIA_PRESENT. Context=" + context + " Metadata=" + bookmark);
                            notifyStateChange(event, bookmark);
                            break;
                        // Unrecognised codes are only logged, and no listener hears of them.
                        default:
                            Logger.warn("NMCRendererContext", "Unknown NMC renderer status callback. Context=" + context + ", Event=" + event + ", Metadata=" + bookmark);
                            break;
                    }
                }
            }
        });
        // If registration fails, the exception leaves the constructor, so no handle is ever stored
        // in this object.
        if(status != 0) { throw new NMCException("Error registering callback.", status); }
        
        // Becomes the handle field; getHandle treats 0 or less as an invalid context.
        return newHandle.Value;
    }
	
    @Override
    protected void deleteContext() throws NMCException
    {
        Logger.info("NMCRendererContext", "delete Context");
        Instrumentation.Stopwatch sw = Instrumentation.getInstance().newStopwatch("tm_dmscp_delete_context_jni").start();
        int status = tm_dmr_cp_j.tm_dmrcp_delete_context_jni(getHandle());
        // The status held in ignoredError is accepted like 0; any other non-zero status throws
        // before the stopwatch is stopped.
        if(status != 0 && ignoredError != status)
        {
            throw new NMCException("Error deleting context.", status);
        }
        sw.stop();
    }
    
    @Override
    public int getCount() throws NMCException
    {
        tm_int32_class_j count = new tm_int32_class_j(0);
        // getHandle throws once the context is closed, so this never queries the native side with
        // handle 0.
        int status = tm_dmr_cp_j.tm_dmrcp_get_count_jni(getHandle(), count);
        if(status != 0) { throw new NMCException("Get count failed.", status); }
        return count.Value;
    }
    
    @Override
    public String getName() throws NMCException { return "Digital Media Players"; }
    
    /**
     * Always 0, which makes the shared NmcContext code treat every item as a device: getIcons
     * reads device icons, getRequiredMetadata adds the remote keys, getItemKey uses friendlyName,
     * and navigation records level 0.
     */
    @Override
    public int getType() { return 0; }
    
    @Override
    public String getBookmark() throws NMCException
    {
        tm_string_class_j bookmark = new tm_string_class_j(new String());
        int status = tm_dmr_cp_j.tm_dmrcp_get_bookmark_jni(getHandle(), bookmark);
        if(status != 0) { throw new NMCException("Bookmark retrieval failed.",  status); }
        return bookmark.Value;
    }
	
    @Override
    public String getMetadataAt(String metadata, int index)
    {
        String result = null;
        tm_string_class_j value;

        try
        {
            // Synthetic keys are answered only at index 0; at index 1 and beyond the same key
            // names fall through to native extraction like any other key.
            if(index == 0)
            {
            	if(metadata.equals("nmc:bookmark")) { return getBookmark(); }
            	else if(metadata.equals("nmc:icon")) { return getIconUrl(72, 72);  }
             	else if(metadata.equals("nmc:hashCode")) { return getItemKey();  }
            	else if(metadata.equals("nmc:parentDevice"))
            	{
            		// Example: bookmark "a,3,5" splits into three parts and gives "a,0". A
            		// bookmark made only of commas splits to an empty array and falls through to
            		// native extraction.
            		String bookmark = getBookmark();
            		if(bookmark != null)
            		{
            			String[] split = bookmark.split(",");
            			if(split.length > 0) { return split[0] + ",0";  }
            		}
            	}
            	else if(metadata.equals("XML")) { return getMetadataXml();  }
            }
            
            value = new tm_string_class_j(new String());
            // A non-zero status leaves result null, and any NMCException from getHandle or the
            // synthetic lookups is swallowed with the same null result, which getAllMetadata reads
            // as the end of the values for that key.
            if(tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(getHandle(), metadata, index, 0, value) == 0)
            {
                result = value.Value;
            }
        } catch(NMCException ex) {}
        
        return result;
    }
    
    /**
     * Gets the Metadata XML for this object.
     * @return The metadata.
     * @throws NMCException on error.
     */
    public String getMetadataXml() throws NMCException
    {
    	tm_string_class_j xml = new tm_string_class_j(new String());
    	// Throws on failure rather than returning null; when reached through the XML key,
    	// getMetadataAt's catch turns that failure into null.
    	int status = tm_dmr_cp_j.tm_dmrcp_get_metadata_jni(getHandle(), 0, xml);
    	if(status != 0) { throw new NMCException("Get metadata failed.", status); }
    	return xml.Value;
    }
    
    @Override
    protected ImageCache2 createMetadata()
    {
        MetadataListener listener = new MetadataListener();
        try
        {
            // The listener gathers values as the native loader calls back; a zero status means
            // completion will later arrive as a callback of type 2, setting done.
            int status = tm_dmr_cp_j.tm_dmrcp_load_metadata_jni(getHandle(), listener, 2);
            if(status == 0)
            {
                synchronized(listener)
                {
                    // Waiting on the listener's monitor works because metadataCallback calls
                    // notify after every callback; the loop rechecks isDone so status and data
                    // callbacks do not end the wait, and it keeps waiting until completion is
                    // reported.
                    while(!listener.isDone()) { listener.wait(); }
                }
            }
        }
        catch(Exception ex) { Logger.error("NMCRendererContext", "Exception retrieving metadata: " + ex); }
        // After a failed load or an interrupt the partial or empty collection is returned;
        // getAllMetadata then asks getMetadataAt for each required key still missing.
        return listener.getResult();
    }

    @Override
    public void goToIndex(int id) throws NMCException
    {
        int status = tm_dmr_cp_j.tm_dmrcp_go_index_jni(getHandle(), id);
        if(status != 0)
        {
            throw new NMCException("Go to index " + id + " failed.", status);
        }
        // Records the bookmark read back after the move with level 0 from getType, so reset's
        // level check, comparing 0 before with 0 after, passes whenever its bookmark move
        // succeeds.
        setResetState(getBookmark(), getType());
    }

    @Override
    public void goToBookmark(String bookmark, boolean x) throws NMCException
    {
        int status = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(getHandle(), bookmark );
        if(status != 0)
        {   
        	throw new NMCException("Go to bookmark failed. Bookmark=\"" + bookmark + "\"", status);
        }
        // The stored reset bookmark is the one the native context reports after the move, not the
        // argument passed in.
        setResetState(getBookmark(), getType());
    }
    
    public String ioControl(String command) throws NMCException
    {
        Instrumentation.Stopwatch sw = Instrumentation.getInstance().newStopwatch("tm_dmrcp_ioctl_jni").start();
        tm_string_class_j out_string_arg = new tm_string_class_j( "" );
        // Sends the command text with a 0 argument and returns the text the native call writes
        // back; on failure it throws before the stopwatch is stopped.
        int retval = tm_dmr_cp_j.tm_dmrcp_ioctl_jni( getHandle(), command, 0, out_string_arg );
        if(retval != 0)
        {   
        	throw new NMCException("I/O control failed.", retval);
        }
        sw.stop();
        return out_string_arg.Value;
    }
    
    /**
     * Notifies listener's that the state has changed.
     * @param state The state this call will notify regarding.
     * @param bookmark The bookmark of the event.
     */
    protected synchronized void notifyStateChange(int state, String bookmark)
    {
        Logger.info("NMCRendererContext", "Notifying state change. Event = " + state + ", Metadata = " + bookmark + ".");
        // Holds this context's lock, as the item and contact notifications do, so state changes
        // from the native callback are delivered one at a time with them; cleared weak references
        // and listeners that are not RendererListeners are skipped.
        for(int i = 0; i < listeners.size(); i++)
        {
            ContextListener listener = listeners.get(i).get();
            if(listener != null)
            {
                if(listener instanceof RendererListener)
                {
                    RendererListener rendererListener = (RendererListener)listener;
                    rendererListener.onStateChanged(this, state, bookmark);
                }
            }
        }
    }
    
    //-------------------------------------------------------------------------
    //                          CALLBACK INTERFACE
    //-------------------------------------------------------------------------
    /**
     * Simple interface used to notify of various events that happen within
     * NME.
     */
    public interface RendererListener extends NmcContext.ContextListener
    {
        /**
         * Called when there is a state change regarding this context.
         * @param context The context that sent the event.
         * @param state The type of state change occurring.
         * @param bookmark The discovered item's bookmark.
         */
        public abstract void onStateChanged(RendererContext context, int state, String bookmark);
    }
}
