/*
 * Writes an 8×8 JPEG to the cache directory and sets its EXIF orientation with ExifInterface. It
 * then checks that ExifOrientationReader gives 270 for a 270° rotation, 0 for a horizontal flip,
 * and 0 for a file that does not exist.
 */
package com.pv.photo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExifOrientationReaderTest {

	@Test
	public void readsRightAnglesAndGivesZeroOtherwise() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
		// saveAttributes rewrites the file, so each new reader sees the latest tag.
		exif.saveAttributes();
		assertEquals(270, new ExifOrientationReader(file.getPath()).getRotationDegrees());

		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
		exif.saveAttributes();
		// A flip is not a rotation, so it reads as 0 degrees.
		assertEquals(0, new ExifOrientationReader(file.getPath()).getRotationDegrees());
		// A missing file gives 0 rather than an exception.
		assertEquals(0, new ExifOrientationReader(file.getPath() + ".missing").getRotationDegrees());
	}
}
