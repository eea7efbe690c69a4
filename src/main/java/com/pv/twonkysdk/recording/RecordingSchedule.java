package com.pv.twonkysdk.recording;

import com.pv.twonkysdk.list.ListItem;

/**
 * Recording schedule
 */
public interface RecordingSchedule extends ListItem {

    
    
}
