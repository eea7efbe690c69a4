/*
 * Resolves the "nmc:icon" drawable for an item and decides whether that icon can be drawn right
 * away. Servers and renderers go first to the subclass hooks. Other items, or hooks that return
 * null, fall back to a drawable named by ObjectClass and then by ObjectType. A null item gets the
 * "Loading" drawable, and any other key yields null.
 */
package com.pv.nmcwrapper.icon;

import android.graphics.drawable.Drawable;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.drawable.DrawableCache;
import com.pv.utils.Logger;

import java.util.LinkedList;

public abstract class IconResolver extends DrawableCache
{
	public final String logTag = "NMCIconResolver";

	/**
	 * Static, so it is shared by every resolver instance; each ObjectClass is logged only the
	 * first time it is seen.
	 */
	static LinkedList<String> loggedClasses = new LinkedList<String>();



	@Override
	public Drawable createDrawable(ImageCache2 item, String key, int width, int height)
	{
		Drawable result = null;

		if( key.equals("nmc:icon") )
		{
			if( item != null )
			{
				String type = item.getString("ObjectType"),
						iconClass = item.getString("ObjectClass");

				if( type != null && type.equals("Renderer") )
					result = getRendererIcon(item, width, height);
				else if( type != null && type.equals("Server") )
					result = getServerIcon(item, width, height);

				// ObjectClass is tried before ObjectType, so a more specific class drawable wins
				// when both exist.
				if( result == null && iconClass != null )
				{
					result = getDrawable(iconClass);
					if( loggedClasses.indexOf(iconClass) < 0 )
					{
						Logger.verbose(logTag, item.getString("Title") + " = " + iconClass);
						loggedClasses.add(iconClass);
					}
				}

				if( result == null && type != null )
					result = getDrawable(type);
			}
			else
				result = getDrawable("Loading");
		}

		return result;
	}


	@Override
	public boolean canDraw(ImageCache2 item, String key, int width, int height)
	{
		boolean result = false;
		
		// Other keys and null items are reported drawable at once, as are items without an image
		// url.
		if( !key.equals("nmc:icon") || item == null )
			result = true;
		else
		{
			String type = item.getString("ObjectType");
			// Servers and renderers are never drawn immediately.
			if( type != null && (type.equals("Server") || type.equals("Renderer")) )
				result = false;
			else
			{
				// Draw immediately if there is no image url available
				String url = item.getBitmapUrl(key, width, height);
				if( url == null )
					result = true;
				else
				{
					// A nocover placeholder url gives false; any other url gives true.
					result = !isNoCoverUrl(url);
				}
			}
		}

		return result;
	}


	/**
	 * Determines if UPnP server returned nocover_xxx.jpg
	 * url instead of actual image.
	 */
	public static boolean isNoCoverUrl(String url)
	{
		boolean noCover = false;

		if( url != null && url.contains("/nocover_") )
		{
			if( url.contains("audio.jpg") || url.contains("photo.jpg") )
				noCover = true;
			else if( url.contains("video.jpg") && !url.contains("http://127.0.0.1") )
				noCover = true;
		}

		return noCover;
	}


	public abstract Drawable getRendererIcon(ImageCache2 item, int width, int height);

	public abstract Drawable getServerIcon(ImageCache2 item, int width, int height);
}
