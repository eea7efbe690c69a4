package com.pv.db;

import android.database.Cursor;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.nmcwrapper.context.NmcContext;
import com.pv.nmcwrapper.loader.MetadataLoader;
import com.pv.utils.Logger;

import java.util.HashMap;

public class UsageStatisticsCursor extends MetadataLoader {
	private String parentDevice;
	DBusage usageDb;
	private DBusage.Query query;
	private boolean needsRequery = false;
	private String filterType;
	private int limit;
	
	
	public UsageStatisticsCursor(String[] columns) throws Exception{
		super(columns);
		refresh();
	}
	
	
	/**
	 * Returns true only if at least one row passed the type filter; a null parent device throws
	 * NullPointerException.
	 */
	public boolean load(String filterType, String parentDevice, int limit, DBusage.Query query) {
		Logger.debug("UsageStatisticsCursor", "init");

		// do not allow null input parent device id
		if (parentDevice==null)
			throw new NullPointerException("Parent device can not be null!");
		
		// query type is required
		if (query==null) {
			Logger.debug("UsageStatisticsCursor", "Internal Error! Query can not be null");
		}

		
		this.parentDevice = parentDevice;
		this.limit = limit;
		this.query = query;

		// if filtering is activated, use unlimited database request
		int maxToReturn = 0;
		if (filterType!=null) {
			maxToReturn = limit;
			this.limit = 0;
		}

		Cursor resultCursor = queryCursor();
		// Restored so a later requery passes the caller's limit again.
		this.limit = limit;

		// if cursor exists, process it
		boolean foundMatching = false;
		if (resultCursor != null) {
			this.filterType = filterType;

			// Items are cleared only when a cursor came back, so a null result keeps the previous
			// items.
			trimCache();
			
			for (int i=0; i<resultCursor.getCount() && (maxToReturn<=0 || getCount()<maxToReturn); i++) {
				resultCursor.moveToPosition(i);
				HashMap<String, String> map = NmcContext.parseItemKey(resultCursor.getString(resultCursor.getColumnIndex("hashcode")));
				// A key without its type field parses to null; such a row has no object type.
				if (map == null) {
					map = new HashMap<String, String>();
				}
				String objType = map.get( "ObjectType" );

				// if type filter applies, test
				if ( filterType==null || (objType!=null && (objType.equals(filterType)||filterType=="Unknown") ) ) {
					map.put("nmc:hashCode", resultCursor.getString(resultCursor.getColumnIndex("hashcode")));
					map.put("nmc:bookmark", resultCursor.getString(resultCursor.getColumnIndex("bookmark")));
					map.put("nmc:serverHashCode", resultCursor.getString(resultCursor.getColumnIndex("server")));
					map.put("nmc:icon", resultCursor.getString(resultCursor.getColumnIndex("icon")));				
					map.put("nmc:isDirectory", "Directory".equals(objType)?"true":"false");
					map.put("nmc:parentDevice", resultCursor.getString(resultCursor.getColumnIndex("server")));
					
	
					// The index is the row position in the result, so filtered items can have gaps
					// such as 0, 3, 4.
					addItem(new ImageCache2(i, map));
					foundMatching = true;
				}
			}
			
			resultCursor.close();
		}
		
		return foundMatching;
	}


	/**
	 * Returns null while no usage database is set.
	 */
	private Cursor queryCursor() {
		if (usageDb!=null) {
			switch (query) {
			case TOP_PLAYED: return usageDb.getTopPlayed(limit, parentDevice);
			case MOST_RECENT: return usageDb.getMostRecent(limit, parentDevice);
			}
		}
		
		return null;
	}


	/**
	 * Only flags the reload and notifies observers; the reload itself happens in the next requery.
	 */
	public void scheduleRequery() {
		needsRequery = true;
		onChange(true);
	}
	
	
	/**
	 * requery the cursor and, if a requery was scheduled, reload the tables
	 */
	@Override
	public boolean requery()
	{
		boolean result = true;
		super.requery();
		Logger.debug("UsageStatisticsCursor", "requery");		
		
		// reload only when a deferred requery was scheduled
		if (needsRequery) {
			result = load(filterType, parentDevice, limit, query);
			needsRequery = false;
		}
		
		return result;
	}
}
