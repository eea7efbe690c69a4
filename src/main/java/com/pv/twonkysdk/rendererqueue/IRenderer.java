/*
 * Declares the enums and the RendererListener callback contract that renderer clients see.
 * RendererImpl fills them by translating same-named RendererQueue constants one to one. Values
 * with no match fall back to RENDERER_STOPPED or ERROR_UNKNOWN.
 */
package com.pv.twonkysdk.rendererqueue;

import com.pv.twonkysdk.list.ListItem;

public interface IRenderer 
{
    enum RendererPlayState
    {
         RENDER_QUEUE_CLEARED,
         RENDER_QUEUE_ITEM_ADDED,
         RENDER_QUEUE_ITEM_MOVED,
         RENDER_QUEUE_ITEM_REMOVED,
         RENDER_QUEUE_SHUFFLED,
         RENDERER_DETECTED,
         RENDERER_LOST,
         RENDERER_STOPPED,
         RENDERER_PLAYING,
         RENDERER_TRANSITIONING,
         RENDERER_PAUSED_PLAYBACK,
         RENDERER_PAUSED_RECORDING,
         RENDERER_RECORDING,
         RENDERER_NO_MEDIA_PRESENT
    }
    
    enum RendererRepeatMode
    {
        REPEAT_NONE,
        REPEAT_QUEUE,
        REPEAT_TRACK
    }
    
    enum RendererPlayMode
    {
        PLAY_NORMAL,
        PLAY_SHUFFLED,
    }
    
    enum RendererQueueError
    {
    	ERROR_STOP_FAILED,
    	ERROR_PLAY_FAILED,
    	ERROR_PAUSE_FAILED,
    	ERROR_ADD_FAILED,
    	ERROR_GO_INDEX_FAILED,
    	ERROR_RENDERER_LOST,
    	ERROR_UNKNOWN,
    	ERROR_FORMAT_NOT_SUPPORTED
    }
    
    /**
     * RendererImpl holds listeners only through weak references, so a listener needs a strong
     * reference elsewhere to keep receiving callbacks.
     */
    public interface RendererListener 
    {
        void onPlayStateChanged(int index, RendererPlayState playState);
        /**
         * percentage is 100 times elapsed over total seconds, or 0.0 when the total is not
         * positive; both time strings pass through as the queue formats them.
         */
        void onPositionChanged(String formattedTime, String formattedDuration, float percentage);
        void onItemPlayed(int index);
        void onItemUpdated(ListItem item);
        void onItemRemoved(int index);
        void onError(RendererQueueError error);
    }
    
}
