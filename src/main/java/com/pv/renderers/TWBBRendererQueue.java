/*
 * Adapts one renderer, reached through Renderer and the native tm_dmr_cp_j queue calls, to the
 * ITWBBRendererQueue interface and passes its events on to QueueListener objects. Most public
 * methods do no renderer work themselves: they store a request in a field and post a CMD_* message
 * to the handler of a HelperThread, whose handleMessage runs the matching on* method, so most
 * renderer calls run in posting order on that one thread. initialize must run before any command
 * is posted; until then, and for an instance built with null RendererInfo, handler is null and
 * posts are skipped. Renderer callbacks (onItemChanged, onPlaybackStateChanged,
 * onQueueStateChanged) and the CMD_GET_PLAYSTATE read update the shared playback fields, which the
 * getters return at once without waiting. While playing, status polling backs off from 1000 to
 * 2000 to 5000 ms, and resetPolling returns it to 1000 ms, or 100 ms while a seek is pending.
 */
package com.pv.renderers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.BeamInfoFactory;
import com.pv.twonkybeam.PlayReadyRequest;
import com.pv.twonkybeam.RendererDiscovery;
import com.pv.twonkybeam.RendererInfo;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class TWBBRendererQueue implements ITWBBRendererQueue, RendererEventListener, Observer {
    private static final String TAG = TWBBRendererQueue.class.getSimpleName();

    /**
     * Message "what" codes that handleMessage switches on. The values only need to be distinct:
     * handleMessage matches each code exactly and its default branch drops any other, so gaps in
     * the numbering do no harm.
     */
    private static final int CMD_ADD_QUEUE = 1;
    private static final int CMD_CLEAR_QUEUE = 3;
    private static final int CMD_GET_SUPPORTED = 4;
    private static final int CMD_CLOSE = 5;
    private static final int CMD_STOP = 6;
    private static final int CMD_PAUSE = 7;
    private static final int CMD_RESUME = 8;
    private static final int CMD_PLAY = 9;
    private static final int CMD_PLAY_INDEX = 10;
    private static final int CMD_GET_PLAYINDEX = 11;
    private static final int CMD_RESET = 12;
    private static final int CMD_GET_PLAYSTATE = 14;
    private static final int CMD_SEEK = 15;
    private static final int CMD_GET_ACTIVATION_URL = 16;
    private static final int CMD_GET_PLAYING_BOOKMARK = 20;
    private static final int CMD_GET_SEEK_CAPABILITIES = 21;
    private static final int CMD_GET_VOLUME = 22;
    private static final int CMD_SET_VOLUME = 23;
    private static final int CMD_GET_MUTE = 24;
    private static final int CMD_SET_MUTE = 25;
    private static final int CMD_SET_SLIDESHOW_DELAY = 26;
    private static final int CMD_GET_SLIDESHOW_DELAY = 27;
    private static final int CMD_POLLING = 28;
    private static final int CMD_RELEASE_SAFETY_TIME = 30;
    private static final int CMD_PLAY_URI = 31;
    private static final int CMD_GET_PLAYMODE = 35;
    private static final int CMD_SET_PLAYMODE = 36;
    private static final int CMD_SKIP_NEXT = 37;
    private static final int CMD_SKIP_PREVIOUS = 38;
    private static final int CMD_FOLLOW_ME = 39;
    private static final int CMD_FOLLOW_ME_COMPLETED = 40;
    private static final int CMD_GET_RENDERER_INFO = 41;

    /**
     * Delays in milliseconds between CMD_POLLING reposts. getPlaybackStatus steps pollingDelay
     * from pollingHigh to pollingMed to pollingLow, and resetPolling puts it back to pollingHigh,
     * or to pollingVeryHigh while a seek is pending. They serve as case labels in
     * getPlaybackStatus, so they must stay distinct compile-time constants.
     */
    private static final int pollingVeryHigh = 100;
    private static final int pollingHigh = 1000;
    private static final int pollingMed = 2000;
    private static final int pollingLow = 5000;

    /**
     * Used as the outer instance that creates each Renderer2.Counter when CMD_ADD_QUEUE is
     * handled.
     */
    private final Renderer2 rendererSession;
    private HelperThread helperThread = null;
    /**
     * Device name taken once in the constructor and used as the helper thread's name through
     * getThreadName. onQueueStateChanged has a parameter with the same name that hides this field.
     */
    private final String rendererId;
    /**
     * onGetRendererInfo replaces this with fresh info from discovery; getRendererBookmark,
     * getRendererLabel, isConnected and onGetSeekCapabilities read whichever instance is current
     * at the time.
     */
    private RendererInfo rendererInfo = null;
    /**
     * Filled on the helper thread by onGetActivationUrl; getQueueName returns null until that has
     * run.
     */
    private String activationUrl = null;
    private final Renderer renderer;
    /**
     * Null until initialize runs, and for good when the constructor got null info. Every post site
     * checks it, so requests made before initialize are dropped rather than queued.
     */
    private Handler handler = null;
    /**
     * Written by renderer callbacks, getPlaybackStatus, resetState and failed commands; isEmpty,
     * isRepeating and onPause, onResume, onStop and onPlay decide whether to call the renderer
     * from it. The constructor starts it at NULL.
     */
    private Constants.PlaybackState playbackState;
    private int queueIndex = 0;
    /**
     * position is the latest reported position in ms, -1 after resetState. savedPosition,
     * savedDuration and savedItem hold the snapshot that updatePosition takes.
     */
    private int position = 0;
    private int savedPosition = 0;
    /**
     * -1 after resetState means unknown. getCurrentIndex treats a negative value, and onSeek a
     * value of 0 or less, as not yet known.
     */
    private int duration;
    private int savedDuration = 0;
    private BeamInfo currentItem = null;
    private BeamInfo savedItem = null;
    private final Context context;
    private int playMode;
    private String emptyString = "";
    /**
     * BOOKMARK metadata value last seen by onGetPlayingBookmark; a change from it triggers
     * notifyItemChanged. onClearQueue sets it to null, so the next read notifies listeners even if
     * the bookmark repeats.
     */
    private String bookmark = "";
    /**
     * Each setter stores the requested value and posts a command, and the helper applies it. The
     * current* field is then refreshed by a read-back or by a VOLUME_CHANGED or MUTE_CHANGED
     * event; -1 means nothing has been read yet.
     */
    private int requestedVolume = -1;
    private int currentVolume = -1;
    private boolean requestedMute = false;
    private boolean currentMute = false;
    private int requestedSlideShowDelay = -1;
    private int currentSlideShowDelay = -1;
    private boolean suppressUpdates = false;
    /**
     * While seekPending is true, removeItem and setIndex ignore new requests. A request sets one
     * of pendingSeekPercent and pendingSeekMs and zeroes the other, and getPlaybackStatus resends
     * the seek in milliseconds when pendingSeekMs is positive, else in percent.
     */
    private boolean seekPending = false;
    private int pendingSeekPercent = 0;
    private int pendingSeekMs = 0;
    private boolean skipping = false;
    /**
     * Raw value from renderer.getCurrentPosition in onGetSeekCapabilities; any positive value
     * marks rendererInfo as seek-supported.
     */
    private int seekCapabilities;
    /**
     * Set to true by error 2004 in onItemChanged and not cleared anywhere in this class. From then
     * on the volume and mute getters return fixed values (-1 and false) and the setters return
     * early.
     */
    private boolean volumeUnsupported = false;
    private boolean shuffleEnabled = false;
    private boolean pendingStop = false;
    /**
     * Item to requeue through PlayReady after a follow-me switch. onFollowMeCommand sets it only
     * when the current item has an initiator URL and setSource succeeds, onFollowMeCompleted
     * consumes and clears it, and error 1011 clears it before completion is posted.
     */
    private BeamInfo followMeItem = null;
    /**
     * Item handed to PlayReadyRequest by startPlayReady. statusReceiver matches incoming results
     * against its initiator URL and, on a match, clears it and re-adds the returned item.
     */
    private BeamInfo playReadyItem = null;
    private final int positionThreshold = 500;
    /**
     * Maps an id to the result of renderer.load for findItemIndex: -1 while the lookup is queued,
     * then 1 or 0 from cacheSupported. Entries are never removed, so the renderer is asked about
     * each id once.
     */
    HashMap<String, Integer> supportedCache = new HashMap<String, Integer>();
    /**
     * These are static, so pollCount and pollingDelay are shared by every instance, and each
     * constructor resets them. Because pollCount must exceed pollingThreshold, the delay steps up
     * on the 6th poll at a level.
     */
    private static int pollingThreshold = 5;
    private static int pollCount = 0;
    private static int pollingDelay = pollingHigh;
    /**
     * Set when pause() posts CMD_PLAY and cleared SAFETY_TIME (700 ms) later by
     * CMD_RELEASE_SAFETY_TIME. A pause() call inside that window posts nothing but the release.
     */
    private boolean safetyTimeActive = false;
    /**
     * CopyOnWriteArrayList lets the notify* loops iterate on the helper thread while addListener
     * and removeListener change the list from other threads, with no
     * ConcurrentModificationException.
     */
    final private CopyOnWriteArrayList<QueueListener> listeners = new CopyOnWriteArrayList<QueueListener>();

    /**
     * Registered with LocalBroadcastManager in the constructor for the PlayReady status action. It
     * is how a PlayReady item queued by startPlayReady comes back into this queue through addItem.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }
            Logger.debug(getLogTag(), "onReceive, intent action=" + intent.getAction());
            if (intent.getAction().equals("PlayReady Status Notification")) {
                // The extra is cast to Integer and unboxed to int, so the broadcast must carry it
                // as an Integer. A positive value leads to the re-add below, and any value of 0 or
                // less reports error 1012 to listeners.
                int errorCode = (Integer) intent.getExtras().get("PlayReady Error Status");
                if (errorCode > 0) {
                    BeamInfo beamInfo = intent.getExtras().getParcelable("Playready BeamInfo");
                    // Matching on the initiator URL ties the result to the item this queue sent.
                    // Results for other items, or results that arrive when playReadyItem is null,
                    // are dropped.
                    if (playReadyItem != null && playReadyItem.getInitiatorUrl() != null && beamInfo != null && playReadyItem.getInitiatorUrl().equals(beamInfo.getInitiatorUrl())) {
                        playReadyItem = null;
                        addItem(beamInfo);
                    }
                } else {
                    notifyError(1012);
                }

            }
        }
    };

    /**
     * Moves the native queue to the current item's bookmark when it has a non-empty one, else to
     * uri, and then starts play through onPlay. A null uri, a failed goBookmark or any exception
     * gives ERROR, and an ERROR result also clears skipping.
     */
    private PlayStart onPlayUri(String uri, long seekPos) {
        PlayStart status = PlayStart.ERROR;
        try {
            if (uri != null) {
                if (currentItem != null) {
                    String itemBookmark = currentItem.getBookmark();
                    if (itemBookmark != null && itemBookmark.length() > 0) {
                        uri = itemBookmark;
                    }
                }
                if (goBookmark(uri)) {
                    status = onPlay(seekPos);
                } else {
                    status = PlayStart.ERROR;
                }
            } else {
                Logger.error(getLogTag(), "Request to Play uri is null");
            }
        } catch (Exception e) {
            status = PlayStart.ERROR;
        }
        if (status.equals(PlayStart.ERROR)) {
            skipping = false;
        }
        return status;
    }

    /**
     * Stops playback, clears local state, moves the renderer to index with goIndex, then runs
     * onPlay with seekPos. When onPlay finds the native queue empty the result is PENDING, and
     * CMD_PLAY_INDEX then reposts itself after DELAY_PLAY_RETRY.
     */
    private PlayStart onPlayIndex(int index, long seekPos) {
        Logger.verbose(getLogTag(), "onPlay index " + index + " seek position " + seekPos + " " + renderer);
        PlayStart status = PlayStart.ERROR;
        try {
            // skipping is set before onStop. The queue STOPPED event caused by this internal stop
            // is then not treated as the end of the queue. Any later queue event clears skipping,
            // and an ERROR result clears it below.
            skipping = true;
            onStop();
            // resetState after onStop leaves playbackState at NULL, so onPlay below takes its
            // start branch (renderer.setTimeout) and does not treat the old item as still active.
            resetState();
            if (goIndex(index)) {
                status = onPlay(seekPos);
            } else {
                Logger.error(getLogTag(), "Unable to go to play index");
                status = PlayStart.ERROR;
            }
        } catch (Exception e) {
            status = PlayStart.ERROR;
        }
        if (status.equals(PlayStart.ERROR)) {
            skipping = false;
        }
        return status;
    }

    /**
     * Returns false when there is no renderer, else the result of renderer.seekTo. openVideo and
     * the ITEM_ADDED handling both pass Integer.MAX_VALUE.
     */
    public boolean goIndex(long index) {
        Logger.debug(getLogTag(), "goIndex " + index);
        return renderer != null ? renderer.seekTo(index) : false;
    }

    /**
     * Calls the native tm_queue_go_bookmark_jni with the handle from renderer.getVolumeControl,
     * where a status of 0 means success. With no renderer it returns false; with a renderer but a
     * null handle it returns true without moving.
     */
    private boolean goBookmark(String bookmark) {
        boolean status = false;
        Logger.debug(getLogTag(), "goBookmark " + bookmark);
        if (renderer != null) {
            tm_int32_class_j contextPtr = renderer.getVolumeControl();
            if (contextPtr != null) {
                try {
                    // contextPtr.Value is the native queue handle that getQueueCount,
                    // onGetPlayIndex and extractAlbumArtUrl also pass to the tm_queue_* calls.
                    int goStat = tm_dmr_cp_j.tm_queue_go_bookmark_jni(contextPtr.Value, bookmark);
                    if (goStat != 0) {
                        Logger.debug(getLogTag(), "Error going to URI in tm_queue = " + goStat);
                        status = false;
                    } else {
                        status = true;
                    }
                } catch (Exception e) {
                    status = false;
                }
            } else {
                status = true;
            }
        }
        return status;
    }

    /**
     * Drops queued transport and seek commands and clears the pending seek, then resets polling.
     * pause() calls it before posting its own CMD_PLAY, so an older queued pause, stop, resume or
     * seek cannot run after the new play.
     */
    public void removePendingMessages() {
        if (handler != null) {
            Logger.verbose(getLogTag(), "removePendingMessages() PLAY/PLAY_INDEX/PAUSE/STOP/RESUME/SEEK: "
                    + handler.hasMessages(CMD_PLAY) + "/" + handler.hasMessages(CMD_PLAY_INDEX) + "/"
                    + handler.hasMessages(CMD_PAUSE) + "/" + handler.hasMessages(CMD_STOP) + "/"
                    + handler.hasMessages(CMD_RESUME) + "/" + handler.hasMessages(CMD_SEEK));
            handler.removeMessages(CMD_PAUSE);
            handler.removeMessages(CMD_PLAY);
            handler.removeMessages(CMD_PLAY_INDEX);
            handler.removeMessages(CMD_STOP);
            handler.removeMessages(CMD_RESUME);
            handler.removeMessages(CMD_SEEK);
        }
        // seekPending is cleared before resetPolling so that the delay goes back to pollingHigh,
        // not pollingVeryHigh.
        seekPending = false;
        pendingSeekPercent = 0;
        resetPolling();
    }

    /**
     * With null info every final field is set to null and the constructor returns before it
     * creates a renderer, registers the receiver or builds the session. Such an instance has no
     * renderer, context or handler, and posts nothing even after initialize.
     */
    public TWBBRendererQueue(RendererInfo rendererInfo, Context context) {
        super();
        if (rendererInfo == null) {
            Logger.warn(getLogTag(), "TWBBRendererQueue, rendererInfo is NULL");
            this.rendererInfo = null;
            renderer = null;
            handler = null;
            rendererId = null;
            rendererSession = null;
            this.context = null;
            return;
        } else {
            this.rendererInfo = rendererInfo;
        }
        Logger.debug(getLogTag(), "Creating TWBBRendererQueue based on " + rendererInfo.getBookmark());
        // rendererInfo must be assigned before this line, because getRendererBookmark reads it to build
        // the renderer and the session.
        renderer = RendererQueueManager.getInstance().createRendererInterface(getRendererBookmark());
        // A null renderer from createRendererInterface is kept as null; most on* methods then
        // return false, and the handler reports error 2001.
        if (renderer != null) {
            renderer.setListener(this);
        }
        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction("PlayReady Status Notification");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(statusReceiver, filter);

        rendererId = getRendererLabel();
        rendererSession = new Renderer2(getRendererBookmark());
        playbackState = Constants.PlaybackState.NULL;
        Logger.debug(getLogTag(), "TWBBRendererQueue state " + playbackState);
        // pollCount and pollingDelay are static, so creating any queue resets polling for every
        // instance.
        pollCount = 0;
        pollingDelay = pollingHigh;
        safetyTimeActive = false;
    }

    /**
     * The bookmark identifies this renderer: getRendererId returns it, onQueueStateChanged
     * compares event sources with it, and onGetRendererInfo compares the renderer's name with it.
     * It is null once rendererInfo is null.
     */
    private String getRendererBookmark() {
        return rendererInfo != null ? rendererInfo.getBookmark() : null;
    }

    /**
     * Returns the device name, or an empty string without info. getLogTag, getCurrentUrl and
     * getRendererName all return or use this value.
     */
    private String getRendererLabel() {
        return rendererInfo != null ? rendererInfo.getDeviceName() : "";
    }

    private String getRendererAddress() {
        return rendererInfo != null ? rendererInfo.getIcon() : null;
    }

    /**
     * Posts CMD_CLOSE, so closeQueue runs on the helper thread after the commands already queued.
     */
    @Override
    public void destroy() {
        Logger.debug(getLogTag(), "close()");
        if (handler != null) {
            handler.sendEmptyMessage(CMD_CLOSE);
        }
    }

    /**
     * Runs closeQueue at once on the calling thread, not on the helper.
     */
    @Override
    public void destroySync() {
        Logger.debug(getLogTag(), "closeSync()");
        closeQueue();
    }

    @Override
    public String getRendererId() {
        return getRendererBookmark();
    }

    /**
     * Returns the device name, not a media URL; getLogTag builds every log tag from it.
     */
    @Override
    public String getCurrentUrl() {
        return getRendererLabel();
    }

    /**
     * Returns the cached info at once and schedules one refresh DELAY_INFO_UPDATE (1000 ms) later.
     * The hasMessages check keeps repeated calls from stacking up refreshes.
     */
    @Override
    public RendererInfo getRendererInfo() {
        if (handler != null && !handler.hasMessages(CMD_GET_RENDERER_INFO)) {
            handler.sendEmptyMessageDelayed(CMD_GET_RENDERER_INFO, HelperThread.DELAY_INFO_UPDATE);
        }
        return rendererInfo;
    }

    public String getThreadName() {
        return rendererId;
    }

    /**
     * Reports renderer.isReady(), and answers true when there is no renderer.
     */
    @Override
    public boolean isPlaying() {
        if (renderer != null) {
            return renderer.isReady();
        } else {
            return true;
        }
    }

    /**
     * Returns duration, not a count: the last known position, raised to 0 if negative. The log
     * text and the name do not match what it returns.
     */
    @Override
    public int getCount() {
        Logger.debug(getLogTag(), "getCurrentPosition() " + getPosition2());
        int count = getPosition2();
        if (count < 0) {
            count = 0;
        }
        // While a seek is pending the target replaces the position, e.g. 25 percent of a 200000 ms
        // duration gives 50000, so a progress bar jumps at once.
        if (seekPending) {
            count = pendingSeekPercent * duration / 100;
        }
        // During active playback, with no status read queued, one is scheduled so the position
        // keeps moving.
        if (handler != null && !handler.hasMessages(CMD_GET_PLAYSTATE) && isEmpty()) {
            handler.sendEmptyMessageDelayed(CMD_GET_PLAYSTATE, HelperThread.DELAY_INFO_UPDATE);
            resetPolling();
        }
        return count;
    }

    /**
     * Returns duration, not an index. An unknown duration (negative, as after resetState) returns
     * 0 and schedules a status read, which fills duration in.
     */
    @Override
    public int getCurrentIndex() {
        Logger.debug(getLogTag(), "getDuration() " + duration);
        int dur = duration;
        if (duration < 0) {
            if (handler != null && !handler.hasMessages(CMD_GET_PLAYSTATE)) {
                handler.sendEmptyMessageDelayed(CMD_GET_PLAYSTATE, HelperThread.DELAY_INFO_UPDATE);
                resetPolling();
            }
            dur = 0;
        }
        return dur;
    }

    /**
     * True only while the last known state is PAUSED.
     */
    @Override
    public boolean isRepeating() {
        return playbackState == Constants.PlaybackState.PAUSED;
    }

    @Override
    public boolean isEmpty() {
        // PREPARING counts only once the position has moved past 0. onPause and getCount rely on
        // this test.
        return playbackState.equals(Constants.PlaybackState.PLAYING)
                || (playbackState.equals(Constants.PlaybackState.PREPARING) && getPosition2() > 0);
    }

    /**
     * Queues a status read after DELAY_INFO_UPDATE without the duplicate check that the getters
     * use, then resets polling; CMD_RESET runs it after a successful reset.
     */
    public void scheduleStatusPoll() {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(CMD_GET_PLAYSTATE, HelperThread.DELAY_INFO_UPDATE);
        }
        resetPolling();
    }

    /**
     * item must be non-null, because the logging reads its fields before anything else. The item
     * is handed to the helper as CMD_ADD_QUEUE.
     */
    @Override
    public void addItem(BeamInfo item) {
        Logger.debug(getLogTag(), "addToQueue()");
        Logger.debug(getLogTag(), "addToQueue() + url: " + item.getUrl());
        Logger.debug(getLogTag(), "addToQueue() + id: " + item.getId());
        Logger.debug(getLogTag(), "addToQueue() + title: " + item.getTitle());
        Logger.debug(getLogTag(), "addToQueue() + metadata: " + item.getMetadata());
        Logger.debug(getLogTag(), "addToQueue() + mimeType: " + item.getMime());
        Logger.debug(getLogTag(), "addToQueue() + seekPos: " + item.getSeekPos());
        Logger.debug(getLogTag(), "addToQueue() + playNow: " + item.isPlayNow());
        Logger.debug(getLogTag(), "addToQueue() + getObjectClass: " + item.getObjectClass());

        // resetState runs here on the caller's thread, before the add is handled, so while the add
        // is queued the getters report no position or duration from the previous item.
        resetState();
        if (handler != null) {
            Message msg = handler.obtainMessage(CMD_ADD_QUEUE, item);
            handler.sendMessage(msg);
        }
    }

    /**
     * Posts CMD_PAUSE, which the helper handles with onPause; that calls renderer.play3 during
     * active playback.
     */
    @Override
    public void play() {
        Logger.debug(getLogTag(), "pause()");
        if (handler != null) {
            handler.sendEmptyMessage(CMD_PAUSE);
        }
    }

    /**
     * Posts CMD_PLAY at most once per SAFETY_TIME window. Otherwise pending transport and seek
     * commands are dropped, the window opens, and CMD_PLAY plus a release 700 ms later are posted.
     */
    @Override
    public void pause() {
        Logger.debug(getLogTag(), "play()");
        // A call inside the window only makes sure a release is queued, so the window can still
        // close even if its earlier release message was removed.
        if (safetyTimeActive) {
            if (handler != null && !handler.hasMessages(CMD_RELEASE_SAFETY_TIME)) {
                handler.sendEmptyMessageDelayed(CMD_RELEASE_SAFETY_TIME, HelperThread.SAFETY_TIME);
            }
            return;
        }

        removePendingMessages();

        safetyTimeActive = true;
        if (handler != null) {
            handler.sendEmptyMessage(CMD_PLAY);
            handler.sendEmptyMessageDelayed(CMD_RELEASE_SAFETY_TIME, HelperThread.SAFETY_TIME);
        }
    }

    /**
     * Requests a seek to percent of the duration, with mode 0 in arg2. seekPending is set only
     * when the helper runs CMD_SEEK, so calls made before that each post a message; calls after it
     * are ignored until the seek is sent or reset.
     */
    @Override
    public void removeItem(int percent) {
        Logger.debug(getLogTag(), "seekPercent: percent=" + percent);
        if (!seekPending) {
            Logger.debug(getLogTag(), "no seek pending, queuing seek request");
            pendingSeekPercent = percent;
            pendingSeekMs = 0;
            if (handler != null) {
                Message msg = handler.obtainMessage(CMD_SEEK, percent, 0);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Posts CMD_STOP and drops any queued seek, then clears the pending seek on the caller's
     * thread so that new seek requests are accepted.
     */
    @Override
    public void stopAsync() {
        Logger.debug(getLogTag(), "stop()");
        if (handler != null) {
            handler.sendEmptyMessage(CMD_STOP);
            handler.removeMessages(CMD_SEEK);
        }
        seekPending = false;
        pendingSeekPercent = 0;
        resetPolling();
    }

    /**
     * Runs onStop at once on the calling thread.
     */
    @Override
    public void stopSync() {
        Logger.debug(getLogTag(), "stopSync() ");
        onStop();
    }

    /**
     * Posts CMD_RESUME, which onResume handles by calling renderer.pause while the state is
     * PAUSED.
     */
    @Override
    public void stop() {
        Logger.debug(getLogTag(), "resume()");
        if (handler != null) {
            handler.sendEmptyMessage(CMD_RESUME);
        }
    }

    @Override
    public void connect() {
        suppressUpdates = true;
    }

    /**
     * Reports whether the renderer is the local device; true when there is no info.
     */
    @Override
    public boolean isConnected() {
        Logger.verbose(getLogTag(), "isLocal()");
        return rendererInfo != null ? rendererInfo.isLocalDevice() : true;
    }

    /**
     * Runs on the helper thread for CMD_CLOSE and on the caller's thread for destroySync.
     * stopAsync posts CMD_STOP before the renderer is disconnected, and the looper quit is posted
     * behind that stop.
     */
    private void closeQueue() {
        Logger.debug(getLogTag(), "onClose()");
        resetState();
        stopAsync();
        if (renderer != null) {
            renderer.disconnect();
        }
        if (handler != null) {
            // The helper thread ends once the stop posted above has run.
            handler.post(handler.getLooper()::quit);
        }
    }

    /**
     * Asks the native queue for its item count. It returns -1 when there is no renderer or handle
     * or the call returns non-zero, and onPlay treats -1 the same as 0, as nothing to play yet.
     */
    private int getQueueCount() {
        int count = -1;
        if (renderer != null && renderer.getVolumeControl() != null) {
            tm_int32_class_j contextPtr = renderer.getVolumeControl();
            tm_int32_class_j outCount = new tm_int32_class_j(0);
            int ret = tm_dmr_cp_j.tm_queue_get_count_jni(contextPtr.Value, outCount);
            if (ret != 0) {
                Logger.debug(getLogTag(), "onGetCount() could not get count = " + ret);
            } else {
                Logger.verbose(getLogTag(), "onGetCount(count = " + outCount.Value);
                count = outCount.Value;
            }
        }
        return count;
    }

    /**
     * Each check runs its DIDL extractor only when the part before its && passes, e.g.
     * extractDuration only for an item whose duration is 0. The extractors also write what they
     * find into item, so this test fills in the item's metadata too.
     */
    private boolean shouldFetchMetadata(BeamInfo item) {
        boolean fetch = false;
        if (item.getObjectClass().getObjectType().equals(Enums.ObjectType.ITEM) && extractUpnpClass(item) != null) {
            fetch = true;
        }
        if (TextUtils.isEmpty(item.getParentId()) && extractAlbumArtUrl(item) != null) {
            fetch = true;
        }
        if (TextUtils.isEmpty(item.getAlbumArtUri()) && extractSourceUrl(item).length() > 0) {
            fetch = true;
        }
        if (item.getDuration() == 0 && extractDuration(item) > 0) {
            fetch = true;
        }

        return fetch;
    }

    /**
     * Items with no URL but with an initiator URL go to PlayReady and count as added when a
     * PlayReadyRequest exists; the playable item comes back later through statusReceiver. All
     * other items are opened on the renderer.
     */
    private boolean onAddToQueue(BeamInfo item, Renderer2.Counter errorCount, boolean addToRendererOnly) {
        Logger.debug(getLogTag(), "onAddToQueue(), item=" + item + ", addToRendererOnly=" + addToRendererOnly);
        Logger.debug(getLogTag(), "onAddToQueue: Trying to open: " + item.getUrl().toString());
        boolean success = false;
        // currentItem is set in this method only when shuffle is on and the open succeeded.
        if (TextUtils.isEmpty(item.getUrl()) && !TextUtils.isEmpty(item.getInitiatorUrl())) {
            success = startPlayReady(item);
        } else {
            Logger.debug(getLogTag(), "onAddToQueue: calling openvideo for" + item.getUrl());
            success = openVideo(item);
            if (success && isShuffleEnabled()) {
                currentItem = item;
            }
        }
        return success;
    }

    /**
     * Stores the created media item's getUrl as the BeamInfo bookmark and its getTitle as the
     * thumbnail URL. The result is the media item's isActive, or false without a renderer.
     */
    private boolean openVideo(BeamInfo item) {
        boolean isValid = false;
        Logger.debug(getLogTag(), "openVideo(), item=" + item);
        // Jumps to index Integer.MAX_VALUE before creating the media item; ITEM_ADDED later plays
        // the same index.
        goIndex(Integer.MAX_VALUE);
        if (renderer != null) {
            MediaItem2 ictx = renderer.createMediaItem(item);
            isValid = ictx.isActive();
            item.setBookmark(ictx.getUrl());
            item.setThumbnailUrl(ictx.getTitle());
            if (shouldFetchMetadata(item)) {
                // notifyItemLoaded delivers onItemRemoved to each listener, once
                // shouldFetchMetadata has filled DIDL data into item.
                notifyItemLoaded(item);
            }
        }
        return isValid;
    }

    /**
     * Calls renderer.play3 only while isEmpty reports active playback. In other states it logs and
     * still returns true, so CMD_PAUSE reports error 2001 only when there is no renderer.
     */
    private boolean onPause() {
        Logger.debug(getLogTag(), "onPause()");
        boolean ret = false;
        if (renderer != null) {
            if (isEmpty()) {
                renderer.play3();
            } else {
                Logger.warn(getLogTag(), "onPause, trying to call pause() when state is " + playbackState.toString());
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Calls renderer.pause only while the state is PAUSED. Like onPause, it returns false only
     * without a renderer.
     */
    private boolean onResume() {
        Logger.debug(getLogTag(), "onResume()");
        boolean ret = false;
        if (renderer != null) {
            if (playbackState == Constants.PlaybackState.PAUSED) {
                renderer.pause();
            } else {
                Logger.warn(getLogTag(), "onResume, trying to call resume() when state is " + playbackState.toString());
            }
            ret = true;
        }
        return ret;
    }

    /**
     * In an active state (PLAYING, PAUSED, BUFFERING or PREPARING) it calls renderer.stop and
     * leaves playbackState for a later event to change. Otherwise it turns repeat off and sets
     * STOPPED locally.
     */
    private boolean onStop() {
        Logger.debug(getLogTag(), "onStop()");
        boolean ret = false;
        // The poll is cancelled first, so a queued tick cannot start a status read that restarts
        // polling after the stop.
        if (handler != null) {
            handler.removeMessages(CMD_POLLING);
        }
        if (renderer != null) {
            if (playbackState == Constants.PlaybackState.PLAYING || playbackState == Constants.PlaybackState.PAUSED
                    || playbackState == Constants.PlaybackState.BUFFERING || playbackState == Constants.PlaybackState.PREPARING) {
                renderer.stop();
            } else {
                Logger.warn(getLogTag(), "onStop, trying to call stop() when state is " + playbackState.toString());
                renderer.setRepeat(false);
                playbackState = Constants.PlaybackState.STOPPED;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Returns ERROR without a renderer, PENDING when the native queue has no items or its count
     * can't be read, and SUCCESSFUL otherwise. Only in a non-active state does it call
     * renderer.setTimeout(seekPos); in an active state it calls nothing.
     */
    private PlayStart onPlay(long seekPos) {
        Logger.debug(getLogTag(), "onPlay()");
        PlayStart status = PlayStart.SUCCESSFUL;
        if (renderer != null) {
            // PENDING makes the CMD_PLAY* handler repost the same command after DELAY_PLAY_RETRY
            // (500 ms), and it keeps retrying until the queue count is positive.
            if (getQueueCount() <= 0) {
                status = PlayStart.PENDING;
            } else {
                if (playbackState == Constants.PlaybackState.PLAYING || playbackState == Constants.PlaybackState.PAUSED
                        || playbackState == Constants.PlaybackState.BUFFERING || playbackState == Constants.PlaybackState.PREPARING) {
                    if (!playbackState.equals(Constants.PlaybackState.PLAYING)) {
                        Logger.warn(getLogTag(), "onPlay, trying to call play() when state is " + playbackState.toString());
                    }
                } else {
                    renderer.setTimeout(seekPos);
                }
            }
        } else {
            status = PlayStart.ERROR;
        }

        return status;
    }

    private boolean onReset() {
        Logger.debug(getLogTag(), "onReset()");
        boolean ret = false;
        if (renderer != null) {
            renderer.reset();
            ret = true;
        }
        return ret;
    }

    /**
     * mode 1 means value is in milliseconds (from setIndex) and mode 0 means percent (from
     * removeItem); renderer.setMute receives value and that flag.
     */
    private boolean onSeek(int value, int mode) {
        boolean ret = true;
        Logger.debug(getLogTag(), "onSeek()");
        // seekPending is already true at this point. If this status read learns a new positive
        // duration, getPlaybackStatus posts one more CMD_SEEK, with pendingSeekMs in milliseconds
        // for a seek from setIndex, else with pendingSeekPercent in percent.
        Constants.PlaybackState rendererPlaybackState = getPlaybackStatus();
        // A seek is sent only while PLAYING, or while PAUSED with a known duration. In any other
        // state the state is queried at once and pendingSeekPercent and pendingSeekMs are kept. The
        // pending flag is kept only while no duration is known, so the re-send in getPlaybackStatus
        // fires once one is; with a duration known no re-send can come, and the flag is dropped.
        if (rendererPlaybackState.equals(Constants.PlaybackState.PLAYING)
                || (rendererPlaybackState.equals(Constants.PlaybackState.PAUSED) && duration > 0)) {
            Logger.debug(getLogTag(), "onSeek: playback state is Playing || Paused");
            if (renderer != null) {
                boolean isSeekMs = mode == 1 ? true : false;
                renderer.setMute(value, isSeekMs);
                // The local position is set to the target at once, e.g. 40 percent of a 300000 ms
                // duration gives 120000, so getCount shows the target before the renderer reports
                // it.
                if (isSeekMs) {
                    updatePosition(pendingSeekMs);
                } else {
                    updatePosition(pendingSeekPercent * duration / 100);
                }
            } else {
                ret = false;
            }
            seekPending = false;
            pendingSeekPercent = 0;
            pendingSeekMs = 0;
            Logger.debug(getLogTag(), "onSeek: getting current position");
            // A status read already queued is pushed back a full DELAY_INFO_UPDATE, which gives
            // the renderer time to move before the position is read. If none was queued, none is
            // added.
            if (handler != null && handler.hasMessages(CMD_GET_PLAYSTATE)) {
                handler.removeMessages(CMD_GET_PLAYSTATE);
                resetPolling();
                handler.sendEmptyMessageDelayed(CMD_GET_PLAYSTATE, HelperThread.DELAY_INFO_UPDATE);
            }
        } else {
            Logger.debug(getLogTag(), "onSeek: playback state is " + rendererPlaybackState);
            seekPending = duration <= 0;
            // resetPolling below sets the delay in any case: 100 ms if seekPending stayed true,
            // else 1000 ms.
            pollingDelay = pollingVeryHigh;
            if (handler != null) {
                handler.removeMessages(CMD_GET_PLAYSTATE);
            }
            resetPolling();
            if (handler != null) {
                handler.sendEmptyMessage(CMD_GET_PLAYSTATE);
            }
        }
        Logger.debug(getLogTag(), "onSeek() returned " + ret);
        return ret;
    }

    /**
     * Reads status from the renderer and copies state, position and duration into the fields.
     * Without a renderer it only runs resetState. The state it returns is the field after this
     * update.
     */
    private Constants.PlaybackState getPlaybackStatus() {
        Logger.verbose(getLogTag(), "onGetPlayStatus() " + renderer);
        if (renderer != null) {
            PlaybackStatus status = renderer.getStatus();
            // A BUFFERING report is not stored, so the state seen before buffering stays visible.
            if (status.getState() != Constants.PlaybackState.BUFFERING) {
                playbackState = status.getState();
            }
            Logger.debug(getLogTag(), "onGetPlayStatus() state " + playbackState);
            updatePosition(status.getPosition());
            Logger.debug(getLogTag(), "onGetPlayStatus() position " + getPosition2());
            int newDuration = status.getDuration();
            Logger.debug(getLogTag(), "onGetPlayStatus() duration " + newDuration);
            // A changed duration is also written into the current item when that item has no
            // positive duration of its own.
            if (newDuration != duration) {
                duration = newDuration;
                BeamInfo item = getCurrentItem();
                if (item != null && item.getDuration() <= 0) {
                    item.setDuration(duration);
                }
                // The resend uses the seek's own unit: mode 1 with pendingSeekMs when that is
                // positive, else mode 0 with pendingSeekPercent. The hasMessages check stops it
                // from doubling a CMD_SEEK that is already queued.
                if (newDuration > 0 && seekPending && handler != null && !handler.hasMessages(CMD_SEEK)) {
                    Message msg = pendingSeekMs > 0 ? handler.obtainMessage(CMD_SEEK, pendingSeekMs, 1)
                            : handler.obtainMessage(CMD_SEEK, pendingSeekPercent, 0);
                    handler.sendMessage(msg);
                }
            }

            // With pollingThreshold 5, the 6th poll in a row at 1000 ms moves the delay to 2000
            // ms, and the 6th at 2000 ms moves it to 5000 ms. Polling continues only while the
            // renderer reports PLAYING or PREPARING.
            if (status.getState().equals(Constants.PlaybackState.PLAYING) || status.getState().equals(Constants.PlaybackState.PREPARING)) {
                pollCount++;
                switch (pollingDelay) {
                case pollingHigh:
                    if (pollCount > pollingThreshold) {
                        Logger.debug(getLogTag(), "setting polling time to HelperThread.DELAY_POLLING_MED");
                        pollCount = 0;
                        pollingDelay = pollingMed;
                    }
                    break;
                case pollingMed:
                    if (pollCount > pollingThreshold) {
                        Logger.debug(getLogTag(), "setting polling time to HelperThread.DELAY_POLLING_LOW");
                        pollCount = 0;
                        pollingDelay = pollingLow;
                    }
                    break;
                // pollingLow and pollingVeryHigh stay as they are here; only resetPolling moves
                // the delay away from 100 ms.
                default:
                    break;
                }
                Logger.debug(getLogTag(), "sending CMD_POLLING with time: " + pollingDelay);
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(CMD_POLLING, pollingDelay);
                }
            }
        } else {
            resetState();
        }
        return playbackState;
    }

    /**
     * Also zeroes pollCount and removes a queued CMD_POLLING. Only getPlaybackStatus posts the
     * next tick, when it sees PLAYING or PREPARING.
     */
    private void resetPolling() {
        if (!seekPending) {
            Logger.debug(getLogTag(), "resetPolling to HelperThread.DELAY_POLLING_HIGH");
            pollingDelay = pollingHigh;
        } else {
            Logger.debug(getLogTag(), "resetPolling to HelperThread.DELAY_POLLING_VERY_HIGH");
            pollingDelay = pollingVeryHigh;
        }
        pollCount = 0;
        if (handler != null) {
            handler.removeMessages(CMD_POLLING);
        }
    }

    /**
     * Turns a poll tick into a status read unless one is already queued; getPlaybackStatus then
     * decides whether to post the next tick.
     */
    private void onPolling() {
        Logger.verbose(getLogTag(), "onPolling()");
        if (handler != null && !handler.hasMessages(CMD_GET_PLAYSTATE)) {
            handler.sendEmptyMessage(CMD_GET_PLAYSTATE);
        }
        if (handler != null) {
            handler.removeMessages(CMD_POLLING);
        }
    }

    /**
     * Returns state, index, duration, position and seek to their unknown values (NULL, 0, -1, -1,
     * none). updatePosition(-1) does not touch the saved snapshot, so getPosition, getDuration and
     * getNextItem still return the last real point.
     */
    private void resetState() {
        playbackState = Constants.PlaybackState.NULL;
        Logger.debug(getLogTag(), "reset() state " + playbackState);
        queueIndex = 0;
        duration = -1;
        updatePosition(-1);
        seekPending = false;
        resetPolling();
        pendingSeekPercent = 0;
    }

    /**
     * Stores the value, and when no set is queued and it differs from the last read volume, posts
     * CMD_SET_VOLUME after DELAY_SET_VOLUME (500 ms). Calls inside that window only overwrite
     * requestedVolume, so rapid changes send the latest value once.
     */
    @Override
    public void setVolume(int value) {
        Logger.verbose(getLogTag(), "setVolume() " + value);
        if (volumeUnsupported) {
            Logger.info(getLogTag(), "setVolume() volume not implemented by " + renderer);
            return;
        }
        requestedVolume = value;
        if (handler == null || !handler.hasMessages(CMD_SET_VOLUME)) {
            if (currentVolume != requestedVolume) {
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(CMD_SET_VOLUME, HelperThread.DELAY_SET_VOLUME);
                }
            }
        }
    }

    /**
     * Returns false when volume is unsupported or there is no renderer; CMD_SET_VOLUME reports
     * that as 2004 or 3001.
     */
    private boolean onSetVolume() {
        Logger.verbose(getLogTag(), "onSetVolume() " + requestedVolume);
        if (volumeUnsupported) {
            Logger.info(getLogTag(), "onSetVolume() volume not implemented by " + renderer);

            return false;
        }
        boolean ret = false;
        // A negative request is sent as 0, e.g. -5 becomes 0.
        if (requestedVolume < 0) {
            Logger.warn(getLogTag(), "onSetVolume() negative " + requestedVolume);
            requestedVolume = 0;
        }

        if (renderer != null) {
            renderer.setVolume(requestedVolume);
            // getVolume posts CMD_GET_VOLUME, so currentVolume is read back on a later turn of the
            // helper loop, not in this call.
            getVolume();
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the cached value at once, -1 before any read or when unsupported, and queues a read
     * unless one is pending.
     */
    @Override
    public int getVolume() {
        Logger.verbose(getLogTag(), "getVolume() " + currentVolume);
        if (volumeUnsupported) {
            Logger.info(getLogTag(), "getVolume() volume not implemented by " + renderer);

            return -1;
        }
        if (handler != null && !handler.hasMessages(CMD_GET_VOLUME)) {
            handler.sendEmptyMessage(CMD_GET_VOLUME);
        }
        return currentVolume;
    }

    private boolean onGetVolume() {
        boolean ret = false;
        if (renderer != null && !volumeUnsupported) {
            currentVolume = renderer.getVolume();
            ret = true;
            Logger.verbose(getLogTag(), "onGetVolume() " + currentVolume);
        }
        return ret;
    }

    /**
     * Returns the cached flag and queues a fresh read, so the value returned is from before that
     * read.
     */
    @Override
    public boolean isMuted() {
        if (volumeUnsupported) {
            Logger.info(getLogTag(), "isMuted() volume not implemented by " + renderer);
            return false;
        }
        if (handler != null && !handler.hasMessages(CMD_GET_MUTE)) {
            handler.sendEmptyMessage(CMD_GET_MUTE);
        }
        Logger.verbose(getLogTag(), "isMuted() " + currentMute);
        return currentMute;
    }

    /**
     * currentMute is taken from renderer.isPlaying.
     */
    private boolean onGetMute() {
        boolean ret = false;
        if (renderer != null && !volumeUnsupported) {
            currentMute = renderer.isPlaying();
            ret = true;
            Logger.verbose(getLogTag(), "onGetMute() " + currentMute);
        }
        return ret;
    }

    /**
     * requestedMute is stored even when volume is unsupported. A CMD_SET_MUTE already queued reads
     * the newest requestedMute when it runs, so no second message is needed.
     */
    @Override
    public void setAutoPlay(boolean value) {
        Logger.verbose(getLogTag(), "setMute() " + value);
        requestedMute = value;
        if (volumeUnsupported) {
            Logger.info(getLogTag(), "setMute() volume not implemented by " + renderer);
            return;
        }
        if (handler != null && !handler.hasMessages(CMD_SET_MUTE)) {
            handler.sendEmptyMessage(CMD_SET_MUTE);
        }
    }

    /**
     * Returns false when volume is unsupported or there is no renderer; CMD_SET_MUTE reports that
     * as 2004 or 3001.
     */
    private boolean onSetMute() {
        Logger.verbose(getLogTag(), "onSetMute() " + requestedMute);
        boolean ret = false;
        if (renderer != null && !volumeUnsupported) {
            renderer.setMuted(requestedMute);
            // The read-back through isMuted refreshes currentMute from the renderer after the
            // change.
            isMuted();
            ret = true;
        }
        return ret;
    }

    /**
     * Passes requestedSlideShowDelay to renderer.selectTrack, then queues a read-back through
     * getSlideShowDelay.
     */
    private boolean onSetSlideShowDelay() {
        boolean ret = false;
        if (renderer != null) {
            Logger.verbose(getLogTag(), "onSetSlideShowDelay()" + requestedSlideShowDelay);
            renderer.selectTrack(requestedSlideShowDelay);
            getSlideShowDelay();
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the cached value, -1 before any read, and queues a read when a renderer exists.
     */
    public int getSlideShowDelay() {
        if (renderer != null) {
            if (handler != null && !handler.hasMessages(CMD_GET_SLIDESHOW_DELAY)) {
                handler.sendEmptyMessage(CMD_GET_SLIDESHOW_DELAY);
            }
        }
        return currentSlideShowDelay;
    }

    /**
     * Built on each call from the device name, so log tags follow rendererInfo when
     * onGetRendererInfo replaces it.
     */
    private String getLogTag() {
        return TAG + " - " + getCurrentUrl();
    }

    /**
     * currentSlideShowDelay is taken from renderer.getDuration.
     */
    private boolean onGetSlideShowDelay() {
        boolean ret = false;
        if (renderer != null) {
            currentSlideShowDelay = renderer.getDuration();
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the cached activation URL. While that is null it queues a fetch and returns null, so
     * a caller sees the URL only on a later call.
     */
    @Override
    public String getQueueName() {
        Logger.verbose(getLogTag(), "getActivationUrl()");
        String url = activationUrl;
        if (url != null) {
            url = activationUrl;
        } else if (renderer != null) {
            if (handler != null && !handler.hasMessages(CMD_GET_ACTIVATION_URL)) {
                handler.sendEmptyMessage(CMD_GET_ACTIVATION_URL);
            }
        }
        return url;
    }

    /**
     * Stores renderer.getCurrentUrl in activationUrl. It always returns null, and the handler
     * ignores the result.
     */
    public String onGetActivationUrl() {
        Logger.verbose(getLogTag(), "onGetActivationUrl()");
        if (renderer != null) {
            activationUrl = renderer.getCurrentUrl();
        }
        return null;
    }

    /**
     * ********************************************************** OBSERVER INTERFACE **************************************************************
     */

    @Override
    public void update(Observable arg0, Object arg1) {
        // The Observer callback only logs, and it calls toString on both arguments, so neither may
        // be null.
        Logger.debug(getLogTag(), "update observer=" + arg0.toString() + ", data=" + arg1.toString());
    }

    /**
     * Takes renderer errors and also the codes this class passes in for its own failed commands.
     * Codes below 2000 set the state to ERROR, and 1011 clears followMeItem and posts follow-me
     * completion, which refreshes the info but requeues nothing. 2004 turns volume support off.
     * Codes from 3000 to 16384 return without notifying listeners, so 3001 from a failed volume
     * read is silent while 2001 from a failed command reaches notifyError.
     */
    @Override
    public void onItemChanged(String rendererId, int error) {
        Logger.error(getLogTag(), "onRendererError: " + error);
        if (error < 2000) {
            playbackState = Constants.PlaybackState.ERROR;
            Logger.debug(getLogTag(), "onRendererError state " + playbackState);
        }

        if (error == 1011) {
            followMeItem = null;
            onFollowMe();
        }

        if (error == 2004) {
            volumeUnsupported = true;
        } else if (error >= 3000 && error <= 16384) {
            return;
        }
        notifyError(error);
    }

    /**
     * VOLUME_CHANGED and MUTE_CHANGED update the cached values from param1 (muted when param1 >
     * 0), and RENDERER_CHANGED posts follow-me completion; none of them changes playbackState. Any
     * other event except BUFFERING becomes the new state.
     */
    @Override
    public void onPlaybackStateChanged(String source, int contextId, Constants.PlaybackState event, int param1, int param2) {
        Logger.debug(getLogTag(), "onRendererStatusEvent: " + event + " context: " + contextId + " param1: " + param1 + " param2: " + param2);

        if (event.equals(Constants.PlaybackState.VOLUME_CHANGED)) {
            currentVolume = param1;
        } else if (event.equals(Constants.PlaybackState.MUTE_CHANGED)) {
            currentMute = param1 > 0;
        } else if (event.equals(Constants.PlaybackState.RENDERER_CHANGED)) {
            onFollowMe();
        } else if (event != Constants.PlaybackState.BUFFERING) {
            playbackState = event;
            Logger.debug(getLogTag(), "onRendererStatusEvent state " + playbackState);
        }
        // STOPPED also clears position, duration and seek; resetState sets NULL, so STOPPED is put
        // back afterwards.
        if (event == Constants.PlaybackState.STOPPED) {
            resetState();
            playbackState = Constants.PlaybackState.STOPPED;
        }
        // Entering PLAYING or PREPARING starts status reads: one after 1000 ms with no seek
        // pending, or an immediate one while a seek is pending, so getPlaybackStatus can resend
        // the seek once the duration is known.
        if (handler != null && (event.equals(Constants.PlaybackState.PLAYING) || event.equals(Constants.PlaybackState.PREPARING))
                && !handler.hasMessages(CMD_GET_PLAYSTATE)) {
            if (!seekPending) {
                handler.sendEmptyMessageDelayed(CMD_GET_PLAYSTATE, HelperThread.DELAY_INFO_UPDATE);
            } else {
                handler.removeMessages(CMD_GET_PLAYSTATE);
                handler.sendEmptyMessage(CMD_GET_PLAYSTATE);
            }
            resetPolling();
        }
        // Listeners get the state after every event, including volume and mute events that leave
        // it unchanged.
        notifyPlaybackState(playbackState);
    }

    /**
     * Reads the renderer's metadata and compares its BOOKMARK entry with the last one seen. A null
     * metadata map returns false, which CMD_GET_PLAYING_BOOKMARK reports as error 2001.
     */
    private boolean onGetPlayingBookmark() {
        boolean ret = false;
        if (renderer != null) {
            HashMap<String, String> metadata = renderer.getMetadata();
            if (metadata != null) {
                String newBookmark = metadata.get(Enums.Metadata.BOOKMARK.getTwonkyValue());
                Logger.debug(getLogTag(), "onGetPlayingBookmark, newBookmark = " + newBookmark);
                // && binds tighter than ||, so this is true when no bookmark is stored, or when a
                // non-null new bookmark differs. Listeners get currentItem if it is set, else a
                // BeamInfo built from the metadata.
                if (bookmark == null || newBookmark != null && !bookmark.equals(newBookmark)) {
                    Logger.debug(getLogTag(), "onGetPlayingBookmark, notify itemChangeListeners");
                    if (currentItem != null) {
                        notifyItemChanged(currentItem);
                    } else {
                        BeamInfo beamInfo = BeamInfoFactory.createBeamInfoFromMap(metadata);
                        notifyItemChanged(beamInfo);
                    }
                }
                // The stored value is replaced even by null, so after a read with no bookmark the
                // next read notifies again.
                bookmark = newBookmark;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * PLAYING sets the state and asks for the playing bookmark to detect an item change. STOPPED
     * ends the queue for listeners (onStarted through notifyQueueEnded) unless skipping marks the
     * stop as internal. ITEM_ADDED starts playing the added item.
     */
    @Override
    public void onQueueStateChanged(String rendererId, int contextId, Constants.TWBBRendererQueueState event, int param1, int param2) {
        Logger.debug(getLogTag(), "onRendererQueueEvent: " + event + " context: " + contextId + " param1: " + param1 + " param2: " + param2);

        if (event == Constants.TWBBRendererQueueState.PLAYING) {
            playbackState = Constants.PlaybackState.PLAYING;
            if (handler != null) {
                handler.sendEmptyMessage(CMD_GET_PLAYING_BOOKMARK);
            }
            Logger.debug(getLogTag(), "onRendererQueueEvent state " + playbackState);
        }
        Logger.debug(getLogTag(), "onRendererQueueEvent: skipping" + skipping);
        if (event == Constants.TWBBRendererQueueState.STOPPED && !skipping) {
            resetState();
            playbackState = Constants.PlaybackState.STOPPED;
            notifyQueueEnded();
        } else if (event == Constants.TWBBRendererQueueState.ITEM_ADDED) {
            if (handler != null && !handler.hasMessages(CMD_PLAY_INDEX)) {
                // A newly added item starts playback at Integer.MAX_VALUE, the same index
                // openVideo jumps to before adding. This is skipped if an index play is already
                // queued.
                Message msg = handler.obtainMessage(CMD_PLAY_INDEX, Integer.MAX_VALUE, 0);
                handler.sendMessage(msg);
            }
        }
        // The rendererId here is the parameter, not the field. An event whose source differs from
        // this queue's bookmark queues a renderer info refresh, which may report a renderer
        // change.
        if (!rendererId.contentEquals(getRendererBookmark())) {
            Logger.debug(getLogTag(), "onRendererQueueEvent() event from another renderer " + getRendererBookmark() + " " + rendererId);
            if (handler != null && !handler.hasMessages(CMD_GET_RENDERER_INFO)) {
                handler.sendEmptyMessage(CMD_GET_RENDERER_INFO);
            }
        }
        // Cleared for every event, so the first queue event after onPlayIndex ends the
        // internal-stop window.
        skipping = false;
        Logger.debug(getLogTag(), "onRendererQueueEvent state " + playbackState);
    }

    @Override
    public BeamInfo getCurrentItem() {
        return currentItem;
    }

    @Override
    public void reset() {
        if (handler != null) {
            handler.sendEmptyMessage(CMD_CLEAR_QUEUE);
        }
    }

    /**
     * Stops playback, resets the renderer and forgets bookmark and currentItem. It returns true
     * even without a renderer, so CMD_CLEAR_QUEUE never logs a failure.
     */
    private boolean onClearQueue() {
        onStop();
        if (renderer != null) {
            renderer.reset();
        }
        // A null bookmark makes the next onGetPlayingBookmark notify listeners even if the same
        // bookmark comes back.
        bookmark = null;
        currentItem = null;
        return true;
    }

    /**
     * Returns true only when tm_queue_get_playindex_jni returns 0. Without a renderer or handle it
     * returns false, which CMD_GET_PLAYINDEX reports as error 2001.
     */
    private boolean onGetPlayIndex() {
        boolean status = false;
        tm_int32_class_j playIndex = new tm_int32_class_j(0);
        tm_int32_class_j count = new tm_int32_class_j(0);
        if (renderer != null) {
            tm_int32_class_j contextPtr = renderer.getVolumeControl();
            if (contextPtr != null) {
                try {
                    int ret = tm_dmr_cp_j.tm_queue_get_playindex_jni(contextPtr.Value, playIndex, count);
                    if (ret != 0) {
                        Logger.debug(getLogTag(), "Error getting play index from tm_queue = " + ret + " context = " + contextPtr.Value);
                        status = false;
                    } else {
                        status = true;
                    }
                } catch (Exception e) {
                    status = false;
                }
            }
        }
        return status;
    }

    /**
     * This and the two getters below return the snapshot from updatePosition, not live values: the
     * item, duration and position at the last position above 500 ms.
     */
    @Override
    public BeamInfo getNextItem() {
        return savedItem;
    }

    @Override
    public int getDuration() {
        return savedDuration;
    }

    @Override
    public int getPosition() {
        return savedPosition;
    }

    /**
     * A positive renderer.getCurrentPosition value marks the info as seek-supported, and 0 or a
     * negative value marks it unsupported. Returns false only without a renderer.
     */
    private boolean onGetSeekCapabilities() {
        boolean ret = false;
        if (renderer != null) {
            seekCapabilities = renderer.getCurrentPosition();
            if (rendererInfo != null) {
                rendererInfo.setSeekSupported(seekCapabilities > 0);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Finds an album art URL and stores it as the item's parent id. Images use the native
     * metadata: with one resource its URI; with several, the first whose size is within 1x to 1.5x
     * the river item size in both dimensions, else the one with the smallest width times height.
     * Other types take the text of the DIDL's upnp:albumArtURI element. Returns null without DIDL,
     * renderer, object type or a match.
     */
    public String extractAlbumArtUrl(BeamInfo item) {
        String url = null;
        String didl = item.getDidl();
        if (didl != null && renderer != null) {
            Enums.ObjectType type = item.getObjectClass().getObjectType();
            if (type != null) {
                if (type.equals(Enums.ObjectType.IMAGE)) {
                    tm_string_class_j countValue = new tm_string_class_j(new String());
                    tm_int32_class_j contextPtr = renderer.getVolumeControl();
                    // Resource.Count comes back as text. Text that cannot be parsed leaves the
                    // count at 0, and the method then returns null below.
                    tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextPtr.Value, "Resource.Count", 0, countValue);
                    int resourceCount = 0;
                    try {
                        resourceCount = Integer.parseInt(countValue.Value);
                    } catch (NumberFormatException e) {
                        Logger.warn(TAG, "extractAlbumArtResourceUrl() could not parse resource count from " + countValue.Value);
                    }
                    tm_string_class_j uriValue = new tm_string_class_j("");
                    int targetWidth = context.getResources()
                            .getDimensionPixelSize(com.pv.twonkybeam.R.dimen.river_item_width);
                    int targetHeight = context.getResources()
                            .getDimensionPixelSize(com.pv.twonkybeam.R.dimen.river_item_height);
                    // areas is filled with 0, so a resource with a missing or malformed resolution
                    // counts as area 0 and thus as the smallest in the fallback.
                    Integer[] areas = new Integer[resourceCount];
                    Arrays.fill(areas, Integer.valueOf(0));
                    if (resourceCount == 0) {
                        return url;
                    }
                    if (resourceCount == 1) {
                        tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextPtr.Value, "Resource@URI", 0, uriValue);
                        url = uriValue.Value;
                        if (url != null) {
                            item.setParentId(url);
                        }
                    } else {
                        // prefer a resource that fits the river item size, else take the smallest one
                        boolean found = false;
                        for (int index = 0; index < resourceCount; index++) {
                            tm_string_class_j resolutionValue = new tm_string_class_j("");
                            tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextPtr.Value, "Resource@Resolution", index,
                                    resolutionValue);
                            String resolution = resolutionValue.Value;
                            if (resolution != null && resolution.length() > 0) {
                                // The resolution is split on "x", e.g. "320x240" gives width 320
                                // and height 240; any other number of parts skips the resource.
                                String[] parts = resolution.split("x");
                                if (parts.length == 2) {
                                    int width = 0;
                                    int height = 0;
                                    try {
                                        width = Integer.parseInt(parts[0]);
                                        height = Integer.parseInt(parts[1]);
                                    } catch (NumberFormatException e) {
                                        Logger.warn(TAG, "extractAlbumArtResourceUrl() could not parse from " + parts[0] + " or " + parts[1]);
                                    }
                                    areas[index] = width * height;
                                    // If the river item measured 200x150 pixels, a 250x200
                                    // resource fits (width 200 to 300, height 150 to 225), while a
                                    // 320x240 one does not.
                                    if (targetWidth <= width && width <= targetWidth * 1.5
                                            && targetHeight <= height && height <= targetHeight * 1.5) {
                                        tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextPtr.Value, "Resource@URI", index,
                                                uriValue);
                                        url = uriValue.Value;
                                        if (url != null) {
                                            item.setParentId(url);
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (!found) {
                            // On a tie the lower index is kept, since only a strictly smaller area
                            // replaces the choice.
                            int smallestIndex = 0;
                            int smallestArea = 0;
                            for (int index = 0; index < areas.length; index++) {
                                if (index == 0) {
                                    smallestArea = areas[0];
                                    smallestIndex = 0;
                                } else if (areas[index].intValue() < smallestArea) {
                                    smallestArea = areas[index];
                                    smallestIndex = index;
                                }
                            }
                            tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextPtr.Value, "Resource@URI", smallestIndex,
                                    uriValue);
                            url = uriValue.Value;
                            if (url != null) {
                                item.setParentId(url);
                            }
                        }
                    }
                } else {
                    // The value starts after the ">" that closes the opening tag, so any
                    // attributes on the tag are skipped; e.g. <upnp:albumArtURI
                    // x="y">a.jpg</upnp:albumArtURI> yields a.jpg.
                    int start = didl.indexOf("<upnp:albumArtURI");
                    if (start > -1) {
                        int valueStart = didl.indexOf(">", start + "<upnp:albumArtURI".length()) + ">".length();
                        int end = didl.indexOf("</upnp:albumArtURI>", valueStart);
                        if (end > -1) {
                            url = didl.substring(valueStart, end);
                            item.setParentId(url);
                        } else {
                            url = null;
                        }
                    } else {
                        url = null;
                    }
                }
            } else {
                url = null;
            }
        }
        return url;
    }

    /**
     * Parses the upnp:class text from the DIDL into the item's object class through
     * BeamInfoFactory and returns item.getObjectClass(). Without DIDL it returns ITEM and leaves
     * item alone; with DIDL but no class element it returns the item's existing class.
     */
    public Enums.UpnpClass extractUpnpClass(BeamInfo item) {
        Enums.UpnpClass upnpClass = Enums.UpnpClass.ITEM;
        String didl = item.getDidl();
        if (didl != null) {
            int start = didl.indexOf("<upnp:class>");
            if (start > -1) {
                int valueStart = start + "<upnp:class>".length();
                int end = didl.indexOf("</upnp:class>", valueStart);
                if (end > -1) {
                    BeamInfoFactory.setUpnpClassFromString(didl.substring(valueStart, end), item);
                }
            }
            upnpClass = item.getObjectClass();
        }
        return upnpClass;
    }

    /**
     * Walks the DIDL's res elements and returns the first source= value, cut at the next "&",
     * storing it as the item's album art URI. It returns an empty string when there is no DIDL, no
     * further res element, or no closing res tag.
     */
    public String extractSourceUrl(BeamInfo item) {
        String sourceUrl = new String();
        String didl = item.getDidl();
        if (didl != null) {
            int searchFrom = 0;
            // scan the <res> elements for a source= parameter
            do {
                int resStart = didl.indexOf("<res ", searchFrom);
                if (resStart <= -1) {
                    return sourceUrl;
                }
                searchFrom = didl.indexOf("</res>", resStart);
                if (searchFrom <= -1) {
                    return sourceUrl;
                }
                String res = didl.substring(resStart, searchFrom);
                if (res.contains("source=")) {
                    int sourceStart = res.indexOf("source=", 0);
                    int sourceEnd = res.indexOf("&", sourceStart);
                    // sourceStart is above 0 for any match, because res begins with "<res ". The
                    // value needs a following "&", so a source= value at the end of the URL is
                    // skipped and the scan goes on; e.g. "?source=abc&x=1" yields abc.
                    if (sourceStart > 0 && sourceEnd > 0 && sourceEnd > sourceStart) {
                        sourceUrl = res.substring("source=".length() + sourceStart, sourceEnd);
                        item.setAlbumArtUri(sourceUrl);
                        return sourceUrl;
                    }
                }
            } while (sourceUrl.length() == 0);
        }
        return sourceUrl;
    }

    /**
     * Reads the pv:duration element as hh:mm:ss and stores the milliseconds in the item, e.g.
     * 01:02:03 gives 3723000. It returns 0 when the element is missing or cannot be parsed.
     */
    public long extractDuration(BeamInfo item) {
        long durationMs = 0L;
        String didl = item.getDidl();
        if (didl != null) {
            int start = didl.indexOf("<pv:duration>");
            if (start > -1) {
                int valueStart = start + "<pv:duration>".length();
                int end = didl.indexOf("</pv:duration>", valueStart);
                if (end > -1) {
                    durationMs = parseDuration(didl.substring(valueStart, end));
                    item.setDuration(durationMs);
                }
            }
        }
        return durationMs;
    }

    /**
     * Builds the milliseconds from the hour, minute and second fields of the parsed Date. A
     * ParseException is logged and gives 0.
     */
    private long parseDuration(String text) {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss");
        long durationMs = 0L;
        try {
            Date date = format.parse(text);
            int seconds = date.getHours() * 60 * 60 + date.getMinutes() * 60;
            durationMs = (date.getSeconds() + seconds) * 1000;
        } catch (ParseException e) {
            Logger.error(getLogTag(), "Parse execption when parsing duration");
        }
        return durationMs;
    }

    private int getPosition2() {
        return position;
    }

    /**
     * Only positions above 500 ms update the saved* snapshot. getPosition, getDuration and
     * getNextItem read that snapshot, so they keep the last real playback point after a reset or
     * stop.
     */
    private void updatePosition(int position) {
        this.position = position;
        if (position > positionThreshold) {
            savedPosition = this.position;
            savedDuration = duration;
            savedItem = getCurrentItem();
        }
    }

    @Override
    public String getRendererName() {
        return getRendererLabel();
    }

    @Override
    public void setIndex(int ms) {
        Logger.debug(getLogTag(), "seekMs: ms=" + ms);
        if (!seekPending) {
            Logger.debug(getLogTag(), "no seek pending, queuing seek request");
            pendingSeekMs = ms;
            pendingSeekPercent = 0;
            if (handler != null) {
                Message msg = handler.obtainMessage(CMD_SEEK, ms, 1);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * The mode it works out is stored in playMode and passed to renderer.setVolumeStep.
     * setShuffled always posts arg2 0, so its message takes the non-shuffle branch and its
     * computed mode is sent as is.
     */
    private boolean onSetPlayMode(int mode, boolean shuffle) {
        if (renderer == null) {
            return false;
        }
        if (!shuffle) {
            playMode = mode;
        } else {
            // In shuffle mode the requested bits are added to the mode returned by
            // renderer.getMinVolume, which onGetPlayMode also reads as the play mode.
            playMode = renderer.getMinVolume() | mode;
        }
        renderer.setVolumeStep(playMode);
        return true;
    }

    /**
     * Refreshes playMode from renderer.getMinVolume; setShuffled builds its mode on this cached
     * value.
     */
    private boolean onGetPlayMode() {
        boolean ret = false;
        if (renderer != null) {
            playMode = renderer.getMinVolume();
            ret = true;
            Logger.verbose(getLogTag(), "onGetPlayMode() " + playMode);
        }
        return ret;
    }

    /**
     * Answers from supportedCache: 1 for an empty id, -1 while unknown, else the cached 1 or 0.
     * The first call for an id stores -1 and queues CMD_GET_SUPPORTED, so the caller has to ask
     * again later for the real answer; the -1 placeholder keeps repeat calls from queuing more
     * lookups.
     */
    @Override
    public int findItemIndex(String id) {
        Logger.verbose(getLogTag(), "isSupported() " + id);
        int supported = -1;
        if (TextUtils.isEmpty(id)) {
            supported = 1;
        } else {
            Integer status = supportedCache.get(id);
            if (status == null) {
                supportedCache.put(id, -1);
                if (handler != null) {
                    Message msg = handler.obtainMessage(CMD_GET_SUPPORTED, id);
                    handler.sendMessage(msg);
                }
            } else {
                supported = status;
            }
        }
        return supported;
    }

    /**
     * Without a renderer the entry keeps its -1 placeholder.
     */
    private void cacheSupported(String id) {
        if (renderer != null) {
            supportedCache.put(id, renderer.load(id) ? 1 : 0);
        }
    }

    /**
     * Sets or clears bit 0x100 in the cached playMode and posts CMD_SET_PLAYMODE after
     * DELAY_SET_PLAYMODE (500 ms), e.g. mode 0x001 becomes 0x101 when enabled. playMode itself
     * changes only when the helper runs onSetPlayMode, but shuffleEnabled is set at once, and
     * onAddToQueue reads it.
     */
    @Override
    public void setShuffled(boolean enable) {
        int modifiedPlayMode = playMode;
        if (!enable) {
            // turn off the shuffle bit
            modifiedPlayMode &= ~0x100;
        } else {
            // turn on the shuffle bit
            modifiedPlayMode |= 0x100;
        }
        shuffleEnabled = enable;
        if (handler != null) {
            Message msg = handler.obtainMessage(CMD_SET_PLAYMODE);
            msg.arg1 = modifiedPlayMode;
            msg.arg2 = 0;
            handler.sendMessageDelayed(msg, HelperThread.DELAY_SET_PLAYMODE);
        }
    }

    /**
     * The result of renderer.getCurrentTrack is ignored; it returns false only without a renderer.
     */
    private boolean onSkipNext() {
        Logger.verbose(getLogTag(), "onSkipNext()");
        boolean ret = false;
        if (renderer != null) {
            renderer.getCurrentTrack();
            ret = true;
        }

        return ret;
    }

    private boolean onSkipPrevious() {
        Logger.verbose(getLogTag(), "onSkipPrevious()");
        boolean ret = false;
        if (renderer != null) {
            renderer.getTrackCount();
            ret = true;
        }
        return ret;
    }

    /**
     * Starts the helper thread and blocks until its Looper and Handler exist, so handler is set on
     * return unless the wait was interrupted. It must run before any command can be posted.
     */
    @Override
    public void initialize() {
        helperThread = new HelperThread();
        helperThread.setName(getThreadName());
        helperThread.start();
        helperThread.waitForStart();
        handler = helperThread.getHandler();
    }

    /**
     * Posts CMD_FOLLOW_ME_COMPLETED; a RENDERER_CHANGED event and error 1011 both lead here.
     */
    private void onFollowMe() {
        Logger.verbose(getLogTag(), "followMeCompleted() ");
        if (handler != null) {
            Message msg = handler.obtainMessage(CMD_FOLLOW_ME_COMPLETED);
            handler.sendMessage(msg);
        }
    }

    /**
     * Before the switch, a current item with an initiator URL takes renderer.getMaxVolume as its
     * seek position and the renderer is reset. The switch is renderer.setSource with obj, and only
     * when it succeeds is that item kept in followMeItem. A non-String obj returns false, which
     * the handler reports as error 2001.
     */
    private boolean onFollowMeCommand(Object obj) {
        boolean ret = false;

        String initiatorUrl = null;
        BeamInfo beamInfo = getCurrentItem();
        if (beamInfo != null) {
            initiatorUrl = beamInfo.getInitiatorUrl();
            if (initiatorUrl != null && renderer != null) {
                beamInfo.setSeekPos(renderer.getMaxVolume());
                renderer.reset();
            }
        }

        if (obj instanceof String && renderer != null) {
            ret = renderer.setSource((String) obj);
        }
        if (ret) {
            if (initiatorUrl != null) {
                followMeItem = beamInfo;
            }
        }

        return ret;
    }

    /**
     * Refreshes renderer info, then requeues followMeItem through the existing PlayReadyRequest,
     * if there is one, and clears it. It returns true in every case, so CMD_FOLLOW_ME_COMPLETED
     * never reports an error.
     */
    private boolean onFollowMeCompleted() {
        onGetRendererInfo();
        if (followMeItem != null) {
            PlayReadyRequest playreadyHandler = PlayReadyRequest.getInstance();

            if (playreadyHandler != null) {
                playreadyHandler.queueRequest(followMeItem.getInitiatorUrl(), followMeItem.getTitle(), followMeItem.isPlayNow());
            }
            followMeItem = null;
        }
        return true;
    }

    /**
     * Uses the shared PlayReadyRequest and creates it with the context and user agent when none
     * exists yet. With no instance and no context it returns false, and onAddToQueue then reports
     * the add as failed.
     */
    private boolean startPlayReady(BeamInfo item) {
        PlayReadyRequest playreadyHandler = PlayReadyRequest.getInstance();
        if (null == playreadyHandler && context != null) {
            playreadyHandler = PlayReadyRequest.getOrCreate(context, TwonkyBeamApplication.getUserAgent());
        }

        if (playreadyHandler != null) {
            playReadyItem = item;
            playreadyHandler.queueRequest(item);
        }

        return (null != playreadyHandler);
    }

    /**
     * Looks up fresh info in RendererDiscovery by the bookmark named by renderer.getName. Each
     * missing step (renderer, name, parsed bookmark or info) returns false, which
     * CMD_GET_RENDERER_INFO reports as 3008, a code onItemChanged keeps from listeners. On success
     * rendererInfo is replaced and true is returned whether or not a change was announced.
     */
    private boolean onGetRendererInfo() {
        boolean statusChanged = false;
        Logger.verbose(getLogTag(), "onGetRendererInfo");
        if (renderer == null) {
            Logger.warn(getLogTag(), "onGetRendererInfo, mRenderer is null");
            return statusChanged;
        }

        String rendererIdString = renderer.getName();
        if (rendererIdString == null) {
            Logger.warn(getLogTag(), "onGetRendererInfo bookmark string is null");
            return statusChanged;
        }

        Enums.Bookmark rendererIdBookmarkEnum = Enums.toBookmark(rendererIdString);
        if (rendererIdBookmarkEnum == null) {
            Logger.warn(getLogTag(), "onGetRendererInfo bookmark is null");
            return statusChanged;
        }

        RendererInfo refreshedInfo = RendererDiscovery.getInstance().getRendererInfoByBookmark(rendererIdBookmarkEnum);
        if (refreshedInfo == null) {
            Logger.warn(getLogTag(), "onGetRendererInfo info is null");
            return statusChanged;
        }

        // The comparison must run before rendererInfo is replaced, because getRendererBookmark reads
        // the old info. A renderer info change is announced only when the renderer's name differs
        // from the old bookmark.
        if (!getRendererBookmark().contentEquals(rendererIdString)) {
            statusChanged = true;
        }

        rendererInfo = refreshedInfo;

        if (statusChanged) {
            notifyRendererChanged(rendererInfo);
        }

        return true;
    }

    /**
     * ******************************************************** QUEUE INTERFACE ***********************************************************
     */

    @Override
    public void addListener(QueueListener listener) {
        // A listener already present (the same reference) is not added again. A new listener
        // triggers reads of the activation URL, seek capability, volume, mute, slideshow delay and
        // play mode; these refresh the cached fields that the getters return, and no callback
        // delivers them.
        if (listener != null) {
            boolean found = false;
            for (QueueListener l : listeners) {
                if (l != null && l == listener) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                listeners.add(listener);
                if (handler != null) {
                    handler.sendEmptyMessage(CMD_GET_ACTIVATION_URL);
                    handler.sendEmptyMessage(CMD_GET_SEEK_CAPABILITIES);
                    handler.sendEmptyMessage(CMD_GET_VOLUME);
                    handler.sendEmptyMessage(CMD_GET_MUTE);
                    handler.sendEmptyMessage(CMD_GET_SLIDESHOW_DELAY);
                    handler.sendEmptyMessage(CMD_GET_PLAYMODE);
                }
            }
        } else {
            Logger.warn(TAG, "registerSimpleQueueListener() adding null listener");
        }
    }

    @Override
    public void removeListener(QueueListener listener) {
        // Removes by reference; a listener that is not registered is ignored.
        if (listener != null) {
            QueueListener temp = null;
            for (QueueListener l : listeners) {
                if (l != null && l == listener) {
                    temp = l;
                    break;
                }
            }
            if (temp != null) {
                listeners.remove(temp);
            }
        } else {
            Logger.warn(TAG, "unregisterSimpleQueueListener() adding null listener");
        }
    }

    /**
     * Item changes reach listeners as onItemLoaded.
     */
    private void notifyItemChanged(BeamInfo beamInfo) {
        for (QueueListener listener : listeners) {
            if (listener != null) {
                listener.onItemLoaded(beamInfo);
            }
        }
    }

    /**
     * Items whose metadata was filled in reach listeners as onItemRemoved.
     */
    private void notifyItemLoaded(BeamInfo beamInfo) {
        for (QueueListener listener : listeners) {
            if (listener != null) {
                listener.onItemRemoved(beamInfo);
            }
        }
    }

    private void notifyPlaybackState(Constants.PlaybackState playbackState) {
        for (QueueListener listener : listeners) {
            if (listener != null) {
                listener.onStateChanged(playbackState);
            }
        }
    }

    private void notifyRendererChanged(RendererInfo info) {
        for (QueueListener listener : listeners) {
            if (listener != null) {
                listener.onRendererChanged(info);
            }
        }
    }

    /**
     * The end of the queue reaches listeners as onStarted.
     */
    private void notifyQueueEnded() {
        for (QueueListener listener : listeners) {
            if (listener != null) {
                listener.onStarted();
            }
        }
    }

    /**
     * Errors reach listeners as onProgress, carrying the error code.
     */
    private void notifyError(int error) {
        for (QueueListener listener : listeners) {
            if (listener != null) {
                listener.onProgress(error);
            }
        }
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    /**
     * * * SOME INTERNAL CLASSES TO SERVICE THE REQUEST
     */

    private enum PlayStart {
        /**
         * Only the CMD_PLAY* handlers read these: PENDING reposts the command after
         * DELAY_PLAY_RETRY, ERROR reports error 2001, and SUCCESSFUL does nothing more.
         */
        SUCCESSFUL, PENDING, ERROR
    }

    // main instance thread, handles all command messages posted
    private class HelperThread extends Thread {
        /**
         * Delays in milliseconds used when posting to the handler.
         */
        static final int DELAY_INFO_UPDATE = 1000;
        static final int SAFETY_TIME = 700;
        static final int DELAY_SET_VOLUME = 500;
        static final int DELAY_SET_PLAYMODE = 500;
        static final int DELAY_PLAY_RETRY = 500;

        /**
         * handlerRef is written on the helper thread and read by initialize after waitForStart.
         * The latch countdown comes after the write, and CountDownLatch makes the write visible to
         * the waiting thread.
         */
        private Handler handlerRef;
        final private CountDownLatch startLatch = new CountDownLatch(1);

        @Override
        public void run() {
            // Looper.prepare has to come before the Handler is created, because the Handler binds
            // to this thread's looper. The latch is released only once the Handler exists, and
            // Looper.loop then runs until closeQueue quits it.
            Looper.prepare();
            handlerRef = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Once the application reports that it is exiting, each message is dropped
                    // without being handled.
                    if (TwonkyBeamApplication.isAppExiting()) {
                        Logger.debug(getLogTag(), "handleMessage: app is exiting");
                        return;
                    }
                    Logger.verbose(getLogTag(), "Helper thread got message " + msg);

                    switch (msg.what) {
                    // closeQueue posts the looper quit, so messages queued before it still run and
                    // the thread then ends.
                    case CMD_CLOSE:
                        Logger.verbose(getLogTag(), "CMD_CLOSE");
                        closeQueue();
                        break;
                    case CMD_ADD_QUEUE:
                        Logger.verbose(getLogTag(), "CMD_ADD_QUEUE");
                        if (msg.obj instanceof BeamInfo) {
                            // On failure the state becomes ERROR and the Counter's count goes to
                            // onItemChanged as the error code.
                            Renderer2.Counter errorCode = rendererSession.new Counter();
                            if (!onAddToQueue((BeamInfo) msg.obj, errorCode, false)) {
                                Logger.error(getLogTag(), "Could not add item to queue");
                                playbackState = Constants.PlaybackState.ERROR;
                                Logger.debug(getLogTag(), "CMD_ADD_QUEUE state " + playbackState);
                                int error = (errorCode != null) ? errorCode.getCount() : 1006;
                                onItemChanged(getRendererBookmark(), error);
                            } else {
                                Logger.verbose(getLogTag(), "added item to queue");
                            }
                        } else {
                            Logger.error(getLogTag(), "Could not add item to queue - invalid object type!");
                        }
                        break;
                    case CMD_CLEAR_QUEUE:
                        Logger.verbose(getLogTag(), "CMD_CLEAR_QUEUE");
                        if (onClearQueue()) {
                            Logger.verbose(getLogTag(), "delete queue");
                        } else {
                            Logger.error(getLogTag(), "Could not clear queue!");
                        }
                        break;
                    case CMD_PLAY:
                        Logger.verbose(getLogTag(), "CMD_PLAY");
                        // pause() posts CMD_PLAY without arguments, so seekPos is 0 here. A
                        // PENDING result reposts the same arguments every 500 ms.
                        PlayStart res = onPlay(msg.arg2);
                        if (res.equals(PlayStart.ERROR)) {
                            onItemChanged(getRendererBookmark(), 2001);
                        } else if (res.equals(PlayStart.PENDING)) {
                            Logger.debug(getLogTag(), "CMD_PLAY pending try again after " + DELAY_PLAY_RETRY);
                            if (handler != null) {
                                Message playmsg = handler.obtainMessage(CMD_PLAY, msg.arg1, msg.arg2);
                                handler.sendMessageDelayed(playmsg, DELAY_PLAY_RETRY);
                            }
                        }
                        break;
                    case CMD_PLAY_INDEX:
                        Logger.verbose(getLogTag(), "CMD_PLAY_INDEX");
                        // onPlayIndex reads arg1 as the index and arg2 as the seek position; the
                        // ITEM_ADDED handling posts Integer.MAX_VALUE and 0.
                        res = onPlayIndex(msg.arg1, msg.arg2);
                        if (res.equals(PlayStart.ERROR)) {
                            onItemChanged(getRendererBookmark(), 2001);
                        } else if (res.equals(PlayStart.PENDING)) {
                            Logger.debug(getLogTag(), "CMD_PLAY_INDEX pending try again after " + DELAY_PLAY_RETRY);
                            if (handler != null) {
                                Message playmsg = handler.obtainMessage(CMD_PLAY_INDEX, msg.arg1, msg.arg2);
                                handler.sendMessageDelayed(playmsg, DELAY_PLAY_RETRY);
                            }
                        }
                        break;
                    case CMD_PLAY_URI:
                        Logger.verbose(getLogTag(), "CMD_PLAY_URI");
                        res = onPlayUri((String) msg.obj, msg.arg2);
                        if (res.equals(PlayStart.ERROR)) {
                            onItemChanged(getRendererBookmark(), 2001);
                        } else if (res.equals(PlayStart.PENDING)) {
                            Logger.debug(getLogTag(), "CMD_PLAY_URI pending try again after " + DELAY_PLAY_RETRY);
                            if (handler != null) {
                                Message playmsg = handler.obtainMessage(CMD_PLAY_URI, msg.obj);
                                handler.sendMessageDelayed(playmsg, DELAY_PLAY_RETRY);
                            }
                        }
                        break;
                    case CMD_PAUSE:
                        Logger.verbose(getLogTag(), "CMD_PAUSE");
                        if (!onPause()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_RESUME:
                        Logger.verbose(getLogTag(), "CMD_RESUME");
                        if (!onResume()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_STOP:
                        Logger.verbose(getLogTag(), "CMD_STOP");
                        if (!onStop()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_RESET:
                        // After a successful reset a status read is scheduled so that the state
                        // catches up.
                        Logger.verbose(getLogTag(), "CMD_RESET");
                        if (onReset()) {
                            scheduleStatusPoll();
                        }
                        break;
                    case CMD_SEEK:
                        Logger.verbose(getLogTag(), "CMD_SEEK");
                        // This is the one place where seekPending is set to true outright; from
                        // here on removeItem and setIndex ignore new requests until onSeek, a stop
                        // or a reset clears it.
                        seekPending = true;
                        if (!onSeek(msg.arg1, msg.arg2)) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_GET_PLAYSTATE:
                        Logger.verbose(getLogTag(), "CMD_GET_PLAYSTATE");
                        // getPlaybackStatus may post the next CMD_POLLING, which comes back here
                        // through onPolling; that closes the polling loop.
                        Constants.PlaybackState pstate = getPlaybackStatus();
                        if (!pstate.equals(playbackState)) {
                            // state has changed, notify the listeners
                            playbackState = pstate;
                            notifyPlaybackState(playbackState);
                        }
                        break;
                    case CMD_GET_PLAYINDEX:
                        Logger.verbose(getLogTag(), "CMD_GET_PLAYINDEX");
                        if (!onGetPlayIndex()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_GET_PLAYING_BOOKMARK:
                        Logger.verbose(getLogTag(), "CMD_GET_PLAYING_BOOKMARK");
                        if (!onGetPlayingBookmark()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_GET_VOLUME:
                        Logger.verbose(getLogTag(), "CMD_GET_VOLUME");
                        if (!onGetVolume()) {
                            // A failed volume or mute command reports 2004 when volume is
                            // unsupported, else 3001; onItemChanged passes 2004 on to listeners
                            // and keeps 3001 from them.
                            if (volumeUnsupported) {
                                onItemChanged(getRendererBookmark(), 2004);
                            } else {
                                onItemChanged(getRendererBookmark(), 3001);
                            }
                        }
                        break;
                    case CMD_SET_VOLUME:
                        Logger.verbose(getLogTag(), "CMD_SET_VOLUME");
                        if (!onSetVolume()) {
                            if (volumeUnsupported) {
                                onItemChanged(getRendererBookmark(), 2004);
                            } else {
                                onItemChanged(getRendererBookmark(), 3001);
                            }
                        }
                        break;
                    case CMD_GET_MUTE:
                        Logger.verbose(getLogTag(), "CMD_GET_MUTE");
                        if (!onGetMute()) {
                            if (volumeUnsupported) {
                                onItemChanged(getRendererBookmark(), 2004);
                            } else {
                                onItemChanged(getRendererBookmark(), 3001);
                            }
                        }
                        break;
                    case CMD_SET_MUTE:
                        Logger.verbose(getLogTag(), "CMD_SET_MUTE");
                        if (!onSetMute()) {
                            if (volumeUnsupported) {
                                onItemChanged(getRendererBookmark(), 2004);
                            } else {
                                onItemChanged(getRendererBookmark(), 3001);
                            }
                        }
                        break;
                    case CMD_GET_ACTIVATION_URL:
                        Logger.verbose(getLogTag(), "CMD_GET_ACTIVATION_URL");
                        onGetActivationUrl();
                        break;
                    case CMD_GET_PLAYMODE:
                        Logger.verbose(getLogTag(), "CMD_GET_PLAYMODE");
                        if (!onGetPlayMode()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_SET_PLAYMODE:
                        Logger.verbose(getLogTag(), "CMD_SET_PLAYMODE");
                        // arg2 chooses the shuffle branch of onSetPlayMode; setShuffled posts 0.
                        if (!onSetPlayMode(msg.arg1, msg.arg2 != 0 ? true : false)) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_GET_SEEK_CAPABILITIES:
                        Logger.verbose(getLogTag(), "CMD_GET_SEEK_CAPABILITIES");
                        if (!onGetSeekCapabilities()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_SET_SLIDESHOW_DELAY:
                        Logger.verbose(getLogTag(), "CMD_SET_SLIDESHOW_DELAY");
                        if (!onSetSlideShowDelay()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_GET_SLIDESHOW_DELAY:
                        Logger.verbose(getLogTag(), "CMD_GET_SLIDESHOW_DELAY");
                        if (!onGetSlideShowDelay()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_GET_SUPPORTED:
                        // obj is the id that findItemIndex queued; its cache entry holds -1 until
                        // this runs.
                        Logger.verbose(getLogTag(), "CMD_GET_SUPPORTED");
                        if (msg.obj instanceof String) {
                            cacheSupported((String) msg.obj);
                        }
                        break;
                    case CMD_SKIP_NEXT:
                        Logger.verbose(getLogTag(), "CMD_SKIP_NEXT");
                        if (!onSkipNext()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_SKIP_PREVIOUS:
                        Logger.verbose(getLogTag(), "CMD_SKIP_PREVIOUS");
                        if (!onSkipPrevious()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_POLLING:
                        Logger.verbose(getLogTag(), "CMD_POLLING");
                        onPolling();
                        break;
                    case CMD_RELEASE_SAFETY_TIME:
                        Logger.verbose(getLogTag(), "CMD_RELEASE_SAFETY_TIME");
                        // Reopens pause() for the next CMD_PLAY.
                        safetyTimeActive = false;
                        break;
                    // obj is the String passed to renderer.setSource.
                    case CMD_FOLLOW_ME:
                        Logger.verbose(getLogTag(), "CMD_FOLLOW_ME");
                        if (!onFollowMeCommand(msg.obj)) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_FOLLOW_ME_COMPLETED:
                        Logger.verbose(getLogTag(), "CMD_FOLLOW_ME_COMPLETED");
                        if (!onFollowMeCompleted()) {
                            onItemChanged(getRendererBookmark(), 2001);
                        }
                        break;
                    case CMD_GET_RENDERER_INFO:
                        Logger.verbose(getLogTag(), "CMD_GET_RENDERER_INFO");
                        if (!onGetRendererInfo()) {
                            onItemChanged(getRendererBookmark(), 3008);
                        }
                        break;
                    default:
                        break;
                    }
                }
            };
            Logger.verbose(getLogTag(), "Thread created");
            startLatch.countDown();
            Looper.loop();
        }

        /**
         * Null until run has created the handler; read it only after waitForStart.
         */
        public Handler getHandler() {
            return handlerRef;
        }

        /**
         * An interrupt ends the wait early and is only logged, so the handler may still be null;
         * initialize then keeps a null handler and posts are skipped.
         */
        public void waitForStart() {
            Logger.verbose(getLogTag(), "Waiting for helper thread to start up.");
            try {
                startLatch.await();
            } catch (InterruptedException e) {
                Logger.debug(getLogTag(), "Helper message handler startup interrupted: ", e);
            }
        }
    }

}
