/*
 * Exercises three SQLite-backed stores under Robolectric: thumbnail bitmaps keyed by URL,
 * per-server play counts, and favorites per server. Each test opens a store on a named file in the
 * application context, drives it, and checks the counts or rows it reads back.
 */
package com.pv.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.pv.nmcwrapper.NmcManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void thumbnailsAreStoredReadBackAndShrunkLeastRecentlyUsedFirst() throws Throwable {
		ThumbnailDatabase db = new ThumbnailDatabase(context, "thumbs.db", 2, 100, 100, 50).open();
		for (String name : new String[] { "a", "b", "c", "d" }) {
			assertTrue(db.saveBitmap("http://h/" + name + ".png", "png", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
			Thread.sleep(3); // the access times come from the wall clock
		}
		Bitmap back = db.loadBitmap("http://h/a.png");
		assertEquals(20, back.getWidth());
		assertEquals(10, back.getHeight());
		assertEquals(4, db.countThumbnails());

		// "a" was just read, so "b" is now the least recently used.
		db.shrink(50);
		// Of the four entries, reading "a" just above refreshed its access time, so shrink(50)
		// drops "b", which is now the oldest, and leaves three.
		assertEquals(3, db.countThumbnails());
		assertFalse(db.hasBitmap("http://h/b.png"));
		assertTrue(db.hasBitmap("http://h/a.png"));
		db.release();
	}

	@Test
	public void playsOfAnItemMovedToAnotherServerAreCountedThere() throws Exception {
		// recordUsage returns the play count of a bookmark on its server: "b-bookmark" on server B
		// climbs 1, 2, 3, while "a-bookmark" on server A stays at 1.
		DBusage usage = new DBusage(context, "usage.db", 2, new UsageStatisticsCursor(NmcManager.ITEM_KEYS)).open();
		assertEquals(1, usage.recordUsage("Audio|Song", "Audio", "a-bookmark", null, "server A"));
		assertEquals(1, usage.recordUsage("Audio|Song", "Audio", "b-bookmark", null, "server B"));
		assertEquals(2, usage.recordUsage("Audio|Song", "Audio", "b-bookmark", null, "server B"));
		assertEquals(3, usage.recordUsage("Audio|Song", "Audio", "b-bookmark", null, "server B"));
		usage.close();
	}

	@Test
	public void theUsageCursorLoadsThePlaysOfItsServer() throws Exception {
		UsageStatisticsCursor cursor = new UsageStatisticsCursor(NmcManager.ITEM_KEYS);
		DBusage usage = new DBusage(context, "usage.db", 2, cursor).open();
		usage.recordUsage("Audio|Song", "Audio", "a-bookmark", null, "server A");
		assertTrue(cursor.load(null, "server A", 10, DBusage.Query.TOP_PLAYED));
		assertEquals(1, cursor.getCount());
		usage.close();
	}

	@Test
	public void favoritesAreReadPerServerOldestFirst() {
		FavoritesDatabase favorites = new FavoritesDatabase(context, "favorites.db", 2).open();
		// A second connection to the same file writes rows with chosen createtime values, so the
		// order of the read can be checked.
		SQLiteDatabase raw = context.openOrCreateDatabase("favorites.db", 0, null);
		raw.execSQL("INSERT INTO favorites (hashcode, type, server, bookmark, createtime) VALUES"
				+ " ('k2', 'music', 's1', 'b2', 20), ('k1', 'music', 's1', 'b1', 10), ('k3', 'music', 's2', 'b3', 5)");
		raw.close();

		Cursor cursor = favorites.getFavorites("s1");
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		// The s2 row is left out, and "b1" comes first because its createtime of 10 is below the
		// 20 of "b2", even though it was inserted second.
		assertEquals("b1", cursor.getString(cursor.getColumnIndex("bookmark")));
		cursor.close();
		favorites.close();
	}
}
