/*
 * Checks how share settings are built and compared: a default built for one media kind, and
 * settings strings made of comma-separated flag|path entries.
 */
package com.pv.tmsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareSettingsHelperTest {

    @Test
    public void defaultSettingsShareTheKindsAskedFor() {
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Creates the storage directory that the expected default entry points at.
        Environment.getExternalStorageDirectory().mkdirs();

        ShareSettingsHelper.ShareSettings settings = ShareSettingsHelper.createDefaultShareSettings(false, true, false);

        assertEquals("+V|" + storage, settings.toString());
        ShareSettingsHelper.ShareEntry entry = new ShareSettingsHelper.ShareEntry(settings.toString());
        assertTrue(entry.allowsVideo());
        assertFalse(entry.allowsPhotos());
    }

    @Test
    public void settingsDifferingInAnEarlierEntryDoNotMatch() {
        ShareSettingsHelper.ShareSettings server = new ShareSettingsHelper.ShareSettings("+M|/music,+V|/movies");

        // Only the flag of the first entry differs, M against A, so the match must not depend on
        // the last entry alone.
        assertFalse(server.matchesSettings(new ShareSettingsHelper.ShareSettings("+A|/music,+V|/movies")));
        assertTrue(server.matchesSettings(new ShareSettingsHelper.ShareSettings("+M|/music,+V|/movies")));
    }
}
