package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** The web start page: typed addresses open in the browser, typed commands stay in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class)
public class BrowserHomeActivityTest {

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
		box.setText("twbb://enableLogging=false");
		assertEquals(View.VISIBLE, clear.getVisibility());
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertFalse(AppPreferences.isLoggingEnabled());
		box.setText("twbb://enableLogging=true");
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertTrue(AppPreferences.isLoggingEnabled());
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
