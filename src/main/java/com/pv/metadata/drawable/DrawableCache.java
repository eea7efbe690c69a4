/*
 * Keeps drawables loaded from resources, one per field, plus a default one. Subclasses decide
 * through canDraw and createDrawable whether and how to build a drawable for an ImageCache2 field
 * at a given width and height.
 */
package com.pv.metadata.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.pv.metadata.bitmap.DrawableHolder;
import com.pv.metadata.bitmap.ImageCache2;

import java.util.HashMap;

public abstract class DrawableCache {
	HashMap<String,DrawableHolder>	drawables = new HashMap<String,DrawableHolder>();
	DrawableHolder			defaultDrawable = null;
	public Drawable getDrawable(String field)
	{
		// Returns null for a field with no registered holder; putDrawable replaces any earlier
		// holder for the same field.
		return drawables.containsKey(field) ? drawables.get(field).getDrawable() : null;
	}
	public void putDrawable(String field, Resources resources, int drawableResId)
	{
		drawables.put(field, new DrawableHolder(resources, drawableResId));
	}
	public abstract boolean canDraw(ImageCache2 ic, String field, int width, int height);
	public abstract Drawable createDrawable(ImageCache2 ic, String field, int width, int height);
	public void setDefaultDrawable(Resources resources, int drawableResId)
	{
		defaultDrawable = new DrawableHolder(resources, drawableResId);
	}

}
