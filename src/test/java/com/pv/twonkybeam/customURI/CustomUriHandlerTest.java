/*
 * Drives the launcher with deep links and shared content, then checks which activities it starts,
 * what the play queue holds and which download items exist. Each link goes through open(), which
 * builds the start intent from system properties and waits until the app's singletons are ready.
 * The activities it starts are read with count() and reaches(). These drain the application's
 * queue of started intents into the shared started list, which open() empties for each new link.
 * Polling in await() moves simulated main-looper time and also sleeps real time, so background
 * threads can progress between checks.
 */
package com.pv.twonkybeam.customURI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.pv.twonkybeam.AlertActivity;
import com.pv.twonkybeam.BeamLauncher;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.BrowserActivity;
import com.pv.twonkybeam.BrowserHomeActivity;
import com.pv.twonkybeam.HomeScreenActivity;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.StartApp;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.activity.WizardMediaActivity;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.player.av.AVPlayerActivity;
import com.pv.twonkybeam.twonky.TwonkyManager;

import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Deep links and other intents, each started as the start command starts them (StartApp's intent, the launcher
 * resolved from the manifest) after the welcome was accepted. Each test names its own instrumented class and so
 * runs in a sandbox of its own (the app's statics live as long as its process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class)
public class CustomUriHandlerTest {

	/**
	 * Intents collected by count(). They are cleared per link in open() but kept across calls
	 * within one link, so later counts include earlier ones.
	 */
	private final List<Intent> started = new ArrayList<>();

	@After
	public void clearStartProperties() {
		// The start properties are JVM-wide and would otherwise leak into the next test's start
		// intent.
		for (String name : new String[] { "start.action", "start.data", "start.extras", "start.activity" }) {
			System.clearProperty(name);
		}
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 300 polls, each advancing the main looper by 100 ms of simulated time and sleeping
		// 50 ms, which gives about 30 s simulated and 15 s real.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// Checks once more so a condition that never became true fails the test.
		assertTrue(condition.call());
	}

	/** Starts the launcher with the start command's intent for these -Dstart.* values. */
	private BeamLauncher open(String action, String data, String extras) throws Exception {
		System.setProperty("start.action", action);
		System.setProperty("start.data", data);
		System.setProperty("start.extras", extras);
		Intent intent = StartApp.startIntent();
		// The start intent must name the launcher explicitly, or the activity built below would
		// not match it.
		assertEquals(BeamLauncher.class.getName(), intent.getComponent().getClassName());
		// Set before the launcher is built, so the launch runs as it would after the welcome was
		// accepted.
		AppPreferences.setStartupWelcomeShown();
		// The handler and the Twonky manager are singletons created during app start. The link is
		// delivered only once both exist and the manager reports ready.
		await(() -> CustomUriHandler.getInstance() != null && TwonkyManager.getInstance() != null
				&& TwonkyManager.getInstance().isReady());
		// Forgets intents collected for earlier links, so counts and reaches() start fresh for
		// this one.
		started.clear();
		return Robolectric.buildActivity(BeamLauncher.class, intent).setup().get();
	}

	private BeamLauncher view(String uri) throws Exception {
		return open(Intent.ACTION_VIEW, uri, "");
	}

	/** Collects the activities started so far; counts those of the given class. */
	private int count(Class<?> type) {
		// Drains the application's started-activity queue, so each intent is added to started only
		// once even though count() is called repeatedly.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			started.add(next);
		}
		int n = 0;
		for (Intent intent : started) {
			// Intents without a component, such as implicit ones, are never counted.
			n += intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()) ? 1 : 0;
		}
		return n;
	}

	/** Waits for an activity of this class to be started, then a while more; returns its last intent. */
	private Intent reaches(Class<?> type) throws Exception {
		await(() -> count(type) > 0);
		// Gives the app 3 more simulated seconds, so any duplicate start of the same screen is
		// collected by the next count().
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		count(type);
		// No bound is needed because the await above guarantees that at least one matching intent
		// is in started.
		for (int i = started.size() - 1;; i--) {
			if (started.get(i).getComponent() != null && started.get(i).getComponent().getClassName().equals(type.getName())) {
				return started.get(i);
			}
		}
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.customURI.CustomUriAction")
	public void linksOpenTheirScreensOnce() throws Exception {
		// The bare web link opens the browser home and not a page.
		view("beam.example://web");
		reaches(BrowserHomeActivity.class);

		// The page URL is percent-encoded inside the path. The callback URI and app name travel as
		// query parameters.
		view("beam.example://web/uri/http%3A%2F%2F127.0.0.1%2Fpage.html"
				+ "?callbackUri=caller.example%3A%2F%2Fback&callbackAppName=Caller");
		// The browser receives the decoded URL as its data.
		assertEquals("http://127.0.0.1/page.html", reaches(BrowserActivity.class).getDataString());
		// Exactly one browser start, even after the extra 3 seconds in reaches().
		assertEquals(1, count(BrowserActivity.class));

		// the callback's "return to calling app" menu item in the app's screens
		Activity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		// With a callback registered, this menu item starts an activity whose data is the decoded
		// callback URI.
		shadowOf(home).clickMenuItem(R.id.customuri_callback_menu_button);
		assertEquals("caller.example://back", shadowOf(home).getNextStartedActivity().getDataString());

		view("beam.example://home");
		reaches(HomeScreenActivity.class);

		// Each of the three flow names must end in the media wizard.
		for (String flow : new String[] { "download", "local", "remote" }) {
			view("beam.example://mymedia/flow/" + flow);
			// On each poll until the wizard is counted, the condition also calls
			// StartApp.click("Continue"). The || short-circuits, so it stops calling once a wizard
			// start is seen.
			await(() -> count(WizardMediaActivity.class) > 0 || StartApp.click("Continue"));
			reaches(WizardMediaActivity.class);
		}
		view("beam.example://mymedia");
		reaches(WizardMediaActivity.class);

		// Makes the start intent target the launcher for a send action. The @After method clears
		// it again.
		System.setProperty("start.activity", BeamLauncher.class.getName());
		// The extras are given as key=value. The shared text holds a URL after other words, and
		// the browser must open that URL.
		open(Intent.ACTION_SEND, "", "android.intent.extra.TEXT=see http://127.0.0.1/shared.html");
		assertTrue(reaches(BrowserActivity.class).getDataString().endsWith("shared.html"));
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.customURI.CustomUriParser")
	public void mediaLinksReachPlayback() throws Exception {
		// the download manager starts once the secured folder is on mounted storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "secured/dlna").mkdirs();
		// Lets a new item replace the play queue without a prompt.
		AppPreferences.setClearQueue(true);
		// The app is expected to beam only on a connected Wi-Fi network. The shadow factory takes
		// no type name, so mTypeName is set by reflection.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();
		// The path carries the server's UDN and the object id, each percent-encoded.
		view("beam.example://beam/uri/uuid%3Astub-media-server/objid/music%2Fsample.wav");
		await(() -> queue.getCount() == 1);
		String served = queue.getCurrentItem().getResourceUri();
		// The item is served over HTTP from a local port, and its URI ends with the media file's
		// name.
		assertTrue(served, served.startsWith("http://127.0.0.1:") && served.endsWith("sample.wav"));

		view("beam.example://player");
		reaches(AVPlayerActivity.class);

		// a preview replaces the queue
		view("beam.example://preview/uri/uuid%3Astub-media-server/objid/video%2Fsample.mp4");
		await(() -> queue.getCurrentItem() != null && queue.getCurrentItem().getResourceUri().endsWith("sample.mp4"));

		// a plain media URL
		view("beam.example://beam/uri/" + URLEncoder.encode(served, "UTF-8") + "/mime-type/audio%2Fwav");
		await(() -> queue.getCurrentItem() != null && served.equals(queue.getCurrentItem().getUrl()));

		// another app's intent with the beam-launch extra, and shared files
		Intent launch = new Intent(null, Uri.parse(served.replace("music%2Fsample.wav", "picture%2Fsample.png")));
		// An explicit launcher intent carrying the beam-launch extra, as another app would send
		// it.
		launch.setClass(RuntimeEnvironment.getApplication(), BeamLauncher.class).putExtra(BrowserActivity.EXTRA_IS_BEAM_LAUNCH, true);
		Robolectric.buildActivity(BeamLauncher.class, launch.setDataAndType(launch.getData(), "image/png")).setup();
		await(() -> queue.getCurrentItem() != null && queue.getCurrentItem().getUrl().endsWith("sample.png"));
		// stub.media holds the root folder of the server's media files. A file URI into it stands
		// for a shared local file.
		ArrayList<Uri> files = new ArrayList<>(List.of(Uri.fromFile(new File(System.getProperty("stub.media"), "video/sample.mp4"))));
		// Several streams shared at once, given as a list under EXTRA_STREAM.
		Intent shared = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		Robolectric.buildActivity(BeamLauncher.class, shared.setClass(RuntimeEnvironment.getApplication(), BeamLauncher.class)).setup();
		await(() -> queue.getCurrentItem() != null && queue.getCurrentItem().getUrl().endsWith("sample.mp4"));

		// A download link opens the wizard and registers a download item. Its URL is the served
		// URL with the video's object id in place of the music one.
		view("beam.example://download/uri/uuid%3Astub-media-server/objid/video%2Fsample.mp4");
		reaches(WizardMediaActivity.class);
		assertNotNull(DownloadManagerHelper.getInstance().getItemByUrl(served.replace("music%2Fsample.wav", "video%2Fsample.mp4")));
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.AlertActivity")
	public void aMalformedLinkIsRefusedWithAnAlert() throws Exception {
		// The object id has no value, so the link cannot be resolved to content.
		view("beam.example://beam/uri/uuid%3Anone/objid");
		Intent alert = reaches(AlertActivity.class);
		// The alert carries the "cannot beam" string as its message extra.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_dlg_cannot_beam_content),
				alert.getStringExtra(AlertActivity.alertMessageExtra));

		// Builds the alert activity from the intent it was started with, so the dialog can be
		// clicked.
		Activity shown = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs the click's queued work, after which the activity is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown.isFinishing());
	}

	@Test
	public void backOnAnAlertClosesItsActivity() {
		Intent alert = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class)
				.putExtra(AlertActivity.alertMessageExtra, "Cannot beam");
		Activity shown = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		// Back on the dialog must also finish the activity, not only dismiss the dialog.
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown.isFinishing());
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.customURI.CustomUriHandler")
	public void configFromTheMainIntentOverridesSettings() throws Exception {
		// The config file gets the extension seen in config links. Its single key=value line is
		// the one read back below.
		File config = File.createTempFile("override", ".twnk_cfg");
		try (FileWriter out = new FileWriter(config)) {
			out.write("comment = from a link\n");
		}
		System.setProperty("start.activity", BeamLauncher.class.getName());
		// An empty action and data with only the config_loc extra, a file URI, make this a plain
		// start of the launcher.
		open("", "", "config_loc=" + config.toURI());
		// The override is applied asynchronously, so this waits until the app config returns the
		// value from the file.
		await(() -> "from a link".equals(TwonkyBeamApplication.getAppConfig().getValue("comment")));
		config.delete();
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.mailto.MailtoHandler")
	public void aCallerNameWithAPercentSignStillOpensTheLink() throws Exception {
		// A trailing lone % in the caller name is not a valid escape. The link must still open the
		// page.
		view("beam.example://web/uri/http%3A%2F%2F127.0.0.1%2Fpage.html"
				+ "?callbackUri=caller.example%3A%2F%2Fback&callbackAppName=100%");
		assertEquals("http://127.0.0.1/page.html", reaches(BrowserActivity.class).getDataString());
	}
}
