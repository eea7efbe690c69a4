/*
 * Drives DTCPTestActivity through its check, init, start and finish buttons under the configured
 * application class, and asserts the status text each step shows. Results come back through the
 * main looper, so await sleeps and idles the looper until the text appears or about 5 s pass. The
 * start must fail with 412 and leave no file in the secured folder. It must also set the session
 * status and post an activation-failed notification.
 */
package com.pv.download.dtcptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pv.stubs.nmc.StubMediaServer;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class)
public class DTCPTestActivityTest {
	/**
	 * Built inside the test; text, await and click all read views from it, so they are only called
	 * after setup.
	 */
	private DTCPTestActivity activity;

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the view shows the expected text. */
	private void await(int id, String expected) throws InterruptedException {
		// Up to 500 rounds of a 10 ms sleep and a looper idle, about 5 s. The assertion after the
		// loop reports the last text seen if time runs out.
		for (int i = 0; i < 500 && !text(id).contains(expected); i++) {
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(text(id), text(id).contains(expected));
	}

	private void click(int id, String status) throws InterruptedException {
		activity.findViewById(id).performClick();
		await(R.id.dtcp_status, status);
	}

	/**
	 * A move on this never-activated device: the library asks for activation at its start, the
	 * activation server refuses, the start fails and the user is told (the licence is in error here).
	 */
	@Test
	public void buttonsDriveAMoveThatTheActivationRefuses() throws Exception {
		// The application sets up its manager in the background. Up to 300 rounds of 20 ms with
		// looper idles, about 6 s, wait for it before the activity is built.
		for (int i = 0; i < 300 && TwonkyBeamApplication.getDtcpManager() == null; i++) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DTCPTestActivity.class)
				.putExtra("DtcpTestBookmarkKey", StubMediaServer.NETWORK.bookmark("video/sample.mp4"))
				.putExtra("DtcpTestTitleKey", "sample").putExtra("DtcpTestFileSizeKey", "144");
		activity = Robolectric.buildActivity(DTCPTestActivity.class, intent).setup().get();
		assertEquals("sample", text(R.id.dtcp_test_title));
		click(R.id.btn_dtcp_check, "Can Move: true");
		assertEquals("Can Copy: NO", text(R.id.dtcp_can_copy));
		// After the check, copying is refused and start stays disabled until init has completed.
		assertFalse(activity.findViewById(R.id.btn_dtcp_start).isEnabled());
		click(R.id.btn_dtcp_init, "Init completed with: 0");
		click(R.id.btn_dtcp_start, "Start completed with: 412");
		assertFalse(new File(Environment.getExternalStorageDirectory(), "secured/dlna/sample.mp4").exists());
		await(R.id.dtcp_session_status, "received: 0, filesize: 144, status: 5");
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(activity.getString(R.string.dtcp_activation_failed),
				Shadows.shadowOf(notifications).getNotification(R.string.dtcp_activation_failed).tickerText.toString());
		click(R.id.btn_dtcp_finish, "Finish completed with: 0");
		// After finish, start is disabled again.
		assertFalse(activity.findViewById(R.id.btn_dtcp_start).isEnabled());
	}
}
