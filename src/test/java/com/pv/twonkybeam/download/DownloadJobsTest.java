/*
 * Drives the app's download paths end to end under Robolectric, from a browsed item through the
 * wizard, the download pop-ups and the ongoing notification. Each test first brings up the app and
 * DownloadManagerHelper's singleton via started, then acts on it and polls for the outcome with
 * await, which runs the main looper while background download threads progress. The serve helper
 * supplies a local HTTP body that stops after its first chunk until a latch opens, which keeps a
 * download in progress long enough to pause and resume it. The other helpers press pop-up buttons
 * by fragment tag, read the notification's first action and collect the texts of a view tree for
 * assertions.
 */
package com.pv.twonkybeam.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.pv.download.DownloadItem;
import com.pv.download.dlna.DtcpMoveDownloadItem;
import com.pv.download.popup.DownloadPopupFragment;
import com.pv.stubs.nmc.StubMediaServer;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.StartApp;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.activity.BrowseContentFragment;
import com.pv.twonkybeam.browsecontent.activity.BrowseMediaActivity;
import com.pv.twonkybeam.browsecontent.activity.WizardMediaActivity;
import com.pv.twonkybeam.browsecontent.download.DownloadBrowseController;
import com.pv.twonkybeam.player.av.AVPlayerActivity;
import com.pv.twonkybeam.wizard.WizardManager;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.library.LibraryNavigation;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Downloads as users make them, on the app as it starts: each test names its own instrumented class and so runs
 * in a sandbox of its own (the app's managers are statics).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class)
public class DownloadJobsTest {

	/**
	 * Makes at most 300 passes, each moving the paused main looper's clock on by 100 ms, so posted
	 * and delayed work runs, then sleeping 20 ms of real time so worker threads and the HTTP
	 * server can move. That bounds a wait at 30 s of looper time and about 6 s of sleep.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop, so a timeout fails the test here
		// instead of returning as if it had been met.
		assertTrue(condition.call());
	}

	/** The download manager once the app has found its storage, and the first item of a folder of the stand-in server. */
	static ListItem started(String folder) throws Throwable {
		// the device on Wi-Fi, its storage mounted, with the library's secured folder from an earlier run
		StartApp.onWifiWithStorage();
		new File(Environment.getExternalStorageDirectory(), "secured/dlna").mkdirs();
		DownloadManagerHelper helper = DownloadManagerHelper.getInstance();
		// The helper's "initialized" field is read by reflection, so a rename of that field fails
		// only at run time. TwonkySDK.library is awaited too because the next statement
		// dereferences it.
		await(() -> ReflectionHelpers.<Boolean>getField(helper, "initialized") && TwonkySDK.library != null);
		// The bookmark is the server's UDN and the folder joined by a comma, e.g. UDN + ",video"
		// for started("video").
		ListItemCursor videos = TwonkySDK.library.resolveNavigation(
				new LibraryNavigation("Videos", Enums.toBookmark(StubMediaServer.UDN + "," + folder), -1));
		// The cursor fills asynchronously, so row 0 is polled until it holds an item; only that
		// first row is returned.
		await(() -> videos.moveToPosition(0) && videos.getItem() != null);
		return videos.getItem();
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.download.DownloadManagerService")
	public void aBrowsedItemDownloadsShowsInTheDownloadedListAndIsDeletedWithConfirmation() throws Throwable {
		ListItem video = started("video");
		// the "download media" flow, at its media step
		assertTrue(WizardManager.getInstance().startFlow(0, RuntimeEnvironment.getApplication()));
		WizardMediaActivity wizard = Robolectric.buildActivity(WizardMediaActivity.class,
				new Intent().putExtra("wizard_action_type_key", 2).putExtra("ForceContentListAtRoot", true)).setup().get();
		// the item picked in the wizard's media step, then the flow's final action: download (no 3-box server)
		wizard.isItemHandled(null, video, null, true);
		// LocalBroadcastManager delivers on the main thread, so the broadcast reaches the wizard
		// only while the await below idles the looper.
		LocalBroadcastManager.getInstance(wizard).sendBroadcast(new Intent("wizard_action_filter")
				.putExtra("wizard_final_action_key", 0).putExtra("wizard_dl_3box_server_url_key", ""));
		DownloadManagerHelper helper = DownloadManagerHelper.getInstance();
		// A count of exactly 1 also checks that the flow queued a single download.
		await(() -> helper.countByStatus(DownloadManagerHelper.ItemStatus.COMPLETED) == 1);
		// the "download started" tip, not to be shown again
		DialogFragment tip = (DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag(WizardDownloadPopupFragment.TAG);
		// The box is ticked before Done is pressed; the assertion that follows then checks that
		// the choice was stored.
		tip.getDialog().findViewById(R.id.cb_dl_confirm_dont_show_again).performClick();
		tip.getDialog().findViewById(R.id.copy_confirm_done_btn).performClick();
		assertTrue(AppPreferences.isDownloadTipShown());
		// Index 0 is the one item the flow created.
		DownloadItem item = helper.getItem(0);
		File target = item.getTargetFile();
		File source = new File(StubMediaServer.NETWORK.root(), "video/sample.mp4");
		// Compares the whole file byte for byte with the one StubMediaServer serves, so a
		// truncated or partial download fails.
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));

		// the finished download's notification opens it for beaming, in a task of its own
		PendingIntent open = notification().contentIntent;
		// assertEquals on the flags demands exactly FLAG_IMMUTABLE, so any extra flag fails as
		// well.
		assertEquals(PendingIntent.FLAG_IMMUTABLE, shadowOf(open).getFlags());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(open).getSavedIntent().getFlags());

		// its play button plays it (the queue is cleared without asking, as chosen before)
		AppPreferences.setClearQueue(true);
		// notificationButton first waits until the first action is titled Play, then checks its
		// flags before it is sent.
		notificationButton(R.string.str_bt_play).send();
		// Runs the work the sent intent posted, so the started activities are recorded before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = new ArrayList<String>();
		// Drains every activity recorded on the wizard's shadow; contains() is used, not the first
		// entry, since other starts may be recorded before the player.
		for (Intent next = shadowOf(wizard).getNextStartedActivity(); next != null; next = shadowOf(wizard).getNextStartedActivity()) {
			started.add(next.getComponent().getClassName());
		}
		assertTrue(started.toString(), started.contains(AVPlayerActivity.class.getName()));

		AbsListView downloaded = downloadedList(wizard);
		assertEquals(1, downloaded.getAdapter().getCount());
		// getView with a null convertView builds a fresh row. List.contains needs a text equal to
		// "sample", the source file video/sample.mp4 without its extension.
		assertTrue(texts(downloaded.getAdapter().getView(0, null, downloaded)).contains("sample"));

		ArrayList<Object> rows = new ArrayList<Object>();
		rows.add(DownloadBrowseController.toListItem(item));
		// The row is the DownloadItem turned into a list item by DownloadBrowseController, the
		// form the pop-up takes here as a list.
		new DownloadPopupFragment(wizard, rows, false, 5, null).show(wizard.getSupportFragmentManager(), "DELETE");
		click(wizard, "DELETE", AlertDialog.BUTTON_POSITIVE);
		// Both the file on disk and the row in the same adapter instance must go, so the list has
		// to refresh in place.
		assertFalse(target.exists());
		assertEquals(0, downloaded.getAdapter().getCount());
	}

	/**
	 * A protected item (the stand-in server's "dtcp" folder) is moved by DTCP, not copied: on this never-activated
	 * device the move fails, the activation asked for is refused and the user is told to try again (licence in error).
	 */
	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.download.DownloadItemViewUpdater")
	public void aProtectedItemIsMovedByDtcpWhichTheActivationRefuses() throws Throwable {
		// A temporary media root holding only dtcp/clip.mp4, a copy of the sample video, makes the
		// "dtcp" folder's first item that clip.
		File media = Files.createTempDirectory("media").toFile();
		assertTrue(new File(media, "dtcp").mkdir());
		Files.copy(new File(StubMediaServer.NETWORK.root(), "video/sample.mp4").toPath(), new File(media, "dtcp/clip.mp4").toPath());
		// The previous "stub.media" value is kept so the finally block can put it back for the
		// tests that follow.
		String served = System.getProperty("stub.media");
		System.setProperty("stub.media", media.getPath());
		try {
			ListItem clip = started("dtcp");
			// The DTCP manager is awaited before the flow starts, so the download meets it already
			// created.
			await(() -> TwonkyBeamApplication.getDtcpManager() != null);
			assertTrue(WizardManager.getInstance().startFlow(0, RuntimeEnvironment.getApplication()));
			WizardMediaActivity wizard = Robolectric.buildActivity(WizardMediaActivity.class,
					new Intent().putExtra("wizard_action_type_key", 2).putExtra("ForceContentListAtRoot", true)).setup().get();
			wizard.isItemHandled(null, clip, null, true);
			LocalBroadcastManager.getInstance(wizard).sendBroadcast(new Intent("wizard_action_filter")
					.putExtra("wizard_final_action_key", 0).putExtra("wizard_dl_3box_server_url_key", ""));
			DownloadManagerHelper helper = DownloadManagerHelper.getInstance();
			await(() -> helper.countByStatus(DownloadManagerHelper.ItemStatus.FAILED) == 1);
			// The item's type shows the move path was taken, not a plain copy.
			assertTrue(helper.getItem(0) instanceof DtcpMoveDownloadItem);
			assertEquals(-3, helper.getItem(0).getErrorCode());
			String tryAgain = wizard.getString(R.string.dtcp_try_again);
			// The dialog may appear after the failure is recorded, so it is polled; the try-again
			// string must equal one whole text of the dialog's views.
			await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
					&& texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains(tryAgain));
		} finally {
			System.setProperty("stub.media", served);
		}
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.download.DownloadManagerHelper")
	public void pauseAndResumeFromThePopUpAndTheNotification() throws Throwable {
		started("video");
		// the system creates the bound service, whose receiver takes the notification's buttons
		Robolectric.buildService(DownloadManagerService.class).create();
		FragmentActivity wizard = Robolectric.buildActivity(WizardMediaActivity.class,
				new Intent().putExtra("wizard_action_type_key", 2).putExtra("ForceContentListAtRoot", true)).setup().get();
		byte[] body = new byte[50000];
		// A fixed seed gives the same 50000 bytes on every run.
		new Random(3).nextBytes(body);
		// The latch keeps each response stalled after its first 10000 bytes until it is opened.
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer server = serve(body, gate);
		try {
			DownloadItem item = DownloadManagerHelper.getInstance().createItem(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4", "clip.mp4", "clip");
			// Progress is expected to settle at whole multiples of 8192: from offset 0 the server
			// sends 10000 bytes, and the count should stop at 8192, not 10000.
			await(() -> item.getBytesDownloaded() == 8192);

			popUp(wizard, item, 2, AlertDialog.BUTTON_POSITIVE); // pause
			await(item::isPaused);
			popUp(wizard, item, 3, AlertDialog.BUTTON_POSITIVE); // resume
			// Resuming from 8192 asks for bytes from that offset; another 10000 are sent and
			// progress is expected to settle at 16384, then 24576 after the notification's resume.
			await(() -> item.getBytesDownloaded() == 16384);

			notificationButton(R.string.downloading_pause_dialog_button_pause).send();
			await(item::isPaused);
			notificationButton(R.string.downloading_pause_dialog_button_resume_paused).send();
			await(() -> item.getBytesDownloaded() == 24576);

			// paused from the notification while the running pop-up is open: leaving the pop-up continues it
			new DownloadPopupFragment(wizard, item, false, 2, null).show(wizard.getSupportFragmentManager(), "RUNNING");
			notificationButton(R.string.downloading_pause_dialog_button_pause).send();
			await(item::isPaused);
			((DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("RUNNING")).getDialog().cancel();
			// Opening the gate lets the stalled response send the remaining bytes, so the download
			// can finish.
			gate.countDown();
			await(item::isComplete);
			// The target must equal the full 50000-byte body, so every pause and ranged resume has
			// to join the pieces at the right offsets.
			assertArrayEquals(body, Files.readAllBytes(item.getTargetFile().toPath()));
		} finally {
			// The latch is opened again so any handler still blocked on it returns before the
			// server stops; counting down a latch already at zero does nothing.
			gate.countDown();
			server.stop(0);
		}
	}

	@Test
	@Config(instrumentedPackages = "com.pv.download.popup.DownloadErrorDialog")
	public void theActivityRecreatedUnderAnOpenPopUpClosesIt() throws Throwable {
		started("video");
		ActivityController<WizardMediaActivity> controller = Robolectric.buildActivity(WizardMediaActivity.class,
				new Intent().putExtra("wizard_action_type_key", 2).putExtra("ForceContentListAtRoot", true)).setup();
		DownloadItem item = DownloadManagerHelper.getInstance().createItem("http://127.0.0.1:9/clip.mp4", "clip.mp4", "clip");
		new DownloadPopupFragment(controller.get(), item, false, 4, null).show(controller.get().getSupportFragmentManager(), "ERROR");
		// Commits the show transaction so the pop-up exists before the activity is recreated.
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The recreated activity's fragment manager must hold no fragment under "ERROR".
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("ERROR"));
	}

	@Test
	@Config(application = Application.class, instrumentedPackages = "com.pv.twonkybeam.download.PortableMapEntry")
	public void initDeletesEveryPendingItem() throws Throwable {
		// offline: the downloads wait in the pending queue
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		DownloadManagerHelper helper = DownloadManagerHelper.getInstance();
		helper.init(RuntimeEnvironment.getApplication(), true);
		for (String name : new String[] { "a", "b", "c" }) {
			helper.createItem("http://127.0.0.1:9/" + name + ".mp4", name + ".mp4", name);
		}
		assertEquals(3, helper.countByStatus(DownloadManagerHelper.ItemStatus.PENDING));
		// The same init call again empties the queue: the PENDING count goes from 3 to 0.
		helper.init(RuntimeEnvironment.getApplication(), true);
		assertEquals(0, helper.countByStatus(DownloadManagerHelper.ItemStatus.PENDING));
	}

	/** Serves body from the asked offset, 10000 bytes at once, the rest once the gate opens. */
	static HttpServer serve(byte[] body, CountDownLatch gate) throws IOException {
		// Port 0 binds a free port; callers read the chosen one from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// Strips every non-digit from the Range header, so "bytes=8192-" gives offset 8192;
			// with no header the body starts at 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.getResponseHeaders().add("Content-Type", "video/mp4");
			if (range != null) {
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
			// The declared length is what remains from the offset: from 8192 it is 41808, with
			// Content-Range "bytes 8192-49999/50000" and status 206.
			ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				// The first write needs at least 10000 bytes after the offset; the offsets in
				// these tests reach at most 24576 of 50000.
				out.write(body, from, 10000);
				out.flush();
				gate.await();
				// Sends the rest after the gate opens, e.g. 41808 − 10000 = 31808 bytes from
				// offset 8192.
				out.write(body, from + 10000, body.length - from - 10000);
			} catch (Exception e) {
				// the download was paused
			}
		});
		// A cached pool lets a new request, such as a resume, be served while an earlier handler
		// is still blocked on the gate.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static void popUp(FragmentActivity activity, DownloadItem item, int type, int button) throws Throwable {
		// The tag is "POPUP" plus the type, e.g. "POPUP2", and the same tag is what click looks
		// up.
		new DownloadPopupFragment(activity, item, false, type, null).show(activity.getSupportFragmentManager(), "POPUP" + type);
		click(activity, "POPUP" + type, button);
	}

	static void click(FragmentActivity activity, String tag, int button) throws Throwable {
		// Idling before the lookup commits the show transaction so the fragment and its dialog
		// exist; idling after runs the work the click posted.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment popUp = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) popUp.getDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first notification the shadow recorded; the tests rely on the download
		// notification being that one.
		return shadowOf(manager).getAllNotifications().get(0);
	}

	static PendingIntent notificationButton(int title) throws Throwable {
		String text = RuntimeEnvironment.getApplication().getString(title);
		// The action's title changes with the download state, so it is polled until it matches,
		// e.g. Pause while running, then Resume once paused.
		await(() -> notification().actions != null && notification().actions[0].title.toString().equals(text));
		PendingIntent button = notification().actions[0].actionIntent;
		// The flags must be exactly FLAG_UPDATE_CURRENT with FLAG_IMMUTABLE.
		assertEquals(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, shadowOf(button).getFlags());
		return button;
	}

	/** The downloaded list, as the local server's downloaded tab shows it. */
	static AbsListView downloadedList(FragmentActivity activity) throws Throwable {
		Bundle args = new Bundle();
		args.putString(BrowseMediaActivity.SERVER_TITLE, "Downloaded");
		args.putString(BrowseMediaActivity.SERVER_BOOKMARK, "browse_content_downloaded_folder_id");
		BrowseContentFragment tab = new BrowseContentFragment();
		tab.setArguments(args);
		// commitNow attaches the tab at once; its controller is created later, hence the await.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab, "DVR").commitNow();
		await(() -> tab.getController() != null && tab.getController().getCurrentController() instanceof DownloadBrowseController);
		return tab.getController().getCurrentController().getListView();
	}

	/**
	 * Walks the tree depth first, adding a view's own text before its children's, and returns
	 * every TextView's full text as one entry.
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
