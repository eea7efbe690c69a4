/*
 * Sets out the operations a queue needs from a playback device: loading and seeking, transport
 * control, volume and mute, and track selection. It also covers status queries and metadata.
 * NullRenderer implements it with no-ops, and RendererQueueManager.createRendererInterface returns
 * either that class or a DLNA-backed one. setListener attaches the RendererEventListener that
 * receives its events.
 */
package com.pv.renderers;

import com.pv.twonkybeam.BeamInfo;
import com.pv.types.tm_int32_class_j;

import java.util.HashMap;

public interface Renderer
{
	MediaItem2	createMediaItem(final BeamInfo beamInfo);
	tm_int32_class_j	getVolumeControl();
	void		setVolume(final int useMediaVolume);
	void		setMute(int channel, boolean muted);
	void		setListener(RendererEventListener listener);
	boolean		seekTo(long position);
	boolean		load(String url);
	void		disconnect();
	void		setTimeout(long timeout);
	boolean		selectTrack(int track);
	String		getName();
	void		setRepeat(boolean repeating);
	boolean		setSource(String localUrl);
	void		setVolumeStep(final int step);
	void		setMuted(boolean muted);
	boolean		isReady();
	void		play3();
	void		pause();
	void		stop();
	void		reset();
	int			getVolume();
	int			getMaxVolume();
	PlaybackStatus getStatus();
	String		getCurrentUrl();
	int			getDuration();
	HashMap<String, String> getMetadata();
	int			getCurrentPosition();
	boolean		isPlaying();
	int			getMinVolume();
	int			getCurrentTrack();
	int			getTrackCount();
}
