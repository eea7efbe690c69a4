/*
 * Supplies a fallback value for the "ExtraInfo" key, built from other fields of the item according
 * to its ObjectType. Audio and music albums get artist and album, video gets its duration, images
 * their date, and servers and renderers their device model fields.
 */
package com.pv.nmcwrapper.icon;

import com.pv.metadata.bitmap.ImageCache2;

public class ExtraInfoProvider implements ImageCache2.FallbackSource
{

	private String[] keys = new String[] { "ExtraInfo" };

	@Override
	public String resolve(String key, ImageCache2 item)
	{
		if( key.equals("ExtraInfo") )
		{
			String objectType = item.getString("ObjectType"),
					objectClass = item.getString("ObjectClass");

			if( objectType != null )
			{
				// With Artist "A" and Album "B" the result is "A / B"; with only the album it is
				// "B"; with neither it is "" rather than null.
				if( objectType.equals("Audio") || (objectClass != null && objectClass.equals("object.container.album.musicAlbum")) )
				{
					String artist = new String();
					String artistName = item.getString("Artist");
					if( artistName != null )
						artist += artistName;

					String album = item.getString("Album");
					if( album != null )
					{
						if( artist.length() > 0 )
							artist += " / ";
						artist += album;
					}

					return artist;
				}
				else if( objectType.equals("Video") )
					return item.getString("Resource@Duration");
				else if( objectType.equals("Image") )
					return item.getString("Date");
				else if( objectType.equals("Server") || objectType.equals("Renderer") )
				{
					return "Manufacturer: " + item.getString("manufacturer")
							+ ", ModelName: " + item.getString("modelName")
							+ ", ModelNumber: " + item.getString("modelNumber");
				}
			}
		}

		// Reached for any other key, a null ObjectType, or a type that is not listed.
		return null;
	}


	@Override
	public String[] getResolvableKeys()
	{
		return keys;
	}

}
