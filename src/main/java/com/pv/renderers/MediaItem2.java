/*
 * Holds one playable entry, with its title, URL, duration and an active flag.
 */
package com.pv.renderers;

public class MediaItem2
{
	private boolean active;
	private String url;
	private String title;
	private long duration;
	
	/**
	 * The constructor is package-private, so only classes in this package can create items.
	 * Duration is fixed at construction because there is no setter for it.
	 */
	MediaItem2(boolean active, String title, String url, long duration)
	{
		this.active = active;
		this.title = title;
		this.url = url;
		this.duration = duration;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public	long getDuration()
	{
		return this.duration;
	}
	
	public boolean isActive()
	{
		return this.active;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
}
