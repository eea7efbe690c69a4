/*
 * Service implementation of RecordingControls, built from a ServiceProvider; it declares no
 * operations and holds only a Servers reference.
 */
package com.pv.twonkysdk.recording.impl;

import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.recording.RecordingControls;

public class RecordingControlsModule extends ServiceBase implements RecordingControls {

    @ServiceField public Servers servers;
    
    public RecordingControlsModule(ServiceProvider serviceProvider) {
        super(serviceProvider);

    }

 
}
