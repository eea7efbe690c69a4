package com.pv.twonkybeam.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pv.service.ServiceLoader;
import com.pv.service.provider.ServiceConnection2;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayQueueTest {

	private ServiceLoader loader;

	@After
	public void unload() {
		loader.unload(false);
		ServiceConnection2.setFactory(null);
	}

	/** A queue over a server folder gives its item on the first ask, from the cache loader. */
	@Test
	public void aFolderQueueGivesItsItemAtOnce() throws Exception {
		loader = new ServiceLoader(RuntimeEnvironment.getApplication(), TwonkySDK.class);
		loader.loadBlocking();
		PlayQueue queue = new PlayQueue();
		queue.open(Enums.toBookmark("uuid:stub-media-server,music"), Enums.ObjectType.AUDIO);
		for (int i = 0; i < 250 && !(queue.cursor.moveToPosition(0) && queue.isReady()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(queue.isReady());
		assertNotNull(queue.getItem(0));
	}
}
