/*
 * Entry activity that routes an incoming intent once the first-run welcome popup has been
 * accepted. On a first run, onCreate shows the popup, and onWelcomeConfirmed records the
 * acceptance and handles the launching intent; on later runs onResume dismisses any popup and
 * handles the intent. A launcher intent is forwarded to HomeScreenActivity, and any other intent
 * goes to the custom URI handler while a progress view is shown. The activity finishes through
 * onCancelled, while dismissing the welcome shuts the app down instead.
 */
package com.pv.twonkybeam;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.common.IntentExtras;
import com.pv.twonkybeam.customURI.CustomUriHandler;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.AddToQueueDialogFragment;
import com.pv.twonkybeam.player.ClearQueueDialogFragment;

import java.net.URISyntaxException;

public class BeamLauncher extends TwonkyBeamBaseActivity implements WelcomePopupFragment.WelcomePopupListener {
    private static final String logTag = BeamLauncher.class.getSimpleName();

    View progressContainer;
    boolean exitRequested = false;

    @Override
    protected void onDerivedIntent(Intent intent) {
        Logger.debug(logTag, "handleBroadcastIntent");

        // Only the close-completed message on tm_handler_action finishes the launcher; other
        // messages are ignored.
        String action = intent.getAction();
        if ("tm_handler_action".equals(action)) {
            String msg = intent.getStringExtra("tm_handler_extra");
            if ("tm_on_close_completed".equals(msg)) {
                onCancelled();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.beam_launcher_view);
        progressContainer = findViewById(R.id.beam_launcher_progress_container);

        // Sets the filter for the tm_handler_action broadcast that onDerivedIntent checks.
        IntentFilter filter = new IntentFilter("tm_handler_action");
        setDerivedIntentFilter(filter);

        // Until the welcome is accepted the popup is shown and onWelcomeConfirmed handles the
        // intent; afterwards onResume handles it.
        showTutorialIfNeeded();

        TwonkyBeamApplication.setHomeScreenActive(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        Logger.debug(logTag, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.debug(logTag, "onResume");
        // Once the welcome was accepted, the intent is handled here.
        if (AppPreferences.isStartupWelcomeShown()) {
            // The intent from getIntent() is handled again on each resume after acceptance.
            stopPlayback();
            handlePrivateIntent(getIntent());
        }

        super.onResume();
    }

    @Override
    protected void onPostResume() {
        Logger.debug(logTag, "onPostResume");
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        Logger.debug(logTag, "onPause");

        super.onPause();

        // Set by requestExit(false), so a deferred exit finishes the activity at its next pause.
        if (exitRequested) {
            onCancelled();
        }
    }

    @Override
    public void onStop() {
        Logger.debug(logTag, "onStop");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.debug(logTag, "onDestroy");

        super.onDestroy();

        // The forced close runs after super.onDestroy, and only when the application reports that
        // it is exiting.
        if (TwonkyBeamApplication.isAppExiting()) {
            ((TwonkyBeamApplication) getApplication()).forceClose();
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        super.onNegativeClick(dialog);

        // Declining either queue dialog ends the launch; other dialogs get only the base handling.
        if (dialog instanceof ClearQueueDialogFragment) {
            onCancelled();
        } else if (dialog instanceof AddToQueueDialogFragment) {
            onCancelled();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.debug(logTag, "onBackPressed()");

        // Drops the handler's pending actions before the normal back handling.
        CustomUriHandler handler = getCustomUriHandler();
        if (handler != null) {
            handler.clearPendingActions();
        }
        else {
            Logger.warn(logTag, "onBackPressed() custom url handler is null");
        }

        super.onBackPressed();
    }

    private void handlePrivateIntent(Intent intent) {
        Logger.debug(logTag, "parseIntent");

        // A null intent leaves nothing to handle, so the activity finishes at once.
        if (intent == null) {
            onCancelled();
        }
        else if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(Intent.ACTION_MAIN) &&
                intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            // The launcher start is copied and retargeted to HomeScreenActivity, with LAUNCHER
            // swapped for DEFAULT. setFlags replaces every flag the copy carried with NEW_TASK
            // alone, and then this activity finishes.
            Intent launcherIntent = new Intent(intent);
            launcherIntent.setClass(this, HomeScreenActivity.class);
            launcherIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.addCategory(Intent.CATEGORY_DEFAULT);
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launcherIntent);
            onCancelled();
        }
        else {
            // Progress stays visible until onCancelled or startExitProcedure hides it.
            progressContainer.setVisibility(View.VISIBLE);

            CustomUriHandler handler = getCustomUriHandler();
            if (handler != null) {
                handler.handleIntent(intent);
            }
            else {
                Logger.warn(logTag, "parseIntent custom url handler is null");
            }
        }
    }

    private void getCombinedIntentFilter() {
        Logger.debug(logTag, "showTutorialDialog");

        // This activity acts as the popup's listener for confirm, dismiss and the terms and
        // privacy links.
        WelcomePopupFragment welcomePopupFragment = new WelcomePopupFragment(this);

        // The popup is shown under WelcomePopupFragment.TAG, while stopPlayback looks it up by the
        // literal "WelcomePopupFragment"; the two must match for it to be found.
        welcomePopupFragment.show(getSupportFragmentManager(), WelcomePopupFragment.TAG);
    }

    @Override
    public void onWelcomeConfirmed() {
        Logger.debug(logTag, "acceptPressed");

        // Stored before the intent is handled, so later resumes take the onResume path and the
        // popup is not shown again.
        AppPreferences.setStartupWelcomeShown();

        stopPlayback();
        handlePrivateIntent(getIntent());
    }


    @Override
    public void onTermsOfUseClicked(String tos) {
        Logger.debug(logTag, "tosPressed");

        // Empty links are ignored, and a malformed URI is only logged.
        if (!TextUtils.isEmpty(tos)) {
            try {
                IntentExtras.launchUri(getApplicationContext(), tos);
            }
            catch (URISyntaxException e) {
                Logger.warn(logTag, "tosPressed() URISyntaxException");
            }
        }
    }

    @Override
    public void onPrivacyPolicyClicked(String privacy_policy) {
        Logger.debug(logTag, "privacyPressed");

        if (!TextUtils.isEmpty(privacy_policy)) {
            try {
                IntentExtras.launchUri(getApplicationContext(), privacy_policy);
            }
            catch (URISyntaxException e) {
                Logger.warn(logTag, "privacyPressed() URISyntaxException");
            }
        }
    }

    private void stopPlayback() {
        Logger.debug(logTag, "closeWelcomePopupFragment");

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("WelcomePopupFragment");
        // Only a DialogFragment under that tag is dismissed; when none is showing, nothing
        // happens.
        if (fragment != null && fragment instanceof DialogFragment) {
            DialogFragment completionDialog = (DialogFragment) fragment;
            completionDialog.dismiss();
        }
    }

    @Override
    public void onWelcomeDismissed() {
        Logger.debug(logTag, "dialogCanceled");

        stopPlayback();
        // Dismissing the welcome does not finish the activity; it hides progress and calls
        // shutdownApp.
        startExitProcedure();
    }

    private boolean showTutorialIfNeeded() {
        boolean showTutorial = false;

        Logger.debug(logTag, "showTutorial");

        // While the app is exiting, neither branch runs and no popup is shown. The result is true
        // only when the welcome was already accepted.
        if (!TwonkyBeamApplication.isAppExiting()) {
            boolean isStartupWelcomeShown = AppPreferences.isStartupWelcomeShown();
            if (!isStartupWelcomeShown) {
                getCombinedIntentFilter();
            } else {
                showTutorial = true;
                stopPlayback();
            }
        }

        return showTutorial;
    }

    private void startExitProcedure() {
        Logger.debug(logTag, "startExitProcedure");

        progressContainer.setVisibility(View.GONE);
        shutdownApp();
    }

    public void onCancelled() {
        Logger.debug(logTag, "killActivity");

        // Posted through runOnUiThread so it can be called from any thread; on the UI thread it
        // runs at once. The result is always RESULT_CANCELED.
        BeamLauncher.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressContainer.setVisibility(View.GONE);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * With true the activity finishes now; with false the exit is only marked, and onPause
     * finishes the activity later.
     */
    public void requestExit(boolean finish) {
        exitRequested = true;
        if (finish) {
            onCancelled();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(logTag, "onCreateOptionsMenu");

        // Returning false keeps the options menu from being shown.
        return false;
    }
}
