/*
 * Checks three DRM paths under Robolectric: a content-protection activation that must be refused
 * both in its return value and in a message posted to a handler, a driver factory that returns no
 * driver while provisioning is still required, and repeated synchronous init calls on one session.
 * The first test collects every message bundle in a list and reads it only after idling the main
 * looper, because its handler runs on that looper.
 */
package com.pv.playready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;

import com.pv.dtcputil.DTCPUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DrmActivationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void dtcpActivationIsRefused() {
		final List<Bundle> received = new ArrayList<Bundle>();
		// A fixed device id is stored in the secure settings before the utility is built, so the
		// id is in place for every call that follows.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e36");
		DTCPUtility dtcp = new DTCPUtility(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(msg.getData());
			}
		}, "Beam/1.0");
		assertEquals(DTCPUtility.ActivationErrCode.ACTIVATION_ERR_REFUSED.getValue2(), dtcp.requestActivation("Beam"));
		// Messages posted to the handler wait in the main looper's queue; idling it delivers them,
		// so received.get(0) exists only after this line.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DTCPUtility.State.ACTIVATION_ERROR_REFUSED.getValue4(), received.get(0).getInt("dtcpu_notification"));
		assertEquals(412, received.get(0).getInt("dtcpu_errcode"));
	}

	@Test
	public void playReadyDriverDoesNotOpenWithoutProvisioning() throws Exception {
		JSONObject result = new JSONObject();
		assertNull(PVPlayReadyUtilityDriverFactory.getInstance(app, "Beam/1.0", result));
		assertEquals(-64, result.getInt("Status"));
		assertTrue(PVPlayReadyUtilityDriverFactory.isProvisioningRequired(app));
	}

	/** Each InitSync waits for its own init event, not only the first one. */
	@Test
	public void everyInitSyncWaitsForItsEvent() throws Exception {
		PVPlayReadyUtility utility = new PVPlayReadyUtility();
		int session = utility.Connect(new PVPlayReadyUtilityCmdStatusObserver() {
			@Override
			public void onCommandStatus(int status, int commandId, Parcel request, Bundle reply) {
			}
		});
		assertEquals(1, utility.InitSync(session, null));
		assertEquals(1, utility.InitSync(session, null));
	}
}
