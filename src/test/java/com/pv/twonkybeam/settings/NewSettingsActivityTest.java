/*
 * Tests the settings screen against the app's local server stack: sharing edits are sent to
 * StubTmsServer and read back when the screen is built again, sharing can be turned off, and
 * special intents open the compatibility notice or clear saved cookies. onWifi fakes a joined
 * access point and waits until TwonkyManager is ready and TMSManager exists. Tests that start the
 * stack end with closeStack, so no stack keeps running into the next test. The cookie test uses a
 * plain Application, so the app's start-up does not run.
 */
package com.pv.twonkybeam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.webkit.CookieManager;

import com.pv.stubs.tms.StubTmsServer;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkyserver.TMSManager;
import com.pv.twonkysdk.TwonkySDK;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The settings screen: sharing settings reach the local server and come back when the screen opens again; the
 * intents of its entries. Tests that start the app's stack run in a sandbox of their own (see StartTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class)
public class NewSettingsActivityTest {

	/**
	 * At most 200 passes of 100 ms looper time plus 20 ms of sleep, i.e. about 20 s of looper
	 * time; the last check makes a timeout fail.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** Joins an access point and waits for the app's stack with its local server. */
	static void onWifi() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(info).setSSID("HomeNet");
		// A Wi-Fi network in the CONNECTED state, both available and connected.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		// Set again once the stack is up: a first fetch of a system service on two threads at once can leave the
		// application holding another instance than the one set here.
		for (int i = 0; i < 2; i++) {
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
			// The second pass returns at once if the stack is still ready, re-applying only the
			// Wi-Fi and network state.
			await(() -> TwonkyManager.getInstance() != null && TwonkyManager.getInstance().isReady() && TMSManager.getInstance() != null);
		}
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.settings.NewSettingsActivity")
	public void sharingSettingsReachTheServerAndComeBack() throws Exception {
		onWifi();
		// The controller is kept so that pause, stop and destroy can be driven later.
		ActivityController<NewSettingsActivity> screen = Robolectric.buildActivity(NewSettingsActivity.class).setup();
		NewSettingsActivity settings = screen.get();
		// edits are saved to the server on stop only once the screen has read its settings from there
		await(() -> screen.get().shareSettings != null);
		((CheckBoxPreference) settings.findPreference("showTutorialsTips")).setChecked(false);
		// The checkbox works inversely: unchecking it marks the download tip as shown, checking it
		// clears that.
		assertTrue(AppPreferences.isDownloadTipShown());
		((CheckBoxPreference) settings.findPreference("showTutorialsTips")).setChecked(true);
		assertFalse(AppPreferences.isDownloadTipShown());
		((CheckBoxPreference) settings.findPreference("TmsMasterShareMode")).setChecked(true);
		((EditTextPreference) settings.findPreference("share_title")).setText("Den");
		((CheckBoxPreference) settings.findPreference("share_music")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("share_videos")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("share_photos")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("remember_share_settings")).setChecked(true);
		final AtomicInteger restarted = new AtomicInteger();
		// The listener counts rendering-session starts, which the test awaits as the stack's
		// response to the saved settings.
		TwonkyManager.registerStatusListener(new TwonkyManager.StatusListener() {
			public void onStackRestarting() { }
			public void onStackFailed() { }
			public void onRenderingSessionStarted() { restarted.incrementAndGet(); }
		});
		// Stopping the screen is what sends the edits to the server.
		screen.pause().stop().destroy();

		// Both the friendly name and the media type filter must reach the server's options before
		// the count is checked.
		await(() -> "Den".equals(StubTmsServer.option("friendlyname")) && "v".equals(StubTmsServer.option("mediatypefilter")));
		await(() -> restarted.get() > 0);

		// A fresh screen shows what was stored: the title as its summary and the checkboxes as
		// they were set.
		settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
		assertEquals("Den", settings.findPreference("share_title").getSummary());
		assertTrue(((CheckBoxPreference) settings.findPreference("share_music")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("share_videos")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("share_photos")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("remember_share_settings")).isChecked());

		settings.onNewIntent(new Intent("com.pv.twonkybeam.clearDeviceCompatibility"));
		// Runs the work the intent posted, so the browser start is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(settings).getNextStartedActivity();
		assertEquals(settings.getString(R.string.dtcp_compatibility_notice_url_alt), browser.getDataString());
		closeStack();
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.settings.NewSettingsActivity$")
	public void turningSharingOffReachesTheServer() throws Exception {
		onWifi();
		NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("TmsMasterShareMode")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("TmsMasterShareMode")).setChecked(false);
		await(() -> "X".equals(StubTmsServer.option("mediatypefilter")));
		assertFalse(AppPreferences.isTmsMasterShareMode());
		closeStack();
	}

	/** Closes the app's stack, so that it leaves nothing running for the tests after it. */
	public static void closeStack() throws Exception {
		// cleanup starts the shutdown; the await holds until the SDK reports it is no longer
		// started.
		TwonkyManager.getInstance().cleanup();
		await(() -> !TwonkySDK.isStarted());
	}

	@Test
	@Config(application = android.app.Application.class)
	public void clearingPasswordsEmptiesTheSavedCookies() {
		CookieManager.getInstance().setCookie("http://site.example", "session=1");
		NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
		// The intent opens a confirmation dialog; cookies are cleared only after its positive
		// button is pressed, and idle runs the posted work.
		settings.onNewIntent(new Intent("com.pv.twonkybeam.clearSavedPasswords"));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CookieManager.getInstance().hasCookies());
	}
}
