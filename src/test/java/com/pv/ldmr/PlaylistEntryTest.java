/*
 * Checks that PlaylistEntry, given a DIDL item with two directURL resources, maps each resource
 * URI to its own protocolInfo rather than to the first resource's, whichever URI the entry was
 * built from.
 */
package com.pv.ldmr;

import static org.junit.Assert.assertEquals;

import com.pv.ldmr.DmrPlayerBase.PlaylistEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistEntryTest {
    @Test
    public void eachDirectUrlResourceKeepsItsOwnProtocolInfo() {
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"7\">"
                + "<res directURL=\"1\" protocolInfo=\"http-get:*:video/mp4:*\">http://127.0.0.1/a.mp4</res>"
                + "<res directURL=\"1\" protocolInfo=\"http-get:*:audio/wav:*\">http://127.0.0.1/b.wav</res>"
                + "</item></DIDL-Lite>";
        PlaylistEntry entry = new PlaylistEntry("http://127.0.0.1/a.mp4", didl);
        assertEquals("http-get:*:video/mp4:*", entry.getProtocolInfo("http://127.0.0.1/a.mp4"));
        assertEquals("http-get:*:audio/wav:*", entry.getProtocolInfo("http://127.0.0.1/b.wav"));
        // The directURL item property ends up holding the second resource's URI, not the URI
        // passed to the constructor.
        assertEquals("http://127.0.0.1/b.wav", entry.getItemProperties().get("directURL"));
    }
}
