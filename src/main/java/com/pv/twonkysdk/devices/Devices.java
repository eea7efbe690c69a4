/*
 * Service contract shared by device services: listeners get found, lost, updated and error
 * callbacks carrying list items, and a filter can be obtained for narrowing device lists.
 */
package com.pv.twonkysdk.devices;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.list.ListFilter;
import com.pv.twonkysdk.list.ListItem;

import java.util.Set;

@ServiceInterface(sessionDataType = Void.class) 
public interface Devices {

    public interface DeviceListener {
        
        public void onDeviceFound(ListItem item);
        public void onDeviceLost(ListItem item);
        public void onDeviceUpdated(ListItem item);
        public void onError(Throwable error);
        
    }
    
    public Set<DeviceListener> getListeners();
    
    public ListFilter getFilter();

}
