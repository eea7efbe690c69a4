/*
 * Drives the bookmarks screen under Robolectric over a bookmarks file written before each test.
 * store writes a record count followed by UTF fields. restart idles the app's command-thread
 * loopers and then loads the files into the application, so saved reads what has been written
 * rather than what the screen shows. Each test opens the activity in the @Before method and acts
 * through row buttons, dialogs, the sort spinner or a drag. It then checks the rows and the
 * reloaded folder map, and the @After method waits for the app's stack and then closes it.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.bookmarks.BookmarksDialogFragment;
import com.pv.twonkybeam.settings.NewSettingsActivityTest;
import com.pv.twonkybeam.twonky.TwonkyManager;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Site bookmarks on the bookmarks screen over a file the test writes: the list (folders first, the fixed start
 * page, then the bookmarks, sorted A to Z), rename, folder rename, drag, delete, open, and the file read back as
 * after a restart.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own: the app's statics (its running stack) stay out of other tests
@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkybeam.WizardBookmarksActivity")
public class SiteBookmarksTest {

	private ActivityController<WizardBookmarksActivity> controller;
	private WizardBookmarksActivity activity;
	private ListView list;

	/** Writes a file of the app: the count of records, then each record's fields. */
	static void store(String file, int width, String... fields) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which replaces any existing file.
		try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(file, 0))) {
			// The count is fields divided by width: 9 fields of width 3 give 3 records, and 4
			// fields of width 2 give 2; integer division leaves out any partial record.
			out.writeInt(fields.length / width);
			for (String field : fields) {
				// writeUTF writes each field as a length-prefixed modified UTF-8 string.
				out.writeUTF(field);
			}
		}
	}

	/** Waits for the app's command thread to write, then loads the files as a restarted app does. */
	static TwonkyBeamApplication restart() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Loopers are picked by the name of their thread's class; idling them runs the writes
			// they still have queued before the files are read.
			if (looper.getThread().getClass().getName().endsWith("$CommandThread")) {
				shadowOf(looper).idle();
			}
		}
		TwonkyBeamApplication app = (TwonkyBeamApplication) RuntimeEnvironment.getApplication();
		// Both the bookmarks and the video bookmarks are loaded, as after a restart.
		app.initializeBookmarks();
		app.initializeVideoBookmarks();
		return app;
	}

	/** Waits for the app's stack, then closes it, so that it leaves nothing running for the tests after it. */
	static void closeStack() throws Exception {
		// The loop runs at most 600 rounds, each advancing the main looper by 100 ms and sleeping
		// 20 ms, and it ends early once the manager is ready; closing happens either way.
		for (int i = 0; i < 600 && (TwonkyManager.getInstance() == null || !TwonkyManager.getInstance().isReady()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		NewSettingsActivityTest.closeStack();
	}

	@After
	public void close() throws Exception {
		closeStack();
	}

	static AlertDialog dialog(FragmentActivity activity) {
		// Idling commits the fragment transaction that shows the dialog, so the lookup by tag
		// finds it; a dialog must have been opened by the preceding click.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(BookmarksDialogFragment.TAG);
		return (AlertDialog) fragment.getDialog();
	}

	@Before
	public void open() throws Exception {
		// Three records of width 3: Zed and Alpha in the "Bookmarks" folder, and Trip in "Travel".
		store("bookmarks", 3, "Zed", "http://z.example/", "Bookmarks", "Alpha", "http://a.example/", "Bookmarks",
				"Trip", "http://t.example/", "Travel");
		// The file is loaded before the activity is built, so the screen shows these records.
		restart();
		controller = Robolectric.buildActivity(WizardBookmarksActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) activity.findViewById(android.R.id.list);
	}

	private List<String> rows() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is the row's title string.
			titles.add((String) list.getAdapter().getItem(i));
		}
		return titles;
	}

	private static List<String> saved(String folder) {
		List<String> titles = new ArrayList<>();
		// The data is reloaded on every call, so the list keeps the stored order, for example Zed
		// before Alpha.
		for (BookmarkEntry entry : restart().getBookmarks().get(folder)) {
			titles.add(entry.getTitle());
		}
		return titles;
	}

	private View button(String row, int id) {
		int position = rows().indexOf(row);
		// With a null convertView, getView builds a fresh row for that position; the returned
		// button acts on that row.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private void rename(String row, String title) {
		button(row, R.id.wizard_site_bookmark_edit_btn).performClick();
		AlertDialog dialog = dialog(activity);
		((EditText) dialog.findViewById(R.id.bookmark_edit_field)).setText(title);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsFoldersStartPageAndBookmarksSorted() throws Exception {
		assertEquals(List.of("Alpha", activity.getString(R.string.static_bookmark_title), "Travel", "Zed"), rows());
		((Spinner) activity.findViewById(R.id.wizard_bookmarks_sortby_spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Zed", rows().get(0));
	}

	@Test
	public void legacyPairsLoadIntoBookmarks() throws Exception {
		// Width 2 writes title and address pairs without a folder; both records load into the
		// "Bookmarks" folder.
		store("bookmarks", 2, "Old", "http://o.example/", "Older", "http://p.example/");
		assertEquals(List.of("Old", "Older"), saved("Bookmarks"));
	}

	@Test
	public void renameIsSavedAndANumericTitleToo() {
		rename("Zed", "Zulu");
		rename("Alpha", "2024");
		assertTrue(rows().containsAll(List.of("2024", "Travel", "Zulu")));
		// Renaming keeps each bookmark's stored place: Zed becomes Zulu, and Alpha takes the
		// numeric title.
		assertEquals(List.of("Zulu", "2024"), saved("Bookmarks"));
	}

	@Test
	public void anEmptyTitleIsRefused() {
		button("Zed", R.id.wizard_site_bookmark_edit_btn).performClick();
		AlertDialog dialog = dialog(activity);
		((EditText) dialog.findViewById(R.id.bookmark_edit_field)).setText("");
		// An empty field disables the positive button.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		WizardBookmarksListFragment fragment = (WizardBookmarksListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.wizard_bookmarks_list_content_fragment);
		// Calling editBookmark directly with an empty title gets past the dialog, and the file
		// still holds both titles unchanged.
		fragment.editBookmark(rows().indexOf("Zed"), "Zed", "");
		assertEquals(List.of("Zed", "Alpha"), saved("Bookmarks"));
	}

	@Test
	public void renamingAFolderRenamesTheFolder() {
		rename("Travel", "Trips");
		assertEquals(List.of("Zed", "Alpha"), saved("Bookmarks"));
		Map<String, ArrayList<BookmarkEntry>> folders = restart().getBookmarks();
		// The folder keys keep their order, with the renamed folder still after "Bookmarks", and
		// Trip moves under the new name.
		assertEquals(List.of("Bookmarks", "Trips"), new ArrayList<>(folders.keySet()));
		assertEquals("Trip", folders.get("Trips").get(0).getTitle());
	}

	@Test
	public void deleteRemovesTheChosenBookmark() {
		button("Alpha", R.id.wizard_site_bookmark_delete_btn).performClick();
		dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only Alpha leaves the rows, and the file keeps Zed alone.
		assertEquals(List.of(activity.getString(R.string.static_bookmark_title), "Travel", "Zed"), rows());
		assertEquals(List.of("Zed"), saved("Bookmarks"));
	}

	@Test
	public void aRotationWithTheDeleteDialogOpenClosesItAndDeletesNothing() {
		button("Alpha", R.id.wizard_site_bookmark_delete_btn).performClick();
		dialog(activity);
		// Recreating the activity, as a rotation does, drops the open dialog without confirming
		// the delete.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(BookmarksDialogFragment.TAG));
		assertEquals(List.of("Zed", "Alpha"), saved("Bookmarks"));
	}

	@Test
	public void dragMovesABookmark() {
		((Spinner) activity.findViewById(R.id.wizard_bookmarks_sortby_spinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Travel", activity.getString(R.string.static_bookmark_title), "Zed", "Alpha"), rows());
		DragSortListView view = (DragSortListView) list;
		// Row 3, Alpha, is picked up for dragging.
		assertTrue(view.startDrag(3, 0));
		View target = view.getChildAt(2);
		// Releasing one pixel below the top of child 2 drops Alpha at position 2, ahead of Zed.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, target.getTop() + 1, 0));
		assertEquals("Alpha", rows().get(2));
		// The drag is saved, so the file order becomes Alpha then Zed.
		assertEquals(List.of("Alpha", "Zed"), saved("Bookmarks"));
	}

	@Test
	public void openingAFolderAndABookmark() throws Exception {
		list.performItemClick(null, rows().indexOf("Travel"), 0);
		// Clicking a folder lists only its contents, and back returns to the top level.
		assertEquals(List.of("Trip"), rows());
		activity.onBackPressed();
		assertTrue(rows().contains("Travel"));
		// Waits up to 100 rounds of 50 ms for the URI handler before opening a bookmark.
		for (int i = 0; i < 100 && activity.getCustomUriHandler() == null; i++) {
			Thread.sleep(50);
		}
		list.performItemClick(null, rows().indexOf("Alpha"), 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Opening a bookmark finishes this screen and starts an activity whose data is that
		// bookmark's address.
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://a.example/", next.getDataString());
	}

	@Test
	public void aBookmarkOfNoPageKeepsTheOthersSaved() {
		TwonkyBeamApplication app = (TwonkyBeamApplication) RuntimeEnvironment.getApplication();
		LinkedHashMap<String, ArrayList<BookmarkEntry>> bookmarks = app.getBookmarks();
		// as added from a web view that has loaded no page: it gives no address
		bookmarks.get("Bookmarks").add(new BookmarkEntry("Blank", null));
		app.setBookmarks(bookmarks);
		// An entry without an address does not stop the others from being saved, and the blank
		// entry is not among the saved titles.
		assertEquals(List.of("Zed", "Alpha"), saved("Bookmarks"));
	}
}
