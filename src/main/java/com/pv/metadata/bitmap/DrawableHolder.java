/*
 * Wraps either a ready drawable or a resource id that is resolved on demand. The ready drawable
 * takes precedence, and getDrawable returns null when neither is usable.
 */
package com.pv.metadata.bitmap;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class DrawableHolder
{
	private Drawable drawable;
	private Resources resources;
	private int resId;
	
	public DrawableHolder(Resources resources, int id)
	{
		this.resources = resources;
		this.resId = id;
	}
	
	public DrawableHolder(Drawable drawable)
	{
		this.drawable = drawable;
	}
	
	public Drawable getDrawable()
	{
		Drawable drawable = null;
		
		if(this.drawable != null)
		{
			drawable = this.drawable;
		}
		else if(this.resources != null && this.resId > 0)
		{
			// Resolved anew on every call; ids of 0 or below are treated as absent.
			drawable = this.resources.getDrawable(this.resId);
		}
		
		return drawable;
	}
}
