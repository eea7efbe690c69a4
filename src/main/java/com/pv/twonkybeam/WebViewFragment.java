/*
 * Runs the browser screen: the active BeamWebView plus an address bar, a channel grid, and back,
 * forward, reload, bookmark, beam tag and pages buttons. Each fragment instance creates one
 * WebViewManager in onActivityCreated, registers it in a static map under its own key, and removes
 * it in onDestroyView; almost every action looks the manager up through that key to open, navigate
 * or update tabs. The manager reports tab switches through onActiveWebViewChanged, which swaps
 * mWebView and refreshes the toolbar from the new tab. The toolbar exists as a portrait set and a
 * landscape set of views, and updateLayoutForOrientation rebinds the fields and listeners to
 * whichever set matches the orientation. A non-negative mChannelIndex puts the bar into channel
 * mode, which hides the address bar and shows the channel title and icon instead.
 */
package com.pv.twonkybeam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.channel.ChannelAdapter;
import com.pv.twonkybeam.channel.ChannelManager;
import com.pv.twonkybeam.bookmarks.BookmarksDialogFragment;
import com.pv.twonkybeam.common.Strings;
import com.pv.twonkybeam.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class WebViewFragment extends MainFragment implements BookmarksDialogFragment.BookmarkActionListener  {
    
    private static final String TAG = WebViewFragment.class.getSimpleName();
    /**
     * A fully transparent paint drawable is the bottom layer of the LayerDrawable built in
     * setPageIcon, so the favicon layer can be inset by one pixel on a clear backdrop. It is
     * static, so every instance shares it.
     */
    public static final Drawable TRANSPARENT_ICON = new PaintDrawable(0x00000000);
    public static final String FRAGMENT_ID_KEY = WebViewFragment.class.getName()+"WEBVIEW_FRAGMENT_ID";
    
    /**
     * This is the web view of the active tab. loadInCurrentWebView, loadInNewWebView and
     * onActiveWebViewChanged replace it, and several handlers call it directly, so they assume it
     * is set.
     */
    private BeamWebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mChannelTitle;
    private ImageView mChannelIcon;
    private ImageView mSearchIcon;
    private EditText mGoToText;
    private ImageButton mBackOptionBtn;
    private ImageButton mForwardOptionBtn;
    private ImageButton mReloadButton;
    private ImageButton mClearButton;
    /**
     * This bar is hidden or shown as a whole by toggleOverlay.
     */
    View mTopBar;
    private View mChannelSelectionBar;
    private View mAddressBar;
    private ImageButton mBookmarksOptionBtn;
    private ImageButton mBeamTagOptionBtn;
    private ImageButton mPagesOptionBtn;
    /**
     * Holds the last URL pushed into the address bar. It is restored when the user submits empty
     * input, compared against typed text to decide the clear button, reloaded by a tap on the
     * field's right edge, and sent as the base URL to the beam tag screen.
     */
    private String mCurrentUrl;
    /**
     * A value of -1 means address mode. A value of 0 or more is a position in the ChannelManager
     * channel list and selects channel mode in updateChannelMode.
     */
    private int mChannelIndex = -1;
    private String mCookieValue;
    private ChannelAdapter mChannelAdapter;
    private GridView mChannelGrid;
    private View mBeamTagPaneContainer;
    private View mBeamTagPaneContainerLs;
    private Drawable mDefaultFavicon;
    private Drawable mDefaultSearchIcon;
    private Animation mSlideDownAnimation;
    private Animation mSlideUpAnimation;
    /**
     * Set when a channel is picked from the grid. The next call to clearHistoryIfNeeded clears the
     * web view history once and resets it.
     */
    private boolean mClearHistoryPending;
    private String mHomeUrl;
    /**
     * Maps each fragment's manager key to its WebViewManager. Because the map is static and
     * outlives any one fragment, each fragment must remove its entry in onDestroyView, or the
     * manager stays reachable from here.
     */
    private static SparseArray<WebViewManager> sWebViewManagers = new SparseArray<WebViewManager>(); 
    /**
     * Holds URLs read from the saved Bundle until each one is opened as a new tab. The list is
     * cleared at the end of onActivityCreated.
     */
    private final ArrayList<String> mSavedInstanceStateURLs = new ArrayList<String>();
    
    /**
     * Returns null when the key is null or no manager is registered for it, because
     * SparseArray.get yields null for an absent key. The null-key check comes first because get
     * takes an int, and unboxing a null Integer would throw NullPointerException.
     */
    public static WebViewManager getWebViewManager(Integer id) {
        if (sWebViewManagers == null) {
            Logger.error(TAG, "sWebViewManagers is null, return null.");
            return null;
        } else if (id == null) {
            Logger.warn(TAG, "id is null, return null.");
            return null;
        } else {
            return sWebViewManagers.get(id);
        }
    }
    
    /**
     * Null keys and null managers are ignored with a log entry. put replaces any manager already
     * stored under the same key, and any exception caught below is only logged, so the caller
     * never learns that storing failed.
     */
    public static void setWebViewManager(Integer id, WebViewManager mgr) {
        if (sWebViewManagers == null) {
            Logger.error(TAG, "sWebViewManagers is null, return .");
            return;
        } else if (id == null) {
            Logger.warn(TAG, "id is null, return.");
            return;
        } else if (mgr == null) {
            Logger.warn(TAG, "mrg is null, return.");
            return;
        } else {
            try {
                sWebViewManagers.put(id, mgr);
            } catch (UnsupportedOperationException e) {
                Logger.error(TAG, "UnsupportedOperationException while adding webview: " + e); 
            } catch (ClassCastException e) {
                Logger.error(TAG, "ClassCastException while adding webview: " + e);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "IllegalArgumentException while adding webview: " + e);
            } catch (NullPointerException e) {
                Logger.error(TAG, "NullPointerException while adding webview: " + e);
            }
        }
    }
    
    /**
     * Removing a key that is not present does nothing.
     */
    public static void removeWebViewManager(Integer id) {
        if (sWebViewManagers == null) {
            Logger.error(TAG, "sWebViewManagers is null, return .");
            return;
        } else if (id == null) {
            Logger.warn(TAG, "id is null, return.");
            return;
        } else {
            try {
                sWebViewManagers.remove(id);
            } catch (UnsupportedOperationException e) {
                Logger.error(TAG, "UnsupportedOperationException while deleting webview: " + e);
            }
            
        }
    }
    
    
    /**
     * Sets the selected channel index and stores it on the current tab.
     */
    public void setChannelIndex(int channelIndex){
        mChannelIndex = channelIndex;

        // The tab stores the channel index in its progress field. onActiveWebViewChanged reads it
        // back with getProgress, so each tab keeps its own channel mode.
        WebViewManager mgr = getWebViewManager(getManagerKey());
        if (mgr != null) {
            mgr.getCurrentTab().setProgress(channelIndex);
        }
    }
    /*load the url into current webview.*/
    public boolean loadInCurrentWebView(String uri){
        Logger.verbose(TAG, "loadInCurrentWebView() " + uri);
        boolean result = false;
        
        WebViewManager mgr = getWebViewManager(getManagerKey());
        if (mgr != null) {
            // Media on the outgoing view is stopped first, because navigate may hand back a
            // different view, which then becomes mWebView.
            mWebView.stopMedia();
            // The result is false when there is no manager or navigate returns null. In the null
            // case mWebView becomes null as well.
            mWebView = mgr.navigate(uri);
            if (mWebView != null) {
                updateGoToText(mWebView.getUrl());
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
    
    public boolean loadInNewWebView( String uri) {
        WebViewManager mgr = getWebViewManager(getManagerKey());
        // mWebView is cleared before the lookup, so with no manager, or a null tab from newTab,
        // the method returns false and leaves mWebView null.
        mWebView = null;
        if (mgr != null) {
            mWebView = mgr.newTab(uri);
        }
        if (mWebView == null) {
            return false;
        } else {
            mWebView.stopMedia();
            // A fresh tab gets the top bar and tab bar visibility that matches whether the
            // activity's menu is currently hidden.
            toggleOverlay(((BrowserActivity)getActivity()).isMenuHidden());
            updateGoToText(mWebView.getUrl());
            return true;
       }
    }

    
    
    public void loadUrl(String url) {
        // Picks where the URL loads. An empty current page or the same URL loads in the current
        // view; any other URL opens a new tab. For example, with "a.com" showing, loadUrl("b.com")
        // opens a tab, while loadUrl("a.com") reloads it in place.
        if (TextUtils.isEmpty(mWebView.getUrl())) {
            loadInCurrentWebView(url);
        } else {
            if (url.equals(mWebView.getUrl())) {
                loadInCurrentWebView(url);
            } else {
                loadInNewWebView(url);
            }
        }
        
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.verbose(TAG,"onActivityCreated");                   
        super.onActivityCreated(savedInstanceState);

        // initViews must run first, because it finds the pane containers and the channel grid that
        // updateLayoutForOrientation and updateChannelMode use.
        initViews();
        updateLayoutForOrientation(getActivity().getResources().getConfiguration().orientation);
        mGoToText.setText(mCurrentUrl);
        // All manager and cookie setup depends on the layout having home_webview. Without it, no
        // manager is registered and mWebView stays unset.
        BeamWebView webview = (BeamWebView) getView().findViewById(R.id.home_webview);
        if (webview != null) { 
            mWebView = webview;
            // The value from getUserAgent is passed as the home URL to both setUpWebView and
            // attachFirstView.
            mHomeUrl = TwonkyBeamApplication.getUserAgent();
            webview.setUpWebView(getActivity(), mHomeUrl);
            webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);  
            

            TabsView tabContainer;
            
            // A tabbed manager is used only when the combined-intent-filter flag is set and the
            // layout includes tab_bar. Otherwise a pager adapter manages the pages.
            if (BrowserActivity.getCombinedIntentFilter()) {
                tabContainer = (TabsView) getView().findViewById(R.id.tab_bar);
                if (tabContainer == null) {
                    Logger.error(TAG, "Tablet layout is expected to include a TabsView but does not");
                }
            } else {
                tabContainer = null;
            }
            WebViewManager mgr;
            if (tabContainer != null) {
                mgr = new TabbedWebViewManager(this,tabContainer);
            } else {
                mgr = new TabPagerAdapter(this);
            }
            // The manager is registered before attachFirstView, so any lookup through
            // getManagerKey made during attachment already finds it.
            setWebViewManager(getManagerKey(), mgr);
            mgr.attachFirstView(webview, mHomeUrl);

            // CookieSyncManager must be created before CookieManager is used on older platforms.
            // The cookie carries this installation's id.
            CookieSyncManager.createInstance(getActivity().getApplication());
            CookieManager cookieManager = CookieManager.getInstance();
            mCookieValue = "appid=" + TwonkyBeamApplication.getApplicationHelper().getInstallationId() + "; Domain=.media.example";
            cookieManager.setCookie("media.example", mCookieValue);   
        }

        // Restore the URLs saved in onSaveInstanceState().
        if (savedInstanceState != null) {
            // This key must match the one written in onSaveInstanceState.
            ArrayList<String> urlList = savedInstanceState.getStringArrayList("com.pv.twonkybeam.url");
            Logger.verbose(TAG, "saved urlList size = " + (urlList != null ? urlList.size() : 0));
            if (urlList != null && ! urlList.isEmpty()) {
                for (int i=0; i < urlList.size(); i++) {
                    String url = urlList.get(i);
                    Logger.verbose(TAG, "saved url = " + url);
                    mSavedInstanceStateURLs.add(url);
                }
            }
        }
        // Restored URLs are opened only after the first view is attached. Each one becomes its own
        // new tab, and the buffer is then emptied so no URL reopens twice.
        if (!mSavedInstanceStateURLs.isEmpty()) {
            Logger.verbose(TAG, "mSavedInstanceStateURLs size = " + mSavedInstanceStateURLs.size());
            for (int i=0; i < mSavedInstanceStateURLs.size(); i++) {
                loadInNewWebView( mSavedInstanceStateURLs.get(i));
            }
            mSavedInstanceStateURLs.clear();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.verbose(TAG, "onAttach()");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreateView");
        // The view is inflated without attaching it, because the fragment manager adds it to the
        // container.
        View view = inflater.inflate(R.layout.web_content_view_pages, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        Logger.verbose(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.verbose(TAG, "onDestroyView()");
        // Both registrations are undone while getActivity is still available. After this, static
        // lookups with this fragment's key return null.
        removeWebViewManager(getManagerKey());
        ChannelManager.getInstance(getActivity().getApplicationContext()).removeListener(mChannelAdapter);
       super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.verbose(TAG, "onDetach()");
        super.onDetach();
    }
    
    public void onPageProgressChanged(WebView view, int progress) {
        Logger.verbose(TAG, "onPageLoadProgressChanged = " + progress);
        // Progress from background tabs is ignored. For the active view, 100 hides the bar, 0 to
        // 99 shows it again if it was gone (for example 40 after a finished load), and a negative
        // value only updates the bar's progress.
        if (view.equals(mWebView)) {
            mProgressBar.setProgress(progress);
            if (progress == 100) {
                mProgressBar.setVisibility(View.GONE);
            } else if (progress >= 0) {
                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        Logger.verbose(TAG, "onPause()");
        super.onPause();
        // WebView.onPause and onResume exist only from API 11, hence the SDK check.
        if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        Logger.verbose(TAG, "onResume(): id: "+getId()+", hash: "+hashCode());
        super.onResume();
        if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
        BrowserActivity activity = (BrowserActivity) getActivity();
        if (activity != null) {
            // A URL left by the activity is loaded with its channel index, and then both fields
            // are reset to null and -1 so a later resume does not load it again.
            if (! TextUtils.isEmpty(activity.pendingUrl)) {
                loadUrl(activity.pendingUrl);
                setChannelIndex(activity.channelIndex);
                updateChannelMode();
                activity.pendingUrl = null;
                activity.channelIndex = -1;
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.verbose(TAG, "onSaveInstanceState()");
        WebViewManager mgr = getWebViewManager(getManagerKey());
        if (mgr != null) {
            // The list comes from the manager. When it is null or empty, nothing is stored and the
            // restore path in onActivityCreated finds no key.
            ArrayList<String> urlList = mgr.getOtherTabUrls();
            if (urlList != null && ! urlList.isEmpty()) {
                Logger.verbose(TAG, "saving urlList size = " + urlList.size());
                outState.putStringArrayList("com.pv.twonkybeam.url", urlList);
            }
        } 
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Logger.verbose(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.verbose(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Logger.verbose(TAG, "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActiveWebViewChanged(WebViewTab newtab) {
        Logger.info(TAG, "onWebViewChanged");
        // Tab changes are ignored when the fragment is detached or the activity reports it is
        // cancelled.
        if (getActivity() == null || ((BrowserActivity)getActivity()).onCancelled() ) {
            return;
        }
        
        
        // The outgoing view is paused and the incoming one resumed. Reselecting the same view leaves it running.
        if (mWebView != null && !mWebView.equals(newtab.webView)) {
            // Only API 11 and later can pause or resume a WebView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.onPause();
                if (newtab.webView != null) {
                    newtab.webView.onResume();
                }
            }
        }
        
        mWebView = newtab.webView;
        
        // Once the view is swapped, the toolbar is rebuilt from the new tab: history buttons, a
        // zero progress bar, its URL, the channel index stored in its progress field, and its
        // favicon or the default one.
        updateHistoryIcons();
        mProgressBar.setProgress(0);
        updateGoToText(newtab.getUrl());
        setChannelIndex(newtab.getProgress());
        updateChannelMode();
        mSearchIcon.setVisibility(View.VISIBLE);
        mSearchIcon.setImageDrawable(newtab.getFavicon() != null ? newtab.getFavicon() : mDefaultFavicon);
        mReloadButton.setVisibility(View.VISIBLE);
        
        // Decides where focus goes. The web view takes focus and the keyboard hides when there is
        // no manager, the view is the main view, or the address text is non-empty. Only a non-main
        // tab with an empty URL, such as a new blank tab, focuses the address bar and shows the
        // keyboard. The text is read after updateGoToText has put the tab's URL into the field.
        String entered = mGoToText.getText().toString().trim();
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        WebViewManager mrg = getWebViewManager(getManagerKey());
        if (mrg == null || mrg.isMainView(mWebView) || entered.length() != 0) {
            mgr.hideSoftInputFromWindow(mGoToText.getWindowToken(), 0);
            Logger.debug(TAG, "webview has focus");
            mWebView.requestFocus();
        } else {
            mGoToText.requestFocus();
            mgr.showSoftInput(mGoToText,  InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void reload() {
        mWebView.reload();
    }

    private void updateGoToText(String gotoUrl) {
        // Keeps mCurrentUrl and the field in step, then reapplies channel mode, because the bar
        // layout depends on mChannelIndex.
        mCurrentUrl = gotoUrl;
        mGoToText.setText(gotoUrl);
        updateChannelMode();
    }

    public void onGoToUrlSet(BeamWebView source, String gotoUrl) {
        Logger.info(TAG, "setGoToURL: " + gotoUrl);
        // Only the active view's URL reaches the address bar. The manager is told about every
        // source, so background tabs keep their URLs current.
        if (mWebView != null && mWebView.equals(source)) {
            updateGoToText(gotoUrl);
        }

        WebViewManager mrg = getWebViewManager(getManagerKey());
        if (mrg != null) {
            mrg.updateUrl(gotoUrl,source);
        }
    }

    /** Sets title bar component appearance. Shows hides appropriate buttons etc */
    public void updateChannelMode(){
        if(mChannelIndex >= 0){
            // In channel mode the address bar is hidden and the channel bar shown. The beam tag
            // pane is forced visible only while the grid is closed; while the grid is open, the
            // pane stays hidden, as the selection-bar click set it.
            mAddressBar.setVisibility(View.GONE);
            if (mChannelGrid.getVisibility() == View.GONE) {
                setBeamTagPaneVisible(true);
            }
            mChannelSelectionBar.setVisibility(View.VISIBLE);
            String channelTitle = "";
            try{
                if (mChannelIndex >= 0) {
                    if (mChannelTitle != null) {
                        // An index outside the channel list is caught below, which leaves the
                        // previous title and icon in place.
                        ChannelManager.ChannelDefinition item = ChannelManager.getInstance(getActivity().getApplicationContext()).getChannels().get(mChannelIndex);
                        channelTitle = item.name;
                        mChannelTitle.setText(channelTitle);
                    }
                    setChannelSelectorIcon(mChannelIndex);
                }
            } catch (IndexOutOfBoundsException e) {
                Logger.warn(TAG, "setChannelMode, invalid index=" +mChannelIndex +" for channel selectors");
            }
        } else {
            // In address mode the channel bar is hidden and the address bar and beam tag pane are
            // shown.
            mAddressBar.setVisibility(View.VISIBLE);
            setBeamTagPaneVisible(true);
            mChannelSelectionBar.setVisibility(View.GONE);
        }
    }
    
    public void setPageIcon(BeamWebView webview, Bitmap icon) {
        Logger.verbose(TAG, "setPageIcon()");
        if (!isAdded()) {
            return;
        } 
        // Converts 24 dp to pixels and rounds. At density 1.5, 24 * 1.5 + 0.5 = 36.5, which
        // truncates to 36.
        final float scalefactor = getActivity().getResources().getDisplayMetrics().density;
        int dw = (int)(24 * scalefactor + 0.5);
        BitmapDrawable drawable;
        
        if(icon == null){
            // With no page icon, the shared default favicon is used. The cast requires that
            // resource to be a bitmap drawable, and the setters below then change that shared
            // instance.
            drawable = (BitmapDrawable) mDefaultFavicon;
        } else {
            drawable = new BitmapDrawable(getResources(), 
                    Bitmap.createScaledBitmap(icon, dw, dw, true));
        }

        drawable.setDither(true);
        drawable.setAntiAlias(true);
        drawable.setFilterBitmap(true);

        // Layer 1, the favicon, is inset one pixel on every side over the transparent layer, and
        // the whole drawable is bounded to dw by dw.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ TRANSPARENT_ICON, drawable });
        layerDrawable.setLayerInset(1, 1, 1, 1, 1);
        layerDrawable.setBounds(new Rect(0,0,dw,dw));

        WebViewManager mrg = getWebViewManager(getManagerKey());
        if (mrg != null) {
            // The manager receives both the layered drawable and the raw bitmap, which may be
            // null.
            mrg.updateIcons(layerDrawable, icon, webview);
        }
        if (mSearchIcon != null) {
            mSearchIcon.setImageDrawable(drawable);
        }
        // In channel mode, a real page icon is saved as the channel's favicon and shown on the
        // selector. With no icon, the channel's stored favicon is shown, or the layered default if
        // the channel has none or the index is invalid.
        if (mChannelIndex>=0) {
            //Get only a icon if the url is a channel
            if(icon != null){
                ChannelManager.getInstance( getActivity().getApplicationContext()).setFavicon( layerDrawable, mChannelIndex);
                setChannelSelectorIcon(mChannelIndex);
            } else {
                ChannelManager.ChannelDefinition item = null;
                try{
                item =  ChannelManager.getInstance(getActivity().getApplicationContext()).getChannels().get(mChannelIndex);
                } catch (IndexOutOfBoundsException e) {
                    Logger.warn(TAG, "setPageIcon() IndexOutOfBoundsException: " + e);
                }
                Drawable channelFavicon = layerDrawable;
                if(item != null && item.favicon != null){
                    channelFavicon = item.favicon; 
                }
                
                if(mChannelIcon != null){
                    mChannelIcon.setImageDrawable( channelFavicon);
                }
                
            }                   
        }
    }
    
    /**
     * Leaves the channel icon unchanged when the index is negative or out of range, or the channel
     * has no favicon.
     */
    private void setChannelSelectorIcon(int index) {
        Logger.verbose(TAG, "setChannelSelectorIcon: " + index);
        if (index >= 0) {
            ChannelManager.ChannelDefinition item = null;
            Drawable favicon = null;
            try{
                item = ChannelManager.getInstance(getActivity().getApplicationContext()).getChannels().get(index);
            } catch (IndexOutOfBoundsException e) {
                Logger.warn(TAG, "setChannelSelectorIcon() IndexOutOfBoundsException: " + e);
            }
            if(item != null){
                favicon = item.favicon; 
            }
            if (favicon != null) {
                Logger.verbose(TAG, "Setting channel icon.");
                if(mChannelIcon != null) {
                    mChannelIcon.setImageDrawable(favicon);
                }
            }
        }                  
    }

    public void onUrlLoaded(BeamWebView webview, String url) {
        WebViewManager mgr = getWebViewManager(getManagerKey());
        if (mgr != null) {
            // The manager receives the loaded URL as the value for updateTitle.
            mgr.updateTitle(webview,url);
        }
    }

    
    /**
     * True while the reload button shows the stop image. onRetryClick reads it to choose between
     * stopping and reloading.
     */
    boolean mCancelPageLoad = false;
    
    /**
     * The flag decides whether the reload button stops the current load or reloads in
     * onRetryClick.
     */
    public void showCancelPageLoadButton(boolean showCancel) {
        if (showCancel) {
            mCancelPageLoad = true;
            mReloadButton.setImageResource(R.drawable.selector_btn_stop_loading);
        } else {
            mCancelPageLoad = false;
            mReloadButton.setImageResource(R.drawable.selector_btn_reload);
        }
        Logger.debug(TAG, "showCancelPageLoadButton mCancelPageLoad is " + mCancelPageLoad);
    }
    
    public void setBookmarkEnabled(boolean enabled) {
        mBookmarksOptionBtn.setEnabled(enabled);
    }
    
    public void updateHistoryIcons() {
        Logger.debug(TAG, "updateHistoryIcons");
        // The reload button is reset to its reload state before back and forward are enabled from
        // the active view's history. Missing buttons are skipped.
        showCancelPageLoadButton(false) ;
        if(canGoBack ()){
            if(mBackOptionBtn != null) {
                mBackOptionBtn.setEnabled(true);
            }
        } else {
            if(mBackOptionBtn != null) {
                mBackOptionBtn.setEnabled(false);
            }
        }
        if(canGoForward ()){
            if(mForwardOptionBtn != null) {
                mForwardOptionBtn.setEnabled(true);
            }
        } else {
            if(mForwardOptionBtn != null) {
                mForwardOptionBtn.setEnabled(false);
            }
        }
    }
    
    /**
     * One listener serves every toolbar button in both orientations, and webControlsOnClick
     * dispatches on the view id.
     */
    private final View.OnClickListener webControlsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.verbose(TAG, "mWebControlsClickListener().onClick()");
            webControlsOnClick(view) ;
        }
    };

    public void webControlsOnClick(View view) {
        Logger.verbose(TAG, "webControlsOnClick() " + view.getId());
        // Each action has a portrait id and an _ls landscape id, because either set may be bound.
        switch(view.getId()) {
        
            case R.id.beamtag_pane_back_btn:
            case R.id.beamtag_pane_back_btn_ls:{
                goBack() ;
                break;
            }
            
            case R.id.beamtag_pane_forward_btn:
            case R.id.beamtag_pane_forward_btn_ls:{
                goForward() ;
                break;
            }
            
            case R.id.reload_btn:   //fall-through
            case R.id.reload_btn_ls:
                onRetryClick();
                break;
                
            case R.id.clear_edittext_btn:   //fall-through
            case R.id.clear_edittext_btn_ls:    
                if (mGoToText != null) {
                mGoToText.setText(""); 
                }
                break;
                
            case R.id.beamtag_pane_bookmark_btn:
            case R.id.beamtag_pane_bookmark_btn_ls:
                showBookmarksDialog();
                break;
                
            case R.id.beamtag_pane_beamtag_btn:     //fall-through
            case R.id.beamtag_pane_beamtag_btn_ls:
                launchBeamTag();
                break;
                
            case R.id.beamtag_pane_pages_btn:   //fall-through
            case R.id.beamtag_pane_pages_btn_ls:
                // The activity receives this fragment's manager key, the same key used in
                // sWebViewManagers.
                BrowserActivity parent = (BrowserActivity) getActivity();
                parent.startPagesOverlay(getManagerKey());
                break;
                
            default:
                break;
                
        }
        
    }

    private void launchBeamTag() {
        // Nothing happens unless the page has beam tag data. The current tab's preview bitmap goes
        // as the favicon extra only when it is non-null.
        if (! TextUtils.isEmpty(mWebView.getBeamTagData())) {
            Intent intent = new Intent(getActivity(), BeamTagActivity.class);
            intent.putExtra("com.pv.twonkybeam.EXTRA_BEAMTAG_JSON", mWebView.getBeamTagData());
            Bitmap favicon = null;
            WebViewManager mgr = getWebViewManager(getManagerKey());
            if (mgr != null) {
                favicon = mgr.getCurrentTab().getPreview();
            }
            if (favicon != null) {
                intent.putExtra(BeamTagActivity.EXTRA_FAVICON, favicon);
            }
            intent.putExtra(BeamTagActivity.EXTRA_BASE_URL, mCurrentUrl);
            getActivity().startActivity(intent);
        }
    }
    
    private void onRetryClick() {
        Logger.info(TAG, "onRetryClick() mCancelPageLoad is " + mCancelPageLoad);
        // The same button either stops the load in progress or reloads, depending on the state
        // last set by showCancelPageLoadButton.
        if (mCancelPageLoad ){
            Logger.debug(TAG, "Cancel loading of URL");    
            mWebView.stopLoading();
        } else {
            Logger.debug(TAG, "Load URL");
            reload();
        }
    }
    
    @Override
    public boolean goBack() {
        Logger.info(TAG, "goBack()");
        // A custom view is dismissed first, and that alone counts as handled. A return of false
        // means nothing was handled, whether because history is empty or there is no view.
        if (mWebView != null) {
            if (mWebView.hasCustomView()) {
                mWebView.hideCustomView();
                return true;
            } else if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    
    @Override
    public boolean goForward() {
        Logger.info(TAG, "goForward()");
        // Mirrors goBack: an open custom view is dismissed before any forward navigation is tried.
        if (mWebView != null) {
            if (mWebView.hasCustomView()) {
                mWebView.hideCustomView();
                return true;
            } else if (mWebView.canGoForward()) {
                mWebView.goForward();
                return true;
            } else {
                return false;
            }
        }
        
        return false;
    } 
   
    
    @Override
    public boolean canGoBack() {
        return mWebView != null ? mWebView.canGoBack() : false;
    }
    
    @Override
    public boolean canGoForward() {
        return mWebView != null ? mWebView.canGoForward() : false;
    }

    /**
     * Leaves the editing state: the clear button is hidden, reload is shown, and the icon returns
     * to the tab favicon or the default. The icon step is skipped when there is no manager.
     */
    private void resetAddressBar() {
        if (mClearButton != null) {
            mClearButton.setVisibility(View.GONE);
        }
        if (mReloadButton != null) {
            mReloadButton.setVisibility(View.VISIBLE);
        }
        WebViewManager mgr = getWebViewManager(getManagerKey()); 
        if (mSearchIcon != null && mgr != null) {
            Drawable favicon = mgr.getCurrentTab().getFavicon();
            mSearchIcon.setImageDrawable(favicon ==  null ? mDefaultFavicon : favicon);
        }
        if (mGoToText != null) {
            mGoToText.setText(mGoToText.getText().toString());
        }
       
    }

    /**
     * Editing state: reload goes INVISIBLE, which keeps its layout space, and the search icon
     * replaces the favicon.
     */
    private void setSearchState() {
        if (mReloadButton != null) {
            mReloadButton.setVisibility(View.INVISIBLE);
        }
        if (mSearchIcon != null) {
            mSearchIcon.setImageDrawable(mDefaultSearchIcon);
        }
        if (mClearButton != null) {
            mClearButton.setVisibility(View.GONE);
        }
    }

    public void toggleOverlay(boolean menuCanvasVisible){
        // The overlay and tab bar may be missing from the layout, so only the top bar is changed
        // unconditionally. Passing true hides both bars and shows the overlay.
        View menuOverlay = getView().findViewById(R.id.option_menu_button_overlay);
        View tabbar = getView().findViewById(R.id.tab_bar);
        if (menuCanvasVisible) {
            mTopBar.setVisibility(View.GONE);
            if (tabbar != null) {
                tabbar.setVisibility(View.GONE);
            }
            if(menuOverlay != null){
                menuOverlay.setVisibility(View.VISIBLE);
            }
        } else {
            mTopBar.setVisibility(View.VISIBLE);
            if (tabbar != null) {
                tabbar.setVisibility(View.VISIBLE);
            }
            if(menuOverlay != null){
                menuOverlay.setVisibility(View.GONE);
            }
        }
    }
    
    private void showBookmarksDialog() {
        
        String pageTitle = getPageTitle();
        
        // Opens an ADD dialog at position 0 prefilled with the page title. This fragment is the
        // listener, so a confirmed dialog ends in addBookmark.
        BookmarksDialogFragment dialog = new BookmarksDialogFragment(BookmarksDialogFragment.BookmarksDialogType.ADD, 
                0, pageTitle, this);
        dialog.show(getActivity().getSupportFragmentManager(), BookmarksDialogFragment.TAG);
    }
    
    private String getPageTitle() {
        String title = mWebView.getTitle();
        // An empty or null title becomes "", so callers never receive null.
        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        return title;
    }
    
    private String getPageUrl() {
        return mWebView.getUrl();
    }

    @Override
    public void addBookmark(int position, String bookmarkName) {
        Logger.verbose(TAG, "onBookmarkAdded(), position: "+position+", title: "+bookmarkName);
        // Bookmarks are kept under the "Bookmarks" group of the application's map. The list is
        // created and put into the map only if that group is missing, and the whole map is then
        // written back.
        LinkedHashMap<String, ArrayList<BookmarkEntry>> bookmarkEntryList =
                ((TwonkyBeamApplication) getActivity().getApplication()).getBookmarks();
        ArrayList<BookmarkEntry> bookmarkList = bookmarkEntryList.get("Bookmarks");
        if (bookmarkList == null) {
            bookmarkList = new ArrayList<BookmarkEntry>();
        }
        
        // An empty name falls back to the page title. The URL comes from the web view, not from
        // mCurrentUrl, and duplicates are not checked, so bookmarking the same page twice adds two
        // entries.
        if (TextUtils.isEmpty(bookmarkName)) {
            bookmarkName = getPageTitle();
        }
        Logger.verbose(TAG, "bookmark name: " + bookmarkName);
        Logger.verbose(TAG, "bookmark url: " + mCurrentUrl);        
        BookmarkEntry bookmark = new BookmarkEntry(bookmarkName, getPageUrl());
        bookmarkList.add(bookmark);
        if (!bookmarkEntryList.containsKey("Bookmarks")) {
            bookmarkEntryList.put("Bookmarks", bookmarkList);
        }
        ((TwonkyBeamApplication) getActivity().getApplication()).setBookmarks(bookmarkEntryList);
    }

    @Override
    public void cancelAdd(int position, String bookmarkName) {
        
    }

    @Override
    public void deleteBookmark(int position, String bookmarkName) {
    }

    @Override
    public void cancelDialog(int position, String bookmarkName) {
        
    }

    @Override
    public void editBookmark(int position, String bookmarkName, String url) {
    }
    
    public void clearHistoryIfNeeded() {
        // History is cleared at most once per channel pick, because the flag is reset right after.
        if (mClearHistoryPending == true) {
            mWebView.clearHistory();
            mClearHistoryPending = false;
        }
    }
    
    public void setBeamTagEnabled(boolean enabled) {
        if (mBeamTagOptionBtn != null) {
            mBeamTagOptionBtn.setEnabled(enabled);
        }
    }
    
    public boolean hideChannelSelector(){
        boolean channelSelectorVisible = false;
        // Starts the slide-up but leaves the grid visible until the animation listener sets it
        // GONE. Returns true only when the grid was showing, so the caller knows the event was
        // used.
        if(mChannelGrid.getVisibility() != View.GONE){
            mChannelGrid.startAnimation(mSlideUpAnimation);
            // Runs while the grid is still visible, so the pane is not shown yet. The animation
            // end calls updateChannelMode again after the grid is GONE.
            updateChannelMode(); 
            channelSelectorVisible = true;
        }
        return channelSelectorVisible;
    }
    
    private void initViews(){
        mProgressBar = (ProgressBar)getView().findViewById(R.id.web_page_progressBar);
        mTopBar = getView().findViewById(R.id.bm_top_bar);
        mChannelGrid = (GridView) getView().findViewById(R.id.channel_spinner_grid);
        // The grid starts hidden and is opened only through the channel selection bar.
        mChannelGrid.setVisibility(View.GONE);
        mChannelAdapter = new ChannelAdapter(getActivity());
        mChannelGrid.setAdapter(mChannelAdapter);
        mChannelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                mChannelGrid.startAnimation(mSlideUpAnimation);
                // Picking a channel closes the grid, stores the index on the tab, marks history
                // for clearing, and loads the channel's URL in the current view.
                setChannelIndex(position);
                WebViewManager mgr = getWebViewManager(getManagerKey());
                if (mgr != null) {
                    mgr.getCurrentTab().setProgress(mChannelIndex);
                }
                mClearHistoryPending = true;
                loadInCurrentWebView(mChannelAdapter.getChannels().get(position).url);
            }
        });
        
        // Both animations share mAnimationListener, which tells them apart by identity.
        mSlideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.channels_slide_down);
        mSlideDownAnimation.setAnimationListener(mAnimationListener);
        mSlideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.channel_slide_up);
        mSlideUpAnimation.setAnimationListener(mAnimationListener);
        
        mBeamTagPaneContainer = getView().findViewById(R.id.beamtag_pane_container);
        mBeamTagPaneContainerLs = getView().findViewById(R.id.beamtag_pane_container_ls);


        mDefaultFavicon = getResources().getDrawable(R.drawable.icon_favicon_default);
        mDefaultSearchIcon = getResources().getDrawable(R.drawable.icon_search_default);
    }
    
    /** Find views for portrait mode. */
    private void findPortraitViews() {
        // Every orientation-dependent field is overwritten, so after a rotation all handlers act
        // only on the portrait views.
        mGoToText = (EditText)getView().findViewById(R.id.goto_text);
        mSearchIcon = (ImageView)getView().findViewById(R.id.search_icon);
        mReloadButton = (ImageButton)getView().findViewById(R.id.reload_btn);
        mClearButton = (ImageButton)getView().findViewById(R.id.clear_edittext_btn);
        mBackOptionBtn = (ImageButton)getView().findViewById(R.id.beamtag_pane_back_btn);
        mForwardOptionBtn = (ImageButton)getView().findViewById(R.id.beamtag_pane_forward_btn);
        mBeamTagOptionBtn = (ImageButton)getView().findViewById(R.id.beamtag_pane_beamtag_btn);
        mBookmarksOptionBtn = (ImageButton)getView().findViewById(R.id.beamtag_pane_bookmark_btn);
        mPagesOptionBtn = (ImageButton)getView().findViewById(R.id.beamtag_pane_pages_btn);
        mChannelSelectionBar = getView().findViewById(R.id.channel_selection_bar);
        mAddressBar = getView().findViewById(R.id.address_bar);
        mChannelTitle = (TextView) getView().findViewById(R.id.channel_title);
        mChannelIcon = (ImageView) getView().findViewById(R.id.channel_icon);
    }

    /** Finds views for landscape mode. */
    private void findLandscapeViews() {
        // Overwrites the same fields as findPortraitViews with the _ls views, so only one set is
        // ever bound.
        mGoToText = (EditText)getView().findViewById(R.id.goto_text_ls);
        mSearchIcon = (ImageView)getView().findViewById(R.id.search_icon_ls);
        mReloadButton = (ImageButton)getView().findViewById(R.id.reload_btn_ls);
        mClearButton = (ImageButton)getView().findViewById(R.id.clear_edittext_btn_ls);
        mBackOptionBtn = (ImageButton)getView().findViewById(R.id.beamtag_pane_back_btn_ls);
        mForwardOptionBtn = (ImageButton)getView().findViewById(R.id.beamtag_pane_forward_btn_ls);
        mBeamTagOptionBtn = (ImageButton)getView().findViewById(R.id.beamtag_pane_beamtag_btn_ls);
        mBookmarksOptionBtn = (ImageButton)getView().findViewById(R.id.beamtag_pane_bookmark_btn_ls);
        mPagesOptionBtn = (ImageButton)getView().findViewById(R.id.beamtag_pane_pages_btn_ls);
        mChannelSelectionBar = getView().findViewById(R.id.channel_selection_bar_ls);
        mAddressBar = getView().findViewById(R.id.address_bar_ls);
        mChannelTitle = (TextView) getView().findViewById(R.id.channel_title_ls);
        mChannelIcon = (ImageView) getView().findViewById(R.id.channel_icon_ls);
    }

    /** Setup listeners for buttons and other UI elements. */
    private void setupListeners() {
        // Runs after every rebinding, so listeners are attached to the newly found views. The
        // field turns yellow when an override is loaded.
        if(mGoToText != null){
            if(((TwonkyBeamApplication)getActivity().getApplication()).isOverrideLoaded()){
                mGoToText.setBackgroundColor(0xFFFFFF00);
            }
            mGoToText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Logger.verbose(TAG, "onEditorAction");
                    resetAddressBar();
                    // Both GO and IME_NULL, as sent by the Enter key, submit the URL. Empty input
                    // restores mCurrentUrl; anything else is normalized and opens a new tab from
                    // the main view, or loads in the current tab otherwise. The method returns
                    // false so default editor handling still runs.
                    if (actionId == (EditorInfo.IME_ACTION_GO) || actionId == (EditorInfo.IME_NULL)) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(mGoToText.getWindowToken(), 0);
                        String url = mGoToText.getText().toString();
                        if(url==null || url.equals("")){
                            mGoToText.setText(mCurrentUrl);
                        } else {
                            mCurrentUrl = Strings.normalizeUrl(url);
                            WebViewManager mgr2 = getWebViewManager(getManagerKey());
                            if (mgr2 != null) {
                                if (mgr2.isMainView(mWebView)){
                                    loadInNewWebView(mCurrentUrl);
                                } else {
                                    loadInCurrentWebView(mCurrentUrl);
                                }
                            }
                        }
                    }
                    return false;
                }
            });            
            mGoToText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    Logger.verbose(TAG, "afterTextChanged()");
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                    Logger.verbose(TAG, "beforeTextChanged()");
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    Logger.verbose(TAG, "onTextChanged()");
                    // Shows the clear button only while the field has focus and holds non-empty
                    // text that differs from a non-empty mCurrentUrl. For example, with "a.com"
                    // loaded, typing "a.co" shows it and restoring "a.com" hides it.
                    if (mClearButton != null && mGoToText.hasFocus()) {
                        if (TextUtils.isEmpty(s)) {
                            mClearButton.setVisibility(View.GONE);
                        } else if (TextUtils.isEmpty(mCurrentUrl)) {                            
                            mClearButton.setVisibility(View.GONE);
                        } else {
                            if (s.toString().equals(mCurrentUrl)) {
                                mClearButton.setVisibility(View.GONE);
                            } else {
                                mClearButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }                
            });
            mGoToText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    Logger.verbose(TAG, "onTouch");
                    // Every touch enters the search state before the position is checked.
                    setSearchState();
                    // A touch on the right compound drawable area reloads the current URL.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) { 
                        // A touch beyond the width minus the right compound padding lands on the
                        // right drawable. Both DOWN and UP there are consumed, but only UP
                        // reloads, so one tap loads once.
                        if (event.getX() > mGoToText.getWidth() - mGoToText.getCompoundPaddingRight()) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {                                
                                mWebView.loadUrl(mCurrentUrl);
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
            mGoToText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    Logger.verbose(TAG, "onFocusChange() " + hasFocus);
                    // Losing focus restores the favicon and reload button.
                    if (!hasFocus) {
                        resetAddressBar();
                    }
                }
            });
        }
        if(mSearchIcon != null) {
            mSearchIcon.setFocusable(true);
        }
        if(mReloadButton != null){
            mReloadButton.setOnClickListener(webControlsListener);
            mReloadButton.setVisibility(View.VISIBLE);
        }
        if (mClearButton != null) {
            mClearButton.setOnClickListener(webControlsListener);
            mClearButton.setVisibility(View.GONE);
        }
        if (mBackOptionBtn != null) {
            mBackOptionBtn.setOnClickListener(webControlsListener);
        }
        if (mForwardOptionBtn != null) {
            mForwardOptionBtn.setOnClickListener(webControlsListener);
        }
        if (mBeamTagOptionBtn != null) {
            mBeamTagOptionBtn.setOnClickListener(webControlsListener);
            // Beam tag starts disabled here, and updateLayoutForOrientation reapplies the state
            // captured from the previous views right after this call.
            setBeamTagEnabled(false);
        }
        if (mBookmarksOptionBtn != null) {
            mBookmarksOptionBtn.setOnClickListener(webControlsListener);
        }
        if(mChannelSelectionBar != null) {
            mChannelSelectionBar.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening hides the pane and sets the grid INVISIBLE so the slide-down can
                    // run; onAnimationStart then makes it VISIBLE. Closing slides up, and the grid
                    // goes GONE when the animation ends.
                    if(mChannelGrid.getVisibility() == View.GONE){
                        setBeamTagPaneVisible(false);
                        mChannelGrid.setVisibility(View.INVISIBLE);
                        mChannelGrid.startAnimation(mSlideDownAnimation);
                    } else {
                        mChannelGrid.startAnimation(mSlideUpAnimation);
                        updateChannelMode();
                    }
                }
            });
        }
        if (mPagesOptionBtn != null) {
            mPagesOptionBtn.setOnClickListener(webControlsListener);
        }
    }

    private Integer getManagerKey() {
        // The key is this fragment's hashCode, so each fragment instance addresses its own entry
        // in sWebViewManagers.
        return hashCode();
    }

    private void setBeamTagPaneVisible(boolean visible) {
        // Only the portrait pane is touched, and only in portrait. In landscape the _ls container
        // keeps the state set by updateLayoutForOrientation.
        if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                && mBeamTagPaneContainer != null) {
            mBeamTagPaneContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.info(TAG,"onConfigurationChanged(): orientation = "+ newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        
        // Rebinding hides both bars, so channel mode must be reapplied to show the correct one.
        updateLayoutForOrientation(newConfig.orientation);
        updateChannelMode();
    }
    
    private void updateLayoutForOrientation(int orientation) {
        // All four containers are hidden first, so views from the previous orientation do not stay
        // on screen.
        if (mChannelSelectionBar != null) {
            mChannelSelectionBar.setVisibility(View.GONE);
        }
        if (mAddressBar != null) {
            mAddressBar.setVisibility(View.GONE);
        }
        if (mBeamTagPaneContainer != null) {
            mBeamTagPaneContainer.setVisibility(View.GONE);
        }
        if (mBeamTagPaneContainerLs != null) {
            mBeamTagPaneContainerLs.setVisibility(View.GONE);
        }

        // The beam tag state and typed text are read from the old views before the fields are
        // rebound, then applied to the new ones. setTextKeepState keeps the selection, so text
        // typed in portrait stays editable after a turn to landscape.
        boolean beamTagEnabled = (mBeamTagOptionBtn != null ? mBeamTagOptionBtn.isEnabled() : false);
        Editable goToText = null;
        if (mGoToText != null) {
            goToText = mGoToText.getText();
        }
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            findLandscapeViews();
            // The landscape layout must include beamtag_pane_container_ls, and the portrait one
            // beamtag_pane_container, since neither is null-checked here.
            mBeamTagPaneContainerLs.setVisibility(View.VISIBLE);
        } else {
            findPortraitViews();
            mBeamTagPaneContainer.setVisibility(View.VISIBLE);
        }
        
        setupListeners();
        setBeamTagEnabled(beamTagEnabled);
        updateHistoryIcons();
        if (mGoToText != null && goToText != null) {
            mGoToText.setTextKeepState(goToText);
        }
    }
    
    private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding the grid when the slide-up ends and then reapplying channel mode shows the
            // portrait pane again once the grid is gone.
            if(animation.equals( mSlideUpAnimation)){
                mChannelGrid.setVisibility(View.GONE);
                updateChannelMode();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // The grid becomes visible only when the slide-down actually starts, after the
            // INVISIBLE state set by the selection-bar click.
            if(animation.equals( mSlideDownAnimation)){
                mChannelGrid.setVisibility(View.VISIBLE);
            }
        }
    };
}
