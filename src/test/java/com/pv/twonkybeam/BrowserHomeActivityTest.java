/*
 * Exercises the browser start page under Robolectric. One test drives the search box: text
 * starting with the app's command scheme is applied inside the app and reported in a dialog, while
 * other text goes to the browser activity as an http address. The other two tests start a local
 * HttpServer whose handler holds its reply on a CountDownLatch, so the channel list arrives only
 * at a chosen moment: after a first page is destroyed, or after the grid is shown. Settings
 * written to the app config point the channel list and thumbnail addresses at that server.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.channel.ChannelManager;
import com.pv.twonkybeam.customURI.CustomUriHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The web start page: typed addresses open in the browser, typed commands stay in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkybeam.BrowserHomeActivity")
public class BrowserHomeActivityTest {

	/** Types a command and closes the dialog that reports it; returns that dialog's message. */
	private static String command(EditText box, String text) {
		box.setText(text);
		// IME_ACTION_GO stands for the keyboard's Go key, which is what submits the box's text.
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		// The message is read before the click because the positive button dismisses the dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted, so the caller's assertions see
		// its effects.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void typedTextOpensTheBrowserAndCommandsAreApplied() throws Exception {
		BrowserHomeActivity home = Robolectric.buildActivity(BrowserHomeActivity.class).setup().get();
		// The command and address steps below go through this handler, so the test waits until it
		// exists.
		StartTest.await(() -> CustomUriHandler.getInstance() != null);
		Button sites = (Button) home.findViewById(R.id.browser_home_site_bookmarks_button);
		// a first run has no site bookmarks, only the hidden placeholder entry
		assertEquals(home.getString(R.string.web_site_bookmarks_btn, 0), sites.getText().toString());
		sites.performClick();
		// getNextStartedActivity consumes the recorded intent, so the later check for no started
		// activity sees only intents started after this point.
		assertEquals(WizardBookmarksActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		GridView channels = (GridView) home.findViewById(R.id.browser_home_channel_grid);
		// The count is compared against the manager's own list rather than a fixed number, because
		// no channel server is set up in this test.
		assertEquals(ChannelManager.getInstance(home.getApplicationContext()).getChannels().size(), channels.getCount());

		EditText box = (EditText) home.findViewById(R.id.browser_home_search_text);
		View clear = home.findViewById(R.id.browser_home_clear_text_icon);
		box.setText("twbb://");
		// Any non-empty text shows the clear icon, even the bare scheme prefix.
		assertEquals(View.VISIBLE, clear.getVisibility());
		assertEquals("Logging disabled", command(box, "twbb://enableLogging=false"));
		assertFalse(AppPreferences.isLoggingEnabled());
		command(box, "twbb://enableLogging=true");
		assertTrue(AppPreferences.isLoggingEnabled());
		// Three parameters joined by '&' are applied together: logLevel=2 becomes the level and
		// logSources=3 becomes the sources, as the next assertions check.
		command(box, "twbb://enableTwonkyLogging=true&logSources=3&logLevel=2");
		assertTrue(AppPreferences.isTwonkyLoggingEnabled());
		assertEquals(2, AppPreferences.getTwonkyLoggingLevel());
		assertEquals(3, AppPreferences.getTwonkyLoggingSources());
		command(box, "twbb://enableTwonkyLogging=false");
		assertFalse(AppPreferences.isTwonkyLoggingEnabled());
		box.setText("twbb://showInAppPurchase");
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		// This command asks for confirmation instead of applying at once, so the command helper,
		// which always clicks the positive button, is not used here.
		assertEquals("Do you want to start in-app purchase sequence?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		clear.performClick();
		assertEquals("", box.getText().toString());
		// Clearing both empties the box and hides the icon again.
		assertEquals(View.GONE, clear.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// Declining the purchase and clearing the box started no activity.
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		// The surrounding spaces are trimmed and an http scheme is prepended, while the inner
		// space is kept, giving the data checked below.
		box.setText(" 127.0.0.1:8080/page one ");
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		// peek leaves the intent recorded, so the next line can consume it.
		StartTest.await(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8080/page one", browser.getData().toString());
	}

	@Test
	public void aClosedStartPageIsNoLongerToldOfTheChannelList() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		CountDownLatch closed = new CountDownLatch(1);
		server.createContext("/", exchange -> {
			try {
				closed.await(10, TimeUnit.SECONDS); // the list comes after the first page is closed
			} catch (InterruptedException e) {
				// HttpHandler.handle may throw only IOException, so the interruption is wrapped.
				throw new IOException(e);
			}
			// A single tile under key "a", so the live page's grid ends with a count of 1.
			byte[] answer = "{\"tiles\":[{\"a\":{\"name\":\"One\",\"url\":\"http://127.0.0.1/\",\"thumbnail\":\"a.png\"}}]}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			TwonkyBeamApplication.getAppConfig().putSetting("channel_list_url", base + "/tiles.json");
			TwonkyBeamApplication.getAppConfig().putSetting("channel_thumbnail_url", base + "/thumbs/");
			ActivityController<BrowserHomeActivity> first = Robolectric.buildActivity(BrowserHomeActivity.class).setup();
			GridView gone = (GridView) first.get().findViewById(R.id.browser_home_channel_grid);
			// The first page runs through its whole lifecycle while its channel list request is
			// still held by the latch.
			first.pause().stop().destroy();
			GridView grid = (GridView) Robolectric.buildActivity(BrowserHomeActivity.class).setup().get()
					.findViewById(R.id.browser_home_channel_grid);
			closed.countDown();
			// The second page's grid fills with the one tile, while the destroyed page's adapter
			// stays empty.
			StartTest.await(() -> grid.getCount() == 1);
			assertEquals(0, gone.getAdapter().getCount());
		} finally {
			// Stopping in finally frees the port even when an assertion fails; 0 means no wait for
			// open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void theChannelListServedOnLoopbackShowsAsTilesThatOpenTheirPages() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// create has already bound the port, so the base address can be built before start.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		CountDownLatch shown = new CountDownLatch(1);
		server.createContext("/", exchange -> {
			try {
				shown.await(10, TimeUnit.SECONDS); // the list comes after the grid is shown
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] answer = ("{\"tiles\":[{\"a\":{\"name\":\"One\",\"url\":\"" + base + "/one.html\",\"thumbnail\":\"one.png\"}},"
					+ "{\"b\":{\"name\":\"Two\",\"url\":\"" + base + "/two.html\",\"thumbnail\":\"two.png\"}}]}").getBytes("UTF-8");
			// Only /tiles.json gets 200; any other path, such as a thumbnail under /thumbs/, gets
			// 404 with the same body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/tiles.json") ? 200 : 404, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			TwonkyBeamApplication.getAppConfig().putSetting("channel_list_url", base + "/tiles.json");
			TwonkyBeamApplication.getAppConfig().putSetting("channel_thumbnail_url", base + "/thumbs/");
			BrowserHomeActivity home = Robolectric.buildActivity(BrowserHomeActivity.class).setup().get();
			GridView grid = (GridView) home.findViewById(R.id.browser_home_channel_grid);
			shown.countDown();
			StartTest.await(() -> grid.getCount() == 2);
			// populateItems makes the grid create its child views, so getChildAt returns rows.
			shadowOf(grid).populateItems();
			assertEquals("Two", ((TextView) grid.getChildAt(1).findViewById(R.id.channel_grid_tv)).getText().toString());
			StartTest.await(() -> CustomUriHandler.getInstance() != null);
			// Position 1 is the second tile, "Two", whose url ends in /two.html.
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			StartTest.await(() -> shadowOf(home).peekNextStartedActivity() != null);
			Intent browser = shadowOf(home).getNextStartedActivity();
			assertEquals(base + "/two.html", browser.getDataString());
			// The browser page built from that intent shows the tile's name in its title view.
			BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
			assertEquals("Two", ((TextView) page.findViewById(R.id.channel_title)).getText().toString());
		} finally {
			server.stop(0);
		}
	}
}
