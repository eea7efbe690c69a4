package com.pv.twonkysdk.recording;

import com.pv.twonkysdk.list.ListItem;

/**
 * Recording event
 */
public interface RecordingEvent extends ListItem 
{	
    
}
