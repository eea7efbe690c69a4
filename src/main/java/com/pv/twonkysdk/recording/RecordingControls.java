/*
 * Marker service interface for recording controls; it declares no methods.
 */
package com.pv.twonkysdk.recording;

import com.pv.service.ServiceInterface;

@ServiceInterface
public interface RecordingControls {
    
    
 
}
