package com.pv.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.net.Uri;

import com.pv.utils.Logger;

/**
 * Opens a favorites database, ordered by creation time per server. Queries pass a null factory, so
 * newCursor below is not used by getFavorites.
 */
public class FavoritesDatabase implements SQLiteDatabase.CursorFactory {
	
	/** The utility column names used for the favorites table in the data base. */
	private static final String[] columns = { "hashcode", "type",
			"server", "bookmark", "icon", "createtime" };

	/** The table's content Uri, to trigger content changes */
	public static final Uri contentUri = Uri.parse("content://DBFavorites/favorites");

	/** The database handle. */
	private SQLiteDatabase database;

	/** The full name of the database file, that includes path and .db extension. */
	private String dbName;

	/**
	 * {@link SQLiteOpenHelper} that allows to open and update database version.
	 * This helper should be created only once in the constructor.
	 * 
	 */
	private FavoritesOpenHelper helper;

	/** Indicates if database is open or closed. */
	private boolean opened = false;

	/** Maximum database size in bytes. NOTE: Set externally
	 * via constructor input argument, using MB measurement unit.  */
	private static long maxSizeBytes;


	/**
	 * Instantiates a new favorites database.
	 * 
	 * @param context
	 *            the android application context.
	 * @param fileName
	 *            the database file name.
	 * @param maxSizeMegaBytes
	 *            the maximum DB file size, in MB.
	 */
	public FavoritesDatabase(Context context, String fileName, long maxSizeMegaBytes) {	
		super();

		if (fileName == null) {
			throw new NullPointerException("DBFile name can not be null!");
		}

		// Only 2 through 100 MB pass, because a value of 1 is rejected.
		if (maxSizeMegaBytes <= 1 | maxSizeMegaBytes > 100) {
			throw new IllegalStateException(
					"Max  DBFavorites size can only be between 1 - 100 MB");
		}

		this.dbName = fileName;
		// Static: the last instance constructed sets the size limit for every instance.
		maxSizeBytes = maxSizeMegaBytes * 1024 * 1024;
		this.helper = new FavoritesOpenHelper(context, dbName);
	}

	/**
	 * Open the db for writing.
	 * 
	 * @return This database instance.
	 * @throws SQLException
	 *             the SQL exception during runtime.
	 */
	public FavoritesDatabase open() throws SQLException {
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
			this.database = this.helper.getWritableDatabase();
		}

		// Every call reapplies the size limit and recreates the favorites table if it is missing.
		this.opened = true;

		// Set maximum db file size.
		database.setMaximumSize(maxSizeBytes);

		// Create the favorites table.
		database.execSQL("CREATE TABLE IF NOT EXISTS favorites (hashcode VARCHAR PRIMARY KEY, type VARCHAR, server VARCHAR, bookmark VARCHAR, icon VARCHAR, createtime LONG NOT NULL DEFAULT 0);");

		return database;
	}

	/**
	 * Close db and release handle resources.
	 */
	public void close() {
		closeDatabase();
	}

	/**
	 * Close the db connection.
	 */
	private void closeDatabase() {

		// Closing through the helper also closes the handle returned by getWritableDatabase.
		if (this.opened) {

			// Close database connection
			this.helper.close();
		}

		this.opened = false;
	}
	
	/**
	 * Get a cursor to the favorites of the given server, ordered by creation time.
	 */
	public Cursor getFavorites(String server) {

		Cursor cursor = null;
		
		Logger.debug("DBFavorites", "getFavorites");
		
		// A null server or an unopened database ends in the catch, and the method returns null.
		try {
		
			// Select by server
			String selection = "server= '" + server.replace("'", "''") + "'";

			// Oldest favorite first. No notification Uri is set, so this cursor does not requery
			// by itself.
			cursor = database.queryWithFactory(null, true, 
					"favorites", columns, selection, null, null, null,"createtime", null);
		}
		catch (Exception ex) {
			Logger.debug("DBFavorites", "getFavorites failed");
		}

		return cursor;
			
	}
	
	@Override
	public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver,
			String editTable, SQLiteQuery query) {
		return null;
	}
	
	
	/**
	 * <p>
	 * SQLiteOpenHelper that handles DB creation and upgrades.
	 * </p>
	 * 
	 */
	private static class FavoritesOpenHelper extends SQLiteOpenHelper {

		/**
		 * Instantiates a new favorites open helper.
		 * 
		 * @param context
		 *            The Android context.
		 * @param dbFileName
		 *            Database filename.
		 */
		FavoritesOpenHelper(Context context, String dbFileName) {
			// The schema version is 2. Raising it runs onUpgrade, which drops all favorites.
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

			// Create new favorites table.
			String createSql = "CREATE TABLE IF NOT EXISTS favorites " +
					"(hashcode VARCHAR PRIMARY KEY, " +
					"type VARCHAR, " +
					"server VARCHAR, " +
					"bookmark VARCHAR, " +
					"icon VARCHAR, " +
					"createtime LONG NOT NULL DEFAULT 0);";
			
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
			String dropSql = "DROP TABLE IF EXISTS favorites";
		    // Any version change discards every favorite; no data is migrated.
		    db.execSQL(dropSql);
		    
		    // Create new table
		    onCreate(db);
		}
	}

}
