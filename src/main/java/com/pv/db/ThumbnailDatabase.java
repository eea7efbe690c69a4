package com.pv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pv.metadata.bitmap.BitmapSource;
import com.pv.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Thumbnail cache backed by SQLite. Access counters are cached in memory and written on release.
 * When an insert fails, the oldest thumbnails are purged.
 */
public class ThumbnailDatabase implements BitmapSource {

	/** The utility column names used for the thumbnail table in the data base. */
	public static final String[] columns = { "uri", "image", "type", "bytecount",
			"createtime", "lastgettime", "totalgetcount" };

	/** The database handle. */
	private SQLiteDatabase database;

	/** True if database is open, false if closed. */
	private boolean opened;

	/** The name of the database file. */
	private String dbName;

	/** {@link SQLiteOpenHelper} that handles the database creation and updates. */
	private ThumbnailOpenHelper helper;

	/** Preferred image MAX width. */
	private int preferredWidth = 0;

	/** Preferred image MAX height. */
	private int preferredHeight = 0;

	/**
	 * Shrink percent without the percent (%) sign: the share of the most
	 * recently used thumbnails that is kept when the database is shrunk.
	 */
	public static int shrinkPercent;

	/** Maximum database size in bytes. */
	private static long maxSizeBytes;
	
	private final Context context;
	
	/** Cached usage counters pending to be written to the database. */
	private ArrayList<ThumbnailEntry> entries = new ArrayList<ThumbnailEntry>();

	/**
	 * Instantiates a new thumbnail database.
	 * 
	 * @param context
	 *            the android application context.
	 * @param fileName
	 *            the database file name.
	 * @param maxSizeMegaBytes
	 *            the maximum DB file size, in MB.
	 * @param bitmapWidth
	 *            the maximum thumbnail width.
	 * @param bitmapHeight
	 *            the maximum thumbnail height.
	 * @param shrinkPercent
	 *            the percent to shrink the db to when it becomes full.
	 */
	public ThumbnailDatabase(Context context, String fileName, long maxSizeMegaBytes,
			int bitmapWidth, int bitmapHeight, int shrinkPercent) {
		
		super();
		
		this.context = context;

		if (fileName == null) {
			throw new NullPointerException("DBFile name can not be null!");
		}

		if (maxSizeMegaBytes <= 1 | maxSizeMegaBytes > 100) {
			throw new IllegalStateException(
					"Max Thumbs DB size can only be between 1 - 100 MB");
		}

		// Zero is accepted for either dimension.
		if (bitmapWidth < 0 | bitmapHeight < 0) {
			throw new IllegalStateException(
					"Preferred Thumb width or Height can not be less than 0");
		}

		// Only 2 through 100 pass, because a value of 1 is rejected.
		if (shrinkPercent <= 1 | shrinkPercent > 100) {
			throw new IllegalStateException(
					"DB Shrink percentage can be between 1 - 100 only");
		}

		this.dbName = fileName;
		// Static: the last instance constructed sets the size limit for every instance.
		ThumbnailDatabase.maxSizeBytes = maxSizeMegaBytes * 1024 * 1024;
		this.preferredWidth = bitmapWidth;
		this.preferredHeight = bitmapHeight;
		// Also static, so shrinks in any instance use the last constructed percentage.
		ThumbnailDatabase.shrinkPercent = shrinkPercent;
		this.helper = new ThumbnailOpenHelper(context, dbName);
	}

	/**
	 * Empties this Thumbnail database.
	 */
	public void clear() {
		
		// clear ends with closeDatabase, so the database is closed afterwards, and open() must be
		// called again before further queries.
		openDatabase();
		// onUpgrade ignores its version arguments and simply drops and recreates the thumbs table.
		helper.onUpgrade(database, 2, 2);
		closeDatabase();
	}
	
	/**
	 * Open the db for writing.
	 * 
	 * @return This database instance.
	 * @throws SQLException
	 *             the SQL exception during runtime.
	 */
	public ThumbnailDatabase open() throws SQLException {
		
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
			database = helper.getWritableDatabase();
		}

		// Every call reapplies the size limit and recreates the thumbs table if it is missing.
		this.opened = true;

		// Set maximum db file size.
		database.setMaximumSize(maxSizeBytes);

		// Create thumbnail table
		String thumbsSql = "CREATE TABLE IF NOT EXISTS thumbs (uri VARCHAR PRIMARY KEY, image BLOB NOT NULL, "
				+ "type TEXT NOT NULL, tag VARCHAR, bytecount LONG NOT NULL DEFAULT 0, "
				+ "createtime LONG NOT NULL DEFAULT 0, lastgettime LONG NOT NULL DEFAULT 0, "
				+ "totalgetcount LONG NOT NULL DEFAULT 0);";
		
		database.execSQL(thumbsSql);

		return database;
	}

	/**
	 * Shrinks the database by removing a portion of the oldest thumbnail
	 * entries. Note, the least recently used bitmap in the database has the
	 * earliest (lowest) "lastgettime" value.
	 * 
	 * @param percent
	 *            the percentage number, e.g., 25% enter "25". A value of 100
	 *            clears the database; other values outside 1 - 99 are ignored.
	 */
	public void shrink(int percent) {
		
		// Clearing closes the database, so it is reopened if it was open before.
		if (percent == 100) {
			boolean wasOpen = this.opened;
			clear();
			if (wasOpen) {
				openDatabase();
			}
		}
		else if (percent > 0 && percent < 100) {
		
			// Calculate the table row where shrinkage should take place
			int shrinkStartEntry = countThumbnails() * percent / 100;	
			
			// Example: 200 thumbnails at 25 percent give a cut position of 200 * 25 / 100 = 50.
			// Rows older than the 51st most recent are deleted, and ties with it are kept. With no
			// rows, moveToPosition fails, getLong throws, and nothing is deleted.
			try {
				String[] columns = { "lastgettime" };
				
				// Sort entries by most recently used . . .
				Cursor cursor = database.query("thumbs", columns, null,
						null, null, null, "lastgettime DESC");
				
				// Move to location in table where shrinkage should take place
				cursor.moveToPosition(shrinkStartEntry);
				
				// Store the access time of the shrinkage location.
				long limit = cursor.getLong(cursor.getColumnIndex("lastgettime"));
				
				// Start real shrink in database table where entries have
				// earlier access time than the shrinkage location. 
				int count = database.delete("thumbs",
						"lastgettime < " + limit, null);	
				
				// Close cursor
				cursor.close();
				
				// Errors during the shrink are swallowed, so a failed shrink leaves the table as
				// it was.
				Logger.warn("DBthumbs", "Database shrunk, " + count
						+ " oldest bitmaps purged.");
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Saves an image bitmap under the given uri.
	 */
	@Override
	public boolean saveBitmap(String uri, String tag, Bitmap bmp) {
		
		// Make a new thumbnail
		Thumbnail thumb = new Thumbnail(bmp, uri, tag);
		
		// Insert into database.
		long result = insert(thumb);
		
		// replace returns the new row id, or -1 on failure.
		return result > 0 ? true : false;
	}

	/**
	 * Returns the bitmap object asigned to the input URI
	 * 
	 * @param uri the bitmap URI.
	 * @return a bitmap or null, if no bitmap was found for the input uri.
	 */
	@Override
	public Bitmap loadBitmap(String uri) throws Throwable {
		
		Bitmap bmp = null;	
		
		Thumbnail thumb = loadThumbnail(uri);
		
		if (thumb != null) {
			// getBitmap may be null if the stored bytes could not be decoded.
			bmp = thumb.getBitmap();
		}

		return bmp;
	}

	/**
	 * Checks if the input URI points to any available image.
	 * 
	 * @param uri the input file uri
	 * @return true, the input uri has an available image, false otherwise.
	 */
	@Override
	public boolean hasBitmap(String uri) throws Throwable {
		
		// The check decodes the image and bumps its access time and count as a side effect.
		boolean result = loadThumbnail(uri) != null ? true : false;
        
		return result;
	}
	
	@Override
	public int getMaxWidth() {
		
		return preferredWidth;
	}

	@Override
	public int getMaxHeight() {
		
		return preferredHeight;
	}

	/**
	 * Count the total number of thumbnails stored in the database.
	 * 
	 * @return the number of thumbnails row items in the database.
	 */
	public int countThumbnails() {
		
		int itemCount = 0;
		
		Cursor cursor = null;

		// Any failure, including an unopened database, gives a count of 0.
		try {
			String[] columns = { "COUNT(*) AS n" };
			cursor = database.query("thumbs", columns, null, 
					null, null, null, null, null);			
			if (cursor.moveToFirst()) {
				itemCount = cursor.getInt(cursor.getColumnIndex("n"));
			}
			cursor.close();
		}
		catch (Exception ex) {
			if (cursor != null)
				cursor.close();
		}
		
		return itemCount;
	}

	
	/**
	 * Commits cached usage counters and closes the database.
	 */
	public void release() {
		// Cached counters are written before the connection closes; calling it when already closed
		// does nothing.
		closeDatabase();
	}

	/**
	 * Close the db connection and commit cached usage counters.
	 */
	private void closeDatabase() {

		if (this.opened) {

			// Flush update deferred statistics
			flushCounters();

			// Close database connection
			this.helper.close();
		}

		this.opened = false;
	}

	/**
	 * Inserts a new thumbnail into the database, replacing previous entries
	 * that might have the same image URI.
	 * 
	 * @param thumb
	 *            the thumb
	 * @return the row id of the inserted thumbnail, or -1 on failure.
	 */
	public long insert(Thumbnail thumb) {

		long result = -1;		

		ContentValues values = new ContentValues();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		
		// Compress bitmap into internal byte array stream
		if (thumb.getType().toLowerCase().equals("jpg")) {
			// Quality 100 keeps JPEG detail; any type other than "jpg", in any case, is stored as
			// lossless PNG.
			thumb.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, baos);
			values.put("type", "jpg");
		}
		else {
			thumb.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
			values.put("type", "png");
		}

		values.put("uri", thumb.getUri());
		values.put("image", baos.toByteArray());
		// bytecount is the compressed size, not the in-memory bitmap size.
		values.put("bytecount", baos.size());
		values.put("createtime", System.currentTimeMillis());
		// totalgetcount is left to its default of 0. Replacing an existing uri therefore resets
		// its counters.
		values.put("lastgettime", System.currentTimeMillis());
	
		try {
			// uri is the primary key, so an existing thumbnail with the same uri is replaced.
			result = database.replace("thumbs", null, values);
			
			// If the insert failed, shrink the database.
			if (result < 0) {
				// Shrink thumbnails
				shrink(shrinkPercent);
			}
		}
		catch (Exception ex) {
			result = -1;
		}
		
		return result;
	}

	/**
	 * Query and read a thumbnail from the thumbnails table.
	 * 
	 * @param uri the thumnail uri.
	 * @return the thumbnail
	 */
	public Thumbnail loadThumbnail(String uri) throws Throwable {
		
		// Used for internal use, but closed before return.
		Cursor cursor = null;
		
		Thumbnail thumb = null;
		
		// A null uri is treated as "no thumbnail", without querying.
		if (uri == null) {
			return null;
		}

		// Query errors are not caught and propagate to the caller.
		cursor = database.query(true, "thumbs", columns, "uri='"
				+ uri.replace("'", "''") + "'", null, null, null, null, "1");

		if (cursor.moveToFirst()) {
			thumb = readThumbnail(cursor);

			// Update total get count for this entry
			ContentValues values = new ContentValues();
			values.put("lastgettime", System.currentTimeMillis());
			values.put("totalgetcount", thumb.getTotalGetCount() + 1);

			// Only a full database is handled. The update is not retried after the shrink.
			try {
				database.update("thumbs", values, "uri = '"
						+ uri.replace("'", "''") + "'", null);
			} catch (SQLiteFullException ex) {
				// Database is FULL, shrink the file
				this.shrink(shrinkPercent);
			}
		}

		cursor.close();
		
		return thumb;
	}

	/**
	 * Reads the thumbnail from the cursor.
	 * 
	 * @param cursor
	 *            the cursor
	 * @return the thumbnail
	 */
	private final Thumbnail readThumbnail(Cursor cursor) throws Throwable {

		// Reconstruct bitmap and byte stream
		byte[] bytes = cursor.getBlob(cursor.getColumnIndex("image"));
		
		// decodeByteArray returns null when the bytes are not a decodable image.
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

		String uri = cursor.getString(cursor.getColumnIndex("uri"));
		String type = cursor.getString(cursor.getColumnIndex("type"));
		// The size comes from the blob length rather than the bytecount column.
		long size = bytes.length;
		long createTime = cursor.getLong(cursor.getColumnIndex("createtime"));
		long lastGetTime = System.currentTimeMillis();
		// Update the amount of times this thumbnail was accessed.
		long totalGetCount;

		// Before creating new entries check if in cache . . .
		ThumbnailEntry entry = findCached(uri);
		// The cached count takes precedence, since the stored value lags until flushCounters runs.
		if (entry != null) {
			entry.setTotalGetCount(entry.getTotalGetCount() + 1);
			totalGetCount = entry.getTotalGetCount();
		} else {
			// Get most recent count from db table
			totalGetCount = cursor.getLong(cursor.getColumnIndex("totalgetcount"));
			// This read counts as one more access. For example, a stored 5 becomes 6.
			totalGetCount++;
			entry = new ThumbnailEntry(uri, lastGetTime, totalGetCount);
		}
		
		// Add/Overwrite entry to cache
		cacheEntry(entry);
		
		Thumbnail thumb = new Thumbnail(bmp, uri, type, size, createTime,
				lastGetTime, totalGetCount);

		return thumb;
	}

	/**
	 * The Class ThumbnailEntry.
	 */
	private class ThumbnailEntry {
		
		/** The uri. */
		private String uri;
		
		/** The last get time. */
		private long lastGetTime;
		
		/** The total get count. */
		private long totalGetCount;

		/**
		 * Instantiates a new thumbnail entry.
		 * 
		 * @param uri
		 *            the uri
		 * @param lastGetTime
		 *            the last get time
		 * @param totalGetCount
		 *            the total get count
		 */
		ThumbnailEntry(String uri, long lastGetTime, long totalGetCount) {
			// Holds the pending access counters for one uri until flushCounters writes them.
			super();
			this.uri = uri;
			this.lastGetTime = lastGetTime;
			this.totalGetCount = totalGetCount;
		}

		/**
		 * Gets the uri.
		 * 
		 * @return the uri
		 */
		public String getUri() {
			return uri;
		}

		/**
		 * Gets the last get time.
		 * 
		 * @return the last get time
		 */
		public long getLastGetTime() {
			return lastGetTime;
		}

		/**
		 * Sets the last get time.
		 * 
		 * @param lastGetTime
		 *            the new last get time
		 */
		public void setLastGetTime(long lastGetTime) {
			this.lastGetTime = lastGetTime;
		}

		/**
		 * Gets the total get count.
		 * 
		 * @return the total get count
		 */
		public long getTotalGetCount() {
			return totalGetCount;
		}

		/**
		 * Sets the total get count.
		 * 
		 * @param totalGetCount
		 *            the new total get count
		 */
		public void setTotalGetCount(long totalGetCount) {
			this.totalGetCount = totalGetCount;
		}
	}

	/**
	 * Update the amount of times a thumbnail has been accessed since it has
	 * been created.
	 * 
	 * @param uri
	 *            the thumbnail uri.
	 * @param lastGetTime
	 *            the time this thumbnail was last accessed.
	 * @param totalGetCount
	 *            the number of times the thumbnail has been accessed since it
	 *            has been created.
	 * @return true, if update was successful; otherwise false.
	 */
	private boolean updateCounters(String uri, long lastGetTime,
			long totalGetCount) {

		boolean result = false;
		
		try {
			ContentValues values = new ContentValues();
			values.put("lastgettime", lastGetTime);
			values.put("totalgetcount", totalGetCount);
	
			// True only if a row with this uri still exists; thumbnails removed by a shrink or
			// clear fail here without an exception.
			if (database.update("thumbs", values, 
					"uri= '" + uri.replace("'", "''") + "'", null) > 0) {
		        result = true;
			}			
		}
		catch (Exception ex) {}
					
		return result;
	}

	/**
	 * Adds a usage entry to the cache; does not add duplicates. The cache is
	 * committed to the database by {@link #flushCounters()}.
	 * 
	 * @param entry
	 *            the entry
	 */
	private void cacheEntry(ThumbnailEntry entry) {
		
		// Check if there's an entry like this one in the cache.
		ThumbnailEntry cachedEntry = findCached(entry.getUri());
		
		// Found an entry, update it
		if (cachedEntry != null) {
			cachedEntry.setLastGetTime(entry.getLastGetTime());
			cachedEntry.setTotalGetCount(entry.getTotalGetCount());
		}
		
		// Nothing in cache yet, make a new entry
		else {
			// Entries are never removed, so the list grows with each distinct uri read in this
			// session.
			this.entries.add(entry);
		}
	}

	/**
	 * Search for the uri within a collection of usage entries; the method
	 * compares uri of each entry in the list.
	 * 
	 * @param uri
	 *            The uri to search for.
	 * @return The entry that contains the matching uri or NULL if the entry was
	 *         not found.
	 */
	private ThumbnailEntry findCached(String uri) {

		ThumbnailEntry entry = null;

		if (this.entries == null || this.entries.isEmpty()) {
			return entry;
		}

		// Only the scan holds the lock; additions in cacheEntry do not take it.
		synchronized (this.entries) {
			
			for (ThumbnailEntry current : entries) {
			
				if (current != null && current.getUri() != null &&
						current.getUri().equalsIgnoreCase(uri)) {
					entry = current;
					break;
				}
			}		
		}

		return entry;
	}

	/**
	 * Flushes cached thumbnail counters, such that most recently accessed time
	 * and access count are committed to the DB.
	 * 
	 * @return the number of successfully updated entries.
	 */
	private int flushCounters() {
		
		int count=0;

		// With nothing cached, no transaction is opened.
		if (this.entries == null || this.entries.isEmpty()) {
			return count;
		}
		
		// Convert all pending update entries to a db transaction
		this.database.beginTransaction();

		try {
			
			// updateCounters swallows its own errors, so the catches below see only failures
			// outside the updates.
			synchronized(this.entries) {
				
				for (ThumbnailEntry current : entries) {

					if (updateCounters(current.getUri(),
							current.getLastGetTime(), current.getTotalGetCount())) {
						count++;
					}
				}
			}

			// Commit update transaction
			this.database.setTransactionSuccessful();
		}
		
		// Handle SQL errors
		catch (SQLException sex) {
			
			// A caught error skips setTransactionSuccessful, so every counter update in this flush
			// is rolled back.
			Logger.error("DBthumbs",
					"Error writing thumbnail usage statitics.  " +
					sex.getLocalizedMessage());
		}
		
		// Handle all other errors
		catch (Exception ex) {
			
			Logger.error("DBthumbs",
					"Error writing thumbnail usage statitics.  " +
					ex.getLocalizedMessage());
		}
		
		// End transaction
		finally {
			// Commits if the loop completed; otherwise it rolls back.
			this.database.endTransaction();
		}
		
		return count;
	}
	
	/**
	 * <p>
	 * SQLiteOpenHelper that handles DB creation and upgrades.
	 * </p>
	 * 
	 */
	private static class ThumbnailOpenHelper extends SQLiteOpenHelper {

		/**
		 * Instantiates a new thumbnail open helper.
		 * 
		 * @param context
		 *            The Android context.
		 * @param dbFileName
		 *            Database filename.
		 */
		ThumbnailOpenHelper(Context context, String dbFileName) {
			// The schema version is 2. Raising it runs onUpgrade, which drops all thumbnails.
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

			// Create thumbnail table
			String createSql = "CREATE TABLE IF NOT EXISTS thumbs (uri VARCHAR PRIMARY KEY, image BLOB NOT NULL, "
					+ "type TEXT NOT NULL, tag VARCHAR, bytecount LONG NOT NULL DEFAULT 0, "
					+ "createtime LONG NOT NULL DEFAULT 0, lastgettime LONG NOT NULL DEFAULT 0, "
					+ "totalgetcount LONG NOT NULL DEFAULT 0);";
			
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
			String dropSql = "DROP TABLE IF EXISTS thumbs";
		    // Also used by clear() to empty the table; every thumbnail and counter is lost.
		    db.execSQL(dropSql);
		    
		    // Create new table
		    onCreate(db);
		}
	}

}
