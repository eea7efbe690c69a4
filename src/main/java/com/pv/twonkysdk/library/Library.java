package com.pv.twonkysdk.library;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;

/**
 * Interface for library access.
 */
@ServiceInterface(sessionDataType = Void.class)
public interface Library {
    /**
     * Loads a new item cursor for the specified navigation info. 
     * @param navInfo the navigation information.
     * @return the cursor with the matching items.
     */
    public ListItemCursor resolveNavigation(LibraryNavigation navInfo) throws Throwable;
    
    /**
     * Creates a new library list.
     * @param listView the adapter view to target.
     * @param navInfo the navigation info for the list.
     * @param layoutInfo the layout information for the list.
     * @param section1 the first list section to use.
     * @param section2 the second list section to use.
     * @param section3 the third list section to use.
     * @return the new list.
     */
    public LibraryList createLibraryList(AdapterView<? extends Adapter> listView,  
                                         LibraryNavigation navInfo, 
                                         ListLayout layoutInfo, 
                                         ListSection section1,
                                         ListSection section2,
                                         ListSection section3) throws Throwable;
}
