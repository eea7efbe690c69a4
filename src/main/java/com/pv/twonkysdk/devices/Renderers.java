/*
 * Service contract for renderer devices that adds lookup by bookmark, an adapter-bound list whose
 * empty view can be delayed, a cursor over current renderers, and lookup of local renderers.
 */
package com.pv.twonkysdk.devices;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;
import com.pv.twonkysdk.list.ManagedList;

@ServiceInterface(sessionDataType = Void.class) 
public interface Renderers extends Devices {

    /**
     * In the implementation this returns the device whose bookmark matches the key, or null when
     * none matches.
     */
    public ListItem setService(Enums.Bookmark Key);
    
    public ManagedList createList(AdapterView<? extends Adapter> adapterView, long delayMs,
            ListLayout layout, ListSection listContentView, ListSection listSeparator,
            ListSection itemSection) throws Throwable;

    public ListItemCursor getList();
    
    public ListItem getLocalItem();
    
    /**
     * Matches only local devices whose device name equals the given name exactly; a null name
     * gives null.
     */
    public ListItem findLocalByName(String friendlyName);
}
