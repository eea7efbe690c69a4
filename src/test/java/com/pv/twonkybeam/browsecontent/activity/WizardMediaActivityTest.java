/*
 * Drives the wizard flows one activity at a time. serve() fills a temporary folder with copies of
 * three samples and points stub.media at it, and stackUp() waits for the manager, a second server
 * and a renderer. next() builds whichever activity the shown one started, pausing and stopping the
 * shown one. The static shown controller is shared by next(), serverStep() and the tests, so steps
 * must run in start order; restore() resets it and stub.media after each test. list(), titles()
 * and tap() find the visible content list, read each row's first shown text and click rows through
 * the list.
 */
package com.pv.twonkybeam.browsecontent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.RendererDiscovery;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.download.WizardDownloadPopupFragment;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkybeam.wizard.WizardManager;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.impl.MessageListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The wizard flows step by step over the stand-in server, which serves a folder the test makes (music and pictures: c, a, b),
 * and the stand-in renderer. Each test names its own instrumented class and so runs in a sandbox of its own
 * (the app's statics live as long as its process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class)
public class WizardMediaActivityTest {

	/**
	 * Read once when the class loads, before any test sets stub.media. It keeps the first media
	 * root, which copy() reads samples from and restore() puts back.
	 */
	private static final String MEDIA = System.getProperty("stub.media", "stubs/media");
	/**
	 * Files are copied as c, a, b, so equality with this list requires the rows sorted by name.
	 */
	private static final List<String> TRACKS = Arrays.asList("a", "b", "c");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Controller of the activity in front; null means the next start came from the application
	 * context.
	 */
	private static ActivityController<?> shown;

	/** The app with music and pictures in the media folders of the device's storage from its start on, which its own server shares. */
	public static class LocalMediaApplication extends TwonkyBeamApplication {
		@Override
		public void onCreate() {
			// mounted storage with the DRM library's secured folder, which the download manager waits for
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			new File(Environment.getExternalStorageDirectory(), "secured/dlna").mkdirs();
			// The media are copied before super.onCreate(), so they are on storage before the
			// app's own start-up runs.
			copy(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
			super.onCreate();
		}
	}

	/**
	 * Sets stub.media only after copying; tests call serve() before stackUp() so the property
	 * holds the test's folder before the stack comes up.
	 */
	static void serve(File dir) {
		copy(new File(dir, "music"), new File(dir, "picture"));
		System.setProperty("stub.media", dir.getPath());
	}

	static void copy(File music, File pictures) {
		music.mkdirs();
		pictures.mkdirs();
		try {
			// Three copies of the same sample per type, named c, a, b. Files.copy without options
			// throws if a target exists, and the error surfaces as a RuntimeException.
			for (String name : new String[] {"c", "a", "b"}) {
				Files.copy(new File(MEDIA, "music/sample.wav").toPath(), new File(music, name + ".wav").toPath());
				Files.copy(new File(MEDIA, "picture/sample.png").toPath(), new File(pictures, name + ".png").toPath());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void restore() {
		shown = null;
		System.setProperty("stub.media", MEDIA);
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// 400 steps of 100 ms looper time with 50 ms real sleeps, about 20 s of real waiting,
		// before the final assertion.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	static void stackUp() throws Exception {
		// taps as on a device: lists select no row of their own
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		await(() -> TwonkyManager.getInstance() != null && TwonkyManager.getInstance().isReady());
		await(() -> TwonkySDK.servers != null && TwonkySDK.servers.getList().getCount() > 1
				&& RendererDiscovery.getInstance().getRendererCount() > 0);
	}

	/** Starts the activity that the shown one (or the application) started, pausing the shown one as the system does. */
	static FragmentActivity next() throws Exception {
		// With nothing shown yet the start came from the application context, so its shadow holds
		// the intent; getNextStartedActivity consumes it.
		Intent intent = shadowOf(shown == null ? RuntimeEnvironment.getApplication() : (ContextWrapper) shown.get())
				.getNextStartedActivity();
		assertNotNull(intent);
		if (shown != null) {
			// The shown activity is paused and stopped but not destroyed, and shown then moves to
			// the new controller.
			shown.pause().stop();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		shown = Robolectric.buildActivity(type, intent).setup();
		return (FragmentActivity) shown.get();
	}

	/** The shown list of the activity, once it has rows of its content (not the row of its loading message). */
	static AbsListView list(Activity activity) throws Exception {
		AbsListView[] found = new AbsListView[1];
		// A one-element array lets the lambda hand back the list it found. The wait also needs
		// rows and an adapter that is not a MessageListAdapter.
		await(() -> (found[0] = find(activity.getWindow().getDecorView())) != null && found[0].getChildCount() > 0
				&& !(found[0].getAdapter() instanceof MessageListAdapter));
		return found[0];
	}

	private static AbsListView find(View view) {
		// Depth-first, first match wins; the navigation drawer's list is skipped so the content
		// list is found.
		if (view instanceof AbsListView && view.isShown() && view.getId() != R.id.navigation_drawer) {
			return (AbsListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AbsListView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first text of each row. */
	static List<String> titles(AbsListView list) {
		List<String> titles = new ArrayList<>();
		// Only rows laid out as children are read, not the whole adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(text(list.getChildAt(i)));
		}
		return titles;
	}

	private static String text(View view) {
		// A hidden TextView or an empty text gives no title, and the search goes on through the
		// remaining children.
		if (view instanceof TextView && view.isShown()) {
			return ((TextView) view).getText().toString();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String t = text(((ViewGroup) view).getChildAt(i));
			if (!t.isEmpty()) {
				return t;
			}
		}
		return "";
	}

	static void tap(AbsListView list, String title) {
		int i = titles(list).indexOf(title);
		assertTrue(title + " in " + titles(list), i >= 0);
		// The child index becomes an adapter position by adding the first visible position; 0 is
		// passed as the id.
		list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the button of the activity's shown dialog. */
	static void clickInDialog(FragmentActivity activity, int id) {
		// Only dialog fragments whose dialog holds the id are used; no match fails the test.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
					&& ((DialogFragment) f).getDialog().findViewById(id) != null) {
				((DialogFragment) f).getDialog().findViewById(id).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no dialog with that button");
	}

	/** Starts a flow and picks the stand-in server in its first step; gives the media step. */
	static FragmentActivity serverStep(int flow) throws Exception {
		// Started from the shown activity if there is one, else from the application. Two hops
		// follow: the server list, then the media step that tapping the server starts.
		WizardManager.getInstance().startFlow(flow, shown == null ? RuntimeEnvironment.getApplication() : shown.get());
		FragmentActivity servers = next();
		tap(list(servers), "Stand-in Media Server");
		return next();
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.wizard.WizardManager")
	public void serverMediaFlowPlaysTheSelectionOnThePickedRenderer() throws Exception {
		serve(folder.getRoot());
		stackUp();
		FragmentActivity media = serverStep(2);
		// The picked server's title reaches the media step through its extras.
		assertEquals("Stand-in Media Server", ((BrowseMediaActivity) media).extras.getString(BrowseMediaActivity.SERVER_TITLE));
		AbsListView list = list(media);
		assertEquals(TRACKS, titles(list));
		tap(list, "a");
		tap(list, "b");
		// The action button leads to the renderer step, and once the renderer is picked the queue
		// holds the two tapped tracks.
		click(media, R.id.wizard_action_btn);

		FragmentActivity renderers = next();
		tap(list(renderers), "Stand-in Renderer");
		assertEquals(2, BeamPlaybackManager.getInstance().getPlayerQueue().getCount());
		// next() builds the activity started after the renderer pick; the renderer name is checked
		// only after that.
		next();
		assertEquals("Stand-in Renderer", BeamPlaybackManager.getInstance().getRendererName());
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.browsecontent.list.ContentListController")
	public void selectedRowsShowTheirMark() throws Exception {
		serve(folder.getRoot());
		stackUp();
		AbsListView list = list(serverStep(2));
		tap(list, "a");
		tap(list, "b");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i), box = row.findViewById(R.id.cb_media_list_item_checkbox);
			// Rows a and b were tapped, so every row but c must be checked.
			boolean selected = !"c".equals(titles(list).get(i));
			assertEquals(selected, ((Checkable) row).isChecked());
			// the row's check box shows within the row and draws the row's state
			assertTrue(box.getGlobalVisibleRect(new Rect()));
			assertEquals(selected, StateSet.stateSetMatches(new int[] {android.R.attr.state_checked}, box.getDrawableState()));
		}
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.browsecontent.activity.TabbedBrowseContentFragment")
	public void eachPlainTopFolderHasATabOfItsOwn() throws Exception {
		serve(folder.getRoot());
		// Two more top folders, making four plain ones together with music and picture.
		for (String name : new String[] {"Clips", "Extras"}) {
			new File(folder.getRoot(), name).mkdir();
			Files.copy(new File(MEDIA, "music/sample.wav").toPath(), new File(folder.getRoot(), name + "/" + name.toLowerCase() + ".wav").toPath());
		}
		stackUp();
		FragmentActivity media = serverStep(2);
		await(() -> media.findViewById(R.id.tabhost) != null);
		// The tabhost id is on an inner view, and its grandparent is the TabHost.
		TabHost tabs = (TabHost) media.findViewById(R.id.tabhost).getParent().getParent();
		await(() -> tabs.getTabWidget().getTabCount() == 4);
		for (int i = 0; i < 4; i++) {
			// Tabs are picked by their first shown text, not by index.
			if (text(tabs.getTabWidget().getChildTabViewAt(i)).equals("Extras")) {
				tabs.setCurrentTab(i);
			}
		}
		// The Extras tab lists only its file, titled extras.
		await(() -> titles(list(media)).equals(List.of("extras")));
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.wizard.WizardFlow", application = LocalMediaApplication.class)
	public void localMediaFlowShowsTheOwnServersTabs() throws Exception {
		stackUp();
		// Flow 1 starts straight from the application and returns true, unlike flow 0 below, which
		// returns false and shows a notice first.
		assertTrue(WizardManager.getInstance().startFlow(1, RuntimeEnvironment.getApplication()));
		FragmentActivity local = next();
		await(() -> local.findViewById(R.id.tabhost) != null);
		TabHost tabs = (TabHost) local.findViewById(R.id.tabhost).getParent().getParent();
		await(() -> tabs.getTabWidget().getTabCount() == 3);
		// The tab first shown is the one tagged TAG__DVR.
		assertEquals("TAG__DVR", tabs.getCurrentTabTag());
		tabs.setCurrentTabByTag("MUSIC");
		AbsListView list = list(local);
		assertEquals(TRACKS, titles(list));
		tap(list, "b");
		tap(list, "c");
		// With rows selected in the local flow, the delete action is shown.
		assertTrue(local.findViewById(R.id.delete_action_btn).isShown());
		click(local, R.id.wizard_action_btn);

		FragmentActivity renderers = next();
		tap(list(renderers), "Stand-in Renderer");
		assertEquals(2, BeamPlaybackManager.getInstance().getPlayerQueue().getCount());
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.wizard.WizardAction")
	public void downloadFlowAsksCompatibilityFirstThenDownloadsToTheLocalFlow() throws Exception {
		serve(folder.getRoot());
		// the device on Wi-Fi, its storage mounted, with the library's secured folder: downloads run
		com.pv.twonkybeam.StartApp.onWifiWithStorage();
		new File(Environment.getExternalStorageDirectory(), "secured/dlna").mkdirs();
		stackUp();
		shown = Robolectric.buildActivity(com.pv.twonkybeam.HomeScreenActivity.class).setup();
		// Flow 0 returns false and shows the compatibility dialog on the home screen; continuing
		// from it starts the server step.
		assertFalse(WizardManager.getInstance().startFlow(0, shown.get()));
		shadowOf(Looper.getMainLooper()).idle();
		clickInDialog((FragmentActivity) shown.get(), R.id.comp_notice_continue_btn);

		FragmentActivity servers = next();
		tap(list(servers), "Stand-in Media Server");
		FragmentActivity media = next();
		tap(list(media), "a");
		// One selected item labels the action button with the copy-one text, and clicking it adds
		// the download popup.
		assertEquals(media.getString(R.string.btn_copy_one), ((TextView) media.findViewById(R.id.wizard_action_btn)).getText());
		click(media, R.id.wizard_action_btn);
		assertNotNull(media.getSupportFragmentManager().findFragmentByTag(WizardDownloadPopupFragment.TAG));

		// the copy shows in the local flow, in its recordings and in the Download folder of the device's own server,
		// and plays on this phone
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.wav");
		// The download runs in the background; the wait is for the copy, named as the source
		// track, in the Downloads folder.
		await(copy::isFile);
		assertTrue(WizardManager.getInstance().startFlow(1, media));
		FragmentActivity local = next();
		await(() -> local.findViewById(R.id.tabhost) != null);
		TabHost tabs = (TabHost) local.findViewById(R.id.tabhost).getParent().getParent();
		// The recordings tab is current first and lists a.
		await(() -> "TAG__DVR".equals(tabs.getCurrentTabTag()));
		assertEquals(Arrays.asList("a"), titles(list(local)));
		// The second tab appears later, so the test waits for it before switching.
		await(() -> tabs.getTabWidget().getTabCount() == 2);
		tabs.setCurrentTab(1);
		AbsListView download = list(local);
		assertEquals(Arrays.asList("a"), titles(download));
		tap(download, "a");
		click(local, R.id.wizard_action_btn);
		assertEquals(1, BeamPlaybackManager.getInstance().getPlayerQueue().getCount());
		// The copy plays on the local device.
		assertTrue(BeamPlaybackManager.getInstance().getRendererInfo().isLocalDevice());
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.wizard.WizardNavigationBarViewController")
	public void selectingTwoAndAddingToTheQueueQueuesBoth() throws Exception {
		serve(folder.getRoot());
		stackUp();
		// The same queue object is read before and after both flows.
		PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();
		FragmentActivity media = serverStep(2);
		tap(list(media), "c");
		click(media, R.id.wizard_action_btn);
		// c alone with the main action gives a queue of one.
		assertEquals(1, queue.getCount());

		media = serverStep(2);
		AbsListView list = list(media);
		tap(list, "a");
		tap(list, "b");
		click(media, R.id.queue_action_btn);
		FragmentActivity renderers = next();
		tap(list(renderers), "Stand-in Renderer");
		// the new items join the queue behind the one it holds
		assertEquals(3, queue.getCount());
		// Positions 1 and 2 follow the item queued first, in the order tapped.
		assertEquals("a", queue.getItem(1).getTitle());
		assertEquals("b", queue.getItem(2).getTitle());
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.browsecontent.BrowseContentController")
	public void photosShowInACentredGridWhereUncheckedCountNoMore() throws Exception {
		serve(folder.getRoot());
		stackUp();
		WizardMediaActivity media = (WizardMediaActivity) serverStep(2);
		await(() -> media.findViewById(R.id.tabhost) != null);
		TabHost tabs = (TabHost) media.findViewById(R.id.tabhost).getParent().getParent();
		// The tab is set inside the condition and retried each step until a PHOTOS tab exists.
		await(() -> {
			tabs.setCurrentTabByTag("PHOTOS");
			return "PHOTOS".equals(tabs.getCurrentTabTag());
		});
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) list(media);
		// the columns are centred: the leftover width goes to both sides
		assertTrue(grid.getPaddingLeft() > grid.getPaddingTop());
		assertEquals(grid.getPaddingLeft(), grid.getPaddingRight());
		// a tap checks a photo, another unchecks it
		for (int position : new int[] {0, 1, 0}) {
			grid.getChildAt(position).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, media.getBrowseController().getCheckedItemCount(grid));
	}

	@Test
	@Config(instrumentedPackages = "com.pv.twonkybeam.wizard.WizardNavigationBarViewController$NavStep")
	public void theCurrentStepOfTheNavigationBarTakesATap() throws Exception {
		serve(folder.getRoot());
		stackUp();
		WizardManager.getInstance().startFlow(2, RuntimeEnvironment.getApplication());
		FragmentActivity servers = next();
		// The first step's active button must show, be enabled and become selected on a click.
		View step = servers.findViewById(R.id.wizard_navbar_button_active_1);
		assertTrue(step.isShown() && step.isEnabled());
		click(servers, R.id.wizard_navbar_button_active_1);
		assertTrue(step.isSelected());
	}
}
