package com.pv.twonkysdk.wifi;

import com.pv.service.ServiceInterface;

import java.util.Set;

/**
 * Service for monitoring WiFi connection
 */
@ServiceInterface(sessionIDType = Object.class, sessionDataType = Void.class)
public interface Wifi {

    /**
     * Interface for the service change notifications
     */
    public interface Listener {

        /**
         * Receives each connectivity change as a type and status string.
         */
        void onEvent(String type, String status);

    }

    Set<Listener> getListeners();
}
