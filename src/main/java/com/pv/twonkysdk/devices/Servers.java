/*
 * Service contract for server devices, matching the renderer contract but with one more list
 * variant that takes a filter.
 */
package com.pv.twonkysdk.devices;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;
import com.pv.twonkysdk.list.ManagedList;

@ServiceInterface(sessionDataType = Void.class) 
public interface Servers extends Devices {
    
    public ListItem setService(Enums.Bookmark key);
    
    public ManagedList createList(AdapterView<? extends Adapter> adapterView, long delayMs,
            ListLayout layout, ListSection listContentView, ListSection listSeparator,
            ListSection itemSection) throws Throwable;
    
    /**
     * The implementation always gives this list its own loader, seeded from the shared server
     * items, and attaches the filter's item filters only to that loader, so other lists stay
     * unfiltered.
     */
    public ManagedList createFilteredList(AdapterView<? extends Adapter> adapterView, long delayMs,
            ListLayout layout, ListSection listContentView, ListSection listSeparator,
            ListSection itemSection, ListFilter filter) throws Throwable;
    
    public ListItemCursor getList();
    
    public ListItem getLocalItem();
}
