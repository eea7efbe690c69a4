/*
 * Sets up its layout, title bar and drawer, then watches two paths that lead to exit. An intent
 * with EXTRA_APP_EXIT, checked in both onCreate and onNewIntent, calls shutdownApp. The base
 * class's derived-intent hook, set to tm_handler_action, finishes the activity when the handler
 * extra reports tm_on_close_completed. Exit therefore takes two steps: a shutdown request, and
 * later the close report.
 */
package com.pv.twonkybeam;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.log.Logger;

/**
 * The screen the launcher lands on. Its navigation drawer leads to the app's screens. Started with
 * EXTRA_APP_EXIT set, it shuts the app down and closes once the media stack has stopped.
 */
public class HomeScreenActivity extends TwonkyBeamBaseActivity {
    private static final String logTag = HomeScreenActivity.class.getSimpleName();

    /** Boolean extra: exit the app. */
    public static final String EXTRA_APP_EXIT = "com.pv.twonkybeam.EXTRA_APP_EXIT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen_view);

        setupTitleBar(R.string.app_name);
        setupDrawer(R.array.home_screen_drawer_titles,
                R.array.home_screen_drawer_icons,
                R.id.home_screen_layout,
                R.id.navigation_drawer,
                getResources().getString(R.string.app_name));

        // The same action that onDerivedIntent checks for below.
        setDerivedIntentFilter(new IntentFilter("tm_handler_action"));
        // An exit request may arrive as the launching intent when no instance existed yet.
        handleExit(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent() calls see this one rather than the
        // launching one.
        setIntent(intent);
        handleExit(intent);
    }

    private void handleExit(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_APP_EXIT, false)) {
            Logger.verbose(logTag, "handleExit, shutting down");
            // The activity is not finished here; it waits for the close report in onDerivedIntent.
            shutdownApp();
        }
    }

    @Override
    protected void onDerivedIntent(Intent intent) {
        // The media stack reports its shutdown on this action; then nothing is left to show.
        if ("tm_handler_action".equals(intent.getAction())
                && "tm_on_close_completed".equals(intent.getStringExtra("tm_handler_extra"))) {
            finish();
        }
    }
}
