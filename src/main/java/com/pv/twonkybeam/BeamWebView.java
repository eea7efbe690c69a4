/*
 * A WebView-based page host that browses ordinary web pages and, after each page finishes loading,
 * injects a content-extractor script and reloads a separate BeamScriptEngine with a variable
 * prelude and the page-init script. Page scripts talk back through the "HTMLOUT" bridge
 * (TwonkyBeamJSInterface): script-load reports, extracted item lists, report XHR requests and
 * landing-page flags. Each page load gets a PageState whose identity hash is handed to the scripts
 * as pvbb_pageLoadID, so late callbacks for an earlier load can be recognised and dropped. The
 * view also reroutes special URL schemes, shows SSL and HTTP-auth dialogs, swaps in a fullscreen
 * custom view for video, downloads a replacement config file, and forwards local playback-state
 * broadcasts to the page. setUpWebView must run on the UI thread before any page loads, because it
 * creates the chrome client, the Handler, the script engine, the page tracker and the bridge that
 * the other methods use.
 */
package com.pv.twonkybeam;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.common.IntentExtras;
import com.pv.twonkybeam.customURI.CustomUriHandler;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.mailto.MailtoHandler;
import com.pv.twonkybeam.scripts.BaseJSInterface;
import com.pv.twonkybeam.scripts.BeamScriptEngine;
import com.pv.twonkybeam.scripts.ScriptEngine;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Javascript based Web view implementation. This script engine uses the platform's browser as its script host.
 */
public class BeamWebView extends ScriptEngine {
    private static final String TAG = BeamWebView.class.getSimpleName();
    /**
     * The four script texts are read from raw resources once in every constructor, and stay fixed
     * for the life of the view. extractInitScript is used by onPageFinished, pageInitScript by
     * both the engine page and the in-page prelude, and pageCommonScript only by the in-page
     * prelude.
     */
    public final String extractInitScript;
    public final String masterScript;
    public final String pageInitScript;
    public final String pageCommonScript;
    /**
     * The hosting context is cast to BrowserActivity in every constructor except layout edit mode.
     * Most methods reach the activity for dialogs, the spinner, the player and intents, so a plain
     * Context would fail with a ClassCastException at construction.
     */
    private final BrowserActivity activity;
    private TwonkyBeamApplication app;
    private String extractUrl;
    private String extractUser;
    private String extractPwd;
    private String extractRealm;
    /**
     * currentPage is null from onPageStarted (or onReceivedError) until the next onPageFinished,
     * so the bridge callbacks that run in that window find no page and ignore the call.
     * previousPage keeps the last page state so that a media URL loaded afterwards can reuse it.
     */
    private PageState currentPage;
    private PageState previousPage;
    /**
     * Set by scheduleDestroy. The next onPageFinished clears the flag and posts destroy(). While
     * the flag is set, onPageStarted also skips the landing-page redirect.
     */
    private boolean destroyOnLoad;
    private BeamScriptEngine scriptEngine;
    /**
     * Stays null unless activity.onWelcomeDismissed() returned a WebViewFragment at construction
     * time. Every fragment call below checks for null first, and most also check isActive().
     */
    private WebViewFragment webViewFragment;

    private TwonkyBeamJSInterface jsInterface;
    private FrameLayout customScreen;
    private FrameLayout customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private View normalViewContainer;
    /**
     * Certificate, URL and error text of the most recent SSL problem. The dialog button listeners
     * read these fields later, so a second SSL error overwrites what an open dialog will show.
     */
    SslCertificate mSslCertificate;
    String mUrlBeingLoaded;
    String mSSLError;
    /**
     * Bound to the looper of the thread that ran setUpWebView. Bridge callbacks arrive on a
     * JavaScript bridge thread and post their work through it.
     */
    private Handler handler2;
    /**
     * Non-null only when an override config is loaded. In that case onReceivedTitle reports titles
     * as "<suffix>-<title>".
     */
    private String titleSuffix = null;
    private String pageTitle;

    /**
     * Created in setUpWebView. onPageFinished stores the latest page title and URL into it.
     */
    BrowserActivity.PendingState pageTracker = null;

    /**
     * SSL dialog state. mSSLButtonListenerAdded makes sure the certificate-details listener is
     * attached to the neutral button only once per dialog, even if onShow fires again.
     */
    SslErrorHandler mSSLHandler = null;
    android.app.AlertDialog mSSLDialog = null;
    boolean mSSLButtonListenerAdded = false;
    /**
     * Filled in by setUpWebView. The distance is the scaled touch slop multiplied by the display
     * density, so a slop of 16 on a density of 2.0 gives 32. The time threshold is a fixed 1000.
     */
    private int clickTimeThreshold;
    private int clickDistThreshold;
    private float density;
    /**
     * Written from the JavaScript bridge thread through setLandingPage and read on the UI thread
     * in onPageStarted, which is why both accessors are synchronized.
     */
    private boolean landingPage = false;
    /**
     * Holds the JSON item list last reported by the extractor through parserListener.
     * onPageFinished resets it to "" at every page finish, and findBeamTag searches it.
     */
    private String beamTagData;

    /**
     * CTor.
     *
     * @param c The activity which hosts this web view.
     */
    public BeamWebView(Context c) {
        super(c);
        // A ClassCastException is thrown here if the context is not a BrowserActivity.
        activity = (BrowserActivity) c;

        // The fragment is kept only when the call returns a WebViewFragment. Otherwise the field
        // stays null and all fragment updates are skipped.
        if (activity.onWelcomeDismissed() instanceof WebViewFragment) {
            webViewFragment = (WebViewFragment) activity.onWelcomeDismissed();
        }

        app = (TwonkyBeamApplication) activity.getApplication();
        extractInitScript = ResourceReader.read(getResources(), R.raw.extract_init);
        masterScript = ResourceReader.read(getResources(), R.raw.master);
        pageInitScript = ResourceReader.read(getResources(), R.raw.page_init);
        pageCommonScript = ResourceReader.read(getResources(), R.raw.page_common);
    }

    public BeamWebView(Context c, AttributeSet attrs) {
        super(c, attrs);
        // In a layout editor preview there is no BrowserActivity, so the activity and the
        // application stay null. The raw scripts are still read, because getResources() works in
        // preview as well.
        if(this.isInEditMode()) {
            this.activity = null;
            this.app = null;
        } else {
            this.activity = (BrowserActivity) c;

            if (activity.onWelcomeDismissed() instanceof WebViewFragment) {
                webViewFragment = (WebViewFragment) activity.onWelcomeDismissed();
            }
            this.app = (TwonkyBeamApplication) activity.getApplication();
        }
        extractInitScript = ResourceReader.read(getResources(), R.raw.extract_init);
        masterScript = ResourceReader.read(getResources(), R.raw.master);
        pageInitScript = ResourceReader.read(getResources(), R.raw.page_init);
        pageCommonScript = ResourceReader.read(getResources(), R.raw.page_common);
    }

    public BeamWebView(Context c, AttributeSet attrs, int s) {
        super(c, attrs, s);
        activity = (BrowserActivity) c;


        if (activity.onWelcomeDismissed() instanceof WebViewFragment) {
            webViewFragment = (WebViewFragment) activity.onWelcomeDismissed();
        }

        app = (TwonkyBeamApplication) activity.getApplication();
        extractInitScript = ResourceReader.read(getResources(), R.raw.extract_init);
        masterScript = ResourceReader.read(getResources(), R.raw.master);
        pageInitScript = ResourceReader.read(getResources(), R.raw.page_init);
        pageCommonScript = ResourceReader.read(getResources(), R.raw.page_common);
    }

    /**
     * Called from the bridge thread by setLandingPage, and read on the UI thread in onPageStarted.
     */
    public synchronized void setIsLandingPage(boolean isLandingPage){
        Logger.verbose(TAG, "setIsLandingPage(): " + isLandingPage);
        landingPage = isLandingPage;
    }

    public synchronized boolean isLandingPage(){
        Logger.verbose(TAG, "isLandingPage(): " + landingPage);
        return landingPage;
    }

    public String getBeamTagData() {
        return beamTagData;
    }

    public BeamTagActivity.BeamTagObject findBeamTag(String realURL) {
        BeamTagActivity.BeamTagObject tag = null;

        // Returns null when either the URL or the extracted data is null. Otherwise the match is
        // delegated to BeamTagActivity.findItemByUrl over the stored JSON.
        if(realURL != null && getBeamTagData() != null){
            tag = BeamTagActivity.findItemByUrl(
                    getBeamTagData(),
                    realURL);
        }

        return tag;
    }

    public boolean handleIntentScheme(String URL_ID){
        boolean success = false;

        if(URL_ID != null && URL_ID.startsWith("intent://" )) {
            handleIntentUrl(URL_ID);
            success = true;
        }

        return  success;
    }

    /**
     * Count extracted items as JSON string
     *
     * @param items the items as JSON string.
     * @return the count
     */
    private int countExtractedItems(final String items) {
        // Expects a JSON object with an "items" array, so {"items":[a,b,c]} gives 3. A null or
        // empty string returns 0 without parsing. A malformed string, or one without "items",
        // throws a JSONException that is logged, and the method also returns 0.
        int count = 0;
        Logger.verbose(TAG, "extractedItemCount()");

        if (!TextUtils.isEmpty(items)) {
            try {
                // A count of 0 makes parserListener clear beamTagData and disable the beam-tag
                // control.
                JSONObject jsonObject = new JSONObject(items);
                JSONArray itemsArray = jsonObject.getJSONArray("items");
                if (itemsArray != null) {
                    count = itemsArray.length();
                }
            } catch (JSONException e) {
                Logger.error(TAG, "Error extracting beamtag items count: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Called by the Javascript interface after the client code has downloaded and saved a script that
     * was previously injected into the web view.
     *
     * @param pageHash
     * @param filename
     */
    public void onScriptLoaded(final int pageHash, final String filename, final String pageArgs) {
        // currentPage is copied into a local because onPageStarted can clear the field at any
        // moment. The hash comparison drops reports whose pvbb_pageLoadID came from an earlier
        // page load.
        final PageState page = currentPage;
        if (page == null || page.hashCode() != pageHash) {
            Logger.warn(TAG, "scriptLoaded callback was for an obsolete page");
            return;
        }
        // master.js is handed to the handler thread because onMasterScriptLoaded makes a blocking
        // call into the script engine. Any other filename is treated as the page's only script.
        if (filename.equals("master.js")) {
        	handler2.post(new Runnable() {
        		public void run(){
                    onMasterScriptLoaded(page, pageArgs);

                }
        	});

        } else  {
        	// setScript replaces the list with this single name, so the recordScriptLoaded call
        	// that follows sees it as the last script. For "a.js" that call stores pageArgs,
        	// parses them and marks the page loaded, because 1 loaded name equals a list length of
        	// 1.
        	page.setScript(filename);
             page.recordScriptLoaded(filename, pageArgs);
        }

    }

    /**
     * Called by the Javascript interface after the client code has encountered an exception while
     * trying to download and save a script that was previously injected into the web view.
     *
     * @param pageHash
     * @param filename
     */
    public void onScriptLoadError(int pageHash, String filename) {
        // Uses the same obsolete-page check as onScriptLoaded, so errors from an earlier load are
        // ignored.
        PageState page = currentPage;
        if (page == null || page.hashCode() != pageHash) {
            Logger.warn(TAG, "scriptLoadError callback was for an obsolete page");
            return;
        }
        // Only the first load error of a page queries connectivity.
        if (!page.isNetworkUnavailable()) {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // The page is marked before the check, so any further load errors for the same page
            // return silently, whatever the network state.
            page.markNetworkUnavailable();
            // If info is null, we're not connected to any network, so we don't display an error
            if ((info != null) && info.isAvailable()) {
                // We're connected to a network, but connectivity to the web server failed
                activity.showAlert(activity.getString(R.string.str_dlg_cannot_load_ota_scripts));
            } else {
                Logger.verbose(TAG, "Network unavailable.");
            }
        }
    }

    /**
     * Escape a JavaScript string.
     * <p/>
     * By changing "\" to "\\", and "'" to "\'".
     *
     * @param js
     * @return
     */

    public String escapeJs(String js) {
        // Backslashes must be doubled before quotes are escaped. Otherwise the backslash added in
        // front of each quote would be doubled too. Example: a'b\c becomes a'b\\c after the first
        // step and a\'b\\c after the second, which fits inside a single-quoted JavaScript literal.
        String result = js.replace("\\", "\\\\");
        result = result.replace("'", "\\'");
        return result;
    }

    /**
     * Inject the script engine variables and the page scripts into the current page.
     */
    public void loadMainScript() {
    	Logger.verbose(TAG, "loadMainScript");
        // Injects the same variable prelude as onMasterScriptLoaded, directly into this view,
        // without asking the page for its arguments. It does nothing when no page state exists,
        // which is the case between onPageStarted and onPageFinished.
        final PageState page = currentPage;
    	if (page == null) {
    		Logger.warn(TAG, "loadMainScript callback was for an obsolete page");
    		return;
    	}
        String userAgent;
        try {
            // If the settings cannot be read, nothing is injected and the page state is left
            // unchanged.
            userAgent = getSettings().getUserAgentString();
        } catch (NullPointerException e) {
            Logger.error(TAG, "masterScriptLoaded() NPE while trying to get settings()");
            return;
        }
        StringBuilder buf = new StringBuilder();
        // Each buildJsKeyValVar call yields a line such as "var pvbb_pageLoadID = 123456;\n". The
        // pvbb_pageLoadID value is the PageState identity hash that scripts later pass to
        // scriptLoaded. The two string values are escaped and wrapped in single quotes, and
        // pageInitScript follows the variables so it can read them.
        buf.append(buildJsKeyValVar("pvbb_pageLoadID", String.valueOf(page.hashCode()))).append(
                buildJsKeyValVar("pvbb_scriptEngineVersion", String.valueOf(1))).append(
                buildJsKeyValVar("pvbb_appVersion", "'" + escapeJs(getAppVersion()) + "'")).append(
                buildJsKeyValVar("pvbb_appUserAgent", "'" + escapeJs(userAgent) + "'")).append(
                pageInitScript).append("\n");
        buf.append(pageCommonScript).append("\n");

        // execJs runs the script inside the currently shown page, not in the separate script
        // engine.
        execJs(buf.toString());

    }

    /**
     * Called after the master script has been loaded.
     * <p/>
     * Queries the page-specific arguments with pvbb_getPageArgs, records the scripts to inject
     * and then injects the script engine global variables
     * (pvbb_pageLoadID, pvbb_scriptEngineVersion, pvbb_appVersion, pvbb_appUserAgent)
     * together with the page scripts. If no page arguments are available, the page is marked as loaded.
     */
    @Deprecated
    public void onMasterScriptLoaded(PageState page, String pageArgs) {
        Logger.verbose(TAG, "Master script loaded, page load = " + page.getUrl());

        // The call id ties the synchronous reply to this request. The engine's result is compared
        // by identity with the inherited syncFailedText object, which marks a timeout.
        int callID = scriptEngine.nextCallId();
        String pvbb_getPageArgs = "pvbb_getPageArgs('" + escapeJs(page.getUrl()) + "'," + callID + ")";

        String result = scriptEngine.callJsSyncWithDefaultTimeout(callID, pvbb_getPageArgs);
        // Only the exact syncFailedText object counts as a timeout here. Any other string,
        // including an empty one, is logged as a result.
        if (result == syncFailedText) {
            Logger.error(TAG, "pvbb_getPageArgs timed out");
        } else {
            Logger.verbose(TAG, "pvbb_getPageArgs result = " + result);
        }

        // A null result or a timeout falls through to markLoaded below, so the page is treated as
        // loaded with no injected scripts.
        if (result != null && result != syncFailedText) {
            try {
				JSONObject obj = new JSONObject(result);
				// The reply is expected to look like
				// {"injectScripts":["x_cksum_1.js","y.js"],"requiresNewerScriptEngine":2}. The
				// version warning is only shown, and processing continues after it.
				if (obj.has("requiresNewerScriptEngine")) {
					// the page requires a newer script engine version
					int newerVersion = obj.getInt("requiresNewerScriptEngine");
					activity.warnScriptVersion(page.getUrl(), newerVersion);
				}
				// A missing or empty injectScripts array throws a JSONException inside setScripts.
				// The catch below then marks the page loaded without injecting anything.
				page.setScripts(obj.getJSONArray("injectScripts"));
                String userAgent;
                try {
                    userAgent = getSettings().getUserAgentString();
                } catch (NullPointerException e) {
                    Logger.error(TAG, "masterScriptLoaded() NPE while trying to get settings()");
                    return;
                }
                StringBuilder buf = new StringBuilder();
                buf.append(buildJsKeyValVar("pvbb_pageLoadID", String.valueOf(page
                        .hashCode()))).append(
                        buildJsKeyValVar("pvbb_scriptEngineVersion", String
                                .valueOf(1)))
                        .append(
                                buildJsKeyValVar("pvbb_appVersion", "'"
                                        + escapeJs(getAppVersion()) + "'"))
                        .append(
                                buildJsKeyValVar("pvbb_appUserAgent", "'"
                                        + escapeJs(userAgent) + "'")).append(pageInitScript)
                        .append("\n");
                buf.append(pageCommonScript).append("\n");

                execJs(buf.toString());
            } catch (JSONException e) {
                Logger.error(TAG, "Got JSON exception " + e);
                page.markLoaded();
            }
			// This return keeps markLoaded from running after a successful injection. Loaded state
			// then comes from recordScriptLoaded as the scripts report in.
			return;
        }

        // Reached only when pvbb_getPageArgs returned null or timed out.
        page.markLoaded();

    }

    /**
     * Set up the web view.
     *
     * @param context   the activity
     * @param appUA     the application's user agent
     */
    public void setUpWebView(Context context, String appUA) {
        // The activity layout must contain these three containers. onShowCustomView and
        // onHideCustomView swap their visibility.
        customScreen = (FrameLayout)activity.findViewById(R.id.bm_custom_screen);
 	    customViewContainer = (FrameLayout) customScreen.findViewById(R.id.bm_fullscreen_custom_content);
        normalViewContainer = activity.findViewById(R.id.normal_view_container);
        // These copies of the extractor settings are used by showPasswordDialog and
        // onPageFinished. The bridge reads its own copies of the same keys for HTTP-auth matching.
        this.extractUrl = TwonkyBeamApplication.getAppConfig().getValue("js_extract_url");
        this.extractUser = TwonkyBeamApplication.getAppConfig().getValue("js_extract_user");
        this.extractPwd = TwonkyBeamApplication.getAppConfig().getValue("js_extract_pwd");
        this.extractRealm = TwonkyBeamApplication.getAppConfig().getValue("js_extract_realm");

        // The client is stored in the inherited chromeClient field, which hideCustomView uses. For
        // that reason hideCustomView and onPause need this method to have run first.
        chromeClient = new ChromeClient();
        setWebChromeClient(chromeClient);

        WebClient webClient = new WebClient();
        setWebViewClient(webClient);
        // The long-click listener always returns false, so long presses keep the default WebView
        // behaviour.
        setOnLongClickListener(webClient);


        jsInterface = new TwonkyBeamJSInterface("Javascript");
        // Page and extractor scripts reach the bridge under the JavaScript name "HTMLOUT".
        addJavascriptInterface(jsInterface, "HTMLOUT");

        WebSettings settings = getSettings();

        // When an override config is active, titles get the config's "comment" value as a prefix
        // and the activity title is drawn in yellow.
        if(app.isOverrideLoaded()) {
            titleSuffix = TwonkyBeamApplication.getAppConfig().getValue("comment");
            activity.setTitleColor(Color.YELLOW);
        }

        // turn on zoom controls
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // JavaScript must be on for the extractor, the prelude and the bridge to work at all.
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);

        // enable database and DOM storage
        settings.setDatabasePath(context.getFilesDir().getPath()+File.separator+"databases");
        settings.setDomStorageEnabled(true);

        // enable plugins
        settings.setPluginState(WebSettings.PluginState.ON);

        // The application token is appended after a space to the platform user agent. This has to
        // happen before setBeamWebView, which receives the combined string, and before any
        // request, because the bridge, config downloads and XHRs all read the user agent back from
        // the settings.
        settings.setUserAgentString(settings.getUserAgentString() + " " + appUA);

        ViewConfiguration vcfg = ViewConfiguration.get(activity);

        density = getContext().getResources().getDisplayMetrics().density;
        // getScaledTouchSlop is multiplied by the density again. For example, a slop of 8 on a 3.0
        // density display gives 24.
        clickDistThreshold = (int) (vcfg.getScaledTouchSlop() * density);
        clickTimeThreshold = 1000;

        Logger.verbose(TAG, "clickDistThreshold = " + clickDistThreshold);
        Logger.verbose(TAG, "clickTimeThreshold = " + clickTimeThreshold);

        // The engine is initialised with the activity's message handler and its "initialized"
        // message before it is bound to this view and the final user agent.
        scriptEngine = new BeamScriptEngine(activity);
        scriptEngine.init(activity.getMessageHandler(), activity.getScriptEngineInitializedMessage());
        scriptEngine.setBeamWebView(this, settings.getUserAgentString());

        // Handler for posting asynchronous work back to this thread.
        handler2 = new Handler();
        // handler2 is created just above, with no looper argument, so it binds to this thread's
        // looper. pageTracker is an inner instance of the activity and is reset before the first
        // page finishes.
        pageTracker = activity.new PendingState();
        pageTracker.reset();
        // Pairs with the unregister call in destroy(). Playback broadcasts are only forwarded to
        // the page after this point.
        registerStateReceiver();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause ");
        // Any fullscreen video view is taken down before the WebView pauses, so the normal page
        // view is visible again on return.
        hideCustomView();
        super.onPause();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }



    /**
     * Is video playback in progress?
     *
     * @return True if video playback in progress, false otherwise.
     */
    public boolean hasCustomView() {
        return (customView != null);
    }

    public void hideCustomView() {
        // Goes through the chrome client so that the container visibility and the custom-view
        // callback are handled in one place. It does nothing when no custom view is shown.
        chromeClient.onHideCustomView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.verbose(TAG, "onConfigurationChanged()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When activity.onCancelled() returns true, every key is consumed here and nothing else
        // happens.
        if(!activity.onCancelled()) {
            Logger.verbose(TAG, "In onKeyDown, code = " + keyCode + ", evt = " + event);
            // Back first hides the spinner. If the fragment closes its channel selector the key is
            // consumed. Otherwise the key falls through to the WebView's default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                activity.hideProgressSpinner();
                if (webViewFragment != null && webViewFragment.hideChannelSelector()) {
                    return true;
                }

            }

            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Pauses the page's audio and video elements, so nothing plays on in a view being left.
     */
    public void stopMedia() {
        // Runs as a javascript: URL in the current document, so it only reaches media elements
        // that querySelectorAll can find in that document.
        loadUrl("javascript:(function(){var m=document.querySelectorAll('video,audio');"
                + "for(var i=0;i<m.length;i++){m[i].pause();}})()");
    }

    /**
     * Get the application's version as "versionName-versionCode".
     *
     * @return the version, or "Unknown version" if the package is not found
     */
    public String getAppVersion() {
        // The result is versionName, a hyphen and versionCode, so a name "A" with code 7 gives
        // "A-7". It is sent to pages as pvbb_appVersion.
        String version = "Unknown version";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            // Both the in-page prelude and the script-engine page read this value.
            version = packageInfo.versionName + "-" + versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Handles fullscreen custom views, title, icon and progress updates, and geolocation prompts.
     * Every fragment update is skipped when the fragment is null or inactive.
     */
    private class ChromeClient extends WebChromeClient {
        private View loadingView;
        private Bitmap defaultPoster;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Logger.verbose(TAG, "onShowCustomView() mUrlBeingLoaded = " + mUrlBeingLoaded);

            // Only one custom view can be shown at a time. A second request is refused at once
            // through its own callback, and the current view stays.
            if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
            }


            // The custom view replaces the normal view container. Its callback is kept so that
            // hiding can notify the WebView later.
            customViewContainer.addView(view);
            customViewContainer.setVisibility(View.VISIBLE);
            normalViewContainer.setVisibility(View.GONE);
            customView = view;
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            Logger.verbose(TAG, "onHideCustomView() mUrlBeingLoaded = " + mUrlBeingLoaded);
            // Makes repeated hide calls, such as onPause and then destroy, do nothing after the
            // first.
            if (customView == null) {
                return;
            }

            // Hide the custom view.
            customView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            customViewContainer.removeView(customView);
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            // The WebView is told the view is gone only after it has been removed and the
            // container hidden. The normal container is shown last.
            customViewCallback.onCustomViewHidden();
            normalViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // The poster bitmap is decoded on first request and cached for the life of the client.
            if (defaultPoster == null) {
                defaultPoster = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            }
            return defaultPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (loadingView == null) {
                loadingView = LayoutInflater.from(activity).inflate(
                        R.layout.video_loading_progress, null);
            }
            return loadingView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The prefixed title is also stored in pageTitle, which onPageFinished hands to
            // pageTracker.
            pageTitle = title;
            if(titleSuffix != null){
                    pageTitle = titleSuffix+"-"+pageTitle;
            }

            // The cast assumes the reporting view is a BeamWebView, which holds while this client
            // is only set on this class.
            if(webViewFragment != null && webViewFragment.isActive() ) {
                webViewFragment.onUrlLoaded((BeamWebView)view, pageTitle);
            }

        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap bmp) {
            Logger.verbose(TAG, "onReceivedIcon = " + bmp);
            if(webViewFragment != null && webViewFragment.isActive())
                webViewFragment.setPageIcon(BeamWebView.this, bmp);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            Logger.verbose(TAG, "Page load progress = " + progress);
            if (webViewFragment != null && webViewFragment.isActive()) {
                webViewFragment.onPageProgressChanged(view, progress);
            }
        }

        // Ask the user before granting location permission requests
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The dialog cannot be cancelled, so the callback always gets an answer. The third
            // argument, false, means the decision is not remembered for later requests.
            new AlertDialog.Builder(activity).setTitle(origin).setMessage("Allow this site to access your location?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    }).setCancelable(false).create().show();
        }

    }

    public void handleHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host,
                                      final String realm, final String tag) {
        // Also reachable from outside the web client. The tag argument only changes the log tag.
        Logger.verbose(tag, "Received auth request for host: " + host + ", realm: " + realm);

        String hostTemp = host;
        // Any port is removed before comparing, so "media.host:8080" is matched as "media.host".
        if (hostTemp.contains(":")) {
            hostTemp = hostTemp.substring(0, hostTemp.indexOf(':'));
        }

        // Credentials from the config are used without prompting only when the host equals the
        // configured extractor URL's host, ignoring case, and the realm equals the configured
        // realm exactly.
        if (hostMatches(jsInterface.extractUrl, hostTemp) && realm.equals(jsInterface.extractRealm)) {
            Logger.verbose(tag, "Calling proceed with known credentials.");

            handler.proceed(jsInterface.extractUser, jsInterface.extractPwd);

        } else {

            // Add an input fields to the dialog: "Username:", "Password:", and "Save password?"
            LayoutInflater li = LayoutInflater.from(getContext());
            View v = li.inflate(R.layout.webview_password_dialog, null);
            final EditText usernameText = (EditText) v.findViewById(R.id.webPwdUsername);
            final EditText passwordText = (EditText) v.findViewById(R.id.webPwdPassword);
            final CheckBox savePasswordCheckBox = (CheckBox) v.findViewById(R.id.webPwdSavePassword);

            // Credentials the WebView already stored for this host and realm pre-fill the dialog.
            // In that case the save box starts checked.
            String[] usernamePassword = view.getHttpAuthUsernamePassword(host, realm);
            if (usernamePassword != null) {
                usernameText.setText(usernamePassword[0]);
                passwordText.setText(usernamePassword[1]);
                savePasswordCheckBox.setChecked(true);
            }

            new AlertDialog.Builder(getContext()).setView(v).setTitle(
                    activity.getString(R.string.str_dlg_http_auth) + " " + host + "\n\"" + realm + "\"")
                    .setPositiveButton(activity.getString(R.string.btnSubmit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String username = usernameText.getText().toString().trim();
                            String password = passwordText.getText().toString().trim();
                            // The credentials are stored in the WebView only when the box is
                            // checked. They are sent with this request either way.
                            if (savePasswordCheckBox.isChecked()) {
                                view.setHttpAuthUsernamePassword(host, realm, username, password);
                            }

                            handler.proceed(username, password);
                        }
                    }).setNegativeButton(activity.getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    handler.cancel();
                }
            }).setCancelable(false).create().show();
        }
    }

    private class WebClient extends WebViewClient implements View.OnLongClickListener {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The checks run in order and stop at the first match: custom scheme, market, intent,
            // then mailto. Returning true keeps the WebView from loading the URL itself.
            return (handleCustomUri(url) || handleMarketUrl(url) || handleIntentScheme(url)
                    || (MailtoHandler.isMailtoUrl(url) && MailtoHandler.handleMailtoUrl(activity, url)));
        }

        @Override
        public boolean onLongClick(View v) {
        	return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.info(TAG, "onPageStarted for " + url + " " + isLandingPage() + " " + !CustomUriHandler.checkForMyMedia(url));

        	// The same scheme checks run again when a load actually starts. A match stops the load
        	// before any page state changes.
        	if(handleCustomUri(url) || handleMarketUrl(url) || handleIntentScheme(url)){
        		view.stopLoading();
        		return;
        	}

            // A URL that matches an item from the last extraction is sent to the player instead of
            // being loaded.
            BeamTagActivity.BeamTagObject item = findBeamTag(url);

            if(item != null) {
                sendBeamItem(item);
                view.stopLoading();
                return;

            } else if(!destroyOnLoad && isLandingPage() && !CustomUriHandler.checkForMyMedia(url)){
        		// On a landing page, with no destroy pending, any URL that CustomUriHandler does
        		// not see as "my media" is passed to the activity to load, and this view stops
        		// loading.
        		activity.loadUrl(url);
                // stop current loading
                view.stopLoading();
                return;
        	}

            if (webViewFragment != null && webViewFragment.isActive()) {
                    webViewFragment.showCancelPageLoadButton(true);
                    webViewFragment.setBookmarkEnabled(false);
            }


            // Kept for the SSL dialog, which quotes the address being loaded.
            mUrlBeingLoaded = url;
            // Dropping the page state here makes bridge callbacks for the old load fail the hash
            // check, and aborts the XHR that the old page left open.
            if (currentPage != null) {

            	currentPage.releaseAjaxRequest();
            	currentPage = null;
            }

            if(webViewFragment != null && webViewFragment.isActive()) {
                webViewFragment.setPageIcon(BeamWebView.this, null);
            }
        }

        @Override
        public void doUpdateVisitedHistory (WebView view, String url, boolean isReload){
            Logger.verbose(TAG, "onUpdateVisitedHistory url=" + url + " isReload=" + isReload);
            if(view instanceof BeamWebView){
                if( webViewFragment != null && webViewFragment.isActive()) {
                    webViewFragment.onGoToUrlSet((BeamWebView) (view), view.getUrl());
                }
            }
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	Logger.verbose(TAG, "onReceivedError got error " + description + " while loading " + failingUrl);
            // A load error drops the page state and aborts its XHR. A later onPageFinished may
            // still create a new state.
            if (currentPage != null) {
            	currentPage.releaseAjaxRequest();
            	currentPage = null;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // The handler and certificate are stored in fields because the button listeners run
            // after this method has returned.
            mSSLHandler = handler;
            mSslCertificate = error.getCertificate();
            String message = activity.getString(R.string.ssl_problem) + "\n\n"
                    + activity.getString(R.string.ssl_address) + "\n"
                    + mUrlBeingLoaded + "\n\n"
                    + activity.getString(R.string.ssl_error) + "\n";

            // Only the primary error is shown. Error codes not listed here fall to the generic
            // text.
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                    mSSLError = activity.getString(R.string.ssl_expired);
                    break;

                case SslError.SSL_IDMISMATCH:
                    mSSLError = activity.getString(R.string.ssl_mismatch);
                    break;

                case SslError.SSL_NOTYETVALID:
                    mSSLError = activity.getString(R.string.ssl_not_yet_valid);
                    break;

                case SslError.SSL_UNTRUSTED:
                    mSSLError = activity.getString(R.string.ssl_untrusted);
                    break;

                default:
                    mSSLError = activity.getString(R.string.ssl_generic);
                    break;
            }
            message += mSSLError;
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(activity.getString(R.string.ssl_warning));
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(activity.getString(R.string.ssl_continue),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mSSLHandler.proceed();
                        }
                    });

            alertDialogBuilder.setNegativeButton(activity.getString(R.string.ssl_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mSSLHandler.cancel();
                        }
                    });

            // This listener is empty, so pressing the button would only close the dialog. The
            // onShow listener replaces the button's click handling so the details can be shown
            // while this dialog stays open.
            alertDialogBuilder.setNeutralButton(activity.getString(R.string.ssl_view),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            alertDialogBuilder.setCancelable(false);

            // The flag is reset for each new dialog, so its onShow attaches the details listener
            // exactly once.
            mSSLDialog = alertDialogBuilder.create();
            mSSLButtonListenerAdded = false;
            mSSLDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                public void onShow(DialogInterface dialog) {
                    // Reaching the neutral button through getButton only works once the dialog is
                    // showing, which is why this runs in onShow.
                    if (!mSSLButtonListenerAdded) {
                        // The neutral button shows the certificate details without closing the dialog.
                        mSSLDialog.getButton(android.app.AlertDialog.BUTTON3).setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                final String details = activity.getString(R.string.ssl_error) + "\n  "
                                        + mSSLError
                                        + "\n\n" + activity.getString(R.string.ssl_issued_to) + "\n"
                                        + activity.getString(R.string.ssl_name) + "\n  "
                                        + mSslCertificate.getIssuedTo().getCName() + "\n"
                                        + activity.getString(R.string.ssl_org) + "\n  "
                                        + mSslCertificate.getIssuedTo().getOName() + "\n"
                                        + activity.getString(R.string.ssl_unit) + "\n  "
                                        + mSslCertificate.getIssuedTo().getUName() + "\n"
                                        + activity.getString(R.string.ssl_issued_by) + "\n"
                                        + activity.getString(R.string.ssl_name) + "\n  "
                                        + mSslCertificate.getIssuedBy().getCName() + "\n"
                                        + activity.getString(R.string.ssl_org) + "\n  "
                                        + mSslCertificate.getIssuedBy().getOName() + "\n"
                                        + activity.getString(R.string.ssl_unit) + "\n  "
                                        + mSslCertificate.getIssuedBy().getUName() + "\n"
                                        + activity.getString(R.string.ssl_valid) + "\n"
                                        + activity.getString(R.string.ssl_issued_on) + "\n  "
                                        + mSslCertificate.getValidNotBefore() + "\n"
                                        + activity.getString(R.string.ssl_expires) + "\n  "
                                        + mSslCertificate.getValidNotAfter() + "\n";
                                // The details dialog is built only while the activity is still
                                // alive, and it is shown on the UI thread.
                                if (activity != null && !activity.isFinishing()) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.ssl_certificate)).setMessage(details).setPositiveButton(
                                                    android.R.string.ok, null).setCancelable(false).create().show();
                                        }
                                    });
                                }
                            }
                        });
                        mSSLButtonListenerAdded = true;
                    }
                }
            });
            // If the activity is finishing, no dialog is shown and neither proceed nor cancel is
            // called here.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mSSLDialog.show();
                    }
                });
            }
        }

        @Override
        public void onPageFinished(WebView view, String urlParam) {
            Logger.debug(TAG, "onPageFinished for " + urlParam);
            String url = urlParam;
            // Every finish clears the beam-tag state. The extractor injected below re-enables it
            // through parserListener if it finds items.
            if(webViewFragment != null) webViewFragment.clearHistoryIfNeeded();

            if(webViewFragment != null) webViewFragment.setBeamTagEnabled(false);
            // beamTagData is reset to an empty string here, not to null.
            beamTagData = "";

            if( webViewFragment != null && webViewFragment.isActive()) {
                webViewFragment.showCancelPageLoadButton(false);
                webViewFragment.setBookmarkEnabled(true);
            }

            // scheduleDestroy loads a blank page. Its finish lands here, and destroy is posted so
            // it runs after this callback has returned rather than from inside it.
            if (destroyOnLoad) {
                destroyOnLoad = false;
                // Returning right after posting means no page state, engine reload or extractor
                // injection happens for the blank page.
                post(new Runnable() {
                    @Override
                    public void run() {
                        destroy();
                    }
                });
                return;
            }

            // Media URLs keep the state of the previous page.
            boolean reuseExistingPageState = (MimeTypeResolver.getMimeType(url) != null) && previousPage != null;
            // A URL with a known media MIME type reuses the previous page's state and URL,
            // provided one exists. History and the tracker then show the HTML page, and the engine
            // is not reloaded.
            if (reuseExistingPageState) {
                url = previousPage.getUrl();
                currentPage = previousPage;
            } else {
            	currentPage = new PageState(url);

            }
            // previousPage always ends up equal to currentPage. A following media URL can then
            // reuse this state.
            previousPage = currentPage;

            // pageTitle comes from the most recent onReceivedTitle, which may still belong to the
            // previous page if no new title has arrived yet.
            pageTracker.setSecond(pageTitle);
            pageTracker.setFirst(url);
            // This identity hash is the pvbb_pageLoadID that scripts send back. onScriptLoaded
            // compares against it.
            int pageLoadId = currentPage.hashCode();
            super.onPageFinished(view, url);

            if (webViewFragment != null && webViewFragment.isActive()) {
                webViewFragment.onGoToUrlSet(BeamWebView.this, url);
                webViewFragment.updateHistoryIcons();
            }

            // The engine page is a minimal HTML document that holds only the variable prelude and
            // pageInitScript. It is loaded into the separate scriptEngine with a null base URL,
            // not into this view.
            if (!reuseExistingPageState) {
                Logger.verbose(TAG, "Reloading script engine page for page " + url);
                StringBuilder buf = new StringBuilder();
                buf.append("<html><head><script type='text/javascript'>\n").append(
                        buildJsKeyValVar("pvbb_pageLoadID", String.valueOf(pageLoadId))).append(
                        buildJsKeyValVar("pvbb_scriptEngineVersion", String
                                .valueOf(1))).append(
                        buildJsKeyValVar("pvbb_appVersion", "'" + escapeJs(getAppVersion()) + "'")).append(
                        buildJsKeyValVar("pvbb_appUserAgent", "'" + escapeJs(getSettings().getUserAgentString()) + "'"))
                        .append(pageInitScript).append("\n</script></head><body/></html>");
                // The prelude uses the same pageLoadId that was taken above, so both sides refer
                // to the same PageState.
                scriptEngine.loadDataWithBaseURL(null, buf.toString(), "text/html", "utf-8", null);
            }

            // The extractor is injected into every finished page, including a reused media page.
            // It reports back through parserListener.
            StringBuilder buffer = new StringBuilder();
            buffer.append(extractInitScript);
            // TWONKYAPP.pageLoadId is a millisecond timestamp, separate from pvbb_pageLoadID,
            // which is the PageState hash.
            buffer.append("TWONKYAPP.pageLoadId = ").append(System.currentTimeMillis()).append("; ");
            String code = "TWONKYAPP.injectExtractor('" + extractUrl + "');";
            buffer.append(code);
            execJs(buffer.toString());
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
			Logger.verbose(TAG, "Scale changed from " + oldScale + " to "	+ newScale);
       }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Shares the code path with any external caller of handleHttpAuthRequest, using this
            // class's log tag.
            handleHttpAuthRequest(view, handler, host, realm, TAG);
        }

    }

    /**
     * Shown after a config download succeeds. The only button restarts at HomeScreenActivity with
     * CLEAR_TOP and the exit extra, and the dialog cannot be cancelled.
     */
    private void showRestartDialog() {
        if(activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                private final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // CLEAR_TOP brings an existing HomeScreenActivity forward and closes the
                        // activities above it. EXTRA_APP_EXIT tells it to exit.
                        Intent intent = new Intent(activity, HomeScreenActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(HomeScreenActivity.EXTRA_APP_EXIT, true);
                        activity.startActivity(intent);
                    }
                };

                @Override
                public void run() {
                    new AlertDialog.Builder(activity).setTitle(R.string.restartApp).setMessage(R.string.configLoaded).setPositiveButton(
                            R.string.btnOk, positiveListener).setCancelable(false).create().show();
                }
            });
        } else {
            Logger.warn(TAG, "Activity going down, returning.");
        }
    }

    /**
     * Covers every config failure: open failure, a non-401 error, empty credentials and a
     * cancelled password prompt.
     */
    private void showConfigFailedDialog() {
        if(activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.configLoadFailed).setPositiveButton(
                            R.string.btnOk, null).setCancelable(false).create().show();
                }
            });
        } else {
            Logger.warn(TAG, "Activity going down, returning.");
        }
    }

    /**
     * Called on a 401 from loadConfig. Config URLs under the extractor URL with a matching host
     * are retried straight away with the configured credentials. Any other URL prompts the user.
     */
    private void showPasswordDialog(final String url) {
        if(activity != null && !activity.isFinishing()) {
            // Both tests are needed: the prefix check alone would accept a URL whose host only
            // looks like the extractor host at the start.
            if (extractUrl != null && url.startsWith(extractUrl) && hostMatches(extractUrl, Uri.parse(url).getHost())) {
                loadConfig(url, new UsernamePasswordCredentials(extractUser, extractPwd));
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ask the user for the user name and password.
                        View v = activity.getLayoutInflater().inflate(R.layout.webview_password_dialog, null);
                        final EditText usernameText = (EditText) v.findViewById(R.id.webPwdUsername);
                        final EditText passwordText = (EditText) v.findViewById(R.id.webPwdPassword);

                        new AlertDialog.Builder(activity).setView(v).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String username = usernameText.getText().toString().trim();
                                String password = passwordText.getText().toString().trim();
                                UsernamePasswordCredentials upc = new UsernamePasswordCredentials(username, password);
                                // Credentials that fail hasCredentials end the attempt with the
                                // failure dialog instead of another request.
                                if (XmlHttpRequest.hasCredentials(upc)) {
                                    loadConfig(url, new UsernamePasswordCredentials(username, password));
                                } else {
                                    showConfigFailedDialog();
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showConfigFailedDialog();
                            }
                        }).create().show();
                    }
                });
            }
        } else {
            Logger.warn(TAG, "Activity going down, returning.");
        }
    }

    /**
     * Downloads a config file into TwonkyBeamApplication.overrideFilePath. Progress is reported
     * through the listener: state 1 sends the request, state 4 offers a restart, and -1 with
     * status 401 asks for a password, while any other error reports failure.
     */
    public void loadConfig(final String url, UsernamePasswordCredentials upc) {
        Logger.debug(TAG, "httpConnect url = " + url);

        final XmlHttpRequest xhr = new XmlHttpRequest();
        WebSettings settings = getSettings();
        String userAgent = settings.getUserAgentString();
        String filename = TwonkyBeamApplication.overrideFilePath;

        // The request is bound to the file path and this view before the listener is attached and
        // the connection is opened.
        xhr.openToFile(userAgent, filename, this);
        // The listener must be attached before openRequest, because the state-1 "opened" report is
        // what sends the request.
        xhr.setListener(new XmlHttpRequest.ResultListener() {
            @Override
            public void onResult(int result, int status, String data) {
                Logger.verbose(TAG, "onStateChange: state=" + result + ", status=" + status + "data=" + data);
                // Any other state, including intermediate ones, is ignored.
                switch (result) {
                    case 4:
                        Logger.verbose(TAG, "Downloading config successful.");
                        xhr.stop();
                        showRestartDialog();
                        break;
                    case -1:
                        Logger.verbose(TAG, "Error loading config file: status=" + status + ", data=" + data);
                        xhr.stop();

                        // A 401 leads back into showPasswordDialog, which calls loadConfig again
                        // with new credentials.
                        switch (status) {
                            case 401:
                                showPasswordDialog(url);
                                break;
                            default:
                                showConfigFailedDialog();
                                break;
                        }
                        break;
                    // send(null) issues the GET with no body.
                    case 1:
                        // Connection is opened, send the request.
                        Logger.verbose(TAG, "Opening connection successful, download config file.");
                        xhr.send(null);
                        break;
                    default:
                        break;
                }
            }
        });


        // With a null upc, as handleCustomUri passes, or with credentials that fail
        // hasCredentials, the request is opened with no user name or password.
        String username = null, password = null;
        if (XmlHttpRequest.hasCredentials(upc)) {
            username = upc.getUserName();
            password = upc.getPassword();
        }

        // If opening fails at once, no listener state follows, so the failure dialog has to be
        // shown here.
        boolean success = xhr.openRequest("GET", url, username, password);
        if (!success) {
        	Logger.error(TAG, "Error opening connection for config file.");
            showConfigFailedDialog();
        }
    }


    /**
     * Check whether the given host name is the host of the given URL.
     */
    private static boolean hostMatches(String url, String host) {
        if (url == null || host == null) {
            return false;
        }
        // Only the host is compared. Scheme, port and path of the URL play no part.
        String urlHost = Uri.parse(url).getHost();
        return urlHost != null && urlHost.equalsIgnoreCase(host);
    }

    /**
     * Concatenate a Javascript statement to declare and initialize a variable.
     *
     * @param name
     * @param value
     * @return
     */
    private String buildJsKeyValVar(final String name, final String value) {
    	Logger.verbose(TAG, "getJSKeyValVar, key=" + name + ", val=" + value);
        // A null name returns null. StringBuilder.append then writes the text "null" into the
        // script.
        if (name == null) {
        	return null;
        }
        // For name "x" and value "'y'" the result is "var x = 'y';\n". The value is inserted as
        // is, so callers quote and escape strings themselves.
        return "var " + name + " = " + value + ";\n";
    }


    public boolean handleCustomUri(final String URL_ID) {
        boolean success = false;

        if (URL_ID != null) {
            // URLs with this prefix are passed whole to the activity as an ACTION_VIEW intent.
            if(URL_ID.startsWith("beam.example://")){
                //open in Browser

                openInBrowser(URL_ID);
                success = true;

            } else if (CustomUriHandler.checkForConfig(URL_ID)) {
                // Config URIs are downloaded without credentials at first. A 401 then leads to the
                // password path.
                loadConfig(URL_ID, null);
                success = true;

            } else {
                success = false;
            }
        }

        return success;
    }

    public boolean handleMarketUrl(String url) {
        boolean success = false;

        // The market URL is handed to the system as an ACTION_VIEW intent. The view does not load
        // it.
        if (url != null && url.startsWith("market://")) {
            openMarketUrl(url);
            success = true;

        }
        return success;
    }


    @Override
    public void destroy() {
        // With a fullscreen custom view, its video views are stopped. Otherwise the page load is
        // stopped. The broadcast receiver is unregistered before the WebView itself is destroyed.
        if(customView != null) {
            stopVideoViews(customView);
        } else {
            stopLoading();
        }
        // This has to happen before super.destroy so that no playback broadcast calls loadUrl on a
        // destroyed view.
        unregisterStateReceiver();
    	super.destroy();
    }

    /**
     * Walks the view tree depth-first and calls stopPlayback on every VideoView it finds.
     */
    private void stopVideoViews(View v) {
    	if(v != null) {
    		// A VideoView is a leaf here: its children are not visited.
    		if(v instanceof VideoView) {
    			((VideoView)v).stopPlayback();
    		} else if(v instanceof ViewGroup) {
    			ViewGroup vg = (ViewGroup)v;
    			for(int i=0 ; i < vg.getChildCount(); ++i) {
    				stopVideoViews(vg.getChildAt(i));
    			}
    		}
    	}
    }


    /**
     * Destruction is deferred. The flag makes the blank page's onPageFinished post destroy()
     * instead of setting up a new page.
     */
    public void scheduleDestroy() {
        destroyOnLoad = true;
        loadBlankPage();
    }

    @Override
    public void addView(View v, int i) {
        // The class is matched by its exact name. It is known to be a SurfaceView, so its surface
        // is told not to draw above the window.
        if (v.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
            SurfaceView sv = (SurfaceView) v;
            sv.setZOrderOnTop(false);
        }
        super.addView(v, i);
    }

    public void setLandingPageInvalid(){
        Logger.verbose(TAG, "setLandingPageInvalid();");
        // Runs only once the page's scripts have loaded, because the function it calls is defined
        // by those scripts.
        if(currentPage != null && currentPage.isLoaded()) {
            execJs("pvbb_setLandingPageMetaTagInvalid();");
        }
    }

    /**
     * State of one page load. It uses the default identity hashCode, so two loads of the same URL
     * have different ids, and that is what lets callbacks from an old load be rejected.
     */
    private class PageState {
        String pageUrl;
        String pageArgs;
        String primaryPlaybackUrl;
        boolean loaded = false;
        boolean networkUnavailable = false;
        JSONArray scriptList;
        HashSet<String> loadedScripts;
        boolean webDownloadDisabled = false;
        XmlHttpRequest ajaxRequest = null;
        String touchHandlerName;
        String decoratorFuncName;
        int decoratorDelay;
        String metadataFuncName;
        boolean usePageTitle;
        String lastScript;

        PageState(String url) {
            pageUrl = url;
        }

        String getUrl() {
            return pageUrl;
        }

        /**
         * Removes everything from "_cksum_" on and adds ".js", so "player_cksum_9f.js" becomes
         * "player.js". A name without the marker is returned unchanged.
         */
        String stripChecksum(String filename) {
            int i = filename.indexOf("_cksum_");
            if (i != -1) {
                return filename.substring(0, i) + ".js";
            } else {
                return filename;
            }
        }

        /**
         * Starts a fresh loaded set. The last entry, without its checksum, decides when page
         * arguments are parsed.
         */
        void setScripts(JSONArray list) throws JSONException {
            scriptList = list;
            loadedScripts = new HashSet<String>();
            // An empty list makes this getString(-1), which throws the JSONException that the
            // caller catches.
            lastScript = stripChecksum(list.getString(list.length() - 1));
        }

        /**
         * A null name leaves the earlier list, set and last script as they were.
         */
        void setScript(String script) {
            if (script != null){
                ArrayList<String> allScripts = new ArrayList<String>();
                allScripts.add(script);
                scriptList = new JSONArray(allScripts);
                loadedScripts = new HashSet<String>();
                lastScript = script;
            }
        }

        /**
         * Duplicate reports do not grow the HashSet, so loaded only turns true once as many
         * distinct names have arrived as the list holds.
         */
        boolean recordScriptLoaded(String filename, String tArgs) {
            loadedScripts.add(filename);
            if (filename.equals(lastScript)) {
                // Got the last script; take this opportunity to parse the page args
                pageArgs = tArgs;
                parsePageArgs();
            }
            // The count is compared against the list length. A loaded name that is missing from
            // the list still counts.
            if (loadedScripts.size() == scriptList.length()) {
                loaded = true;
                return true;
            }
            return false;
        }

        /**
         * Every key is optional. A bad value throws, and parsing stops at that key, but fields
         * already set from earlier keys are kept.
         */
        private void parsePageArgs() {
            try {
                JSONObject obj = new JSONObject(pageArgs);
                if(obj.has("primaryPlaybackURL")) {
                    primaryPlaybackUrl = obj.getString("primaryPlaybackURL");
                    Logger.verbose(TAG, "parsePageArgs, primaryPlaybackURL = " + primaryPlaybackUrl);
                }
                if(obj.has("touchHandlerFuncName")) {
                    touchHandlerName = obj.getString("touchHandlerFuncName");
                    Logger.verbose(TAG, "parsePageArgs, touchHandlerFuncName = " + touchHandlerName);
                }
                if(obj.has("decoratorFuncName")) {
                    decoratorFuncName = obj.getString("decoratorFuncName");
                    // decoratorDelay is required whenever decoratorFuncName is present. If it is
                    // missing, parsing stops here with an error.
                    decoratorDelay = obj.getInt("decoratorDelay");
                    Logger.verbose(TAG, "parsePageArgs, decoratorFuncName = " + decoratorFuncName +
                            ", decoratorDelay = " + decoratorDelay);
                }
                if(obj.has("getMetadataFuncName")) {
                    metadataFuncName = obj.getString("getMetadataFuncName");
                    Logger.verbose(TAG, "parsePageArgs, getMetadataFuncName = " + metadataFuncName);
                }
                if(obj.has("usePageTitleForIntercepts")) {
                    usePageTitle = obj.getBoolean("usePageTitleForIntercepts");
                    Logger.verbose(TAG, "parsePageArgs, usePageTitleForIntercepts = " + usePageTitle);
                }
                if (obj.has("webDownloadDisabled")) {
                    webDownloadDisabled = obj.getBoolean("webDownloadDisabled");
                    Logger.verbose(TAG, "parsePageArgs, downloadDisabled = " + webDownloadDisabled);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "Error processing page-specific JSON directives: " + e);
            }
        }

        public void markLoaded() {
            loaded = true;
        }

        boolean isLoaded() {
            return loaded;
        }

        public void markNetworkUnavailable() {
            networkUnavailable = true;
        }

        boolean isNetworkUnavailable() {
            return networkUnavailable;
        }

        public void setAjaxRequest(XmlHttpRequest pAjaxRequest) {
        	Logger.verbose(TAG, "in setAJAXObject request = " + pAjaxRequest);
        	ajaxRequest = pAjaxRequest;
        }

        /**
         * Aborts and stops the tracked request, then forgets it. A second call does nothing.
         */
        public void releaseAjaxRequest() {
        	if (ajaxRequest != null) {
	        	ajaxRequest.abort();
	        	ajaxRequest.stop();
	        	ajaxRequest = null;
        	}
        }

    }

    class TwonkyBeamJSInterface extends BaseJSInterface {

        /**
         * The configured extractor and report credentials are read once, when the bridge is
         * created in setUpWebView.
         */
        private final String extractUrl = TwonkyBeamApplication.getAppConfig().getValue("js_extract_url");
        private final String extractUser = TwonkyBeamApplication.getAppConfig().getValue("js_extract_user");
        private final String extractPwd = TwonkyBeamApplication.getAppConfig().getValue("js_extract_pwd");
        private final String extractRealm = TwonkyBeamApplication.getAppConfig().getValue("js_extract_realm");

        private final String reportUsageUrl = TwonkyBeamApplication.getAppConfig().getValue("report_usage_url");
        private final String reportUsageUser = TwonkyBeamApplication.getAppConfig().getValue("report_usage_user");
        private final String reportUsagePwd = TwonkyBeamApplication.getAppConfig().getValue("report_usage_pwd");

        TwonkyBeamJSInterface(String callingClass) {
            super(callingClass, BeamWebView.this);
        }

        @JavascriptInterface
        public void redecorate(int jsCallID) {
        	// Only logs the call id.
        	Logger.verbose(tag, "redecorate: " + jsCallID);
        }

        @JavascriptInterface
        public void scriptLoaded(int pageHash, String filename, String pageArgs) {
            Logger.verbose(tag, "scriptLoaded: " + filename + " for page load ID " + pageHash);
            onScriptLoaded(pageHash, filename, pageArgs);
        }

        @JavascriptInterface
        public void scriptLoadError(int pageHash, String filename) {
            Logger.error(tag, "scriptLoadError: " + filename + " for page load ID " + pageHash);
            onScriptLoadError(pageHash, filename);
        }

        @JavascriptInterface
        public String getUserAgent() {
            String userAgent = getSettings().getUserAgentString();
        	Logger.verbose(tag, "getUserAgent: " + userAgent);
        	return userAgent;
        }


        @JavascriptInterface
        public String getCurrentURL() {
        	// Returns whatever activity.stopPlayback() returns, and that call is also made every
        	// time this is called.
        	String retval = activity.stopPlayback();
        	Logger.verbose(tag, "getCurrentURL: " + retval);
        	return retval;
        }

        @JavascriptInterface
        public String getRendererInfo() {
            // The five renderer fields come from the application's display strings. If the JSON
            // cannot be built, null is returned to the script.
            JSONObject obj = new JSONObject();
            try {
            	obj.put("name", TwonkyBeamApplication.getDisplayStrings().titleText);
            	obj.put("manufacturer", TwonkyBeamApplication.getDisplayStrings().subtitleText);
            	obj.put("model", TwonkyBeamApplication.getDisplayStrings().detailText);
            	obj.put("number", TwonkyBeamApplication.getDisplayStrings().footerText);
            	obj.put("description", TwonkyBeamApplication.getDisplayStrings().captionText);
			} catch (JSONException e) {
				// On failure the script gets null instead of a partial object.
				return null;
			}

            Logger.verbose(tag, "getRendererInfo: " + obj);
        	return obj.toString();
        }

        @JavascriptInterface
        public void displayProgressIndicator() {
            activity.showProgressSpinner();
        }

        @JavascriptInterface
        public void removeProgressIndicator() {
        	activity.hideProgressSpinner();
        }

        @JavascriptInterface
        public Object getXMLHttpRequest() {
            WebSettings settings = getSettings();
            XmlHttpRequest xhr = new XmlHttpRequest();
            xhr.open(settings.getUserAgentString(), BeamWebView.this);
            // Between onPageStarted and onPageFinished there is no page, and the request is
            // returned without being tracked.
            if (currentPage != null) {
                currentPage.setAjaxRequest(xhr);
            }
            Logger.verbose(tag, "getXMLHttpRequest: " + xhr);
            return xhr;
        }

        @JavascriptInterface
        public boolean setXMLHttpRequestCallback(Object xmlhttp, String callbackID) {
            if (xmlhttp != null) {
                Logger.verbose(tag, "setXMLHttpRequestCallback: " + xmlhttp + " " + callbackID);
                XmlHttpRequest xhr = (XmlHttpRequest) xmlhttp;
                xhr.setJsCallback(callbackID);
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean XMLHttpRequestOpen(Object xmlhttp, String method, String url) {
            // Returns false on any null argument. Only URLs ending in the report-usage path are
            // opened, and every other URL returns false without opening.
            if (xmlhttp != null && method != null && url != null) {
                Logger.verbose(tag, "XMLHttpRequestOpen: " + xmlhttp + " " + method + " " + url);
                // The path test only looks at the URL's end. The host decides separately whether
                // credentials are added.
                if ((url.endsWith("/rest/usage/reportUsage"))) {
                    // The stored credentials go only to the configured report host.
                    boolean reportHost = hostMatches(reportUsageUrl, Uri.parse(url).getHost());
                    ((XmlHttpRequest)xmlhttp).openRequest(method, url, reportHost ? reportUsageUser : null,
                            reportHost ? reportUsagePwd : null);
                } else {
                    return false;
                }
                // true is returned regardless of what openRequest reports.
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean setXMLHttpRequestHeader(Object xmlhttp, String name, String value) {
            if (xmlhttp != null && name != null && value != null) {
                Logger.verbose(tag, "setXMLHttpRequestHeader: " + xmlhttp + " " + name + " " + value);
                XmlHttpRequest xhr = (XmlHttpRequest) xmlhttp;
                xhr.setHeader(name, value);
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean XMLHttpRequestSend(Object xmlhttp, String data) {
            if (xmlhttp != null) {
                Logger.verbose(tag, "XMLHttpRequestSend: " + xmlhttp + " " + data);
                XmlHttpRequest xhr = (XmlHttpRequest) xmlhttp;
                xhr.send(data);
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean XMLHttpRequestAbort(Object xmlhttp) {
            if (xmlhttp != null) {
                Logger.verbose(tag, "abortXMLHttpRequest: " + xmlhttp);
                XmlHttpRequest xhr = (XmlHttpRequest) xmlhttp;
                xhr.abort();
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean releaseXMLHttpRequest(Object xmlhttp) {
            if (xmlhttp != null) {
                Logger.verbose(tag, "releaseXMLHttpRequest: " + xmlhttp);
                XmlHttpRequest xhr = (XmlHttpRequest) xmlhttp;
                xhr.stop();
                // The page's tracked request is cleared even if it is a different request from the
                // one released here.
                if (currentPage != null) {
                    currentPage.setAjaxRequest((XmlHttpRequest) null);
                }
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public void setLandingPage(final String landingPage) {
            // Only "true", in any case, sets the flag. Every other value clears it.
            setIsLandingPage(landingPage.equalsIgnoreCase("true"));
        }

        @JavascriptInterface
        public void parserListener(String URL_ID, final String items) {
            // The URL argument is not used. Only the item JSON decides the beam-tag state.
            Logger.verbose(tag, "parserListener(): " + items);
            // Posted to handler2 so that beamTagData and the fragment are updated on the thread
            // that ran setUpWebView, not on the bridge thread.
            handler2.post(new Runnable() {
                public void run() {
                    int count = countExtractedItems(items);
                    // No items clears the stored data and disables the control. Otherwise the raw
                    // JSON is kept for findBeamTag and the control is enabled.
                    if (count == 0) {
                        beamTagData = "";
                        if (webViewFragment != null) webViewFragment.setBeamTagEnabled(false);
                    } else {
                        beamTagData = items;
                        if (webViewFragment != null) webViewFragment.setBeamTagEnabled(true);
                    }


                }

            });
        }
    }

    /**
     * Send the selected Media Item  to the renderer.
     * @param MatchingBeamTagObject - Selected  item
     */
    private void sendBeamItem(final BeamTagActivity.BeamTagObject MatchingBeamTagObject) {
    	// Converts one matched tag into a BeamInfo and starts the player with a list that holds
    	// only that item, starting at index 0.
    	Logger.verbose(TAG, "beamItem, item=" + MatchingBeamTagObject);
        if(MatchingBeamTagObject != null){

                if(MatchingBeamTagObject!= null) {
                    // A tag that the factory cannot convert is logged and nothing is played.
                    BeamInfo selBeamInfo = BeamInfoFactory.createBeamInfoFromTag(MatchingBeamTagObject);
                    if(selBeamInfo!= null) {
                        ArrayList<BeamInfo> itemList = new ArrayList<BeamInfo>(1);
                        itemList.add(selBeamInfo);
                        // The player is launched from the application's current activity, which
                        // may differ from this view's activity.
                        activity.getPlayer().launchPlayerWithBeamInfo(TwonkyBeamApplication.getCurrentActivity(), itemList, 0, null, null);
                    } else {
                        Logger.warn(TAG, "beamItem, itemList is empty!");
                    }
                }
        }
    }

    public void checkLandingPage(){
        Logger.verbose(TAG, "checkLandingPage();");
        // Asks the page scripts to report the landing-page flag, which they set through
        // setLandingPage. It runs only after the page has finished loading its scripts.
        if(currentPage != null && currentPage.isLoaded()) {
            execJs("pvbb_isLandingPageLoaded();");
        }
    }

      void openInBrowser(String mURL){
        // The URL goes to the activity's sendIntent as ACTION_VIEW with an empty third argument.
        activity.sendIntent(mURL, Intent.ACTION_VIEW, "");
    }


    private void handleIntentUrl(String URL_ID) {
        try {

            // A URI that cannot be parsed is logged. handleIntentScheme still reports the URL as
            // handled.
            IntentExtras.launchUri(activity.getApplicationContext(), URL_ID);
        } catch (URISyntaxException e) {
            Logger.warn(TAG, "handleIntentUrl() URISyntaxException");
        }
    }

    private void openMarketUrl(String mURL) {

        // The market URL is started as an ACTION_VIEW intent from the hosting activity.
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.setData(Uri.parse(mURL));
        activity.startActivity(mIntent);
    }

    /**
     * Listens on the local broadcast manager for the player's state action and forwards the extras
     * to the page.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            if (broadcastIntent != null) {
                Logger.verbose(TAG, "onReceive, intent action=" + broadcastIntent.getAction());

                // The action is compared exactly against the string used in registerStateReceiver.
                if(broadcastIntent.getAction().equals("Twonky Beam State Action")) {
                    reportPlaybackState(broadcastIntent.getExtras());
                }
            }
        }
    };

    /**
     * Both methods use the application context's LocalBroadcastManager, so registration and
     * unregistration refer to the same instance.
     */
    protected void unregisterStateReceiver() {
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(stateReceiver);
    }
    /**
     * Only this one action is accepted, and only broadcasts sent through LocalBroadcastManager in
     * this process arrive.
     */
    protected void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("Twonky Beam State Action");
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(stateReceiver, filter);
    }

    /**
     * The last reported state and content id, kept to suppress repeats. They start as "" and 0, so
     * the first report for any real content id is always sent.
     */
    private String lastPlayerContentId = "";
    private int lastPlayerState;

    /**
     * Reads elapsed, status, title and contentId from the broadcast, and sends the page a JSON
     * state change unless it repeats the last report.
     */
    private void reportPlaybackState(final Bundle updateInfo) {
        if (updateInfo != null) {
            int elapsed = updateInfo.getInt("elapsed");
            String stateP = updateInfo.getString("status");
            Logger.debug(TAG, "updatePlayerUi() status " + stateP);
            String title = updateInfo.getString("title");
            String contentId = updateInfo.getString("contentId");
            // Updates without a content id are dropped before any state is compared or stored.
            if (TextUtils.isEmpty(contentId)) {
                Logger.debug(TAG, "reportPlaybackStateToPage content id is empty");
                return;
            }

            // "playing" maps to 1. "stopped", "paused" and any other status map to 0.
            int state = 0;
            if (stateP.contentEquals("stopped") || stateP.contentEquals("paused")) {
                state = 0;
            } else if (stateP.contentEquals("playing")) {
                state = 1;
            }

            JSONObject jsobj = new JSONObject();
            try {
                jsobj.put("title", title);
                Logger.debug(TAG, "reportPlaybackStateToPage(): title is " + title);
                jsobj.put("contentId", contentId);
                Logger.debug(TAG, "reportPlaybackStateToPage(): contentId is " + contentId);
                // Title and contentId are already in the object when this check runs, but a repeat
                // returns before anything is sent or stored.
                if (lastPlayerState == state && lastPlayerContentId.contentEquals(contentId)) {
                    //do not report repeatedly
                    return;
                }
                jsobj.put("playerState", state);
                Logger.debug(TAG, "reportPlaybackStateToPage(): playerState is " + state);
                // Only state 0 carries a position. Example: pausing content "X" at elapsed 42
                // sends {"title":…,"contentId":"X","playerState":0,"position":42}.
                if (state == 0) {
                    jsobj.put("position", elapsed);
                    Logger.debug(TAG, "reportPlaybackStateToPage(): elapsed is " + elapsed);
                }
                // The last values are stored only after a report was built, so a suppressed repeat
                // never changes them.
                lastPlayerState = state;
                lastPlayerContentId = contentId;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JSON is escaped for a single-quoted JavaScript literal and handed to the page's
            // playerStateChanged on the UI thread.
            final String jsonText = escapeJs(jsobj.toString());
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Runs as a javascript: URL in the current page, so the page must define
                    // playerStateChanged for the report to have any effect.
                    loadUrl("javascript:playerStateChanged('" + jsonText + "')");
                }
            });
        }
    }

}
