package com.pv.nmcwrapper.context;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataComparator;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_dms_cp_statusListenerInterface;
import com.pv.nmcwrapper.NMCException;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Instrumentation;
import com.pv.utils.Instrumentation.Stopwatch;
import com.pv.utils.Logger;

/**
 * Navigation context for a media server, backed by the NMC DMS control point.
 */
public class NMCServerContext extends NmcContext {
	
	/**
	 * Sort option used when the context is reset.
	 */
	private MetadataComparator sortOption;
	
	/**
	 * Default constructor for NMC server context.
	 * @throws NMCException
	 */
	public NMCServerContext() throws NMCException {}
	
	/*
	 * (non-Javadoc)
	 * @see com.pv.nmcwrapper.context.NmcContext#createContext()
	 */
	@Override
	protected int createContext() throws NMCException {
		tm_int32_class_j newContext = new tm_int32_class_j(0);
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_create_context_jni").start();
		int error = tm_dms_cp_j.tm_dmscp_create_context_jni(newContext);
		if (error != 0) {
			throw new NMCException("Error creating new context.", error);
		}
		timer.stop();
		timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_register_callback_j").start();
        // The callback is registered on the new handle before it is returned. Events are forwarded
        // only once getHandleValue() matches it.
        error = tm_dms_cp_j.tm_dmscp_register_callback_j(newContext.Value, new tm_dms_cp_statusListenerInterface() {
			@Override
			public void statusCallback(int context, int nmcEvent, String reserved) {
				// The native layer may report events for any context, so only events whose handle
				// matches this context's getHandleValue() are forwarded to listeners; all others
				// are dropped.
				if (context == getHandleValue()) {
					// Event codes: 1 = updated, 2 = contact lost, 4 = detected
					switch (nmcEvent) {
					case 1:
						Logger.verbose("NMCServerContext", "NMC statusCallback UPDATED. Context=" + context + " Bookmark=" + reserved);
						notifyUpdated(reserved);
						break;
					case 2:
						Logger.debug("NMCServerContext", "NMC statusCallback CONTACT_LOST. Context=" + context + " Bookmark=" + reserved);
						notifyContactLost(reserved);
						break;
					case 4:
						Logger.verbose("NMCServerContext", "NMC statusCallback DETECTED. Context=" + context + " Bookmark=" + reserved);
						notifyItemDetected(reserved);
						break;
					}
				}
			}
        });
        if (error != 0) {
			throw new NMCException("Error registering callback.", error);
		}
        timer.stop();
		// The native create call wrote the handle into newContext.Value.
		return newContext.Value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pv.nmcwrapper.context.NmcContext#deleteContext()
	 */
	@Override
	protected void deleteContext() throws NMCException {
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_register_callback_j (unregister)").start();
		// A null listener unregisters the callback; this runs before the context is deleted so
		// that no status event is delivered for a handle that has been deleted.
		int error = tm_dms_cp_j.tm_dmscp_register_callback_j(getHandle(), null);
		// An error equal to ignoredError does not stop teardown, so the context is still deleted.
		if (error != 0 && ignoredError != error) {
			throw new NMCException("Error unregistering callback.", error);
		}
		timer.stop();
		
		Logger.info("NMCServerContext", "delete Context");
		timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_delete_context_jni").start();
		error = tm_dms_cp_j.tm_dmscp_delete_context_jni(getHandle());
		if (error != 0 && ignoredError != error) {
			throw new NMCException("Error deleting context.", error);
		}
		timer.stop();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pv.nmcwrapper.context.NmcContext#reset()
	 */
	@Override
	public void reset() throws NMCException {
		super.reset();
		
		// Set the sort option. We need to override this so we reset to our pre-set sort order.
		setSortOption(sortOption);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pv.nmcwrapper.context.NmcContext#goToIndex(int)
	 */
	@Override
	public void goToIndex(int i) throws NMCException {
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_go_index_jni").start();
		int error = tm_dms_cp_j.tm_dmscp_go_index_jni(getHandle(), i);
		if (error != 0) {
			throw new NMCException("Go to index " + i + " failed.", error);
		}
		timer.stop();
		// After every successful navigation, the current bookmark and level become the state that
		// reset() returns to.
		setResetState(getBookmark(), getType());
	}
	
	/**
	 * Navigates to the specified bookmark.
	 * @param bookmark the bookmark to navigate to
	 * @param autoEnter enables/disables automatic entering of directories
	 * @throws NMCException
	 */
	@Override
	public void goToBookmark(String bookmark, boolean autoEnter) throws NMCException {
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_go_bookmark_jni").start();
		int error = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(getHandle(), bookmark);
		if (error != 0) {
			throw new NMCException("Go to bookmark failed. Bookmark=\"" + bookmark + "\"", error);
		}
		timer.stop();
		if (autoEnter) {
			// If the directory is empty, goToDirectory throws after setting its own reset state,
			// and the setResetState below is skipped.
			goToDirectory();
		}
		setResetState(getBookmark(), getType());
	}
	
	/**
	 * Navigates to a well known bookmark, using another (namely, primary) bookmark as parent.
	 * Will stay on the primary bookmark if the well known bookmark cannot be reached.
	 * @param primaryBookmark Bookmark of the parent item of the well known item
	 * @param wellKnownBookmark well known bookmark child of primaryBookmark
	 * @throws NMCException thrown if the navigation fails
	 */
	public void goToWellKnownBookmark(String primaryBookmark,
							             String wellKnownBookmark)
	throws NMCException {
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_go_bookmark_jni for well-known bookmark").start();
		int error = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(getHandle(), primaryBookmark);
		if (error != 0) {
			throw new NMCException(
									"Go to bookmark failed. Bookmark=\""
									+ primaryBookmark + "\"",
									error
								  );
		}
		// If this second step fails, the context stays on primaryBookmark, but the reset state is
		// not updated and keeps its previous value.
		error = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(getHandle(), wellKnownBookmark);
		if (error != 0) {
			throw new NMCException(
									"Go to well-known bookmark failed. "
									+ "Bookmark=\"" + wellKnownBookmark + "\"",
									error
								  );
		}
		timer.stop();
		setResetState(getBookmark(), getType());
	}
	
	/**
	 * Enters the current directory item.
	 * @throws NMCException thrown if the navigation fails or the directory is empty
	 */
	public void goToDirectory() throws NMCException {
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_go_directory_jni").start();
		int error = tm_dms_cp_j.tm_dmscp_go_directory_jni(getHandle());
		if (error != 0) {
			throw new NMCException("Go to directory failed.", error);
		}
		timer.stop();
		// The count is read after entering, so it reflects the children of the directory just
		// entered.
		if (getCount() > 0) {
			// Set state for item.
			setResetState(getBookmark(), getType());
		} else {
            // Set state for directory.
        	setResetState(null, getType());
			// The reset state is recorded before throwing, with a null bookmark, so a later reset
			// returns to this directory itself. Callers can tell an empty directory apart by code
			// 701.
			throw new NMCException("Empty directory", 701);
		}
	}
	
    /**
     * Sets context to parent of current context.
     * @throws NMCException
     */
    public void goToParent() throws NMCException {
        Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_go_parent_jni").start();
        int error = tm_dms_cp_j.tm_dmscp_go_parent_jni(getHandle());
        if (error != 0) {
            throw new NMCException("Go to parent failed.", error);
        }
        timer.stop();
        setResetState(getBookmark(), getType());
    }
	
	/*
	 * (non-Javadoc)
	 * @see com.pv.nmcwrapper.context.NmcContext#getCount()
	 */
	@Override
	public int getCount() throws NMCException {
		tm_int32_class_j count = new tm_int32_class_j(0);
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_get_count_jni").start();
		int error = tm_dms_cp_j.tm_dmscp_get_count_jni(getHandle(), count);
		if (error != 0) {
			throw new NMCException("Get count failed.", error);
		}
		timer.stop();
		return count.Value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pv.nmcwrapper.context.NmcContext#getName()
	 */
	@Override
	public String getName() throws NMCException {
		tm_string_class_j levelName = new tm_string_class_j(new String());
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_get_levelname_jni").start();
		int error = tm_dms_cp_j.tm_dmscp_get_levelname_jni(getHandle(), 0, levelName);
		if (error != 0) {
			throw new NMCException("Get level name failed.", error);
		}
		timer.stop();
		return levelName.Value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pv.nmcwrapper.context.NmcContext#getBookmark()
	 */
	@Override
	public String getBookmark() throws NMCException {
		tm_string_class_j bookmark = new tm_string_class_j(new String());
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_get_bookmark_jni").start();
		int error = tm_dms_cp_j.tm_dmscp_get_bookmark_jni(getHandle(), 0, bookmark);
		if (error != 0) {
			throw new NMCException("Bookmark retrieval failed.", error);
		}
		timer.stop();
		return bookmark.Value;
	}
	
	/**
	 * Gets the metadata field with the specified name and index.
	 * @param name name of the field
	 * @param index index of the field
	 * @return the value of the metadata field, or null if it cannot be retrieved
	 */
	@Override
	public String getMetadataAt(String name, int index) {
		// Every NMCException is swallowed, so null means either a failed lookup or a failed native
		// call.
		String result = null;
		try {
			// The nmc: pseudo-fields and the capability and XML names are only served for index 0.
			// Any other index, or any unmatched name, goes to native extraction.
			if (index == 0) {
				if (name.equals("nmc:bookmark")) {
					return getBookmark();
				} else if (name.equals("nmc:isDirectory")) {
					return isDirectory()?"true":"false";
				} else if (name.equals("nmc:icon")) {
					// The icon is always requested at 72 by 72.
					return getIconUrl(72, 72);
				} else if (name.equals("nmc:hashCode")) {
					return getItemKey();
				} else if (name.equals("SearchCapabilities")) {
					return getSearchCapabilities();
				} else if (name.equals("SortCapabilities")) {
					return getSortCapabilities();
				} else if (name.equals("nmc:parentDevice")) {
					// This is the first comma-separated component with ",0" appended, for example
					// "A,B,C" gives "A,0". A null bookmark falls through to native extraction
					// under the same name.
					String bookmark = getBookmark();
					if (bookmark != null) {
						String [] comps = bookmark.split(",");
						if (comps.length > 0) {
							return comps[0] + ",0";
						}
					}
				} else if (name.equals("XML")) {
					return getMetadataXml();
				}
			}
			tm_string_class_j key = new tm_string_class_j(new String());
			Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_extract_metadata_jni").start();
			int error = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(getHandle(), name, index, 0, key);
			if (error == 0) {
				timer.stop();
				result = key.Value;
			}
		} catch (NMCException e) {} // ignore
		return result;
	}
	
	/**
	 * Gets a list of metadata fields associated with the currently navigated item.
	 * @return XML containing a list of metadata fields
	 * @throws NMCException thrown if retrieving the metadata fails
	 */
	public String getMetadataXml() throws NMCException {
		tm_string_class_j metadata = new tm_string_class_j(new String());
		int error = tm_dms_cp_j.tm_dmscp_get_metadata_jni(getHandle(), 0, metadata);
		if (error != 0) {
			throw new NMCException("Get metadata failed.", error);
		}
		return metadata.Value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pv.nmcwrapper.context.NmcContext#createMetadata()
	 */
	@Override
	protected ImageCache2 createMetadata() {
		MetadataListener listener = new MetadataListener();
		try {
			// Load mode 1 for items below the top level, 2 otherwise
			int mode = getType() > 0 ? 1 : 2;
			int error = tm_dms_cp_j.tm_dmscp_load_metadata_jni(getHandle(), listener, mode);
			if (error == 0) {
				// The loop re-checks isDone() after each wakeup and is only entered when the load
				// started without error. Otherwise getResult() is returned as the listener holds
				// it.
				synchronized (listener) {
					while (!listener.isDone()) {
						listener.wait();
					}
				}
			}
		} catch (Exception e) {
			// Failures are only logged, and whatever the listener has collected is still returned.
			Logger.error("NMCServerContext", "Exception retrieving metadata: " + e);
		}
		return listener.getResult();
	}
	
	/**
	 * Determines if the current item is a directory.
	 * @return true/false (directory/not-directory)
	 * @throws NMCException thrown if determining the status fails
	 */
	public boolean isDirectory() throws NMCException {
		tm_boolean_class_j isDir = new tm_boolean_class_j(false);
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_is_directory_jni").start();
		int error = tm_dms_cp_j.tm_dmscp_is_directory_jni(getHandle(), isDir);
		if (error != 0) {
			throw new NMCException("Is directory query failed.", error);
		}
		timer.stop();
		return isDir.Value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pv.nmcwrapper.context.NmcContext#getType()
	 */
	@Override
	public int getType() throws NMCException {
		tm_int32_class_j level = new tm_int32_class_j(0);
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_get_level_jni").start();
		if (tm_dms_cp_j.tm_dmscp_get_level_jni(getHandle(), level) != 0) {
			throw new NMCException("Get level failed.");
		}
		timer.stop();
		return level.Value;
	}
	
	/**
	 * Gets the search capabilities of the server.
	 * @return the search capabilities
	 * @throws NMCException thrown if retrieving the search capabilities fails
	 */
	public String getSearchCapabilities() throws NMCException {
		tm_string_class_j capabilities = new tm_string_class_j(new String());
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_get_search_capabilities_jni").start();
		if (tm_dms_cp_j.tm_dmscp_get_search_capabilities_jni(getHandle(), 0, capabilities) != 0) {
			throw new NMCException("Search capability query failed.");
		}
		timer.stop();
		return capabilities.Value;
	}
	
	/**
	 * Gets the sort capabilities of the server.
	 * @return the sort capabilities
	 * @throws NMCException thrown if retrieving the sort capabilities fails
	 */
	public String getSortCapabilities() throws NMCException {
		tm_string_class_j capabilities = new tm_string_class_j(new String());
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_get_sort_capabilities_jni").start();
		if (tm_dms_cp_j.tm_dmscp_get_sort_capabilities_jni(getHandle(), 0, capabilities) != 0) {
			throw new NMCException("Sort capability query failed.");
		}
		timer.stop();
		return capabilities.Value;
	}
	
	/**
	 * Performs search using provided ItemChain.
	 * @param itemChain ItemChain to use for search
	 * @throws NMCException
	 */
	public void search(ItemChain itemChain) throws NMCException {
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_search_jni").start();
		int error = tm_dms_cp_j.tm_dmscp_search_jni(getHandle(), itemChain.toString());
		if (error != 0) {
			throw new NMCException("Search failed.", error);
		}
		timer.stop();
	}
	
	/**
	 * Sets the sort option for this context and remembers it so it is reapplied on reset.
	 * A null sort option clears the sort order.
	 * 
	 * @param sortOption the sort option to apply, or null to clear it
	 * @throws NMCException thrown if setting the sort option fails
	 */
	public void setSortOption(MetadataComparator sortOption) throws NMCException {
		// The option is stored before the native call, so reset() reapplies it even if this call
		// fails.
		this.sortOption = sortOption;
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_set_sort_option_jni").start();
		// A null option is sent as an empty string, which clears the sort order.
		int error = tm_dms_cp_j.tm_dmscp_set_sort_option_jni(getHandle(), this.sortOption != null ? this.sortOption.toString() : "");
		if (error != 0) {
			throw new NMCException("Set sort option failed.", error);
		}
		timer.stop();
	}
    
    /**
     * Sets the persistent (DMS) item cache.
     * @param numberOfItems determines capacity
     * @param deviceIoControl appends the "global" flag to the cache command
     * @throws NMCException
     */
    public void setItemCache(int numberOfItems, boolean deviceIoControl) throws NMCException {
        // For example, 100 with deviceIoControl true gives "SetDMSItemCache 100 global".
        String cacheIoControlString = "SetDMSItemCache " + numberOfItems;
        if(deviceIoControl) {
            cacheIoControlString += " global";
        }
        ioControl(cacheIoControlString);
    }
    
	/**
	 * Performs I/O Control on current NMC context.
	 * @param input I/O Control string
	 * @return string output of I/O Control
	 * @throws NMCException 
	 */
	public String ioControl(String input) throws NMCException {
		Stopwatch timer = Instrumentation.getInstance().newStopwatch("tm_dmscp_ioctl_jni").start();
		tm_string_class_j output = new tm_string_class_j("");
		if (tm_dms_cp_j.tm_dmscp_ioctl_jni(getHandle(), input, 0, output) != 0) {
			throw new NMCException("I/O control failed.");
		}
		timer.stop();
		return output.Value;
	}
	
	/**
	 * Notifies registered update listeners that the item with the given bookmark was updated.
	 * @param bookmark bookmark of the updated item
	 */
	protected synchronized void notifyUpdated(String bookmark) {
		Logger.verbose("NMCServerContext", "Notifying updated. Bookmark = " + bookmark);
		// Listeners are held by reference objects. Null entries and cleared references are
		// skipped, and only UpdateListener instances are notified.
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i) != null) {
				ContextListener listener = listeners.get(i).get();
				if (listener != null && listener instanceof UpdateListener) {
					((UpdateListener)listener).onUpdated(this, bookmark);
				}
			}
		}
	}
	
	/**
	 * Interface for listening to update events.
	 */
	public static interface UpdateListener extends ContextListener {
		public void onUpdated(NMCServerContext context, String bookmark);
	}
}
