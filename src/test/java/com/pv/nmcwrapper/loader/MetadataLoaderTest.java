/*
 * Checks MetadataLoader against the StubMediaServer folder "uuid:stub-media-server,video". A plain
 * load and a load with an ItemChain each give one row titled "sample", and closing the loader
 * leaves no server context open. Rows arrive asynchronously, so each test waits in awaitOneRow
 * before it asserts.
 */
package com.pv.nmcwrapper.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmcwrapper.NmcManager;
import com.pv.nmcwrapper.context.ItemChain;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.types.tm_int32_class_j;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoaderTest {

    /** Waits until the loader holds one row with its title; returns the title's column. */
    private static int awaitOneRow(MetadataLoader loader) throws InterruptedException {
        int title = loader.getColumnIndex("Title");
        // Loops until there is one row, the loader can move to it and its title is non-null. Each
        // round idles the main looper and sleeps 20 ms, for at most 250 rounds or about 5 s; on
        // timeout the method still returns, and the assertions then fail.
        for (int i = 0; i < 250 && (loader.getCount() != 1 || !loader.moveToFirst() || loader.getString(title) == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return title;
    }

    @Test
    public void listsAFolderOfTheServer() throws Exception {
        MetadataLoader loader = new MetadataLoader(NmcManager.ITEM_KEYS);
        loader.load("uuid:stub-media-server,video");

        int title = awaitOneRow(loader);

        assertEquals(1, loader.getCount());
        assertEquals("sample", loader.getString(title));
        assertEquals("Video", loader.getString(loader.getColumnIndex("ObjectType")));
        assertEquals("0:00:02.000", loader.getString(loader.getColumnIndex("Resource@Duration")));
        loader.close();
    }

    /** True while a server context with a handle in the 20 after the given one is open. */
    private static boolean openAfter(int handle) {
        for (int h = handle + 1; h <= handle + 20; h++) {
            // A return of 0 from tm_dmscp_get_level_jni is taken to mean that the handle is open.
            if (tm_dms_cp_j.tm_dmscp_get_level_jni(h, new tm_int32_class_j(0)) == 0) return true;
        }
        return false;
    }

    @Test
    public void leavesNoServerContextOpenOnceClosed() throws Exception {
        NMCServerContext probe = new NMCServerContext();
        // A context opened and closed first gives the current handle value, and the loader's
        // contexts are then looked for among the 20 handles after it.
        int before = probe.getHandleValue();
        probe.close();
        MetadataLoader loader = new MetadataLoader(NmcManager.ITEM_KEYS);
        loader.load("uuid:stub-media-server,video");
        awaitOneRow(loader);
        loader.close();

        // Closing may finish on another thread, so this polls for up to about 5 s.
        for (int i = 0; i < 250 && openAfter(before); i++) {
            Thread.sleep(20);
        }
        assertFalse(openAfter(before));
    }

    @Test
    public void searchesAFolderOfTheServer() throws Exception {
        MetadataLoader loader = new MetadataLoader(NmcManager.ITEM_KEYS);
        loader.load("uuid:stub-media-server,video", new ItemChain(), null);

        int title = awaitOneRow(loader);

        assertEquals(1, loader.getCount());
        assertEquals("sample", loader.getString(title));
        loader.close();
    }
}
