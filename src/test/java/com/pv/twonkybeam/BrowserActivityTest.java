/*
 * Tests BrowserActivity against an HttpServer on a free loopback port whose handler logs every
 * request and answers with JSON or, for .twnk_cfg paths, a config text. Each test opens the
 * activity with an ACTION_VIEW intent. It then plays the WebView's part by calling the registered
 * WebViewClient and WebChromeClient itself and by calling the HTMLOUT bridge object. Work done on
 * background threads is waited for by repeated idle() rounds or by StartTest.await. Tab tests
 * reach the WebViewManager that WebViewFragment keeps per fragment id, and they build
 * PagesOverlayActivity from the intent the browser tried to start.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The browser on a page served on loopback. The host's WebView neither fetches nor runs scripts, so the test
 * plays the page: it tells the web view's clients what a WebView would and calls the HTMLOUT bridge as the
 * injected scripts do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkybeam.BrowserActivity")
public class BrowserActivityTest {

	private HttpServer server;
	/**
	 * Filled on the server's handler thread and read on the test thread, so additions are
	 * synchronized.
	 */
	private final List<String> requests = new ArrayList<>();
	private String base;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Each request is logged as "METHOD URI BODY"; a GET with an empty body therefore ends
			// in a single trailing space, which the assertions below rely on.
			byte[] body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").getBytes("UTF-8");
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body, "UTF-8"));
			}
			byte[] answer = exchange.getRequestURI().getPath().endsWith(".twnk_cfg") ? "comment=test\n".getBytes()
					: "{\"ok\":true}".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Each of the ten rounds advances the main looper by 100 ms of simulated time and then sleeps
	 * 20 ms of real time, so results that background threads post back have a chance to arrive;
	 * one call covers about 1 s simulated and 200 ms real time.
	 */
	private static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private BrowserActivity open(String url) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static BeamWebView.TwonkyBeamJSInterface bridge(BeamWebView view) {
		// Returns the object the view registered under the name "HTMLOUT", the same object the
		// page scripts call.
		return (BeamWebView.TwonkyBeamJSInterface) shadowOf(view).getJavascriptInterface("HTMLOUT");
	}

	private static WebViewFragment fragment(Activity activity) {
		// The browser's WebViewFragment is the one added under the tag "WEB".
		return (WebViewFragment) ((BrowserActivity) activity).getSupportFragmentManager().findFragmentByTag("WEB");
	}

	@Test
	public void aPageLoadsAndItsScriptsReachTheAppThroughTheBridge() throws Exception {
		String page = base + "/page.html";
		BrowserActivity activity = open(page);
		BeamWebView view = (BeamWebView) activity.findViewById(R.id.home_webview);
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		// Nothing loads for real, so the test reports the finish itself before the scripts report
		// in.
		shadowOf(view).getWebViewClient().onPageFinished(view, page);
		BeamWebView.TwonkyBeamJSInterface js = bridge(view);
		// the injected scripts report themselves loaded for this page load
		Field current = BeamWebView.class.getDeclaredField("currentPage");
		current.setAccessible(true);
		// The bridge is told which load the script belongs to by an id; the test passes the
		// hashCode of the view's currentPage, read through reflection. After that,
		// checkLandingPage loads a javascript: URL that calls the landing-page check.
		js.scriptLoaded(current.get(view).hashCode(), "extract.js", "{}");
		view.checkLandingPage();
		assertEquals("javascript:pvbb_isLandingPageLoaded();", shadowOf(view).getLastLoadedUrl());
		assertEquals(view.getSettings().getUserAgentString(), js.getUserAgent());
		assertEquals(page, js.getCurrentURL());

		// the extractor's items: the beam tag button opens them
		String items = "{\"url\":\"" + page + "\",\"items\":[{\"title\":\"Clip\",\"url\":\"" + base + "/clip.mp4\"}]}";
		View beamTag = activity.findViewById(R.id.beamtag_pane_beamtag_btn);
		// The beam tag button stays disabled until the extractor hands items to parserListener and
		// the main looper has run.
		assertFalse(beamTag.isEnabled());
		js.parserListener(page, items);
		idle();
		assertTrue(beamTag.isEnabled());
		beamTag.performClick();
		Intent tags = shadowOf(activity).getNextStartedActivity();
		assertEquals(BeamTagActivity.class.getName(), tags.getComponent().getClassName());
		assertEquals(items, tags.getStringExtra("com.pv.twonkybeam.EXTRA_BEAMTAG_JSON"));

		// the page's XMLHttpRequest goes out and the answer comes back to its callback
		Object xhr = js.getXMLHttpRequest();
		// The callback is named "done", so the answer shows up as a loaded URL
		// "javascript:done(readyState,status,body)". The loop waits up to 50 idle() calls for
		// readyState 4, the standard's DONE state.
		js.setXMLHttpRequestCallback(xhr, "done");
		assertTrue(js.XMLHttpRequestOpen(xhr, "POST", base + "/rest/usage/reportUsage"));
		js.XMLHttpRequestSend(xhr, "{\"n\":1}");
		for (int i = 0; i < 50 && !shadowOf(view).getLastLoadedUrl().startsWith("javascript:done(4"); i++) {
			idle();
		}
		// The JSON body comes back as a quoted JavaScript string with its inner quotes escaped.
		assertEquals("javascript:done(4,200,\"{\\\"ok\\\":true}\")", shadowOf(view).getLastLoadedUrl());
		assertEquals("POST /rest/usage/reportUsage {\"n\":1}", requests.get(0));

		// a config link is downloaded into the override file
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, base + "/site.twnk_cfg"));
		for (int i = 0; i < 50 && requests.size() < 2; i++) {
			idle();
		}
		idle();
		assertEquals("GET /site.twnk_cfg ", requests.get(1));
		assertEquals("comment=test\n", new String(java.nio.file.Files.readAllBytes(
				new java.io.File(TwonkyBeamApplication.overrideFilePath).toPath())));
	}

	@Test
	public void backReloadBookmarkAndOwnLinks() throws Exception {
		String one = base + "/one.html", two = base + "/two.html";
		BrowserActivity activity = open(one);
		BeamWebView view = (BeamWebView) activity.findViewById(R.id.home_webview);
		// The shadow keeps no history by itself, so both pages are pushed by hand; that gives the
		// back button something to go back to.
		shadowOf(view).pushEntryToHistory(one);
		fragment(activity).loadInCurrentWebView(two);
		shadowOf(view).pushEntryToHistory(two);
		shadowOf(view).getWebViewClient().onPageFinished(view, two);
		View back = activity.findViewById(R.id.beamtag_pane_back_btn);
		assertTrue(back.isEnabled());
		back.performClick();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		activity.findViewById(R.id.reload_btn).performClick();
		assertEquals(1, shadowOf(view).getReloadInvocations());

		// The count is read first so the new entry can be found at index count.
		int count = ((TwonkyBeamApplication) activity.getApplication()).getBookmarks().get("Bookmarks").size();
		activity.findViewById(R.id.beamtag_pane_bookmark_btn).performClick();
		idle();
		android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) activity
				.getSupportFragmentManager().findFragmentByTag(com.pv.twonkybeam.bookmarks.BookmarksDialogFragment.TAG);
		((android.widget.EditText) dialog.getDialog().findViewById(R.id.bookmark_add_edttext)).setText("Two");
		((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		List<BookmarkEntry> bookmarks = ((TwonkyBeamApplication) activity.getApplication()).getBookmarks().get("Bookmarks");
		assertEquals(count + 1, bookmarks.size());
		// The bookmark holds one.html, the page that back led to, and not two.html.
		assertEquals(one, bookmarks.get(count).getUrl());

		// a link in the app's own scheme goes to the custom URI handler, which opens it in the browser
		StartTest.await(() -> com.pv.twonkybeam.customURI.CustomUriHandler.getInstance() != null);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"beam.example://web/uri/" + Uri.encode(base + "/three.html")));
		StartTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(base + "/three.html", next.getDataString());
	}

	@Test
	public void aMailtoLinkStartsTheMailIntent() throws Exception {
		BrowserActivity activity = open(base + "/one.html");
		BeamWebView view = (BeamWebView) activity.findViewById(R.id.home_webview);
		// The comma-separated recipients become a two-element EXTRA_EMAIL array, and the subject
		// query parameter becomes EXTRA_SUBJECT.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:me@example.com,you@example.com?subject=Hello"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"me@example.com", "you@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void pagesAreOpenedSelectedAndClosedInTheOverlay() throws Exception {
		BrowserActivity activity = open(base + "/one.html");
		activity.findViewById(R.id.beamtag_pane_pages_btn).performClick();
		// Robolectric only records the started intent, so the overlay is built from it by hand.
		// The overlay finds the manager through the fragment id in that intent.
		Intent pages = shadowOf(activity).getNextStartedActivity();
		Activity overlay = Robolectric.buildActivity(PagesOverlayActivity.class, pages).setup().get();
		GridView grid = (GridView) overlay.findViewById(R.id.pages_grid);
		assertEquals(1, grid.getCount());
		overlay.findViewById(R.id.open_new_page_btn).performClick();
		assertTrue(overlay.isFinishing());
		WebViewManager manager = WebViewFragment.getWebViewManager(pages.getIntExtra(WebViewFragment.FRAGMENT_ID_KEY, 0));
		assertEquals(2, manager.getTabCount());
		BeamWebView second = manager.getCurrentTab().webView;

		// a background tab's icon goes to that tab
		manager.selectTab(0);
		Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		fragment(activity).setPageIcon(second, icon);
		assertSame(icon, ((TabPagerAdapter) manager).getTab(1).getPreview());
		assertNotSame(icon, manager.getCurrentTab().getPreview());

		// The earlier overlay has finished, so each step builds a new one; populateItems creates
		// the grid's child views so that getChildAt(1) returns the second tab's cell.
		overlay = Robolectric.buildActivity(PagesOverlayActivity.class, pages).setup().get();
		grid = (GridView) overlay.findViewById(R.id.pages_grid);
		shadowOf(grid).populateItems();
		grid.getChildAt(1).findViewById(R.id.caption).performClick();
		assertSame(second, manager.getCurrentTab().webView);
		overlay = Robolectric.buildActivity(PagesOverlayActivity.class, pages).setup().get();
		grid = (GridView) overlay.findViewById(R.id.pages_grid);
		shadowOf(grid).populateItems();
		grid.getChildAt(1).findViewById(R.id.close_button).performClick();
		assertEquals(1, manager.getTabCount());
	}

	@Test
	@Config(qualifiers = "large")
	public void aTabletShowsEightTabsAtMostInItsTabStrip() throws Exception {
		BrowserActivity activity = open(base + "/one.html");
		WebViewManager manager = WebViewFragment.getWebViewManager(fragment(activity).hashCode());
		// The large qualifier gives the tablet layout, whose manager is a TabbedWebViewManager
		// with a tab strip.
		assertTrue(manager instanceof TabbedWebViewManager);
		View plus = activity.findViewById(R.id.plus_btn);
		android.view.ViewGroup strip = (android.view.ViewGroup) activity.findViewById(R.id.tab_scroll_layout);
		// Seven clicks plus the home tab reach eight tabs, where the plus button turns disabled.
		for (int i = 1; i < 8; i++) {
			plus.performClick();
		}
		assertEquals(8, manager.getTabCount());
		assertFalse(plus.isEnabled());
		// the home tab, seven tabs, the plus button
		assertEquals(9, strip.getChildCount());
		// Deleting one tab drops the count to seven and enables the plus button again.
		strip.getChildAt(3).findViewById(R.id.tab_delete_btn).performClick();
		assertEquals(7, manager.getTabCount());
		assertTrue(plus.isEnabled());
		strip.getChildAt(2).findViewById(R.id.tab_button).performClick();
		// Clicking a tab's button makes it the current tab, whose container is that strip child,
		// and marks the child selected.
		assertSame(((WebViewTabView) manager.getCurrentTab()).container, strip.getChildAt(2));
		assertTrue(strip.getChildAt(2).isSelected());
	}

	@Test
	public void aPageOpenedOverTheEighthTabLoadsThere() throws Exception {
		BrowserActivity activity = open(base + "/one.html");
		WebViewManager manager = WebViewFragment.getWebViewManager(fragment(activity).hashCode());
		// Seven tabs are added without loading, which with the home tab makes eight; newTab is
		// then called with the strip full.
		for (int i = 1; i < 8; i++) {
			manager.addTabWithoutLoad(null);
		}
		BeamWebView last = manager.newTab(base + "/nine.html");
		assertSame(last, manager.getCurrentTab().webView);
		// Even at eight tabs, newTab returns a view that becomes the current tab and has the URL
		// loaded in it.
		assertEquals(base + "/nine.html", shadowOf(last).getLastLoadedUrl());
	}

	@Test
	public void aFullScreenVideoShowsEveryTime() throws Exception {
		BrowserActivity activity = open(base + "/video.html");
		BeamWebView view = (BeamWebView) activity.findViewById(R.id.home_webview);
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		FrameLayout container = (FrameLayout) activity.findViewById(R.id.bm_fullscreen_custom_content);
		// Runs twice, so a second show after a hide works too. The container holds exactly one
		// child each time, so hiding takes the previous custom view out.
		for (int i = 0; i < 2; i++) {
			chrome.onShowCustomView(new View(activity), () -> { });
			assertTrue(container.isShown());
			assertEquals(1, container.getChildCount());
			assertEquals(View.GONE, activity.findViewById(R.id.normal_view_container).getVisibility());
			chrome.onHideCustomView();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.normal_view_container).getVisibility());
		}
	}
}
