/*
 * Exercises the launcher's first and later runs and the exit path with the app's real Application.
 * launch() builds the launcher activity, home() accepts the welcome dialog and builds the home
 * screen from the intent the launcher sent, and await() idles the main looper until background
 * start-up has posted its results. Tests read started intents from the shadows, so each next
 * activity is built by hand from that intent.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.pv.stubs.nmc.StubMediaServer;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.ListItemCursor;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start as users make it: the launcher, the welcome on first run, the home screen, the media stack behind
 * it, and exit. The app's statics (exiting, its managers) live as long as its process, so the tests run apart from
 * the other tests' sandbox (an instrumented class named in @Config gives a sandbox of its own), and each test that
 * exits has one to itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class)
public class StartTest {

	/**
	 * Polls up to 200 times, each step advancing the looper clock 100 ms and sleeping 20 ms of
	 * real time for worker threads. The final check asserts, so a condition still false after 20 s
	 * of looper time fails the test.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	static FragmentActivity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName("com.pv.twonkybeam", BeamLauncher.class.getName());
		FragmentActivity launcher = Robolectric.buildActivity(BeamLauncher.class, intent).setup().get();
		// Runs what setup() posted, so the welcome dialog's fragment is in place before the tests
		// look for it.
		shadowOf(Looper.getMainLooper()).idle();
		return launcher;
	}

	private static DialogFragment welcome(FragmentActivity launcher) {
		// Null when no welcome fragment was added, as on later runs.
		return (DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag(WelcomePopupFragment.TAG);
	}

	/** Accepts the welcome and starts the home screen the launcher forwards to. */
	static Activity home(FragmentActivity launcher) throws Exception {
		// Clicking OK makes the launcher start the home screen and finish. Both are checked before
		// the home screen is built from that same intent.
		welcome(launcher).getDialog().findViewById(R.id.tut_welcome_ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		return Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.HomeScreenActivity")
	public void firstRunWelcomeLeadsHomeAndTheStackComesUp() throws Exception {
		FragmentActivity launcher = launch();
		assertNotNull(welcome(launcher));
		Activity home = home(launcher);
		ListView drawer = (ListView) home.findViewById(R.id.navigation_drawer);
		assertEquals(home.getResources().getStringArray(R.array.home_screen_drawer_titles).length, drawer.getCount());

		// The manager and the SDK come up in the background, so these waits must come before the
		// server list or the renderer count is read.
		await(() -> TwonkyManager.getInstance() != null && TwonkyManager.getInstance().isReady());
		// More than one server is required, and the last row must then be StubMediaServer.
		await(() -> TwonkySDK.servers.getList().getCount() > 1 && RendererDiscovery.getInstance().getRendererCount() > 0);
		ListItemCursor servers = TwonkySDK.servers.getList();
		servers.moveToLast();
		assertEquals(StubMediaServer.NAME, servers.getItem().getProperty(com.pv.twonkysdk.Enums.Metadata.TITLE));
		// At least one renderer other than the local device must have been found.
		boolean remote = false;
		for (int i = 0; i < RendererDiscovery.getInstance().getRendererCount(); i++) {
			remote |= !RendererDiscovery.getInstance().getRendererInfo(i).isLocalDevice();
		}
		assertTrue(remote);
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.HomeScreenActivity")
	public void laterRunsGoStraightHomeOnce() throws Exception {
		AppPreferences.setStartupWelcomeShown();
		FragmentActivity launcher = launch();
		assertNull(welcome(launcher));
		// Exactly one start: the second call returns null, so the home screen is not started
		// twice.
		assertEquals(HomeScreenActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.WelcomePopupFragment")
	public void decliningTheWelcomeExits() throws Exception {
		FragmentActivity launcher = launch();
		// A Back key on the dialog declines the welcome. Exit is flagged at once, while the
		// launcher finishes later on the looper.
		welcome(launcher).getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(TwonkyBeamApplication.isAppExiting());
		await(launcher::isFinishing);
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.BeamLauncher")
	public void exitFromTheMenuShutsTheAppDown() throws Exception {
		Activity home = home(launch());
		await(() -> TwonkyManager.getInstance() != null && TwonkyManager.getInstance().isReady());
		// The exit item starts HomeScreenActivity again with EXTRA_APP_EXIT; the test builds that
		// instance to drive the shutdown.
		shadowOf(home).clickMenuItem(R.id.exit_menu_button);
		Intent exit = shadowOf(home).getNextStartedActivity();
		assertTrue(exit.getBooleanExtra(HomeScreenActivity.EXTRA_APP_EXIT, false));
		Activity closing = Robolectric.buildActivity(HomeScreenActivity.class, exit).setup().get();
		assertTrue(TwonkyBeamApplication.isAppExiting());
		await(closing::isFinishing);
		// The SDK is stopped once the closing activity has finished.
		assertFalse(TwonkySDK.isStarted());
	}
}
