/*
 * Implements every Renderer method as a no-op that plays nothing. Commands report success, and
 * queries return empty values: 0, false, null, or -1 for track numbers. The name "nullRenderer" is
 * the same id that RendererQueueManager checks when it picks this class over a real renderer.
 */
package com.pv.renderers;

import com.pv.twonkybeam.BeamInfo;
import com.pv.types.tm_int32_class_j;

import java.util.HashMap;

public class NullRenderer implements Renderer
{
	private RendererEventListener listener;
	
	@Override
	public tm_int32_class_j getVolumeControl()
	{
		return null;
	}
	
	@Override
	public String getName()
	{
		return "nullRenderer";
	}
	
	@Override
	public void setListener(RendererEventListener listener)
	{
		// The argument to clearListener is ignored, so passing null still drops any listener
		// stored earlier before the new one is kept.
		clearListener(null);
		this.listener = listener;
	}
	
	public void clearListener(RendererEventListener listener)
	{
		if (this.listener != null)
			this.listener = null;
	}
	
	@Override
	public boolean isReady()
	{
		return true;
	}
	
	@Override
	public MediaItem2 createMediaItem(BeamInfo beamInfo)
	{
		// Every item is active, with null title and URL and a duration of 0, whatever beamInfo
		// holds.
		return new MediaItem2(true, null, null, 0L);
	}
	
	@Override
	public boolean seekTo(long position)
	{
		return true;
	}
	
	@Override
	public boolean load(String url)
	{
		return true;
	}
	
	@Override
	public void stop() {}
	@Override
	public void play3() {}
	@Override
	public void pause() {}
	
	@Override
	public void setRepeat(boolean repeat) {}
	@Override
	public void setMuted(boolean muted) {}
	@Override
	public void setMute(int channel, boolean muted){}
	@Override
	public void reset() {}
	@Override
	public void disconnect() {}
	@Override
	public void setVolume(final int useMediaVolume) {}
	
	@Override
	public boolean isPlaying()
	{
		return false;
	}
	
	@Override
	public int getCurrentPosition()
	{
		return 0;
	}
	
	@Override
	public int getDuration()
	{
		return 0;
	}
	
	@Override
	public boolean selectTrack(int which)
	{
		return false;
	}
	
	@Override
	public String getCurrentUrl()
	{
		return null;
	}
	
	@Override
	public void setTimeout(long milliSeconds) {}

	@Override
	public void setVolumeStep(int step) {
	}
	
	@Override
	public HashMap<String, String> getMetadata()
	{
		return null;
	}

	@Override
	public int getMaxVolume() {
		return 0;
	}

	@Override
	public int getMinVolume() {
		return 0;
	}

	@Override
	public int getVolume()
	{
		return 0;
	}

	@Override
	public int getCurrentTrack()
	{
		// Returns -1 rather than 0, which tells callers there is no track, as opposed to track
		// index 0.
		return -1;
	}

	@Override
	public int getTrackCount()
	{
		return -1;
	}

	@Override
	public boolean setSource(String localUrl)
	{
		return false;
	}

	@Override
	public PlaybackStatus getStatus()
{
	// A new instance is built on each call, so the caller always gets state NULL with position and
	// duration 0, and changing it affects nothing here.
	return new PlaybackStatus();
}
}
