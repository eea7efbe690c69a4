/*
 * Starts a local HTTP server that records every request as its method and body, points the usage
 * report URL of the app configuration at it, and waits for the local server's manager to exist. It
 * then checks the data-sharing box on the about screen and pauses the screen. The report is taken
 * from a blocking queue filled on the HTTP server's thread, and the server is stopped in finally
 * whatever the outcome.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkyserver.TMSManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The usage-data-sharing choice of the about screen reaches the report server and the local server's manager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkybeam.AboutActivity")
public class AboutActivityTest {

	@Test
	public void dataSharingChoiceIsReportedWhenTheScreenPauses() throws Exception {
		final BlockingQueue<String> reports = new ArrayBlockingQueue<String>(4);
		// Port 0 lets the system pick a free port on the loopback interface; the URL below reads
		// that port back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			reports.add(exchange.getRequestMethod() + " " + body);
			// A length of -1 tells the HTTP server that no response body follows, so close alone
			// ends the exchange.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			TwonkyBeamApplication.getAppConfig().putSetting("report_usage_url",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/usage");
			// Up to 200 rounds, each advancing the main looper by 100 ms of simulated time and
			// sleeping 20 ms so background threads can progress.
			for (int i = 0; i < 200 && TMSManager.getInstance() == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
			((CheckBox) about.get().findViewById(R.id.allow_media_sharing_checkbox)).setChecked(true);
			about.pause();

			// Waits up to ten seconds of real time for the report sent when the screen pauses.
			String report = reports.poll(10, TimeUnit.SECONDS);
			assertTrue(report, report.startsWith("POST <DataSharingOption>") && report.contains("<dataOptIn>true</dataOptIn>"));
			assertTrue(AppPreferences.isTmsDataSharing());
			com.pv.twonkybeam.settings.NewSettingsActivityTest.closeStack();
		} finally {
			server.stop(0);
		}
	}
}
