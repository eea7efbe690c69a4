/*
 * Coordinates playback of media items on whichever renderer queue is current, and keeps the rest
 * of the app informed through local broadcasts. init must run first: it stores the context, starts
 * a Looper-backed helper thread, builds the local and proxy players, ensures a current queue
 * exists (falling back to the null renderer), starts discovery and registers the command receiver
 * and the queue listener. Commands arrive as local broadcasts and become queue calls such as
 * addToQueue, stopWithReason and the skip methods. The queue listener reports state back, restarts
 * the slide-show and inactivity timers on the helper thread and, on onStarted, uses the shared
 * stopReason to save a resume position or queue the next playlist item. The wifi lock flag,
 * rendererActivated, stopReason, statusMap and statusDelay are shared between these paths, and
 * release undoes what init set up.
 */
package com.pv.twonkybeam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.pv.download.DownloadItem;
import com.pv.localplayer.LocalDefaultPlayer;
import com.pv.localplayer.LocalPCSPlayer;
import com.pv.pvpcsplayer.PVPCSPlayer;
import com.pv.renderers.Constants;
import com.pv.renderers.ITWBBRendererQueue;
import com.pv.renderers.NotificationRenderer;
import com.pv.renderers.QueueListener;
import com.pv.renderers.RendererQueueManager;
import com.pv.service.ServiceException;
import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.analytics.AnalyticsReporter;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.player.av.AVPlayerActivity;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.dmr.LocalPlayer;
import com.pv.twonkysdk.dmr.MimeTypeBuilder;
import com.pv.twonkysdk.dmr.impl.LocalPlayerModule;
import com.pv.twonkysdk.dmr.impl.ProxyPlayerService;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkyserver.TMSManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementing both LocalPlayer listener interfaces lets initLocalPlayerModule register this same
 * instance with the local player module, for renderer readiness and for item navigation.
 */
public class BeamPlaybackManager implements LocalPlayer.ItemListener, LocalPlayer.RendererListener {

    private static final String TAG = BeamPlaybackManager.class.getSimpleName();

    /**
     * Helper thread message codes
     */
    private static final int HDLR_CMD_PLAY_NEXT = 274;
    private static final int HDLR_CMD_ACTIVITY_TIMEOUT = 275;
    private static final int HDLR_CMD_STATUS_UPDATE = 303;

    /**
     * Inactivity timeout in milliseconds
     */
    private static final long ACTIVITY_TIMEOUT = 600000L;

    /**
     * Reasons for stopping the playback
     */
    private static final int STOP_REASON_QUEUE_COMPLETED = 0;
    /**
     * These values are stored in stopReason, read back in the queue listener's onStarted and
     * compared there. QUEUE_COMPLETED is 0, which is also the AtomicInteger's initial value, so
     * before any stop call the end of an item counts as natural completion.
     */
    private static final int STOP_REASON_USER = 1;
    private static final int STOP_REASON_SKIP = 2;
    private static final int STOP_REASON_EXIT = 3;

    /**
     * Set once by init. Until then, any method that builds a broadcast, reads a string resource or
     * asks for the AudioManager would dereference null.
     */
    private Context context;
    /**
     * Handler of the helper thread's Looper. Every delayed message (slide-show advance, inactivity
     * timeout, periodic status) is posted here, so those actions run on that thread and not on the
     * caller's.
     */
    private Handler handler;

    /**
     * Cached result of activateRenderer. ensureRendererActivated sets it to true when the queue
     * reports connected or activation succeeds. setRenderer clears it, so a new queue is activated
     * again.
     */
    private boolean rendererActivated;

    int retryCount = 0;

    /**
     * The same object as this. initLocalPlayerModule passes it where the module expects the
     * listener interfaces.
     */
    private final BeamPlaybackManager self = this;

    /**
     * While true, addToQueue returns false after the renderer activation check and enqueues
     * nothing. pauseSession and resumeSession are the only writers.
     */
    private boolean sessionPaused = false;

    boolean autoPlay = true;

    /**
	 * The LDMR proxy player module object
	 */
    private LocalPlayerModule localPlayerModule = null;

    private ProxyPlayerService proxyPlayerService = null;

	/**
	 *  Shows the rendering status and errors as notifications
	 */
	private NotificationRenderer notifier;

	boolean localPlayerReady = false;

	LocalPCSPlayer pcsPlayer = null;

	Enums.ObjectType currentType = Enums.ObjectType.ITEM;

	TwonkyManager twonkyManager = null;

    /**
     * Flag to track whether wifi lock is held, synchronize on "lock"
     */
    private boolean wifiLockHeld = false;
    /**
     * Monitor for wifiLockHeld, so the acquire and release paths, which can run on different
     * threads, never both change the flag and the TwonkyManager lock count at once.
     */
    private final Object lock = new Object();

    /**
     * Device model that gets a different set of supported local playback formats
     */
    private final String localModelName = "HB-100";

    /**
     * Async handler to handle actions that need to run on a separate thread.
     */
    private class HelperThread extends Thread {

        /**
         * Assigned inside run on the helper thread itself. init reads it only after awaitStart has
         * returned, so the latch orders the write before the read.
         */
        private Handler handler;
        /**
         * Counted down once, after the Handler exists, so awaitStart blocks until getHandler can
         * return a usable value.
         */
        private final CountDownLatch startLatch = new CountDownLatch(1);

        /**
         * Looper.prepare has to come before the no-argument Handler constructor, because that
         * constructor binds to the Looper of the thread that creates it. Without it the Handler
         * would throw.
         */
        @Override
        public void run() {
            try {
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Logger.verbose(TAG, "Helper thread got message " + msg);
                        switch (msg.what) {
                            case HDLR_CMD_PLAY_NEXT:
                                // Reached when the slide-show timer that onStateChanged schedules
                                // expires. It advances to the next playlist item.
                                skipNext();
                                break;
                            case HDLR_CMD_ACTIVITY_TIMEOUT:
                                Logger.debug(TAG, "HelperThread() activity timeout");
                                // After 600000 ms (ten minutes) with no reset, a paused session,
                                // or an image queue that is still playing, is stopped and cleared.
                                // Audio or video that is still playing is left alone.
                                if (isPaused()
                                        || (isPlaying() && playerQueue.getObjectType()
                                                .equals(Enums.ObjectType.IMAGE))) {
                                    reset();
                                }
                                break;
                            case HDLR_CMD_STATUS_UPDATE:
                                // A periodic status tick. sendStatusEvent reschedules the next
                                // tick itself while statusDelay is above zero, so only the status
                                // command in the receiver has to start the chain.
                                sendStatusEvent();
                                restartActivityTimerIfPlaying();
                                break;
                            default:
                                break;
                        }
                    }
                };

                Logger.verbose(TAG, "Thread created");
                startLatch.countDown();

                // Blocks for the life of the thread and dispatches messages to the Handler above.
                // Nothing in this class quits the Looper.
                Looper.loop();
            } catch (Throwable t) {
                // If a message handler throws, the loop ends here. After that, messages posted to
                // this handler are no longer processed.
                Logger.debug(TAG, "Looper halted due to an error", t);
            }
        }

        /**
         * Returns null until run has created the Handler. awaitStart is the way to wait for that.
         */
        public Handler getHandler() {
            return handler;
        }

        /**
         * If the waiting thread is interrupted, this returns early after logging, and getHandler
         * may still return null.
         */
        public void awaitStart() {
            Logger.verbose(TAG, "Waiting for helper thread to start up.");
            try {
                startLatch.await();
            } catch (InterruptedException e) {
                Logger.debug(TAG, "Helper message handler startup interrupted: ", e);
            }
        }
    }

    /**
     * Handles audio focus when playing a stream
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Remembers that a transient focus loss paused playback, so the next AUDIOFOCUS_GAIN
        // resumes only what this listener paused.
        private boolean resumeOnGain = false;

        @Override
        public void onAudioFocusChange(int focusChange) {
            /**
             * Another application temporarily took the audio focus
             */
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Logger.debug(TAG, "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
                // Only acts when the current queue reports connected, or when there is no queue at
                // all, which isQueueReady also treats as ready.
                if (isQueueReady()) {
                    if (isPlaying()) {
                        // Set before pause() so the flag records the pause even though pause
                        // itself does not touch it.
                        resumeOnGain = true;
                        pause();
                    }
                }
            }
            /**
             * The audio focus has been regained
             */
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Logger.debug(TAG, "onAudioFocusChange AUDIOFOCUS_GAIN");
                if (isQueueReady()) {
                    if (resumeOnGain) {
                        resume();
                    }
                    // Cleared on every gain, so a later gain with nothing paused does not resume
                    // playback.
                    resumeOnGain = false;
                }
            }
            /**
             * The audio focus has been lost permanently
             */
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Logger.debug(TAG, "onAudioFocusChange AUDIOFOCUS_LOSS");
                if (isQueueReady()) {
                    // Focus is abandoned before stopping, so this listener receives no further
                    // focus callbacks for the stopped stream. The stop is recorded as
                    // STOP_REASON_USER through stop().
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.abandonAudioFocus(audioFocusListener);
                    stop();
                }
            }
        }
    };

    /**
     * Interval in milliseconds between periodic status broadcasts. 0 means no rescheduling. The
     * status command recomputes it as the smallest delay in statusMap, and the completion path in
     * onStarted resets it.
     */
    private long statusDelay = 0;

    /**
     * Why playback last stopped. Written by addToQueue (reset to QUEUE_COMPLETED) and
     * stopWithReason, and read in the queue listener's onStarted to choose the position saved for
     * the item.
     */
    private AtomicInteger stopReason = new AtomicInteger();
    /**
     * Subscriber id to the requested status interval in milliseconds, filled by "status <delay>
     * <id>" commands. It is not synchronized, and it is touched from the receiver thread and from
     * the onStarted callback.
     */
    HashMap<String, Integer> statusMap = new HashMap<>();

    /**
     * Callback type passed to the initialization.
     */
    public interface InitCallback {
    }

    /**
     * The player screen currently attached. clearPlayerActivity only nulls it when the caller is
     * that same instance.
     */
    private AVPlayerActivity playerActivity = null;

    public void setPlayerActivity(AVPlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    public void clearPlayerActivity(AVPlayerActivity playerActivity) {
        // The identity check keeps an older activity that is being torn down from clearing the
        // registration of a newer one that already called setPlayerActivity.
        if (this.playerActivity == playerActivity) {
            this.playerActivity = null;
        }
    }

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance touches this class,
     * lazily and without explicit locking.
     */
    private static class BeamManagerHolder {
        private static final BeamPlaybackManager instance = new BeamPlaybackManager();
    }

    public static BeamPlaybackManager getInstance() {
        return BeamManagerHolder.instance;
    }

    /**
     * Initializes the playback manager.<br>
     * The helper thread, the local player, the renderer queue and renderer discovery are set up.
     *
     * @param context A context that the Play-Back Manager will use. For interaction between the
     *                manager and other classes, use the application context.
     * @param initCallback callback for this initialization
     * @return true if initialization is successful.
     */
    public boolean init(Context context, InitCallback initCallback) throws IllegalArgumentException {
        Logger.verbose(TAG, "init()");

        // Fails fast, because nearly every later step (player modules, queue manager, broadcasts)
        // needs the context.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        this.context = context;

        // Init helper thread
        HelperThread ht = new HelperThread();
        // start, then awaitStart, then getHandler: reading the handler before the latch is
        // released could yield null.
        ht.start();
        ht.awaitStart();
        handler = ht.getHandler();

        // Init wake lock manager
        twonkyManager = TwonkyManager.getInstance();

        // Both player setups read this.context, so they have to run after it is assigned above.
        initLocalPlayerModule();
        initProxyPlayerService();

        RendererQueueManager.getInstance().initialize(context);
        // Gives the queue manager the module that was just created. If creation failed it receives
        // null.
        RendererQueueManager.getInstance().setPlayerModule(getLocalPlayerModule());
        ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        // With no restored queue, a queue for the null renderer is created and made current, so
        // the rest of init and later callers always have a queue to work with.
        if (queue == null) {
            Logger.verbose(TAG, "Create NullRenderer");
            RendererInfo rendererInfo = RendererInfo.createNullRenderer();
            rendererInfo.setDeviceName(context.getString(R.string.renderersTitle));
            queue = RendererQueueManager.getInstance().createQueue(rendererInfo);
            RendererQueueManager.getInstance().setCurrentQueue(queue);
        }

        Logger.verbose(TAG, "==== Current renderer = " + queue.getCurrentUrl() + " (" + queue.getRendererId() + ")");

        //initializing Renderer discovery
        RendererDiscovery rendererDiscovery = RendererDiscovery.getInstance();
        rendererDiscovery.init(context);

        // Register command processor
        IntentFilter intentFilter = new IntentFilter();
        // All three actions go to the same commandReceiver, which branches on the action string.
        intentFilter.addAction(BEAM_PLAY_ACTION);
        intentFilter.addAction(BEAM_QUEUE_ACTION);
        intentFilter.addAction(DMR_FOUND_ACTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(commandReceiver, intentFilter);
        // The listener is attached to the queue that is current now. setRenderer moves it when the
        // queue changes.
        queue.addListener(rendererListener);

        // playerQueue is created when this object is constructed; only its context is supplied
        // here.
        playerQueue.setContext(context);
        notifier = new NotificationRenderer();

        // Every path that does not throw returns true. A failure to build a player module is only
        // logged.
        return true;
    }

    /**
     * Releases the resources acquired during initialization
     */
    public void release() {
        Logger.verbose(TAG, "release()");

        // Guard for release being called before init has created the notifier.
        if (notifier != null) {
            notifier.deleteNotification(context);
        }

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue!=null) {
            // The listener is detached before the queues are released below.
            queue.removeListener(rendererListener);
        }

        // Unregistered before discovery and the queues are torn down, so no new command can reach
        // a half-released manager.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(commandReceiver);

        final RendererDiscovery rendererDiscovery = RendererDiscovery.getInstance();
        rendererDiscovery.release();
        // false is passed here, while restoreDefaultRenderer passes true. The flag is the queue
        // manager's own option.
        RendererQueueManager.getInstance().releaseAllQueues(false);
        RendererQueueManager.getInstance().close();

        // Runs while twonkyManager is still set, because releaseWifiWakeLock skips the release
        // when it is null.
        releaseWifiWakeLock();
        twonkyManager = null;
        releaseLocalPlayerModule();
        releaseProxyPlayerService();
    }

    /**
     * Disconnects and unregisters the LDMR proxy player module
     */
    public void releaseLocalPlayerModule() {
        if (localPlayerModule != null) {
            // Detaches this manager as the navigation listener before the module is restarted and
            // dropped. The cast resolves the overload for a null argument.
            localPlayerModule.resolveNavigation((LocalPlayer.ItemListener) null);
            localPlayerModule.restart();
            localPlayerModule = null;
        }
    }

    /**
     * Releases the proxy player service
     */
    public void releaseProxyPlayerService() {
        // After restart the reference is dropped, so initProxyPlayerService can build a new one.
        if (proxyPlayerService != null) {
            proxyPlayerService.restart();
            proxyPlayerService = null;
        }
    }

    /**
     * Hands the existing module back to the queue manager, for example after another module was
     * registered. It does nothing if the module was never built or has been released.
     */
    public void registerLocalPlayer() {
        if (localPlayerModule != null) {
            RendererQueueManager.getInstance().setPlayerModule(localPlayerModule);
        }
    }

    private void clearRendererActivated() {
        rendererActivated = false;
    }

    /**
     * Activates the renderer of the given queue.
     *
     * @return true if the renderer is active, false if it isn't active or an activation url
     * or error has been sent
     */
    private boolean activateRenderer(ITWBBRendererQueue queue) {

        Logger.verbose(TAG, "activate renderer");

        // A null queue counts as not active, so ensureRendererActivated leaves rendererActivated
        // false.
        if (queue == null) {
            Logger.warn(TAG, "activateRenderer() queue is null");
            return false;
        }

        // The queue name carries the activation state as a small text protocol: null, empty,
        // "result=ok", "url=...", or "error=...".
        String activationUrl = queue.getQueueName();
        if (activationUrl == null) {   // renderer may not be ready yet
            return false;
        }

        // An empty name means the renderer needs no activation step and counts as active.
        if (TextUtils.isEmpty(activationUrl)) {  // nothing to activate
            return true;
        }

        Logger.verbose(TAG, "Activation url: " + activationUrl);
        // Only the "result=ok" prefix is matched without regard to case. The "url=" and "error="
        // prefixes below must be lower case.
        String lcode = activationUrl.toLowerCase(Locale.US);
        if (lcode.startsWith("result=ok")) {
            Logger.verbose(TAG, "Renderer is active");
            return true;
        }

        if (activationUrl.startsWith("url=")) {      // HTML5 renderer
            String rUrl = activationUrl.substring(4);
            if (rUrl != null) {
                if (!rUrl.startsWith("http://") && !rUrl.startsWith("https://")) {
                    rUrl = "http://127.0.0.1:" + TMSManager.getInstance().getPortNum() + rUrl;
                }
                Logger.verbose(TAG, "Final activation url: " + rUrl);
                // Returns false even though a URL was sent. The renderer only counts as active
                // once the queue later reports connected or "result=ok".
                sendRendererActivationEvent(EVENT_RNDR_ACT, rUrl);
                return false;
            }
            // Badly formatted url
            Logger.debug(TAG, "Malformed url ??");
            sendRendererActivationEvent(EVENT_RNDR_ACT_FAILED, "");
            return false;
        } else if (activationUrl.startsWith("error=")) {
            // Example: "error=busy" broadcasts the failure event with the text "busy".
            String errorString = activationUrl.substring(6);
            Logger.warn(TAG, "Error during activation: " + errorString);
            sendRendererActivationEvent(EVENT_RNDR_ACT_FAILED, errorString);
            return false;
        }

        Logger.info(TAG, "Unknown string.");
        // Any other string is reported as a failure with an empty message.
        sendRendererActivationEvent(EVENT_RNDR_ACT_FAILED, "");
        return false;
    }

    /**
     * If it is not already yet activated,
     * ensures that the current renderer is active, trying to activate it if it isn't.
     *
     * @return true if the renderer has been activated successfully
     */
    public boolean ensureRendererActivated() {
        // Returns false when there is no queue manager or no current queue. In that case
        // rendererActivated keeps its previous value.
        boolean result = false;
        final RendererQueueManager queueManager = RendererQueueManager.getInstance();
        if (queueManager != null) {
            final ITWBBRendererQueue queue = queueManager.getCurrentQueue();
            if (queue != null) {
                // A connected queue is treated as active without parsing its activation string, so
                // no activation event is broadcast for it.
                if (queue.isConnected()) {
                    rendererActivated = true;
                }
                // Once active, later calls skip activateRenderer, so the activation URL or error
                // is broadcast again only after clearRendererActivated.
                if (!rendererActivated) {
                    rendererActivated = activateRenderer(queue);
                }
                result = rendererActivated;
            }
        }
        return result;
    }

    /**
     * Creates a new renderer for the given name, replacing currently active renderer
     * with the new one.
     *
     * @param rendererInfo RendererInfo object containing information about the new renderer to be set
     * @return true if renderer creation success, otherwise false
     */
    public boolean setRenderer(RendererInfo rendererInfo) {
        Logger.verbose(TAG, "setRenderer");
        boolean res = false;

        final ITWBBRendererQueue oldQueue = RendererQueueManager.getInstance().getCurrentQueue();

        if (rendererInfo == null) {
            Logger.warn(TAG, "setRenderer, rendererInfo is null");
        }
        else if (rendererInfo.getBookmark() == null) {
            Logger.warn(TAG, "setRenderer, rendererInfo bookmark is null");
        }
        else{
            Logger.info(TAG, "setRenderer, name:" + rendererInfo.getDeviceName() + ", id:"
                    + rendererInfo.getBookmark());

            // Renderers are compared by bookmark against the queue's renderer id. A match keeps
            // the existing queue and its listener.
            if (oldQueue != null && rendererInfo.getBookmark().equals(oldQueue.getRendererId())) {
                // The renderer hasn't changed, only make sure it is active
                Logger.verbose(TAG, "setRenderer, activate current renderer");
                ensureRendererActivated();
                res = true;
            } else { //There's a new renderer
                if (oldQueue != null) {
                    // The listener is moved before the old queue is released, so this manager
                    // stops listening to the old queue before it goes away.
                    oldQueue.removeListener(rendererListener);
                }
                final ITWBBRendererQueue newQueue;

                Logger.verbose(TAG, "setRenderer, create new queue");

                // If creation fails, the old queue has already lost its listener but remains
                // current, and false is returned.
                newQueue = RendererQueueManager.getInstance().createQueue(rendererInfo);

                if (newQueue == null) {
                    Logger.warn(TAG, "setRenderer() new queue is null");
                    return false;
                }

                // The queue manager records the bookmark of a local device so it can recognise the
                // local renderer.
                if (rendererInfo.isLocalDevice()) {
                    Logger.verbose(TAG, "setRenderer, use local renderer");
                    RendererQueueManager.getInstance().setLocalRendererId(rendererInfo.getBookmark());
                }
                // The proxy service is pointed at the new renderer's bookmark. stopWithReason
                // later repoints it as secondary renderer for the current queue.
                if (proxyPlayerService != null) {
                    proxyPlayerService.setService(Enums.toBookmark(rendererInfo.getBookmark()));
                }
                // Order: release the old queue, make the new one current, then clear and re-run
                // activation, so activation always inspects the new queue.
                if(oldQueue != null) {
                    RendererQueueManager.getInstance().releaseQueue(oldQueue);
                }
                RendererQueueManager.getInstance().setCurrentQueue(newQueue);
                clearRendererActivated();
                ensureRendererActivated();
                newQueue.addListener(rendererListener);
                // New queues are always created shuffled here. The queue created in init is not
                // changed this way.
                newQueue.setShuffled(true);
                Logger.verbose(TAG, "==== New renderer = " + newQueue.getCurrentUrl() + " (" +
                        newQueue.getRendererId() + ")");
                res = true;
            }
        }
        return res;
    }

    /**
     * Set slide show delay in milliseconds to MAX_VALUE to disable auto skip
     *
     * @param delay delay in milliseconds
     */
    public void setSlideShowDelay(int delay) {
        Logger.verbose(TAG, "setSlideShowDelay() " + delay);

        // Only a slide-show advance that is already pending is moved to the new delay. If none is
        // pending, the value just waits for the next PLAYING state in onStateChanged.
        if (handler.hasMessages(HDLR_CMD_PLAY_NEXT)) {
            handler.removeMessages(HDLR_CMD_PLAY_NEXT);
            handler.sendEmptyMessageDelayed(HDLR_CMD_PLAY_NEXT, delay);
        }
        // Integer.MAX_VALUE milliseconds is about 24.8 days, which in practice stops the slide
        // show from advancing.
        slideShowDelay = delay;

        // The new delay is included in the status broadcast, but only when an item is now playing.
        sendStatusEvent();
        restartActivityTimerIfPlaying();
    }

    /**
     * Returns true if the current renderer is to be activated by an URL result.
     *
     * @return true if the current renderer has an URL activation
     */
    public boolean hasUrlActivation() {
        // With no current queue this reports true. With a queue, it is true only when the queue
        // name starts with "url=".
        boolean ret = true;
        final RendererQueueManager queueManager = RendererQueueManager.getInstance();
        final ITWBBRendererQueue queue = queueManager.getCurrentQueue();
        if (queue != null) {
            String queueName = queue.getQueueName();
            if (queueName == null || !queueName.startsWith("url=")) {
                ret = false;
            }
        }
        return ret;
    }

    public int findQueueIndex(String contentId) {
        // -1 means there is no current queue or the queue did not find the content id.
        int index = -1;
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            index = queue.findItemIndex(contentId);
        }
        return index;
    }

    public String getRendererName() {
        return RendererQueueManager.getInstance().getCurrentQueue() == null ? null
                : RendererQueueManager.getInstance().getCurrentQueue().getCurrentUrl();
    }

    public NotificationRenderer getNotifier() {
        return notifier;
    }

    public String getRendererAddress() {
        return RendererQueueManager.getInstance().getCurrentQueue() == null ? null
                : RendererQueueManager.getInstance().getCurrentQueue().getRendererName();
    }

    /**
     * Returns DMR udn string or null if current renderer is not set
     *
     * @return the UDN string of the current renderer, or null
     */
    public String getRendererId() {
        String result = null;
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            result = queue.getRendererId();
        }
        Logger.verbose(TAG, "getRendererId() " + result);
        return result;
    }

    /**
     * Returns the info of the current renderer, or the null renderer if no renderer is set
     *
     * @return the info of the current renderer
     */
    public RendererInfo getRendererInfo() {
        // Never returns null from here: without a current queue it builds a fresh null-renderer
        // info.
        RendererInfo result = RendererInfo.createNullRenderer();
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            result = queue.getRendererInfo();
        }
        Logger.verbose(TAG, "getRendererId() " + result);
        return result;
    }

    public LocalPlayerModule getLocalPlayerModule() {
        return localPlayerModule;
    }


    /**
     * Adds a new item to the playback queue.
     *
     * @param beamInfo The BeamInfo to add.
     * @return True if this item was successfully added to the queue (doesn't guarantee it
     * will render).
     */
    public boolean addToQueue(BeamInfo beamInfo) {
        // A null item is rejected before any state changes, so stopReason and the notifications
        // stay as they were.
        if (beamInfo == null) {
            Logger.warn(TAG, "addToQueue, beamInfo=null");
            return false;
        }

        // Resetting to QUEUE_COMPLETED means that, unless a stop is requested later, the end of
        // this item lets onStarted continue with the next playlist item.
        stopReason.set(STOP_REASON_QUEUE_COMPLETED);
        notifier.deleteErrorNotification(context);
        // Activation is checked before the session-paused test, so a paused session can still
        // broadcast an activation URL or error.
        if (!ensureRendererActivated()) {
            Logger.debug(TAG, "addToQueue, renderer has not been activated");
            return false;
        }

        Logger.debug(TAG, "addToQueue " + beamInfo.toString());

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue == null) {
            return false;
        }
        // While the session is paused the method returns false before the wifi lock, analytics or
        // the notification are touched.
        if (sessionPaused) {
            return false;
        }

        // The wifi lock is taken before enqueueing. It is released in onQueueCompleted or
        // release.
        acquireWifiWakeLock();

        // Registers this manager again as navigation listener, because releaseLocalPlayerModule
        // and other paths may have cleared it.
        if (getLocalPlayerModule() != null) {
            Logger.debug(TAG, "addToQueue() set broadcast listener for local player");
            getLocalPlayerModule().resolveNavigation(this);
        }

        Enums.ObjectType type = beamInfo.getObjectClass().getObjectType();

        // Audio focus is requested only for audio and video, and only on a connected queue. Images
        // never take focus.
        if (isQueueReady()) {
            // request audio focus for audio and video content
            if (type.equals(Enums.ObjectType.AUDIO) || type.equals(Enums.ObjectType.VIDEO)) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        }

        // Report the playback to analytics
        final RendererInfo rendererInfo = RendererQueueManager.getInstance().getCurrentQueue().getRendererInfo();
        // The boolean passed to the reporter is false for local playback and true for a remote
        // renderer.
        if (rendererInfo.isLocalDevice()) {
            // For local playback
            AnalyticsReporter.getInstance().reportPlaybackEvent(beamInfo, rendererInfo, false);
        } else {
            // For remote playback
            AnalyticsReporter.getInstance().reportPlaybackEvent(beamInfo, rendererInfo, true);
        }

        // Show the rendering status on the notification bar
        notifier.startRendering(type, context.getApplicationContext());

        // Added last, after the lock, focus and notification are in place, so any callbacks the
        // queue fires see that state.
        queue.addItem(beamInfo);

        // reset Activity timeout
        resetActivityTimer();
        // true means the item was handed to the queue, not that it will render.
        return true;
    }


    /**
     * Clears the playback queue
     */
    public void clearQueue() {
        // With no current queue this does nothing.
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            queue.reset();
        }
    }

    public void play() {
        Logger.debug(TAG, "play");

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            // The wifi lock is taken here as well as in addToQueue, because onStarted releases it.
            // The wifiLockHeld flag turns a second acquire into a no-op.
            acquireWifiWakeLock();
            queue.pause();
        }
    }

    public void pause() {

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            queue.play();
        }
    }

    public void resume() {
        Logger.debug(TAG, "resume");

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            queue.stop();
        }
    }

    public void stop() {
        Logger.debug(TAG, "stop");
        stopWithReason(STOP_REASON_USER);
    }

    /**
     * Any other reason, including QUEUE_COMPLETED, leaves stopReason unchanged but still stops the
     * queue. Example: EXIT followed by SKIP keeps EXIT until the next addToQueue.
     */
    public void stopWithReason(int reason) {
        Logger.debug(TAG, "stop " + reason);

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            // EXIT is sticky. Once set, later USER or SKIP stops do not overwrite it, and only
            // addToQueue resets the reason. onQueueCompleted reads this value to choose the saved
            // position.
            if (STOP_REASON_EXIT == reason) {
                stopReason.set(reason);
            } else if ((STOP_REASON_USER == reason || STOP_REASON_SKIP == reason)
                    && stopReason.get() != STOP_REASON_EXIT) {
                stopReason.set(reason);
            }
            // The stop is asynchronous, so the queue listener's callbacks, which read stopReason,
            // arrive after the reason is recorded above.
            queue.stopAsync();
            if (STOP_REASON_EXIT == reason &&
                    notifier != null) {
                notifier.deleteNotification(context);
            }
            if (proxyPlayerService != null) {
                // After each stop the proxy service gets the current renderer's bookmark as its
                // secondary renderer.
                proxyPlayerService.setSecondaryRenderer(Enums.toBookmark(queue.getRendererId()));
            }
        }
    }

    public void stopSync() {
        Logger.debug(TAG, "stopSync");

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            queue.stopSync();
        }
    }

    /**
     * Stops with STOP_REASON_USER and clears the queue, then drops every pending helper message,
     * which cancels the slide-show advance, the inactivity timeout and the periodic status tick.
     */
    public void reset() {
        Logger.debug(TAG, "reset");

        if (RendererQueueManager.getInstance().getCurrentQueue() != null) {
            stop();
            clearQueue();
        }
        if (handler != null) {
            // A null token removes all callbacks and messages, whatever their what code. The
            // handler is null before init.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Restarts the 600000 ms (ten minute) countdown that the helper thread uses to reset an idle
     * session. It must not run before init, because it dereferences handler.
     */
    private void resetActivityTimer(){
        Logger.verbose(TAG, "resetActivityTimer()");
        // Removing the pending timeout first means at most one timeout message is queued at a
        // time.
        if (handler.hasMessages(HDLR_CMD_ACTIVITY_TIMEOUT)) {
            handler.removeMessages(HDLR_CMD_ACTIVITY_TIMEOUT);
        }
        handler.sendEmptyMessageDelayed(HDLR_CMD_ACTIVITY_TIMEOUT, ACTIVITY_TIMEOUT);
    }

    public boolean isPlaying() {
        boolean result = false;
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            result = queue.isEmpty();
        }
        Logger.verbose(TAG, "isPlaying() " + result);
        return result;
    }

    public boolean isPaused() {
        boolean result = false;
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            result = queue.isRepeating();
        }
        return result;
    }

    public void seek(int seekTime) {

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            queue.removeItem(seekTime);
        }
    }

    public void setVolume(int volume) {

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            queue.setVolume(volume);
        }
    }

    public int getVolume() {

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            return queue.getVolume();
        }
        return 0;
    }

    public void setMute(boolean mute) {

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            queue.setAutoPlay(mute);
        }
    }

    public boolean isMuted() {

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            return queue.isMuted();
        }
        return false;
    }

    /**
     * Restores the default internal renderer
     *
     * @return true if restoreDefaultRenderer success, otherwise false
     */
    public boolean restoreDefaultRenderer() {
        boolean success = setRenderer(RendererInfo.createNullRenderer());
        if (success) {
            RendererQueueManager.getInstance().releaseAllQueues(true);
        }
        return success;
    }

    /**
     * Defaults to Integer.MAX_VALUE, so images do not advance on their own until setSlideShowDelay
     * is called.
     */
    private int slideShowDelay = Integer.MAX_VALUE;

    public int getSlideShowDelay() {
        Logger.verbose(TAG, "getSlideShowDelay() " + slideShowDelay);
        return slideShowDelay;
    }

    public int getDuration() {
        int duration = 0;
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            duration = queue.getCurrentIndex();
        }
        return duration;
    }

    public AtomicInteger getRetryCounter() {
        return stopReason;
    }

    /**
     * Returns the message to show for a queue error code, or null if there is none.
     *
     * @param error the queue error code
     * @return the error message, or null
     */
    public String getErrorMessage(int error) {
        // Codes not listed return null, and callers must allow for that. The context must be set,
        // so this works only after init.
        String message = null;
        switch (error) {
            case 1002:
            case 1003:
            case 1005:
                message = context.getString(R.string.str_dlg_cannot_beam_network);
                break;
            case 1004:
            case 1006:
            case 1007:
                message = context.getString(R.string.str_dlg_cannot_beam_content);
                break;
            case 1008:
            case 1009:
            case 1011:
                message = context.getString(R.string.str_dlg_cannot_beam_unknown);
                break;
            case 16385:
                message = context.getString(R.string.str_dlg_wifi_unsecure);
                break;
            case 16386:
                message = context.getString(R.string.str_dlg_wifi_direct_not_allowed);
                break;
            case 16387:
                message = context.getString(R.string.str_dlg_hdmi_unsecure);
                break;
            case 16388:
                message = context.getString(R.string.downloding_not_allowed_usupported_version);
                break;
            default:
                break;
        }
        return message;
    }

    public int getLastDuration() {
        Logger.verbose(TAG, "getLastDuration()");
        int duration = 0;
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            duration = queue.getDuration();
        }
        return duration;
    }

    /**
     * Gets currently playing item.
     *
     * @return item
     */
    public BeamInfo getCurrentItem() {
        BeamInfo beamInfo = null;
        ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            beamInfo = queue.getNextItem();
        }
        return beamInfo;
    }

    public int getLastPosition() {
        Logger.verbose(TAG, "getLastPosition()");
        int pos = 0;
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            pos = queue.getPosition();
        }
        return pos;
    }

    public int getElapsed() {
        int elapsed = 0;
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            elapsed = queue.getCount();
        }
        return elapsed;
    }

    /**
     * Builds a snapshot of state, volume, renderer and playlist position, then broadcasts it only
     * if it differs from the last one sent. Callers include the helper thread, the queue listener
     * and setSlideShowDelay.
     */
    private void sendStatusEvent() {
        Logger.verbose(TAG, "sendStatusEvent");

        Intent intent = new Intent(BEAM_STATE_ACTION);
        // A paused state takes precedence. Otherwise the status is "playing" or "stopped" from
        // isPlaying.
        if (isPaused()) {
            intent.putExtra("status", "paused");
        } else {
            intent.putExtra("status", isPlaying() ? "playing" : "stopped");
        }
        intent.putExtra("duration", getDuration());
        // While playing, the queue's live value is sent and also given to analytics. Otherwise the
        // last stored position is sent.
        if (isPlaying()) {
            intent.putExtra("elapsed", getElapsed());
            // update player position for analytics
            AnalyticsReporter.getInstance().updatePlaybackPosition(getElapsed());
        } else {
            intent.putExtra("elapsed", getLastPosition());
        }
        intent.putExtra("volume", getVolume());
        intent.putExtra("mute", isMuted());
        intent.putExtra("renderer", getRendererInfo());

        // These come from the app's own playlist, not from the renderer queue.
        intent.putExtra("count", playerQueue.getCount());
        intent.putExtra("index", playerQueue.getIndex());

        BeamInfo nowPlaying = getNowPlaying();

        // Item fields, including slideShowDelay, are added only when the queue reports a current
        // item.
        if (nowPlaying != null) {
            intent.putExtra("source", nowPlaying.getAlbumArtUri());
            intent.putExtra("title", nowPlaying.getTitle());
            intent.putExtra("contentId", nowPlaying.getDescription());
            intent.putExtra("icon", nowPlaying.getParentId());
            intent.putExtra("playNow", nowPlaying.isPlayNow());

            intent.putExtra("slideShowDelay", getSlideShowDelay());
        }
        // Comparing the intents' URI forms suppresses repeat broadcasts of an unchanged state.
        // lastStateIntent starts as an empty intent with the same action, so the first real state
        // is always sent.
        if (!intent.toUri(0).contentEquals(lastStateIntent.toUri(0))) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            lastStateIntent = intent;
        }

        // Any pending tick is removed first, so each call leaves at most one status message
        // scheduled.
        handler.removeMessages(HDLR_CMD_STATUS_UPDATE);

        // With statusDelay at 0 the chain of periodic updates ends here.
        if (statusDelay > 0) {
            Message msg = handler.obtainMessage(HDLR_CMD_STATUS_UPDATE);
            boolean ret = handler.sendMessageDelayed(msg, statusDelay);
            if (!ret) {
                Logger.error(TAG, "sendStatusEvent() sending HDLR_CMD_STATUS_UPDATE message failed");
            }
        }
    }

    /**
     * Only queueChangedData and queueCompleted are put in the broadcast. The three change flags
     * are written to the log.
     */
    private void sendQueueStateEvent(boolean queueChanged,
                                     boolean playedItemChanged,
                                     boolean rendererChanged,
                                     Parcelable queueChangedData,
                                     boolean queueCompleted) {
        Logger.verbose(TAG, "sendQueueStateEvent " + "queueChanged " + queueChanged +
                " playedItemChanged " + playedItemChanged + " rendererChanged " + rendererChanged);
        Intent intent = new Intent(BEAM_QUEUE_STATE_ACTION);
        intent.putExtra(BEAM_QUEUE_CHANGED_DATA, queueChangedData);
        intent.putExtra(BEAM_QUEUE_COMPLETED, queueCompleted);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Tells the players that the queue was emptied. */
    public void notifyQueueCleared() {
        // Broadcasts with no data and queueCompleted false.
        sendQueueStateEvent(true, false, false, null, false);
    }

    /**
     * Broadcasts the code. If no receiver is registered for the action, sendBroadcast returns
     * false and a notification shows the mapped message instead, which may be null for unmapped
     * codes.
     */
    private void sendQueueErrorEvent(int error) {
        Logger.verbose(TAG, "sendQueueErrorEvent " + "error " + error);
        Intent intent = new Intent(BEAM_QUEUE_ERROR_ACTION);
        intent.putExtra("queue_error", error);
        boolean isSent = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if (!isSent) {
            final String errorMessage = getErrorMessage(error);
            notifier.showError(context, getPlayerQueue().getCurrentItem(), errorMessage);
        }
    }

    /**
     * Only the two renderer activation keys are broadcast. Any other key is dropped without a log
     * entry beyond the line above.
     */
    private void sendRendererActivationEvent(String key, String value) {
        Logger.verbose(TAG, "sendRendererActivationEvent " + "event " + key + " value " + value);
        if (EVENT_RNDR_ACT.equals(key) || EVENT_RNDR_ACT_FAILED.equals(key)) {
            Intent intent = new Intent(BEAM_QUEUE_STATE_ACTION);
            intent.putExtra(key, value);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Receives the current queue's callbacks. init and setRenderer attach it, and setRenderer and
     * release detach it.
     */
    QueueListener rendererListener = new QueueListener() {

        @Override
        public void onStateChanged(final Constants.PlaybackState state) {
            Logger.verbose(TAG, "onPlayStateChange() " + state);

            // The playlist's object type decides whether the slide-show timer applies.
            Enums.ObjectType objectType = getPlayerQueue().getObjectType();
            if (Enums.ObjectType.IMAGE.equals(objectType)) {
                // Each PLAYING state of an image queue restarts the advance timer with
                // slideShowDelay. Any other state cancels it, so a paused slide show does not
                // advance.
                if (state.equals(Constants.PlaybackState.PLAYING)) {
                    // (Re)start the slide show timer
                    handler.removeMessages(HDLR_CMD_PLAY_NEXT);
                    handler.sendEmptyMessageDelayed(HDLR_CMD_PLAY_NEXT, slideShowDelay);
                        Logger.debug(TAG, "onPlayStateChange set start timer ");
                } else {
                    handler.removeMessages(HDLR_CMD_PLAY_NEXT);
                }
            }
            // Every state change broadcasts status and, if playing, pushes the inactivity timeout
            // back.
            sendStatusEvent();
            restartActivityTimerIfPlaying();

            // Analytics are sent only on STOPPED.
            if (state == Constants.PlaybackState.STOPPED) {
                AnalyticsReporter.getInstance().sendPlaybackEvent();
            }
        }

        @Override
        public void onProgress(int errorCode) {
            // The code received here is passed on unchanged as a queue error event.
            sendQueueErrorEvent(errorCode);
        }

        @Override
        public void onStarted() {
            {
                // The wifi lock is released on every completion. The next addToQueue acquires it
                // again.
                releaseWifiWakeLock();
                // The item the queue reports back is compared below with the playlist's current
                // item.
                final BeamInfo beamInfo = getCurrentItem();
                if (beamInfo != null) {
                    // Clear url if needed
                    Enums.ObjectType type = beamInfo.getObjectClass().getObjectType();
                    // Position bookkeeping applies only to non-image items. For images the method
                    // goes straight to the completion broadcast.
                    if (!type.equals(Enums.ObjectType.IMAGE)) {

                        // An item with an initiator URL has its URL cleared.
                        if (!TextUtils.isEmpty(beamInfo.getInitiatorUrl())) {
                            beamInfo.setUrl("");
                        }

                        // For downloaded videos, the download record gets a watched status from
                        // the last position and duration before anything else runs.
                        updatePlayPositionForDownloadedItem(beamInfo,
                                getLastPosition(),
                                getLastDuration());

                        final BeamInfo currentItem = playerQueue.getCurrentItem();

                        if (currentItem != null){
                            Logger.debug(TAG, "onQueueCompleted lastItem " + beamInfo.getTitle() +
                                    " currentItem " + currentItem.getTitle());


                        } else {
                            Logger.debug(TAG, "onQueueCompleted current item is null");
                        }

                        // Items are matched by bookmark with TextUtils.equals, so two null
                        // bookmarks also match.
                        if (currentItem != null && TextUtils.equals(beamInfo.getBookmark(),
                                currentItem.getBookmark())) {
                            // QUEUE_COMPLETED is the reason addToQueue set, meaning no stop was
                            // requested: the finished item rewinds to 0 and the next playlist item
                            // is queued.
                            if (stopReason.get() == STOP_REASON_QUEUE_COMPLETED) {
                                // item finished, continue with the next one
                                updatePlayPositionForCurrentItem(currentItem, 0);
                                BeamInfo nextItem = playerQueue.getNextItem();
                                if (nextItem != null) {
                                    nextItem.setAutoPlay(true);
                                    Logger.debug(TAG, "onQueueCompleted() adding to queue");
                                    // addToQueue resets stopReason and acquires the wifi lock
                                    // again. Returning early skips the queueCompleted broadcast,
                                    // because playback continues.
                                    addToQueue(nextItem);
                                    return;
                                } else {
                                    // At the end of the playlist every status subscriber is
                                    // forgotten and statusDelay is set to 0, which ends the
                                    // periodic status broadcasts.
                                    statusMap.clear();
                                    statusDelay = 0;
                                }
                            } else if (stopReason.get() == STOP_REASON_USER) {
                                // store the position where the user stopped and restart from there
                                // when user re-plays
                                updatePlayPositionForCurrentItem(currentItem, getLastPosition());
                            } else if (stopReason.get() == STOP_REASON_EXIT ||
                                    stopReason.get() == STOP_REASON_SKIP) {
                                updatePlayPositionForCurrentItem(currentItem, 0);
                            }
                        }
                    }
                }
                // Sent for every path that does not queue a next item, including image items and
                // mismatched items.
                sendQueueStateEvent(false, false, false, null, true);
            }
        }

        @Override
        public void onItemLoaded(BeamInfo beamInfo) {
            // The loaded item rides along as the parcelable queue data.
            sendQueueStateEvent(false, true, false, beamInfo, false);
        }

        @Override
        public void onRendererChanged(RendererInfo rendererInfo) {
            sendQueueStateEvent(false, false, true, rendererInfo, false);
        }


        @Override
        public void onItemRemoved(BeamInfo beamInfo) {
            // Handed to the playlist, which sends its own change message.
            playerQueue.sendQueueItemChangedMessage(beamInfo);
        }
    };

    /**
     * Implements allowable commands
     */
    private static final String BEAM_PLAY_COMMAND = "Twonky Beam Play Command";
    /**
     * Actions used for local broadcasts. init registers the receiver for the play, queue and
     * DMR-found actions. The state, queue-state and queue-error actions are the ones this class
     * sends.
     */
    private static final String BEAM_PLAY_ACTION = "Twonky Beam Play Action";

    private static final String BEAM_QUEUE_CLEAR = "Twonky Beam Queue Clear";
    private static final String BEAM_QUEUE_ITEM = "Twonky Beam Queue Item";
    private static final String BEAM_QUEUE_ACTION = "Twonky Beam Queue Action";
    private static final String BEAM_STATE_ACTION = "Twonky Beam State Action";
    /**
     * Package-private, so classes in this package can send the discovery broadcast this receiver
     * handles.
     */
    static final String DMR_FOUND_ACTION = "Twonky Beam DMR Found";

    private static final String BEAM_QUEUE_STATE_ACTION = "Twonky Beam Queue State Action";
    private static final String BEAM_QUEUE_ERROR_ACTION = "Twonky Beam Queue Error Action";
    /**
     * Public key for the parcelable item or renderer info in queue state broadcasts.
     */
    public static final String BEAM_QUEUE_CHANGED_DATA = "queue_changed_data";
    private static final String BEAM_QUEUE_COMPLETED = "queue_completed";
    private static final String DMR_INFO = "renderer info";

    /**
     * Extra keys used by sendRendererActivationEvent. EVENT_RNDR_ACT carries the final activation
     * URL, and EVENT_RNDR_ACT_FAILED carries the error text or an empty string.
     */
    private static final String EVENT_RNDR_ACT = "renderer_activation";
    private static final String EVENT_RNDR_ACT_FAILED = "renderer_activation_failed";

    /**
     * Turns command broadcasts into calls on this manager. Local broadcasts are delivered on the
     * main thread, so these commands run there, while the timers run on the helper thread.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Logger.debug(TAG, "onReceive, intent action=" + intent.getAction());
                // The action string is dereferenced without a null check, so an intent that has no
                // action would throw here.
                if (intent.getAction().equals(BEAM_PLAY_ACTION)) {
                    // The command extra is required. Missing extras, or a missing command, would
                    // throw on the calls that follow.
                    String command = (String) intent.getExtras().get(BEAM_PLAY_COMMAND);
                    Logger.debug(TAG, "onReceive, intent action=" + intent.getAction() + ", command=" + command);
                    if (command.equalsIgnoreCase("play")) {
                        BeamInfo beamInfo = null;
                        int pos = -1;
                        // Both extras are optional. pos stays -1 when "item position" is absent.
                        if (intent.getExtras().containsKey("beam info")) {
                            beamInfo = intent.getExtras().getParcelable("beam info");
                        }
                        if (intent.getExtras().containsKey("item position")) {
                            pos = intent.getExtras().getInt("item position");
                        }
                        if (beamInfo != null) {
                            beamInfo.setAutoPlay(true);
                            // A negative position keeps the item's own seek position.
                            if (pos >= 0) {
                                beamInfo.setSeekPos(pos);
                            }

                            // Items that are not random access always start from 0, overriding any
                            // requested position.
                            if (!beamInfo.isRandomAccess()) {
                                beamInfo.setSeekPos(0);
                            }

                            Logger.debug(TAG, "onReceive() adding to queue");
                            addToQueue(beamInfo);
                        } else if (isPaused()) {
                            resume();
                        } else if (playerQueue.getObjectType().
                                equals(Enums.ObjectType.IMAGE)) {
                            // reset slide show delay to user value, and retrigger event
                            setSlideShowDelay(AppPreferences.getPhotoInterval() * 1000);

                            // On a connected queue only the player screen is opened. Otherwise the
                            // current playlist item is queued again at pos.
                            if (isQueueReady()) {
                                openPlayerActivity();
                            } else {
                                playFromPosition(pos);
                            }
                        } else { // queue ready
                            if (isQueueReady()) {
                                openPlayerActivity(); // if it's video or audio -> open player
                            } else {
                                playFromPosition(pos);
                            }
                        }
                    } else if (command.equalsIgnoreCase("stop")) {
                        // EXIT is the sticky reason, so the saved position becomes 0 and the
                        // notification is removed.
                        stopWithReason(STOP_REASON_EXIT);
                    } else if (command.equalsIgnoreCase("pause")) {
                        // For images, pausing means disabling the advance timer, not pausing the
                        // queue.
                        if (playerQueue.getObjectType().
                                equals(Enums.ObjectType.IMAGE)) {
                            setSlideShowDelay(Integer.MAX_VALUE);
                        } else {
                            pause();
                        }
                    } else if (command.equalsIgnoreCase("next")) {
                        // SKIP is recorded first, so the stopped item's saved position is reset to
                        // 0 in onStarted rather than being queued as the next item.
                        stopWithReason(STOP_REASON_SKIP);
                        skipNext();
                    } else if (command.equalsIgnoreCase("prev")) {
                        stopWithReason(STOP_REASON_SKIP);
                        skipPrevious();
                    } else if (command.equalsIgnoreCase("open player")) {
                        TwonkyBeamBaseActivity activity = TwonkyBeamApplication.getCurrentActivity();
                        if (activity == null || !activity.isNavigationLocked()) {
                            openPlayerActivity();
                        }
                    } else if (command.equalsIgnoreCase("open home")) {
                        openHomeScreen();
                    }
                    // Format "status <delay ms> <subscriber id>". For example "status 1000 ui"
                    // subscribes at 1000 ms, and "status 0 ui" unsubscribes. The prefix test is
                    // case sensitive, unlike the other commands.
                    if (command.startsWith("status")) {
                        String[] params = command.split(" ");
                        // Fewer than three space-separated parts, or a non-numeric delay, throws
                        // here.
                        Integer delay = Integer.valueOf(params[1]);
                        String id = params[2];

                        // A positive delay adds or replaces the subscriber's interval. Zero or
                        // negative removes it.
                        if (delay.intValue() > 0) {
                            statusMap.put(id, delay);
                        } else {
                            statusMap.remove(id);
                        }
                        Iterator<Integer> i = statusMap.values().iterator();
                        // Recomputed from scratch, so an empty map leaves statusDelay at 0 and
                        // sendStatusEvent stops rescheduling itself.
                        statusDelay = 0;
                        // Example: {ui:1000, widget:500} gives statusDelay 500. Removing widget
                        // then gives 1000, and an empty map keeps the MAX_VALUE sentinel, so
                        // statusDelay stays 0.
                        Integer min = Integer.MAX_VALUE;
                        while (i.hasNext()) {
                            Integer val = i.next();
                            if (val.intValue() < min.intValue()) {
                                min = val;
                            }
                        }
                        if (min.intValue() < Integer.MAX_VALUE) {
                            statusDelay = min.intValue();
                            // A new chain is started only when none is pending, because
                            // sendStatusEvent already reschedules itself at the new statusDelay.
                            if (!handler.hasMessages(HDLR_CMD_STATUS_UPDATE)) {
                                Message msg = handler.obtainMessage(HDLR_CMD_STATUS_UPDATE);
                                msg.setTarget(handler);
                                boolean ret = handler.sendMessageDelayed(msg, statusDelay);
                                if (!ret) {
                                    Logger.error(TAG, "onReceive() sending HDLR_CMD_STATUS_UPDATE message failed");
                                }
                            } else {
                                Logger.debug(TAG, "onReceive() not sending HDLR_CMD_STATUS_UPDATE message, " +
                                        "as there is already one");
                            }
                        }
                    }

                    // These are independent if-blocks, not part of the chain above, so they are
                    // checked for every play-action command.
                    if (command.equalsIgnoreCase("mute on")) {
                        setMute(true);
                    } else if (command.equalsIgnoreCase("mute off")) {
                        setMute(false);
                    }

                    // Volume moves in steps of 2. On a connected queue the step up may be enlarged
                    // by adjustVolume to reach the next device step.
                    if (command.equalsIgnoreCase("volume up")) {
                        int currentVolume = getVolume();
                        int volume = currentVolume + 2;
                        if (isQueueReady()) {
                            volume = adjustVolume(currentVolume, volume);
                        }
                        setVolume(volume);
                    } else if (command.equalsIgnoreCase("volume down")) {
                        // No lower bound is applied here, so 1 becomes -1 before setVolume.
                        int volume = getVolume() - 2;
                        setVolume(volume);
                    }
                } else if (intent.getAction().equals(BEAM_QUEUE_ACTION)) {
                    // Clear and item extras are independent, so one intent can reset the queue and
                    // then add an item.
                    if (intent.getExtras().containsKey(BEAM_QUEUE_CLEAR)) {
                        Logger.debug(TAG, "onReceive, intent action=" + intent.getAction() + ", extra=" + BEAM_QUEUE_CLEAR);
                        reset();
                    }
                    // The extra is cast to an ArrayList of BeamInfo without a type check.
                    if (intent.getExtras().containsKey(BEAM_QUEUE_ITEM)) {
                        Logger.debug(TAG, "onReceive, intent action=" + intent.getAction() + ", extra=" + BEAM_QUEUE_ITEM);
                        ArrayList<BeamInfo> beamInfos =
                                (ArrayList<BeamInfo>) intent.getExtras().get(BEAM_QUEUE_ITEM);
                        if (beamInfos != null) {
                            // Only the first entry is queued. An empty list makes get(0) throw
                            // IndexOutOfBoundsException.
                            BeamInfo beamInfo = beamInfos.get(0);
                            addToQueue(beamInfo);
                        }
                    }
                } else if (intent.getAction().equals(DMR_FOUND_ACTION)) {
                    // automatically connect the local renderer while the null renderer is selected
                    if (TextUtils.equals(getRendererInfo().
                                    getModelName(),
                            RendererInfo.createNullRenderer().getDeviceName())) {
                        // Each local device in the list is passed to setRenderer in list order, so
                        // with several local devices the last one ends up current.
                        if (intent.getExtras().containsKey(DMR_INFO)) {
                            ArrayList<RendererInfo> rendererList =
                                    intent.getExtras().getParcelableArrayList(DMR_INFO);
                            // Every local device in the list is passed to setRenderer. A repeat
                            // with the same bookmark only re-checks activation.
                            for (RendererInfo info : rendererList) {
                                if (info.isLocalDevice()) {
                                    Logger.info(TAG, "onReceive() automatically connect LDMR");
                                    setRenderer(info);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Maps the 0 to 100 volume scale onto the music stream's coarser steps. Example: max 15,
        // current 40, new 42 gives 0.42 × 15 = 6.3, truncated to 6. If the device is at 6, it
        // returns ceil(100 × 7 / 15) = 47, so one press reaches the next device step.
        private int adjustVolume(int currentVolume, int newVolume) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            final int maxVolumeTwonkyBeam = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // As a fraction from 0 to 1, this is multiplied by the stream maximum below to get the
            // device step that new volume maps to.
            float vol = (float) newVolume / 100;

            // need to adjust Twonky Beam volume since the distance between 2 adjacent
            // device volumes is larger than between 2 adjacent Twonky Beam volumes
            if (maxVolumeTwonkyBeam < 100) {
                // The correction applies only when the stream has fewer than 100 steps. Otherwise
                // the requested value is returned.
                final int volumeDevice = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // if we are trying to increase the volume
                if (newVolume > currentVolume) {
                    // if the volume in Twonky Beam scale on the device is still same
                    // as the current volume
                    if ((int) (vol * maxVolumeTwonkyBeam) == volumeDevice) {
                        // increase the device volume by one notch
                        // and calculate the corresponding adjusted Twonky Beam volume
                        double adjustedVolume = 100.0 * (volumeDevice + 1.0);
                        adjustedVolume = adjustedVolume / maxVolumeTwonkyBeam;

                        // Rounding up keeps the result at or above the next device step.
                        return (int) Math.ceil(adjustedVolume);
                    }
                }
            }
            return newVolume;
        }

        /**
         * Opens the player screen.
         */
        private void openPlayerActivity() {
            // Close system dialogs before opening the player
            Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Open system dialogs are closed before the player screen starts.
            context.sendBroadcast(closeDialogs);

            Intent beamIntent = new Intent(context.getApplicationContext(), BeamLauncher.class);
            // NEW_TASK is needed because the context here may not be an Activity.
            beamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            beamIntent.setAction(Intent.ACTION_VIEW);
            beamIntent.setData(Uri.parse("beam.example://player"));
            context.startActivity(beamIntent);
        }

        private void openHomeScreen() {
            // Close system dialogs before opening the home screen
            Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeDialogs);

            // A foreground activity handles navigation itself. Otherwise the home screen starts in
            // a new task.
            TwonkyBeamBaseActivity activity = TwonkyBeamApplication.getCurrentActivity();
            if (activity != null) {
                activity.openHome();
            } else {
                Intent homeIntent = new Intent(context.getApplicationContext(), HomeScreenActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(homeIntent);
            }
        }

    };

    /**
     * The playlist exists from construction, so listeners and commands can use it before init
     * sets its context.
     */
    private PlayQueue playerQueue = new PlayQueue();
    /**
     * The last state broadcast sent. sendStatusEvent compares against it to avoid sending the same
     * state twice.
     */
    private Intent lastStateIntent = new Intent(BEAM_STATE_ACTION);

    /**
     * Only a playing queue pushes back the inactivity timeout. A paused or stopped one lets it run
     * out.
     */
    private void restartActivityTimerIfPlaying() {
        if (isPlaying()) {
            resetActivityTimer();
        }
    }

    /**
     * Acquires a wifi wake lock, if it hasn't been acquired yet
     */
    private void acquireWifiWakeLock() {
        // Idempotent through wifiLockHeld, so addToQueue and play can both call it without
        // stacking acquisitions.
        Logger.verbose(TAG, "acquireWifiWakeLock()");
        synchronized (lock) {
            if (!wifiLockHeld) {
                // Before init, or after release, twonkyManager is null. Nothing is acquired and
                // the flag stays false.
                if (twonkyManager != null) {
                    twonkyManager.acquireWifiWakeLocksForBeaming();
                    wifiLockHeld = true;
                }
            }
        }
    }

    /**
     * Releases a wifi wake lock, if it is being held
     */
    private void releaseWifiWakeLock() {
        // Releases only what this class recorded as held. A null twonkyManager leaves the flag
        // set.
        Logger.verbose(TAG, "releaseWifiWakeLock()");
        synchronized (lock) {
            if (wifiLockHeld) {
                if (twonkyManager != null) {
                    twonkyManager.releaseWifiWakeLocksForBeaming();
                    wifiLockHeld = false;
                }
            }
        }
    }

    /**
     * Pauses the current session
     */
    public void pauseSession() {
        // This only blocks new items in addToQueue. It does not pause what the queue is already
        // playing.
        Logger.debug(TAG, "pauseSession");
        sessionPaused = true;
    }

    /**
     * Resumes a paused session
     */
    public void resumeSession() {
        Logger.debug(TAG, "resumeSession");
        sessionPaused = false;
    }

    /**
     * True when there is no current queue. Otherwise it reflects isConnected, which also gates
     * audio focus and volume adjustment.
     */
    public boolean isQueueReady() {
        boolean isReady = true;
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            isReady = queue.isConnected();
        }
        return isReady;
    }

    /**
     * Builds the local player module: it decides the supported formats from the SDK level and
     * device model, assembles the protocol list and startup names, then creates the module with
     * the PCS player when possible and registers this manager as listener. It does nothing when
     * the context is null or a module already exists.
     */
    public void initLocalPlayerModule() {
        // Register default DMR for local processing of media items
        if (context == null) {
            /** Does not support initializing without a Context instance */
            Logger.error(TAG, "initLocalPlayerModule() rendering session not initialized");
        } else if (getLocalPlayerModule() != null) {
            Logger.error(TAG, "initLocalPlayerModule() failed, mLocalPlayerModule != null");
        } else {

            // Define characteristics for the DMR
            Boolean aiff = true;
            Boolean aac = true;
            Boolean mp3 = true;
            Boolean threegpp = true;
            Boolean matroska = false;
            Boolean adts = false;
            Boolean wma = false;
            // Matroska is advertised from SDK 14 on, or on any device whose model contains
            // localModelName.
            if (Build.VERSION.SDK_INT >= 14 || Build.MODEL.contains(localModelName)) {
                matroska = true;
            }
            // ADTS audio is advertised from SDK 12 on.
            if (Build.VERSION.SDK_INT >= 12) {
                adts = true;
            }
            // On a matching model, AIFF/L16, AAC, MP3 family and 3GPP audio are removed and WMA is
            // added instead.
            if (Build.MODEL.contains(localModelName)) {
                aiff = false;
                aac = false;
                mp3 = false;
                threegpp = false;
                wma = true;
            }

            // Each entry is a UPnP protocolInfo string in the form "http-get:*:<mime>:<extra>".
            // The literal strings end in a comma, like the entries the builder's enum helpers add.
            MimeTypeBuilder protocolStringForSupportedMimeTypes = new MimeTypeBuilder()//audios
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_WAV)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_X_FLAC)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_X_WAV)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.APPLICATION_OGG)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.APPLICATION_X_OGG)
                            //videos
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_AVI)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_DVD)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_MPEG)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_MPEG2)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_MPEG4)
                    .addAudioVideoString("http-get:*:video/x-m4v:*,")
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_MP4)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_3GPP)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_X_MS_ASF)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_X_MOTION_JPEG)
                    .addAudioVideo(Enums.SupportedAudioVideoProtocols.VIDEO_DLNA_MPEG_TTS)
                    .addAudioVideoString("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/mpeg:*,")
                    .addAudioVideoString("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=DTCP_AVC_TS_JP_AAC_T,")
                    .addAudioVideoString("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=DTCP_AVC_TS_MP_HD_AAC_LTP_T,")
                    .addAudioVideoString("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/vnd.dlna.mpeg-tts:SONY.COM_PN=DTCP_AVC_TS_SD_30_JP_AAC_T,")
                    .addAudioVideoString("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/vnd.dlna.mpeg-tts:SONY.COM_PN=DTCP_AVC_TS_BP_720p_30_AAC_T,")
                    .addAudioVideoString("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/vnd.dlna.mpeg-tts:SONY.COM_PN=DTCP_AVC_MP4_BP_VGA_30_AAC,")
                    .addAudioVideoString("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/mp4:*,")
                    .addAudioVideoString("http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520,")
                            //images
                    .addImageString("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM,")
                    .addImage(Enums.SupportedImageProtocols.IMAGE_BMP)
                    .addImage(Enums.SupportedImageProtocols.IMAGE_JPEG)
                    .addImage(Enums.SupportedImageProtocols.IMAGE_PNG)
                    .addImage(Enums.SupportedImageProtocols.IMAGE_GIF);
            // The conditional groups below extend the same builder chain by the flags computed
            // above.
            if (aiff) {
                protocolStringForSupportedMimeTypes
                        .addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_L16)
                        .addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_X_AIFF);
            }
            if (aac) {
                protocolStringForSupportedMimeTypes
                        .addAudioVideoString("http-get:*:audio/x-aac:*,")
                        .addAudioVideoString("http-get:*:audio/aac:*,");
            }
            if (mp3) {
                protocolStringForSupportedMimeTypes
                        .addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_MP3)
                        .addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_MP4)
                        .addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_MPEG)
                        .addAudioVideoString("http-get:*:audio/x-m4a:*,")
                        .addAudioVideo(Enums.SupportedAudioVideoProtocols.AUDIO_X_MPEGURL)
                        .addAudioVideoString("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,");
            }
            if (threegpp) {
                protocolStringForSupportedMimeTypes
                        .addAudioVideoString("http-get:*:audio/3gpp:*,");
            }
            if (matroska) {
                protocolStringForSupportedMimeTypes
                        .addAudioVideoString("http-get:*:video/x-matroska:*,");
            }
            if (adts) {
                protocolStringForSupportedMimeTypes
                        .addAudioVideoString("http-get:*:audio/vnd.dlna.adts:*,");
            }
            if (wma) {
                protocolStringForSupportedMimeTypes
                        .addAudioVideoString("http-get:*:audio/x-ms-wma:*,");
            }

            // Startup data holds the names of the audio/video, photo and proxy renderers from
            // string resources, plus the protocol list.
            LocalPlayer.StartupData startupData = new LocalPlayer.StartupData(
                    context.getString(R.string.local_audio_video_renderer_name),
                    context.getString(R.string.local_photo_renderer_name),
                    protocolStringForSupportedMimeTypes,
                    context.getString(R.string.local_proxy_renderer_name),
                    null, false);

            LocalPlayerModule localPlayerModule;

            try {
                pcsPlayer = null;
                try {
                    // Failure to create the PCS player is not fatal. The module is then built with
                    // the default player only.
                    pcsPlayer = new LocalPCSPlayer(context, null);
                } catch (Exception e) {
                    pcsPlayer = null;
                    Logger.error(TAG, "Unable to start pcsplayer: " + e);
                }

                releaseLocalPlayerModule();

                // With the PCS player, the module receives both players. Otherwise it receives
                // only LocalDefaultPlayer.
                if (pcsPlayer != null) {
                    localPlayerModule = new LocalPlayerModule(context, null, startupData,
                            new LocalDefaultPlayer(context), pcsPlayer);
                } else {
                    localPlayerModule = new LocalPlayerModule(context, null, startupData,
                            new LocalDefaultPlayer(context));
                }
                this.localPlayerModule = localPlayerModule;
                if (this.localPlayerModule != null) {
                    // This manager becomes both renderer listener and navigation listener for the
                    // new module.
                    localPlayerModule.setRendererListener(self);
                    Logger.debug(TAG, "initLocalPlayerModule() set broadcast listener for local player");
                    localPlayerModule.resolveNavigation(self);
                }
            } catch (ServiceException e) {
                Logger.error(TAG, "Error instantiating LocalPlayerModule with error = " + e);
            }
        }
    }

    /**
     * All three readiness callbacks only log the bookmark.
     */
    @Override
    public void onPrimaryRendererReady(Enums.Bookmark bookmark) {
        Logger.verbose(TAG, "onAudioRendererReady, bookmark=" + bookmark.toString());
    }

    @Override
    public void onSecondaryRendererReady(Enums.Bookmark bookmark) {
        Logger.verbose(TAG, "onVideoRendererReady, bookmark=" + bookmark.toString());
    }

    @Override
    public void onPhotoRendererReady(Enums.Bookmark bookmark) {
        Logger.verbose(TAG, "onPhotoRendererReady, bookmark=" + bookmark.toString());
    }

    /**
     * Creates the proxy player service for the stored context. Even when one already exists, only
     * an error is logged and a new instance replaces it.
     */
    public void initProxyPlayerService() {
        // Create the proxy player service
        if (proxyPlayerService != null) {
            Logger.error(TAG, "initProxyPlayerService() failed, mProxyPlayerService != null");
        }
        // On ServiceException the field keeps its previous value, which is null on the first call.
        try {
            proxyPlayerService = new ProxyPlayerService(context);
        } catch (ServiceException e) {
            Logger.error(TAG, "Error instantiating ProxyPlayerService with error = " + e);
        }
    }

    /**
     * Always returns true, so every item the local player finds is accepted.
     */
    @Override
    public boolean onItemFound(ListItem itemToPlay) {
        Logger.debug(TAG, "onItemPlay");
        return true;
    }

    @Override
    public void onItemChanged(ListItem nextItem) {
        Logger.debug(TAG, "onNextItem");
    }

    /**
     * A non-null surface attaches the local player's output and the owning activity. null detaches
     * the display from the PCS player and the module.
     */
    final public void setVideoSurface(SurfaceView videoSurface) {
        Logger.verbose(TAG, "setVideoSurface() " + videoSurface);

        if (getLocalPlayerModule() != null) {
            if (videoSurface != null) {
                // The surface's context is cast to Activity, so a surface created with any other
                // context throws ClassCastException here.
                PVPCSPlayer.setPlayerActivity((Activity) videoSurface.getContext());
                try {
                    getLocalPlayerModule().setSurface(videoSurface.getHolder(), videoSurface);
                } catch (IllegalArgumentException e) {
                    Logger.error(TAG, "setVideoSurface() IllegalArgumentException");
                }
            } else {
                // On detach, the PCS player's static activity reference is cleared first, so it no
                // longer refers to the player screen.
                PVPCSPlayer.setPlayerActivity(null);
                if (pcsPlayer != null) {
                    pcsPlayer.setDisplay(null);
                }
                if (getLocalPlayerModule() != null) {
                    getLocalPlayerModule().setSurface(null, null);
                }
            }
        }
    }

    /**
     * The returned Point carries the local module's current position in x and its duration in y.
     * Without a connected queue or a module, it is (0, 0).
     */
    public Point getVideoSize() {
        Point point;
        if (isQueueReady() && getLocalPlayerModule() != null) {
            point = new Point(getLocalPlayerModule().getCurrentPosition(),
                    getLocalPlayerModule().getDuration());
        } else {
            point = new Point();
        }
        return point;
    }

    /**
     * Starts play from the given playback position
     *
     * @param playPosition the position to start playing from
     */
    private void playFromPosition(int playPosition) {
        // Fetches the playlist's current item on a background thread, then on completion queues it
        // with autoplay and, if the position is 0 or above, with that seek position.
        final int position = playPosition;
        Logger.info(TAG, "playFromPosition(" + position + ")");
        new AsyncTask<Void, Void, BeamInfo>(){

            @Override
            protected BeamInfo doInBackground(Void... params) {
                // Only the playlist lookup runs off the calling thread. addToQueue runs in
                // onPostExecute.
                return fetchItem(params);
            }

            @Override
            protected void onPostExecute(BeamInfo beamInfo) {
                enqueueItem(beamInfo);
            }

            protected BeamInfo fetchItem(Void... params) {
                BeamInfo beamInfo = getPlayerQueue().getCurrentItem();
                return beamInfo;
            }

            protected void enqueueItem(BeamInfo beamInfo) {

                if (beamInfo != null) {
                    beamInfo.setAutoPlay(true);
                    // -1, the receiver's default, keeps the item's own seek position.
                    if (position >= 0) {
                        beamInfo.setSeekPos(position);
                    }
                    Logger.debug(TAG, "playFromPosition() adding to queue");
                    addToQueue(beamInfo);
                }

            }

        }.execute();
    }

    public PlayQueue getPlayerQueue() {
        return playerQueue;
    }

    public void setPlaybackPosition(int position) {

        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            queue.setIndex(position);
        }
    }

    public BeamInfo getNowPlaying() {
        BeamInfo nowPlaying = null;
        final ITWBBRendererQueue queue = RendererQueueManager.getInstance().getCurrentQueue();
        if (queue != null) {
            nowPlaying = queue.getCurrentItem();
        }
        return nowPlaying;
    }

    /**
     * Same pattern as playFromPosition, with the playlist's next item. At the end of the list the
     * item is null and nothing is queued. The helper thread's slide-show timer and the next
     * command call this.
     */
    public void skipNext() {
        Logger.info(TAG, "skipNext()");
        new AsyncTask<Void, Void, BeamInfo>(){

            @Override
            protected BeamInfo doInBackground(Void... params) {
                return fetchItem(params);
            }

            @Override
            protected void onPostExecute(BeamInfo beamInfo) {
                enqueueItem(beamInfo);
            }

            protected BeamInfo fetchItem(Void... params) {
               // The next item is fetched in doInBackground.
               return getPlayerQueue().getNextItem();
            }

            protected void enqueueItem(BeamInfo beamInfo) {
                if (beamInfo != null) {
                    beamInfo.setAutoPlay(true);
                    Logger.debug(TAG, "skipNext() adding to queue");
                    addToQueue(beamInfo);
                }
            }

        }.execute();
    }

    public void skipPrevious() {
        Logger.info(TAG, "skipPrevious()");
        // Same as skipNext but with the previous playlist item. At the start of the list, a null
        // item does nothing.
        new AsyncTask<Void, Void, BeamInfo>(){

            @Override
            protected BeamInfo doInBackground(Void... params) {
                return fetchItem(params);
            }

            @Override
            protected void onPostExecute(BeamInfo beamInfo) {
                enqueueItem(beamInfo);
            }

            protected BeamInfo fetchItem(Void... params) {
                return getPlayerQueue().getPrevItem();
            }

            protected void enqueueItem(BeamInfo beamInfo) {
                if (beamInfo != null) {
                    beamInfo.setAutoPlay(true);
                    Logger.debug(TAG, "skipPrevious() adding to queue");
                    addToQueue(beamInfo);
                }
            }

        }.execute();
    }

    /**
     * Updates last played position of item type content and resets position if item is
     * finished
     *
     * @param beamInfo The item to update
     * @param position The position to set
     */

    protected void updatePlayPositionForCurrentItem(BeamInfo beamInfo, int position) {
        // Stores a resume position on audio and video items only. Within the last 1/32 of the
        // duration the item rewinds to 0. Example: duration 3200 gives a threshold of 3200 − 100 =
        // 3100, so 3150 saves 0 and 1000 saves 1000.
        if (beamInfo != null) {
            Logger.verbose(TAG, "updatePlayPositionForCurrentItem, title: " + beamInfo.getTitle() + " position " + position);
            Enums.ObjectType type = beamInfo.getObjectClass().getObjectType();
            if (type.equals(Enums.ObjectType.VIDEO)
                    || type.equals(Enums.ObjectType.AUDIO)) {
                long duration = beamInfo.getDuration();

                // A negative position, or a duration of 0 or less with the position not above it,
                // leaves the seek position unchanged.
                if (duration > 0 && position >= 0 && duration >= position) {
                    if (position >= duration - (duration >> 5)) {
                        beamInfo.setSeekPos(0);
                    } else {
                        beamInfo.setSeekPos(position);
                    }
                } else if (position > duration) {
                    // A position past the recorded duration counts as finished and rewinds to 0.
                    beamInfo.setSeekPos(0);
                }
            }
        }
    }

    /**
     * Marks a downloaded video's download record as watched or partially watched, using the same
     * 1/32 threshold as updatePlayPositionForCurrentItem. The record is looked up by the item's
     * resource URI treated as a file path.
     */
    private void updatePlayPositionForDownloadedItem(BeamInfo beamInfo, int position, int duration) {
        if (beamInfo != null) {
            Logger.verbose(TAG, "updatePlayPositionForDownloadedItem, title: " + beamInfo.getTitle() + " position " + position);
            Enums.ObjectType type = beamInfo.getObjectClass().getObjectType();
            // Only downloaded videos are tracked. Audio and images are ignored here.
            if (type.equals(Enums.ObjectType.VIDEO) && beamInfo.isDownloadItem()) {
                String uri = beamInfo.getResourceUri();
                if (uri != null) {
                    File file = new File(uri);
                    // Without a matching download record nothing is updated.
                    DownloadItem downloadItem = DownloadManagerHelper.getInstance().getItemByTargetFile(file);
                    if (downloadItem != null) {
                        Logger.info(TAG, "updateWatchedStatus, set status, title: " + beamInfo.getTitle());
                        // status 2: watched completely, status 1: partially watched
                        if (duration > 0 && position >= 0 && duration >= position) {
                            // Example: duration 6400 gives a threshold of 6200, so 6300 marks
                            // status 2 with progress 0, and 3000 marks status 1 with progress
                            // 3000.
                            if (position >= duration - (duration >> 5)) {
                                downloadItem.setStatus(2);
                                downloadItem.setProgress(0L);
                            } else {
                                downloadItem.setStatus(1);
                                downloadItem.setProgress((long) position);
                            }
                        } else if (position > duration) {
                            // A position past the duration is treated as fully watched.
                            downloadItem.setStatus(2);
                            downloadItem.setProgress(0L);
                        } else {
                            // Reached for a negative position or a duration of 0 or less. Only the
                            // progress is stored and the status is left unchanged.
                            downloadItem.setProgress((long) position);
                        }
                    }
                }
            }
        }
    }
}
