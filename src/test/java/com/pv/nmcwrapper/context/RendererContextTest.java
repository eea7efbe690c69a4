/*
 * Checks that RendererContext lists at least one renderer and that the first one reports the
 * expected friendly name, an item key that joins "Renderer", name and UDN with '|', and a parent
 * device of its UDN with ",0".
 */
package com.pv.nmcwrapper.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RendererContextTest {

    @Test
    public void listsTheRemoteRenderer() throws Exception {
        RendererContext context = new RendererContext();
        assertTrue(context.getCount() >= 1);

        context.goToIndex(0);

        assertEquals("Stand-in Renderer", context.getAllMetadata().getString("friendlyName"));
        assertEquals("Renderer|Stand-in Renderer|uuid:stub-renderer", context.getItemKey());
        assertEquals("uuid:stub-renderer,0", context.getMetadata("nmc:parentDevice"));
        context.close();
    }
}
