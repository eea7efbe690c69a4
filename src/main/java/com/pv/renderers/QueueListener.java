/*
 * Receives callbacks from a renderer queue about loaded and removed items, progress, state changes
 * and renderer switches.
 */
package com.pv.renderers;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.RendererInfo;

public interface QueueListener {
	void onItemLoaded(BeamInfo url);
	void onProgress(int position);
	void onRendererChanged(RendererInfo newRenderer);
	void onStarted();
	void onStateChanged(Constants.PlaybackState playstate);
	void onItemRemoved(BeamInfo item);
}
