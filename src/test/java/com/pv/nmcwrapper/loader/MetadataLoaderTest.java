/*
 * Loads a server folder into MetadataLoader by bookmark, once plainly and once through an
 * ItemChain. Loading finishes asynchronously, so both tests wait in awaitOneRow before checking
 * the single row's columns.
 */
package com.pv.nmcwrapper.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pv.nmcwrapper.NmcManager;
import com.pv.nmcwrapper.context.ItemChain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoaderTest {

    /** Waits until the loader holds one row with its title; returns the title's column. */
    private static int awaitOneRow(MetadataLoader loader) throws InterruptedException {
        int title = loader.getColumnIndex("Title");
        // Up to 250 turns of 20 ms, about 5 s, each idling the main looper so posted results
        // arrive. The wait ends only on exactly one row, a successful move to it and a non-null
        // title.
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
        // Two seconds, formatted as hours, minutes, seconds and milliseconds.
        assertEquals("0:00:02.000", loader.getString(loader.getColumnIndex("Resource@Duration")));
        loader.close();
    }

    @Test
    public void searchesAFolderOfTheServer() throws Exception {
        MetadataLoader loader = new MetadataLoader(NmcManager.ITEM_KEYS);
        // Same folder, but reached through an empty ItemChain with null as the third argument; it
        // must yield the same single row.
        loader.load("uuid:stub-media-server,video", new ItemChain(), null);

        int title = awaitOneRow(loader);

        assertEquals(1, loader.getCount());
        assertEquals("sample", loader.getString(title));
        loader.close();
    }
}
