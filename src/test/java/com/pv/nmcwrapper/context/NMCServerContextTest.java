/*
 * Walks NMCServerContext from the server list into the server, down to a picture folder and its
 * item, and back up. Along the way it reads metadata and downloads the item's URI. A separate test
 * checks that an unknown bookmark raises CP_ERR_NOT_FOUND. Each test gets a new context from
 * open(), and close() closes it after the test.
 */
package com.pv.nmcwrapper.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmcwrapper.NMCException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * The control point over the network server alone. The class names its own instrumented class and so runs in a
 * sandbox of its own: the library that an earlier test started there (with the device's own server) lives on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pv.nmcwrapper.context.NMCServerContext")
public class NMCServerContextTest {
    /**
     * Bookmarks below are this UDN, a comma and a path on the server.
     */
    private static final String SERVER = "uuid:stub-media-server";
    private NMCServerContext context;

    @Before
    public void open() throws Exception {
        context = new NMCServerContext();
    }

    @After
    public void close() throws Exception {
        context.close();
    }

    @Test
    public void browsesIntoAFolderAndBack() throws Exception {
        // At the start there is one entry of type 0; entering index 0 gives type 1 with three
        // entries.
        assertEquals(0, context.getType());
        assertEquals(1, context.getCount());
        context.goToIndex(0);
        String server = context.getMetadata("friendlyName");
        context.goToDirectory();
        assertEquals(1, context.getType());
        assertEquals(3, context.getCount());

        // The bookmark jumps straight to the picture folder, which holds one item of type 2.
        context.goToBookmark(SERVER + ",picture", true);
        assertEquals(2, context.getType());
        assertEquals(1, context.getCount());
        assertFalse(context.isDirectory());
        assertEquals("sample", context.getMetadata("Title"));
        assertEquals("32x24", context.getMetadata("Resource@Resolution"));
        // The friendlyName read at the server entry is still reported at the item.
        assertEquals(server, context.getMetadata("friendlyName"));
        String uri = context.getMetadata("Resource@URI");
        // Downloads the item and compares its byte count with the file of the same path under the
        // stub.media system property.
        try (InputStream in = new URL(uri).openStream()) {
            assertEquals(new File(System.getProperty("stub.media"), "picture/sample.png").length(), in.readAllBytes().length);
        }

        // Going up from the item lands on the folder, whose bookmark is again SERVER plus
        // ",picture".
        context.goToParent();
        assertEquals(1, context.getType());
        assertEquals(SERVER + ",picture", context.getBookmark());
        assertTrue(context.isDirectory());
    }

    @Test
    public void loadsAllMetadataOfAnItem() throws Exception {
        context.goToBookmark(SERVER + ",music/sample.wav", false);

        ImageCache2 metadata = context.getAllMetadata();

        // Title and duration come only from the asynchronous load that createMetadata waits for
        assertEquals("sample", metadata.getString("Title"));
        // The duration of 0.5 s is formatted as hours, minutes, seconds and milliseconds.
        assertEquals("0:00:00.500", metadata.getString("Resource@Duration"));
    }

    @Test
    public void unknownBookmarkGivesNotFound() {
        try {
            context.goToBookmark(SERVER + ",no/such/file", false);
            fail();
        } catch (NMCException e) {
            // The failure comes as an NMCException whose getError gives the library's code.
            assertEquals(tm_nmc_common_j.CP_ERR_NOT_FOUND, e.getError());
        }
    }
}
