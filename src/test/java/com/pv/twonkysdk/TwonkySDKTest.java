package com.pv.twonkysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pv.service.ServiceLoader;
import com.pv.twonkysdk.library.LibraryNavigation;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.list.ListSection;
import com.pv.twonkysdk.startup.Startup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
        TwonkySDK.getServices().put(TwonkySDK.ServiceID.STARTUP, new Startup.Settings(false, 1, 2, null));
        loader = new ServiceLoader(RuntimeEnvironment.getApplication(), TwonkySDK.class);
        loader.loadBlocking();
    }

    @After
    public void unload() {
        loader.unload(false);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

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
        for (Field f : TwonkySDK.class.getFields())
            assertNotNull(f.getName(), f.get(null));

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
}
