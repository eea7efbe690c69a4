package com.pv.renderers;

public class Constants {
    /**
     * Queue change kinds reported through RendererEventListener.onQueueStateChanged.
     */
    public enum TWBBRendererQueueState {
        CLEARED, UPDATED, ITEM_ADDED, ITEM_UPDATED, MULTIPLE_ITEMS_ADDED, ITEM_REMOVED, ITEM_MOVED, STOPPED, SHUFFLED, PLAYING
    }

    /**
     * Renderer playback states; a fresh PlaybackStatus starts at NULL.
     */
    public enum PlaybackState {
        /**Null Renderer State      -     */
        NULL,
        /**Preparing Playback State -     */
        PREPARING,
        /**Buffering State          -     */
        BUFFERING,
        /**Error State              -     */
        ERROR,
        /**Stopped State            -     */
        STOPPED,
        /**Paused State             -     */
        PAUSED,
        /**Playing State            -     */
        PLAYING,
        /**Completed Playback State -     */
        COMPLETED,
        /**Duration Updated State   -     */
        DURATION_UPDATED,
        /**Volume Changed State     -     */
        VOLUME_CHANGED,
        /**Mute Changed Playback State  */
        MUTE_CHANGED,
        /**Selected Renderer is Changed */
        RENDERER_CHANGED
    };
    
    /**
     * Package-private; index 0 is the fallback name "Unknown".
     */
    final static String[] MEDIA_TYPE_NAMES = {"Unknown", "Music", "Video", "Photo"};
}
