package com.pv.twonkyserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.collect.Sets;
import com.pv.nmcwrapper.NmcManager;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.WifiStateManager;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Singleton that configures the local Twonky server through its HTTP RPC interface. Calls from any
 * thread post messages to one helper thread, which sends the RPCs, retries them, and starts a
 * server restart when the server reports one is pending.
 */
public class TMSManager
  {
    private static TMSManager s_instance;                                   // Singleton instance of the TMSManager
    public static final String TAG = TMSManager.class.getSimpleName();

    /*
     * usageReportingAllowed
     * Flag to enable or disable TMS usage reporting.
     * Setting it to "true" allows to share usage data.
     * Setting it to "false" does not allow to share usage data.
     */
    private static final Boolean usageReportingAllowed = false;

    // collection of pending TMSManagerListeners created on the assumption that
    // starting TMS will take a bit of time.  (The TMSManager instance is not
    // ready immediately after startup).  Listeners here get notified when the
    // TMSManager is actually ready.
    private static Set<TMSManagerListener> s_pendingListeners = Sets.newHashSet();

    private Context m_context;
    /**
     * True from beginServerRestart until onStackRestartCompleted. While set, RPC commands are
     * queued or skipped.
     */
    private boolean m_restarting = false;
    /**
     * One entry per trusted BSSID, saved by saveSettings and loaded by restoreSettings.
     */
    private final ArrayList<TmsSettings>m_trustedSettings = new ArrayList<TmsSettings>();
    /**
     * The last committed settings, trusted or not. For the same BSSID they take precedence over
     * m_trustedSettings.
     */
    private TmsSettings m_committedSettings = null;
    private boolean m_mediaShareMode = false;                          // is media share mode enabled?
    private ServerState m_serverState = ServerState.NULL;
    /**
     * Set when share settings were requested during a restart.
     */
    private boolean   m_sharePending  = false;
    private int       m_retryCount    = 0;                            // number of times to retry a command
    /**
     * Commands requested during a server restart, in request order, drained by retryRPCCommands.
     */
    private final ArrayList<Message> m_pendingMessages = new ArrayList<Message>();
    private boolean   m_usageReporting = AppPreferences.isTmsDataSharing();
    private Handler m_handler;                           // handler of the helper thread

    /**
     * Port read from db.info; null means it is read again on next use.
     */
    private String m_portNum;
    private String m_rpcUrl;
    private int    m_autoClientConnectState = -1;         // to cache the state of auto client connect, -1=unknown, 0=disabled, 1=enabled

    /*
     * ServerState is used to keep track of how settings have been applied
     */

    private enum ServerState
    {
        NULL,                                   // initial state
        APPLYING_SETTINGS,                      // calling RPCs
        APPLY_SETTINGS_RETRY,                   // RPCs failed, m_retryCount > 0
        APPLY_SETTINGS_FAILED,                  // RPC failed, m_retryCount = 0
        SETTINGS_APPLIED,                       // settings applied
        CHECKING_SERVER_RESTART_PENDING,        // calling TM to invoke info_status
        CHECK_SERVER_RESTART_PENDING_RETRY,     // error calling TM, m_retryCount > 0
        CHECK_SERVER_RESTART_PENDING_FAILED,    // error calling TM, m_retryCount = 0
        WAITING_TO_RESTART_SERVER,              // waiting for the stack restart
        RESTARTING_SERVER,                      // calling TM to invoke restart
        RESTART_SERVER_RETRY,                   // restart failed, m_retryCount > 0
        RESTART_SERVER_FAILED,                  // restart failed, m_retryCount = 0
        SERVER_RESTARTING,                      // restart RPC accepted
        SERVER_IS_UP,                           // restarted
    }

    /*
     * interface to make creating TMSManager instances in one thread available in another thread
     */

    public interface Callback<T>
      {
        /**
         * Called once with the new instance, on the thread that ran createInstance.
         */
        void onReady(T instance);
      }

    public interface TMSManagerListener extends Callback<TMSManager>
      {
        // no methods defined
      }

    public static synchronized TMSManager createInstance (Context context)
      {
        Logger.verbose (TAG, "createInstance");
        if (s_instance == null)                 // if TMSManager instance doesn't exist
          {
            TMSManager tmsManager = new TMSManager ();

            tmsManager.initialize (context);
            s_instance = tmsManager;            // save reference to TMSManager
            Logger.info (TAG, "TMS Manager initialized");
            // Listeners are called once, while the class lock is held. The set is then cleared, so
            // later createInstance calls return the existing instance and notify nobody.
            for (TMSManagerListener listener : s_pendingListeners)
              listener.onReady (s_instance);
            Logger.verbose (TAG, "TMS Manager listeners were notified that it is up, cleaning up listeners.");
            s_pendingListeners.clear ();        // listeners have been notified, cleanup
          }
        return s_instance;
      }

    public static TMSManager getInstance ()
      {
        // Before createInstance this returns null, so callers must check.
        if (s_instance == null)
          Logger.error (TAG, "TMSManager instance is null");
        return s_instance;
      }

    public static TMSManager getInstanceOrRegister (TMSManagerListener listener)
      {
        TMSManager tmsManager;

        // Returns null until createInstance has finished. A non-null listener is then called once
        // when it does; a null listener is not registered.
        if (s_instance == null)
          {
            Logger.verbose (TAG, "TMSManager instance is null, adding listener");
            tmsManager = null;
            if (listener != null)
              synchronized (s_pendingListeners)
                {
                  s_pendingListeners.add (listener);
                }
          }
        else
            tmsManager = s_instance;

        return tmsManager;
      }

    /*
     * Initialize the TMSManager instance.
     */

    private void initialize (Context context)
      {
        Logger.debug (TAG, "init: context=" + context);

        m_context = context;

        HelperThread looper = new HelperThread ();
        looper.start ();
        // The creating thread blocks here until the helper's handler exists. The methods that post
        // to m_handler rely on it being set.
        looper.awaitReady ();
        m_handler = looper.getHandler ();

        m_portNum = null;                                      // get port number the first time it is accessed
        restoreSettings ();                                     // restore settings from app preferences
      }

    /**
     * Handle TMS-Started notification.
     */
    public void onServerStarted ()
      {
        Logger.verbose (TAG, "serverStarted");

        // Starts the periodic sleep check.
        m_serverState = ServerState.SERVER_IS_UP;
        enableSleepTimer ();
      }

    /**
     * Get media share mode.
     *
     * @return true if media sharing is enabled, false otherwise
     */
    public boolean getMediaShareMode ()
      {
        return m_mediaShareMode;
      }

    /***
     * Set media share mode. A change in the mode causes the share settings to be applied again.
     *
     * @param mediaShareMode true if media share mode is enabled
     * @return true if the current access point is trusted, false otherwise
     */

    public boolean setMediaShareMode (boolean mediaShareMode)
      {
        boolean rc = false;
        // The return value reports trust of the current access point whether or not the mode
        // changed, and is false without a BSSID.
        String bssid = WifiStateManager.getInstance ().getBssid ();
        if (bssid != null)
           rc = isTrusted (bssid);

        if (mediaShareMode != m_mediaShareMode)         // if there was a change in media share mode
          {
            m_mediaShareMode = mediaShareMode;
            AppPreferences.setTmsMasterShareMode (m_mediaShareMode);

            // Enabling applies settings only on a trusted access point. Disabling is always sent,
            // so the server's media filter gets cleared.
            if (m_mediaShareMode)       // if enabling media sharing
              {
                if (rc)                 // if on trusted access point
                  {
                    // Removing the queued message first folds repeated requests into one apply.
                    m_handler.removeMessages (HDLR_MSG_SET_SHARE_SETTINGS);
                    m_handler.sendEmptyMessage (HDLR_MSG_SET_SHARE_SETTINGS);
                  }
              }
            else  // disabling media share mode
              {               // apply the new share settings
                m_handler.removeMessages (HDLR_MSG_SET_SHARE_SETTINGS); // remove delayed mMsgSetShareSettings
                m_handler.sendEmptyMessage (HDLR_MSG_SET_SHARE_SETTINGS);
              }
          }
        Logger.debug (TAG, "setMediaShareMode: shareMode = " + mediaShareMode + " " + bssid + " trusted = " + rc);
        return rc;
      }

    /**
     * Determine if there is a connection we can share on.
     *
     * @return whether this connection can be shared on, false if there is no usable connection
     */

    public Boolean canShareNow ()
      {
        return canShareWithConnection (m_context);
      }

    public static Boolean canShareWithConnection (Context context)
      {
        Boolean rc;

        if (context == null)
          rc = Boolean.FALSE;
        else
          {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo mActiveNetwork = connectivityManager.getActiveNetworkInfo ();
            if ((mActiveNetwork != null) && mActiveNetwork.isConnected ())
              switch (mActiveNetwork.getType ())
                {
                  // Wi-Fi can always share. Ethernet can share only on API 13 or later, or when
                  // support_ethernet is set. Other network types, no connected network or a null
                  // context give false.
                  case ConnectivityManager.TYPE_WIFI:
                    rc = true;
                    break;

                  case ConnectivityManager.TYPE_ETHERNET:
                    Boolean supportEthernet = context.getResources ().getBoolean (R.bool.support_ethernet);
                    Logger.verbose (TAG, "canShareWithThisConnection: support_ethernet: " + supportEthernet);
                    if ((android.os.Build.VERSION.SDK_INT < 13) && !supportEthernet)
                      rc = false;
                    else
                      rc = true;
                    break;

                  default:
                    rc = false;
                }
            else
              rc = false;
          }

        return rc;
      }  // canShareWithThisConnection

    public String getEthernetTypeName ()
      {
        return getCurrentEthernetTypeName (m_context);
      }

    public static String getCurrentEthernetTypeName (Context context)
      {
        String rc;

        if (context == null)
          rc = null;
        else
          {
            int sdk = Build.VERSION.SDK_INT;
            Logger.verbose (TAG, "getCurrentEthernetTypeName: sdk: " + sdk);
            Boolean supportEthernet = context.getResources ().getBoolean (R.bool.support_ethernet);
            Logger.verbose (TAG, "getCurrentEthernetTypeName: support_ethernet: " + supportEthernet);
            // The same API 13 / support_ethernet gate as canShareWithConnection. Returns null when
            // the gate fails or there is no Ethernet network info.
            if ((sdk >= 13) || supportEthernet)
              {
                rc = null;

                // get connectivity manager
                ConnectivityManager mgr = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
                if (mgr != null)
                  {
                    NetworkInfo network = mgr.getNetworkInfo (ConnectivityManager.TYPE_ETHERNET);
                    if (network != null)
                      {
                        Logger.debug (TAG, "getCurrentEthernetTypeName: returns " + network.getTypeName ());
                        rc = network.getTypeName ();
                      }
                  }
                if (rc == null)
                  Logger.debug (TAG, "getCurrentEthernetTypeName: returns null");
              }
            else
              {
                Logger.debug (TAG, "getCurrentEthernetTypeName: returns null");
                rc = null;
              }
          }
        return rc;
      }  // getCurrentEthernetTypeName

    /***
     * Check whether or not a given access point is trusted by the user
     *
     * @param bssid basic service set identifier of access point to check
     */

    public boolean isTrusted (String bssid)
      {
        boolean rc = false;

        // A null or empty BSSID is never trusted; matching uses exact string equality.
        if ((bssid != null) && (bssid.length () > 0))
          {
            int i;
            for (i=0; i < m_trustedSettings.size (); i++)     // Look for a matching BSSID
              {
                TmsSettings settings = m_trustedSettings.get (i);
                String str = settings.getBssid ();
                if (str.equals (bssid))       // if found a matching BSSID
                  {
                    Logger.debug (TAG, "isTrusted: " + bssid + " is trusted.");
                    return true;
                  }
              }
          }

        Logger.debug (TAG, "isTrusted: " + bssid + " is NOT trusted.");
        return (rc);

      }  // isTrusted

    /**
     *  Get the most recently committed or selected TMS settings for the current access point
     */

    public TmsSettings getCurrentShareSettings ()
      {
        Logger.debug (TAG, "getCurrentShareSettings");

        int i;
        String bssid = WifiStateManager.getInstance ().getBssid ();
        String ssid = WifiStateManager.getInstance ().getSsid ();
        Logger.verbose (TAG, "current SSID is " + ssid);
        Logger.verbose (TAG, "current BSSID is " + bssid);
        // Without a Wi-Fi BSSID the Ethernet type name serves as both SSID and BSSID, so a wired
        // connection gets its own settings entry.
        if (bssid == null)
          {
            String en = getEthernetTypeName ();            // get the Ethernet type name
            if (en != null)
              {
                ssid = en;
                bssid = en;
              }
          }

        String name = m_context.getString (R.string.server_friendly_name);
        // A new object on every call; changing it has no effect until commitSettings. When nothing
        // matches, it keeps the resource friendly name, no media and untrusted.
        TmsSettings settings = new TmsSettings (bssid, ssid, name, false, false, false, false);
        if ((bssid != null) && (bssid.length () > 0))       // if access point defined
          {
            // prefer the committed settings when they belong to this access point
            if (m_committedSettings != null && bssid.equals (m_committedSettings.getBssid ()))
              {
                settings.setShareName (m_committedSettings.getShareName ());
                settings.setShareMusic (m_committedSettings.isShareMusic ());
                settings.setShareVideos (m_committedSettings.isShareVideos ());
                settings.setSharePhotos (m_committedSettings.isSharePhotos ());
                settings.setTrusted (m_committedSettings.isTrusted ());
              }
            else
              for (i=0; i < m_trustedSettings.size (); i++)     // Look for a matching BSSID
                {
                  TmsSettings nextSettings = m_trustedSettings.get (i);
                  String str = nextSettings.getBssid ();
                  if (str.equals (bssid))       // if found a matching BSSID
                    {
                      settings.setShareName (nextSettings.getShareName ());
                      settings.setShareMusic (nextSettings.isShareMusic ());
                      settings.setShareVideos (nextSettings.isShareVideos ());
                      settings.setSharePhotos (nextSettings.isSharePhotos ());
                      settings.setTrusted (nextSettings.isTrusted ());
                      break;
                    }
                }
          }
        String s = settings.getBssid () + " " + settings.getSsid () + " "
                   + settings.getShareName () + " " + settings.isShareMusic () + " "
                   + settings.isShareVideos () + " " + settings.isSharePhotos () + " "
                   + settings.isTrusted ();
        Logger.verbose (TAG, "getCurrentShareSettings, settings=" + s);
        return settings;

      }  // getCurrentShareSettings

    /**
     * Save TMS settings for the current access point.
     * The helper thread writes them to the app preferences.
     *
     * @param settings TmsSettings to be saved
     */

    public void commitSettings (TmsSettings settings)
      {
        Logger.debug (TAG, "commitSettings:");

        String s = settings.getBssid () + " " + settings.getSsid () + " "
                   + settings.getShareName () + " " + settings.isShareMusic () + " "
                   + settings.isShareVideos () + " " + settings.isSharePhotos () + " "
                   + settings.isTrusted ();
        Logger.verbose (TAG, s);

        boolean applyNeeded = false;
        // A null or empty BSSID commits nothing, though TwonkyManager is still notified below.
        if ((settings.getBssid () != null) && (settings.getBssid ().length () > 0))
          {
            // The committed copy is kept even for an untrusted access point, so
            // getCurrentShareSettings shows the user's last choice.
            m_committedSettings = new TmsSettings (settings.getBssid (),
                                                    settings.getSsid (),
                                                    settings.getShareName (),
                                                    settings.isShareMusic (),
                                                    settings.isShareVideos (),
                                                    settings.isSharePhotos (),
                                                    settings.isTrusted ());

            if (settings.isTrusted ())     // if trusted
              {
                applyNeeded = true;

                int i;
                boolean found = false;
                for (i=0; i < m_trustedSettings.size (); i++)     // Look for a matching BSSID
                  {
                    TmsSettings nextSettings = m_trustedSettings.get (i);
                    String str = nextSettings.getBssid ();
                    if (str.equals (settings.getBssid ()))       // if found a matching BSSID
                      {
                        // The entry keeps its trusted flag; only the SSID, name and media options
                        // change.
                        nextSettings.setSsid (settings.getSsid ());
                        nextSettings.setShareName (settings.getShareName ());
                        nextSettings.setShareMusic (settings.isShareMusic ());
                        nextSettings.setShareVideos (settings.isShareVideos ());
                        nextSettings.setSharePhotos (settings.isSharePhotos ());
                        found = true;
                        break;
                      }
                  }
                if (!found)                         // BSSID not previously in allowed list
                  {
                    TmsSettings tmsSettings = new TmsSettings (settings.getBssid (),
                                     settings.getSsid (),
                                     settings.getShareName (),
                                     settings.isShareMusic (),
                                     settings.isShareVideos (),
                                     settings.isSharePhotos (),
                                     settings.isTrusted ());
                    m_trustedSettings.add (tmsSettings);
                  }
              }
            else  // saved SSID is not trusted, so remove from list of trusted SSIDs
              {
                int i;
                for (i=0; i < m_trustedSettings.size (); i++)     // Look for an exact match of the BSSID
                  {
                    TmsSettings nextSettings = m_trustedSettings.get (i);
                    if (nextSettings.getBssid ().equals (settings.getBssid ()))      // if matching BSSID found
                      {
                        // The keys of an access point that is no longer trusted are removed here
                        // at once. The BSSID list itself is rewritten by saveSettings on the
                        // helper thread.
                        SharedPreferences.Editor ed = TwonkyBeamApplication.getPreferences ().edit ();
                        String key1 = nextSettings.getBssid () + "," + "TmsShareSSID";
                        String key2 = nextSettings.getBssid () + "," + "TmsShareName";
                        String key3 = nextSettings.getBssid () + "," + "TmsShareMusic";
                        String key4 = nextSettings.getBssid () + "," + "TmsShareVideos";
                        String key5 = nextSettings.getBssid () + "," + "TmsSharePhotos";
                        ed.remove (key1);
                        ed.remove (key2);
                        ed.remove (key3);
                        ed.remove (key4);
                        ed.remove (key5);
                        ed.commit ();

                        m_trustedSettings.remove (i);
                        applyNeeded = true;
                        break;
                      }
                  }
              }

          }  // if SSID in settings is defined

        // The save runs on the helper thread. An untrusted access point that was never in the list
        // needs no save.
        if (applyNeeded)
          m_handler.sendEmptyMessage (HDLR_MSG_SAVE_SETTINGS);

        TwonkyManager.getInstance ().onTMSSettingsCommitted ();

      }  // commitSettings

    public void disableAutoClientConnect ()
    {
        Logger.debug (TAG, "disableAutoClientConnect");
        // Skipped only when the cached state is already 0; the unknown state -1 always sends.
        if (m_autoClientConnectState == 0)
            Logger.debug (TAG, "disableAutoClientConnect() already disabled");
        else
        {
            m_handler.removeMessages (HDLR_MSG_SET_AUTO_CLIENT_CONNECT);
            m_handler.sendMessage (m_handler.obtainMessage (HDLR_MSG_SET_AUTO_CLIENT_CONNECT, 0, 0));
        }
    } // disableAutoClientConnect

    /**
     * Enable auto client connect, causes call to be sent to Twonky to have Twonky start sharing.
     */

    public void enableAutoClientConnect ()
      {
        Logger.debug (TAG, "enableAutoClientConnect");
        // Skipped only when the cached state is already 1; the unknown state -1 always sends.
        if (m_autoClientConnectState == 1)
          Logger.debug (TAG, "disableAutoClientConnect() already enabled");
        else
          {
            m_handler.removeMessages (HDLR_MSG_SET_AUTO_CLIENT_CONNECT);
            m_handler.sendMessage (m_handler.obtainMessage (HDLR_MSG_SET_AUTO_CLIENT_CONNECT, 1, 0));
          }
      }  // enableAutoClientConnect

    /**
     * Reconfigure server by applying the share settings again.
     */

    public void reconfigServer ()
      {
        Logger.debug (TAG, "reconfigServer");
        m_handler.removeMessages (HDLR_MSG_SET_SHARE_SETTINGS);
        m_handler.sendEmptyMessage (HDLR_MSG_SET_SHARE_SETTINGS);
      }  // reconfigServer

    /**
     * Send message to start sleep timer.
     */

    private void enableSleepTimer ()
      {
        Logger.debug (TAG, "enableSleepTimer");

        m_handler.removeMessages (HDLR_MSG_CHECK_SLEEP_TIMER);
        m_handler.sendEmptyMessage (HDLR_MSG_CHECK_SLEEP_TIMER);
      }  // enableSleepTimer

    /**
     * Convert the given media options into an single string.
     */

    public String getFormattedMediaOptions (boolean music, boolean videos, boolean photos)
      {
        String s;

        // The codes are case-sensitive: "M" is music only but "m" is videos and photos, "P" is
        // photos only but "p" is music and videos, "V" is videos only but "v" is music and photos.
        // applySettings and disableMediaSharing compare the server's mediatypefilter with this
        // string by exact equality. A code that differs from what the server reports back makes
        // every apply write the filter again.
        if (music)
          if (videos)
            if (photos)
              s = "A";                // music, videos, and photos
            else
              s = "p";                // music, and videos
          else if (photos)
            s = "v";                  // music and photos
          else
            s = "M";                  // music only

        else if (videos)
          if (photos)
            s = "m";                  // videos and photos
          else
            s = "V";                  // videos only

        else if (photos)
          s = "P";                    // photos only

        else
          s = "X";                    // none of the audio/video types

        Logger.debug (TAG, "getFormattedMediaOptions: returning " + s);
        return s;

      }  // getFormattedMediaOptions

    /**
     *  Enable the usage reporting feature.
     */

    public void enableUsageReporting ()
      {
        Logger.debug (TAG, "enableUsageReporting");

        // The preference is stored before the message is posted, so the choice outlasts the app
        // process.
        AppPreferences.setTmsDataSharing (true); //  save the flag
        m_usageReporting = true;
        m_handler.removeMessages (HDLR_MSG_SET_USAGE_REPORTING);
        m_handler.sendEmptyMessage (HDLR_MSG_SET_USAGE_REPORTING);

      }  // enableUsageReporting

    /**
     *  Disable the usage reporting feature.
     */

    public void disableUsageReporting ()
      {
        Logger.debug (TAG, "disableUsageReporting");

        AppPreferences.setTmsDataSharing (false);      // save the flag
        m_usageReporting = false;
        m_handler.removeMessages (HDLR_MSG_SET_USAGE_REPORTING);
        m_handler.sendEmptyMessage (HDLR_MSG_SET_USAGE_REPORTING);

      }  // disableUsageReporting

    /**
     * Save settings to Twonky Server ini file.
     *
     * @return true if success, false otherwise
     */

    public boolean saveToINIFile (String friendlyName, String contentDir, String mediaFilter, String usageReporting,
                                  String language, String appID)
      {
        // Each non-null argument replaces the first line that starts with its key; a null argument
        // leaves that line alone. Keys not found are written just before the "#end of file" line,
        // so a source without that line gets no added keys.
        Logger.debug (TAG, "saveToINIFile");

        boolean writeFriendlyName = (friendlyName != null) ? true : false;
        boolean writeContentDir = (contentDir != null) ? true : false;
        boolean writeLanguage = (language != null) ? true : false;
        boolean writeMediaFilter = (mediaFilter != null) ? true : false;
        boolean writeUsageReporting = (usageReporting != null) ? true : false;
        boolean writeAppId = (appID != null) ? true : false;

        String mmFusionUrl = "http://api.media-host.example";
        boolean writeMMFusionUrl = (mmFusionUrl != null) ? true : false;
        String securePath = NmcManager.getSecuredDir ();
        boolean writeSecurePath = (securePath != null);

        // usageReportingAllowed is a constant false, so enablereporting is always written as 0.
        if (!usageReportingAllowed)
          usageReporting = "0";

        boolean success = true;
        boolean disableTMSBeam = true;

        String srcName;
        String dstName = null;

        File filesDir = m_context.getFilesDir ();       // get context file dir
        File pFilesDir = filesDir.getParentFile ();     // get parent of file dir
        File file = new File (pFilesDir.getPath (), "twonkyserver-twbb.ini");

        // An existing twonkyserver-twbb.ini is moved to the .bak name and rewritten from it. If
        // the rename fails, nothing is written and the file stays as it was.
        if (file.exists ())             // if twonkyserver-twbb.ini exists
          {
            srcName = "twonkyserver-twbb.ini";
            dstName = "twonkyserver-twbb.bak";

            File file2 = new File (pFilesDir.getPath (), dstName);
            success = file.renameTo (file2);
            if (!success)
              {
                Logger.error (TAG, "saveToINIFile, renameTo: failed");
                success = false;
              }
            else
              {
                srcName = dstName;
                dstName = "twonkyserver-twbb.ini";
              }
          }
        else                            // twonkyserver-twbb.ini does not exist
          {
            // First save: an empty twonkyserver-twbb.ini is created and filled from
            // twonkyserver.ini. Failing that, it is filled from twonkyserver-default.ini, which is
            // extracted from the tmsini.zip asset when absent.
            try
              {
                success = file.createNewFile ();
              }
            catch (IOException e)
              {
                Logger.error (TAG, "saveToINIFile, createNewFile: failed " + e);
                success = false;
              }
            if (!success)
              {
                Logger.error (TAG, "saveToINIFile, createNewFile: failed");
                srcName = null;
              }
            else
              {
                srcName = "twonkyserver.ini";
                dstName = "twonkyserver-twbb.ini";
                file = new File (pFilesDir.getPath (), srcName);
                if (!file.exists ())
                  {
                    srcName = "twonkyserver-default.ini";
                    dstName = "twonkyserver-twbb.ini";
                    file = new File (pFilesDir.getPath (), srcName);
                    if (!file.exists ())
                      unpackZip ("tmsini.zip", pFilesDir.getPath ());
                  }
              }
          }

        if (success)
          {
            Logger.verbose (TAG, "srcName = " + srcName + ", dstName = " + dstName);
            File oldFile = new File (pFilesDir.getPath (), srcName);
            File newFile = new File (pFilesDir.getPath (), dstName);
            long srcFileLength = oldFile.length ();
            Logger.verbose (TAG, "srcSize = " + srcFileLength);

            BufferedReader fileIn = null;
            BufferedWriter fileOut = null;
            try
              {
                // Both files are read and written as UTF-16. Java's UTF-16 reader detects the byte
                // order mark, and the writer puts one at the start of the output.
                fileIn = new BufferedReader (new InputStreamReader (new FileInputStream (oldFile), "UTF-16"));
                fileOut = new BufferedWriter (new OutputStreamWriter (new FileOutputStream (newFile), "UTF-16"));
              }
            catch (IOException ioe)
              {
                Logger.error (TAG, "saveToINIFile: FileWriter failed");
                return false;
              }
            catch (Exception ioe)
              {
                Logger.error (TAG, "saveToINIFile: FileReader failed");
                return false;
              }

            boolean done = false;
            while (!done)
              {
                String text = "";
                boolean textRead = true;
                try
                  {
                    text = fileIn.readLine ();
                  }
                catch (IOException e)
                  {
                    Logger.error (TAG, "saveToINIFile: readLine: failed");
                    textRead = false;
                  }
                if ((!textRead) || (text == null))
                  {
                    Logger.error (TAG, "saveToINIFile: textRead=" + textRead + ", done reading");
                    done = true;
                  }
                else
                  {

                    // modify friendlyname
                    if (text.startsWith ("friendlyname") && writeFriendlyName)
                      {
                        Logger.debug (TAG, "saveToINIFile: writing friendlyname");
                        text = "friendlyname=" + friendlyName;
                        writeFriendlyName = false;
                      }

                    // modify contentdir
                    else if (text.startsWith ("contentdir") && writeContentDir)
                      {
                        Logger.debug (TAG, "saveToINIFile: writing contentdir");
                        text = "contentdir=" + contentDir;
                        writeContentDir = false;
                      }

                    // modify language
                    else if (text.startsWith ("language") && writeLanguage)
                      {
                        Logger.debug (TAG, "saveToINIFile: writing language");
                        text = "language=" + language;
                        writeLanguage = false;
                      }

                    // modify mediatypefilter
                    else if (text.startsWith ("mediatypefilter") && writeMediaFilter)
                      {
                        Logger.debug (TAG, "saveToINIFile: writing mediatypefilter");
                        text = "mediatypefilter=" + mediaFilter;
                        writeMediaFilter = false;
                      }

                    // modify enablereporting
                    else if (text.startsWith ("enablereporting") && writeUsageReporting)
                      {
                        Logger.debug (TAG, "saveToINIFile: writing enablereporting");
                        text = "enablereporting=" + usageReporting;
                        writeUsageReporting = false;
                      }

                    // keep an existing reportingappid
                    else if (text.startsWith ("reportingappid"))
                      {
                        // An existing reportingappid line is kept unchanged, and appID is then not
                        // appended.
                        writeAppId = false;
                      }

                    // modify mediafusionserverurl
                    else if (text.startsWith ("mediafusionserverurl") && writeMMFusionUrl)
                      {
                        Logger.debug (TAG, "saveToINIFile: writing mediafusionserverurl");
                        text = "mediafusionserverurl=" + mmFusionUrl;
                        writeMMFusionUrl = false;
                      }

                    // modify secure_folder_path
                    else if (text.startsWith ("secure_folder_path") && writeSecurePath)
                      {
                        Logger.debug (TAG, "saveToINIFile: writing secure_folder_path");
                        text = "secure_folder_path=" + securePath;
                        writeSecurePath = false;
                      }

                    // drop disablemytwonky, it is written again before "#end of file"
                    else if (text.startsWith ("disablemytwonky") && disableTMSBeam)
                      {
                        // Every disablemytwonky line before the end marker is dropped, since
                        // disableTMSBeam stays true until the marker. Exactly one
                        // disablemytwonky=1 is written there instead.
                        Logger.debug (TAG, "saveToINIFile: overwrite disablemytwonky");
                        continue;
                      }
                    else if (text.startsWith ("#end of file"))
                      {
                        try
                          {
                            if (writeFriendlyName)
                              {
                                Logger.debug (TAG, "saveToINIFile: writing friendlyname=" + friendlyName);
                                fileOut.write ("friendlyname=" + friendlyName);
                                fileOut.newLine ();
                                writeFriendlyName = false;
                              }
                            if (writeContentDir)
                              {
                                Logger.debug (TAG, "saveToINIFile: writing contentdir=" + contentDir);
                                fileOut.write ("contentdir=" + contentDir);
                                fileOut.newLine ();
                                writeContentDir = false;
                              }
                            if (writeLanguage)
                              {
                                Logger.debug (TAG, "saveToINIFile: writing language=" + language);
                                fileOut.write ("language=" + language);
                                fileOut.newLine ();
                                writeLanguage = false;
                              }
                            if (writeMediaFilter)
                              {
                                Logger.debug (TAG, "saveToINIFile: writing mediatypefilter=" + mediaFilter);
                                fileOut.write ("mediatypefilter=" + mediaFilter);
                                fileOut.newLine ();
                                writeMediaFilter = false;
                              }
                            if (writeUsageReporting)
                              {
                                Logger.debug (TAG, "saveToINIFile: writing enablereporting=" + usageReporting);
                                fileOut.write ("enablereporting=" + usageReporting);
                                fileOut.newLine ();
                                writeUsageReporting = false;
                              }
                            if (writeAppId)
                              {
                                Logger.debug (TAG, "saveToINIFile: writing reportingappid=" + appID);
                                fileOut.write ("reportingappid=" + appID);
                                fileOut.newLine ();
                                writeAppId = false;
                              }
                            if (writeMMFusionUrl)
                              {
                                Logger.debug (TAG, "saveToINIFile: writing mediafusionserverurl=" + mmFusionUrl);
                                fileOut.write ("mediafusionserverurl=" + mmFusionUrl);
                                fileOut.newLine ();
                                writeMMFusionUrl = false;
                              }
                            if (writeSecurePath)
                              {
                                Logger.debug (TAG, "saveToINIFile: writing secure_folder_path=" + securePath);
                                fileOut.write ("secure_folder_path=" + securePath);
                                fileOut.newLine ();
                                writeSecurePath = false;
                              }
                            if (disableTMSBeam)
                              {
                                Logger.debug (TAG, "saveToINIFile: writing disablemytwonky=1");
                                fileOut.write ("disablemytwonky=1");
                                fileOut.newLine ();
                                disableTMSBeam = false;
                              }
                          }
                        catch (IOException e)
                          {
                            Logger.error (TAG, "saveToINIFile: write() failed");
                            success = false;
                            done = true;
                          }
                      }

                    try
                      {
                        // The current line, the "#end of file" marker included, is written after
                        // any keys appended above.
                        fileOut.write (text);
                        fileOut.newLine ();
                      }
                    catch (IOException ioe)
                      {
                        Logger.error (TAG, "saveToINIFile: write() failed");
                        success = false;
                        done = true;
                      }
                  }  // else text read

              }  // while !done

            try
              {
                if (fileIn != null)
                  fileIn.close ();
                if (fileOut != null)
                  fileOut.close ();
              }
            catch (IOException ioe)
              {

              }

            if (!success)
              {
                // On failure the backup is renamed back to twonkyserver-twbb.ini, restoring the
                // previous content.
                if (srcName.equals ("twonkyserver-twbb.bak"))
                  {
                    File file4 = new File (pFilesDir.getPath (), "twonkyserver-twbb.ini");
                    oldFile.renameTo (file4);
                  }
                Logger.debug (TAG, "saveToINIFile: failed");
              }
            else
              {
                if (srcName.equals ("twonkyserver-twbb.bak"))   // if read from backup
                  oldFile.delete ();                    // delete backup file

                // check dstSize
                newFile = new File (pFilesDir.getPath (), "twonkyserver-twbb.ini");
                long dstFileLength = newFile.length ();
                Logger.debug (TAG, "dstSize = " + dstFileLength);
                Logger.debug (TAG, "saveToINIFile: succeeded");
              }

          }  // if success

       return success;

      }  // saveToINIFile

    /**
     * Send message to restart TMS.
     */

    public void restartTMS ()
      {
        Logger.debug (TAG, "restartTMS");

        // The restart command is sent only after beginServerRestart has set
        // WAITING_TO_RESTART_SERVER; in any other state this call is ignored. The cached port is
        // cleared so the next RPC reads db.info again.
        if (m_serverState.equals (ServerState.WAITING_TO_RESTART_SERVER))
          {
            m_portNum = null;
            m_handler.sendEmptyMessage (HDLR_MSG_RESTART_TMS);
          }
        else
          {
            Logger.error (TAG, "restartTMS: wrong state, not restarting TMS, mServerState = " + m_serverState);
          }
      }  // restartTMS

    public void onStackRestartCompleted ()
      {
        Logger.debug (TAG, "stackRestartCompleted");

        // m_restarting is cleared before the queued work is posted, because retryRPCCommands and
        // the share-settings code do nothing while a restart is in progress.
        m_restarting = false;   // TMS restarted
        m_serverState = ServerState.SERVER_IS_UP;

        if (!m_pendingMessages.isEmpty ())      // if there are pending messages
          m_handler.sendEmptyMessage (HDLR_MSG_RETRY_RPC_COMMANDS);

        // Share settings requested during the restart were only flagged by applySettings or
        // disableMediaSharing; they are applied now.
        if (m_sharePending)
          m_handler.sendEmptyMessage (HDLR_MSG_SET_SHARE_SETTINGS);

      }  // stackRestartCompleted

    /**
     * Send message to rescan TMS.
     */

    public void rescanTMS ()
      {
        Logger.debug (TAG, "rescanTMS");
        m_handler.sendEmptyMessage (HDLR_MSG_RESCAN_TMS);
      }  // rescanTMS

    public void queueShareLocalFile (String url)
      {
        // A null url posts nothing.
        if (url != null)
          {
            Message msg = m_handler.obtainMessage (HDLR_MSG_SHARE_LOCAL_FILE, url);
            m_handler.sendMessage (msg);
          }
      }

    public String getItemPath (String de)
      {
        Logger.debug (TAG, "getItemPath: bkm=" + de);
        String rc;
        // A null argument returns null without an RPC.
        if (de == null)
          rc = null;
        else
          rc = invokeNMCRPC ("get_item_path?server=" + de);
        return rc;
      }

    private String doShareLocalFile (String url)
      {
        Logger.verbose (TAG, "doShareLocalFile: fileUrl=" + url);
        String str = null;

        if (url != null)
          {
            // The callers pass the url already URL-encoded, so the command is sent as it is.
            String path = "share_local_file?" + url;
            str = invokeRPC (path);
          }

        return str;
      }

    public String shareLocalFile (String url)
      {
        String rc = null;

        try
          {
            // Runs the RPC on the calling thread. The url is encoded here, so "a b" is sent as
            // "share_local_file?a+b". queueShareLocalFile passes the url as given to the helper thread.
            rc = doShareLocalFile (URLEncoder.encode (url, "UTF-8"));
          }
        catch (UnsupportedEncodingException ex)
          {

          }
        return rc;
      }

    /**
     * Unpack the specified file to the specified directory.
     *
     * @param assetName name of asset file to unpack
     * @param dir path to directory to unpack to
     */

    private void unpackZip (String assetName, String dir)
      {
        Logger.debug (TAG, "unpackZip()" + assetName);
        InputStream is;
        ZipInputStream zis = null;
        try
          {
            is = m_context.getAssets ().open (assetName);
            zis = new ZipInputStream (is);

            ZipEntry ze;
            while ((ze = zis.getNextEntry ()) != null)
              {
                String fileName = ze.getName ();
                // Entry names are used as relative paths under dir. Files are written without
                // creating parent directories, so a file in a subdirectory needs that directory's
                // entry earlier in the archive.
                writeZipEntry (zis, fileName, dir);
              }
            zis.close ();
          }

        catch (IOException e)
          {
            Logger.error (TAG, "unpackZip() failed");
          }

        finally
          {
            if (zis != null)
              try
                {
                  zis.close ();
                }
              catch (IOException ioe)
                {

                }
          }

      }  // unpackZip

    /**
     * Write a single file entry from a zip file.
     *
     * @param fis zip stream positioned at the entry
     * @param fileName name of file entry, a trailing slash marks a directory
     * @param directory output directory, must not end in slash
     * @exception IOException
     */

    private void writeZipEntry (InputStream fis, String fileName, String directory) throws IOException
      {
        byte[] buffer = new byte[4096];
        String outFilename = directory + "/" + fileName;

        Logger.debug (TAG, "Writing: " + outFilename);

        // Zip directory entries end with '/'.
        if (!outFilename.endsWith ("/"))        // if file name
          {
            OutputStream fos = new FileOutputStream (outFilename);

            int numBytes;
            // ZipInputStream.read returns -1 at the end of the current entry, so this copies just
            // one entry.
            while ((numBytes = fis.read (buffer)) > 0)
              fos.write (buffer, 0, numBytes);

            fos.close ();
          }
        else                              // else directory name
            createDir (outFilename);

      }  // writeZipEntry

    /**
     * Create a directory if does not already exist.
     *
     * @param name directory to create
     */

    private void createDir (String name)
      {
        File file = new File (name);
        if (file.exists () && file.isDirectory ())
          {
            Logger.debug (TAG, "createDir: directory already exists: " + name);
          }
        else if (!file.mkdirs ())
          Logger.error (TAG, "createDir: could not create directory: " + name);
        else
          Logger.debug (TAG, "createDir: created directory: " + name);

      }  // createDir

    /***
     * Restore the TmsSettings collection from app preferences file.
     */

    private void restoreSettings ()
      {
        Logger.debug (TAG, "restoreSettings");

        // clear trusted settings
        m_trustedSettings.clear ();

        // get preferences file handle
        SharedPreferences preferences = TwonkyBeamApplication.getPreferences ();

        // default value for sharing name
        String defaultName = m_context.getString (R.string.server_friendly_name);

        // restore TMS master switch
        m_mediaShareMode = AppPreferences.isTmsMasterShareMode ();

        // get list of trusted BSSIDs
        String str = preferences.getString ("TmsShareBSSIDList", "");
        // A missing or empty list restores no entries.
        if (!str.equals (""))   // if list of trusted BSSIDs defined
          {
            boolean done = false;
            int idx1 = 0;
            int idx2;
            int maxLen = str.length ();
            while (!done)
              {
                // The list holds BSSIDs separated by commas. For example "A,B" yields entries "A"
                // and "B", whose fields come from keys such as "A,TmsShareSSID".
                idx2 = str.indexOf (',', idx1);
                if (idx2 == -1)
                  {
                    done = true;
                    idx2 = maxLen;
                  }
                String bssid = str.substring (idx1, idx2);
                String key1 = bssid + "," + "TmsShareSSID";
                String key2 = bssid + "," + "TmsShareName";
                String key3 = bssid + "," + "TmsShareMusic";
                String key4 = bssid + "," + "TmsShareVideos";
                String key5 = bssid + "," + "TmsSharePhotos";

                String ssidName = preferences.getString (key1, " ");
                String shareName = preferences.getString (key2, defaultName);
                boolean music = preferences.getBoolean (key3, false);
                boolean videos = preferences.getBoolean (key4, false);
                boolean photos = preferences.getBoolean (key5, false);

                // Only trusted access points are stored, so every restored entry is trusted.
                // Missing keys default to the SSID " ", the resource share name and no media.
                TmsSettings settings = new TmsSettings (bssid, ssidName, shareName, music, videos, photos, true);
                m_trustedSettings.add (settings);
                Logger.verbose (TAG, "settings " + settings);

                if (!done)
                  {
                    idx1 = idx2 + 1;
                    maxLen = str.length ();
                  }

              }  // while

          }  // if list of BSSIDs is defined

      }  // restoreSettings

    /***
     * Save the TmsSettings collection to app preferences file.
     *
     */

    private void saveSettings ()
      {
        Logger.debug (TAG, "saveSettings");

        SharedPreferences.Editor ed = TwonkyBeamApplication.getPreferences ().edit ();

        TmsSettings settings;
        String str = "";
        int i;
        for (i=0; i < m_trustedSettings.size (); i++)    // for each item in the list of trusted BSSID's
          {
            settings = m_trustedSettings.get (i);

            String bssid = settings.getBssid ();

            if ((bssid != null) && (bssid.length () > 0))      // if non-empty
              {
                // Commas go before every entry but the first, the format restoreSettings splits
                // on.
                if (i != 0)
                  str += ",";       // concatenate a comma separator
                str += bssid;       // concatenate BSSID
              }

            String key1 = bssid + "," + "TmsShareSSID";
            String key2 = bssid + "," + "TmsShareName";
            String key3 = bssid + "," + "TmsShareMusic";
            String key4 = bssid + "," + "TmsShareVideos";
            String key5 = bssid + "," + "TmsSharePhotos";
            ed.putString (key1, settings.getSsid ());
            ed.putString (key2, settings.getShareName ());
            ed.putBoolean (key3, settings.isShareMusic ());
            ed.putBoolean (key4, settings.isShareVideos ());
            ed.putBoolean (key5, settings.isSharePhotos ());

          }

        // Per-BSSID keys of access points that lost trust were removed in commitSettings; this
        // writes the list and the remaining entries.
        ed.putString ("TmsShareBSSIDList", str);
        ed.commit ();

      }  // saveSettings

    /**
     * Open and read the file "db.info", extracting the fields "sp" and save them.
     *
     * @return port number
     */

    public String getPortNum ()
      {
        if (m_portNum != null)
          return m_portNum;

        Logger.debug (TAG, "getPortNum");

        String portnum = null;
        String text;
        File filesDir = m_context.getFilesDir ();           // get context file dir
        File pFilesDir = filesDir.getParentFile ();
        // db.info sits in the parent of the app's files directory, the same directory as the ini
        // files.
        File file = new File (pFilesDir.getPath (), "db.info");
        Logger.verbose (TAG, "db.info");

        if (file.exists ())
          {
            Logger.debug (TAG, "file exists");

            BufferedReader dbInfoReader = null;
            try
              {
                dbInfoReader = new BufferedReader (new InputStreamReader (new FileInputStream (file)));
                boolean done = false;
                while (!done)
                  {
                    text = dbInfoReader.readLine ();
                    Logger.verbose (TAG, "text = " + text);
                    if (text == null)                     // end of file without a port number
                      done = true;
                    else if (text.startsWith ("sp:"))
                      {
                        // Example: the line "sp:9000" yields "9000". An "sp:" line with nothing
                        // after it is ignored and reading goes on with the next line.
                        portnum = text.substring (3);
                        if ((portnum != null) && (portnum.length () > 0))
                          {
                            Logger.debug (TAG, "portnum " + portnum);
                            done = true;
                          }
                      }
                  }
              }
            catch (IOException e)
              {
                Logger.error (TAG, "IOException " + e);
              }
            finally
              {
                if (dbInfoReader != null)
                  {
                    try
                      {
                        dbInfoReader.close ();
                      }
                    catch (IOException e)
                      {

                      }
                  }
              }

          }       // if db.info exists
        else      // else db.info does not exist
          {
            Logger.debug (TAG, "file does not exist");
          }

        // Only a non-zero port is cached. A null or zero result leaves m_portNum null, so the next
        // call reads db.info again; the value read is still returned.
        if ((portnum != null) && (Integer.valueOf (portnum).intValue () != 0))
          {
            m_portNum = portnum;
            Logger.debug (TAG, "getPortNum: " + m_portNum);
          }
        else
          {
            Logger.warn (TAG, "getPortNum: invalid port number!!!");
          }

        return (portnum);

      }  // getPortNum

    /**
     * Get the RPC URL from the port number.  E.g., return "http://127.0.0.1:9000/rpc".
     */

    private String getRPCURL ()
      {
        String rc = null;
        String baseURL = getBaseURL ();
        if (baseURL == null)
          Logger.warn (TAG, "getRPCURL, no RPC URL available");
        else
          {
            rc = baseURL + "/rpc";
            Logger.debug (TAG, "getRPCURL: " + rc);
          }

        return rc;
      }

    /**
     * Get the NMC RPC URL from the port number.  E.g., return "http://127.0.0.1:9000/nmc/rpc".
     */

    private String getNMCRPCURL ()
      {
        String rc = null;
        String baseURL = getBaseURL ();
        if (baseURL == null)
          Logger.warn (TAG, "getNMCRPCURL, no NMC RPC URL available");
        else
          {
            rc = baseURL + "/nmc/rpc";
            Logger.debug (TAG, "getNMCRPCURL: " + rc);
          }

        return rc;
      }

    /**
     * Get the Base URL from the port number.  E.g., return "http://127.0.0.1:9000".
     */

    private String getBaseURL ()
      {
        String rc = null;
        String portnum = getPortNum ();
        if (portnum != null)
          {
            rc = "http://127.0.0.1:" + portnum;
            Logger.debug (TAG, "getBaseURL: " + rc);
          }
        else
          {
            Logger.warn (TAG, "getBaseURL, no base URL available");
          }

        return rc;
      }

    /**
     *  Send an RPC command to Twonky, return the response.
     */

    private String invokeRPC (String cmd)
      {
        Logger.debug (TAG, "invokeRPC: cmd=" + cmd);
        String rc = null;

        // The URL is rebuilt on each call from the cached port and is null when no port is known.
        m_rpcUrl = getRPCURL ();  // get the URL

        if (m_rpcUrl != null)       // if URL defined
          {
            String url = m_rpcUrl + "/" + cmd;
            Logger.debug (TAG, "RPC request = " + url);
            try
              {
                // A null result, including after an IllegalStateException, is what callers treat
                // as the server not running.
                rc = HttpUtils.fetchWithRetries (url, 2000, 1);
              }
            catch (IllegalStateException e)
              {
                Logger.error (TAG, "invokeRPC IllegalStateException " + e.getMessage ());
              }

            Logger.debug (TAG, "RPC response = " + rc);
          }
        else
          Logger.debug (TAG, "mRPCURL is null");

        return rc;

      }  // invokeRPC

    private String invokeNMCRPC (String cmd)
      {
        Logger.debug (TAG, "invokeNMCRPC: cmd=" + cmd);
        String rc = null;

        // get the NMC URL
        String url = getNMCRPCURL ();

        if (url != null)              // if URL defined
          {
            url += ("/" + cmd);
            Logger.verbose (TAG, "NMC RPC request = " + url);
            rc = HttpUtils.fetchWithRetries (url, 2000, 1);
            Logger.debug (TAG, "NMC RPC response = " + rc);
          }

        else
          Logger.debug (TAG, "nmcRPC URL is null");

        return rc;

      }  // invokeNMCRPC

    /***
     * Send RPC commands to Twonky to set the sharing name and media options.
     * If media sharing is enabled the settings of the current access point are applied,
     * otherwise all media types are removed from sharing.
     *
     */

    private boolean setShareSettings ()
      {
        Logger.debug (TAG, "setShareSettings: mMediaShareMode = " + m_mediaShareMode);
        // Chosen again on every apply and retry, so a mode change between retries is picked up.
        return (m_mediaShareMode) ? applySettings () : disableMediaSharing ();
      }  // setShareSettings

    /**
     * Apply the share settings for this access point.
     *
     * @return true if needs restart, false otherwise
     */

    private boolean applySettings ()
      {
        boolean needToRestartInd = false;

        Logger.debug (TAG, "applySettings");

        if (!m_mediaShareMode)      // if sharing is disabled
          {
            Logger.debug (TAG, "applySettings: do nothing, sharing disabled");
            m_serverState = ServerState.SERVER_IS_UP;
          }
        else if (m_restarting)      // if server restarting
          {
            // Nothing is sent while the stack restarts. m_sharePending makes
            // onStackRestartCompleted post the share settings afterwards.
            Logger.debug (TAG, "applySettings: pending mTMSRestarting is true");
            m_sharePending = true;
          }
        else
          {
            // Each option is read first and written only when it differs. Applying unchanged
            // settings therefore sends no set_option and skips the restart check. A missing
            // response at any step schedules a retry, and that retry runs setShareSettings again
            // from the first option.
            boolean trackChanges = false;
            m_sharePending  = false;

            m_serverState = ServerState.APPLYING_SETTINGS;

            TmsSettings settings = getCurrentShareSettings ();
            String name = settings.getShareName ();
            // Uri.encode escapes the name for the query string. The unescaped name is what the
            // get_option result is compared against.
            String friendlyNameCmd = "set_option?friendlyname=" + Uri.encode (name);
            String mediaOptions = getFormattedMediaOptions (settings.isShareMusic (), settings.isShareVideos (), settings.isSharePhotos ());
            String mediaFilterCmd = "set_option?mediatypefilter=" + mediaOptions;
            String autoConnectCmd = "set_option?clientautoenable";

            String status;

            status = invokeRPC ("get_option?friendlyname");
            if (status == null)                         // if no response, TMS is not running, schedule retry
              {
                Logger.verbose (TAG, "applySettings: pending friendlyname");
                trackChanges = true;
                retry (ServerState.APPLY_SETTINGS_RETRY, ServerState.APPLY_SETTINGS_FAILED);
              }

            else
              {
                if (!status.equals (name))
                  {
                    Logger.verbose (TAG, "applySettings: applying friendlyname");
                    trackChanges = true;
                    String response = invokeRPC (friendlyNameCmd);
                    if (response == null)                   // if no response, TMS is not running, schedule retry
                      {
                        Logger.verbose (TAG, "applySettings: pending friendlyname");
                        retry (ServerState.APPLY_SETTINGS_RETRY, ServerState.APPLY_SETTINGS_FAILED);
                        return needToRestartInd;
                      }
                  }

                status = invokeRPC ("get_option?mediatypefilter");
                if (status == null)                         // if no response, TMS is not running, schedule retry
                  {
                    Logger.verbose (TAG, "applySettings: pending mediatypefilter");
                    trackChanges = true;
                    retry (ServerState.APPLY_SETTINGS_RETRY, ServerState.APPLY_SETTINGS_FAILED);
                  }

                else
                  {
                    if (!status.equals (mediaOptions))
                      {
                        Logger.verbose (TAG, "applySettings: applying mediatypefilter");
                        trackChanges = true;
                        String response = invokeRPC (mediaFilterCmd);
                        if (response == null)                   // if no response, TMS is not running, schedule retry
                          {
                            Logger.verbose (TAG, "applySettings: pending mediatypefilter");
                            retry (ServerState.APPLY_SETTINGS_RETRY, ServerState.APPLY_SETTINGS_FAILED);
                            return needToRestartInd;
                          }
                      }

                    status = invokeRPC ("get_option?clientautoenable");
                    if (status == null)                         // if no response, TMS is not running, schedule retry
                      {
                        Logger.verbose (TAG, "applySettings: pending auto client connect");
                        trackChanges = true;
                        retry (ServerState.APPLY_SETTINGS_RETRY, ServerState.APPLY_SETTINGS_FAILED);
                      }

                    else
                      {
                        // Only the answer "0" leads to enabling; any other answer leaves
                        // clientautoenable as it is.
                        if (status.equals ("0"))
                          {
                            Logger.verbose (TAG, "applySettings: applying auto client connect");
                            trackChanges = true;
                            String response = invokeRPC (autoConnectCmd + "=1");
                            if (response == null)                   // if no response, TMS is not running, schedule retry
                              {
                                Logger.verbose (TAG, "applySettings: pending auto client connect");
                                retry (ServerState.APPLY_SETTINGS_RETRY, ServerState.APPLY_SETTINGS_FAILED);
                                return needToRestartInd;
                              }
                          }

                        // When no restart is needed, the state goes from here through
                        // CHECKING_SERVER_RESTART_PENDING (set in checkForRestartPending) to
                        // SERVER_IS_UP. When a restart is needed, the handler's call to
                        // beginServerRestart moves it to WAITING_TO_RESTART_SERVER.
                        m_serverState = ServerState.SETTINGS_APPLIED;

                        // if friendlyname,  mediatypefilter or auto client connect was set then
                        // determine if TMS needs to do a reconfig and reconfig it
                        if (trackChanges && checkForRestartPending ())
                          {
                            Logger.verbose (TAG, "applySettings: need to restart TMS");
                            needToRestartInd = true;
                          }
                        else
                          {
                            Logger.verbose (TAG, "applySettings: no need to restart TMS");
                            m_serverState = ServerState.SERVER_IS_UP;
                          }
                      }
                  }
              }
          }

        return needToRestartInd;

      }  // applySettings

    /**
     * Remove all media types from the share settings for this access point.
     *
     * @return true if needs restart, false otherwise
     */

    private boolean disableMediaSharing ()
      {
        boolean needToRestartInd = false;

        Logger.debug (TAG, "disableMediaSharing:");

        if (m_mediaShareMode)  // if sharing is enabled
          {
            Logger.debug (TAG, "disableMediaSharing: do nothing, sharing enabled");
            m_serverState = ServerState.SERVER_IS_UP;
          }
        else                      // else sharing is disabled
          {
            if (m_restarting)   // server restart in progress
              {
                Logger.debug (TAG, "disableMediaSharing: pending mTMSRestarting = true");
                m_sharePending = true;
              }
            else
              {
                boolean trackChanges = false;
                m_sharePending  = false;

                m_serverState = ServerState.APPLYING_SETTINGS;
                // "X" removes every media type from the filter. The share name is left as it is in
                // this mode.
                String mediaOptions = getFormattedMediaOptions (false, false, false);
                String mediaFilterCmd = "set_option?mediatypefilter=" + mediaOptions;
                String autoConnectCmd = "set_option?clientautoenable";

                String status;

                status = invokeRPC ("get_option?mediatypefilter");
                if (status == null)                         // if no response, TMS is not running, schedule retry
                  {
                    Logger.verbose (TAG, "disableMediaSharing: pending mediatypefilter");
                    trackChanges = true;
                    retry (ServerState.APPLY_SETTINGS_RETRY, ServerState.APPLY_SETTINGS_FAILED);
                  }

                else
                  {
                    if (!status.equals (mediaOptions))
                      {
                        Logger.verbose (TAG, "disableMediaSharing: applying mediatypefilter");
                        trackChanges = true;
                        String response = invokeRPC (mediaFilterCmd);
                        if (response == null)                   // if no response, TMS is not running, schedule retry
                          {
                            Logger.verbose (TAG, "disableMediaSharing: pending mediatypefilter");
                            retry (ServerState.APPLY_SETTINGS_RETRY, ServerState.APPLY_SETTINGS_FAILED);
                            return needToRestartInd;
                          }
                      }

                    status = invokeRPC ("get_option?clientautoenable");               // get autoclientconnect flag
                    if (status == null)                         // if no response, TMS is not running, schedule retry
                      {
                        Logger.verbose (TAG, "disableMediaSharing: pending auto client connect");
                        trackChanges = true;
                        retry (ServerState.APPLY_SETTINGS_RETRY, ServerState.APPLY_SETTINGS_FAILED);
                      }

                    else
                      {
                        // Only the answer "1" leads to disabling; any other answer leaves
                        // clientautoenable as it is.
                        if (status.equals ("1"))
                          {
                            Logger.verbose (TAG, "disableMediaSharing: applying auto client connect");
                            trackChanges = true;
                            String response = invokeRPC (autoConnectCmd + "=0");
                            if (response == null)                   // if no response, TMS is not running, schedule retry
                              {
                                Logger.verbose (TAG, "disableMediaSharing: pending auto client connect");
                                retry (ServerState.APPLY_SETTINGS_RETRY, ServerState.APPLY_SETTINGS_FAILED);
                                return needToRestartInd;
                              }
                          }

                        m_serverState = ServerState.SETTINGS_APPLIED;

                        // if mediatypefilter or auto client connect was set then
                        // determine if TMS needs to do a reconfig and reconfig it
                        if (trackChanges && checkForRestartPending ())
                          {
                            Logger.verbose (TAG, "disableMediaSharing: need to restart TMS");
                            needToRestartInd = true;
                          }
                        else
                          {
                            Logger.verbose (TAG, "disableMediaSharing: no need to restart TMS");
                            m_serverState = ServerState.SERVER_IS_UP;
                          }
                      }
                  }
              }
          }

        return needToRestartInd;
      }  // disableMediaSharing

    /**
     * Retry sending RPC commands that failed previously.
     * Commands are sent until one of them succeeds or the queue is empty.
     *
     * @return true if needs restart, false otherwise
     */

    private boolean retryRPCCommands ()
      {
        boolean needToRestartInd = false;

        Logger.debug (TAG, "retryRPCCommands");

        // Queued commands wait until onStackRestartCompleted clears m_restarting and posts
        // HDLR_MSG_RETRY_RPC_COMMANDS.
        if (!m_restarting)      // if can do retries
          {
            boolean commandSucceeded = false;
            do
              {
                if (m_pendingMessages.isEmpty ())          // there are no more pending messages
                  return needToRestartInd;

                Message msg = m_pendingMessages.get (0);

                ActionResult result = null;
                switch (msg.what)
                  {
                    case HDLR_MSG_SET_USAGE_REPORTING:
                      // Passing false here postpones the restart check to a single check after the
                      // loop.
                      result = setUsageReporting (false); // don't check server restart pending
                      break;

                    case HDLR_MSG_SET_AUTO_CLIENT_CONNECT:
                      result = setAutoClientConnect (false, msg.arg1 == 1); // don't check server restart pending
                      break;

                    case HDLR_MSG_REPORT_STATS_NOW:
                      result = reportStatsNow (false); // don't check server restart pending
                      break;

                    default:
                      break;

                  }
                // A command leaves the queue only when it succeeded or failed. A failed command is
                // dropped so the next one is tried, and the loop stops at the first success. The
                // queue is filled only while m_restarting is true, by setUsageReporting,
                // setAutoClientConnect and reportStatsNow.
                if ((result != null) && (result.succeeded || result.failed))
                  {
                    m_pendingMessages.remove (0);
                    if (result.succeeded)                       // if RPC command succeeded
                      commandSucceeded = true;
                  }
                else                                            // retry scheduled, resume on the retry timer
                  return needToRestartInd;
              }
            while (!commandSucceeded);

            // a command went through, check whether the server has to restart
            needToRestartInd = checkForRestartPending ();
          }
        else                              // else mTMSRestarting is true, can't do retry action now
          {
            Logger.debug (TAG, "retryRPCCommands: pending mTMSRestarting = true");
          }

        return needToRestartInd;

      }  // retryRPCCommands

    /**
     * Set the usage reporting flag.
     *
     * Reporting is only enabled when usageReportingAllowed is set.
     */

    private ActionResult setUsageReporting (boolean checkServerRestartPending)
      {
        Logger.debug (TAG, "setUsageReporting: checkServerRestart=" + checkServerRestartPending);

        ActionResult result = new ActionResult ();

        // While restarting, a new Message with the same what is queued for retryRPCCommands, no
        // RPC is sent, and the result is deferred.
        if (m_restarting)     // if restart previously issued
          {
            // can't invoke command now, log and retry later
            Logger.debug (TAG, "setUsageReporting: pending mTMSRestarting");
            Message msg = new Message ();
            msg.what = HDLR_MSG_SET_USAGE_REPORTING;
            m_pendingMessages.add (msg);
            result.deferred = true;
          }
        else
          {
            String enableUsageCmd;
            // Because usageReportingAllowed is false, this always sends enablereporting=0.
            if (!m_usageReporting || !usageReportingAllowed)
              enableUsageCmd = "set_option?enablereporting=0";
            else
              enableUsageCmd = "set_option?enablereporting=15";
            String response = invokeRPC (enableUsageCmd);
            if (response == null)                   // if no response, TMS is not running, schedule retry
              {
                Logger.verbose (TAG, "setUsageReporting: pending usage reporting");
                // Passing the current state twice leaves m_serverState unchanged whether a retry
                // is scheduled or the command fails.
                result = retry (m_serverState, m_serverState);
              }
            else                        // else TMS sent a response, set succeeded
              {
                result.succeeded = true;
                if (checkServerRestartPending)
                  result.needsRestart = checkForRestartPending ();  // check to see if server restart is pending
              }
          }
        return result;
      }  // setUsageReporting

    /**
     * Set the auto client connect.
     *
     * @param enable true to enable auto-client-connect, false to disable
     */
    private ActionResult setAutoClientConnect (boolean checkServerRestartPending, boolean enable)
      {
        Logger.debug (TAG, "setAutoClientConnect: checkServerRestart=" + checkServerRestartPending
                + ", enableAutoClientConnect=" + enable);

        ActionResult result = new ActionResult ();

        if (m_restarting)       // if restart previously issued
          {
            // can't invoke command now, log and retry later
            Logger.debug (TAG, "setAutoClientConnect: pending mTMSRestarting");
            Message msg = new Message ();
            msg.what = HDLR_MSG_SET_AUTO_CLIENT_CONNECT;
            // arg1 keeps the requested value, so the queued retry sends the same one.
            msg.arg1 = enable ? 1:0;
            m_pendingMessages.add (msg);
            result.deferred = true;
          }
        else
          {
            String enableAutoClientConnectCmd;
            if (enable)
              enableAutoClientConnectCmd = "set_option?clientautoenable=1";
            else
              enableAutoClientConnectCmd = "set_option?clientautoenable=0";
            String response = invokeRPC (enableAutoClientConnectCmd);
            if (response == null)                                   // if no response, TMS is not running, schedule retry
              {
                Logger.verbose (TAG, "setAutoClientConnect: pending usage reporting");
                result = retry (m_serverState, m_serverState);
              }
            else                        // else TMS sent a response, set succeeded
              {
                result.succeeded = true;
                if (checkServerRestartPending)
                  result.needsRestart = checkForRestartPending ();  // check to see if server restart is pending
              }
          }
        return result;
      }  // setAutoClientConnect

    /**
     * Ask the server to report the usage statistics now.
     *
     */
    private ActionResult reportStatsNow (boolean checkServerRestartPending)
      {
        Logger.debug (TAG, "reportStatsNow: checkServerRestart=" + checkServerRestartPending);

        ActionResult result = new ActionResult ();
        if (m_restarting)       // if restart previously issued
          {
            // can't invoke command now, log and retry later
            Logger.debug (TAG, "reportStatsNow: pending mTMSRestarting");
            Message msg = new Message ();
            msg.what = HDLR_MSG_REPORT_STATS_NOW;
            m_pendingMessages.add (msg);
            result.deferred = true;
          }
        else
          {
            String response = invokeRPC ("report_statistics_now");
            if (response == null)                                   // if no response, TMS is not running, schedule retry
              {
                Logger.verbose (TAG, "reportStatsNow: pending usage reporting");
                result = retry (m_serverState, m_serverState);
              }
            else                                  // else TMS sent a response, set succeeded
              {
                result.succeeded = true;
                if (checkServerRestartPending)
                  result.needsRestart = checkForRestartPending ();  // check to see if server restart is pending
              }
          }
        return result;
      }  // reportStatsNow

    /**
     * Begin the process of invoking Twonky server restart.  TwonkyManager is asked
     * to restart the stack; restartTMS() then sends the restart command.
     */

    private void beginServerRestart ()
      {
        Logger.debug (TAG, "restartingTM");

        // Repeated requests during a restart are ignored. m_restarting stays true until
        // onStackRestartCompleted, and meanwhile commands are queued or skipped instead of sent.
        if (!m_restarting)                // if restart not in progress
          {
            m_restarting = true;               // restart in progress
            m_serverState = ServerState.WAITING_TO_RESTART_SERVER;
            TwonkyManager.getInstance().onTMSStackRestart();
          }

      }  // beginServerRestart

    /**
     * Check to see if server restart is pending.
     *
     * @return true if server restart is pending, false otherwise
     */

    private boolean checkForRestartPending ()
      {
        boolean rc = false;

        Logger.debug (TAG, "checkForRestartPendin");

        if (!m_restarting)          // if server restart not currently in progress
          {
            m_serverState = ServerState.CHECKING_SERVER_RESTART_PENDING;
            String response = invokeRPC ("info_status");
            // With no reply this schedules a restart-check retry and returns false. While a
            // restart is in progress it returns false without sending an RPC.
            if (response == null)
              {
                Logger.verbose (TAG, "checkForRestartPending: pending check for restart");
                retry (ServerState.CHECK_SERVER_RESTART_PENDING_RETRY, ServerState.CHECK_SERVER_RESTART_PENDING_FAILED);
              }
            else
              {
                String substr = "restartpending";
                int idx = response.indexOf (substr, 0);
                if (idx != -1)                        // if sub-string found, check if pending restart is true
                  {
                    // "restartpending" has 14 characters, and the extra 1 skips the separator
                    // after it. For a response "restartpending=1" found at index 0, the flag is
                    // read at index 15. The bounds test keeps charAt inside the string when the
                    // key ends the response. Any character other than '1' means no restart is
                    // needed.
                    int len = substr.length () + 1;   // skip the separator after the key
                    if ((idx + len) < response.length ())
                      if (response.charAt (idx + len) == '1')
                        rc = true;        // TMS needs a server restart
                  }
              }
          }

        return (rc);

      }  // checkForRestartPending

    /**
     * Invoke the rescan RPC.
     */

    private void startRescan ()
      {
        Logger.debug (TAG, "startResca");

        // A rescan requested during a restart is dropped, not queued.
        if (!m_restarting)    // if stack not currently being restarted
            invokeRPC ("rescan");

      }  // startRescan

    /**
     * Retry the operation that just failed.  This method is called when
     * an RPC gets no response.
     *
     * @param retryState   state to assign to mServerState if retries scheduled
     * @param failureState state to assign to mServerState if retries fail
     * @return result with either retryScheduled or failed set
     */

    private ActionResult retry (ServerState retryState, ServerState failureState)
      {
        Logger.debug (TAG, "retry: mServerState = " + m_serverState + " mRetryCount = " + m_retryCount);

        ActionResult result = new ActionResult ();

        // Called after an RPC returned null. While the budget lasts, each call uses one retry and
        // schedules the timer. At zero the state becomes failureState, TwonkyManager is told about
        // the error, and no further retry is posted.
        if (m_retryCount > 0)     // if more retries can be scheduled
          {
            // retry after delay
            m_serverState = retryState;
            m_retryCount -= 1;

            // There is a single retry message. The timer handler decides what to resume from
            // m_pendingMessages and from m_serverState (APPLY_SETTINGS_RETRY, RESTART_SERVER_RETRY
            // or CHECK_SERVER_RESTART_PENDING_RETRY).
            m_handler.sendEmptyMessageDelayed (HDLR_MSG_RETRY_TIMER, 500);

            result.retryScheduled = true;
          }

        else                              // else m_retryCount = 0, fail now
          {
            Logger.error (TAG, "retry: unsuccessful mServerState = " + m_serverState);
            m_serverState = failureState;

            TwonkyManager.getInstance ().onTMSSettingsError ();

            result.failed = true;
          }

        return result;

      }  // retry

    /**
     *
     * @return true if streaming, false otherwise
     */
    private boolean isStreaming()
    {
        Logger.verbose (TAG, "isStreaming");
        String streamActive = invokeRPC("stream_active");
        if (streamActive != null)
        {
            // "SA:1" in the reply means a stream is active; no reply counts as not streaming.
            if (streamActive.contains("SA:1"))
                return true;
        }
        return false;
    }

    /**
     * Called by the helper thread to check get_idle_time, as part of the periodic timer
     * check of the media share state, to determine if sleep is allowed.
     *
     * @return true if sleeping, false otherwise
     */

    private boolean isSleeping ()
      {
        String status = invokeRPC ("get_idle_time");
        Logger.debug (TAG, "isSleep() " + status);
        boolean rc = (status != null) && (status.contains ("CDS idle time") && status.contains ("sleep mode"));

        return rc;
      }  // isSleeping

    /*------------------------------------------------------------------------*/

    private class HelperThread extends Thread
    {
        private Handler handler;
        private final CountDownLatch ready = new CountDownLatch (1);

        /***
         * Returns the name of the given message id.
         *
         */

        private final String messageName (int id)
        {
            String s;

            switch (id) {
            case HDLR_MSG_SAVE_SETTINGS:
                s = "HDLR_MSG_SAVE_SETTINGS";
                break;

            case HDLR_MSG_SET_SHARE_SETTINGS:
                s = "HDLR_MSG_SET_SHARE_SETTINGS";
                break;

            case HDLR_MSG_SET_USAGE_REPORTING:
                s = "HDLR_MSG_SET_USAGE_REPORTING";
                break;

            case HDLR_MSG_SET_AUTO_CLIENT_CONNECT:
                s = "HDLR_MSG_SET_AUTO_CLIENT_CONNECT";
                break;

            case HDLR_MSG_REPORT_STATS_NOW:
                s = "HDLR_MSG_REPORT_STATS_NOW";
                break;

            case HDLR_MSG_RESTART_TMS:
                s = "HDLR_MSG_RESTART_TMS";
                break;

            case HDLR_MSG_RESCAN_TMS:
                s = "HDLR_MSG_RESCAN_TMS";
                break;

            case HDLR_MSG_RETRY_TIMER:
                s = "HDLR_MSG_RETRY_TIMER";
                break;

            case HDLR_MSG_RETRY_RPC_COMMANDS:
                s = "HDLR_MSG_RETRY_RPC_COMMANDS";
                break;

            case HDLR_MSG_CHECK_SLEEP_TIMER:
                s = "HDLR_MSG_CHECK_SLEEP_TIMER";
                break;

            case HDLR_MSG_SHARE_LOCAL_FILE:
                s = "HDLR_MSG_SHARE_LOCAL_FILE";
                break;

            case HDLR_MSG_QUIT_LOOPER:
                s = "HDLR_MSG_QUIT_LOOPER";
                break;

            // Used only for logging; unknown ids log as an empty name.
            default:
                s = "";
                break;
            }

            return s;

        } // messageName

        /*------------------------------------------------------------------------*/

        @Override
        public void run ()
        {
            // Looper.prepare must come before the Handler is created, because the Handler binds to
            // this thread's looper. All handler work, including every blocking RPC, then runs one
            // message at a time on this thread.
            Looper.prepare ();

            handler = new Handler () {
                @Override
                public void handleMessage (final Message msg) {
                    boolean needToRestartInd;
                    boolean allowSleepInd;
                    ActionResult result;

                    Logger.verbose (TAG, "Helper thread got message: " + messageName (msg.what));

                    switch (msg.what) {
                    case HDLR_MSG_SAVE_SETTINGS:
                        saveSettings ();
                        break;

                    case HDLR_MSG_SET_SHARE_SETTINGS:
                        // Each new command resets the shared retry budget to 6. retry() posts
                        // HDLR_MSG_RETRY_TIMER 500 ms later each time, so a server that never
                        // answers is given up on after six delayed retries, about 3 seconds plus
                        // the time spent in the RPCs.
                        m_retryCount = 6;       // retries are ~500 ms apart
                        needToRestartInd = setShareSettings ();
                        if (needToRestartInd)
                            beginServerRestart ();
                        else
                            enableSleepTimer ();
                        break;

                    case HDLR_MSG_SET_USAGE_REPORTING:
                        m_retryCount = 6; // retries are ~500 ms apart
                        result = setUsageReporting (true);
                        if (result.succeeded && result.needsRestart)
                            beginServerRestart ();
                        break;

                    case HDLR_MSG_SET_AUTO_CLIENT_CONNECT:
                        m_retryCount = 6; // retries are ~500 ms apart


                        // If TwonkyManager exists but is not initialized yet, the request is
                        // reposted after 1 s, replacing any queued one, and no RPC is sent. When
                        // there is no TwonkyManager instance, the call goes ahead.
                        if (TwonkyManager.getInstance () != null && !TwonkyManager.getInstance ().isInitialized ()) {
                            Logger.info (TAG, "handleMessage, Twonky stack not ready yet, delay auto client connect call");
                            removeMessages (HDLR_MSG_SET_AUTO_CLIENT_CONNECT);
                            sendMessageDelayed (obtainMessage (msg.what, msg.arg1, msg.arg2), 1000);
                            break;
                        }

                        // Here needToRestartInd carries the requested flag (arg1 1 = enable, 0 =
                        // disable), not a restart decision.
                        needToRestartInd = msg.arg1 == 1;
                        result = setAutoClientConnect (true, needToRestartInd); // check for server restart pending
                        if (result.succeeded) {
                            // The cached state changes only on success. A deferred or failed
                            // request leaves it unchanged, so the next enable or disable call is
                            // not suppressed.
                            m_autoClientConnectState = msg.arg1;
                        }
                        if (result.succeeded && result.needsRestart)
                            beginServerRestart ();
                        else {
                            // Without a restart: when auto client connect is enabled, sleep
                            // polling starts. When it is disabled or still unknown, TwonkyManager
                            // is told at once that sleep is allowed.
                            if (m_autoClientConnectState == 1)
                                enableSleepTimer ();
                            else
                                TwonkyManager.getInstance ().onTMSSleepingStatusChanged (true);
                        }
                        break;

                    case HDLR_MSG_REPORT_STATS_NOW:
                        m_retryCount = 6; // retries are ~500 ms apart
                        result = reportStatsNow (true);
                        if (result.succeeded && result.needsRestart)
                            beginServerRestart ();
                        break;

                    case HDLR_MSG_RESTART_TMS: {
                        // The state is RESTARTING_SERVER while the RPC is in flight. After a
                        // response it becomes SERVER_RESTARTING, and onStackRestartCompleted later
                        // sets SERVER_IS_UP.
                        m_serverState = ServerState.RESTARTING_SERVER;
                        String response = invokeRPC ("restart");
                        // The budget is reset before retry() below reads it. Placing this after
                        // the retry call would leave the restart with whatever count earlier
                        // commands left behind.
                        m_retryCount = 6; // retries are ~500 ms apart
                        if (response == null) // if no response, TMS is not running or could not restart, schedule retry
                            retry (ServerState.RESTART_SERVER_RETRY, ServerState.RESTART_SERVER_FAILED);
                        else
                            // else response received, TMS server restarted
                            m_serverState = ServerState.SERVER_RESTARTING;
                    }
                    break;

                    case HDLR_MSG_RESCAN_TMS:
                        startRescan ();
                        break;

                    // Queued commands are retried before the state-based step. Whatever needs a
                    // restart leads to at most one beginServerRestart below.
                    case HDLR_MSG_RETRY_TIMER: {
                        needToRestartInd = false;

                        // retry signal received
                        if (!m_pendingMessages.isEmpty ())  // if there are pending messages
                            needToRestartInd |= retryRPCCommands ();

                        if (m_serverState.equals (ServerState.APPLY_SETTINGS_RETRY))
                            needToRestartInd |= setShareSettings ();

                        else if (m_serverState.equals (ServerState.RESTART_SERVER_RETRY)) {
                            needToRestartInd = false;       // the restart is already being retried
                            String status = invokeRPC ("restart");
                            if (status == null)
                                retry (ServerState.RESTART_SERVER_RETRY, ServerState.RESTART_SERVER_FAILED);
                            else
                                m_serverState = ServerState.SERVER_RESTARTING;
                        }

                        else if (m_serverState.equals (ServerState.CHECK_SERVER_RESTART_PENDING_RETRY))
                            needToRestartInd |= checkForRestartPending ();

                        // restart the stack if any command requires it
                        if (needToRestartInd)
                            beginServerRestart ();

                    }
                    break;

                    case HDLR_MSG_RETRY_RPC_COMMANDS: {
                        if (!m_pendingMessages.isEmpty ())  // if there are pending messages
                        {
                            m_retryCount = 6; // retries are ~500 ms apart
                            if (retryRPCCommands ())
                                beginServerRestart ();
                        }
                    }
                    break;

                    // The check posts itself again every TMS_SLEEP_TIMER_INTERVAL.
                    // enableSleepTimer removes any queued check before sending a new one, so only
                    // one chain runs.
                    case HDLR_MSG_CHECK_SLEEP_TIMER: {
                        // check to see if server may go to sleep
                        allowSleepInd = true;
                        // With auto client connect disabled nothing is shared, so sleep is allowed
                        // without asking the server. In the unknown state (-1) the server is
                        // queried, the same as when enabled.
                        if (m_autoClientConnectState == 0) {
                            Logger.debug (TAG, "handleMessage() allow sleeping as we are not sharing anything");
                        }
                        else {
                            // Sleep needs the idle report and no active stream. A missing reply
                            // from get_idle_time counts as not sleeping.
                            if (!isSleeping() || isStreaming())
                                allowSleepInd = false;
                        }
                        TwonkyManager.getInstance().onTMSSleepingStatusChanged (allowSleepInd);

                        // post new delayed message
                        m_handler.sendEmptyMessageDelayed (HDLR_MSG_CHECK_SLEEP_TIMER, TMS_SLEEP_TIMER_INTERVAL);
                    }
                    break;

                    case HDLR_MSG_SHARE_LOCAL_FILE: {
                        Object obj = msg.obj;
                        if (obj instanceof String)
                            doShareLocalFile ((String) obj);
                    }
                    break;

                    case HDLR_MSG_QUIT_LOOPER:
                        // Ends Looper.loop and with it the helper thread; messages posted
                        // afterwards are not handled.
                        getLooper ().quit ();
                        break;
                    }
                }
            };
            Logger.verbose (TAG, "Thread created");
            // Counted down only after handler is assigned, so a wait in awaitReady that was not
            // interrupted finds the handler set.
            ready.countDown ();
            Looper.loop ();
        }

        public Handler getHandler () {
            return (handler);
        }

        public void awaitReady () {
            Logger.verbose (TAG, "Waiting for helper thread to start up.");
            try {
                ready.await ();
            }
            catch (InterruptedException e) {
                Logger.error (TAG, "Helper message handler startup interrupted: ", e);
            }
        }

    }  // HelperThread class definition

    /**
     * Internal class used to return a group of parameters in a single call.
     */

    private class ActionResult
      {
        /**
         * Each action method sets exactly one of deferred, succeeded, retryScheduled or failed.
         * needsRestart is set only together with succeeded, and only when the caller asked for the
         * check.
         */
        boolean deferred = false;           // action deferred
        boolean succeeded = false;          // action succeeded
        boolean retryScheduled = false;     // action was retried and retry was scheduled
        boolean failed = false;             // action failed
        boolean needsRestart = false;       // action succeeded, need to restart server

        // constructors
        public ActionResult ()
          {
          }
      }

    /**
     * Message ids for the helper handler (msg.what). They must stay distinct, and messageName and
     * handleMessage need a case for each.
     */
    private static final int HDLR_MSG_SAVE_SETTINGS             = 301;
    private static final int HDLR_MSG_SET_SHARE_SETTINGS        = 302;
    private static final int HDLR_MSG_SET_USAGE_REPORTING       = 303;
    private static final int HDLR_MSG_SET_AUTO_CLIENT_CONNECT   = 304;
    private static final int HDLR_MSG_REPORT_STATS_NOW          = 305;
    private static final int HDLR_MSG_RESTART_TMS               = 306;
    private static final int HDLR_MSG_RESCAN_TMS                = 307;
    private static final int HDLR_MSG_RETRY_TIMER               = 308;
    private static final int HDLR_MSG_RETRY_RPC_COMMANDS        = 309;
    private static final int HDLR_MSG_CHECK_SLEEP_TIMER         = 310;
    private static final int HDLR_MSG_SHARE_LOCAL_FILE          = 311;
    private static final int HDLR_MSG_QUIT_LOOPER               = 312;
    /**
     * 3 * 60 * 1000 = 180000 ms, so the sleep check runs every 3 minutes.
     */
    private static final int TMS_SLEEP_TIMER_INTERVAL = 3 * 60 *1000;

    /*---------------------------------------------------------------------------*/

  }  // TMSManager class definition
