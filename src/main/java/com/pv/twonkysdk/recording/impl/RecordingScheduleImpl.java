/*
 * Recording schedule backed by ListItemMetadata with a null metadata entry; the protected
 * constructor limits creation to subclasses and this package.
 */
package com.pv.twonkysdk.recording.impl;

import com.pv.twonkysdk.list.impl.ListItemMetadata;
import com.pv.twonkysdk.recording.RecordingSchedule;

/**
 * Default implementation of a recording schedule
 */
public class RecordingScheduleImpl extends ListItemMetadata implements RecordingSchedule {
    
    
    protected RecordingScheduleImpl() {
        super(null);
    }

    
    
    
}
