/*
 * Receives queue and playback events from a renderer, each tagged with a renderer key, a position
 * and old and new values.
 */
package com.pv.renderers;

public interface RendererEventListener
{
    void onQueueStateChanged(final String rendereKey, final int position, final Constants.TWBBRendererQueueState state, final int oldValue, final int newValue);
    void onPlaybackStateChanged(final String rendererKey, final int position, final Constants.PlaybackState state, final int oldValue, final int newValue);
    void onItemChanged(final String rendererKey, final int position);
}
