/*
 * An Android browser screen that hosts web-page fragments, takes URLs handed to it in launch
 * intents, and drives a progress spinner and an optional overlay through a main-thread message
 * handler. A URL flows from an intent's data URI through handlePrivateIntent into pendingUrl and
 * pendingIntentUrl. It is then removed from the activity's intent so later resumes do not pick it
 * up again, and consumePendingIntentUrl hands it out once. Input, dialogs and handler messages are
 * all ignored once onCancelled reports that the activity is finishing. The static instance is set
 * in onCreate, and getCombinedIntentFilter relies on it, so onCreate must run first.
 */
package com.pv.twonkybeam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebIconDatabase;

import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.customURI.CustomUriAction;
import com.pv.twonkybeam.dtcp.security.WifiStateChangeReceiver;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.WifiStateManager.ConnectionState;
import com.pv.twonkyvideo.dialog.DialogFactory;

/**
 * The deprecated APIs in use include the showDialog, dismissDialog and onCreateDialog family and
 * WebIconDatabase.
 */
@SuppressWarnings("deprecation")
public class BrowserActivity extends TwonkyBeamBaseActivity {

    // ////////////////////// Constants
    public static final String EXTRA_IS_BEAM_LAUNCH = BrowserActivity.class.getName() + ".isBeamLaunch";
    public static final String EXTRA_SHORTCUT_URL = BrowserActivity.class.getName() + ".shortcutUrl";
    public static final String EXTRA_BEAM_PLAYER = BrowserActivity.class.getName() + ".beamPlayer";
    /**
     * This is static, so it is shared by every instance, and each onCreate overwrites it from the
     * current screen layout.
     */
    private static boolean isLargeScreen = false;

    String pendingUrl;
    /**
     * Holds the most recently created activity; getCombinedIntentFilter dereferences it, so it
     * must not be called before any onCreate.
     */
    private static BrowserActivity instance;
    Context activityContext;

    public static enum ContentView {
        WEB,
        LOCAL
    }

    /**
     * PendingState is an inner class because setFirst also writes the enclosing activity's
     * currentPageUrl; reset sets both values to empty strings rather than null.
     */
    public class PendingState {
        private String first;
        private String second;

        public void reset() { first = ""; second = ""; }
        public void setFirst(String str) { first = str; currentPageUrl = str; }
        public void setSecond(String str) { second = str; }
    }

    /**
     * resumed2 is true only between onResume and onPause.
     */
    boolean resumed2 = false;
    boolean stopped = false;
    long lastKeyTime = 0;
    long lastTouchTime = 0;

    int pageLoadCount = 0;
    int errorCount = 0;
    int[] location = new int[2];
    CustomUriAction pendingAction = null;
    /**
     * Stays null until an intent with a data URI arrives, and goes back to null when
     * consumePendingIntentUrl is called.
     */
    String pendingIntentUrl = null;
    String currentPageUrl = null;
    /**
     * Stays -1 when the intent carries no channel_index extra.
     */
    int channelIndex = -1;
    boolean handledLaunch = false;
    boolean loading = false;

    private Boolean keyHandled = false;
    private boolean dialogCancelled = false;
    /**
     * Set when dialog 120 is shown and cleared by handler messages 7 and 8; onResume uses it to
     * decide whether to dismiss that dialog.
     */
    private boolean wifiDialogShowing = false;

    // Progress spinner and overlay view, toggled through the message handler.
    View progressSpinner;
    private View overlayView;

    public void startPagesOverlay(Integer fragmentId){
        Intent intent = new Intent();
        intent.setClassName(this, PagesOverlayActivity.class.getName());
        // The extra is added only for a non-null id, so the receiver sees it as absent rather than
        // holding a null value.
        if(fragmentId != null){
            intent.putExtra(WebViewFragment.FRAGMENT_ID_KEY, fragmentId);
        }
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Receive a new intent to start this activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(BrowserActivity.class.getSimpleName(), "onNewIntent");
        if(intent != null) {
            // setIntent must come first because clearIntentData clears getIntent(); this way the
            // new intent's data is removed, and the handlePrivateIntent call in onResume finds
            // nothing to repeat.
            setIntent(intent);
            handlePrivateIntent(intent);
        }
    }

    public void warnScriptVersion(String mediaServer, int requiredScriptVersion) {
        Logger.warn(BrowserActivity.class.getSimpleName(), "Page requires script engine version >= "
                + requiredScriptVersion + " for full support");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true while finishing consumes every key event before any view sees it.
        return onCancelled() ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (!onCancelled()){
            // Back walks the main fragment's page history and consumes the key; when there is no
            // history, the default handling runs.
            if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
                goBack();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return onCancelled() ? true : super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return onCancelled() ? true : super.dispatchTrackballEvent(event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The message handler is passed along so dialogs built by the factory can post messages
        // back to this activity.
        Dialog dialog = DialogFactory.createDialog(this, id, args, messageHandler2);
        return dialog;
    }

    public void showAlert(String message) {
        showAlertDialog(message, null); // no title
    }

    public void showAlertDialog(String message, String title) {
        // Nothing is shown once the activity is finishing.
        if (!onCancelled()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            if (title != null) {
                builder.setTitle(title);
            }
            // The listener is empty; the neutral button simply closes the dialog.
            builder.setNeutralButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = builder.create();
            // A touch outside the dialog does not close it, so the user has to press OK or Back.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    public void showDialogSafely(int dialogId) {
        if (!onCancelled()){
            // 120 is the Wi-Fi verification dialog
            if (dialogId == 120) {
                // The flag is set before showDialog so onResume can dismiss dialog 120 later if a
                // connection has appeared.
                wifiDialogShowing = true;
            }
            this.showDialog(dialogId);
        }
    }

    /**
     * @return the URL of the page that finished loading last, for the page scripts.
     */
    public String stopPlayback() {
        // Only returns currentPageUrl, which PendingState.setFirst keeps up to date; it has no
        // other effect.
        return currentPageUrl;
    }

    public MainFragment onWelcomeDismissed() {
        // Returns null if no fragment has the id main_view_fragment; canGoBack, goBack, loadUrl
        // and both reload paths go through this lookup.
        return (MainFragment) getSupportFragmentManager().findFragmentById(R.id.main_view_fragment);
    }

    private WebViewFragment getWebFragment(){
        // The tag is ContentView.WEB.name(), that is "WEB".
        return (WebViewFragment)getSupportFragmentManager().findFragmentByTag(ContentView.WEB.name());
    }

    /**
     * Returns false when UriLauncher opens the URL externally, and true when it falls through to
     * loading in a new web view of the main fragment. For example, a URI the launcher accepts
     * gives false and loads nothing in-app.
     */
    public boolean loadUrl(String url) {
        boolean handled = false;

        if (this.currentContentView != ContentView.WEB) {
            // Pops the top back-stack entry so web content is shown again before loading.
            hideFragments();
        }
        if (!UriLauncher.openExternalUri(url, this)) {
            handled = true; //External Uri not loaded, so the web browser will handle it.

            getSupportFragmentManager();
            WebViewFragment fragment = (WebViewFragment) onWelcomeDismissed();
            if (fragment != null) {
                fragment.loadInNewWebView(url);
            }
        }
        return handled;
    }

    public boolean onCancelled() {
        // True from the moment finish() is called, or the activity is otherwise finishing.
        return isFinishing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(BrowserActivity.class.getSimpleName(), "onCreate() savedInstanceState = " + savedInstanceState);

        // Called before super.onCreate; it only touches fields and the intent, not views.
        handlePrivateIntent(getIntent());
        instance = this;
        super.onCreate(savedInstanceState);

        // A null or empty installation id from the application helper leads to the install error.
        if (TextUtils.isEmpty(TwonkyBeamApplication.getApplicationHelper().getInstallationId())){
            showInstallError();
        }
        activityContext = this;

        WifiStateChangeReceiver.writeMacIdIfWifiEnabled(this.getApplicationContext());
        // The mask keeps only the size bits. LARGE or XLARGE makes isLargeScreen true, while
        // NORMAL or SMALL makes it false.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        isLargeScreen = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        keyHandled = false;

        // Window features must be requested before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        // Start the icon database.
        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
        setContentView(R.layout.browser_activity_main);

        // Set up title-bar and drawer:
        setupTitleBar(R.string.uc4_screen_title);
        setupDrawer(R.array.browser_activity_drawer_titles, R.array.browser_activity_drawer_icons,
                R.id.browser_activity_layout, R.id.navigation_drawer,
                getResources().getString(R.string.uc4_screen_title));

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Starting in WEB means the first loadUrl does not pop the back stack.
        currentContentView = ContentView.WEB;

        progressSpinner = this.findViewById(R.id.bm_progress_spinner);
        Logger.debug(BrowserActivity.class.getSimpleName(), "Finished onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logInfo("onResume()");
        resumed2 = true;
        if (wifiDialogShowing) {
            if (ConnectionState.isWifiConnected() || ConnectionState.isEthernetConnected()) {
                // The Wi-Fi prompt is no longer needed if Wi-Fi or Ethernet came up while the
                // activity was paused.
                dismissDialog(120);
            }
        }
        // Runs again on each resume; once clearIntentData has removed the data, it only logs that
        // the uri is null.
        handlePrivateIntent(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        logInfo("onPause()");
        if (errorDialog != null) {
            // Records that the error dialog was cancelled by pausing rather than by the user.
            dialogCancelled = true;
            errorDialog.cancel();
            errorDialog = null;
            Logger.debug(BrowserActivity.class.getSimpleName(),
                    "cancelled error dialog");
        }
        resumed2 = false;
    }

    @Override
    protected void onDestroy() {
        Logger.debug(BrowserActivity.class.getSimpleName(), "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both branches call super; logging happens only when the activity is not finishing.
        if (onCancelled()) {
            super.onConfigurationChanged(newConfig);
        } else {
            logDebug("onConfigurationChanged()");
            super.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logDebug("onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    private void logDebug(String message) {
        // Messages are prefixed with the calling thread's id, which shows whether they ran on the
        // main thread.
        Logger.debug(BrowserActivity.class.getSimpleName(), "[" + Thread.currentThread().getId() + "]: "
                + message);
    }

    private void logInfo(String message) {
        Logger.info(BrowserActivity.class.getSimpleName(), "[" + Thread.currentThread().getId() + "]: "
                + message);
    }

    // ////////////////////// Member variables

    private ContentView currentContentView;

    private AlertDialog errorDialog;
    private boolean menuHidden = false;

    public static boolean getCombinedIntentFilter() {
        // True only on a large or xlarge screen when force_handset_pages_browser_layout is false.
        // For example, an xlarge tablet with the flag set to true gives false.
        boolean result = isLargeScreen && !instance.getResources().getBoolean(R.bool.force_handset_pages_browser_layout);
        Logger.error(BrowserActivity.class.getSimpleName(), "isTabsView() " + result);
        return result;
    }

    /**
     * Returns the pending intent URL and clears it.
     */
    public String consumePendingIntentUrl() {
        // Hands the URL out once; a second call returns null until another intent carries data.
        String url = pendingIntentUrl;
        pendingIntentUrl = null;
        return url;
    }

    public void showProgressSpinner() {
        // Posting code 307 means the visibility change runs on the handler's thread, so callers on
        // any thread can use this.
        messageHandler2.sendEmptyMessage(307);
    }

    public void hideProgressSpinner() {
        messageHandler2.sendEmptyMessage(308);
    }

    public Handler getMessageHandler() {
        return messageHandler2;
    }

    public int getScriptEngineInitializedMessage() {
        // The handler only logs this code.
        return 305;
    }

    public void webControlsOnClick(View view) {
        WebViewFragment fragment = getWebFragment();
        if (fragment != null) {
            fragment.webControlsOnClick(view);
        }
    }

    public void hideFragments() {
        // Pops the top back-stack entry, asynchronously; if the back stack is empty, nothing
        // happens.
        getSupportFragmentManager().popBackStack();
    }

    public boolean canGoBack() {
        return onWelcomeDismissed().canGoBack();
    }

    public boolean goBack() {
        return onWelcomeDismissed().goBack();
    }

    public boolean isMenuHidden() {
        return menuHidden;
    }

    @Override
    protected void onDerivedIntent(Intent intent) {
        Logger.debug(BrowserActivity.class.getSimpleName(), "onReceive, intent=" + intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu and returning false means no options menu is displayed.
        menu.clear();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.debug(BrowserActivity.class.getSimpleName(),
                "onOptionsItemSelected, title: " + item.getTitle());

        boolean result = false;
        if(R.id.browser_home_menu_button == item.getItemId()) {
            openBrowserHome();
            result = true;
        } else {
            if(R.id.browser_reload_button == item.getItemId()) {
                // Reload still falls through to super, whose result is returned.
                onWelcomeDismissed().reload();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so it
     * handles messages on the main thread.
     */
    Handler messageHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is dropped while the activity is finishing.
            if (!onCancelled()) {
                logDebug("Renderer messages handler got event " + msg);
                switch (msg.what) {

                    // Wi-Fi verification prompt
                    case 6:
                        logDebug("wifi dialog");
                        showDialogSafely(120);
                        break;

                    // Wi-Fi verification finished
                    case 7:
                    case 8:
                        wifiDialogShowing = false;
                        break;

                    // Script engine initialized
                    case 305:
                        logDebug("Handler got script engine initialized message");
                        break;

                    case 307:
                        progressSpinner.setVisibility(View.VISIBLE);
                        break;

                    case 308:
                        progressSpinner.setVisibility(View.GONE);
                        break;

                    case 309:
                        // No layout of this activity gives an overlay view, so overlayView may
                        // be unset and the message then changes nothing.
                        if (overlayView != null) {
                            overlayView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case 310:
                        if (overlayView != null) {
                            overlayView.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Takes the URL and channel index from the intent and clears them from the activity's intent.
     */
    private void handlePrivateIntent(Intent intent) {
        Logger.debug(BrowserActivity.class.getSimpleName(), "handleUrl");

        // Example: an intent with a data URI and channel_index 3 sets channelIndex to 3 and puts
        // the URI string in both pendingUrl and pendingIntentUrl. Without the extra, channelIndex
        // becomes -1.
        if (intent == null) {
            Logger.warn(BrowserActivity.class.getSimpleName(), "handleUrl, intent is null");
        } else {
            Uri uri = intent.getData();

            if (uri == null) {
                Logger.warn(BrowserActivity.class.getSimpleName(), "handleUrl, uri is null");
            } else {
                Logger.debug(BrowserActivity.class.getSimpleName(), "uri: " + uri);
                channelIndex = intent.getIntExtra("channel_index", -1);
                Logger.debug(BrowserActivity.class.getSimpleName(), "channel index: " + channelIndex);

                pendingUrl = uri.toString();
                pendingIntentUrl = pendingUrl;
                // Clears getIntent() rather than the parameter; the two are the same object in
                // onCreate and onResume, and after setIntent in onNewIntent.
                clearIntentData();
            }
        }
    }

    private void clearIntentData() {
        // Removing the data and the extra stops later onResume calls from handling the same URL
        // again.
        getIntent().setData(null);
        getIntent().removeExtra("channel_index");
    }

    @Override
    protected boolean onDrawerItemSelected(int position) {
        boolean result;
        // Reload runs only when the base class does not handle the item and the item's text equals
        // menu_reload; the cast requires drawer items to be Strings.
        if(!super.onDrawerItemSelected(position)
                && ((String)getDrawerItem(position)).contentEquals(getResources().getText(R.string.menu_reload))) {
            onWelcomeDismissed().reload();
            result = true;
        } else {
            // The result is also false when the base class handled the item.
            result = false;
        }
        return result;
    }
}
