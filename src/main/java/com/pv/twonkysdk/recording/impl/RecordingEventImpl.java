/*
 * Recording event backed by ListItemMetadata with a null metadata entry; the protected constructor
 * limits creation to subclasses and this package.
 */
package com.pv.twonkysdk.recording.impl;

import com.pv.twonkysdk.list.impl.ListItemMetadata;
import com.pv.twonkysdk.recording.RecordingEvent;

/**
 * Default implementation of a recording event
 */
public class RecordingEventImpl extends ListItemMetadata implements RecordingEvent {
    
    
    protected RecordingEventImpl() {
        super(null);
    }

    
}
