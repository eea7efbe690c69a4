/*
 * Exercises the SDK's services together: device lists, library folders in list and grid views,
 * usage statistics, favourites, the task manager and a renderer queue. The full service set is
 * loaded before every test and unloaded after it. Results are awaited by polling. waitFor idles
 * the main looper and sleeps 20 ms for up to 250 rounds, about 5 seconds, and it never fails by
 * itself, so each caller asserts afterwards. The helpers resolve the music folder to its first
 * item and read play counts straight from the usage database. The tests can then compare what the
 * SDK returns with what it stored.
 */
package com.pv.twonkysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pv.service.ServiceLoader;
import com.pv.service.provider.ServiceConnection2;
import com.pv.task.Task;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.twonkysdk.library.LibraryNavigation;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.rendererqueue.IRenderer;
import com.pv.twonkysdk.rendererqueue.RendererQueueMgr;
import com.pv.twonkysdk.rendererqueue.impl.RendererImpl;
import com.pv.twonkysdk.rendererqueue.impl.RendererQueueMgrModule;
import com.pv.twonkysdk.list.ListSection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwonkySDKTest {

    private ServiceLoader loader;

    @Before
    public void load() throws Exception {
        // no startup settings: Startup starts with its defaults
        loader = new ServiceLoader(RuntimeEnvironment.getApplication(), TwonkySDK.class);
        loader.loadBlocking();
    }

    @After
    public void unload() {
        loader.unload(false);
        // the next test's application gets a container of its own
        ServiceConnection2.setFactory(null);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits for at least one row, then reads device names until moveToPosition fails past the end.
     * A list still filling after its first row can therefore be read only in part.
     */
    private static List<String> names(final ListItemCursor cursor) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cursor.getCount() > 0;
            }
        });
        List<String> names = new ArrayList<String>();
        for (int i = 0; cursor.moveToPosition(i); i++)
            names.add(cursor.getItem().getProperty(Enums.Metadata.DEVICENAME));
        return names;
    }

    @Test
    public void startsWithEveryServiceAndListsTheDevices() throws Exception {
        assertTrue(TwonkySDK.isStarted());
        // getFields lists only public fields, and get(null) reads each one as a static. Every
        // public service handle except the local player must therefore be set by the time loading
        // returns.
        for (Field f : TwonkySDK.class.getFields())
            // but the local player: the app starts its own (services.xml)
            assertTrue(f.getName(), f.get(null) != null || f.getName().equals("localPlayer"));

        assertTrue(names(TwonkySDK.servers.getList()).contains("Stand-in Media Server"));
        assertTrue(names(TwonkySDK.renderers.getList()).contains("Stand-in Renderer"));
    }

    @Test
    public void libraryListsAFolderInAListView() throws Throwable {
        final ListView view = new ListView(Robolectric.buildActivity(Activity.class).setup().get());
        ListSection section = new ListSection(android.R.layout.simple_list_item_1, android.R.id.text1, "none", true);
        ManagedList list = TwonkySDK.library.createLibraryList(view,
                new LibraryNavigation("Music", Enums.toBookmark("uuid:stub-media-server,music"), -1),
                new ListLayout(android.R.layout.simple_list_item_1, 0, new Enums.MetadataKey[] { Enums.Metadata.TITLE },
                        new int[] { android.R.id.text1 }), section, section, section);
        list.load();
        // Returns an empty string until the adapter holds exactly one row. The wait below
        // therefore ends only once that single row is bound and shows some text.
        final Callable<String> cell = new Callable<String>() {
            public String call() {
                if (view.getAdapter() == null || view.getAdapter().getCount() != 1)
                    return "";
                return ((TextView) view.getAdapter().getView(0, null, view).findViewById(android.R.id.text1)).getText().toString();
            }
        };
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return cell.call().length() > 0;
            }
        });
        assertEquals("sample", cell.call());
    }

    private static ListItem firstMusicItem() throws Throwable {
        final ListItemCursor music = TwonkySDK.library.resolveNavigation(
                new LibraryNavigation("Music", Enums.toBookmark("uuid:stub-media-server,music"), -1));
        // The wait ends only when the move to position 0 succeeds and that position also holds an
        // item.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return music.moveToPosition(0) && music.getItem() != null;
            }
        });
        return music.getItem();
    }

    /** How often the usage statistics saw the item played; 0 before the first. */
    private static int timesPlayed(String bookmark) {
        // openOrCreateDatabase creates the file if the SDK has not written one yet. The
        // sqlite_master check then returns 0 instead of failing on a missing usage table.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("tmsdk_usage.db", 0, null);
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'usage'") == 0)
            return 0;
        // coalesce turns the NULL sum over no matching rows into 0. All rows for the bookmark are
        // summed, so two rows holding 1 each give 2.
        return (int) DatabaseUtils.longForQuery(db, "SELECT coalesce(sum(totalplaycount), 0) FROM usage WHERE bookmark = ?", new String[] { bookmark });
    }

    @Test
    public void usageAndFavouritesRecordAndReturnItems() throws Throwable {
        ListItem item = firstMusicItem();
        String server = item.getParentBookmark().toString();

        // trackPlayed returns the running count, 1 and then 2, and the database sum must agree
        // after the second call.
        assertEquals(1, TwonkySDK.usageStatistics.trackPlayed(item));
        assertEquals(2, TwonkySDK.usageStatistics.trackPlayed(item));
        assertEquals(2, timesPlayed(item.getBookmark().toString()));

        // a favourite stored for the item's server comes back with the item's title
        assertEquals(0, TwonkySDK.favorites.getFavorites(Enums.WellKnownBookmark.MUSIC_FAVORITES, item.getParentBookmark()).getCount());
        // The favourite row is written straight into the favourites table and holds no title, so
        // the title asserted below comes from the item rather than from the row.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("tmsdk_favorites.db", 0, null);
        ContentValues row = new ContentValues();
        row.put("hashcode", item.getHashCode().toString());
        row.put("type", "Audio");
        row.put("server", server);
        row.put("bookmark", item.getBookmark().toString());
        row.put("createtime", 1L);
        db.insert("favorites", null, row);
        ListItemCursor favourites = TwonkySDK.favorites.getFavorites(Enums.WellKnownBookmark.MUSIC_FAVORITES, item.getParentBookmark());
        assertEquals(1, favourites.getCount());
        favourites.moveToPosition(0);
        assertEquals("sample", favourites.getItem().getProperty(Enums.Metadata.TITLE));
    }

    @Test
    public void gridGetsItsColumnsBackAfterAMessage() throws Throwable {
        // The grid is set to three columns, attached and idled before the library list takes it
        // over.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final GridView grid = new GridView(activity);
        grid.setNumColumns(3);
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        ListSection message = new ListSection(android.R.layout.simple_list_item_1, android.R.id.text1, "wait", true);
        ManagedList list = TwonkySDK.library.createLibraryList(grid,
                new LibraryNavigation("Music", Enums.toBookmark("uuid:stub-media-server,music"), -1),
                new ListLayout(android.R.layout.simple_list_item_1, 0, null, null), message, message, message);
        list.load();
        // the loading message shows in one column, the items in the grid's three again
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends when the adapter is no longer the message adapter, that is, when
                // items have replaced the loading message.
                return grid.getAdapter() != null && grid.getAdapter().getClass() != com.pv.twonkysdk.list.impl.MessageListAdapter.class;
            }
        });
        // This further idle runs any column change that was posted along with the adapter swap
        // before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getNumColumns());
    }

    @Test
    public void taskManagerRunsTasksInTurnAndCancelsTheRestOnStop() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // never is never counted down, so task c blocks for the rest of the test.
        final CountDownLatch firstGate = new CountDownLatch(1), never = new CountDownLatch(1);
        class Step extends Task {
            final String name;
            final CountDownLatch gate;

            Step(String name, CountDownLatch gate) {
                this.name = name;
                this.gate = gate;
            }

            @Override
            protected void runTask() throws Exception {
                log.add("start " + name);
                if (gate != null)
                    gate.await();
                log.add("end " + name);
            }
        }
        TaskManager tasks = TwonkySDK.taskManager;
        assertTrue(tasks.enqueue(new Step("a", firstGate), TaskManager.TaskType.DOWNLOAD));
        assertTrue(tasks.enqueue(new Step("b", null), TaskManager.TaskType.DOWNLOAD));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return log.contains("start a");
            }
        });
        // The extra 100 ms gives b a chance to start. A log holding only "start a" shows that b
        // waits behind the blocked a, so DOWNLOAD tasks run one at a time.
        Thread.sleep(100);
        assertEquals("[start a]", log.toString());
        firstGate.countDown();
        // c and d are queued after a is released. c then blocks for good, which leaves d waiting
        // behind it.
        tasks.enqueue(new Step("c", never), TaskManager.TaskType.DOWNLOAD);
        tasks.enqueue(new Step("d", null), TaskManager.TaskType.DOWNLOAD);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return log.contains("start c");
            }
        });

        // Unloading while c still runs must stop the manager. The log must show a and b finished
        // in order, c started but not ended, and d never started.
        loader.unload(false);
        Thread.sleep(100);
        assertEquals("[start a, end a, start b, end b, start c]", log.toString());
    }

    @Test
    public void anItemPlayedOnARendererQueueIsCounted() throws Throwable {
        final ListItem item = firstMusicItem();
        // The renderer queue manager gets a lazy loader of its own. Its result is cast to the
        // module class to reach getOrCreateRenderer for the music queue of the renderer bookmark.
        ServiceLoader.LazyLoader<RendererQueueMgr> queues = new ServiceLoader.LazyLoader<RendererQueueMgr>(RuntimeEnvironment.getApplication(), RendererQueueMgr.class);
        final IRenderer renderer = ((RendererQueueMgrModule) queues.get(true)).getOrCreateRenderer(Enums.toBookmark("uuid:stub-renderer,0"), Enums.QueueType.MUSIC);
        assertTrue(((RendererImpl) renderer).addItem(item));
        assertTrue(((RendererImpl) renderer).playBookmark(item.getBookmark(), true));
        // The test itself makes no trackPlayed call, so the play on the renderer must be recorded
        // in the usage database on its own.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return timesPlayed(item.getBookmark().toString()) > 0;
            }
        });
        assertTrue(timesPlayed(item.getBookmark().toString()) > 0);
        // Closes the lazy loader opened above before the regular unload runs.
        queues.close();
    }
}
