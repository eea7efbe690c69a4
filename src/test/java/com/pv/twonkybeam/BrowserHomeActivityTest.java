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

import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.channel.ChannelManager;
import com.pv.twonkybeam.customURI.CustomUriHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The web start page: typed addresses open in the browser, typed commands stay in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkybeam.BrowserHomeActivity")
public class BrowserHomeActivityTest {

	/** Types a command and closes the dialog that reports it; returns that dialog's message. */
	private static String command(EditText box, String text) {
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void typedTextOpensTheBrowserAndCommandsAreApplied() throws Exception {
		BrowserHomeActivity home = Robolectric.buildActivity(BrowserHomeActivity.class).setup().get();
		StartTest.await(() -> CustomUriHandler.getInstance() != null);
		Button sites = (Button) home.findViewById(R.id.browser_home_site_bookmarks_button);
		int count = ((TwonkyBeamApplication) home.getApplication()).getBookmarks().get("Bookmarks").size();
		assertEquals(home.getString(R.string.web_site_bookmarks_btn, count), sites.getText().toString());
		sites.performClick();
		assertEquals(WizardBookmarksActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		GridView channels = (GridView) home.findViewById(R.id.browser_home_channel_grid);
		assertEquals(ChannelManager.getInstance(home.getApplicationContext()).getChannels().size(), channels.getCount());

		EditText box = (EditText) home.findViewById(R.id.browser_home_search_text);
		View clear = home.findViewById(R.id.browser_home_clear_text_icon);
		box.setText("twbb://");
		assertEquals(View.VISIBLE, clear.getVisibility());
		assertEquals("Logging disabled", command(box, "twbb://enableLogging=false"));
		assertFalse(AppPreferences.isLoggingEnabled());
		command(box, "twbb://enableLogging=true");
		assertTrue(AppPreferences.isLoggingEnabled());
		command(box, "twbb://enableTwonkyLogging=true&logSources=3&logLevel=2");
		assertTrue(AppPreferences.isTwonkyLoggingEnabled());
		assertEquals(2, AppPreferences.getTwonkyLoggingLevel());
		assertEquals(3, AppPreferences.getTwonkyLoggingSources());
		command(box, "twbb://enableTwonkyLogging=false");
		assertFalse(AppPreferences.isTwonkyLoggingEnabled());
		box.setText("twbb://showInAppPurchase");
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("Do you want to start in-app purchase sequence?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		clear.performClick();
		assertEquals("", box.getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		box.setText(" 127.0.0.1/page one ");
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		StartTest.await(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://127.0.0.1/page one", browser.getData().toString());
	}
}
