/*
 * Sends the crash action as a broadcast within the app and expects delivering it on the main
 * looper to throw a RuntimeException with a fixed message.
 */
package com.pv.twonkybeam.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's receiver turns its action's broadcast into a crash on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class CrashReceiverTest {

	@Test
	public void crashActionThrowsOnTheMainThread() {
		// Setting the package makes the broadcast explicit, so it goes only to receivers in this
		// app.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("DummyBroadcastReceiver.action_generate_crash")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		try {
			// Delivery happens only when the main looper runs, and the receiver's exception comes
			// out of idle().
			shadowOf(Looper.getMainLooper()).idle();
			// Reached only if idling threw nothing.
			fail("no crash");
		} catch (RuntimeException e) {
			assertEquals("Auto generated crash!!!", e.getMessage());
		}
	}
}
