/*
 * Plays streamed or local media through native player libraries, exposing a MediaPlayer-style API
 * that is guarded by a Java state machine. A caller obtains an instance from CreatePlayer,
 * supplies a URI or settings bundle through setDataSource, and calls prepareAsync, which fills
 * defaults into the bundle and hands it to nativeinit together with a weak reference to the
 * player. Native code reports progress through the static notify method. notify posts Messages to
 * an EventHandler bound to the creating thread's looper, and the handler updates fields, moves the
 * state and calls the registered listeners. A once-a-second CHECK_PLAYER_ALV check, together with
 * shouldRetry, turns freezes and failures into a reset and re-prepare while the duration is still
 * unknown. The HDMI and Wi-Fi P2P receivers are registered in start and removed in reset, and they
 * forward connection changes to the native side.
 */
package com.pv.pvpcsplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.AndroidException;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * Streaming media player backed by the native pvpcsplayer libraries.
 */
public class PVPCSPlayer implements PlayerInterface {

    // Native Methods
    private native void nativeinit(Object weak_this, Bundle settings_bundle);

    private native void nativereset();

    private native void nativestart();

    private native void nativepauseresume(boolean pause);

    /**
     * Callers pass the value given to seekto, which is range-checked against mDuration, the
     * duration reported by the native side.
     */
    private native void nativeseek(int sec);

    private native void nativeswitchtotrack(int trackType, int trackId);

    private native void nativeupdatemirroringconnectionstatus(int type, boolean state);

    /**
     * Used only by getCurrentPosition, and only outside the idle, preparing and prepared states.
     */
    private native int nativegetposition();

    /**
     * Takes no argument. setDisplay assigns mNativeSurface just before calling it, and
     * prepareAsync calls it again right before nativeinit.
     */
    private native void nativesetvideosurface();

    /**
     * Called from start when the context or activity is missing, or when the SurfaceView given to
     * setDisplay belongs to a different activity.
     */
    private native void nativeblockpremiumcontent();

    /**
     * The handler treats 100000 as normal speed, and the freeze check runs only at that rate.
     */
    private native void nativesetrate(int rate);

    /**
     * Fed by checkScreenCapture from the FLAG_SECURE bit of the player activity's window.
     */
    private native void nativesetscreencapturedisabled(boolean flag);

    // Member variables
    @SuppressWarnings("unused")
    public int mNativeContext = 0; /* accessed by native methods */
    @SuppressWarnings("unused")
    public int mNativeListenerContext = 0; /* accessed by native methods */
    /**
     * Static, so every instance reports the same value from getAudioSessionId.
     */
    public static int mAudioSessionId = 0; /* accessed by native methods */
    @SuppressWarnings("unused")
    public Surface mNativeSurface; /* accessed by native methods */
    /**
     * Stays null only when neither the current nor the main looper exists. notify skips posting in
     * that case.
     */
    private EventHandler eventHandler = null;
    /**
     * Milliseconds, and 0 until MEDIA_DURATION_EVENT arrives. While it is 0, seekto has no upper
     * bound and shouldRetry is allowed to retry.
     */
    private int mDuration = 0;
    /**
     * Written by progress events. getCurrentPosition asks the native side instead of reading this.
     */
    private int mPosition = 0;
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    /**
     * Filled by MEDIA_SET_VIDEO_SARSIZE, which notify posts right after each video size event.
     */
    private int mClipSarWidth = 0;
    private int mClipSarHeight = 0;
    /**
     * Counts re-prepares done by shouldRetry. reset leaves it alone, so the count carries across
     * retries. It is cleared when shouldRetry gives up or when a video freeze message arrives.
     */
    private int mRetryCount = 0;
    /**
     * Stays -1 until the native side reports a bitrate. prepareAsync and shouldRetry write it into
     * the bundle as the starting bitrate.
     */
    private int mBitrate = -1;
    /**
     * Written into the bundle as the peak. A start failure lowers it to one below the current
     * bitrate.
     */
    private int mPeakBitrate = 1900000;
    /**
     * -1 means no value. The freeze check uses a ceiling of -1 to choose a start-failure event
     * over a plain error.
     */
    private int mBitrate_floor = -1;
    private int mBitrate_ceiling = -1;
    /**
     * -1 means no seek is waiting. Otherwise it holds the latest seekto target, and DO_SEEK acts
     * only if its argument still equals this value.
     */
    private int mPendingSeekPosition = -1;
    /**
     * The number of one-second checks allowed without a freeze-reset message before an error is
     * raised. A settings bundle can override it.
     */
    private int mFreezeThreshold = 15;
    /**
     * Caps how many consecutive re-prepares shouldRetry performs before it reports the error.
     */
    private int mMaxAutoRetry = 5;
    /**
     * When false, a freeze detected by the periodic check raises nothing. The native side can
     * clear it through MEDIA_AUDIO_OR_VIDEO_FREEZE.
     */
    private boolean mAutoRetryWhenAudioFroze = true;
    private boolean mAutoRetryWhenVideoFroze = true;
    private boolean mLimitBitrateWhenStartFailed = true;
    /**
     * Gates shouldRetry as a whole.
     */
    private boolean mAutoRetryWhenFail = true;
    /**
     * While true, the freeze counters are not advanced.
     */
    private boolean mBuffering = false;
    /**
     * Marks a preparation started internally, by a retry or by looping. MEDIA_INIT_COMPLETED then
     * restarts playback or notifies the listener late, instead of treating it as a fresh prepare.
     */
    private boolean mReprepare = false;
    private boolean mLoopMode = false;
    /**
     * Records whether onPrepared has already been delivered. shouldRetry keeps it across its
     * internal reset so the listener is not told twice.
     */
    private boolean mPreparedOnce = false;
    /**
     * Both counters go up on every periodic check and are zeroed by MEDIA_AUDIO_FREEZE and
     * MEDIA_VIDEO_FREEZE respectively.
     */
    private int mAudioFrozeCount = 0;
    private int mVideoFrozeCount = 0;
    /**
     * Passed to onPrepared. Only MEDIA_NOT_SEEKABLE writes it.
     */
    private boolean mSeekable = false;
    /**
     * Set by MEDIA_JAVA_SEEK_DISABLED. While true, seekto rejects any non-negative position.
     */
    private boolean mSeekDisabled = false;
    private State state = State.STATE_IDLE;
    /**
     * Replaced by the bundle passed to setDataSource(Bundle) and cleared by setDataSource(String).
     * prepareAsync adds defaults to it and passes it to nativeinit. reset keeps it, so the URI
     * stored in it survives retries and loops.
     */
    private Bundle mSettingsBundle = new Bundle();
    private String mUri;
    private PlayerInterface.OnPreparedListener mOnPreparedListener;
    private PlayerInterface.OnCompletionListener mOnCompletionListener;
    private PlayerInterface.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private PlayerInterface.OnSeekCompleteListener mOnSeekCompleteListener;
    private PlayerInterface.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private PlayerInterface.OnTextMediaDataListener mOnTextDataListener;
    private PlayerInterface.OnErrorListener mOnErrorListener;
    private PlayerInterface.OnInfoListener mOnInfoListener;
    /**
     * Set by shouldRetry when a retry starts from the paused state, so the automatic restart
     * pauses again.
     */
    private boolean mPauseAfterRestart = false;
    private int mPlaybackRate = 100000;
    /**
     * Empty until track data is parsed. getTrackInformation returns this same array.
     */
    private TrackInfo[] mTrackInfo = new TrackInfo[0];
    /**
     * Computed once, when the class initializes. When false, every constructor throws and
     * CreatePlayer returns null.
     */
    private static boolean sSupported = loadNativeLibraries();
    private boolean mHDMIPlugged = true;
    private boolean mScreenCaptureDisabled = false;
    /**
     * Keep start from registering a receiver twice, and let reset unregister only receivers that
     * are actually registered.
     */
    private boolean registeredReceiverHDMI = false;
    private boolean registeredReceiverWifi = false;
    /**
     * Read only by checkHdmiSecurity.
     */
    private boolean isDTCPSupported = false;
    private boolean HDMISecurityOK = false;
    /**
     * Static and shared by all instances, so creating a second player with a context replaces the
     * first player's context as well.
     */
    private static Context mPlayerContext = null;
    private final HDMIBroadcastReceiver mHDMIReceiver = new HDMIBroadcastReceiver();
    private final WifiP2PBroadcastReceiver mWifiP2PReceiver = new WifiP2PBroadcastReceiver();
    /**
     * Passed to nativeinit and handed back to notify, so the native side refers to the player only
     * through this weak reference.
     */
    private WeakReference<PVPCSPlayer> mSelf;

    /**
     * HDMI and MIRACAST are the type codes passed to nativeupdatemirroringconnectionstatus.
     */
    public static int HDMI = 0;
    public static int MIRACAST = 1;

    /**
     * Static as well. It is set by the two-argument CreatePlayer or setPlayerActivity, and start
     * compares it with the display's SurfaceView context.
     */
    private static Activity mPalyerActivity = null;

    /**
     * All other constructors chain to this one, so the support check and the handler setup happen
     * for every instance.
     */
    private PVPCSPlayer() throws InstantiationException {
        if (!sSupported) {
            throw new InstantiationException("Your device is not supported.");
        }
        mSelf = new WeakReference<PVPCSPlayer>(this);
        // Events are handled on the caller's looper, or else on the main looper
        Looper looper = Looper.myLooper();
        if (looper != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                eventHandler = new EventHandler(this, mainLooper);
            } else {
                eventHandler = null;
            }
        }
    }

    /**
     * Returns null instead of throwing on an unsupported device. The context and activity stored
     * here let start register its receivers and avoid blocking premium content.
     */
    @SuppressWarnings("unused")
    public static PlayerInterface CreatePlayer(Context ctx, Activity act) {
        PlayerInterface pl = null;
        try {
            PVPCSPlayer p = new PVPCSPlayer(ctx, act);
            pl = p;
        } catch (InstantiationException ex) {
            log(ex.toString());
        }
        return pl;
    }

    @SuppressWarnings("unused")
    public static PlayerInterface CreatePlayer() {
        PlayerInterface pl = null;
        try {
            PVPCSPlayer p = new PVPCSPlayer();
            pl = p;
        } catch (InstantiationException ex) {
            log(ex.toString());
        }
        return pl;
    }

    private PVPCSPlayer(Context ctx, Activity act)
            throws InstantiationException {
        this();
        mPlayerContext = ctx;
        mPalyerActivity = act;
    }

    @SuppressWarnings("unused")
    public static int setSurfaceType(SurfaceHolder holder) {
        int type = SurfaceHolder.SURFACE_TYPE_NORMAL;
        if (Build.MANUFACTURER.compareToIgnoreCase("Samsung") == 0
                && Build.VERSION.SDK_INT == 8) {
            log("use normal buffer for Samsung 2.2");
            holder.setType(type);
        } else {
            log("use push buffer");
            type = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
            holder.setType(type);
        }
        return type;
    }

    @SuppressWarnings("unused")
    public static int setSurfaceType(SurfaceView sf) {
        int type = SurfaceHolder.SURFACE_TYPE_NORMAL;
        SurfaceHolder sh = null;
        if (sf != null)
            sh = sf.getHolder();
        if (Build.MANUFACTURER.compareToIgnoreCase("Samsung") == 0
                && Build.VERSION.SDK_INT == 8) {
            log("use normal buffer for Samsung 2.2");
            sh.setType(type);
        } else {
            log("use push buffer");
            type = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
            sh.setType(type);
        }
        return type;
    }

    /**
     * Overwrites the static activity that start checks and that checkScreenCapture reads window
     * flags from.
     */
    public static void setPlayerActivity(Activity act) {
        mPalyerActivity = act;
    }

    /**
     * Posting instead of handling inline means the event runs on the handler's looper after the
     * messages already queued.
     */
    public void SendMessage(int msg, int val1, int val2, Object obj) {
        Message m = eventHandler.obtainMessage(msg, val1, val2, obj);
        eventHandler.sendMessage(m);
    }

    public void SendMessage(int msg) {
        log("SendMessage: msg=" + msg);
        eventHandler.sendEmptyMessage(msg);
    }

    /**
     * Starts or resumes playback. If playback had previously been paused,
     * playback will continue from where it was paused.
     * 
     * @throws IllegalStateException
     *             Player not in Prepared, Paused state, or in an error state.
     */
    public synchronized void start() throws IllegalStateException {
        log("start " + state);
        try {
            // setDisplay(SurfaceHolder) does not touch surfaceView, so the activity comparison
            // applies only to the SurfaceView overload.
            if (mPlayerContext == null || mPalyerActivity == null
                    || (surfaceView != null && mPalyerActivity != surfaceView.getContext())) {
                log("Context or activity are null, blocking premium content");
                nativeblockpremiumcontent();
            }
            // Registration needs a context. Without one the receivers stay unregistered and no
            // connection changes reach the native side.
            if (mPlayerContext != null) {
                if (registeredReceiverHDMI == false) {
                    log("Registering HDMI receiver in start()");
                    mPlayerContext.registerReceiver(
                            mHDMIReceiver,
                            new IntentFilter(
                                    "android.intent.action.HDMI_AUDIO_PLUG"));
                    registeredReceiverHDMI = true;
                } else {
                    log("HDMI receiver already registered");
                }
                if (registeredReceiverWifi == false) {
                    log("Registering WifiP2P receiver in start()");
                    mPlayerContext.registerReceiver(
                            mWifiP2PReceiver,
                            new IntentFilter(
                                    "android.net.wifi.p2p.CONNECTION_STATE_CHANGE"));
                    registeredReceiverWifi = true;
                } else {
                    log("WifiP2P receiver already registered");
                }
            }
            // Runs on every start, so a FLAG_SECURE change made while paused takes effect on
            // resume.
            checkScreenCapture();
            if (state == State.STATE_PREPARED) {
                nativestart();
                state = State.STATE_STARTED;
                // Started only here. The check reschedules itself every second until the state
                // becomes idle, and reset removes it.
                SendMessage(CHECK_PLAYER_ALV); // start periodic freeze check
            } else if (state == State.STATE_PAUSED
                    || state == State.STATE_SEEKING_PAUSED) {
                // A seekto still inside its 200 ms delay is issued at once when resuming from
                // PAUSED. In SEEKING_PAUSED the pending value is left for DO_SEEK to pick up.
                if (mPendingSeekPosition != -1) {
                    if (state == State.STATE_PAUSED) {
                        eventHandler.removeMessages(DO_SEEK);
                        log("Issue pending seek command");
                        int seekPos = mPendingSeekPosition;
                        mPendingSeekPosition = -1;
                        state = State.STATE_SEEKING_PAUSED;
                        nativeseek(seekPos);
                    }
                }
                nativepauseresume(false);
                state = State.STATE_STARTED;
            } else {
                throw new IllegalStateException("state =" + state);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (state == State.STATE_PREPARED) {
                log("Error starting player");
            } else {
                log("Error resuming player");
            }
            throw new IllegalStateException("state =" + state);
        }
        log("Playback started successfully");
    }

    // Tells the native side whether the activity window has FLAG_SECURE set
    private void checkScreenCapture() {
        log("Checking screen capture");
        if (mPalyerActivity != null) {
            int flagsSetByUser = mPalyerActivity.getWindow().getAttributes().flags;
            log("flagsSetByUser is " + flagsSetByUser);
            int flagSecure;
            flagSecure = WindowManager.LayoutParams.FLAG_SECURE;
            log("flagSecure is " + flagSecure);
            if ((flagsSetByUser & flagSecure) != 0) {
                log("FLAG_SECURE is set");
                nativesetscreencapturedisabled(true);
            } else {
                log("FLAG_SECURE is not set");
                nativesetscreencapturedisabled(false);
            }
        }
    }

    /**
     * Pauses playback. Call start() to resume.
     * 
     * @throws IllegalStateException
     *             The player is not started.
     */
    public synchronized void pause() throws IllegalStateException {
        log("pause " + state);

        if (state != State.STATE_STARTED) {
            throw new IllegalStateException("state =" + state);
        }
        try {
            nativepauseresume(true);
            state = State.STATE_PAUSED;
        } catch (Exception e) {
            e.printStackTrace();
            log("Error pausing player");
            throw new IllegalStateException("state =" + state);
        }
    }

    /**
     * The seek is deferred: the target is stored and a DO_SEEK is posted 200 ms later, replacing
     * any earlier one. For example, seekto(1000) followed by seekto(5000) within 200 ms results in
     * a single native seek to 5000.
     */
    public synchronized void seekto(int msec) throws IllegalArgumentException,
            IllegalStateException, UnsupportedOperationException {
        log("seekto " + state);

        // The disabled check applies only to non-negative positions, so a negative value is still
        // rejected with IllegalArgumentException.
        if (mSeekDisabled && msec >= 0)
            throw new UnsupportedOperationException("seek is disabled");

        // A negative position is rejected, and one above mDuration once the duration is known.
        // With mDuration at 60000, 60000 passes while 60001 and -1 throw.
        if (msec < 0 || (mDuration != 0 && msec > mDuration))
            throw new IllegalArgumentException("SeekPos(" + msec
                    + ") is not in the range of [0, " + mDuration + "]");

        // SEEKING is accepted but SEEKING_PAUSED is not, so a seek issued while a paused seek is
        // in flight throws.
        if (state != State.STATE_PAUSED && state != State.STATE_STARTED
                && state != State.STATE_SEEKING) {
            throw new IllegalStateException("state =" + state);
        }

        mPendingSeekPosition = msec;
        // Removing the queued DO_SEEK makes the latest call win and keeps the handler queue at one
        // seek at most.
        eventHandler.removeMessages(DO_SEEK);
        Message m = eventHandler.obtainMessage(DO_SEEK, msec, 0); // arg 1 for
                                                                    // position
        eventHandler.sendMessageDelayed(m, 200);// seek after 200ms
    }

    /**
     * Resets the MediaPlayer to its uninitialized state. After calling this
     * method, you will have to initialize it again by setting the data source
     * and calling prepare().
     */
    public synchronized void reset() {
        log("reset " + state);

        // state machine to change Idle state
        state = State.STATE_IDLE;

        mDuration = 0;
        mPosition = 0;
        mVideoHeight = 0;
        mVideoWidth = 0;
        mClipSarHeight = 0;
        mClipSarWidth = 0;
        mPendingSeekPosition = -1;
        // mUri can be cleared safely for the retry paths because prepareAsync has already copied
        // the URI into mSettingsBundle, where the next prepareAsync finds it.
        mUri = null;
        mBitrate_floor = -1;
        mBitrate_ceiling = -1;
        mPendingSeekPosition = -1;
        mAudioFrozeCount = 0;
        mVideoFrozeCount = 0;
        mReprepare = false;
        mSeekDisabled = false;
        mPreparedOnce = false;

        // drop pending seek and freeze checks
        eventHandler.removeMessages(DO_SEEK);
        eventHandler.removeMessages(CHECK_PLAYER_ALV);
        // The queued messages are removed before the native reset, so no seek or freeze check from
        // the old session runs against the new one.
        nativereset();
        if (mPlayerContext != null) {
            if (registeredReceiverHDMI == true) {
                // Unregister the HDMI broadcast receiver
                log("Unregistering HDMI Receiever in reset()");
                mPlayerContext.unregisterReceiver(mHDMIReceiver);
                registeredReceiverHDMI = false;
                // Once the receiver is gone, the native side is told the link is down, because
                // later plug events would no longer arrive.
                nativeupdatemirroringconnectionstatus(HDMI, false); // update
                														// HDMI
                														// disconnected
            } // end of if(registeredReceiverHDMI == true)
            if (registeredReceiverWifi == true) {
                log("Unregistering WifiP2P Receiever in reset()");
                mPlayerContext.unregisterReceiver(mWifiP2PReceiver);
                registeredReceiverWifi = false;
                nativeupdatemirroringconnectionstatus(MIRACAST, false); // update
                														// miracast
                														// disconnected
            } // end of if(registeredReceiverWifi == true)
        } // end of if (mPlayerContext != null)
    }

    /**
     * Outside PREPARED, STARTED and PAUSED, no native call is made. Posting MEDIA_UNSUPPORTED with
     * the rate as arg1 resets mPlaybackRate to 100000 and reports info code 9.
     */
    public synchronized void setRate(int rate) {
        log("setRate( " + rate + ") State = " + state);
        if (state == State.STATE_PREPARED || state == State.STATE_STARTED
                || state == State.STATE_PAUSED) {
            nativesetrate(rate);
            mPlaybackRate = rate;
        } else {
            SendMessage(MEDIA_UNSUPPORTED, rate, 0, null);
        }
    }

    /**
     * Looks the id up linearly in mTrackInfo and passes the matching track's type to the native
     * side. With no tracks parsed, the array is empty and any id gets Invalid track id.
     */
    public void switchToTrack(int trackId) throws IllegalArgumentException,
            IllegalStateException {
        if (state != State.STATE_PREPARED && state != State.STATE_PAUSED
                && state != State.STATE_STARTED) {
            throw new IllegalStateException("Can't switch track at this point");
        }
        if (mTrackInfo == null) {
            throw new IllegalArgumentException(
                    "Not available tracks to switch to");
        }

        int selectedIndex = 0;
        for (; selectedIndex < mTrackInfo.length; selectedIndex++) {
            if (mTrackInfo[selectedIndex].mTrackId == trackId) {
                break;
            }
        }
        // Reaching the array length means no entry matched. With ids {1, 2}, asking for 3 leaves
        // selectedIndex at 2 and throws.
        if (selectedIndex == mTrackInfo.length) {
            throw new IllegalArgumentException("Invalid track id");
        }
        nativeswitchtotrack(mTrackInfo[selectedIndex].mTrackType, trackId);
    }

    /**
     * Sets the SurfaceHolder to use for displaying the video portion of the
     * media. A null surface holder removes the surface previously set.
     * 
     * @param sh
     *            the SurfaceHolder to use for video display
     */
    public synchronized void setDisplay(SurfaceHolder sh) {
        if (sh != null) {
            mNativeSurface = sh.getSurface();
        } else {
            mNativeSurface = null;
        }
        nativesetvideosurface();
    }

    /**
     * Also records the view, so the next start can compare its context with the player activity.
     */
    public synchronized void setDisplay(SurfaceView sv) {
        surfaceView = sv; // checked against the player activity in start()
        SurfaceHolder sh = null;
        if (sv != null)
            sh = sv.getHolder();
        if (sh != null) {
            mNativeSurface = sh.getSurface();
        } else {
            mNativeSurface = null;
        }
        nativesetvideosurface();
    }

    /**
     * Sets the data source as a content Uri. Non-file schemes are passed as
     * the full Uri string, file Uris as their path.
     * 
     * @param uri
     *            the Content URI of the data you want to play
     * @throws IllegalStateException
     *             if it is called in an invalid state
     * @throws IllegalArgumentException
     *             if the resulting string is missing or too long
     */
    public synchronized void setDataSource(Uri uri)
            throws IllegalArgumentException, IllegalStateException {
        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equals("file")) {
            setDataSource(uri.toString());
        } else {
            setDataSource(uri.getPath());
        }
    }

    /**
     * Sets the data source as a string.
     * 
     * @param uri
     *            the URL or file path of the media
     * @throws IllegalArgumentException
     *             if the string is null or longer than 1000 characters
     * @throws IllegalStateException
     *             if it is called in an invalid state
     */
    public synchronized void setDataSource(String uri)
            throws IllegalArgumentException, IllegalStateException {
        if (uri == null) {
            throw new IllegalArgumentException("URI_String is not set in bundle.");
        }

        if (uri.length() > 1000) {
            throw new IllegalArgumentException("URI_String is too long to handle." );
        }

        // Drop settings of a previously set bundle
        mSettingsBundle.clear();
        mUri = uri;
    }
    
    /**
     * Sets the data source from a settings bundle.
     *
     * @param settings settings bundle with settings for this session
     * @throws IllegalStateException if it is called in an invalid state
     */
    public synchronized void setDataSource(Bundle settings)
            throws IllegalArgumentException, IllegalStateException {
    	    mUri = null;
        String fullUri = settings.getString("PlayerSettingKey.URI_String");
        if (fullUri == null) {
            throw new IllegalArgumentException("URI_String is not set in bundle.");
        }

        // The same 1000-character limit as the string overload.
        if (fullUri.length() > 1000) {
            throw new IllegalArgumentException("URI_String is too long to handle." );
        }
        // Traverse through the settings again. Allow Strings, Ints or Booleans
        Set<String> keys = settings.keySet();
        // Only types are checked here. A value other than String, Integer or Boolean aborts before
        // anything is stored.
        for (String key : keys) {
            Object value = settings.get(key);
            if (String.class.isInstance(value)) {
                log(key + ":" + (String) value);
            } else if (Integer.class.isInstance(value)) {
                log(key + ":" + (Integer) value);
            } else if (Boolean.class.isInstance(value)) {
                log(key + ":" + (Boolean) value);
            } else {
                throw new IllegalArgumentException(
                        "The input bundle should contain only String/String, String/Int or String/Boolean pairs");
            }
        }

        // Reached only if every value passed the type check.
        mSettingsBundle = settings;

        // Also, retrieve a few parameters for the Java wrapper code
        mFreezeThreshold = mSettingsBundle.getInt(
                "PlayerSettingKey.FreezeThreshold_Int", mFreezeThreshold);
        mMaxAutoRetry = mSettingsBundle.getInt(
                "PlayerSettingKey.NumAutoRetry_Int", 5);
        mAutoRetryWhenAudioFroze = mSettingsBundle
                .getBoolean(
                        "PlayerSettingKey.AutoRetryWhenAudioFroze_Boolean",
                        true);
        mAutoRetryWhenVideoFroze = mSettingsBundle
                .getBoolean(
                        "PlayerSettingKey.AutoRetryWhenVideoFroze_Boolean",
                        true);
        mLimitBitrateWhenStartFailed = mSettingsBundle
                .getBoolean(
                        "PlayerSettingKey.AudiLimitBitrateWhenStartFailed_Boolean",
                        true);
        mAutoRetryWhenFail = mSettingsBundle.getBoolean(
                "PlayerSettingKey.AutoRetryWhenFail_Boolean", true);
    }

    /**
     * Prepares the player for playback, asynchronously. After setting the
     * datasource (URL for specific Protocol), you must call this method before
     * calling start().
     * 
     * @throws IllegalStateException
     *             if it is called in an invalid state
     */
    public synchronized void prepareAsync() throws IllegalStateException {
        log("prepareAsync " + state);

        if (state == State.STATE_IDLE) {
            state = State.STATE_PREPARING;
            String uri = mSettingsBundle
                    .getString(PV_ICS_PLAYER_SETTING_KEY_URI_STRING);
            if (uri != null) {
                mUri = uri;
            } else if (mUri == null) {
                throw new IllegalArgumentException("URL is not set");
            } else {
                // The rest of the code requires Uri to be in Bundle.
                mSettingsBundle.putString(
                        PV_ICS_PLAYER_SETTING_KEY_URI_STRING, mUri);
            }

            // Set other options
            if (mSettingsBundle.getInt(PV_ICS_PLAYER_SETTING_KEY_BITRATE_INT,
                    -1) == -1)
                mSettingsBundle.putInt(PV_ICS_PLAYER_SETTING_KEY_BITRATE_INT,
                        mBitrate);
            if (mSettingsBundle.getInt(
                    PV_ICS_PLAYER_SETTING_KEY_PEAK_BITRATE_INT, -1) == -1)
                mSettingsBundle.putInt(
                        PV_ICS_PLAYER_SETTING_KEY_PEAK_BITRATE_INT, mPeakBitrate);
            if (mSettingsBundle.getInt(PV_ICS_PLAYER_SETTING_KEY_PDL_INT, -1) == -1)
                mSettingsBundle.putInt(PV_ICS_PLAYER_SETTING_KEY_PDL_INT, 0);

            log(mSettingsBundle.toString());

            // Do actual initialization
            nativesetvideosurface();

            // The weak reference comes back as the first argument of notify.
            nativeinit(mSelf, mSettingsBundle);
            // asynchronous call to prepare
        }
    }

    /**
     * Returns the width of the video.
     * 
     * @return the width of the video, or 0 if there is no video, no display
     *         surface was set, or the width has not been determined yet.
     */
    public synchronized int getVideoWidth() {
        // Written by MEDIA_SET_VIDEO_SIZE and zeroed by reset.
        return mVideoWidth;
    }

    /**
     * Returns the height of the video.
     * 
     * @return the height of the video, or 0 if there is no video, no display
     *         surface was set, or the height has not been determined yet.
     */
    public synchronized int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * @return int the SAR Width of the video or 0
     */
    public synchronized int getVideoSarWidth() {
        // Written by MEDIA_SET_VIDEO_SARSIZE and zeroed by reset.
        return mClipSarWidth;
    }

    /**
     * @return int the SAR Height of the video or 0
     */
    public synchronized int getVideoSarHeight() {
        return mClipSarHeight;
    }

    /**
     * Checks whether the MediaPlayer is playing.
     * 
     * @return true if currently playing, false otherwise
     */
    public synchronized boolean isPlaying() {
        // A running seek counts as playing, but a seek started from pause does not.
        return ((state == State.STATE_STARTED) || (state == State.STATE_SEEKING)) ? true
                : false;
    }

    /**
     * Gets the current playback position by querying PVPlayer engine.
     * 
     * @return the current position in milliseconds
     */
    public synchronized int getCurrentPosition() {
        int ret = 0;
 
        try {
            if (state != State.STATE_IDLE
                    && state != State.STATE_PREPARING
                    && state != State.STATE_PREPARED) {
                ret = nativegetposition();
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("Error getting current position");
            ret = -1;
        }
        return ret;
    }

    /**
     * Gets the duration last reported by the player.
     * 
     * @return the duration in milliseconds
     */
    public synchronized int getDuration() {
        // Stays 0 until MEDIA_DURATION_EVENT arrives and again after reset.
        return mDuration;
    }

    /**
     * Gets the AudioSessionId for the program.
     * 
     * @return the audio session id
     */
    public synchronized int getAudioSessionId() {
        return mAudioSessionId;
    }

    /**
     * Returns an array of track information.
     * 
     * @return Array of track info objects.
     */
    public TrackInfo[] getTrackInformation() {
        // Not synchronized. A later track-data event replaces the field with a new array, and
        // callers keep whichever array they already hold.
        return mTrackInfo;
    }

    /**
     * Sets the player to be looping or non-looping.
     * 
     * @param looping
     *            whether to loop or not
     */
    public synchronized void setLooping(boolean looping) {
        // Read when playback completes. reset does not change it, so looping continues across the
        // internal restarts.
        mLoopMode = looping;
    }

    /**
     * Checks whether the MediaPlayer is looping or non-looping.
     * 
     * @return true if enabled loop mode, false otherwise
     */
    public synchronized boolean isLooping() {
        return mLoopMode;
    }

    /**
     * Register a callback to be invoked when the media source is ready for
     * playback.
     * 
     * @param listener
     *            the callback that will be run
     */
    public synchronized void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Register a callback to be invoked when the end of a media source has been
     * reached during playback.
     * 
     * @param listener
     *            the callback that will be run
     */
    public synchronized void setOnCompletionListener(
            OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Register a callback to be invoked when the status of a network stream's
     * buffer has changed.
     * 
     * @param listener
     *            the callback that will be run
     */
    public synchronized void setOnBufferingUpdateListener(
            OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    /**
     * Register a callback to be invoked when a seek operation has been
     * completed.
     * 
     * @param listener
     *            the callback that will be run
     */
    public synchronized void setOnSeekCompleteListener(
            OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Register a callback to be invoked when the video size is known or
     * updated.
     * 
     * @param listener
     *            the callback that will be run
     */
    public synchronized void setOnVideoSizeChangedListener(
            OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * Register a callback to be invoked when a timed text is available for
     * display.
     * 
     * @param listener
     *            the callback that will be run
     */
    public synchronized void setOnTextMediaDataListener(
            OnTextMediaDataListener listener) {
        mOnTextDataListener = listener;
    }

    /**
     * Register a callback to be invoked when an error occurs.
     * 
     * @param listener
     *            the callback that will be run
     */
    public synchronized void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Register a callback to be invoked when an info/warning is available.
     * 
     * @param listener
     *            the callback that will be run
     */
    public synchronized void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Each track holds five ints (type, id, selected flag, string encoding and a skipped int),
     * followed by a length-prefixed byte array with the language. A track count of zero or less
     * leaves the previous array in place.
     */
    private void parseTrackInfo(byte[] trackInfo)
            throws IllegalArgumentException {
        log("Processing track info");

        // Track Information Format:
        // #Tracks, then per track: Type, Id, Selected, Encoding,
        // an unused int, language string bytes

        Parcel nativeParcel = Parcel.obtain();

        // After unmarshall the data position is at the end, so it must be moved back to 0 before
        // reading.
        nativeParcel.unmarshall(trackInfo, 0, trackInfo.length);
        nativeParcel.setDataPosition(0);

        if (nativeParcel.dataAvail() == 0) {
            throw new IllegalArgumentException("No data in parcel");
        }

        int numberOfTracks = nativeParcel.readInt();
        if (numberOfTracks > 0) {
            log("Received " + numberOfTracks + " tracks");
            // A new array is allocated only for a positive count, so getTrackInformation keeps
            // returning the old tracks when no new ones are announced.
            mTrackInfo = new TrackInfo[numberOfTracks];
        } else {
            return;
        }

        for (int i = 0; i < numberOfTracks; i++) {
            TrackInfo newTrackInfo = new TrackInfo();

            newTrackInfo.mTrackType = nativeParcel.readInt();
            newTrackInfo.mTrackId = nativeParcel.readInt();
            // Any non-zero value means selected.
            newTrackInfo.mSelected = nativeParcel.readInt() != 0;

            // Read the encoding of the language string
            String characterEncoding;
            int encoding = nativeParcel.readInt();
            // Encoding 0 decodes as UTF-8 and 1 as UTF-16. Any other value throws, and the handler
            // logs the exception and drops it.
            if (encoding == 0) {
                characterEncoding = "UTF8";
            } else if (encoding == 1) {
                characterEncoding = "UTF-16";
            } else {
                throw new IllegalArgumentException(
                        "Illegal string encoding");
            }

            // Skip the int preceding the language bytes
            nativeParcel.readInt();

            // createByteArray reads an int length followed by that many bytes.
            byte[] language = nativeParcel.createByteArray();

            try {
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
                        language);
                InputStreamReader reader = new InputStreamReader(
                        byteInputStream, characterEncoding);
                BufferedReader in = new BufferedReader(reader);
                StringBuffer sb = new StringBuffer();
                int c = -1;
                // Reads one decoded char at a time until the reader returns -1 at the end of the
                // bytes.
                while ((c = in.read()) > -1) {
                    sb.append((char) c);
                }
                in.close();
                newTrackInfo.mLanguage = sb.toString();
            } catch (Exception e) {
                log("Error reading language string");
                return;
            }
            mTrackInfo[i] = newTrackInfo;
        }
        for (int i = 0; i < mTrackInfo.length; i++) {
            log("Track Info: Type:" + mTrackInfo[i].mTrackType
                    + ", Id:" + mTrackInfo[i].mTrackId + ", Selected:"
                    + mTrackInfo[i].mSelected + ", lang:"
                    + mTrackInfo[i].mLanguage);
        }
        return;
    }

    /**
     * Runs from the static initializer of sSupported. The library set is chosen by exact SDK
     * level: 7, 8, 9 and 10, 11 to 13, and 14 or above. Lower levels throw AndroidException, which
     * is caught so the method returns false. The constants used by log are compile-time constants,
     * so they are usable this early.
     */
    private static boolean loadNativeLibraries() {
        boolean bLoadedLibraries = true;
        log("SDK_VERSION = " + SDK_VERSION);
        log("BUILD_VERSION = " + BUILD_VERSION);
        log("Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
        
        try {
            if (Build.VERSION.SDK_INT == 7) {//Android 2.1
                // The codec libraries are optional. The first one that fails to load ends this
                // block, the rest of the block is skipped, and loading moves on to the required
                // libraries.
                try {
                    log("try to load libavutil_v7.so");
                    System.loadLibrary("avutil_v7");
                    log("loaded libavutil_v7.so");
                    log("try to load libavcodec_v7.so");
                    System.loadLibrary("avcodec_v7");
                    log("loaded libavcodec_v7.so");
                    log("try to load libavutil_v6.so");
                    System.loadLibrary("avutil_v6");
                    log("loaded libavutil_v6.so");
                    log("try to load libavcodec_v6.so");
                    System.loadLibrary("avcodec_v6");
                    log("loaded libavcodec_v6.so");
                } catch (UnsatisfiedLinkError e) {
                    log("WARNING: " + e.getMessage());
                }                
                log("try to load libpvpcsplayer_legacy.so for v2.1");
                // A failure from here on escapes to the outer catch and makes the player
                // unsupported.
                System.loadLibrary("pvpcsplayer_legacy");
                log("loaded libpvpcsplayer_legacy.so");
                log("try to load libpvpcsplayer_adaptor7.so for v2.1");
                System.loadLibrary("pvpcsplayer_adaptor7");
                log("loaded libpvpcsplayer_adaptor7.so");
                System.loadLibrary("ui");
                log("loaded libui.so");
            } else if (Build.VERSION.SDK_INT == 8) {//Android 2.2
                try {
                	log("try to load libavutil_v7.so");
                	System.loadLibrary("avutil_v7");
                	log("loaded libavutil_v7.so");
                    log("try to load libavcodec_v7.so");
                    System.loadLibrary("avcodec_v7");                	
                    log("loaded libavcodec_v7.so");
                	log("try to load libavutil_v6.so");
                	System.loadLibrary("avutil_v6");
                	log("loaded libavutil_v6.so");
                    log("try to load libavcodec_v6.so");
                    System.loadLibrary("avcodec_v6");                	
                    log("loaded libavcodec_v6.so");
                } catch (UnsatisfiedLinkError e) {
                    log("WARNING: " + e.getMessage());
                }  
                log("try to load libpvpcsplayer_legacy.so for v2.2");
                System.loadLibrary("pvpcsplayer_legacy");                
                log("loaded libpvpcsplayer_legacy.so");
                log("try to load libpvpcsplayer_adaptor8.so for v2.2");
                System.loadLibrary("pvpcsplayer_adaptor8");  
                log("loaded libpvpcsplayer_adaptor8.so");
                System.loadLibrary("surfaceflinger_client");
                log("loaded libsurfaceflinger_client.so");
            } else if (Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10) {//Android 2.3
                try {
                	log("try to load libavutil_v7.so");
                	System.loadLibrary("avutil_v7");
                	log("loaded libavutil_v7.so");
                    log("try to load libavcodec_v7.so");
                    System.loadLibrary("avcodec_v7");                	
                    log("loaded libavcodec_v7.so");
                	log("try to load libavutil_v6.so");
                	System.loadLibrary("avutil_v6");
                	log("loaded libavutil_v6.so");
                    log("try to load libavcodec_v6.so");
                    System.loadLibrary("avcodec_v6");                	
                    log("loaded libavcodec_v6.so");
                } catch (UnsatisfiedLinkError e) {
                    log("WARNING: " + e.getMessage());
                }  
                log("try to load libpvpcsplayer_legacy.so for v2.3");
                System.loadLibrary("pvpcsplayer_legacy");                
                log("loaded libpvpcsplayer_legacy.so");
                log("try to load libpvpcsplayer_adaptor10.so for v2.3");
                System.loadLibrary("pvpcsplayer_adaptor10");  
                log("loaded libpvpcsplayer_adaptor10.so");
                System.loadLibrary("surfaceflinger_client");  
                log("loaded libsurfaceflinger_client.so");
                // Optional iomx adaptors
                try {
                    System.loadLibrary("pv_i_x_c_ad10");
                    log("loaded libpv_i_x_c_ad10.so");
                    System.loadLibrary("pv_i_x_t_ad10");
                    log("loaded libpv_i_x_t_ad10.so");
                } catch (java.lang.UnsatisfiedLinkError e) {
                    log("WARNING: Failed to load iomx adaptors for SDK 10");    
                }
            } else if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12 || Build.VERSION.SDK_INT == 13) {//Android 3.0,3.1, 3.2
                 try {
                	 log("try to load libavutil_v7.so");
                 	 System.loadLibrary("avutil_v7");
                 	 log("loaded libavutil_v7.so");
                     log("try to load libavcodec_v7.so");
                     System.loadLibrary("avcodec_v7");                	
                     log("loaded libavcodec_v7.so");
                 	log("try to load libavutil_v6.so");
                 	System.loadLibrary("avutil_v6");
                 	log("loaded libavutil_v6.so");
                     log("try to load libavcodec_v6.so");
                     System.loadLibrary("avcodec_v6");                	
                     log("loaded libavcodec_v6.so");
                 } catch (UnsatisfiedLinkError e) {
                     log("WARNING: " + e.getMessage());
                 }  
                log("try to load libpvpcsplayer_legacy.so for v3.x");
                System.loadLibrary("pvpcsplayer_legacy");                
                log("loaded libpvpcsplayer_legacy.so");
                log("try to load libpvpcsplayer_adaptor12.so for v3.x");
                System.loadLibrary("pvpcsplayer_adaptor12");  
                log("loaded libpvpcsplayer_adaptor12.so");
                System.loadLibrary("surfaceflinger_client");  
                log("loaded libsurfaceflinger_client.so");
            } 
            else if (Build.VERSION.SDK_INT >= 14) {//Android 4.X
              try {
            	  log("try to load libavutil_v7.so");
            	  System.loadLibrary("avutil_v7");
            	  log("loaded libavutil_v7.so");
                  log("try to load libavcodec_v7.so");
                  System.loadLibrary("avcodec_v7");                	
                  log("loaded libavcodec_v7.so");
            	  log("try to load libavutil_v6.so");
            	  System.loadLibrary("avutil_v6");
            	  log("loaded libavutil_v6.so");
                  log("try to load libavcodec_v6.so");
                  System.loadLibrary("avcodec_v6");                	
                  log("loaded libavcodec_v6.so");
              } catch (UnsatisfiedLinkError e) {
                  log("WARNING: " + e.getMessage());
              }  
              // SDK 14 and above use the non-legacy player library and the gui library instead of
              // surfaceflinger_client.
              log("try to load libpvpcsplayer.so for v4.x");
              System.loadLibrary("pvpcsplayer");                
              log("loaded libpvpcsplayer.so");
              log("try to load libpvpcsplayer_adaptor15.so for v4.x");
              System.loadLibrary("pvpcsplayer_adaptor15");  
              log("loaded libpvpcsplayer_adaptor15.so");
              System.loadLibrary("gui");
              log("loaded libgui.so");
              // Optional library
              try {
                  log("try to load libpvicsplayer.so");
                  System.loadLibrary("pvicsplayer");
                  log("loaded libpvicsplayer.so");
              } catch (UnsatisfiedLinkError e) {
                  log("WARNING: " + e.getMessage());
              }  
          } 
            else {
                throw new AndroidException(
                        "exception: SDK VERSION NOT MATCH");
            }

        } catch (java.lang.UnsatisfiedLinkError e) {
            log("WARNING: Could not load the required native library:" + e);
            bLoadedLibraries = false;
        } catch (AndroidException e) {
            log("WARNING: " + e);
            bLoadedLibraries = false;
        }

        return bLoadedLibraries;
    }

    /**
     * LOG_ENABLED is a constant, so either every message is logged under LOGTAG or none is.
     */
    private static void log(String s) {
        if (Boolean.valueOf(LOG_ENABLED).booleanValue())
            android.util.Log.i(LOGTAG, s);
    }

    @SuppressWarnings("unused")
    private static void notify(Object mediaplayer_ref, int msg, int val1,
            int val2, int val3, int val4, Object obj) {
        log("notify msg=" + msg + "val1=" + val1 + "val2=" + val2 + "val3="
                + val3 + "val4=" + val4);

        PVPCSPlayer pvplayer = (PVPCSPlayer) ((WeakReference<?>) mediaplayer_ref)
                .get();
        if (pvplayer == null) {
            log("Null object");
            return;
        }

        if (pvplayer.eventHandler != null) {
            Message m = pvplayer.eventHandler
                    .obtainMessage(msg, val1, val2, obj);
            // a video size event is followed by its SAR size (val3, val4)
            boolean bVideoSizeChangeEventHandled = (m.what == MEDIA_SET_VIDEO_SIZE);

            pvplayer.eventHandler.sendMessage(m);

            // The SAR message is queued right behind the size message, and only the SAR handler
            // calls the size listener, so the listener sees both the new size and the new SAR.
            if (bVideoSizeChangeEventHandled) {
                Message msg2 = pvplayer.eventHandler.obtainMessage(
                        MEDIA_SET_VIDEO_SARSIZE, val3, val4);
                pvplayer.eventHandler.sendMessage(msg2);
            }
        }
    }

    /**
     * An inner class, so it reads and writes the outer player's fields directly. mPlayer is the
     * same object and is passed to listeners as the source.
     */
    private class EventHandler extends Handler {
        private PVPCSPlayer mPlayer;

        public EventHandler(PVPCSPlayer mp, Looper looper) {
            super(looper);
            mPlayer = mp;
            log("EventHandler ctor");
        }

        /**
         * Runs on the looper thread without holding the player's lock. Only the start, pause,
         * reset and prepareAsync calls it makes are synchronized.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MEDIA_INIT_COMPLETED:
                    log("INIT_COMPLETED_EVENT");
                    // A completion that arrives after a reset is ignored because the state is no
                    // longer PREPARING. A re-prepare notifies the listener if it never saw a
                    // prepare, and otherwise restarts playback itself. A normal prepare notifies
                    // the listener, and marks the player as prepared once only when a listener is
                    // set.
                    if (state == State.STATE_PREPARING) {
                        state = State.STATE_PREPARED;
                        if (mReprepare) {
                            mReprepare = false;
                            if (!mPreparedOnce) {
                                mPreparedOnce = true;
                                if (mOnPreparedListener != null) {
                                    mOnPreparedListener.onPrepared(mPlayer,
                                            mSeekable);
                                }
                            } else {
                                try {
                                    // A failed automatic restart is turned into MEDIA_ERROR, which
                                    // may trigger another retry.
                                    start();
                                    if (mPauseAfterRestart) {
                                        pause();
                                        mPauseAfterRestart = false;
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    SendMessage(MEDIA_ERROR);
                                }
                            }
                        } else if (mOnPreparedListener != null) {
                            mPreparedOnce = true;
                            mOnPreparedListener.onPrepared(mPlayer, mSeekable);
                        }
                    }
                    return;

                case MEDIA_LOST_NETWORK_CONNECTION:
                    // shouldRetry resets and re-prepares as a side effect. Error code 4 is
                    // reported only when no retry was started, and the retry happens even with no
                    // error listener set.
                    if (state != State.STATE_IDLE && !shouldRetry()
                            && mOnErrorListener != null) {
                        mOnErrorListener.onError(mPlayer, 4, msg.arg1);
                    }
                    return;

                case MEDIA_ERROR:
                    // Short-circuit evaluation means arg1 of -149 skips shouldRetry and is
                    // reported at once with code 5.
                    if (state != State.STATE_IDLE
                            && (msg.arg1 == -149 || !shouldRetry())
                            && mOnErrorListener != null) {
                        mOnErrorListener.onError(mPlayer, 5, msg.arg1);
                    }
                    return;

                case MEDIA_NOT_SEEKABLE: // seekable flag updated
                    // mSeekable is read only when onPrepared is called.
                    mSeekable = true;
                    return;

                case MEDIA_SET_VIDEO_SIZE:
                    log("VideoSize: width=" + msg.arg1 + ", height="
                            + msg.arg2);
                    // The listener is not called here. It waits for the SAR message that notify
                    // queues right after this one.
                    mVideoWidth = msg.arg1;
                    mVideoHeight = msg.arg2;
                    return;

                case MEDIA_SET_VIDEO_SARSIZE:
                    log("VideoSize: mClipSarWidth=" + msg.arg1
                            + ", mClipSarHeight=" + msg.arg2);
                    mClipSarWidth = msg.arg1;
                    mClipSarHeight = msg.arg2;
                    if (mOnVideoSizeChangedListener != null) {
                        mOnVideoSizeChangedListener.onVideoSizeChanged(
                                mPlayer, mVideoWidth, mVideoHeight,
                                mClipSarWidth, mClipSarHeight);
                    }
                    return;

                case MEDIA_PROGRESS_EVENT:
                    log("PROGRESS_EVENT " + msg.arg1);
                    mPosition = msg.arg1;
                    return;

                case MEDIA_DURATION_EVENT:
                    log("DURATION_EVENT");
                    mDuration = msg.arg1;
                    return;

                case MEDIA_SET_BITRATE:
                    log("bss to bitrate " + msg.arg1);
                    mBitrate = msg.arg1;
                    if (mOnInfoListener != null) {
                        // Reported in thousands using integer division, so 1500000 becomes 1500.
                        mOnInfoListener.onInfo(mPlayer, 2, mBitrate / 1000);
                    }

                    // reset ceiling & floor
                    mBitrate_ceiling = -1;
                    mBitrate_floor = -1;
                    return;

                case MEDIA_START_BUFFERING_EVENT:
                    // The periodic freeze check pauses while buffering is in progress.
                    mBuffering = true;
                    return;

                case MEDIA_END_BUFFERING_EVENT:
                    mBuffering = false;
                    return;

                case MEDIA_PLAYBACK_COMPLETE_EVENT:
                    log("PLAYBACK_COMPLETE_EVENT, mLoopMode=" + mLoopMode
                            + " mSeekDisabled=" + mSeekDisabled);
                    // In loop mode the player resets and prepares again, and the flags make
                    // MEDIA_INIT_COMPLETED call start instead of onPrepared. The URI comes back
                    // from the bundle that reset left in place.
                    if (mLoopMode) {
                        if (mOnInfoListener != null) {
                            mOnInfoListener.onInfo(mPlayer, 7, 0);
                        }
                        reset();
                        mReprepare = true;
                        mPreparedOnce = true;
                        prepareAsync();
                        // restart later
                    } else {
                        // With a completion listener, the player pauses first, and an
                        // IllegalStateException from that pause is ignored. Without a listener,
                        // the player is reset to IDLE.
                        if (mOnCompletionListener != null) {
                            try {
                                pause();
                            } catch (IllegalStateException e) {
                                log("IllegalStateException while pausing on PLAYBACK_COMPLETE_EVENT, continuing anyway ...");
                            }
                            mOnCompletionListener.onCompletion(mPlayer);
                        } else {
                            reset();
                        }
                    }
                    return;

                case MEDIA_TEXTDATA_EVENT:
                    // PVPCSTextMediaData parses the raw bytes, and parse failures are logged and
                    // dropped.
                    if (msg.obj != null && msg.obj instanceof byte[]) {
                        log("Received text media");
                        try {
                            PVPCSTextMediaData textData = new PVPCSTextMediaData(
                                    (byte[]) msg.obj);
                            log("TextMediaData: mStartTime:"
                                    + textData.getStartTime() + " mEndTime:"
                                    + textData.getEndTime()
                                    + " mTextMediaType: "
                                    + textData.getTextMediaType());
                            if (mOnTextDataListener != null) {
                                mOnTextDataListener.onTextMediaData(mPlayer,
                                        textData);
                            }
                        } catch (IllegalArgumentException ex) {
                            log("Error parsing text media");
                        }
                    }
                    return;

                case MEDIA_TRACKDATA_EVENT:
                    // A parse failure leaves whatever parseTrackInfo had already stored.
                    if (msg.obj != null && msg.obj instanceof byte[]) {
                        log("Received track data");
                        try {
                            parseTrackInfo((byte[]) msg.obj);
                        } catch (IllegalArgumentException ex) {
                            log("Error parsing text media");
                        }
                    }
                    return;

                case MEDIA_BUFFERING_UPDATE:
                    log("Buffer update information");
                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(mPlayer,
                                msg.arg1);
                    }
                    return;

                case MEDIA_STREAM_INFO_EVENT:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mPlayer, 4, 0);
                    }
                    return;

                case MEDIA_BAD_INTERLEAVING:
                    log("Content Poorly Interleaved");
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mPlayer, 5, 0);
                    }
                    return;

                case MEDIA_JAVA_SEEK_DISABLED:
                    log("JAVA SEEK DISABLED");
                    // Makes every later seekto with a non-negative position throw
                    // UnsupportedOperationException until reset.
                    mSeekDisabled = true;
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mPlayer, 6, 0);
                    }
                    return;

                case MEDIA_PLAYBACK_INFO_EVENT:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mPlayer, 8, msg.arg1);
                    }
                    return;

                case MEDIA_UNSUPPORTED:
                    // This is the same event setRate posts when the state does not allow a rate
                    // change.
                    mPlaybackRate = 100000; // reset rate to normal playback
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mPlayer, 9, msg.arg1);
                    }
                    return;

                case MEDIA_CONTENT_TRUNCATED:
                    log("Content truncated");
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mPlayer, 11, msg.arg1);
                    }
                    return;

                case MEDIA_PARENTAL_RATING_CHANGED:
                    log("Parental Rating Changed");
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mPlayer, 10, msg.arg1);
                    }
                    return;

                case MEDIA_START_FAILED_EVENT:
                    // The peak is capped one below the current bitrate. For example, a bitrate of
                    // 800000 gives a peak of 799999, reported as 799. With the bitrate still at
                    // -1, the peak becomes -2 and is reported as 0. The next retry writes this
                    // peak into the bundle.
                    if (mLimitBitrateWhenStartFailed) {
                        mPeakBitrate = mBitrate - 1; // cap peak below the
													  // current bitrate
                        if (mOnInfoListener != null) {
                            mOnInfoListener.onInfo(mPlayer, 3,
                                    mPeakBitrate / 1000);
                        }
                    }
                    // fall through to the playback error handling
                case MEDIA_PLAYBACK_ERROR:
                    // Start failures fall through to here as well and are reported with code 3
                    // only when shouldRetry does not retry.
                    if (state != State.STATE_IDLE && !shouldRetry()
                            && mOnErrorListener != null) {
                        mOnErrorListener.onError(mPlayer, 3, msg.arg1);
                    }
                    return;

                case MEDIA_AUDIO_OR_VIDEO_FREEZE:
                    // A zero argument turns off automatic recovery for that kind of freeze for the
                    // rest of the session.
                    if (msg.arg1 == 0) {/* audio freeze */
                        mAutoRetryWhenAudioFroze = false;
                    }
                    if (msg.arg2 == 0) {/* video freeze */
                        mAutoRetryWhenVideoFroze = false;
                    }
                    return;

                case MEDIA_AUDIO_FREEZE:
                    // This message works as a heartbeat that restarts the audio freeze count and
                    // records the floor.
                    mAudioFrozeCount = 0;
                    mBitrate_floor = msg.arg1;
                    return;

                case MEDIA_VIDEO_FREEZE:
                    // Besides restarting the video count, it clears mRetryCount, so the retry
                    // budget starts over once this message arrives.
                    mVideoFrozeCount = 0;
                    mBitrate_ceiling = msg.arg1;
                    mRetryCount = 0;
                    return;

                case CHECK_PLAYER_ALV:
                    // With a threshold of 15, the sixteenth check without a reset (count 16 > 15)
                    // raises the error. The count keeps rising, so a new error follows every
                    // second until a freeze message zeroes it.
                    if (state == State.STATE_STARTED && !mBuffering
                            && mPlaybackRate == 100000) {
                        mAudioFrozeCount++;
                        if (mAudioFrozeCount > mFreezeThreshold
                                && mAutoRetryWhenAudioFroze) {
                            SendMessage(MEDIA_ERROR);
                        }
                        mVideoFrozeCount++;
                        if (mVideoFrozeCount > mFreezeThreshold
                                && mAutoRetryWhenVideoFroze) {
                            // With no ceiling reported, a video freeze is handled as a start
                            // failure, which lowers the peak bitrate before the retry.
                            if (mBitrate_ceiling == -1) {
                                SendMessage(MEDIA_START_FAILED_EVENT);
                            } else {
                                SendMessage(MEDIA_ERROR);
                            }
                        }
                    }
                    if (state != State.STATE_IDLE) {
                        // reset message for next time (1s)
                        eventHandler.removeMessages(CHECK_PLAYER_ALV);
                        eventHandler
                                .sendMessageDelayed(
                                        eventHandler
                                                .obtainMessage(CHECK_PLAYER_ALV),
                                        1000);
                    }
                    return;

                case DO_SEEK:
                    // A mismatch means start already issued this seek (the pending value is then
                    // -1) or reset cleared it, so the stale message is skipped.
                    if (mPendingSeekPosition == msg.arg1) {
                        if (state == State.STATE_STARTED) {
                            state = State.STATE_SEEKING;
                        } else if (state == State.STATE_PAUSED) {
                            state = State.STATE_SEEKING_PAUSED;
                            log("DO_SEEK STATE_SEEKING_PAUSED");
                        }
                        mPendingSeekPosition = -1;
                        nativeseek(msg.arg1);
                    }
                    return;

                case MEDIA_SEEK_COMPLETE:
                    log("SEEK_COMPLETED_EVENT");
                    // A seek from pause returns to PAUSED unless arg1 is -1, which the handler
                    // treats as playback having resumed. The listener is called even when the
                    // state matched neither case.
                    if (state == State.STATE_SEEKING) {
                        state = State.STATE_STARTED;
                        log("Playback started successfully");
                    } else if (state == State.STATE_SEEKING_PAUSED) {
                        if (msg.arg1 == -1) {
                            state = State.STATE_STARTED;
                            log("Playback started successfully");
                        } else {
                            state = State.STATE_PAUSED;
                        }
                    }
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(mPlayer);
                    }
                    return;

                case MEDIA_STOPPED_EVENT:
                    if (mOnErrorListener != null) {
                        // Codes 6, 7 and 8 are reported directly, without any retry.
                        mOnErrorListener.onError(mPlayer, 6, msg.arg1);
                    }
                    return;

                case MEDIA_ERROR_EVENT:
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(mPlayer, 7, msg.arg1);
                    }
                    return;

                case MEDIA_OTHER_ERROR_EVENT:
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(mPlayer, 8, msg.arg1);
                    }
                    return;

                case MEDIA_UNKNOWN_EVENT:
                    // Resets before reporting, so the listener sees the player in IDLE. The second
                    // argument is the message id itself, not a native value.
                    reset();
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(mPlayer, 2, msg.what);
                    }
                    return;

                default:
                    log("Unknown Event!");
                    return;
            }
        }

        /**
         * Retries only while auto retry is enabled and the duration is still unknown. A retry
         * resets the player, restores mPreparedOnce, writes the current bitrate and peak into the
         * bundle and re-prepares. With a limit of 5, the first five failures retry, and the sixth
         * clears the count, drops queued failures and returns false.
         */
        private boolean shouldRetry() {
            if (mAutoRetryWhenFail && mDuration == 0) {
                try {
                    // prepare to retry
                    if (state == State.STATE_PAUSED) {
                        mPauseAfterRestart = true;
                    }
                    boolean bPreparedOnce = mPreparedOnce;
                    reset();
                    mPreparedOnce = bPreparedOnce;

                    mRetryCount++;
                    if (mRetryCount > mMaxAutoRetry) {
                        // drop pending failure messages
                        eventHandler.removeMessages(MEDIA_START_FAILED_EVENT);
                        eventHandler.removeMessages(MEDIA_LOST_NETWORK_CONNECTION);
                        eventHandler.removeMessages(MEDIA_ERROR);
                        mRetryCount = 0;
                        log("Reset " + mMaxAutoRetry + " times, gave up");
                        return false;
                    } else {
                        // retry with the current bitrate limits
                        mSettingsBundle.putInt(
                                PV_ICS_PLAYER_SETTING_KEY_BITRATE_INT, mBitrate);
                        mSettingsBundle.putInt(
                                PV_ICS_PLAYER_SETTING_KEY_PEAK_BITRATE_INT,
                                mPeakBitrate);
                        mReprepare = true;
                        prepareAsync();
                        return true;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    // Player states.
    private enum State {
        STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_STARTED, STATE_PAUSED, STATE_SEEKING, STATE_SEEKING_PAUSED,
    };

    // ======================================================================================

    private static SurfaceView surfaceView = null; // checked against the
													// player activity in start()

    private class HDMIBroadcastReceiver extends BroadcastReceiver {
        /**
         * The local state variable hides the player's state field inside this method. Any value
         * other than 1, including a missing extra, counts as unplugged, and every event is
         * forwarded to the native side.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log("HDMIBroadcastReceiver: action received is = " + action);

            if (action.compareTo("android.intent.action.HDMI_AUDIO_PLUG") == 0) {
                int state = intent.getIntExtra("state", 0);
                log("HDMIBroadcastReceiver onReceive: state="
                        + state
                        + " name="
                        + intent.getStringExtra("name"));
                if (state == 1) {
                    log("HDMIBroadcastReceiver HDMI cable is plugged");
                    mHDMIPlugged = true;
                    // The boolean result is not used here. The call only sets HDMISecurityOK.
                    checkHdmiSecurity();
                } else {
                    log("HDMIBroadcastReceiver HDMI cable is un-plugged");
                    mHDMIPlugged = false;
                }

                nativeupdatemirroringconnectionstatus(HDMI, mHDMIPlugged);
            }
        }
    }
    
    private class WifiP2PBroadcastReceiver extends BroadcastReceiver {
        /**
         * Recomputed for every matching intent, so no value carries over between broadcasts.
         */
        private boolean connect;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                log("onReceive, intent=" + intent.toString());
                if (WifiP2pManager_CONNECTION_STATE_CHANGE_ACTION.equals(intent.getAction())) {

                    log("onReceive, WifiP2PConnectionStateChangeAction");
                    // When the network info is missing, nothing is forwarded and the native side
                    // keeps its previous Miracast status.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager_EXTRA_NETWORK_INFO);
                    connect = false;
                    if (networkInfo != null) {
                        log("onReceive, WifiP2PConnectionStateChangeAction, networkInfo:" + networkInfo.toString());
                        // Connected only when the type name is WIFI_P2P and the link is connected
                        // or connecting. Any other network info reports a disconnect.
                        if (WifiP2pManager_TYPE_WIFI_P2P.equals(networkInfo.getTypeName()) && networkInfo.isConnectedOrConnecting()) {
                            connect = true;

                        }
                        nativeupdatemirroringconnectionstatus(MIRACAST, connect);
                    }

                }
            }
        }
    }
    
    // ========================================================================================
    
    private boolean checkHdmiSecurity() {
        log("HDMISecurityCheck hdmi=" + mHDMIPlugged + " dtcp=" + isDTCPSupported);
        boolean ret = true;
        if (mHDMIPlugged && isDTCPSupported) {
            HDMISecurityOK = true;
        } else {
            ret = false;
        }
        return ret;
    }

    // ======================================================================================

    private final static String LOGTAG = "PVPCSPlayer";

    private final static boolean LOG_ENABLED = true;

    /**
     * Only logged while the native libraries load.
     */
    private final static String SDK_VERSION = "10";

    /**
     * Only logged while the native libraries load.
     */
    private final static String BUILD_VERSION = "FSP_1.614.0.7_RC.dfbac07c0ecc5268ff5bf559ddb660a9b87b48a0";

    // Message Id for EventHandler
    private static final int MEDIA_AUDIO_OR_VIDEO_FREEZE = 2;

    /**
     * Native code passes these ids as notify's msg, and they become Message.what, so the values
     * must match what the native side sends. DO_SEEK and CHECK_PLAYER_ALV are posted by this class
     * itself.
     */
    private static final int MEDIA_INIT_COMPLETED = 4;

    private static final int MEDIA_PLAYBACK_ERROR = 5;

    private static final int MEDIA_DURATION_EVENT = 7;

    private static final int MEDIA_PROGRESS_EVENT = 8;

    private static final int MEDIA_SET_VIDEO_SIZE = 9;

    private static final int MEDIA_PLAYBACK_COMPLETE_EVENT = 10;

    private static final int MEDIA_AUDIO_FREEZE = 11;

    private static final int MEDIA_VIDEO_FREEZE = 12;

    private static final int MEDIA_START_FAILED_EVENT = 13;

    private static final int MEDIA_SET_BITRATE = 15;

    private static final int MEDIA_SEEK_COMPLETE = 16;

    private static final int MEDIA_LOST_NETWORK_CONNECTION = 17;

    private static final int MEDIA_START_BUFFERING_EVENT = 19; /* buffer */

    private static final int MEDIA_END_BUFFERING_EVENT = 20; /* buffer */

    private static final int MEDIA_ERROR = 21;

    private static final int MEDIA_NOT_SEEKABLE = 22;

    private static final int MEDIA_STREAM_INFO_EVENT = 23;

    private static final int MEDIA_BAD_INTERLEAVING = 24;

    private static final int MEDIA_JAVA_SEEK_DISABLED = 25;

    private static final int MEDIA_TEXTDATA_EVENT = 26;

    private static final int MEDIA_PLAYBACK_INFO_EVENT = 27;

    private static final int MEDIA_UNSUPPORTED = 28;

    private static final int MEDIA_TRACKDATA_EVENT = 29;

    private static final int MEDIA_CONTENT_TRUNCATED = 30;

    private static final int MEDIA_PARENTAL_RATING_CHANGED = 31;

    private static final int MEDIA_BUFFERING_UPDATE = 32;

    /**
     * Posted by seekto with the target in arg1.
     */
    private static final int DO_SEEK = 33;

    private static final int MEDIA_SET_VIDEO_SARSIZE = 35;

    /**
     * Posted by start and then by the handler itself, once per second while the player is not
     * idle.
     */
    private static final int CHECK_PLAYER_ALV = 64;

    private static final int MEDIA_STOPPED_EVENT = 96;

    private static final int MEDIA_ERROR_EVENT = 97;

    private static final int MEDIA_OTHER_ERROR_EVENT = 98;

    /**
     * Handled by resetting the player and reporting error code 2.
     */
    private static final int MEDIA_UNKNOWN_EVENT = 99;

    // End - Message Id for EventHandler

    // Settings keys for starting up a session
    private static final String PV_ICS_PLAYER_SETTING_KEY_URI_STRING = "PlayerSettingKey.URI_String";

    /**
     * setDataSource(Bundle) spells the same key strings out as literals, so a change here must be
     * made there too.
     */
    private static final String PV_ICS_PLAYER_SETTING_KEY_BITRATE_INT = "PlayerSettingKey.Bitrate_Int";

    private static final String PV_ICS_PLAYER_SETTING_KEY_PEAK_BITRATE_INT = "PlayerSettingKey.PeakBitrate_Int";

    /**
     * prepareAsync defaults this value to 0 when it is absent.
     */
    private static final String PV_ICS_PLAYER_SETTING_KEY_PDL_INT = "PlayerSettingKey.IsPDL_Int";

    // ========================================================================================
    private final static String WifiP2pManager_CONNECTION_STATE_CHANGE_ACTION = "android.net.wifi.p2p.CONNECTION_STATE_CHANGE";

    /**
     * Name of the extra that carries the NetworkInfo in a Wi-Fi P2P connection broadcast.
     */
    private final static String WifiP2pManager_EXTRA_NETWORK_INFO = "networkInfo";

    /**
     * Compared with NetworkInfo.getTypeName() to recognize a Wi-Fi P2P link.
     */
    private final static String WifiP2pManager_TYPE_WIFI_P2P = "WIFI_P2P";

}
