/*
 * Checks the gate on launch events. A local HttpServer answers the feature-control request with an
 * activated, enabled feature, and the reporter is pointed at it by reflection. The Mixpanel
 * client's waiting queue is also read by reflection to count tracked events. The app's own
 * start-up check is first let finish and its stored answer removed, so the reporter has to ask the
 * local server again.
 */
package com.pv.twonkybeam.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.utils.AppFlags;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Launch events reach Mixpanel only when analytics are allowed and the loopback feature control enables them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class)
public class AnalyticsReporterTest {
	/**
	 * Preferences key under which the reporter keeps the feature-control answer; the test waits
	 * for it, clears it and reads it back.
	 */
	private static final String KEY = "class java.lang.Class.FeatureControlResponse";

	@Test
	public void launchIsTrackedOnlyWhenAllowedAndEnabled() throws Exception {
		final BlockingQueue<String> asked = new LinkedBlockingQueue<String>();
		// Port 0 lets the system pick a free port, which getAddress() returns when the URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Records each request's query so the test can check what was asked.
			asked.add(exchange.getRequestURI().getQuery());
			// expireInMs of 3600000 is one hour, so the cached answer is still fresh at the later
			// check.
			byte[] body = "{\"featureData\":{\"id\":\"7\",\"activated\":\"true\",\"enabled\":\"true\",\"expireInMs\":3600000}}"
					.getBytes(StandardCharsets.UTF_8);
			// The body length is sent first, then the body is written and the exchange closed.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final AnalyticsReporter reporter = AnalyticsReporter.getInstance();
		try {
			// the app's own launch check (analytics not allowed) stores its answer first
			await(() -> TwonkyBeamApplication.getPreferences().contains(KEY));
			// commit() writes synchronously, so the next report finds no cached answer.
			TwonkyBeamApplication.getPreferences().edit().remove(KEY).commit();
			Field url = AnalyticsReporter.class.getDeclaredField("featureControlUrl");
			url.setAccessible(true);
			url.set(reporter, "http://127.0.0.1:" + server.getAddress().getPort() + "/feature?app=beam");
			final List<?> events = waiting();
			// Events already queued during start-up are counted out.
			int before = events.size();

			AppFlags.analyticsAllowed = true;
			reporter.reportApplicationSessionEvent();
			reporter.reportApplicationLaunchEvent();
			await(() -> events.size() > before);
			// The query must be the one in the URL set above.
			assertEquals("app=beam", asked.poll());
			JSONObject event = (JSONObject) events.get(events.size() - 1);
			assertEquals("Application Launched", event.getString("event"));
			assertTrue(event.toString(), event.getJSONObject("properties").has("Application launches"));

			// a cached, unexpired answer keeps reporting on, but the app flag still gates it
			AppFlags.analyticsAllowed = false;
			reporter.reportApplicationSessionEvent();
			// No new event: with the flag false the count stays at before + 1.
			assertEquals(before + 1, events.size());
			// The stored answer keeps the server's feature id 7.
			assertTrue(TwonkyBeamApplication.getPreferences().getString(KEY, "").contains("\"id\":\"7\""));
		} finally {
			// Reset even on failure, since AppFlags is static and outlives this test.
			AppFlags.analyticsAllowed = false;
			server.stop(0);
		}
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	private static List<?> waiting() throws Exception {
		Field field = MixpanelAPI.class.getDeclaredField("waiting");
		field.setAccessible(true);
		// The token selects the MixpanelAPI instance whose queue is read.
		return (List<?>) field.get(MixpanelAPI.getInstance(RuntimeEnvironment.getApplication(), "YOUR_MIXPANEL_TOKEN"));
	}
}
