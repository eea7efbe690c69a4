package com.pv.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

/**
 * <p>
 * Database class used to record bookmark play statistics.
 * </p>
 * 
 * <p>
 * This class contains ordered data about bookmark plays per server: most played and most recently played.
 * </p>
 */
public class DBusage implements SQLiteDatabase.CursorFactory {

	/** The utility column names used for the usage table in the data base. */
	private static final String[] columns = { "hashcode", "type",
			"server", "bookmark", "icon", "createtime", "lastplaytime", "totalplaycount" };

	/** The table's content Uri, to trigger content changes */
	public static final Uri contentUri = Uri.parse("content://DBusage/usage");

	/** The current Android context used by this database class */
	private Context context;

	/** The database handle. */
	private SQLiteDatabase database;

	/** The full name of the database file, that includes path and .db extension. */
	private String dbName;

	/**
	 * {@link SQLiteOpenHelper} that allows to open and update database version.
	 * This helper should be created only once in the constructor.
	 * 
	 */
	private UsageOpenHelper helper;

	/** Indicates if database is open or closed. */
	private boolean opened = false;

	/**
	 * Pending updates to play statistics. The list entries are committed to
	 * the database by {@link #flushPending()}.
	 */
	private ArrayList<UsageEntry> pendingEntries = new ArrayList<UsageEntry>();
	
	/** Handles notifying associated cursor for data changes */
	private UsageStatisticsCursor listener;

	/** Maximum database size in bytes. NOTE: Set externally
	 * via constructor input argument, using MB measurement unit.  */
	private static long maxSizeBytes;

	/**
	 * The Enum Query.
	 */
	public enum Query {
		
		/** The top played. */
		TOP_PLAYED,
		
		/** The most recent. */
		MOST_RECENT;
	}

	/**
	 * Play statistics for one bookmark on one server. Entries sit in pendingEntries until
	 * flushPending writes their counters back.
	 */
	public class UsageEntry {

		/** The hashcode. */
		private String hashcode;

		/** The type. */
		private String type;

		/** The server. */
		private String server;

		/** The bookmark. */
		private String bookmark;

		/** The icon. */
		private String icon;
		
		/**
		 * Holds the server name. readEntry fills it from the "server" column, and flushPending
		 * uses it as the server filter.
		 */
		private String device;

		/** When the bookmark was created. */
		private long createTime;

		/** When the bookmark was last played. */
		private long lastPlayTime;

		/** How many times the bookmark was played. */
		private long totalPlayCount;

		/**
		 * Used for a first play: both timestamps are set to now and the play count starts at 1.
		 */
		UsageEntry(String hashcode, String type, String server, String bookmark,
				String icon, String device) {
			super();
			this.hashcode = hashcode;
			this.type = type;
			this.server = server;
			this.bookmark = bookmark;
			this.icon = icon;
			this.createTime = System.currentTimeMillis();
			this.lastPlayTime = System.currentTimeMillis();
			this.totalPlayCount = 1;
			this.device = device;
		}
		
		/**
		 * Used when an existing row is read back from the usage table.
		 */
		UsageEntry(String hashcode, String type, String server, String bookmark,
				String icon, String device, long createTime, long lastPlayTime, 
				long totalPlayCount) {
			super();
			this.hashcode = hashcode;
			this.type = type;
			this.server = server;
			this.bookmark = bookmark;
			this.icon = icon;
			this.device = device;
			this.createTime = createTime;
			this.lastPlayTime = lastPlayTime;
			this.totalPlayCount = totalPlayCount;
		}

		public String getHashcode() {
			return hashcode;
		}

		public String getType() {
			return type;
		}

		public String getBookmark() {
			return bookmark;
		}

		public String getIcon() {
			return icon;
		}

		public String getDevice() {
			return device;
		}

		public long getCreateTime() {
			return createTime;
		}

		public long getLastPlayTime() {
			return lastPlayTime;
		}

		public void setLastPlayTime(long playTime) {
			this.lastPlayTime = playTime;
		}

		public long getTotalPlayCount() {
			return totalPlayCount;
		}

		public void setTotalPlayCount(long playCount) {
			this.totalPlayCount = playCount;
		}
	}

	/**
	 * Instantiates a new DBusage.
	 * 
	 * @param context
	 *            The calling Android application or activity context.
	 * @param fileName
	 *            The name of the database file, that must include .db extension.
	 * @param maxSizeMegaBytes
	 *            The maximum DB file size, in MB.
	 * @param listener
	 *            The cursor notified of data changes; it queries this database.
	 */
	public DBusage(Context context, String fileName, long maxSizeMegaBytes, UsageStatisticsCursor listener) {		

		this.context = context;
		
		if (fileName == null) {
			throw new NullPointerException("DBFile name can not be null!");
		}

		// Only 2 through 100 MB pass, because a value of 1 is rejected.
		if (maxSizeMegaBytes <= 1 | maxSizeMegaBytes > 100) {
			throw new IllegalStateException(
					"Max  DBusage size can only be between 1 - 100 MB");
		}
		
		if (listener == null) {
			throw new NullPointerException(
					"Internal Error! Usage Statistics cursor can not be null!");
		}

		this.dbName = fileName;
		// Example: 10 MB gives 10 * 1024 * 1024 = 10,485,760 bytes. The field is static, so the
		// last instance constructed sets the limit for every instance.
		maxSizeBytes = maxSizeMegaBytes * 1024 * 1024;
		this.helper = new UsageOpenHelper(context, dbName);
		this.listener = listener;
		listener.usageDb = this;
	}

	/**
	 * Open the db for writing.
	 * 
	 * @return This database instance.
	 * @throws SQLException
	 *             the SQL exception during runtime.
	 */
	public DBusage open() throws SQLException {
		openDatabase();
		return this;
	}

	/**
	 * Open the database connection.
	 * 
	 * @return The SQLiteDatatbase writable handle.
	 */
	private SQLiteDatabase openDatabase() {

		// Open db connection ONLY if not already open
		if (!this.opened) {
			// getWritableDatabase creates the file, or upgrades it, through UsageOpenHelper on
			// first use.
			this.database = this.helper.getWritableDatabase();
		}

		// Every call reapplies the size limit and the CREATE TABLE below, so a missing usage table
		// is rebuilt on open.
		this.opened = true;

		// Set maximum db file size.
		database.setMaximumSize(maxSizeBytes);

		// Create the "usage" table.
		database.execSQL("CREATE TABLE IF NOT EXISTS usage (hashcode VARCHAR PRIMARY KEY, type VARCHAR, server VARCHAR, bookmark VARCHAR, icon VARCHAR, createtime LONG NOT NULL DEFAULT 0, lastplaytime LONG NOT NULL DEFAULT 0, totalplaycount LONG NOT NULL DEFAULT 0);");

		return database;
	}

	/**
	 * Close the db connection and commit pending statistics.
	 */
	public void close() {
		flushAndClose();
	}

	/**
	 * Flushes deferred statistics updates to the database and closes the
	 * database connection.
	 */
	private void flushAndClose() {

		// flushPending needs an open database, so pending counters are written only when a
		// connection exists.
		if (this.opened) {

			// Flush update deferred statistics
			flushPending();

			// Close database connection
			this.helper.close();
		}

		this.opened = false;
	}
	
	/**
	 * Updates bookmark statistics for every play event.
	 * 
	 * @param hashCode
	 *            the unique row hash identifier.
	 * @param type
	 *            the bookmark item type.
	 * @param bookmark
	 *            the bookmark entry that was played.
	 * @param icon
	 *            the bookmark icon.
	 * @param device
	 *            the device (server) the bookmark belongs to.
	 * @return the total playCount of the specified item.
	 */
	public long recordUsage(String hashCode, String type, String bookmark, String icon, String device) {
		
		// device is both the server filter for the lookup and the stored server value.
		if (device == null)
			throw new NullPointerException("device can not be null!");
		
		// The total number of times this bookmark was played
		long totalPlayCount;
		
		// Does bookmark entry already exist?
		UsageEntry entry = findEntry(hashCode, device);
	
		// Update the number of times this bookmark was played
		if (entry != null) {
			// The row was read from the database, which flushPending brought up to date on the
			// previous call. Incrementing it in memory therefore continues from the stored count.
			entry.setTotalPlayCount(entry.getTotalPlayCount()+1);
			entry.setLastPlayTime(System.currentTimeMillis());
			totalPlayCount = entry.getTotalPlayCount();
		}
	
		// This is a new usage entry, add to statistics db.
		else {
			// The device argument fills both the server and the device fields.
			entry = new UsageEntry(hashCode, type, device, bookmark, icon, device);
			totalPlayCount = entry.getTotalPlayCount();
			// hashcode alone is the primary key, so replace overwrites any row with this hashcode,
			// whatever its server.
			insertEntry(entry, device);
		}
		
		// Caching before flushing means the new count reaches the table on this call. The list is
		// not cleared by flushPending, so every cached entry is written again on later flushes.
		cacheEntry(entry);
		flushPending();
		
		return totalPlayCount;
	}

	/**
	 * Inserts a new bookmark entry into the usage table.
	 * 
	 * @param entry
	 *            the usage entry to insert.
	 * @param server
	 *            the server the entry belongs to.
	 * @return the row id of the inserted entry, or -1 on failure.
	 */
	private long insertEntry(UsageEntry entry, String server) {
		
		long rowId = -1; // Row id of the inserted entry, or -1
		
		// Create the new entry using values.
		try {
			ContentValues values = new ContentValues();
			values.put("hashcode", entry.getHashcode());
			values.put("type", entry.getType());
			values.put("server", server);
			values.put("bookmark", entry.getBookmark());
			values.put("icon", entry.getIcon());
			values.put("createtime", entry.getCreateTime());
			values.put("lastplaytime", entry.getLastPlayTime());
			values.put("totalplaycount", entry.getTotalPlayCount());		
		
			// replace inserts, or deletes a conflicting row and inserts; it returns -1 on failure.
			rowId = database.replace("usage", null, values);	
			
			// Notify binded cursor of data changes.
			this.listener.scheduleRequery();
		}
		catch (Exception ex) {
			// Any failure, including a database that was never opened, yields -1 and skips the
			// requery.
			rowId = -1;
		}
		
		return rowId;
	}

	/**
	 * Finds the usage entry stored for the given hashcode and server.
	 * 
	 * @param hashcode
	 *            The unique row hash identifier.
	 * @param server
	 *            The server the entry belongs to.
	 * @return the usage entry, or null if no item was found for the
	 *         specified hashcode and server.
	 */
	private UsageEntry findEntry(String hashcode, String server) {
		
		// Quotes are doubled for the SQL literal. For example, O'Neil becomes 'O''Neil'.
		try {	
			
			// Select by hashcode and server
			String selection = "hashcode= '" + hashcode.replace("'", "''") + "' AND server = '" + server.replace("'", "''") + "'";
			
			// Passing this as the factory makes the result a UsageCursor through newCursor.
			Cursor cursor = database.queryWithFactory(this, true, 
					"usage", columns, selection, null, null, null,	null, null);
			
			if (cursor != null) {
				
				UsageEntry entry = null;
				
				// Read the first available entry from query result
				if (cursor.moveToFirst()) {
					// readEntry returns null if a column cannot be read, so null here also means
					// "unreadable".
					entry = readEntry(cursor);
				}
				
				// Close cursor statement.
				cursor.close();
				
				// Return first available entry, or null.
				return entry;
			}
		}
		catch (Exception ex) {}
		
		// Also reached on any exception, for example when the database is not open.
		return null;		
	}

	/**
	 * Exclusive query by server name.
	 * 
	 * @param orderBy the order by
	 * @param limit the limit, or 0 or less for no limit
	 * @param server the server whose entries are queried
	 * @return the cursor, or null if the query failed
	 */
	private Cursor queryByServer(String orderBy, int limit, String server) {
		
		Cursor cursor = null;

		// A limit of 10 becomes "LIMIT 10"; 0 or less means no LIMIT clause.
		try {	
			// Select by server
			String selection = "server= '" + server.replace("'", "''") + "'";
			
			// Limit output
			String limiter = limit > 0 ? String.valueOf(limit) : null;
			
			cursor = database.queryWithFactory(this, true, 
					"usage", columns, selection, null, null, null,	orderBy, limiter);
			
			// On a UsageCursor this registers an observer, so notifyChange in flushPending makes
			// the cursor requery. If the query fails, the exception turns the result into null.
			cursor.setNotificationUri(this.context.getContentResolver(), contentUri);		
		}
		catch (Exception ex) {
			cursor = null;
		}
		
		return cursor;
	}

	/**
	 * Ordered query by the most played bookmarks.
	 * 
	 * @param limit the limit
	 * @param server the server whose entries are queried
	 * @return the cursor
	 */
	public Cursor getTopPlayed(int limit, String server) {
		
		// Rejecting null here keeps the failure visible; inside queryByServer it would only
		// produce a null cursor.
		if (server == null)
			throw new NullPointerException("device can not be null!");
		
		// Highest play count first; ties keep whatever order SQLite returns.
		String orderBy = "totalplaycount DESC";
		return queryByServer(orderBy, limit, server);
	}

	/**
	 * Ordered query for the most recently played bookmarks.
	 * 
	 * @param limit the limit
	 * @param server the server whose entries are queried
	 * @return the cursor
	 */
	public Cursor getMostRecent(int limit, String server) {
		
		if (server == null)
			throw new NullPointerException("device can not be null!");
		
		// Most recently played first, using the epoch milliseconds stored at each play.
		String orderBy = "lastplaytime DESC";
		return queryByServer(orderBy, limit, server);
	}
	
	/**
	 * Reads a UsageEntry item from a cursor.
	 * 
	 * @param cursor
	 *            the Cursor.
	 * @return the UsageEntry item, or null if it could not be read.
	 */
	private final UsageEntry readEntry(Cursor cursor) {

		UsageEntry entry = null;

		try {
			
			// A missing column gives index -1, the read throws, and the method returns null.
			String hashcode = cursor.getString(cursor.getColumnIndex("hashcode"));
			String type = cursor.getString(cursor.getColumnIndex("type"));
			String server = cursor.getString(cursor.getColumnIndex("server"));
			String bookmark = cursor.getString(cursor.getColumnIndex("bookmark"));
			String icon = cursor.getString(cursor.getColumnIndex("icon"));
			long createtime = cursor.getLong(cursor.getColumnIndex("createtime"));
			long lastPlayTime = cursor.getLong(cursor.getColumnIndex("lastplaytime"));
			long totalPlayCount = cursor.getLong(cursor.getColumnIndex("totalplaycount"));
			// device comes from the same column as server, so for read entries the two always
			// match.
			String device = cursor.getString(cursor.getColumnIndex("server"));

			entry = new UsageEntry(hashcode, type, server, bookmark, icon, device,
					createtime, lastPlayTime, totalPlayCount);
		}
		catch (Exception ex) {}
		
		return entry;
	}

	/**
	 * Updates the play statistics of a usage entry.
	 * 
	 * @param hashcode
	 *            the unique entry identifier.
	 * @param lastPlayTime
	 *            the most recent time the bookmark was played.
	 * @param totalPlayCount
	 *            the number of times the bookmark was played.
	 * @param server the server the entry belongs to.
	 * @return true, if successful
	 */
	private boolean updateCounters(String hashcode, long lastPlayTime,
			long totalPlayCount, String server) {
		
		boolean result = false;
		
		try {
			ContentValues values = new ContentValues();
			values.put("lastplaytime", lastPlayTime);
			values.put("totalplaycount", totalPlayCount);
	
			// Success means at least one row matched both hashcode and server. A cached entry
			// whose row is gone counts as a failure, without an exception.
			if (database.update("usage", values, 
					"hashcode= '" + hashcode.replace("'", "''") + "' AND server = '" + server.replace("'", "''") + "'", null) > 0) {
		        result = true;
			}			
		}
		catch (Exception ex) {}
					
		return result;
	}
	
	/**
	 * Adds a usage entry to the cache; does not add duplicates. The cache is
	 * committed to the database by {@link #flushPending()}.
	 * 
	 * @param entry the entry
	 */
	private void cacheEntry(UsageEntry entry) {
		
		// Check if there's an entry like this one in the cache.
		UsageEntry cachedEntry = findCached(entry.getHashcode());
		
		// Found an entry, update it
		if (cachedEntry != null && cachedEntry.getDevice().equals(entry.getDevice())) {
			// findCached matches on hashcode alone and ignores case, so the slot is updated only
			// when its server also matches.
			cachedEntry.setLastPlayTime(entry.getLastPlayTime());
			cachedEntry.setTotalPlayCount(entry.getTotalPlayCount());
		}
		
		// Nothing in cache yet for this server, make a new entry
		else {
			if (cachedEntry != null) {
				this.pendingEntries.remove(cachedEntry);
			}
			this.pendingEntries.add(entry);
		}
	}
	
	/**
	 * Search for the hashcode within a collection of usage entries; the method
	 * compares hashcode of each entry in the list.
	 * 
	 * @param hashcode
	 *            The hashcode to search for.
	 * @return The entry that contains the matching hashcode or NULL if the
	 *         entry was not found.
	 */
	private UsageEntry findCached(String hashcode) {
		
		UsageEntry entry = null;
		
		if (this.pendingEntries == null || this.pendingEntries.isEmpty()) {
			return entry;
		}
		
		// Linear scan; the cost grows with every distinct bookmark cached during this session.
		for (UsageEntry current : this.pendingEntries) {
			
			if (current.getHashcode().equalsIgnoreCase(hashcode)) {
				entry = current;
				break;
			}
		}
		
		return entry;
	}

	
	/**
	 * Flush bookmark statistics to the database. The method will commit the
	 * most recent playcount value for each of the cached pending entries.
	 * 
	 * @return the number of successful updates; a value of 0 indicates that no
	 *         entries were updated.
	 */
	private int flushPending() {
		
		int count = 0;

		// With nothing cached, no transaction is opened and no change notification is sent.
		if (this.pendingEntries == null || this.pendingEntries.isEmpty()) {
			return count;
		}
		
		// Convert all pending update entries to a db transaction
		this.database.beginTransaction();

		// updateCounters swallows its own errors, so a failed row does not stop the commit of the
		// others.
		try {
			
			for (UsageEntry current : this.pendingEntries) {

				if (updateCounters(current.getHashcode(),
						current.getLastPlayTime(), current.getTotalPlayCount(), current.getDevice())) {
					count++;
				}
			}

			// Commit update transaction
			this.database.setTransactionSuccessful();
			
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise it
			// rolls back and the exception propagates.
			this.database.endTransaction();
		}
		
		// Force cursor requery of data since there where data changes.
		context.getContentResolver().notifyChange(contentUri, null);

		return count;
	}
	
	/**
	 * Called by SQLite for every query made with this as factory.
	 */
	@Override
	public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
			String editTable, SQLiteQuery query) {
    	UsageCursor cursor = new UsageCursor(db, driver, editTable, query);
        return cursor;
	}
	
	/**
	 * Cursor that requeries itself when its notification Uri reports changes.
	 */
    public class UsageCursor extends SQLiteCursor {

    	ContentObserver observer;
    	
		public UsageCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		/**
		 * new Handler() binds to the calling thread's Looper, so this must run on a thread that
		 * has one. onChange is delivered there.
		 */
		@Override
		public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
			
			super.setNotificationUri(cr, notifyUri);
			
			Handler handler = new Handler();
			observer = new ContentObserver(handler) {
				
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					requery();
				}
			};
			
			// notifyForDescendants is true, so changes to sub-paths of the Uri also trigger a
			// requery.
			context.getContentResolver().registerContentObserver(
						notifyUri, true, observer);
		}

		@Override
		public void close() {
			super.close();
			// observer is null when setNotificationUri was never called on this cursor.
			if (observer != null) {
				context.getContentResolver().unregisterContentObserver(
						observer);
			}
		}
    }
    
	/**
	 * <p>
	 * SQLiteOpenHelper that handles DB creation and upgrades.
	 * </p>
	 * 
 */
private static class UsageOpenHelper extends SQLiteOpenHelper {

		/**
		 * Instantiates a new DBUsage open helper.
		 * 
		 * @param context
		 *            The Android context.
		 * @param dbFileName
		 *            Database filename.
		 */
		UsageOpenHelper(Context context, String dbFileName) {
			// The schema version is 2. Raising it runs onUpgrade, which drops all statistics.
			super(context, dbFileName, null, 2);
		}

		/**
		 * Executes the create table SQL statement.
		 * 
		 * @param db
		 *            The open connection to SQLite database.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			// Create a new table
			String createSql = "CREATE TABLE IF NOT EXISTS usage " +
					"(hashcode VARCHAR PRIMARY KEY, " +
					"type VARCHAR, " +
					"server VARCHAR, " +
					"bookmark VARCHAR, " +
					"icon VARCHAR, " +
					"createtime LONG NOT NULL DEFAULT 0, " +
					"lastplaytime LONG NOT NULL DEFAULT 0, " +
					"totalplaycount LONG NOT NULL DEFAULT 0);";
			
			db.execSQL(createSql);
			db.setVersion(2);
		}

		/**
		 * Reset table and build latest schema.
		 * 
		 * @param db
		 *            The db.
		 * @param oldVersion
		 *            The old version.
		 * @param newVersion
		 *            The new version.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		    // Drop table
			String dropSql = "DROP TABLE IF EXISTS usage";
		    // Any version change discards every row; no data is migrated.
		    db.execSQL(dropSql);
		    
		    // Create new table
		    onCreate(db);
		}
	}

}
