/*
 * Turns incoming custom URI intents into app navigation. handleIntent parses each intent into a
 * CustomUriAction. Simple types run at once; the rest are parked in a one-slot pending queue while
 * a Handler polls every second until TwonkyManager and WizardManager are ready. selectAction then
 * dispatches by action type, using extractPendingIntentParams to check whether content parameters
 * are resolved or to start an asynchronous parser lookup whose listener re-queues the action and
 * sends another select message. Seekable BEAM actions also go through VideoUrlFetcher, whose
 * callbacks either mark the action READY and dispatch it again or fall back to opening the
 * browser. All screen launches go through currentActivity, which must be set before intents
 * arrive.
 */
package com.pv.twonkybeam.customURI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pv.download.DownloadItem;
import com.pv.twonkybeam.AlertActivity;
import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.BeamInfoFactory;
import com.pv.twonkybeam.BeamLauncher;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.BeamTagActivity;
import com.pv.twonkybeam.BrowserActivity;
import com.pv.twonkybeam.BrowserHomeActivity;
import com.pv.twonkybeam.CustomUriActionListener;
import com.pv.twonkybeam.HomeScreenActivity;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.LocalRenderers;
import com.pv.twonkybeam.common.VideoUrlFetcher;
import com.pv.twonkybeam.download.DownloadItemViewUpdater;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkybeam.wizard.WizardManager;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.list.ListItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One shared instance comes from createInstance; it also implements FetchCallback, so it receives
 * the results of its own resolveMetadata requests. Most methods use currentActivity without a null
 * check, so setCurrentActivity must be called before handleIntent or any queued message runs.
 */
public class CustomUriHandler implements VideoUrlFetcher.FetchCallback {

    private static final String TAG = CustomUriHandler.class.getSimpleName();

    /**
     * Message code that takes the pending action out of the slot and passes it to selectAction.
     */
    private static final int HDLR_CMD_SELECT_ACTION = 301;

    /**
     * Message code that checks isTwonkyReady and then either schedules a select message or
     * schedules itself again, each one second later.
     */
    private static final int HDLR_CMD_WAIT_TWONKY = 302;

    /** Singleton instance. */
    private static CustomUriHandler instance;

    /** Current foreground activity. */
    public Activity currentActivity;

    /** Internal application context. */
    private final Context context;

    /** Blocking pending queue for holding custom URI actions. */
    private final BlockingQueue<CustomUriAction> pendingActions =
            new ArrayBlockingQueue<CustomUriAction>(1);

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this object; every queued dispatch runs on that thread.
     */
    private final CustomUriMessageHandler messageHandler = new CustomUriMessageHandler(this);

    /**
     * Replaced by each resolveMetadata call and holds the most recent fetcher.
     */
    private VideoUrlFetcher metadataResolver;

    /**
     * Read from resources in the constructor and handed to each VideoUrlFetcher; it stays null
     * when the constructor gets a null context.
     */
    private String serviceUrlPrefix;

    /**
     * Result of extractPendingIntentParams. selectAction acts only on READY and ERROR; PROCESSING
     * and NOT_READY make it do nothing for that pass.
     */
    private enum PendingState {
        IDLE,

        /**
         * Returned when the action is PENDING but TwonkyManager is not ready, or when the parser
         * answered without going asynchronous.
         */
        NOT_READY,

        /**
         * An asynchronous parser lookup was started; its listener will put the action back in the
         * slot and send a select message.
         */
        PROCESSING,

        /**
         * Nothing is left to resolve: the action is null, or its status is neither PENDING nor
         * ERROR.
         */
        READY,

        /**
         * The action's status is ERROR, or a PENDING action has no intent to resolve from.
         */
        ERROR
    }

    /**
     * Holds the outer object only through a WeakReference, so queued or delayed messages do not
     * keep it reachable; once it has been collected, messages are ignored.
     */
    private static class CustomUriMessageHandler extends Handler {
        private WeakReference<CustomUriHandler> handlerRef;

        CustomUriMessageHandler(CustomUriHandler ref) {
            handlerRef = new WeakReference<CustomUriHandler>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.verbose(TAG, "handleMessage");
            final CustomUriHandler theObj = handlerRef.get();
            if (theObj != null) {
                switch (msg.what) {
                    case HDLR_CMD_SELECT_ACTION: {
                        Logger.verbose(TAG, "HDLR_CMD_SELECT_ACTION");
                        // poll returns null when the slot is empty, and selectAction ignores a
                        // null action.
                        CustomUriAction action = theObj.takePendingAction();
                        theObj.selectAction(action);
                        break;
                    }
                    case HDLR_CMD_WAIT_TWONKY: {
                        Logger.verbose(TAG, "HDLR_CMD_WAIT_TWONKY");

                        // The wait loop only ends when readiness is seen; there is no limit on how
                        // many times it posts itself again.
                        if (theObj.isTwonkyReady()) {
                            Logger.verbose(TAG, "Twonky is ready, proceed.");
                            // Even after readiness is seen, dispatch waits one more second, so a
                            // select always follows the successful check by at least a second.
                            theObj.messageHandler.postDelayed(new Runnable() {
                                public void run() {
                                    theObj.messageHandler.sendEmptyMessage(HDLR_CMD_SELECT_ACTION);
                                }
                            }, 1000L);
                        } else {
                            Logger.verbose(TAG, "Twonky not ready, wait.");
                            // Each failed check costs one second. For example, if readiness
                            // arrives 2.5 s after the first wait message, checks run at 0, 1, 2
                            // and 3 s, and the select is sent at about 4 s.
                            theObj.messageHandler.postDelayed(new Runnable() {
                                public void run() {
                                    theObj.messageHandler.sendEmptyMessage(HDLR_CMD_WAIT_TWONKY);
                                }
                            }, 1000L);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates an instance of {@link CustomUriHandler} with the specified application context.
     * 
     * @param context the application context.
     * @return an instance of {@link CustomUriHandler}
     */
    public synchronized static CustomUriHandler createInstance(Context context) {
        Logger.verbose(TAG, "createInstance");
        // The method is synchronized, so concurrent first calls still build only one instance;
        // later calls return that instance unchanged, even when given a different context.
        if (instance == null) {
            instance = new CustomUriHandler(context);
        }
        return instance;
    }

    /**
     * Returns an existing instance of {@link CustomUriHandler} if it exists.
     * 
     * @return an existing instance of {@link CustomUriHandler}.
     */
    public static CustomUriHandler getInstance() {
        Logger.verbose(TAG, "getInstance");
        // Logs and returns null when createInstance has not run yet; callers must handle the null.
        if (instance == null) {
            Logger.error(TAG, "CustomUriHandler instance is null");
        }
        return instance;
    }

    /**
     * Constructs an instance of {@link CustomUriHandler}.
     * 
     * @param context the application context.
     */
    public CustomUriHandler(Context context) {
        // The constructor is public, so an instance made directly is separate from the one that
        // getInstance returns.
        this.context = context;

        // A null context leaves serviceUrlPrefix null, and it is then passed as null to every
        // VideoUrlFetcher.
        if (context != null) {
            this.serviceUrlPrefix =
                    this.context.getResources().getString(R.string.node_service_url_prefix);
        }
    }

    /**
     * Sets the current foreground activity.
     * 
     * @param activity the current {@link Activity} to set as foreground.
     */
    public void setCurrentActivity(Activity activity) {
        Logger.verbose(TAG, "setCurrentActivity");
        // Dispatches, alerts and the callback-parameter store all go through this activity;
        // PLAYER, HOME and startPlayerFlow cast it to TwonkyBeamBaseActivity.
        currentActivity = activity;
    }

    /**
     * Adds a {@link CustomUriAction} to the queue of pending actions.
     * 
     * @param action the {@link CustomUriAction} to add to the queue of pending actions.
     */
    private void addPendingAction(CustomUriAction action) {
        Logger.verbose(TAG, "addPendingAction");

        // A null action is only logged; nothing is queued.
        if (action == null) {
            Logger.debug(TAG, "setPendingAction() no pending action");
        } else {
            Logger.debug(TAG, "setPendingAction() pending action " + action.type);

            // The queue holds a single action, and offer returns false instead of blocking when it
            // is full. So while one action is pending, another added here is logged and dropped.
            // For example, with two content intents before readiness, only the first stays queued.
            if (!getPendingQueue().offer(action)) {
                Logger.warn(TAG, "Queue full, returning..");
            }
            Logger.verbose(TAG, "size: " +  getPendingQueue().size());
        }
    }

    /**
     * Removes the {@link CustomUriAction} from the queue of pending actions. If no
     * {@link CustomUriAction} was added to pending action, before calling this method,
     * it will return <code>null</code>
     * 
     * @return the {@link CustomUriAction} that was pending.
     */
    public CustomUriAction takePendingAction() {
        // Non-blocking: returns null at once when the slot is empty instead of waiting.
        return getPendingQueue().poll();
    }

    /**
     * Returns the internal blocking queue of pending actions.
     * 
     * @return the blocking queue of pending actions.
     */
    private BlockingQueue<CustomUriAction> getPendingQueue() {
        Logger.verbose(TAG, "getQueue: " + pendingActions.size());
        return pendingActions;
    }

    /**
     * Processes the specified {@link CustomUriAction}. Based on the action
     * type, it will start the corresponding Twonky Beam flow or activity.
     * 
     * @param action the {@link CustomUriAction} describing the Twonky Beam flow or activity
     *            to start.
     */
    private void selectAction(CustomUriAction action) {
        Logger.verbose(TAG, "selectAction");
        // A null action, such as the result of polling an empty slot, does nothing.
        if (action != null) {
            switch (action.type) {
                case BEAM: {
                    Logger.debug(TAG, "selectAction BEAM");

                    // No extra intent is passed, so the lookup relies on the pendingIntent that
                    // handleIntent stored. On PROCESSING or NOT_READY this case does nothing; the
                    // parser listener brings the action back here later.
                    PendingState pendingState = extractPendingIntentParams(action, null);
                    if (PendingState.READY == pendingState) {

                        // Seekable content first goes through resolveMetadata. On success,
                        // onSuccess sets READY and clears isSeekable, so the next pass through
                        // this case starts the player instead of resolving again.
                        if (action.isSeekable) {
                            resolveMetadata(action);
                        } else {

                            // notifyLauncher also empties the pending slot before the player
                            // starts, so a stale queued action is not dispatched afterwards.
                            notifyLauncher(false);
                            startPlayerFlow(action);
                        }
                    } else if (PendingState.ERROR == pendingState) {
                        Logger.error(TAG, "BEAM error: " + action.toString());
                        notifyLauncher(false);
                        // alertAndExit takes the message first and the title second, both read
                        // from the current activity's resources.
                        alertAndExit(currentActivity.getResources().getString(
                                R.string.str_dlg_cannot_beam_content), currentActivity
                                .getResources().getString(R.string.str_dlg_cannot_beam_title));
                    }
                    break;
                }

                case PLAY_NOW: {
                    Logger.debug(TAG, "selectAction PLAY_NOW");
                    PendingState pendingState = extractPendingIntentParams(action, null);
                    if (PendingState.READY == pendingState) {
                        notifyLauncher(false);
                        startPlayerFlow(action);
                    } else if (PendingState.ERROR == pendingState) {
                        Logger.error(TAG, "PLAY_NOW error: " + action.toString());
                        notifyLauncher(false);
                        alertAndExit(currentActivity.getResources().getString(
                                R.string.str_dlg_cannot_beam_content), currentActivity
                                .getResources().getString(R.string.str_dlg_cannot_beam_title));
                    }
                    break;
                }

                case PREVIEW: {
                    Logger.debug(TAG, "selectAction PREVIEW");

                    PendingState pendingState = extractPendingIntentParams(action, null);

                    // reset the player queue and stop the current playback
                    BeamPlaybackManager playbackManager = BeamPlaybackManager.getInstance();
                    // This reset runs on every PREVIEW pass, whatever the state. An asynchronous
                    // lookup therefore stops and clears playback once when it starts and again
                    // when its listener dispatches the action back here.
                    playbackManager.getPlayerQueue().reset();
                    playbackManager.stopWithReason(3);
                    // clear queue
                    playbackManager.clearQueue();

                    if (PendingState.READY == pendingState) {
                        notifyLauncher(false);
                        // For PREVIEW, startPlayerFlow picks the local renderer and does not look
                        // at the shared play queue.
                        startPlayerFlow(action);
                    } else if (PendingState.ERROR == pendingState) {
                        Logger.error(TAG, "PREVIEW error: " + action.toString());
                        notifyLauncher(false);
                        alertAndExit(currentActivity.getResources().getString(
                                R.string.str_dlg_cannot_preview_content), currentActivity
                                .getResources().getString(R.string.str_dlg_cannot_preview_title));
                    }
                    break;
                }

                case BOOKMARK: {
                    Logger.debug(TAG, "selectAction BOOKMARK");
                    notifyLauncher(false);
                    // BOOKMARK skips the parameter check; startBrowser opens only the first
                    // content URI, or logs and returns when there is none.
                    startBrowser(action);
                    break;
                }

                case MY_MEDIA: {
                    Logger.debug(TAG, "selectAction MY_MEDIA");
                    PendingState pendingState = extractPendingIntentParams(action, null);
                    if (PendingState.READY == pendingState) {
                        notifyLauncher(false);
                        // Once parameters resolve, MY_MEDIA opens the server media flow; its error
                        // alert passes a resource string as the message and no title.
                        startServerMediaFlow();
                    } else if (PendingState.ERROR == pendingState) {
                        Logger.error(TAG, "MY_MEDIA error: " + action.toString());
                        notifyLauncher(false);
                        alertAndExit(
                                currentActivity.getResources().getString(
                                        R.string.str_dlg_content_error_title), null);
                    }
                    break;
                }

                case MY_DOWNLOADS: {
                    notifyLauncher(false);
                    // MY_DOWNLOADS and LOCAL_MEDIA_WIZARD both open the local media flow, with no
                    // parameter check.
                    startLocalMediaFlow();
                    break;
                }

                case LOCAL_MEDIA_WIZARD: {
                    notifyLauncher(false);
                    startLocalMediaFlow();
                    break;
                }

                case SERVER_MEDIA_WIZARD: {
                    notifyLauncher(false);
                    startServerMediaFlow();
                    break;
                }

                case DOWNLOAD: {
                    Logger.debug(TAG, "selectAction DOWNLOAD");
                    PendingState pendingState = extractPendingIntentParams(action, null);
                    if (PendingState.READY == pendingState) {
                        // notifyLauncher runs before downloadContent, so a DOWNLOAD action that
                        // downloadContent queues when no servers are known is not cleared by it.
                        // The local media flow opens in either case.
                        notifyLauncher(false);
                        // trigger the download and open the local media browser
                        downloadContent(action.bookmark, action.title, action.parentBookmark,
                                action.parentTitle);
                        startLocalMediaFlow();
                    } else if (PendingState.ERROR == pendingState) {
                        Logger.error(TAG, "DOWNLOAD error: " + action.toString());
                        notifyLauncher(false);
                        alertAndExit(
                                currentActivity.getResources().getString(
                                        R.string.str_dlg_content_error_title), null);
                    }
                    break;
                }

                case DOWNLOADS_WIZARD: {
                    notifyLauncher(false);
                    startDownloadFlow();
                    break;
                }

                case PLAYER: {
                    // PLAYER and HOME cast currentActivity to TwonkyBeamBaseActivity; an activity
                    // of any other type makes the cast throw ClassCastException.
                    notifyLauncher(false);
                    ((TwonkyBeamBaseActivity) currentActivity).getPlayer().launchPlayer(
                            currentActivity);
                    break;
                }

                case WEB: {
                    notifyLauncher(false);
                    startChannelActivity();
                    break;
                }

                case HOME: {
                    notifyLauncher(false);
                    ((TwonkyBeamBaseActivity) currentActivity).openHome();
                    break;
                }

                case CONFIG: {
                    notifyLauncher(false);
                    // CONFIG hands the action's stored intent to the application's
                    // override-settings check and opens no screen.
                    TwonkyBeamApplication.checkForOverrideSettings(action.pendingIntent);
                    break;
                }

                case NONE: {
                    // NONE does nothing and, unlike every other case, does not call
                    // notifyLauncher, so the pending slot is left untouched.
                    Logger.debug(TAG, "selectAction NONE");
                    break;
                }
            }
        }
    }

    /**
     * Handles the custom URI intent by parsing the action and either processing it
     * directly or queuing it until Twonky is ready.
     * 
     * @param intent the custom URI intent to process.
     */
    public void handleIntent(Intent intent) {
        Logger.verbose(TAG, "handleIntent(): " + intent.toString());

        // Parsing is static; a null result ends handling with nothing stored or queued.
        CustomUriAction action = CustomUriParser.getActionFromIntent(intent);

        if (action != null) {
            // Callback values are stored before any dispatch, for every parsed action whatever its
            // status.
            handleCallbackParameters(action);

            if (action.status == CustomUriAction.CustomUriStatus.READY) {

                // These types are dispatched at once without waiting for readiness. Every other
                // type, READY or not, keeps its intent, goes into the slot and starts the
                // readiness poll.
                switch (action.type) {
                    case BOOKMARK:
                    case DOWNLOADS_WIZARD:
                    case LOCAL_MEDIA_WIZARD:
                    case SERVER_MEDIA_WIZARD:
                    case WEB:
                    case CONFIG:
                    case PLAYER:
                    case HOME: {
                        selectAction(action);
                        break;
                    }
                    default: {
                        // The intent is kept on the action so that extractPendingIntentParams can
                        // later give it to the parser.
                        action.pendingIntent = intent;
                        addPendingAction(action);
                        // Each call starts its own one-second poll. Several intents in a row
                        // therefore run several polls against the same single slot, and the polls
                        // after the first may find it empty.
                        messageHandler.sendEmptyMessage(HDLR_CMD_WAIT_TWONKY);
                        break;
                    }
                }
            } else {
                action.pendingIntent = intent;
                addPendingAction(action);
                messageHandler.sendEmptyMessage(HDLR_CMD_WAIT_TWONKY);
            }
        }
    }

    /**
     * Stores the callback URI and the app name of the specified action in the
     * application for later use.
     * 
     * @param action the {@link CustomUriAction} from which to get the callback parameters.
     */
    private void handleCallbackParameters(CustomUriAction action) {
        Logger.verbose(TAG, "handleCallbackParameters()");

        // Both values are stored on currentActivity's Application, which the cast requires to be a
        // TwonkyBeamApplication.
        if (action == null) {
            Logger.verbose(TAG, "no action, return");
        } else {

            // store callback URI for later
            if (!TextUtils.isEmpty(action.callbackUrl)) {
                // A null or empty value leaves any earlier stored callback URI or app name in
                // place.
                Logger.verbose(TAG, "setting callback: " + action.callbackUrl);
                ((TwonkyBeamApplication) currentActivity.getApplication())
                .setPendingUri(action.callbackUrl);
            }

            // set app name for later
            if (!TextUtils.isEmpty(action.callbackAppName)) {
                Logger.verbose(TAG, "setting app name: " + action.callbackAppName);
                ((TwonkyBeamApplication) currentActivity.getApplication())
                .setPendingTitle(action.callbackAppName);
            }
        }

    }

    /**
     * Checks whether the parameters of the specified action are ready for processing.
     * When Twonky is ready, a pending action's parameters are requested from the SDK.
     * 
     * @return the {@link PendingState} of the action's parameters
     */
    private PendingState extractPendingIntentParams(CustomUriAction action, Intent pendingIntent) {
        Logger.verbose(TAG, "extractPendingIntentParams()");

        // A new parser is made on every call; results come back through the listener below, not
        // through this object.
        CustomUriParser manager = new CustomUriParser();

        // if we don't have an action, assume there's no processing to be done
        if (action == null) {
            Logger.warn(TAG, "extractPendingIntentParams() params are missing");
            // A null action counts as READY, so the caller goes on without a lookup.
            return PendingState.READY;
        } else if (action.status == CustomUriAction.CustomUriStatus.ERROR) {
            Logger.debug(TAG, "extractPendingIntentParams() ERROR");
            return PendingState.ERROR;
        }
        // only process if we're marked as PENDING
        else if (action.status != CustomUriAction.CustomUriStatus.PENDING) {
            // Any other status, for example READY, needs no lookup.
            Logger.debug(TAG, "extractPendingIntentParams() not pending");
            return PendingState.READY;
        }

        // check for any intent we need to store
        if (pendingIntent != null) {
            // A non-null argument replaces the stored intent; every call in this class passes
            // null, so the stored intent is used.
            Logger.debug(TAG, "extractPendingIntentParams() saving intent");
            action.pendingIntent = pendingIntent;
        }

        if (action.pendingIntent == null) {
            // With no intent there is nothing to resolve, so this returns ERROR and does not wait.
            Logger.warn(TAG, "extractPendingIntentParams() intent missing");
            return PendingState.ERROR;
        }

        // A lookup starts only when TwonkyManager reports ready; otherwise the method falls
        // through to NOT_READY.
        if (TwonkyManager.getInstance().isReady()
                && action.pendingIntent != null) {

            // The listener feeds results back into the same slot and message loop. The returned
            // action is queued, and a select message makes selectAction see it again with its new
            // status.
            CustomUriActionListener listener = new CustomUriActionListener() {

                @Override
                public void onCustomUriStart(final CustomUriAction action) {
                    Logger.verbose(TAG, "extractPendingIntentParams() CustomUriParserListener ready()");

                    addPendingAction(action);

                    if (TwonkyManager.getInstance().isReady()) {

                        // An action that is still PENDING with retryCount above zero is sent back
                        // after a one-second delay; any other action is sent at once. If
                        // TwonkyManager is not ready, the action stays queued with no message
                        // sent.
                        if (action.status == CustomUriAction.CustomUriStatus.PENDING && action.retryCount > 0) {
                            messageHandler.sendEmptyMessageDelayed(HDLR_CMD_SELECT_ACTION, 1000L);
                        } else {
                            messageHandler.sendEmptyMessage(HDLR_CMD_SELECT_ACTION);
                        }
                    }
                }

                @Override
                public void onCustomUriEnd(CustomUriAction action) {
                    Logger.error(TAG, "Error via ICustomUriParserListener.");
                    // Forcing ERROR makes the next selectAction pass show the error alert for that
                    // action type.
                    action.status = CustomUriAction.CustomUriStatus.ERROR;
                    addPendingAction(action);

                    if (TwonkyManager.getInstance().isReady()) {
                        messageHandler.sendEmptyMessage(HDLR_CMD_SELECT_ACTION);
                    }

                }
            };

            // The parser reports whether it went asynchronous; false leads to NOT_READY even
            // though a lookup was made.
            boolean isAsyncCall = false;

            // for external Uri
            if (action.udn != null) {
                // A non-null udn selects the external content bookmark lookup; otherwise local
                // content URIs are read from the stored intent.
                Logger.debug(TAG, "extractPendingIntentParams() get external Uri params from sdk");
                isAsyncCall = manager.getExternalContentBookmark(listener, action);
            } else {
                // otherwise let the parser get the content from the intent
                Logger.debug(TAG, "extractPendingIntentParams() get params from sdk");
                isAsyncCall = manager.getLocalContentUris(action.pendingIntent, listener, action);
            }

            if (isAsyncCall) {
                Logger.debug(TAG, "extractPendingIntentParams() return processing");
                // PROCESSING makes selectAction do nothing this pass; the listener queues the
                // action and sends the next select.
                return PendingState.PROCESSING;
            }

        }
        Logger.debug(TAG, "extractPendingIntentParams() return not ready");
        return PendingState.NOT_READY;
    }

    /**
     * Triggers the content download for the specified bookmark. If no servers are known yet,
     * the download is queued as a pending action.
     * 
     * @param bookmark the bookmark of the content to download.
     * @param serverName the server name of the content to download.
     * @param parentBookmark the parent bookmark of the content to download.
     * @param parentServerName the parent server name of the content to download.
     */
    public void downloadContent(String bookmark, String serverName, String parentBookmark,
            String parentServerName) {
        Logger.verbose(TAG,
                "downlaodContent() bookmark " + bookmark +
                " serverName " + serverName +
                " parentbookmark " + parentBookmark +
                " parentserverName " + parentServerName);

        // With no known servers, the request becomes a DOWNLOAD action carrying the same four
        // values. The server names are stored in title and parentTitle, and the action is added to
        // the slot without starting the wait poll.
        if (TwonkySDK.servers == null) {
            CustomUriAction action = new CustomUriAction();
            action.type = CustomUriAction.CustomUriType.DOWNLOAD;
            action.bookmark = bookmark;
            action.title = serverName;
            action.parentBookmark = parentBookmark;
            action.parentTitle = parentServerName;
            addPendingAction(action);
        } else {
            // With servers known, the download starts right away, and only the bookmark is used.
            startDownload(bookmark);
        }
    }

    /**
     * Starts downloading the content that the specified bookmark corresponds to and binds a
     * {@link DownloadItemViewUpdater} to the created {@link DownloadItem}.
     * 
     * @param bookmark the bookmark corresponding to the content that needs to be downloaded.
     */
    void startDownload(String bookmark) {
        Logger.info(TAG, "startDownload: downlownload content");
        // parse metadata so we can extract items
        String title = CustomUriParser.extractMetadataFromBookmark(bookmark,
                "Title", 0);

        // Title and MIME type are both read from the bookmark's metadata at index 0.
        String mimeType = CustomUriParser.extractMetadataFromBookmark(bookmark,
                "Resource@MIMEType", 0);

        DownloadManagerHelper downloadManager = null;
        DownloadItem item = null;
        DownloadItemViewUpdater updater = null;

        downloadManager = DownloadManagerHelper.getInstance();

        // A null MIME type starts no download and creates no updater.
        if (mimeType != null) {

            // determine whether this is clear or protected content
            if (mimeType.contains("application/x-dtcp1")) {
                // A MIME type containing the DTCP type string produces an item with no target
                // file, keyed by the bookmark and title.
                Logger.info(TAG, "startDownload: dtcp content");
                item = downloadManager.createItemWithoutTarget(bookmark.toString(), title);
            } else {
                Logger.info(TAG, "startDownload: clear content");
                String uri = CustomUriParser.extractMetadataFromBookmark(bookmark,
                        "Resource@URI", 0);

                // determine the file extension for convenience
                int extensionPos = uri.lastIndexOf(".");
                // The extension is everything from the last dot onward, dot included. For example,
                // a URI ending in clip.mp4 gives title plus ".mp4", and a URI with no dot gives
                // just the title. A dot earlier in the URI also counts: a.b/file gives ".b/file".
                String extension = extensionPos >= 0 ? uri.substring(extensionPos) : "";

                Logger.debug(TAG, "Item to dl: " + title + extension);

                // Clear content is downloaded from the resource URI into a file named from the
                // title and extension, with the bookmark passed along.
                item = downloadManager.createItem(uri, title + extension,
                        bookmark);
            }

            // The updater gets the context stored in this handler, not the current activity, and
            // is registered as the item's listener.
            updater = new DownloadItemViewUpdater(item, null, context);
            downloadManager.setItemListener(item, updater);
        }
    }

    /**
     * Verifies if the TwonkyManager is instantiated and ready and the WizardManager is
     * instantiated, thus ready to be used in order to proceed with the custom URI action. 
     * @return <code>true</code> if both TwonkyManager and WizardManager are ready to be used,
     * <code>false</code> otherwise.
     */
    private boolean isTwonkyReady() {
        Logger.verbose(TAG, "isTwonkyReady");
        // All three checks must pass. The TwonkyManager null check comes first, so isReady is
        // never called on null.
        return TwonkyManager.getInstance() != null &&
                TwonkyManager.getInstance().isReady() &&
                WizardManager.getInstance() != null;
    }

    /**
     * Starts the custom Twonky Beam browser with the custom URI specified in the 
     * {@link CustomUriAction} generated at the intent parsing step.
     * @param action the {@link CustomUriAction} specifying the custom URI action
     * to proceed with.
     */
    private void startBrowser(CustomUriAction action) {
        Logger.verbose(TAG, "startBrowser");
        // Only the first content URI is ever used; a null or empty list logs and opens nothing.
        if ((action.contentUris == null) || (action.contentUris.size() == 0)) {
            Logger.error(TAG, "No content URIs defined, ignoring custom URI action.");
        } else {

            String homeUrl = currentActivity.getResources().getString(
                    R.string.defaultHomePageUrl);
            // An exact match with the default home page URL opens the home screen instead of the
            // browser.
            if (action.contentUris.get(0).equals(homeUrl)) {
                Intent intent = new Intent(context, HomeScreenActivity.class);
                currentActivity.startActivity(intent);
            } else {
                // CLEAR_TOP reuses an existing BrowserActivity in the task instead of stacking
                // another one; the channel index extra is added only when it is zero or more.
                Intent intent = new Intent(currentActivity, BrowserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(Uri.parse(action.contentUris.get(0)));
                if (action.contentIndex >= 0) {
                    intent.putExtra("channel_index", action.contentIndex);
                }
                currentActivity.startActivity(intent);
            }

        }
    }

    /**
     * Starts the Download Beam flow.
     */
    private void startDownloadFlow() {
        Logger.verbose(TAG, "startDownloadFlow");
        // While a dialog is showing, the download flow is skipped and not retried later.
        if(!TwonkyBeamApplication.getActivityHelper().isDialogShowing()){
            // Passes flow index 0; the local and server media methods pass 1 and 2 and have no
            // dialog check.
            WizardManager.getInstance().startFlow(0,
                    currentActivity.getApplicationContext());
        }else{
            Logger.info(TAG, "blocking flow since compatibility dialog is visible");
        }
    }

    /**
     * Opens the Local Media Browser.
     */
    private void startLocalMediaFlow() {
        Logger.verbose(TAG, "startLocalMediaFlow");
        WizardManager.getInstance().startFlow(1,
                currentActivity.getApplicationContext());
    }

    /**
     * Opens the Server Media Browser.
     */
    private void startServerMediaFlow() {
        Logger.verbose(TAG, "startServerMediaFlow");
        WizardManager.getInstance().startFlow(2,
                currentActivity.getApplicationContext());
    }

    /**
     * Opens the Channel Browser.
     */
    private void startChannelActivity() {
        Logger.verbose(TAG, "startChannelActivity");
        Intent intent = new Intent(currentActivity, BrowserHomeActivity.class);
        // CLEAR_TOP returns to an existing BrowserHomeActivity in the task instead of starting a
        // new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        currentActivity.startActivity(intent);
    }

    /**
     * Checks if the specified custom URI string leads to the user's media.
     * 
     * @param customUri the URL String to check.
     * @return <code>true</code> if the specified custom URI string leads to the user's
     * media, <code>false</code> otherwise.
     */
    public static boolean checkForMyMedia(String customUri) {
        Logger.verbose(TAG, "checkForMyMedia: " + customUri);
        // This is a prefix match, so anything after the prefix, such as a path or query, also
        // matches; null returns false.
        return customUri != null && customUri.startsWith("beam.example://mymedia");
    }

    /**
     * Checks if the specified custom URI string leads to Twonky Beam configuration.
     * 
     * @param customUri the custom URI string to check.
     * @return <code>true</code> if the specified custom URI string leads to the configuration,
     * <code>false</code> otherwise.
     */
    public static boolean checkForConfig(String customUri) {
        Logger.verbose(TAG, "checkForConfig: " + customUri);
        // Only the parsed path's suffix is checked, so the scheme, host and any query string do
        // not affect the result.
        String lPath = Uri.parse(customUri).getPath();
        return lPath != null && lPath.endsWith(".twnk_cfg");
    }

    /**
     * Starts a Twonky Beam player from the resources specified in the
     * {@link CustomUriAction} parameter.
     * 
     * @param action the {@link CustomUriAction} specifying the custom URI action
     * to proceed with.
     */
    private void startPlayerFlow(CustomUriAction action) {
        Logger.verbose(TAG, "startPlayerFlow()");

        PlayQueue playQueue = null;
        boolean autoplay = false;

        // Builds the player items from the action; a null or empty result shows the cannot-beam
        // alert and starts nothing.
        ArrayList<BeamInfo> beamInfos = BeamInfoFactory.beamInfosFromCustomUriAction(action);

        if (beamInfos == null || beamInfos.isEmpty()) {
            Logger.warn(TAG, "startPlayerFlow() failed to populate beam info from: " + action);
            alertAndExit(currentActivity.getResources().getString(
                    R.string.str_dlg_cannot_beam_content), currentActivity
                    .getResources().getString(R.string.str_dlg_cannot_beam_title));
        } else {

            ListItem lSelectedRenderer = null;
            // PREVIEW plays on the local renderer and keeps autoplay false; other types keep a
            // null renderer and look at the shared play queue.
            if (CustomUriAction.CustomUriType.PREVIEW.equals(action.type)) {
                lSelectedRenderer = LocalRenderers.getLocalRenderer();
            }
            else {
                playQueue = BeamPlaybackManager.getInstance().getPlayerQueue();
                // autoplay is true only when the shared queue already has items and canAppend
                // accepts the first new item; an empty or null queue leaves it false.
                if (playQueue != null && playQueue.getCount() > 0) {
                    autoplay = playQueue.canAppend(beamInfos.get(0));
                }
            }

            ((TwonkyBeamBaseActivity) currentActivity).getPlayer().launchPlayerWithBeamInfo(
                    currentActivity, beamInfos, 0, lSelectedRenderer, Boolean.valueOf(autoplay));
        }
    }

    /**
     * Displays the alert activity with the title and message of the alert.
     * 
     * @param message the alert message.
     * @param title the alert title.
     */
    private void alertAndExit(String message, String title) {
        Logger.verbose(TAG, "alertAndExit");
        // A null or empty message shows nothing; the title may be null.
        if (!TextUtils.isEmpty(message)) {
            Intent intent = new Intent(currentActivity, AlertActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(AlertActivity.alertMessageExtra, message);
            intent.putExtra(AlertActivity.alertTitleExtra, title);
            currentActivity.startActivity(intent);
        }
    }

    /**
     * Clears the pending actions and notifies the Twonky Beam Launcher currently
     * visible of the requested exit state.
     * 
     * @param exit whether the launcher should exit.
     */
    private void notifyLauncher(boolean exit) {
        // Every dispatch in selectAction except NONE comes here first, so the pending slot is
        // emptied before the new screen starts.
        clearPendingActions();

        // Only a BeamLauncher is told; every call in this class passes false.
        if (currentActivity != null && currentActivity instanceof BeamLauncher) {
            ((BeamLauncher) currentActivity).requestExit(exit);
        }
    }

    /**
     * Empties the queue of pending actions.
     */
    public void clearPendingActions() {
        // Also called by the fetch callbacks before they fall back to the browser.
        if (!getPendingQueue().isEmpty()) {
            getPendingQueue().clear();
        }
    }

    /**
     * Resolve video metadata via the NODE service
     * 
     * @param action the action whose first content URI is resolved
     */
    private void resolveMetadata(CustomUriAction action) {
        Logger.verbose(TAG, "resolveMetadata");
        if (action != null) {
            // The action goes back into the slot so that onSuccess or onFailure can take it out
            // again when the fetch finishes.
            addPendingAction(action);

            // Prepare an item list to be checked by the VideoUrlFetcher
            final Collection<VideoUrlFetcher.FetchItem> lItems =
                    new ArrayList<VideoUrlFetcher.FetchItem>(1);
            // Only the first content URI is sent, with item index 0, so contentUris must be
            // non-empty here.
            lItems.add(new VideoUrlFetcher.FetchItem(0, action.contentUris.get(0)));

            // Fetch the video metadata from the URL
            metadataResolver = new VideoUrlFetcher(serviceUrlPrefix);
            // This object is the callback, so results come back in onSuccess, onFailure and the
            // other FetchCallback methods below.
            metadataResolver.fetch(lItems, this);
        }
    }

    @Override
    public void onSuccess(Object lItems, String jsonData) {
        Logger.verbose(TAG, "onVideoMetadataResolved: " + jsonData);
        try {
            // Empty data or null items do nothing, and the action stays in the slot.
            if (!TextUtils.isEmpty(jsonData) && lItems != null) {
                JSONArray root = new JSONArray(jsonData);
                // Only the first array element is examined. isNull(0) is true for a JSON null or a
                // missing index, so "[]" takes the browser fallback.
                if ((root != null) && (!root.isNull(0))) {
                    final BeamTagActivity.BeamTagObject beamTagObject =
                            BeamTagActivity.BeamTagObject.fromJson(root.getJSONObject(0));
                    // Only a valid VIDEO object resumes the beam path; any other type, or an
                    // invalid object, opens the browser on the original URI.
                    if ((beamTagObject != null)
                            && (BeamTagActivity.BeamTagObject.isValid(beamTagObject))
                            && beamTagObject.getType() == BeamTagActivity.BeamTagObject.OBJECT_TYPE.VIDEO) {
                        final CustomUriAction action = takePendingAction();
                        if (action != null) {
                            // READY together with isSeekable false sends the next BEAM pass in
                            // selectAction straight to the player, so metadata is not resolved a
                            // second time.
                            action.status = CustomUriAction.CustomUriStatus.READY;
                            action.isSeekable = false;
                            action.title = beamTagObject.getTitle();
                            action.metadata = beamTagObject.getJson();
                            // A beamInfo with an empty initiator URL is discarded, so the player
                            // entries are built without it.
                            if ((action.beamInfo != null)
                                    && (TextUtils.isEmpty(action.beamInfo.getInitiatorUrl()))) {
                                action.beamInfo = null;
                            }
                            addPendingAction(action);
                            // The select is sent directly, without going through the readiness
                            // wait.
                            messageHandler.sendEmptyMessage(HDLR_CMD_SELECT_ACTION);
                        }
                    } else {
                        final CustomUriAction action = takePendingAction();
                        if (action != null) {
                            // The slot is cleared before opening the browser on the taken action.
                            clearPendingActions();
                            startBrowser(action);
                        }
                    }
                } else {
                    final CustomUriAction action = takePendingAction();
                    if (action != null) {
                        clearPendingActions();
                        startBrowser(action);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error is only logged; the action stays in the slot and no screen opens.
            Logger.error(TAG, "Error processing NODE data: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(Object lItems, String jsonData) {
        Logger.verbose(TAG, "onVideoError");
        // Any fetch failure falls back to the browser on the queued action's first content URI; an
        // empty slot does nothing.
        final CustomUriAction action = takePendingAction();
        if (action != null) {
            clearPendingActions();
            startBrowser(action);
        }
    }

    @Override
    public void onProgress(Integer progress) {
        // Progress is only logged and changes no state.
        Logger.verbose(TAG, "onVideoProgress");
    }

    @Override
    public void onWelcomeDismissed() {
        // Only logged; no state changes.
        Logger.verbose(TAG, "onTasksComplete");
    }

    @Override
    public void onCancelled() {
        // Cancellation is only logged; any action queued by resolveMetadata stays in the slot.
        Logger.verbose(TAG, "onTasksCancelled");
    }
}
