/*
 * Drives the app from its launcher the way a device would and reports where it ends up. start()
 * readies network and storage and can copy a folder onto the device's storage. launch() then
 * builds the start intent's activity and follows every activity it starts, idling the main looper
 * and drawing frames between hops, while click() works through the pending -Dstart.click entries.
 * behind() reads the same controller stack so that clicks never reach windows covered by a later
 * activity. Finally the texts of all shown windows and a PNG of the front activity with its
 * dialogs are printed and written.
 */
package com.pv.twonkybeam;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TabWidget;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pv.twonkybeam.application.TwonkyBeamApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host here (Robolectric): the manifest's Application is made (other tests run on a plain
 * one, robolectric.properties), the launcher activity
 * (or the one named by -Dstart.activity) starts with the intent given by -Dstart.action, -Dstart.data and
 * -Dstart.extras (key=value,...), each activity it starts is started in turn (then those or the deep links of
 * -Dstart.then; -Dstart.storage puts a folder's content on the device's storage first), the main looper runs for
 * -Dstart.millis, the views whose texts -Dstart.click names (text,...) are clicked as they show (Back presses the back
 * key; an activity that finishes is destroyed and the one below comes back), and the resumed
 * activity, the texts on screen and a screenshot of its windows (-Dstart.png) are written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TwonkyBeamApplication.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Done before any copying or launching, so the app sees Wi-Fi and mounted storage from its
		// first activity on.
		onWifiWithStorage();
		String own = System.getProperty("start.storage", "");
		if (!own.isEmpty()) {
			// a folder of one's own on the device's storage (the folder of its Music, Download, ... folders)
			java.nio.file.Path from = java.nio.file.Paths.get(own), storage = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_MUSIC).getParentFile().toPath();
			// Files.walk yields the root first and each folder before its contents, so
			// createDirectories runs before any file is copied into it; try-with-resources closes
			// the stream.
			try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
				for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
					// Example: from=/tmp/m and file=/tmp/m/Music/x.mp3 give Music/x.mp3 under the
					// storage folder; the root itself relativizes to the empty path and resolves
					// to the storage folder.
					java.nio.file.Path to = storage.resolve(from.relativize(file).toString());
					if (java.nio.file.Files.isDirectory(file)) {
						java.nio.file.Files.createDirectories(to);
					} else {
						// REPLACE_EXISTING lets a second run over the same storage overwrite
						// earlier copies instead of throwing.
						java.nio.file.Files.copy(file, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		// The activity in front after every hop, click and Back press; a null result fails the
		// assertion below.
		Activity activity = launch(startIntent());
		assertNotNull(activity);
		System.out.println("resumed: " + activity.getClass().getName());
		for (String text : textsOnScreen()) {
			System.out.println("text: " + text);
		}
		// Written to target/start.png when -Dstart.png is not given.
		screenshot(activity, System.getProperty("start.png", "target/start.png"));
	}

	/** The device on Wi-Fi with its storage mounted, as downloads want it. */
	public static void onWifiWithStorage() {
		// A connected Wi-Fi NetworkInfo, marked available and connected, becomes the active
		// network.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		// Sets the type name by reflection, so getTypeName() reads WIFI as well as the type
		// constant.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The intent of -Dstart.*, or the launcher's. */
	public static Intent startIntent() throws Exception {
		// An empty start.action means ACTION_MAIN. The launcher category is added only when
		// neither an activity nor an action was given, as a plain launcher tap would send.
		String name = System.getProperty("start.activity", "");
		String action = System.getProperty("start.action", "");
		Intent intent = new Intent(action.isEmpty() ? Intent.ACTION_MAIN : action);
		if (name.isEmpty()) {
			name = launcher();
			if (action.isEmpty()) {
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
		}
		// The component is always named explicitly, so the start never depends on intent filters.
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
		String data = System.getProperty("start.data", "");
		if (!data.isEmpty()) {
			intent.setData(Uri.parse(data));
		}
		// Splits only at a comma followed by a key of word characters or dots and '='. Values can
		// therefore hold commas: a=1,2,b.c=3 gives a=1,2 and b.c=3. Pairs with no '=' or starting
		// with one, such as the single empty string of an unset property, are skipped, and every
		// extra is a string.
		for (String pair : System.getProperty("start.extras", "").split(",(?=[\\w.]+=)")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return intent;
	}

	/**
	 * Asks the package manager for this package's MAIN/LAUNCHER activity and returns its class
	 * name; the manifest must declare one, since the ResolveInfo is used without a check.
	 */
	static String launcher() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		return info.activityInfo.name;
	}

	/** The activities the run started and has not ended, the one in front last. */
	private static final List<org.robolectric.android.controller.ActivityController<? extends Activity>> stack = new ArrayList<>();

	/** Starts the intent's activity and, as the system would, each activity that it starts; returns the last. */
	@SuppressWarnings("unchecked")
	static Activity launch(Intent intent) throws Exception {
		long millis = Long.getLong("start.millis", 3000);
		// Splitting an empty property yields one empty string, and remove("") drops that first
		// empty entry, leaving the list empty.
		List<String> clicks = new ArrayList<>(List.of(System.getProperty("start.click", "").split(",")));
		clicks.remove("");
		List<String> then = new ArrayList<>(List.of(System.getProperty("start.then", "").split(",")));
		then.remove("");
		Activity current = null;
		org.robolectric.android.controller.ActivityController<? extends Activity> previous = null;
		// The shared stack is emptied at each launch, so behind() sees only this run's activities,
		// with the front one last.
		stack.clear();
		boolean back = false;
		// At most 10 hops, so activities that keep starting each other cannot loop forever. A hop
		// runs while an intent is pending or Back was just pressed.
		for (int hop = 0; (intent != null || back) && hop < 10; hop++) {
			if (intent != null) {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				// A previous activity that is already finishing, such as a launcher that forwards
				// and finishes, is torn down and popped. Otherwise it is only paused and stays on
				// the stack below the new one.
				if (previous != null && previous.get().isFinishing()) {
					stack.remove(previous);
					previous.pause().stop().destroy();
				} else if (previous != null) {
					previous.pause(); // the activity it starts comes in front of it
				}
				// Only for FLAG_ACTIVITY_CLEAR_TOP intents: for each index, entries are popped
				// from the top and destroyed while the entry at that index is of the started type.
				for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < stack.size(); i++) {
					// the system ends a running instance of it and those above it
					while (stack.size() > i && stack.get(i).get().getClass() == type) {
						stack.remove(stack.size() - 1).stop().destroy();
					}
				}
				// setup() runs create, start, postCreate, resume and visible, so the new activity
				// is in front before the looper runs.
				previous = Robolectric.buildActivity(type, intent).setup();
				stack.add(previous);
				current = previous.get();
			}
			// Each step advances the looper clock by 100 ms and then draws a frame; with the
			// default 3000 ms that is 30 steps per hop.
			for (long step = 0; step < millis; step += 100) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// a frame drawn, as the screen would: scrolling views (a drawer) move on
				View root = current.getWindow().getDecorView();
				// The max with 1 keeps createBitmap from getting a zero size before the first
				// layout.
				root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
						Bitmap.Config.ARGB_8888)));
				// A short real sleep gives background threads time to post their results between
				// steps.
				Thread.sleep(10);
				// Entries are used in order. The first that finds no view ends this step and is
				// tried again on the next one, so a later entry never runs before an earlier one.
				while (!clicks.isEmpty() && click(clicks.get(0))) {
					System.out.println("clicked: " + clicks.remove(0));
				}
				// an activity that finished without starting another is destroyed, and the one below it comes back
				if (current.isFinishing() && stack.size() > 1 && shadowOf(current).peekNextStartedActivity() == null) {
					stack.remove(stack.size() - 1).pause().stop().destroy();
					System.out.println("finished: " + current.getClass().getName());
					previous = stack.get(stack.size() - 1).resume();
					current = previous.get();
				}
			}
			// getNextStartedActivity removes the intent from the shadow's queue, so each started
			// activity is followed once.
			intent = shadowOf(current).getNextStartedActivity();
			// Intents without a component, such as an implicit view or share, are printed and
			// dropped until one with a component or none is left.
			while (intent != null && intent.getComponent() == null) {
				System.out.println("started outside the app: " + intent);
				intent = shadowOf(current).getNextStartedActivity();
			}
			// start.then entries are used only when the current activity started nothing. One
			// containing :// becomes an ACTION_VIEW deep link sent to the launcher activity;
			// anything else is taken as an activity class name.
			if (intent == null && !then.isEmpty()) {
				String next = then.remove(0);
				// a deep link is opened by the launcher, as a link tapped elsewhere would be
				intent = next.contains("://") ? new Intent(Intent.ACTION_VIEW, Uri.parse(next)).setClassName(current, launcher())
						: new Intent().setClassName(current, next);
			}
			// Back presses the back key of the activity in front once it starts no other
			back = intent == null && !clicks.isEmpty() && clicks.get(0).equals("Back");
			// A Back press uses up a hop with no new intent, so the next hop only runs the looper
			// again. Looping ends once no intent is pending and no Back was pressed.
			if (back) {
				current.onBackPressed();
				System.out.println("clicked: " + clicks.remove(0));
			}
		}
		return current;
	}

	/** The texts of every shown TextView of every window, the dialogs' too. */
	static List<String> textsOnScreen() {
		// Windows come from WindowManagerGlobal, so dialogs and popups count as well as activity
		// windows. Only VISIBLE subtrees are walked, and empty texts are skipped.
		List<View> views = new ArrayList<>();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			collect(windows.getRootView(name), views);
		}
		List<String> texts = new ArrayList<>();
		for (View view : views) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * Clicks the shown view with this text, id name or description (a list row through its list), if there is one; NAME=TEXT
	 * types TEXT into the view named so (and presses Go in an address box; NAME=PERCENT touches a seek bar there).
	 */
	public static boolean click(String text) {
		// Windows of covered activities are left out, so a match comes only from what is in front.
		List<View> views = new ArrayList<>();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			if (!behind(windows.getRootView(name))) {
				collect(windows.getRootView(name), views);
			}
		}
		// Only an '=' after the first character splits the entry, so "=x" is looked up whole.
		int eq = text.indexOf('=');
		String name = eq > 0 ? text.substring(0, eq) : text;
		for (View view : views) {
			// A view matches by its text (TextViews only), its resource entry name or its content
			// description. Views come in window and tree order, and the first match wins.
			if (view instanceof TextView && ((TextView) view).getText().toString().equals(name) || name.equals(idName(view))
					|| name.equals(String.valueOf(view.getContentDescription()))) {
				if (eq > 0 && view instanceof SeekBar) {
					// NAME=PERCENT: a touch on the bar at that share of its track, once the bar takes touches
					if (!view.isEnabled()) {
						return false;
					}
					// Example: width 300, 10 px padding on each side and 50 give x = 10 + 280 * 50
					// / 100 = 150, the middle of the track.
					float x = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight())
							* Float.parseFloat(text.substring(eq + 1)) / 100;
					long now = SystemClock.uptimeMillis();
					// DOWN and then UP at the same point, 50 ms apart, on the bar's vertical
					// middle.
					view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
					view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
					return true;
				}
				// Any other NAME=TEXT match is treated as a text field whose content setText
				// replaces.
				if (eq > 0) {
					((TextView) view).setText(text.substring(eq + 1));
					if (((TextView) view).getImeOptions() == EditorInfo.IME_ACTION_GO) {
						((TextView) view).onEditorAction(EditorInfo.IME_ACTION_GO); // an address box: the keyboard's Go
					}
					return true;
				}
				// as a tap: the view around the text that takes clicks, else the list row around it
				for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
					if (row.hasOnClickListeners()) {
						return row.performClick();
					}
					if (row.getParent() instanceof AdapterView) {
						AdapterView<?> list = (AdapterView<?>) row.getParent();
						int position = list.getPositionForView(row);
						return list.performItemClick(row, position, list.getItemIdAtPosition(position));
					}
				}
				// a tab's text clicks its tab
				for (View tab = view; tab.getParent() instanceof View; tab = (View) tab.getParent()) {
					if (tab.getParent() instanceof TabWidget) {
						return tab.performClick();
					}
				}
				// Falls back to the view itself. The entry counts as done only when performClick
				// reports that it was handled.
				return view.performClick();
			}
		}
		// No match returns false, which keeps the entry pending for the next looper step.
		return false;
	}

	/** Whether a window is one of an activity that another one the run started covers. */
	private static boolean behind(View window) {
		// Unwraps ContextWrapper layers, such as a dialog's themed context, until an Activity or a
		// plain base context is reached, so a dialog's window is tied to the activity that owns
		// it.
		Context context = window.getContext();
		while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
			context = ((android.content.ContextWrapper) context).getBaseContext();
		}
		// Every stack entry except the last counts as covered, so a one-entry stack covers
		// nothing.
		for (int i = 0; i < stack.size() - 1; i++) {
			if (window == stack.get(i).get().getWindow().getDecorView() || context == stack.get(i).get()) {
				return true;
			}
		}
		return false;
	}

	private static String idName(View view) {
		try {
			// Ids of 0 or below, such as NO_ID, have no entry name; ids missing from the resources
			// give null too.
			return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	private static void collect(View view, List<View> views) {
		// Invisible or gone views are skipped with their whole subtree. Views are listed parent
		// first, children in order.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		views.add(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), views);
			}
		}
	}

	static void screenshot(Activity activity, String path) throws Exception {
		// Draws the activity's decor view into a bitmap of its size, then each of its own visible
		// dialog windows centred on top, and writes the result as PNG.
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View window = windows.getRootView(name);
			// the activity's dialogs: windows named after it, on its token (not another step of the same class)
			if (window != root && window.getVisibility() == View.VISIBLE
					&& name.startsWith(activity.getPackageName() + "/" + activity.getClass().getName() + "/")
					&& ((WindowManager.LayoutParams) window.getLayoutParams()).token == activity.getWindow().getAttributes().token) {
				// save/restore keeps the centring translation to this window. Example: a root of
				// 1080x1920 and a dialog of 800x400 put the dialog at (140, 760).
				canvas.save();
				canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			}
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + path);
	}
}
