/*
 * Defines the contract for a playback queue tied to one renderer: items are added, removed and
 * selected by index, playback and volume are controlled, and registered QueueListener objects are
 * told of changes. Callers such as the queue manager call initialize, then connect, before use,
 * and call destroy or destroySync to tear the queue down.
 */
package com.pv.renderers;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.RendererInfo;

public interface ITWBBRendererQueue
{
	/**
	 * The numeric values do not follow declaration order: REPEAT_SINGLE is 1 and REPEAT_QUEUE is
	 * 2, so read the number with getValue rather than relying on ordinal().
	 */
	enum RepeatMode
	{
		REPEAT_NONE(0),
		REPEAT_QUEUE(2),
		REPEAT_SINGLE(1);
		
		private final int _value;
		
		RepeatMode(int v)
		{
		  _value = v;
		}
		
		public int getValue()
		{
		  return _value;
		}
	}
	
	void addItem(BeamInfo item);
	void addListener(QueueListener listener);
	void connect();
	void destroy();
	void destroySync();
	int findItemIndex(String songId);
	int getCount();
	BeamInfo getCurrentItem();
	int getCurrentIndex();
	BeamInfo getNextItem();
	int getDuration();
	int getPosition();
	String getQueueName();
	String getRendererId();
	String getRendererName();
	RendererInfo getRendererInfo();
	String getCurrentUrl();
	int getVolume();
	void initialize();
    boolean isConnected();
	boolean isEmpty();
	boolean isMuted();
	boolean isPlaying();
	boolean isRepeating();
	void pause();
	void play();
	void removeItem(int index);
	void removeListener(QueueListener listener);
	void reset();
	void setAutoPlay(boolean auto);
	void setIndex(int index);
	void setShuffled(boolean shuffled);
	void setVolume(int volume);
	void stop();
	void stopAsync();
	void stopSync();
}
