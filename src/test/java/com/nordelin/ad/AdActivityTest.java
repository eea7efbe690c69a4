/*
 * Starts a loopback HTTP server on a free port, launches AdActivity with an ad map, and checks the
 * card texts, the video URI, the start and end beacons and the click intent. The server records
 * the raw path and query of every request except .png files and answers each with 404. The ad map
 * carries form-encoded values: "+" stands for a space, and the URLs are URL-encoded. The screen
 * must show them decoded once, and the carrier "a b" must reach the beacon queries encoded once as
 * "a+b". The server thread fills the requests queue in arrival order, and the test polls it, so
 * the beacons are checked in the order they were sent.
 */
package com.nordelin.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The ad screen against a loopback ad server: card, video, start and end beacons, click. */
@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
	/**
	 * The server's handler thread adds to this queue and the test thread drains it; a blocking
	 * queue lets poll wait up to 60 s for a beacon sent asynchronously.
	 */
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private HttpServer server;

	@After
	public void stop() {
		// Closes the listener at once, without waiting for exchanges still in flight.
		server.stop(0);
	}

	@Test
	public void playsTheAdAndSendsItsBeaconsWithTheCarrierEncodedOnce() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back through getAddress to build
		// the host string.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Icon fetches are left out, so the queue holds only beacon requests. The raw path and
			// raw query are kept so the assertions see the encoding exactly as it was sent.
			if (!exchange.getRequestURI().getPath().endsWith(".png"))
				requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
			// Every request gets 404 with no body (length -1); the test checks only what was asked
			// for.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		HashMap<String, String> ad = new HashMap<String, String>();
		ad.put("title", "Sample+Ad");
		ad.put("buttonText", "Install");
		ad.put("description", "A+short+film");
		ad.put("clientname", "Example+Client");
		// endUrl and iconUrl are URL-encoded, matching the other values, which use "+" for spaces.
		ad.put("endUrl", java.net.URLEncoder.encode(host, "UTF-8"));
		ad.put("iconUrl", java.net.URLEncoder.encode(host + "/icon.png", "UTF-8"));
		ad.put("fullMovieUrl", host + "/ad.mp4");
		ad.put("startPath", "/start");
		ad.put("endPath", "/end");
		ad.put("clickPath", "/click");
		ad.put("transactionId", "t1");
		ad.put("campaignId", "c1");
		ad.put("fullId", "f1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)
				.putExtra("appId", "app1").putExtra("udid", "u1").putExtra("carrier", "a b")
				.putExtra("bannerBeaconEndUrl", host + "/left").putExtra("arrayList", ad);
		// setup() takes the activity through create, start and resume, so its views exist before
		// the texts are read.
		AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();

		View root = activity.getWindow().getDecorView();
		// Each TextView's text is wrapped in bars, so "|Sample Ad|" matches a whole view's text
		// and not a piece of a longer one.
		String texts = texts(root, new StringBuilder()).toString();
		assertTrue(texts, texts.contains("|Sample Ad|") && texts.contains("|Example Client|")
				&& texts.contains("|A short film|") && texts.contains("|Install|"));
		ShadowVideoView video = shadowOf(find(root, VideoView.class));
		assertEquals(host + "/ad.mp4", video.getVideoURIString());

		// Firing the prepared listener by hand starts playback in the shadow; null is passed
		// because there is no real player.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Advances the main looper by one second so delayed main-thread work runs before the start
		// beacon is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Each query field comes from an extra or an ad value: t from transactionId t1, s from
		// appId app1, ty from udid u1, c from campaignId c1, a from fullId f1, dv from the OS
		// release, and cr from carrier "a b" encoded once.
		String query = "?t=t1&s=app1&ty=u1&c=c1&a=f1&dt=Android&dv=" + android.os.Build.VERSION.RELEASE + "&cr=a+b";
		assertEquals("/start" + query, requests.poll(60, TimeUnit.SECONDS));

		video.getOnCompletionListener().onCompletion(null);
		// The end beacon repeats the start query and appends cf=1 and pt=0.0.
		assertEquals("/end" + query + "&cf=1&pt=0.0", requests.poll(60, TimeUnit.SECONDS));

		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent click = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		// The click opens host + clickPath + the same query + "&rd=true" as an ACTION_VIEW intent,
		// and the activity then finishes.
		assertEquals(host + "/click" + query + "&rd=true", click.getDataString());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Walks the views depth first and appends each TextView's text between bars. A view that is
	 * both a TextView and a ViewGroup goes through both steps.
	 */
	private static StringBuilder texts(View v, StringBuilder out) {
		if (v instanceof TextView)
			out.append('|').append(((TextView)v).getText()).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
			texts(((ViewGroup)v).getChildAt(i), out);
		return out;
	}

	/**
	 * Depth-first pre-order search: it returns the first view of the given type, or null when the
	 * subtree has none.
	 */
	private static <V extends View> V find(View v, Class<V> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			V found = find(((ViewGroup)v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
