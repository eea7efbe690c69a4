/*
 * Checks that a PlayQueue opened on a server folder bookmark, after the full service set is
 * loaded, becomes ready and then returns the folder's first item. Two polling loops drive the
 * test. Each one idles the main looper and sleeps 20 ms for up to 250 rounds, about 5 seconds. The
 * first waits for isReady, the second for a row at position 0 of the queue's cursor.
 */
package com.pv.twonkybeam.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pv.service.ServiceLoader;
import com.pv.service.provider.ServiceConnection2;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkybeam.player.PlayQueue")
public class PlayQueueTest {

	private ServiceLoader loader;

	/**
	 * Runs after every test, so every test must assign loader before this point, or unload fails
	 * on a null field.
	 */
	@After
	public void unload() {
		loader.unload(false);
		ServiceConnection2.setFactory(null);
	}

	/**
	 * A queue over a server folder gives its item from the cache loader once the folder's row has arrived, also
	 * when it was asked for before (the row comes on that first ask).
	 */
	@Test
	public void aFolderQueueGivesItsItemOnceTheRowArrives() throws Exception {
		loader = new ServiceLoader(RuntimeEnvironment.getApplication(), TwonkySDK.class);
		loader.loadBlocking();
		PlayQueue queue = new PlayQueue();
		queue.open(Enums.toBookmark("uuid:stub-media-server,music"), Enums.ObjectType.AUDIO);
		for (int i = 0; i < 250 && !queue.isReady(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// This first ask comes before the row is in the cursor. The loop below waits for the row
		// to arrive, and the second getItem then reads it.
		queue.getItem(0);
		for (int i = 0; i < 250 && !(queue.cursor.moveToPosition(0) && queue.cursor.getItem() != null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(queue.isReady());
		assertEquals("sample", queue.getItem(0).getTitle());
	}
}
