/*
 * Checks that a path with an upper-case .MKV extension still maps to "video/x-matroska", so the
 * lookup does not depend on the extension's case.
 */
package com.pv.download;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {

	@Test
	public void matroskaFileGetsItsMimeType() {
		assertEquals("video/x-matroska", MimeTypes.getMimeType("/sdcard/Download/clip.MKV"));
	}
}
