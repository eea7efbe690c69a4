/*
 * Checks that the renderer activation web view's client intercepts a launch URL aimed at this
 * app's own deep link and starts no activity for it.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pv.twonkybeam.player.photo.PhotoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RendererActivationWebViewTest {

	/** A launch link that only this app takes (its own deep link) is kept from the page, and nothing opens. */
	@Test
	public void aLaunchLinkOnlyThisAppTakesOpensNothing() {
		// Built but not created: the activity serves only as the web view's context.
		PhotoPlayerActivity activity = Robolectric.buildActivity(PhotoPlayerActivity.class).get();
		RendererActivationWebView view = new RendererActivationWebView(activity);
		view.initWebView(activity);
		// True means the web view does not load the URL itself.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"http://launch.example/open/beam.example://web"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
