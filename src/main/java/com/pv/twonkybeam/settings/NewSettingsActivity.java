/*
 * Shows the app's preference screen, stored in the private "preferences" file, and keeps the media
 * sharing preferences in step with TMSManager's current share settings. On start it registers for
 * preference and WiFi changes, then either syncs from a manager that is already ready or waits for
 * onReady. Network changes and the master toggle post message 300 to uiHandler, which reads the
 * manager's settings back into the preferences on the UI thread. shareSettings caches the last
 * settings read and is the baseline that onStop compares the edited values against before
 * committing them. New intents can also open a dialog that clears passwords or show the device
 * compatibility notice.
 */
package com.pv.twonkybeam.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;

import com.pv.twonkybeam.PausableMessageHandler;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.WifiStateManager;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.customURI.CustomUriHandler;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkyserver.TMSManager;
import com.pv.twonkyserver.TmsSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Settings screen for media sharing, tutorial tips and stored passwords
 */
@SuppressWarnings("deprecation")
public class NewSettingsActivity extends PreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener, TMSManager.TMSManagerListener {
    /**
     * The tag for logging in this class
     */
    private final static String TAG = NewSettingsActivity.class.getSimpleName();

    /**
     * Preference manager instance
     */
    PreferenceManager preferenceManager;

    /**
     * WiFi manager instance
     */
    protected WifiManager wifiManager = null;

    /**
     * Last settings read from TMSManager in syncTmsSettingsToPrefs. It stays null until a read
     * returns settings with a BSSID, and while it is null onStop saves nothing and the titles stay
     * unchanged.
     */
    protected TmsSettings shareSettings = null;

    /**
     * Network change listener
     */
    private WifiStateManager.WifiStateChangeListener networkListener = new WifiStateManager.WifiStateChangeListener() {

        @Override
        public void onWifiStateChanged(String state, NetworkInfo.DetailedState detailedState,
            String message, Boolean connected) {
            // Both branches post the same refresh. When sharing is possible the preferences are
            // re-read from the manager; when it is not but the master toggle is on, the refresh
            // still runs so the screen can react to the lost connection.
            if (NewSettingsActivity.this != null) {
                if (TMSManager.canShareWithConnection(NewSettingsActivity.this)) {
                    scheduleSharingRefresh();
                } else if (isMasterShareEnabled() == true) {
                    scheduleSharingRefresh();
                }
            }
        }
    };

    /**
     * Posting only when no message 300 is already queued merges a burst of network or preference
     * changes into one refresh.
     */
    protected void scheduleSharingRefresh() {
        if (uiHandler.hasMessages(300) == false) {
            uiHandler.sendEmptyMessage(300);
        }
    }

    /**
     * UI handler for sync changes
     */
    private final PausableMessageHandler uiHandler = new PausableMessageHandler() {

        @Override
        protected boolean shouldQueue(Message msg) {
            return false;
        }

        @Override
        protected void processMessage(Message msg) {
            // Message 300 re-syncs the sharing preferences from the manager. Message 200 comes
            // from onReady when the manager became ready after onStart.
            switch (msg.what) {
            case 300: {
                if (NewSettingsActivity.this != null) {
                    if (TMSManager.canShareWithConnection(NewSettingsActivity.this)) {
                        if (TMSManager.getInstance() != null) {
                            // runOnUiThread runs the preference updates at once if called on the
                            // UI thread and posts them to it otherwise.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    syncTmsSettingsToPrefs(TMSManager.getInstance());
                                    updateShareTitleSummary();
                                    updateRememberSettingsTitle();
                                    // Enables the sharing group only if it was greyed, for example
                                    // after onStart found that the manager could not share.
                                    if (isMediaSharingEnabled() == false) {
                                        Logger.verbose(TAG,
                                            "sharing is now possible, updating UI");
                                        setMediaSharingEnabled(true);
                                    }
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // sharing was enabled in the UI but is no longer possible
                                if (isMediaSharingEnabled() == true && isMasterShareEnabled() == true) {
                                    Logger.verbose(TAG,
                                        "sharing no longer possible, updating UI");
                                }
                            }
                        });
                    }
                }
            }
            break;
            case 200: {
                // TMSManager was not ready when the settings screen was opened
                NewSettingsActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Logger.info(TAG,
                            "TMSManager was initialized after settings screen was opened, will now update sharing related settings");
                        // onStart disabled the master toggle when no manager existed, so it is
                        // enabled here whether or not sharing is possible now.
                        setMasterSharingEnabled(true);
                        // The preferences are synced only if the manager can share now; otherwise
                        // only the master toggle changes.
                        if (TMSManager.getInstance().canShareNow()) {
                            syncTmsSettingsToPrefs(TMSManager.getInstance());
                            updateShareTitleSummary();
                            updateRememberSettingsTitle();
                        }
                    }
                });
            }
            break;
            }
        }
    };

    /**
     * Changes the master toggle's enabled state only when it differs, and logs when the screen has
     * no such preference.
     */
    private void setMasterSharingEnabled(final boolean enabled) {
        Preference s = getPreferenceScreen().findPreference("TmsMasterShareMode");
        if (s != null) {
            if (s.isEnabled() != enabled) {
                Logger.verbose(TAG, "Setting *** master **** sharing settings enabled state to "
                    + enabled);
                s.setEnabled(enabled);
            }
        } else {
            Logger.verbose(TAG, "Sharing setting was not found, cannot enable or disable");
        }
    }

    /**
     * Reads the stored toggle value, not the preference's enabled state; returns false if the
     * value was never set.
     */
    protected boolean isMasterShareEnabled() {
        return preferenceManager.getSharedPreferences().getBoolean(
            "TmsMasterShareMode", false);
    }

    /**
     * Enables or greys the whole media sharing group. The comparison avoids redundant updates.
     */
    protected void setMediaSharingEnabled(final boolean enabled) {
        Preference s = getPreferenceScreen().findPreference("media_sharing_prefs");
        if (s != null) {
            if (s.isEnabled() != enabled) {
                Logger.verbose(TAG, "Setting sharing settings enabled state to " + enabled);
                s.setEnabled(enabled);
            }
        } else {
            Logger.verbose(TAG, "Sharing setting was not found, cannot enable or disable");
        }
    }

    /**
     * Reports whether the sharing group is enabled, not any stored value. Returns false when the
     * group is missing, which also makes onStop skip saving.
     */
    protected boolean isMediaSharingEnabled() {
        boolean enabled = false;

        Preference s = getPreferenceScreen().findPreference("media_sharing_prefs");
        if (s != null) {
            enabled = s.isEnabled();
        } else {
            Logger.verbose(TAG, "Sharing setting was not found");
        }

        return enabled;
    }

    /**
     * Activity callback
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        preferenceManager = getPreferenceManager();
        // The file name and mode must be set before addPreferencesFromResource so that the
        // inflated preferences read and write the private "preferences" file.
        preferenceManager.setSharedPreferencesName("preferences");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.preferences);

        Preference appComp = (Preference) findPreference("showDeviceCompatibility");
        String appName = getResources().getString(R.string.app_name);
        // The app name fills the format argument of the compatibility summary string.
        appComp.setSummary(getResources().getString(R.string.str_msg_learn_about_device_compatibility_alt,
            appName));
    }

    /**
     * Activity callback
     */
    @Override
    protected void onStart() {
        Logger.verbose(TAG, "onStart");
        super.onStart();

        // Register listener for settings changes
        preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        // register a network listener
        WifiStateManager.registerWifiStateChangeListener(networkListener);

        // master sharing preference is shown as disabled while it is not enabled
        Preference s = getPreferenceScreen().findPreference("TmsMasterShareMode");
        if (s != null) {
            s.setShouldDisableView(true);
        }

        // Check if TMSManager is already initialized and will update the media
        // sharing
        // status of the preference. Otherwise, register for the listener, which
        // will
        // be called only if TMSManager is present.
        TMSManager manager = TMSManager.getInstanceOrRegister(this);
        // If the manager exists but cannot share, the master toggle stays usable and the sharing
        // group is greyed. With no manager, the master toggle is greyed until onReady posts
        // message 200.
        if (manager != null) {
            if (manager.canShareNow()) {
                syncTmsSettingsToPrefs(manager);
                setMediaSharingEnabled(true);
            } else {
                setMediaSharingEnabled(false);
            }
        } else {
            // Master sharing option will start as disabled
            setMasterSharingEnabled(false);
        }

        // Uses shareSettings, so the SSID appears in the title only after this sync or an earlier
        // one succeeded.
        updateRememberSettingsTitle();
    }

    /**
     * Puts the cached network's SSID into the remember-settings title through the rememberSettings
     * format string. Does nothing when no settings are cached.
     */
    private void updateRememberSettingsTitle() {
        Preference s = getPreferenceScreen().findPreference(
            "remember_share_settings");
        if (s != null) {
            if (shareSettings != null) {
                s.setTitle(getString(R.string.rememberSettings, shareSettings.getSsid()));
            }
        }
    }

    /**
     * Activity callback
     */
    @Override
    protected void onResume() {
        Logger.verbose(TAG, "onResume");
        super.onResume();
        // Notify the UI handler that the UI is resumed
        uiHandler.resume();

    }

    /**
     * Shows the cached share name as the title summary; the summary is left unchanged when no
     * settings are cached.
     */
    protected void updateShareTitleSummary() {
        Preference s = getPreferenceScreen().findPreference("share_title");
        if (s != null) {
            if (shareSettings != null) {
                s.setSummary(shareSettings.getShareName());
            }
        }
    }

    /**
     * Activity callback
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.verbose(TAG, "onSaveInstanceState");
        // The handler is paused here and resumed in onResume, so the pause lasts from state saving
        // until the screen is shown again.
        super.onSaveInstanceState(outState);
        // Notify the UI handler that the UI is now paused
        uiHandler.pause();

    }

    /**
     * Activity callback
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Changes are saved on stop, not on each edit: the stored toggles and title are compared with
     * shareSettings and committed to the manager when any of them differ.
     */
    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop");
        // Unregistering here pairs with the registration in onStart, so a stopped screen gets no
        // preference or WiFi callbacks.
        super.onStop();

        // Un-register listener for settings changes
        preferenceManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // unregister a network listener
        WifiStateManager.unregisterWifiStateChangeListener(networkListener);

        // If values have been changed, save them to TMS and Validate
        if (isMediaSharingEnabled()) {
            // The defaults of false and null apply only when a key was never stored. A null title
            // counts as a change when the cached name is set.
            boolean enableVideoSharing = preferenceManager.getSharedPreferences().getBoolean(
                "share_videos", false);
            boolean enableAudioSharing = preferenceManager.getSharedPreferences().getBoolean(
                "share_music", false);
            boolean enablePictureSharing = preferenceManager.getSharedPreferences().getBoolean(
                "share_photos", false);
            String title = preferenceManager.getSharedPreferences().getString(
                "share_title", null);
            boolean isNewSettingToRemember = preferenceManager.getSharedPreferences().getBoolean(
                "remember_share_settings", false);

            boolean revalidate = saveShareSettingsIfChanged(title, enableVideoSharing,
                enableAudioSharing, enablePictureSharing, isNewSettingToRemember);

            // Revalidation is requested only after a commit. Unchanged values or a missing cache
            // skip it.
            if (revalidate) {
                TwonkyManager.getInstance().onShareSettingsCompleted();
            }
        }

    }

    /**
     * Handles actions delivered while the activity is already running: each known action opens its
     * dialog or notice, and other actions are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.verbose(TAG, "onNewIntent, action=" + intent.getAction());
        super.onNewIntent(intent);
        if ("com.pv.twonkybeam.clearSavedPasswords".equals(intent.getAction())) {
            showClearPasswordsDialog();
        } else if ("com.pv.twonkybeam.clearDeviceCompatibility".equals(intent.getAction())) {
            showDeviceCompatibilityNotice();
        }
    }

    /**
     * Settings shared preferences listener
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Logger.verbose(TAG, "onSharedPreferenceChanged, key=" + key);
        if ("TmsMasterShareMode".equals(key)) {
            boolean newVal = prefs.getBoolean(key, false);
            Logger.verbose(TAG, "TMS data sharing changed, new val=" + newVal);
            if (newVal) {
                // Ensure WiFi is enabled for share mode to be turned on
                if (!TMSManager.canShareWithConnection(this)) {
                    // Turning the master toggle on without a usable connection only shows the WiFi
                    // dialog. The stored value stays true and the manager is not told.
                    showWifiRequiredDialog();
                } else {
                    if (TMSManager.getInstance() != null) {
                        // The value read here is true, the same as newVal.
                        TMSManager.getInstance().setMediaShareMode(
                            prefs.getBoolean(key, false));
                        scheduleSharingRefresh();
                    }
                }
            } else if (TMSManager.getInstance() != null) {
                // Turning sharing off is sent to the manager without any connection check.
                TMSManager.getInstance().setMediaShareMode(false);
                scheduleSharingRefresh();
            }
        } else if ("share_videos".equals(key)) {
            // The media type toggles are only logged here; onStop saves them.
            Logger.verbose(TAG, "shareVideos changed, new val=" + prefs.getBoolean(key, false));
        } else if ("share_music".equals(key)) {
            Logger.verbose(TAG, "shareMusic changed, new val=" + prefs.getBoolean(key, false));
        } else if ("share_photos".equals(key)) {
            Logger.verbose(TAG, "sharePhotos changed, new val=" + prefs.getBoolean(key, false));
        } else if ("showTutorialsTips".equals(key)) {
            boolean newVal = prefs.getBoolean(key, false);
            Logger.verbose(TAG, "tutorialsKey changed, new val=" + newVal);
            applyTutorialTips(newVal);

        } else if ("share_title".equals(key)) {
            String newVal = prefs.getString(key, null);
            Logger.verbose(TAG, "shareTitle changed, new val=" + newVal);
            // A blank or whitespace-only title such as "  " is replaced by the app name. That
            // commit fires this listener again with the new value, which then goes to the else
            // branch and sets the summary. A null value also goes to the else branch and clears
            // the summary.
            if (newVal != null && (TextUtils.isEmpty(newVal) || TextUtils.getTrimmedLength(newVal) == 0)) {
                // Fall-back to app name since title cannot be blank
                String appName = getString(R.string.app_name);
                SharedPreferences.Editor edit = preferenceManager.getSharedPreferences().edit();
                edit.putString("share_title", appName);
                edit.commit();
            } else {
                // Show the new title as the preference summary
                Preference s = getPreferenceScreen().findPreference("share_title");
                if (s != null) {
                    s.setSummary(newVal);
                }
            }
        } else if ("preferredBandwidth".equals(key)) {
            String newVal = prefs.getString(key, null);
            Logger.verbose(TAG, "preferredBandwidth changed, new val=" + newVal);
            updateBandwidth();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void syncTmsSettingsToPrefs(TMSManager manager) {
        Logger.verbose(TAG, "syncTMSSettingsToPrefs()");
        TmsSettings newSettings = manager.getCurrentShareSettings();

        // Settings without a BSSID are ignored, leaving shareSettings and the preferences as they
        // were.
        if (newSettings != null && newSettings.getBssid() != null) {
            shareSettings = newSettings;

            SharedPreferences.Editor edit = preferenceManager.getSharedPreferences().edit();
            // Writing these keys fires onSharedPreferenceChanged for each changed key. Most of
            // those calls only log, but share_title also updates the summary or replaces a blank
            // name.
            edit.putBoolean("share_music", newSettings.isShareMusic())
                .putBoolean("share_photos", newSettings.isSharePhotos())
                .putBoolean("share_videos", newSettings.isShareVideos())
                .putBoolean("remember_share_settings",
                    newSettings.isTrusted())
                .putString("share_title", newSettings.getShareName());

            Logger.verbose(TAG, "changing values to M:" + newSettings.isShareMusic() + " P:"
                + newSettings.isSharePhotos() + " V:" + newSettings.isShareVideos());
            // apply, available from API 9, writes asynchronously; older versions use the
            // synchronous commit.
            if (Build.VERSION.SDK_INT >= 9) {
                edit.apply();
            } else {
                edit.commit();
            }

            // The checkbox preferences are also set directly so the visible screen matches the
            // stored values. The other lookups run only when share_music is present.
            if (getPreferenceScreen() != null) {
                CheckBoxPreference shareMusic = (CheckBoxPreference) getPreferenceScreen()
                    .findPreference("share_music");
                if (shareMusic != null) {

                    shareMusic.setChecked(newSettings.isShareMusic());
                    ((CheckBoxPreference) getPreferenceScreen().findPreference(
                        "share_videos")).setChecked(newSettings.isShareVideos());
                    ((CheckBoxPreference) getPreferenceScreen().findPreference(
                        "share_photos")).setChecked(newSettings.isSharePhotos());
                    ((CheckBoxPreference) getPreferenceScreen().findPreference(
                        "remember_share_settings")).setChecked(newSettings.isTrusted());

                    ((EditTextPreference) getPreferenceScreen().findPreference(
                        "share_title")).setSummary(newSettings.getShareName());

                }
            }
        }
    }

    // return true if old != new of any setting
    private boolean saveShareSettingsIfChanged(String newShareTitle, boolean newShareVideos,
        boolean newShareMusic, boolean newSharePhotos, boolean newRememberSettings) {
        boolean changed = false;

        // Nothing is compared or committed without cached settings, because the new settings take
        // their BSSID and SSID from them.
        TmsSettings oldSettings = shareSettings;

        if (oldSettings != null) {
            if ((oldSettings.isShareMusic() != newShareMusic)
                || (oldSettings.isSharePhotos() != newSharePhotos)
                || (oldSettings.isShareVideos() != newShareVideos)
                || (oldSettings.isTrusted() != newRememberSettings)
                || (oldSettings.getShareName() != null && !oldSettings.getShareName().equals(newShareTitle))) {

                TmsSettings newSettings = new TmsSettings(oldSettings.getBssid(),
                    oldSettings.getSsid(), newShareTitle, newShareMusic, newShareVideos,
                    newSharePhotos, newRememberSettings);

                // The manager receives a new TmsSettings object; shareSettings keeps the old
                // values.
                TMSManager.getInstance().commitSettings(newSettings);

                changed = true;
            }
        }

        return changed;
    }

    private void applyTutorialTips(boolean showTips) {
        // Turning tips on resets four shown flags so the tips appear again. Turning them off marks
        // only the startup tutorial and the download tip as shown, and leaves the clear-queue and
        // playlist flags as they are.
        if (showTips) {
            AppPreferences.resetStartupTutorial();
            AppPreferences.resetDownloadTip();
            AppPreferences.resetClearQueue();
            AppPreferences.resetShowPlaylist();
        } else {
            AppPreferences.setStartupTutorialShown();
            AppPreferences.setDownloadTipShown();
        }
    }

    private void showWifiRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.mediaSharingTitle).setMessage(R.string.mediaSharingWifiOn)
            .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Call settings intent
                    Intent settingsIntent = new Intent(
                        android.provider.Settings.ACTION_WIFI_SETTINGS);
                    // The system WiFi settings screen is started only if some activity can handle
                    // the intent; otherwise OK just closes the dialog.
                    if (settingsIntent.resolveActivity(getApplication().getPackageManager()) != null) {
                        startActivity(settingsIntent);
                    }
                }
            }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        builder.create().show();
    }

    private void showClearPasswordsDialog() {
        AlertDialog clearPasswordsAlert = new AlertDialog.Builder(this)
            .setTitle(R.string.clearStoredPasswordsSetting)
            .setMessage(R.string.clearStoredPasswordsMessage)
            .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Clears saved HTTP auth credentials, form data and site passwords where the
                    // database reports any, then removes all cookies after creating the
                    // CookieSyncManager instance.
                    WebViewDatabase instance = WebViewDatabase
                        .getInstance(getApplicationContext());

                    if (instance.hasHttpAuthUsernamePassword()) {
                        instance.clearHttpAuthUsernamePassword();
                    }
                    if (instance.hasFormData()) {
                        instance.clearFormData();
                    }
                    if (instance.hasUsernamePassword()) {
                        instance.clearUsernamePassword();
                    }

                    CookieSyncManager.createInstance(getApplicationContext());
                    CookieManager.getInstance().removeAllCookie();
                }
            }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).create();

        // Touches outside the dialog do not dismiss it.
        clearPasswordsAlert.setCanceledOnTouchOutside(false);
        clearPasswordsAlert.show();
    }

    private void updateBandwidth() {

    }

    private void showDeviceCompatibilityNotice() {
        // Points the URI handler at this activity before passing it the notice URI. Without a
        // handler, only a warning is logged.
        CustomUriHandler customUriHandler = CustomUriHandler.getInstance();
        if (customUriHandler != null) {
            customUriHandler.setCurrentActivity(this);
            sendCompatibilityNoticeUri(customUriHandler, getResources());
        } else {
            Logger.warn(TAG, "CustomUriHandler was null");
        }
    }

    /**
     * Properly send URL as URI encoding special beam tag in URI
     * 
     * @param customUriHandler
     *            the app's custom URI handler
     * @param resources
     *            (for accessing the bundles assets)
     **/
    private static void sendCompatibilityNoticeUri(CustomUriHandler customUriHandler,
        Resources resources) {
        if (customUriHandler != null && resources != null) {
            final String diagUrl = resources.getString(R.string.dtcp_compatibility_notice_url_alt);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                // Encoding keeps the notice URL's own colons, slashes and query characters from
                // being read as parts of the wrapping URI; for example ':' becomes %3A and '/'
                // becomes %2F.
                intent.setData(Uri.parse("beam.example://web/uri/"
                    + URLEncoder.encode(diagUrl, "UTF8")));
                customUriHandler.handleIntent(intent);
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, "exception while encoding url", e);
            }
        }
    }

    /**
     * TMSManager calls this once it is ready, after getInstanceOrRegister found no instance in
     * onStart. The work is routed through uiHandler as message 200.
     */
    @Override
    public void onReady(TMSManager manager) {
        uiHandler.sendEmptyMessage(200);
    }

    /**
     * Activity callback
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
