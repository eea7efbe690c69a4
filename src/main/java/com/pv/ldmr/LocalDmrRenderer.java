package com.pv.ldmr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.pv.dtcp.security.DtcpSecurityChecker;
import com.pv.dtcp.security.SecurityErrorListener;
import com.pv.frame.FrameExtractor;
import com.pv.localplayer.ILocalPlayer;
import com.pv.localplayer.ILocalPlayer.PlayerType;
import com.pv.localplayer.LocalDefaultPlayer;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The LocalDmrRenderer is a Digital Media Renderer (DMR) which does not render to a
 * "network server" device for playback, but rather does the playback locally
 * within the Android device. It will report itself on the network as a DMR
 * and handle incoming AVTransport actions in order to set the video
 * source and handle playback controls (play, stop, pause).
 */
public class LocalDmrRenderer extends DmrPlayerBase implements ILocalPlayer.PlayerListener {

    /** Interface for message listener. */
    public interface RendererCallback {
        /**
         * Captured first valid frame for transferred video.
         * 
         * @param frame captured frame
         */
        void onFrameCaptured(Bitmap frame);

        /**
         * Video playback started.
         */
        void onStarted();

        /**
         * Video playback stopped.
         */
        void onIdle();

        /**
         * Video playback update.
         * 
         * @param percent buffer percentage
         */
        void onBufferUpdate(int percent);
    }

    private static final String TAG = "Video-LDMR";

    protected ArrayList<ILocalPlayer> players = new ArrayList<ILocalPlayer>();
    protected ILocalPlayer currentPlayer = null;
    protected DmrPlayerBase listener = null;
    protected boolean paused = false;
    protected boolean idle = false;
    protected boolean transitioning = false;
    protected SurfaceHolder surfaceHolder = null;
    protected SurfaceView surfaceView = null;
    protected PlayerType playerType = PlayerType.PLAYER_DEFAULT;
    private int videoHeight = 0;
    private int videoWidth = 0;
    private boolean resumePending;
    private Bitmap videoFrame = null;
    private RendererCallback callback = null;
    private boolean startPending = false;
    private DtcpSecurityChecker copyProtection;

    /**
     * Constructor.
     * 
     * @param context the context of the application for which this DMR is
     *        constructed.
     * @param mdl the model name this DMR is to expose on the network.
     * @param fname the friendly name of the DMR.
     * @param aProtocolInfo specify the protocol info string for the list of
     *        supported formats. Default will be used in case of null or empty.
     */
    public LocalDmrRenderer(Context context, String mdl, String fname, CharSequence aProtocolInfo) {
        super(mdl, fname);
        if (context == null) {
            Logger.error(TAG, "Missing parent parameter !");
            throw new NullPointerException();
        }

        appContext = context;
        // A null or empty protocol info selects the default list below.
        if (!TextUtils.isEmpty(aProtocolInfo)) {
            protocolInfo = aProtocolInfo.toString();
        } else {
            protocolInfo = "http-get:*:audio/L16:*,http-get:*:audio/mp3:*,http-get:*:audio/mp4:*,http-get:*:audio/mpeg:*"
                    + ",http-get:*:audio/x-aiff:*,http-get:*:audio/x-flac:*,http-get:*:audio/x-mpegurl:*,http-get:*:audio/x-ms-wma:*"
                    + ",http-get:*:audio/x-quicktime:*,http-get:*:audio/x-wav:*,http-get:*:audio/wav:*,http-get:*:applications/x-ogg:*"
                    + ",http-get:*:application/ogg:*,http-get:*:video/avi:*,http-get:*:video/dvd:*,http-get:*:video/mpeg:*"
                    + ",http-get:*:video/mpeg2:*,http-get:*:video/mpeg4:*,http-get:*:video/mp4:*,http-get:*:video/3gpp:*"
                    + ",http-get:*:video/x-ms-asf:*,http-get:*:video/x-msvideo:*,http-get:*:video/x-ms-wmv:*"
                    + ",http-get:*:video/x-ms-wvx:*,http-get:*:video/x-motion-jpeg:*,http-get:*:video/vnd.dlna.mpeg-tts:*,http-get:*:video/quicktime:*";
        }
        // A null model name falls back to the log tag.
        modelName = mdl == null ? TAG : mdl;

        // create the DTCP copy protection checker
        copyProtection = new DtcpSecurityChecker(appContext, this, dtcpCallback);
        // start DTCP monitoring
        copyProtection.startMonitoring();
        // add default player
        addPlayer(new LocalDefaultPlayer(appContext));
        // switch to default player initially
        switchPlayer(PlayerType.PLAYER_DEFAULT);

    }

    /**
     * Set player listener.
     * 
     * @param listener player listener
     */
    public void setListener(DmrPlayerBase listener) {
        this.listener = listener;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases every registered player when this renderer is collected.
        Logger.debug(TAG, "mPlayer.release()");
        releaseAll();
        players.clear();
        currentPlayer = null;
    }

    @Override
    protected void startEngine() {
        enable();
        copyProtection.startMonitoring();

    }

    @Override
    protected void stopEngine() {
        // Stopping releases the DTCP checker before disabling. startEngine starts monitoring
        // again.
        copyProtection.release();
        disable();
    }

    /**
     * Set Display to currently active player. Note: Must use
     * {@link #setDisplayViews(SurfaceHolder, SurfaceView)} in order to support background frames.
     * 
     * @param sh The surface holder for the video playback, used by
     *        LocalDefaultPlayer when activated.
     */
    public void setDisplay(SurfaceHolder sh) {
        // A player is always active after construction. The holder is stored so that switchPlayer
        // can pass it to the next player.
        surfaceHolder = sh;
        currentPlayer.setDisplay(surfaceHolder);
    }

    /**
     * Set both surface views for video playback and key feature handling (rendering of captured frame).
     * 
     * @param sh surfaceholder
     * @param sv container view
     */
    public void setDisplayViews(SurfaceHolder sh, SurfaceView sv) {
        // The view is kept so that a captured frame can be shown as its background until playback
        // advances.
        surfaceView = sv;
        setDisplay(sh);
    }

    @Override
    public void onTearDown() {
        // reset play engine
        if (currentPlayer != null) {
            Logger.debug(TAG, "mPlayer.reset()");
            currentPlayer.stopPlayback();
        }
    }

    /**
     * Current transport state: 0 stopped, 1 playing, 2 transitioning, 3 paused, 6 no media present.
     */
    @Override
    public int getPlayState() {
        // The order matters. paused wins over isPlaying, and transitioning counts only while the
        // engine is not playing. Without a player the state is 6.
        int ret = 1;
        Logger.debug(TAG, "getPlayState()");

        if (currentPlayer == null) {
            ret = 6;
        } else if (paused) {
            ret = 3;
        } else if (currentPlayer.isPlaying()) {
            Logger.debug(TAG, "getPlayState(): STATE_PLAYING");
            ret = 1;
        } else if (transitioning) {
            Logger.debug(TAG, "getPlayState(): STATE_TRANSITIONING");
            ret = 2;
        } else {
            ret = 0;
        }
        return ret;
    }

    public int getTransportInfo(tm_int32_class_j state, tm_int64_class_j position, tm_int64_class_j positionBytes, tm_int64_class_j duration,
            tm_int64_class_j contentLength) {
        int ret = 0;
        Logger.debug(TAG, "tm_ldmr_get_state");

        if (currentPlayer == null) {
            Logger.debug(TAG, "LDMR was not properly initialized!");
            // On 412 no out-parameter is written. The wrapper getters below then return their
            // initial 0.
            ret = 412;
        } else if ("".equals(currentEntry.getUrl())) {
            Logger.debug(TAG, "tm_ldmr_get_state No URL for current track");
            state.Value = 6;
        } else {
            state.Value = getPlayState();
            Logger.debug(TAG, "tm_ldmr_get_state Play state = " + state.Value);
            if (idle) {
                Logger.debug(TAG, "tm_ldmr_get_state Idle State");
                position.Value = 0;
                duration.Value = 0;
            } else {
                Logger.debug(TAG, "tm_ldmr_get_state Normal State");
                position.Value = currentPlayer.getCurrentPosition();
                duration.Value = currentPlayer.getDuration();
            }

            // Byte position and content length are always 0, so getPositionBytes and
            // getContentLength always return 0.
            positionBytes.Value = (long) 0;
            contentLength.Value = (long) 0;
        }
        return ret;
    }

    public int startOrPause(boolean play) {
        int retVal = 412;

        if (currentPlayer == null) {
            Logger.error(TAG, "LDMR was not properly initialized!");
        } else if (play) {
            // resumePending is set by setPlayinfo while paused. The new item is opened and
            // prepared instead of restarting the old one.
            if (resumePending) {
                resumePending = false;
                paused = false;
                openAndPrepare();
                retVal = 0;
            } else {
                try {
                    Logger.debug(TAG, "mPlayer.start()");
                    currentPlayer.start();

                    // The playing state is published from a new thread, so this call returns
                    // before listeners are notified. paused is cleared on that thread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                paused = false;

                                notifyState(1);
                                notifyPropStatus("DmrPropStatus", 0, "OK");
                                notifyStatus(getPlayState(), "OK");
                            } catch (Exception e) {
                                Logger.error(TAG, "Exception = " + e.getLocalizedMessage());
                            }
                        }
                    }.start();
                    retVal = 0;
                } catch (IllegalStateException e) {
                    Logger.error(TAG, "LDMR was not prepared!");
                }
            }
        } else {
            try {
                Logger.debug(TAG, "mPlayer.pause()");
                currentPlayer.pause();
                paused = true;
                notifyState(3);
                notifyPropStatus("DmrPropStatus", 0, "OK");
                notifyStatus(getPlayState(), "OK");
                retVal = 0;
            } catch (IllegalStateException e) {
                Logger.error(TAG, "LDMR was not prepared!");
            }
        }
        return retVal;
    }

    /**
     * Start playback on renderer.
     * 
     * @return status code 0 if successful
     */
    public int startPlayback() {
        resumePending = false;
        return openAndPrepare();
    }

    @Override
    public int performSeekTime(long seconds) {
        int retVal = 412;
        if (currentPlayer == null) {
            Logger.error(TAG, "LDMR was not properly initialized!");
        } else {
            try {
                // Transitioning (2) is published before seeking. onSeekComplete publishes the
                // resulting state.
                notifyState(2);
                notifyPropStatus("DmrPropStatus", 0, "OK");
                notifyStatus(getPlayState(), "OK");
                // The value is narrowed to int, so values above Integer.MAX_VALUE wrap.
                currentPlayer.seekTo((int) seconds);
                retVal = 0;
            } catch (IllegalStateException e) {
                Logger.error(TAG, "LDMR was not prepared!");
            }
        }
        return retVal;
    }

    @Override
    public int nextTrack() {
        int retVal = 0;
        /** first set next entry params. as current entry */
        currentEntry = nextEntry;
        /** invoke a call back for player metadata change */
        notifyPropStatus("DmrPropStatus", 0, "OK");
        /** invoke a call back for player state change */
        notifyStatus(getPlayState(), "OK");
        // Only a playing track is restarted, after publishing stopped and then transitioning.
        // Otherwise the new item is only marked as transitioning and is opened on a later play.
        if (currentPlayer != null && currentPlayer.isPlaying()) {
            currentPlayer.reset();
            paused = false;
            notifyState(0);
            notifyState(2);
            retVal = startPlayback();
        } else {
            // change state
            notifyState(2);
        }
        return retVal;
    }

    @Override
    public int stopPlayback() {
        int retVal = 0;

        if (currentPlayer == null) {
            Logger.error(TAG, "LDMR was not properly initialized!");
            retVal = 412;
        } else {
            // disable auto start
            stopStartWatcher();

            // check if playing already
            boolean needsStop = currentPlayer.isPlaying();

            // a streaming player that is still preparing must be stopped explicitly as well
            if (!needsStop && !paused && transitioning && currentPlayer.getPlayerType() == PlayerType.PVPLAYER_SF) {
                // A streaming player that is still preparing reports not playing, but it must be
                // reset as well.
                needsStop = true;
            }

            // reset if corresponding player was not stopped
            if (needsStop || paused) {
                // If the player is neither playing, paused nor stopped as above, nothing is reset
                // or published, and 0 is returned.
                Logger.debug(TAG, "mPlayer.stop()");
                if (videoFrame != null) {
                    synchronized (videoFrame) {
                        videoFrame = null;
                    }
                }
                currentPlayer.reset();
                paused = false;
                transitioning = false;

                // publish the stopped state asynchronously
                new Thread() {
                    @Override
                    public void run() {
                        notifyState(0);
                        notifyPropStatus("DmrPropStatus", 0, "OK");
                        notifyStatus(0, "OK");
                    }
                }.start();

                // Drops a resume queued by setPlayinfo while paused.
                resumePending = false;
            }
        }
        return retVal;
    }

    @Override
    public int setCurrentPlaylistEntry(String url, String meta_url) {
        int res = super.setCurrentPlaylistEntry(url, meta_url);
        // The DTCP checks run only when the base class accepted the entry. A non-zero result from
        // the base class is passed on.
        if (res == 0) {
            copyProtection.setPlayItem(currentEntry);
            int secRes = copyProtection.performSecurityChecks();
            if (secRes != 0) {
                return mapErrorCode(secRes);
            }
        }
        return res;

    }

    @Override
    public int setNextPlaylistEntry(String next_url, String next_meta_url) {
        int res = super.setNextPlaylistEntry(next_url, next_meta_url);
        if (res == 0) {
            // the next item is checked, then the checker goes back to the playing one
            copyProtection.setPlayItem(nextEntry);
            int secRes = copyProtection.performSecurityChecks();
            copyProtection.setPlayItem(currentEntry);

            if (secRes != 0) {
                return mapErrorCode(secRes);
            }
        }
        return res;
    }

    /**
     * @return the height of the video stream being played on the underlying engine.
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * @return the width of the video stream being played on the underlying engine.
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public long getContentLength() {
        // Each getter of this kind runs a full getTransportInfo query and returns one of its
        // fields.
        tm_int32_class_j state = new tm_int32_class_j(0);
        tm_int64_class_j position = new tm_int64_class_j(0);
        tm_int64_class_j positionBytes = new tm_int64_class_j(0);
        tm_int64_class_j duration = new tm_int64_class_j(0);
        tm_int64_class_j contentLength = new tm_int64_class_j(0);
        getTransportInfo(state, position, positionBytes, duration, contentLength);
        return contentLength.Value;
    }

    @Override
    public String getDeviceInfo() {
        tm_string_class_j descr = new tm_string_class_j("");
        getDeviceDescription(descr);
        return descr.Value;
    }
    @Override
    public byte[] getIcon(int index, int depth) {
        return null;
    }

    @Override
    public int getIconCount() {
        return 0;
    }

    @Override
    public int getIconHeight(int index) {
        return 0;
    }

    @Override
    public String getIconMimeType(int index) {
        return null;
    }

    @Override
    public String getIconUrl(int index) {
        return null;
    }

    @Override
    public int getIconWidth(int index) {
        return 0;
    }

    @Override
    public int getMaxVolumeDb() {
        tm_int32_class_j min = new tm_int32_class_j(0);
        tm_int32_class_j max = new tm_int32_class_j(0);
        readVolumeDbRange(min, max);
        return max.Value;
    }

    @Override
    public int getMinVolumeDb() {
        tm_int32_class_j min = new tm_int32_class_j(0);
        tm_int32_class_j max = new tm_int32_class_j(0);
        readVolumeDbRange(min, max);
        return min.Value;
    }

    @Override
    public int getVolumeDb() {
        tm_int32_class_j value = new tm_int32_class_j(0);
        readVolumeDb(value);
        return value.Value;
    }

    @Override
    public int getVolumePercent() {
        tm_int32_class_j value = new tm_int32_class_j(0);
        readVolumePercent(value);
        return value.Value;
    }

    @Override
    public int setVolumeDb(int volDb) {
        return applyVolumeDb(volDb);
    }

    @Override
    public int setVolumePercent(int percent) {
        return applyVolumePercent(percent);
    }

    @Override
    public boolean getMute() {
        tm_boolean_class_j value = new tm_boolean_class_j(false);
        readMute(value);
        return value.Value;
    }

    @Override
    public String[] getNextPlayinfo() {
        tm_string_class_j meta_url = new tm_string_class_j(null);
        tm_string_class_j url = new tm_string_class_j(null);
        readNextPlayinfo(url, meta_url);
        return new String[] { url.Value, meta_url.Value };
    }

    @Override
    public String[] getPlayinfo() {
        tm_string_class_j meta_url = new tm_string_class_j(null);
        tm_string_class_j url = new tm_string_class_j(null);
        readPlayinfo(url, meta_url);
        return new String[] { url.Value, meta_url.Value };
    }

    @Override
    public long getDurationMs() {
        tm_int32_class_j state = new tm_int32_class_j(0);
        tm_int64_class_j position = new tm_int64_class_j(0);
        tm_int64_class_j positionBytes = new tm_int64_class_j(0);
        tm_int64_class_j duration = new tm_int64_class_j(0);
        tm_int64_class_j contentLength = new tm_int64_class_j(0);
        getTransportInfo(state, position, positionBytes, duration, contentLength);
        return duration.Value;
    }

    @Override
    public long getPositionBytes() {
        tm_int32_class_j state = new tm_int32_class_j(0);
        tm_int64_class_j position = new tm_int64_class_j(0);
        tm_int64_class_j positionBytes = new tm_int64_class_j(0);
        tm_int64_class_j duration = new tm_int64_class_j(0);
        tm_int64_class_j contentLength = new tm_int64_class_j(0);
        getTransportInfo(state, position, positionBytes, duration, contentLength);
        return positionBytes.Value;
    }

    @Override
    public long getPositionMs() {
        tm_int32_class_j state = new tm_int32_class_j(0);
        tm_int64_class_j position = new tm_int64_class_j(0);
        tm_int64_class_j positionBytes = new tm_int64_class_j(0);
        tm_int64_class_j duration = new tm_int64_class_j(0);
        tm_int64_class_j contentLength = new tm_int64_class_j(0);
        getTransportInfo(state, position, positionBytes, duration, contentLength);
        return position.Value;
    }

    @Override
    public String getProperty(String key, int index) {
        return findProperty(key, index);
    }

    @Override
    public String getProtocolInfo() {
        return getCurrentUrl();
    }

    @Override
    public String ioctl(String key) {
        tm_string_class_j value = new tm_string_class_j(null);
        performIoctl(key, value);
        return value.Value;
    }

    @Override
    public int play() {
        return startPlayback();
    }

    @Override
    public int seekBytes(long pos) {
        return performSeekBytes(pos);
    }

    @Override
    public int seekTime(long pos) {
        return performSeekTime(pos);
    }

    @Override
    public int setMute(boolean mute) {
        return applyMute(mute);
    }

    @Override
    public int setNextPlayinfo(String url, String meta_url) {
        return setNextPlaylistEntry(url, meta_url);
    }

    @Override
    public int setPause(boolean pause) {
        // The pause flag is inverted: true pauses, false plays or resumes.
        return startOrPause(!pause);
    }

    @Override
    public int setPlayinfo(String url, String meta_url) {
        Logger.debug(TAG, "setPlayinfo called for url " + url);
        // check for application type
        if (meta_url.contains("isma") || meta_url.contains("ismv") || meta_url.contains("m3u8")
                || meta_url.contains("m2ts") || meta_url.contains("mpeg-tts") || meta_url.contains("MPEG_TS") || meta_url.contains("MPTS")
                || meta_url.contains(".ism/manifest") || meta_url.contains(".ism/Manifest") || meta_url.contains(".isml/manifest")
                || meta_url.contains(".isml/Manifest") || meta_url.contains("application/x-dtcp1")) {
            // Falls back to the default player when no PVPLAYER_SF player was added. Only the
            // default player is registered by the constructor.
            if (!switchPlayer(PlayerType.PVPLAYER_SF)) {
                switchPlayer(PlayerType.PLAYER_DEFAULT);
            }
        } else {
            switchPlayer(PlayerType.PLAYER_DEFAULT);
        }

        int retVal = 0;
        // Code 705 is returned if a track is playing, but the new entry is still stored. A
        // non-zero result from setCurrentPlaylistEntry replaces the 705.
        if (currentPlayer.isPlaying()) {
            Logger.debug(TAG, "SetPlayInfo called during playing state. Return READ_ONLY_TAG_RESPONSE");
            retVal = 705;
        }

        int res = setCurrentPlaylistEntry(url, meta_url);
        if (res != 0) {
            retVal = res;
        } else {
            // While paused, the new item is opened on the next play request, instead of resuming
            // the paused one.
            if (paused) {
                // resume with the new item on next play
                resumePending = true;
            }
            // capture a frame for video items
            HashMap<String, String> propMap = currentEntry.getItemProperties();
            // A frame is captured only when the entry's "class" property contains "video".
            // Capturing runs on its own thread, off the caller's.
            if (propMap != null && propMap.containsKey("class") && propMap.get("class").contains("video")) {
                new Thread() {
                    @Override
                    public void run() {
                        captureFrame();
                    }
                }.start();
            }
        }

        return retVal;
    }

    @Override
    public int setProperty(String key, int index, String val) {
        return updateProperty(key, index, val);
    }

    @Override
    public int shutdown() {
        shutdownPlayer();
        return 0;
    }

    @Override
    public int skipToNext() {
        return nextTrack();
    }

    @Override
    public int skipToPrev() {
        return previousTrack();
    }

    @Override
    public int stop() {
        return stopPlayback();
    }

    @Override
    public String getCurrentUrl() {
        return currentEntry.getProtocolInfo(resolveUrl());
    }

    /**
     * Converts messages into synchronized events.
     * 
     * @param state state flag
     */
    private void notifyState(int state) {
        // Locks the listener if one is set, otherwise this, so the local update and the forwarded
        // one happen as one step with respect to the other notify methods. The local state is
        // always updated first.
        synchronized (listener != null ? listener : this) {
            // keep event locally
            eventState(state);
            // transmit to listener
            if (listener != null) {
                listener.eventState(state);
            }
        }
    }

    /**
     * Converts messages into synchronized events.
     * 
     * @param name property name
     * @param index property index
     * @param value property value
     */
    private void notifyPropStatus(String name, int index, String value) {
        synchronized (listener != null ? listener : this) {
            // keep event locally
            updateProperty(name, index, value);
            if (listener != null) {
                listener.updateProperty(name, index, value);
            }
        }
    }

    /**
     * Converts messages into synchronized events.
     * 
     * @param status status flag
     * @param error error message
     */
    private void notifyStatus(int status, String error) {
        synchronized (listener != null ? listener : this) {
            // keep event locally
            eventStatus(status, error);
            if (listener != null) {
                listener.eventStatus(status, error);
            }
        }
    }

    /**
     * Converts messages into synchronized events.
     * 
     * @param slot play state (current/next)
     * @param url URL
     * @param meta_url metadata pointer
     */
    private void notifyPlayinfo(int slot, String url, String meta_url) {
        synchronized (listener != null ? listener : this) {
            eventPlayinfo(slot, url, meta_url);
            // transmit to listener
            if (listener != null) {
                listener.eventPlayinfo(slot, url, meta_url);
            }
        }
    }

    /**
     * Converts messages into synchronized events.
     * 
     * @param slot playstate (current/next)
     * @param duration duration
     */
    private void notifyDuration(int slot, long duration) {
        synchronized (listener != null ? listener : this) {
            eventDuration(slot, duration);
            // transmit to listener
            if (listener != null) {
                listener.eventDuration(slot, duration);
            }
        }
    }

    /**
     * Derives URL from playEntry object (honoring an optional direct URL).
     * 
     * @return url to be processed
     */
    private String resolveUrl() {
        Uri uri = Uri.parse(Uri.encode(resolvePlayUrl()));
        String scheme = uri.getScheme();
        // A non-empty "directURL" property takes precedence. Otherwise a file URI or one without a
        // scheme yields its path, and any other yields the whole string. getProperties() must not
        // return null here.
        String url = currentEntry.getItemProperties().get("directURL");
        if (TextUtils.isEmpty(url)) {
            if (scheme == null || scheme.equals("file")) {
                url = uri.getPath();
            } else {
                url = uri.toString();
            }
        }
        Logger.debug(TAG, "url =" + url);
        return url;
    }

    /**
     * Returns 0 once asynchronous preparation has been started, a mapped DTCP code if a check
     * fails, 2 on IOException, and 412 when the URL is empty, no player is active, or the player
     * throws IllegalStateException.
     */
    private int openAndPrepare() {
        int retVal = 412;

        // reset video box
        videoHeight = 0;
        videoWidth = 0;
        String url = resolveUrl();
        if (TextUtils.isEmpty(url)) {
            Logger.error(TAG, "Received play command without valid URL");
        } else if (currentPlayer == null) {
            Logger.error(TAG, "LDMR was not properly initialized!");
        } else {
            try {
                Logger.debug(TAG, "Play URL:" + url);

                // idle makes getTransportInfo report position and duration as 0 until onPrepared
                // clears it.
                idle = true;
                Logger.debug(TAG, "mPlayer.reset()");
                // The previous source is stopped before the DTCP checks and setDataSource. A
                // failed check therefore leaves the player stopped rather than playing the old
                // item.
                currentPlayer.stopPlayback();

                Logger.debug(TAG, "mPlayer.setDataSource");

                // run DTCP checks for the current item
                copyProtection.setPlayItem(currentEntry);
                int secRes = copyProtection.performSecurityChecks();
                if (secRes != 0) {
                    retVal = mapErrorCode(secRes);
                } else {
                    String tempFilename = null;
                    String str = currentEntry.getMetadata();

                    // resolve a persistent bookmark to a local content path
                    tm_string_class_j bookmark = new tm_string_class_j(new String());
                    int err = tm_nmc_common_j.tm_nmc_extract_metadata_jni(str, "PersistentBookmark", 0, 8192, bookmark);
                    Logger.debug(TAG, "setPlayinfo() Persistent Bookmark is =>" + bookmark.Value);
                    // If a persistent bookmark resolves to a local item path, that path is played
                    // instead of the URL. The UPnP protocol and resource below are still derived
                    // from the URL. Any failure along the chain falls back to the URL.
                    if (err == 0) {
                        tm_int32_class_j server_context_id = new tm_int32_class_j(0);
                        tm_string_class_j filepath = new tm_string_class_j(new String());
                        err = tm_dms_cp_j.tm_dmscp_create_context_jni(server_context_id);
                        if (err == 0) {
                            err = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(server_context_id.Value, bookmark.Value);
                            if (err == 0) {
                                err = tm_dms_cp_j.tm_dmscp_ioctl_jni(server_context_id.Value, "GetItemPath", 0,
                                        filepath);
                                if (err == 0) {
                                    Logger.debug(TAG, "No err in DMSCP_IOCTL_GET_ITEM_PATH path is =>" + filepath.Value);
                                    // play the resolved file path instead of the URL
                                    tempFilename = filepath.Value;

                                } else {
                                    Logger.debug(TAG, "Err in getting content path :(");
                                }
                            } else {
                                Logger.debug(TAG, "Err in going to persistent bookmark");
                            }
                        } else {
                            Logger.debug(TAG, " Err in creating the server context");
                        }
                        // The server context is deleted whenever a bookmark was found, including
                        // when creating the context or following the bookmark failed.
                        tm_dms_cp_j.tm_dmscp_delete_context_jni(server_context_id.Value);
                    } else {
                        Logger.debug(TAG, " Err in getting persistent bookmark");
                    }
                    // set upnp params.
                    currentPlayer.setUpnpProtocol(currentEntry.getProtocolInfo(url));
                    currentPlayer.setUpnpRes(currentEntry.getResourceAttributes(url));

                    if (tempFilename != null) {
                        currentPlayer.setDataSource(tempFilename);
                    } else {
                        currentPlayer.setDataSource(url);
                    }

                    Logger.debug(TAG, "mPlayer.prepareAsync()");

                    notifyState(2);
                    // transitioning must be set before prepareAsync. If onPrepared ran first, it
                    // would clear the flag, and setting it afterwards would leave the state stuck
                    // at 2.
                    transitioning = true;
                    // The watcher starts before preparing, so its 60 s timeout also covers the
                    // preparation time.
                    startPlaybackWatcher();
                    currentPlayer.prepareAsync();
                    retVal = 0;
                }
            } catch (IOException e) {
                Logger.getStackTrace(e);
                retVal = 2;
            } catch (IllegalStateException e) {
                Logger.error(TAG, "LDMR setDataSource failed!");
            }
        }

        return retVal;
    }

    /**
     * Match internal error codes to spec compliant ones.
     * 
     * @param code the original result code
     * @return the mapped result code
     */
    private int mapErrorCode(int code) {
        // Maps DTCP checker results to renderer error codes: -1 -> 51, -2 -> 53, -3 -> 52, -4 ->
        // 54, and anything else -> 412. onError turns 51, 52 and 53 into specific error strings,
        // so -1 reports HDMI, -2 unsecured Wi-Fi and -3 Wi-Fi P2P. 54 falls through to the generic
        // error.
        int ret = 412;
        switch (code) {
            case -1:
                ret = 51;
                break;
            case -2:
                ret = 53;
                break;
            case -3:
                ret = 52;
                break;
            case -4:
                ret = 54;
                break;
            default:
                ret = 412;
                break;
        }
        return ret;
    }

    /**
     * Auto start implementation: waits until the playback position advances or a timeout elapses.
     */
    private void startPlaybackWatcher() {
        startPending = true;
        final long start = System.currentTimeMillis();
        new Thread() {

            @Override
            public void run() {
                // Polls continuously, without sleeping, until the position advances past 0,
                // stopStartWatcher clears startPending, or 60000 ms (60 s) pass. On a timeout,
                // neither onStarted nor the background reset happens.
                while (startPending) {
                    // check for position changed
                    if (currentPlayer != null && currentPlayer.getCurrentPosition() > 0) {
                        startPending = false;
                        // post to ui thread
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Removes the captured frame set as the background by
                                    // captureFrame, so the video is visible once playback has
                                    // really advanced.
                                    if (surfaceView != null) {
                                        surfaceView.setBackgroundDrawable(null);
                                    }
                                    if (callback != null) {
                                        callback.onStarted();
                                    }
                                } catch (Exception e) {
                                    Logger.error(TAG, "error notifying started.");
                                }
                            }
                        });
                        break;
                    } else if (System.currentTimeMillis() - start > 60000) {
                        // abort on timeout
                        startPending = false;
                        break;
                    }
                }
            }
        }.start();

    }

    /**
     * Stop the start watcher in case its running.
     */
    private void stopStartWatcher() {
        startPending = false;
    }

    /**
     * Register player in local list.
     * 
     * @param player the player to be added
     * @return true on success
     */
    public boolean addPlayer(ILocalPlayer player) {
        // Keeps at most one player per type. Adding a second player of the same type returns true
        // without replacing the first one. A null player throws.
        boolean ret = false;
        if (player == null) {
            Logger.error(TAG, "ILocalPlayer not set");
            throw new IllegalStateException("ILocalPlayer not set");
        }
        try {
            if (findPlayer(player.getPlayerType()) == null) {
                ret = players.add(player);
            } else {
                ret = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Could not add player.");
        }
        return ret;
    }

    /**
     * Switch the currently active player.
     * 
     * @param type the type of player required.
     * @return true on success
     */
    private boolean switchPlayer(PlayerType type) {
        // The old player is detached and stopped only when the type changes and a player of the
        // requested type is registered. Otherwise the current player and playerType stay as they
        // are, and false is returned.
        ILocalPlayer player = findPlayer(type);
        if (currentPlayer != null && player != null) {
            if (type != this.playerType) {
                currentPlayer.removeListener(this);
                currentPlayer.setDisplay((SurfaceHolder) null);
                currentPlayer.stopPlayback();
            }
        }
        if (player != null) {
            currentPlayer = player;
            currentPlayer.addListener(this);
            // Hands the stored surface to the new player, so setDisplay called earlier still
            // applies after a switch.
            currentPlayer.setDisplay(surfaceHolder);
            this.playerType = type;
        }

        return player != null;
    }

    /**
     * Locate the type of player required.
     * 
     * @param type the player required
     * @return player of the required type (and null if not available)
     */
    private ILocalPlayer findPlayer(PlayerType type) {
        // Returns the first registered player of the type, or null if there is none.
        ILocalPlayer ret = null;
        Iterator<ILocalPlayer> iter = players.iterator();
        try {
            while (iter.hasNext()) {
                ret = iter.next();
                if (ret.getPlayerType() == type) {
                    break;
                } else {
                    ret = null;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Could not find player.");
            ret = null;
        }

        return ret;
    }

    /**
     * Release all players and free resources.
     */
    private void releaseAll() {
        ILocalPlayer player = null;
        Iterator<ILocalPlayer> iter = players.iterator();
        try {
            // An exception while releasing one player stops the loop, so later players are not
            // released.
            while (iter.hasNext()) {
                player = iter.next();
                player.release();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Could not release player.");
        }
    }

    @Override
    public void onPrepared(PlayerType type) {
        // The flags are cleared before reading the state, so the published state is the prepared
        // one rather than 2. The state value also serves as the slot argument.
        idle = false;
        transitioning = false;
        int state = getPlayState();
        notifyPlayinfo(state, currentEntry.getUrl(), currentEntry.getMetadata());
        notifyState(state);
        notifyDuration(state, currentPlayer.getDuration());
        notifyPropStatus("DmrPropStatus", 0, "OK");
        notifyStatus(getPlayState(), "OK");

        // update the video size on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateVideoSize();
            }
        });
    }

    @Override
    public void onCompletion(PlayerType type) {
        // After completion, getTransportInfo reports position and duration as 0.
        idle = true;
        if (callback != null) {
            callback.onIdle();
        }
        notifyState(getPlayState());
    }

    @Override
    public void onSeekComplete(PlayerType type) {
        notifyState(getPlayState());
    }

    @Override
    public void onBufferingUpdate(PlayerType type, int percent) {
        if (callback != null) {
            callback.onBufferUpdate(percent);
        }
    }

    @Override
    public void onVideoSizeChanged(PlayerType type, int width, int height) {
        // These raw values are replaced by the aspect-ratio-scaled ones when updateVideoSize runs
        // on the UI thread.
        videoWidth = width;
        videoHeight = height;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateVideoSize();
            }
        });
    }

    @Override
    public void onError(PlayerType type, int what, int extra) {
        // Stopped is published first. The flags are then reset so that later getPlayState calls
        // agree with it.
        notifyState(0);
        transitioning = false;
        paused = false;
        idle = true;
        String error = "ERROR_OCCURRED";
        // check for DTCP related errors
        if (what == 51 || what == 7) {
            error = "ERROR_DTCP_HDMI_CONNECTED";
        } else if (what == 52) {
            error = "ERROR_DTCP_WIFI_P2P_CONNECTED";
        } else if (what == 53) {
            error = "ERROR_DTCP_WIFI_UNSECURE";
        }

        notifyPropStatus("DmrPropStatus", 0, error);
        notifyStatus(0, error);
    }

    @Override
    public void onInfo(PlayerType type, int what, int extra) {
        // no action
    }

    /**
     * Fits the surface size to the video aspect ratio and the screen size.
     */
    private void updateVideoSize() {
        // The pixel size is multiplied by the sample aspect ratio components. This overwrites the
        // raw size stored by onVideoSizeChanged, so getVideoWidth/getVideoHeight return the scaled
        // values after this runs.
        videoWidth = currentPlayer.getVideoWidth() * currentPlayer.getVideoSarWidth();
        videoHeight = currentPlayer.getVideoHeight() * currentPlayer.getVideoSarHeight();
        // If either dimension is zero, the surface is left alone. This check also keeps both
        // divisions below from dividing by zero.
        if (videoWidth != 0 && videoHeight != 0) {
            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            try {
                int width;
                int height;
                // Compares aspect ratios by cross-multiplying, which avoids floating point. For
                // example, a 1920x1080 video on a 1080x1920 screen gives 1920*1920 > 1080*1080, so
                // the width is fixed and the height derived: width = 1081 & ~1 = 1080, height =
                // (1166400 / 1920 + 1) & ~1 = (607 + 1) & ~1 = 608.
                if ((videoWidth * screenHeight) > (videoHeight * screenWidth)) {
                    /** First assign the screen width, then derive the height (rounded to even values) */
                    screenWidth += 1;
                    // Adding one and then clearing bit 0 rounds an odd size up to the next even
                    // value and leaves an even size as it is: 1081 becomes 1082, 1080 stays 1080.
                    width = (screenWidth) & ~1;
                    height = ((videoHeight * width) / videoWidth + 1) & ~1;
                } else {
                    /** First assign the screen height, then derive the width (rounded to even values) */
                    height = (screenHeight + 1) & ~1;
                    width = ((videoWidth * height) / videoHeight + 1) & ~1;
                }

                if (surfaceHolder != null) {
                    surfaceHolder.setFixedSize(width, height);
                }
            } catch (ArithmeticException ae) {
                Logger.error(TAG, "Could not set video size");
            }
        }
    }

    /**
     * Capture the first valid frame of the video.
     */
    private void captureFrame() {
        // The previous frame is cleared first. Nothing is extracted while no callback is set.
        videoFrame = null;
        if (callback != null) {
            try {
                videoFrame = FrameExtractor.extractFrame(resolvePlayUrl());
            } catch (Exception e) {
                Logger.error(TAG, "unable to extract video frame.");
            }
            if (videoFrame != null) {
                // process video frame on UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (surfaceView != null) {
                                // set frame as the view's background
                                surfaceView.setBackgroundDrawable(new BitmapDrawable(videoFrame));
                            }

                            Logger.info(TAG, "send video frame with playstate " + getPlayState());
                            callback.onFrameCaptured(videoFrame);
                        } catch (Exception e) {
                            Logger.error(TAG, "error updating video frame.");
                        }
                    }
                });
            }
        }
    }

    /**
     * Convenience method to perform user defined actions executed on thread bound to UI context.
     * 
     * @param op the action to run on the UI thread
     */
    protected void runOnUiThread(Runnable op) {
        // When called off the main thread, the action is posted to the main looper and runs later.
        // On the main thread it runs at once.
        if (Looper.getMainLooper() != null && Looper.getMainLooper() != Looper.myLooper()) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    op.run();
                }
            });
        } else {
            Logger.info(TAG, "Executing Runnable " + op.hashCode() + " directly on UI thread.");
            op.run();
        }
    }

    /**
     * Handler invoked with the result of DTCP security checks.
     */
    private final SecurityErrorListener dtcpCallback = new SecurityErrorListener() {

        @Override
        public void onSecurityError(int status) {
            // Playback is stopped before the error is published, so listeners receive the error
            // after the stopped state. The mapped code is what onError inspects to choose the
            // error string.
            if (status != 0) {
                /** first stop playback and only then publish engines exceptions */
                stop();

                onError(playerType, mapErrorCode(status), 0);

            }
        }

    };

}
