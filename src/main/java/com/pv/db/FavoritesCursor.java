/*
 * Builds a list of favorite items from a FavoritesDatabase query, turning each matching database
 * row into an ImageCache2 metadata item added to the MetadataLoader base. load remembers the
 * database, query and category, so refresh2, which setOption calls, can run the same query again
 * later. The category is turned into an object type by mapFavoritesType and used to filter rows,
 * where "Unknown" lets every row through. Each load ends by signalling the cache ready.
 */
package com.pv.db;

import android.database.Cursor;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.bitmap.ImageCache2;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.browse.BrowseCache;
import com.pv.nmcwrapper.context.NmcContext;
import com.pv.nmcwrapper.loader.MetadataLoader;
import com.pv.utils.Logger;

import java.util.HashMap;

/** this cursor overrides the default class of the MetadataLoader
 */
public class FavoritesCursor extends MetadataLoader {
	
	/**
	 * Filled in by load and read by refresh2, so refresh2 reloads nothing and returns false until
	 * load has run once.
	 */
	private FavoritesDatabase database;
	private String query;
	/**
	 * setOption may replace this before reloading, which changes the filter used on the next load.
	 */
	private String favoritesType;
	
	/**
	 * Create a new cursor, providing with the fields accessible through this cursor
	 * @param fields - set of fields supported by this cursor
	 * @throws Exception
	 */
	public FavoritesCursor(String fields[]) throws Exception {
		super(fields);
	}

	/**
	 * Returns true only when the cursor is open, load has already supplied a database and query,
	 * and the repeated load succeeds. Exceptions from load are logged and turned into false, not
	 * rethrown.
	 */
	public boolean refresh2() {
		boolean ok = false;
		if (!isClosed()) {
			super.requery();
			if (database!=null && query!=null) {
				try {
					load(database, query, favoritesType);
					ok = true;
				}
				catch (Exception ex) {
					Logger.error("FavoritesCursor", "Error requerying: " + ex);
				}
			}
		}
		return ok;
	}
	public void load(FavoritesDatabase favoritesDatabase, String query, String favoritesType) throws Exception
	{
		this.database = favoritesDatabase;
		this.query = query;
		this.favoritesType = favoritesType;
		
		super.refresh();
		
		// A null cursor adds no rows, but the cache is still signalled ready below.
		Cursor dbCursor = database.getFavorites(this.query);
		
		String favType = mapFavoritesType(this.favoritesType);
		
		// The do-while reads a row before it moves, so an empty cursor must skip the loop
		// entirely.
		if ((dbCursor!=null && dbCursor.getCount()!=0) )
		{
			dbCursor.moveToFirst();
			do
			{
				String objType = dbCursor.getString( dbCursor.getColumnIndex( "type" ));
				// For example, "VideoFavorites" maps to "Video", so only rows whose type column is
				// "Video" are added. A null or unrecognised category maps to "Unknown", and every
				// row passes.
				if ( favType.equals( "Unknown") || favType.equals( objType ))
				{
					ImageCache2 ic = new ImageCache2(-1, null);
					ic.setValue("ObjectType", objType);
					ic.setValue("nmc:isDirectory", (objType.equals("Directory") || objType.equals("PlaylistDirectory")) ? "true" : "false");
					// The hashcode column is an item key that is parsed into metadata. Title is
					// always set, possibly to null, while the other fields are copied only when
					// the key holds them.
					HashMap<String, String> metaData = NmcContext.parseItemKey(dbCursor.getString( dbCursor.getColumnIndex( "hashcode" )));
					ic.setValue("Title", metaData.get("Title"));
					if (metaData.containsKey("ObjectClass"))
						ic.setValue("ObjectClass", metaData.get("ObjectClass"));
					if (metaData.containsKey("Artist"))
						ic.setValue("Artist", metaData.get("Artist"));
					if (metaData.containsKey("Date"))
						ic.setValue("Date", metaData.get("Date"));
					if (metaData.containsKey("Resource@Size"))
						ic.setValue("Resource@Size", metaData.get("Resource@Size"));
					if (metaData.containsKey("Resource@Duration"))
						ic.setValue("Resource@Duration", metaData.get("Resource@Duration"));
					ic.setValue("nmc:hashCode", dbCursor.getString( dbCursor.getColumnIndex( "hashcode" )));
					ic.setValue("nmc:bookmark", dbCursor.getString( dbCursor.getColumnIndex( "bookmark" )));
					// The server column fills both the server hash code and the parent device.
					ic.setValue("nmc:serverHashCode", dbCursor.getString( dbCursor.getColumnIndex( "server" )));
					ic.setValue("nmc:icon", dbCursor.getString( dbCursor.getColumnIndex( "icon" )));
					ic.setValue("nmc:parentDevice", dbCursor.getString( dbCursor.getColumnIndex( "server" )));
					addItem(ic);
				}
			}
			while (dbCursor.moveToNext());
		}
		
		if (dbCursor!=null)
			dbCursor.close();
		
		// This runs even when no row matched, so waiters are released with an empty list.
		getCache().signalReady();
	}
	
	@Override
	protected MetadataCache createCache() throws Exception {
		return new MetadataCache();
	}


	@Override
	public BrowseCache getCache2() {
		// does not support cache
		return null;
	}

	@Override
	public void setOption(String category, boolean validate) {
		Logger.debug("FavoritesCursor", "goToBookmark");

		// The category is stored first, so the refresh2 below filters with it.
		favoritesType = category;

		// check if category is valid, then trigger load
		if ( mapFavoritesType(category)==null ) {
			notifyError(new NMCException("Invalid bookmark for Favorites", 9));
		}
		else {
			refresh2();
		}
	}
	

	public static String mapFavoritesType(String uri)
	{
		// Only the three names below map to a type; null or any other string gives "Unknown".
		String type = "Unknown";
		if (	uri!=null){
			if (uri.equals("MusicFavorites"))
				type = "Audio";
			else if (uri.equals("VideoFavorites"))
				type = "Video";
			else if (uri.equals("PhotoFavorites"))
				type = "Image";
		}
		return type;
	}
	
}
