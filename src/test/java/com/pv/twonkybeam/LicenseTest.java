/*
 * Drives the license manager inside a Robolectric application. It covers a status check, DTCP
 * activation callbacks that raise alert dialogs, store queries and purchases recorded through
 * BillingClient, the AmazonIapManager item, and PlayReady provisioning refusals. The static await
 * helper advances the main looper until a condition holds, and dialogText and refusals read the
 * dialogs those flows show. The purchase test clears BillingClient's purchases before and after,
 * because they are held by static calls and would otherwise reach later tests. Most tests end with
 * NewSettingsActivityTest.closeStack, so no app stack keeps running.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.pv.dtcputil.DTCPUtility;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.billing.AmazonIapManager;
import com.pv.twonkybeam.billing.BillingClient;
import com.pv.twonkybeam.billing.access.BillingAccessCallback;
import com.pv.twonkybeam.billing.access.BillingAccessItem;
import com.pv.twonkybeam.dtcp.DtcpActivationManager;
import com.pv.twonkybeam.settings.NewSettingsActivityTest;
import com.pv.twonkybeam.twonky.TwonkyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The premium licence: unpaid by default, DTCP activation refused and reported, a purchase the test records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkybeam.LicenseManager")
public class LicenseTest {
	/**
	 * The premium item's id; the first license item must carry it, and the purchase dialog's text
	 * must contain it.
	 */
	private static final String SKU = "premium_drm_support_001";

	/**
	 * Polls the condition up to 200 times. Each round advances the main looper by 100 ms of
	 * virtual time and sleeps 20 ms of real time. That allows about 20 s of virtual time before
	 * the final assertTrue fails the test.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/**
	 * Empty when no dialog was shown or the latest one is dismissed, so await can compare against
	 * it before any dialog exists. The cast assumes the latest dialog is an AlertDialog with a
	 * standard message view.
	 */
	private static String dialogText() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The alert dialogs shown so far with this message. */
	private static long refusals(String message) {
		// Counts every dialog shown in the test, dismissed ones included, so the count only grows
		// and a caller can wait for it to pass an earlier value.
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
				&& message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())).count();
	}

	/**
	 * Records each result in arrival order; items keeps only the list from the latest call that
	 * carries one, and stays null until then.
	 */
	private static class Seen implements BillingAccessCallback {
		final List<BillingAccessResult> results = new ArrayList<BillingAccessResult>();
		List<BillingAccessItem> items;

		@Override
		public void onAccessResultWithItems(BillingAccessResult result, List<BillingAccessItem> items) {
			results.add(result);
			this.items = items;
		}

		@Override
		public void onAccessResult(BillingAccessResult result) {
			results.add(result);
		}
	}

	@Test
	public void unpaidPremiumIsRefusedWithThePurchaseDialogAndARecordedPurchaseUnlocks() throws Exception {
		// Starts with no purchase recorded, whatever earlier tests left.
		BillingClient.clearPurchases();
		// Waits until the manager exists and its status has moved off "unknown", so the assertion
		// below reads a settled status.
		await(() -> LicenseManager.getInstance() != null && !"unknown".equals(LicenseManager.getInstance().getLicenseStatus()));
		final LicenseManager licences = LicenseManager.getInstance();
		// The host's signature is no store's certificate: the store is unknown and the licence an error.
		assertEquals("error", licences.getLicenseStatus());
		// The about activity hosts the dialogs and supplies the resource strings.
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Called only for its effect; the returned manager is not used.
		DtcpActivationManager.getInstance(RuntimeEnvironment.getApplication());
		final String tryAgain = about.getString(R.string.dtcp_try_again);

		// The activation server refuses (HTTP 412): with the licence in error the user is told to try again.
		DTCPUtility.statusCallback(DTCPUtility.State.ACTIVATION_NEEDED.getValue4(), 0);
		await(() -> dialogText().equals(tryAgain));

		// Play billing has the premium item, unpaid: the refusal now offers the purchase.
		licences.queryGooglePlayLicense(licences.accessCallback);
		await(() -> "none".equals(licences.getLicenseStatus()));
		// Index 0 is the first license item the query delivered.
		assertEquals(SKU, LicenseManager.getLicense(0).sku);
		// The same refusal as before, now with status "none". The wait requires a different text
		// naming the SKU, so a try-again dialog that is still showing does not satisfy it.
		DTCPUtility.statusCallback(DTCPUtility.State.ACTIVATION_NEEDED.getValue4(), 0);
		await(() -> dialogText().contains(SKU) && !dialogText().equals(tryAgain));

		// Unpaid the purchase flow ends without a licence; once the test records a purchase, the result the
		// activity receives (request 85858) unlocks it.
		Seen seen = new Seen();
		// A fresh recorder that sees this query's result and the purchase outcomes that follow it.
		licences.queryGooglePlayLicense(seen);
		await(() -> seen.results.contains(BillingAccessCallback.BillingAccessResult.NO_LICENSE));
		// With no purchase recorded, the flow ends by itself: the second result, asserted below,
		// is NO_LICENSE, and no activity result is needed for it.
		licences.buyGooglePlayLicense((com.pv.twonkybeam.activity.TwonkyBeamBaseActivity) about, 85858);
		await(() -> seen.results.size() == 2);
		assertEquals(BillingAccessCallback.BillingAccessResult.NO_LICENSE, seen.results.get(1));
		// The store now holds the premium SKU as bought, so the next purchase flow can succeed.
		BillingClient.recordPurchase(SKU);
		licences.buyGooglePlayLicense((com.pv.twonkybeam.activity.TwonkyBeamBaseActivity) about, 85858);
		// onActivityResult is protected, so it is called through reflection with the same request
		// code 85858, RESULT_OK and no data intent.
		ReflectionHelpers.callInstanceMethod(about, "onActivityResult", ClassParameter.from(int.class, 85858),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(android.content.Intent.class, null));
		// Read at once, without await: the NO_ERROR result must already be in seen when
		// onActivityResult returns.
		assertEquals(BillingAccessCallback.BillingAccessResult.NO_ERROR, seen.results.get(2));
		// Clears the recorded purchase so later tests start unpaid.
		BillingClient.clearPurchases();
		NewSettingsActivityTest.closeStack();
	}

	/** The premium row's tap before the licence item is known shows nothing and leaves later taps their dialog. */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.activity.ErrorDialogManager")
	public void aPurchaseTapBeforeTheItemIsKnownBlocksNoLaterTap() throws Exception {
		await(() -> LicenseManager.getInstance() != null && !"unknown".equals(LicenseManager.getInstance().getLicenseStatus()));
		Robolectric.buildActivity(AboutActivity.class).setup();
		// No license item has been queried yet, so this tap must show no dialog, as the next line
		// asserts.
		TwonkyBeamApplication.getActivityHelper().showPurchaseDialog();
		assertEquals("", dialogText());
		final LicenseManager licences = LicenseManager.getInstance();
		licences.queryGooglePlayLicense(licences.accessCallback);
		await(() -> LicenseManager.getLicense(0) != null);
		TwonkyBeamApplication.getActivityHelper().showPurchaseDialog();
		// A dialog naming the SKU now appears, showing that the earlier empty tap did not suppress
		// later ones.
		await(() -> dialogText().contains(SKU));
		NewSettingsActivityTest.closeStack();
	}

	/**
	 * A plain Application keeps the app's own startup out of this test, so only the manager built
	 * here answers.
	 */
	@Test
	@Config(application = android.app.Application.class)
	public void amazonItemKeepsItsFields() throws Exception {
		Seen seen = new Seen();
		AmazonIapManager amazon = new AmazonIapManager(RuntimeEnvironment.getApplication());
		// Runs whatever the main looper already holds before the query is made.
		shadowOf(Looper.getMainLooper()).idle();
		amazon.queryLicenseState(seen);
		// items is set only by onAccessResultWithItems, so this waits for the call that carries
		// the item list.
		await(() -> seen.items != null);
		assertEquals(BillingAccessCallback.BillingAccessResult.NO_LICENSE, seen.results.get(0));
		BillingAccessItem item = seen.items.get(0);
		assertEquals("com.pv.twonkybeam.premium_drm_support_001", item.sku);
		assertEquals("com.pv.twonkybeam.premium_drm_support_001", item.title);
		// String concatenation would print "null" for a null field, so an empty result proves
		// price and description are both empty strings, not null.
		assertEquals("", item.price + item.description);
	}

	@Test
	public void refusedPlayReadyDriverIsReportedAndNoInitiatorIsFetched() throws Exception {
		final AtomicInteger fetches = new AtomicInteger();
		// Port 0 lets the system pick a free loopback port; the handler counts every request to
		// the initiator path.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/initiator", exchange -> {
			fetches.incrementAndGet();
			byte[] body = "<PlayReadyInitiator/>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The finally stops the server even when an assertion fails; stop(0) does not wait for
		// open exchanges.
		try {
			await(() -> LicenseManager.getInstance() != null);
			Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
			final String refused = about.getString(R.string.pr_error_provisioning_failure);
			// Creating the request starts provisioning, which is refused; the wait below expects
			// the provisioning-failure dialog from that alone.
			PlayReadyRequest playReady = PlayReadyRequest.getOrCreate(about, TwonkyBeamApplication.getUserAgent());
			await(() -> dialogText().equals(refused));
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Provisioning is refused again when content is asked for: the user is told, the initiator stays unfetched.
			playReady.queueRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/initiator", "Movie", false);
			await(() -> dialogText().equals(refused));
			// Zero requests: the refused provisioning stopped the queued content before its
			// initiator URL was read.
			assertEquals(0, fetches.get());
		} finally {
			server.stop(0);
		}
		// Runs only after a passing test, since it sits outside the finally.
		NewSettingsActivityTest.closeStack();
	}

	/** PlayReady content from a page's beam tag and from a beam link reaches the licence request; its refusal is shown. */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.PlayReadyRequest")
	public void playReadyContentFromABeamTagAndABeamLinkReachesTheRefusedLicenceRequest() throws Exception {
		// Starts from an app on Wi-Fi with storage, past the welcome screen, with the clear-queue
		// preference on, then waits for the media stack to be ready.
		StartApp.onWifiWithStorage();
		AppPreferences.setStartupWelcomeShown();
		AppPreferences.setClearQueue(true);
		await(() -> TwonkyManager.getInstance() != null && TwonkyManager.getInstance().isReady());
		final String refused = RuntimeEnvironment.getApplication().getString(R.string.pr_error_provisioning_failure);
		// The data-mime-type marks the item as a PlayReady initiator; its URL points at a loopback
		// port nothing in this test serves.
		BeamTagActivity tags = BeamTagActivityTest.start("{\"title\":\"Movie\",\"url\":\"http://127.0.0.1:9/movie\","
				+ "\"type\":\"video\",\"data-mime-type\":\"x-pv/playready.initiator\"}");
		tags.findViewById(R.id.btn_beamtag_beam).performClick();
		// the player plays the queued item on this phone once its surface is there
		StartApp.launch(shadowOf(tags).getNextStartedActivity());
		await(() -> refusals(refused) > 0);
		// The count includes dismissed dialogs, so the link's refusal is detected only by the
		// count rising past this value.
		final long fromTag = refusals(refused);
		BeamPlaybackManager.getInstance().getPlayerQueue().reset(); // a link to an empty queue plays at once

		// The link carries the content URL and its MIME type percent-encoded as path segments;
		// setClass sends it straight to BeamLauncher.
		StartApp.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("beam.example://beam/uri/http%3A%2F%2F127.0.0.1%3A9%2Fclip"
				+ "/mime-type/x-pv%2Fplayready.initiator")).setClass(RuntimeEnvironment.getApplication(), BeamLauncher.class));
		await(() -> refusals(refused) > fromTag);
		NewSettingsActivityTest.closeStack();
	}
}
