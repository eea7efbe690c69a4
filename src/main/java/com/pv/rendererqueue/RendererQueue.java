package com.pv.rendererqueue;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.fetcher.Fetcher;
import com.pv.metadata.fetcher.FetcherQueue;
import com.pv.metadata.fetcher.ReloadingFetcherQueue;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_queueListenerInterface;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.rendererqueue.RendererSession.QueueItem;
import com.pv.rendererqueue.RendererSession.QueuedCommand;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.rendererqueue.TransferQueueStatus;
import com.pv.twonkysdk.rendererqueue.impl.PlaylistTransfer;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;
import com.pv.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Queue of items played on a media renderer.
 */
public class RendererQueue implements FetcherQueue.QueueListener,
tm_dmr_cp_queueListenerInterface, tm_dmr_cp_statusListenerInterface,
RendererRegistry.RendererRegistryListener {

	/**
	 * Static flag shared by every RendererQueue instance; in this class it is only read, for the
	 * auto-play logging in queueCallback.
	 */
	private static boolean isAutoPlay = false;

    /**
     * Error kinds passed to reportError. lastError keeps the most recent one, and playError
     * selects which one a failed play command reports.
     */
    public enum RendererQueueError {
        ERROR_STOP_FAILED, ERROR_PLAY_FAILED, ERROR_PAUSE_FAILED, ERROR_ADD_FAILED, ERROR_GO_INDEX_FAILED, ERROR_RENDERER_LOST, ERROR_UNKNOWN, ERROR_FORMAT_NOT_SUPPORTED
    }

    /**
     * Mixes queue events (cleared, added, moved, removed, shuffled) with renderer transport
     * states; toPlayState maps the native numeric codes onto these values.
     */
    public enum RendererPlayState {
        RENDER_QUEUE_CLEARED, RENDER_QUEUE_ITEM_ADDED, RENDER_QUEUE_ITEM_MOVED, RENDER_QUEUE_ITEM_REMOVED, RENDER_QUEUE_SHUFFLED, RENDERER_DETECTED, RENDERER_LOST, RENDERER_STOPPED, RENDERER_PLAYING, RENDERER_TRANSITIONING, RENDERER_PAUSED_PLAYBACK, RENDERER_PAUSED_RECORDING, RENDERER_RECORDING, RENDERER_NO_MEDIA_PRESENT
    };

    /**
     * Tags a CallbackEvent with which of its payload fields is filled in.
     */
    public enum RendererCallbackType {
        CALLBACK_RENDERER, CALLBACK_QUEUE, CALLBACK_PLAYSTATE, CALLBACK_METADATA, CALLBACK_ERROR
    }

    /**
     * Command kinds placed in the session's command list; each has a case in commandRunnable,
     * which defines how the command's position, label and payload are read.
     */
    public enum QueueCmds {
        CMD_ADD_QUEUE, CMD_ADD_QUEUE_INDEX, CMD_DELETE_QUEUE, CMD_CLEAR_QUEUE, CMD_EXPORT_QUEUE, CMD_STOP, CMD_PAUSE, CMD_RESUME, CMD_PLAY,
        CMD_PLAY_INDEX, CMD_PLAY_BOOKMARK, CMD_PLAY_SKIP, CMD_GET_TRACKINFO, CMD_GET_PLAYSTATE, CMD_SEEK, CMD_TRANSFER_QUEUE, CMD_SET_SLIDESHOW_DELAY,
        CMD_ADD_METADATA_QUEUE
    }

    public interface CallbackListener {
        public void onCallback(CallbackEvent event);
    }
    
    /**
     * Payload of CMD_TRANSFER_QUEUE: transferQueue rebuilds the renderer queue from items, then
     * resumes at bookmark and seeks to seekTime or, failing that, seekIndex.
     */
    private class TransferRequest {
    	ArrayList<QueueItem> items;
    	String bookmark;
    	String seekTime;
    	int seekIndex;
    }

    /**
     * Cached renderer state shared by command threads, native callbacks and getters. The title
     * field holds the last polled play position as a time string, not a track title; duration
     * holds the total time reported with it. The pending fields carry a resume request from
     * transferQueue until playback starts.
     */
    private class PlaybackState {
        public String title = "";
        public String duration = "";
        public String pendingBookmark = "";
        public String pendingSeekTime = null;
        public ImageCache2 currentMetadata = null;
        public ImageCache2 loadedMetadata = null;

        /**
         * A value of -1 means no pending seek. applyPendingSeek acts only when this is above 0 or
         * pendingSeekTime is set, and resets both afterwards.
         */
        public int pendingSeek = -1;
        public RendererPlayState playState = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
        /**
         * -1 until a native play-index query or a PLAYING callback supplies a value;
         * getCurrentIndex queries the renderer only while this is still -1.
         */
        public int playIndex = -1;
        /**
         * -1 means unknown, which makes getVolume start a background fetch and makes setVolume
         * always send the first level it is given.
         */
        public int volume = -1;

        /**
         * Both time strings start at 00:00:00, the same value that stop events reset the position
         * to.
         */
        public PlaybackState() {
            title = "00:00:00";
            duration = "00:00:00";
        }
    }

    /**
     * Snapshot of the renderer's current queue entry built by fetchTrackInfo; bookmark is the
     * entry's queue bookmark, and volume comes from a separate native volume query.
     */
    public static class TrackInfo {
        public final String artist;
        public final String album;
        public final String title;
        public final String artUri;
        public final String objectType;
        public final int volume; // 0-100
        public final String bookmark;

        public TrackInfo(String artist, String album, String title,
                String artUri, String objectType, int volume, String bookmark) {
            this.artist = artist;
            this.album = album;
            this.title = title;
            this.artUri = artUri;
            this.objectType = objectType;
            this.volume = volume;
            this.bookmark = bookmark;
        }
    }

    /**
     * Position and duration as returned by fetchPlayState, either freshly polled from the renderer
     * or estimated from the last poll.
     */
    public static class PlayStateInfo {
        public final RendererPlayState state;
        public String position;
        public String duration;

        public PlayStateInfo(RendererPlayState state, String position,
                String duration) {
            this.state = state;
            this.position = position;
            this.duration = duration;
        }
    }

    /**
     * Raw arguments of a queueCallback, passed through together with the state value mapped from
     * the code.
     */
    public static class QueueEvent {
        public final RendererPlayState state;
        public final int code;
        public final int playIndex;
        public final int remaining;

        public QueueEvent(RendererPlayState state, int code, int playIndex,
                int remaining) {
            this.state = state;
            this.code = code;
            this.playIndex = playIndex;
            this.remaining = remaining;
        }
    }

    /**
     * Renderer transport state from statusCallback, together with the metadata string that came
     * with the event.
     */
    public static class RendererStatusEvent {
        public final RendererPlayState state;
        public final String metadata;

        public RendererStatusEvent(RendererPlayState state, String metadata) {
            this.state = state;
            this.metadata = metadata;
        }
    }

    /**
     * Every CallbackEvent built in this class fills in only the field that matches its type;
     * CALLBACK_ERROR events carry no payload, so receivers read getLastError.
     */
    public static class CallbackEvent {
        public final RendererCallbackType type;
        public final RendererStatusEvent status;
        public final QueueEvent queueEvent;
        public final TrackInfo trackInfo;
        public final PlayStateInfo playState;

        public CallbackEvent(RendererCallbackType type,
                RendererStatusEvent status, QueueEvent queueEvent,
                TrackInfo trackInfo, PlayStateInfo playState) {
            this.type = type;
            this.status = status;
            this.queueEvent = queueEvent;
            this.trackInfo = trackInfo;
            this.playState = playState;
        }
    }

    /**
     * Native context handle, where Value 0 means none has been created yet. The object also serves
     * as the lock for goToIndex, playAtIndex, fetchTrackInfo and commandRunnable, so native queue
     * navigation and command batches don't interleave.
     */
    protected tm_int32_class_j contextHolder;

    private MiniPlayer player = null;
    /**
     * Local mirror of the renderer queue, kept in renderer order; resortQueue reorders it after a
     * shuffle. Items are matched by getTitle, which holds the bookmark, compared ignoring case.
     */
    private ArrayList<QueueItem> items = new ArrayList<QueueItem>();
    private String rendererId = null;
    String friendlyName = "";
    /**
     * Remaining count last reported by a queue callback or by getPlayIndex.
     */
    private int remaining = -1;
    /**
     * Last known renderer queue length: fetchItemCount sets it, and queueCallback adds or
     * subtracts 1 on item-added and item-removed events.
     */
    private int itemCount = 0;
    private Enums.QueueType queueType = Enums.QueueType.UNKNOWN;

    /**
     * Loads album art for queue items; this queue listens to it so that onIdle can push fresh
     * metadata once the art has loaded.
     */
    private ReloadingFetcherQueue artCache;

    /**
     * Set to true after attach, but commandRunnable also overwrites it with each command's boolean
     * result, so a failed command makes the next command run attach again.
     */
    public boolean contextReady = false;
    /**
     * Volatile because attachAsync sets it on the caller's thread and the attach thread clears it
     * in its finally block.
     */
    private volatile boolean attaching = false;
    /**
     * Gates the automatic play of the pending bookmark in transferQueue and in queueCallback's
     * item-added handling.
     */
    private boolean autoPlayEnabled = true;
    private boolean autoPlayPending = false;
    private boolean localDevice = false;
    private RendererQueueError lastError = RendererQueueError.ERROR_UNKNOWN;
    private boolean suspended = false;
    RendererRegistry registry = null;
    private PlaybackState state = null;
    /**
     * Volume saved before muting for a pending seek; -1 means there is nothing to restore. The
     * seek methods and applyPendingSeek restore it.
     */
    private int savedVolume = -1;
    /**
     * Set when setVolume changes the level, so that the next DmrChangedVolume status, caused by
     * that change, is not forwarded to the listener.
     */
    private boolean volumeChanged = false;
    /**
     * Used by exportQueue as the server bookmark for the upload; PlaylistTransferObserver turns
     * null into an empty string.
     */
    private String playlistName = null;
    private PlaybackListener listener = null;
    /**
     * Error reported when a play command fails; playRenderer switches it between a
     * format-not-supported error and a general play failure.
     */
    private RendererQueueError playError = RendererQueueError.ERROR_PLAY_FAILED;
    /**
     * Time in milliseconds of the last native state poll. Setting it to 0 makes the next
     * fetchPlayState poll the renderer instead of estimating.
     */
    private long lastPollTime = 0;
    private RendererSession callbackQueue;
    /**
     * Default art size passed to the art cache; setArtSize changes it.
     */
    private int artWidth = 114;
    private int artHeight = 171;
    /**
     * The effective playMode is userPlayMode OR baseMode. baseMode is only read in this class, so
     * playMode equals the last mode passed to setPlayMode.
     */
    private int userPlayMode = 0;
    private int baseMode = 0;
    private int playMode = userPlayMode | baseMode;
    /**
     * Looper thread whose handler publish uses to drop pendingRunnable, and whose looper finalize
     * quits.
     */
    LooperThread handlerThread;
    /**
     * Callback that publish removes from handlerThread's handler before notifying export
     * observers.
     */
    private Runnable pendingRunnable;

    /**
     * Builds the session, art cache and MiniPlayer, then starts attaching in the background. The
     * constructor therefore returns before the native context exists, and calls made before attach
     * finishes see contextReady false.
     */
    public RendererQueue(String id, Enums.QueueType qt) {
        Logger.debug("Queue",
                "Creating RenderQueue based on " + id + " with QueueType "
                        + qt.toString());
        rendererId = id;
        queueType = qt;
        callbackQueue = new RendererSession(rendererId);
        artCache = new ReloadingFetcherQueue();
        artCache.getListeners().add(this);
        contextHolder = new tm_int32_class_j(0);
        state = new PlaybackState();
        player = new MiniPlayer();

        // MiniPlayer receives the session's CallbackEvents and is handed this queue.
        getCallbackQueue().addListener(player);
        player.setRendererQueue(this);

        // attach to the renderer in the background
        attachAsync();

        // handler is assigned inside LooperThread.run, so it stays null until the thread has
        // prepared its Looper; finalize checks for that.
        handlerThread = new LooperThread();
        handlerThread.start();
    }

    /**
     * Runs only when the garbage collector finalizes this object. It frees the native context
     * first, then stops art loading, leaves the registry and quits the handler's looper.
     */
    @Override
    protected void finalize() {
        tm_dmr_cp_j.tm_dmrcp_delete_context_jni(contextHolder.Value);
        contextHolder.Value = 0;

        if (artCache != null) {
            artCache.stop();
            artCache.getListeners().remove(this);
            artCache = null;
        }

        if (registry != null) {
            registry.removeListener(this);
        }

        if (handlerThread != null && handlerThread.handler != null) {
            Looper looper = handlerThread.handler.getLooper();
            looper.quit();
            handlerThread = null;
        }
    }

    /**
     * Create the render context if needed and navigate it to the current
     * renderer.
     */
    private void resetContext() {
        // Creates a native context only when none exists, then points it at rendererId on every
        // call. onRendererListChanged reuses this to re-navigate after discovery events.
        Logger.info("Queue", "ResetContext");
        try {
            if (contextHolder.Value == 0) {
                int result = tm_dmr_cp_j
                        .tm_dmrcp_create_context_jni(contextHolder);
                if (result == 0) {
                    Logger.debug("Queue", "context " + contextHolder.Value
                            + " created");
                } else {
                    Logger.debug("Queue", "context assigned to MIN_VALUE?!");
                    // Integer.MIN_VALUE marks a failed creation. Because it is nonzero, later
                    // resets skip creation and go straight to navigation with that handle.
                    contextHolder.Value = Integer.MIN_VALUE;
                }
            }

            // Selecting the renderer by bookmark decides which device every later tm_dmr_cp_j call
            // on this context controls. A nonzero result becomes an NMCException that is only
            // logged, so attach continues anyway.
            int result = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(
                    contextHolder.Value, rendererId);
            if (result != 0)
                throw new NMCException("Error navigating to renderer "
                        + rendererId + " " + result, result);
            Logger.debug("Queue", "bookmark set on " + rendererId);

        } catch (NMCException e) {
            Logger.error("Queue", e.getMessage());
            Logger.error("Queue", "RendererQueue Failed to create.");
        }

    }

    /**
     * Attach to the renderer on a background thread.
     */
    private synchronized void attachAsync() {
        // Guarded by contextReady and attaching, so only one attach thread runs at a time.
        if (!contextReady && !attaching) {
            attaching = true;
            // The thread stores attach's result in contextReady. An exception leaves contextReady
            // unchanged, and attaching is cleared in finally, so a later isLocalDevice or
            // attachAsync call can try again.
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        contextReady = attach();
                    } catch (Exception ex) {
                        Logger.error("Queue", "Error attaching to renderer");
                    } finally {
                        attaching = false;
                    }
                }
            };
            t.start();
        }
    }

    /**
     * run this in background thread to attach to a specific renderer.
     */
    public boolean attach() {
        // Runs synchronously on the caller's thread; commandRunnable and addMetadataItem call it
        // directly when contextReady is false. It reads three metadata properties of the renderer,
        // registers both callbacks, and seeds the cached state.
        resetContext();
        tm_string_class_j isLocalOut = new tm_string_class_j("");
        tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHolder.Value,
                "isLocalDevice", 0, 0, isLocalOut);

        /* disable local mode if DMR is also remote */
        tm_string_class_j isRemoteOut = new tm_string_class_j("");
        tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHolder.Value,
                "isRemoteDevice", 0, 0, isRemoteOut);

        tm_string_class_j nameOut = new tm_string_class_j("");
        tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHolder.Value,
                "friendlyName", 0, 0, nameOut);

        // Exact, case-sensitive comparison: only the string "true" counts. For example,
        // isLocalDevice "true" with isRemoteDevice "true" gives isLocal false.
        boolean isRemote = isRemoteOut.Value.equals("true");

        boolean isLocal = isLocalOut.Value.equals("true") && !isRemote;

        friendlyName = nameOut.Value;

        // localDevice is only ever set to true here; a later attach never clears it.
        if (isLocal) {
            Logger.debug("Queue", "isLocalDevice: " + isLocalOut.Value);
            localDevice = true;
        }

        // From here on, statusCallback and queueCallback may run on native callback threads while
        // this method is still seeding state.
        tm_dmr_cp_j.tm_dmrcp_register_callback_j(contextHolder.Value, this);
        tm_dmr_cp_j.tm_queue_register_callback_j(contextHolder.Value, this);

        /* initialize current state */
        state.playState = getPlayStateInfo().state;
        state.playIndex = getPlayIndex();

        // Photo queues get a slideshow delay of "15". setSlideshowDelay stops and restarts
        // playback at the current index if the local list already holds items.
        if (Enums.QueueType.PHOTOS == getQueueType()) {
            setSlideshowDelay("15");
        }
        // Always returns true, even when resetContext only logged a failure.
        return true;
    }

    /**
     * Return the id of the Renderer associated with this RenderQueue.
     * 
     * @return The id of the Renderer associated with this RenderQueue
     */
    public String getRendererId() {
        return rendererId;
    }

    /**
     * queue to use for callbacks.
     */
    public RendererSession getCallbackQueue() {
        return callbackQueue;
    }

    public void setArtSize(int width, int height) {
        artWidth = width;
        artHeight = height;
    }

    /**
     * Return the list of QueueItems associated with this Queue.
     * 
     * @return The QueueItems associated with this Renderer
     */
    public ArrayList<QueueItem> getQueueItems() {
        return items;
    }

    /**
     * Transfer all items from a queue object.
     * 
     * @param request
     */
    private boolean transferQueue(TransferRequest request) {
        // Clears both the renderer and the local list first, so that enqueueAll below adds every
        // request item to an empty queue.
        clearRenderer();
        clearItems();

        // Pending values are set before enqueueing so that addItem's updatePendingBookmark sees an
        // existing bookmark and keeps it. If request.bookmark is empty or null, the first added
        // item becomes the pending bookmark instead.
        state.pendingBookmark = request.bookmark;
        state.pendingSeek = request.seekIndex;
        state.pendingSeekTime = request.seekTime;

        boolean result = false;
        try {
            // Marks each item as not yet on the renderer and tags it with this renderer's session,
            // so enqueueAll adds all of them. result reflects only this loop; failed native adds
            // do not change it.
            for (QueueItem item : request.items) {
                item.setBeamContent(false);
                item.setSessionName(rendererId);
            }

            result = true;
        } catch (Exception ex) {
            result = false;
        }

        enqueueAll(request.items);

        // restore bookmark and seek position after enqueue.
        state.pendingBookmark = request.bookmark;
        state.pendingSeek = request.seekIndex;

        // resume playback
        if (hasPendingBookmark()) {
            if (autoPlayEnabled) {
                if (getPendingSeek() > 0 || getPendingSeekTime() != null) {
                    // If the volume is not cached yet, getVolume returns 50 while it fetches in
                    // the background, so 50 is what gets saved and later restored.
                    savedVolume = getVolume();
                    setVolume(0);
                }
                playBookmarkSync(state.pendingBookmark);
            }
            state.pendingBookmark = "";
        } else {
            playIndex(0);
        }
        return result;
    }

    /**
     * Return the QueueType
     */
    public Enums.QueueType getQueueType() {
        return queueType;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Is this a local device?
     * 
     * @return True for a local device. False otherwise.
     */
    public boolean isLocalDevice() {
        // Starts a background attach if none has happened yet and returns the current flag
        // immediately, which is false until that attach has read the device properties.
        attachAsync();
        return localDevice;
    }

    public void setRegistry(RendererRegistry reg) {
        // Registering makes onEvent receive play activity from the other queues on the registry,
        // which is how suspension works.
        registry = reg;
        reg.addListener(this);
        Logger.debug("Queue", "SetRegistry for " + getQueueType() + " this="
                + this);
    }

    /**
     * Add an item to the queue at index, or append it for Integer.MAX_VALUE.
     */
    private boolean addItem(QueueItem item, int index) {
        // Returns true only when a new item was added to the renderer. Items flagged as metadata
        // content take the addMetadataItem path; others are placed in the local list first and
        // then added natively, and a native failure removes them again.
        boolean result = false;
        notifyActivity();

        // The metadata is turned back into a query map, so addMetadataItem rebuilds the item from
        // it and keys it by the item's title.
        if (item.isBeamContentInMetadata()) {
            result = addMetadataItem(item.getTitle(),
                    toQueryMap(item.getMetadata()));
        } else {
            // clear renderer if the first item is being queued
            if (items.size() == 0) {
                clearRenderer();
            }

            int currentIndex = items.size();
            // out of range indices append to the end
            int insertIndex = Integer.MAX_VALUE != index && index < currentIndex ? index
                    : currentIndex > 0 ? currentIndex : 0;

            // go to the last item, for appending an item.
            if (!goToIndex(currentIndex > 0 ? currentIndex - 1 : 0)) {
                insertIndex = (currentIndex - 1);
                goToIndex(insertIndex);
            }

            // Called before the item joins the list, so updatePendingBookmark's first-item test
            // sees the list as it was before this item.
            updatePendingBookmark(item);

            boolean inserted;

            // append the new items
            if (Integer.MAX_VALUE == index) {
                if (!items.contains(item) && items.add(item)) {
                    Logger.debug("Queue", "Item added to internal queue list");
                }
                inserted = true;
            } else {
                try {
                    if (!items.contains(item)) {
                        items.add(insertIndex, item);
                    }
                    Logger.debug("Queue", "inserted playlist item at position "
                            + insertIndex);
                    inserted = true;
                } catch (IndexOutOfBoundsException e) {
                    Logger.error("Queue",
                            "Cannot insert playlist item at position " + insertIndex);
                    insertIndex = currentIndex - 1;
                    goToIndex(insertIndex);
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                    inserted = false;
                }
            }

            // The original position is recorded only once; re-adding an item keeps its first
            // index.
            if (item.getIndex() == -1) {
                item.setIndex(insertIndex);
                Logger.verbose("Queue", "storing original order " + insertIndex);
            }

            // The native add places the item, identified by its title as bookmark, relative to the
            // renderer position chosen above.
            int i = tm_dmr_cp_j.tm_queue_add_bookmark_jni(
                    contextHolder.Value, item.getTitle());
            Thread.yield();
            Logger.debug("Queue", "result = " + i
                    + "  tm_queue_add_bookmark_jni(context:="
                    + contextHolder.Value + " bookmark:= " + item.getTitle());

            // Success is reported only for items not yet flagged as on the renderer. Re-adding a
            // flagged item returns false, which commandRunnable reports as ERROR_ADD_FAILED.
            if (i == 0) { // success: put item in queue
                if (!item.isBeamContent()) {
                    // A positioned insert is appended natively and then moved to insertIndex;
                    // appends skip the move.
                    if (Integer.MAX_VALUE != index && inserted) {
                        moveTo(insertIndex);
                    }
                    item.setBeamContent(true);
                    result = true;
                }
            } else { // failure: remove item from queue
                Logger.error("Queue", "Unable to add bookmark to queue");
                if (items.contains(item)) {
                    items.remove(item);
                }
                Logger.error("Queue", "Removed item from internal queue list.");
            }
        }
        return result;
    }

    /**
     * mirror items in a remote session to enable the beam queue.
     */
    private void enqueueAll(ArrayList<QueueItem> queue) {
        // Iterates over a copy because addItem changes the list, and callers pass the items field
        // itself. When suspended, the renderer is cleared and every item is re-added, including
        // those already flagged; otherwise only unflagged items are added. suspended is cleared
        // afterwards, even if an add threw.
        Iterator<QueueItem> iter = new ArrayList<QueueItem>(queue).iterator();
        try {
            // clear existing content
            if (suspended) {
                clearRenderer();
            }

            // add missing content
            while (iter.hasNext()) {
                QueueItem item = iter.next();
                if (item.isBeamContent() && !suspended) {
                    continue;
                }
                addItem(item, Integer.MAX_VALUE);
            }
        } catch (Exception ex) {
            Logger.error("Queue", "Failed to Queue Item.  "
                    + ex.getLocalizedMessage());
        }
        suspended = false;
    }

    /**
     * Retrieve an item by bookmark.
     * 
     * @param bookmark
     *            The bookmark name.
     * @return The item
     */
    public QueueItem findItem(String bookmark) {
        // Linear, case-insensitive search by title that returns the first match. It returns null
        // when nothing matches, or when an item's title is null and the comparison throws.
        Iterator<QueueItem> iter = items.iterator();
        try {
            while (iter.hasNext()) {
                QueueItem item = iter.next();
                if (item.getTitle().equalsIgnoreCase(bookmark)) {
                    return item;
                }
            }
            return null;
        } catch (Exception ex) {
            Logger.error("Queue", "Failed to find Item");
        }
        return null;
    }

    /**
     * Determine if the queue was suspended by another queue playing on the
     * same renderer.
     * 
     * @return True if this queue is suspended.
     */
    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Broadcasts ePlayActivity for this renderer and queue type. Queues of other types on the same
     * renderer suspend themselves in onEvent; this queue ignores its own event because the types
     * are equal.
     */
    private void notifyActivity() {
        if (registry != null) {
            Logger.verbose("Queue", "NotifyActivity for " + getQueueType());
            registry.notifyListeners(new RendererRegistry.RendererRegistryEvent(getRendererId(),
                    getQueueType(),
                    RendererRegistry.RendererRegistryCallbackType.ePlayActivity, 0));
        }
    }

    /**
     * Return the play index of the current QueueItem.
     * 
     * @return The play index of the current QueueItem
     */
    public int getCurrentItemIndex() {
        // Maps the current index to its bookmark and back again. For unique titles that gives
        // getCurrentIndex; it gives -1 when the index is out of the local list's range.
        return indexOf(getCurrentBookmark());
    }

    /**
     * Return the play index of the QueueItem with the bookmark (bookmark)
     * 
     * @param bookmark
     * @return The play index of the QueueItem
     */
    public int indexOf(String bookmark) {
        try {
            for (int index = 0; index < items.size(); index++) {
                QueueItem item = items.get(index);
                if (item.getTitle().equalsIgnoreCase(bookmark)) {
                    return index;
                }
            }
        } catch (Exception ex) {
            Logger.error("Queue", "Failed to find Item");
        }
        return -1;
    }

    /**
     * Clear the local list of items associated with this Queue.
     */
    public void clearItems() {
        // Local list only; the renderer queue is left as it is.
        items.clear();
    }

    /**
     * Clear the queue.
     * 
     * @return True if the operation was successful.
     */
    private boolean clearRenderer() {
        // Stops playback first and ignores the stop result. The cached state is reset only when
        // the native clear succeeds, and the result is the clear's outcome alone.
        boolean result = true;
        stopRenderer();
        Logger.debug("Queue", "clearingQ");
        int i = tm_dmr_cp_j.tm_queue_clear_jni(contextHolder.Value);
        Logger.debug("Queue", "Renderer Queue Cleared OK=" + (i == 0)
                + "with code " + i);
        if (i == 0) {
            state.playState = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
        }
        return i == 0 ? result : false;
    }

    /**
     * Delete the QueueItem at the given index.
     * 
     * @param index
     *            The item index
     * @return True if the operation was successful.
     */
    public boolean deleteItem(int index) {
        // Deletes the entry at index both locally and natively. With index -1 it skips navigation
        // and the local removal, and deletes whatever entry the renderer is positioned on.
        boolean result = true;

        boolean isPlay = false;
        int currentIndex = getPlayIndex();

        // Deleting the entry that plays stops it first and flags that playback should resume
        // afterwards.
        if (currentIndex == index) {
            stopRenderer();
            isPlay = true;
        }

        if (index == -1 || goToIndex(index)) {
            if (index != -1 && items.remove(index) != null)
                Logger.debug("Queue", "Item removed from internal queue list");

            int i = tm_dmr_cp_j.tm_queue_delete_item_jni(contextHolder.Value);

            // resume previous state after delete.
            if (goToIndex(currentIndex) && isPlay == true
                    && state.playState == RendererPlayState.RENDERER_PLAYING) {
                playRenderer();
            }
            result = i == 0 ? result : false;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Move the play index to index.
     * 
     * @param index
     * @return True if the operation was successful.
     */
    public boolean moveTo(int index) {
        // Moves the entry at the renderer's current position to index. The getPlayIndex call only
        // refreshes the cached play index and remaining count.
        if (tm_dmr_cp_j.tm_queue_move_to_jni(contextHolder.Value, index) == 0) {
            getPlayIndex();
            return true;
        }
        return false;
    }

    /**
     * Add all objects associated with a particular bookmark to the Queue.
     * 
     * @param bookmark
     *            The bookmark.
     * @param metadataMap
     *            Custom metadata for the bookmark, or null.
     * @return True if the operation was successful.
     */
    private boolean addMetadataItem(String bookmark,
            HashMap<String, String> metadataMap) {

        // Reuses an existing item with this bookmark; otherwise it builds one from the map or,
        // when the map is null, from the bookmark itself.
        QueueItem item = findItem(bookmark);
        boolean add = false;

        // findItem above searches with the bookmark as given, while a new item is keyed by the
        // unescaped form.
        String decoded = unescapeXml(bookmark);
        Logger.debug("Queue", "Xml unescaped URI = " + decoded);

        if (item == null) {
            ImageCache2 meta = buildMetadata(metadataMap);
            if (meta == null) {
                // Fallback title is the decoded last path segment: "a/b/My%20Song.mp3" gives "My
                // Song.mp3". With no '/', lastIndexOf returns -1 and the whole string is used.
                String mTitle = Uri.decode(decoded.substring(decoded
                        .lastIndexOf('/') + 1));
                meta = new ImageCache2(0, null);
                meta.setValue("Title", mTitle);
                meta.setValue("nmc:bookmark", decoded);
                meta.setValue("nmc:icon", "nmc:icon");
            }
            // Flags the item as metadata content, so later adds and plays route it by bookmark and
            // local index, as in addItem and playBookmarkSync.
            meta.setValue(Enums.Metadata.ISBEAMCONTENT.toString(), "true");
            item = callbackQueue.new QueueItem(decoded, meta);
            item.updateBeamMetadata(true);
            add = true;
        }

        try {
            // context must be good
            if (!contextReady)
                contextReady = attach();

            Logger.debug("Queue", "AddMetadataToQueue " + item.getTitle()
                    + " context= " + contextHolder.Value);

            // Positions the renderer on the last local item so the native add appends; with 3
            // items that is goToIndex(2), and with none goToIndex(0).
            int index = items.size();
            if (index > 0)
                goToIndex(--index);
            else
                goToIndex(0);

        } catch (Throwable t) {
            Logger.error("Queue", "Add metadata failed with " + t.getMessage());
            return false;
        }

        // The pending-bookmark decision is made while the item is not yet in the list.
        updatePendingBookmark(item);
        item.setBeamContent(true);

        // avoid duplicates
        if (add) {
            items.add(item);
        }

        /*
         * Add bookmark for playback
         */
        String metadata = null;
        // A custom map is turned into a native metadata string; without a map, null is passed as
        // the metadata.
        if (metadataMap != null) {
            Logger.verbose("Queue",
                    "Adding custom metadata: " + metadataMap.toString());
            metadata = createMetadataJni(decoded, metadataMap);
        }

        int res = tm_dmr_cp_j.tm_queue_add_metadata_jni(contextHolder.Value,
                metadata, item.getTitle(), item.getTitle());
        Thread.yield();

        if (res != 0) {
            Logger.error("Queue", "add to render queue failed with " + res);
            tm_nmc_common_j.castBoolReturn(res);

            // remove failed item from internal queue
            final int index = indexOf(item.getTitle());
            if (-1 != index) {
                items.remove(index);
                Logger.error("Queue", "Removed item from internal queue list.");
            }
            return false;
        } else {
            Logger.debug("Queue", "added " + item.getTitle() + " to Q");
        }

        // Forces the item's metadata to be refreshed from the renderer's current entry and starts
        // loading its art.
        refreshItemMetadata(indexOf(item.getTitle()), true);

        return true;
    }

    /**
     * "&amp;" is replaced last so that an escaped entity is not decoded twice. For example,
     * "&amp;lt;" becomes "&lt;", not "<".
     */
    private String unescapeXml(String str) {
        // Null and strings without '&' are returned unchanged.
        if (str != null && str.contains("&")) {
            return str.replace("&quot;", "\"").replace("&apos;", "'")
                    .replace("&gt;", ">").replace("&lt;", "<")
                    .replace("&amp;", "&");
        } else
            return str;
    }

    /**
     * Seek position to apply once playback of a transferred queue starts.
     */
    public int getPendingSeek() {
        return state.pendingSeek;
    }

    public void setPendingSeek(int position) {
        state.pendingSeek = position;
    }

    public String getPendingSeekTime() {
        return state.pendingSeekTime;
    }

    /**
     * attempt to seek to previous position.
     */
    public void applyPendingSeek() {
        // A pending time takes precedence over a pending percent. The seeks are queued as
        // commands, and the seek handlers restore savedVolume. Without seek capability no seek
        // will run, so the volume is restored here instead. Both pending values are cleared either
        // way.
        if (state.pendingSeek > 0 || state.pendingSeekTime != null) {
            if (getSeekCapabilities() > 0) {
                if (state.pendingSeekTime != null) {
                    seekToTime(state.pendingSeekTime);
                } else
                    seekTo(state.pendingSeek);
            } else {
                if (savedVolume != -1) {
                    setVolume(savedVolume);
                    savedVolume = -1;
                }
            }
            state.pendingSeek = -1;
            state.pendingSeekTime = null;
        }
    }

    /**
     * Get the formatted time.
     * 
     * @return The formatted time.
     */
    public String getPlayTime() {
        // estimate the position from the last polled timestamp
        long now = System.currentTimeMillis();
        // The position is estimated as the cached seconds plus the whole seconds since the last
        // poll. For example, a cached 100 s and a poll 4500 ms ago give 4 + 100 = 104 s. The
        // estimate adds elapsed time whatever the play state is.
        long duration = TimeUtils.parseDuration(state.title);
        long millis = now - lastPollTime;

        int seconds = (int) (millis / 1000) + (int) duration;

        // After more than 10 seconds, an async poll is queued and the last polled string is
        // returned unchanged.
        if (millis / 1000 > 10) {
            requestPlayState();
            return state.title;
        } else
            return TimeUtils.formatDuration(seconds, 30);
    }

    /**
     * Get the duration of the current track.
     * 
     * @return The duration of the current track
     */
    public String getTrackDuration() {
        return state.duration;
    }

    private boolean pauseRenderer() {
        boolean bRet;
        try {
            // The same native call serves both directions: false pauses here, and true resumes in
            // resumeRenderer.
            int i = tm_dmr_cp_j.tm_dmrcp_pause_jni(contextHolder.Value, false);
            bRet = (i == 0) ? true : false;
            Logger.debug("Queue", "Renderer Queue Paused OK=" + bRet);
        } catch (Exception ex) {
            bRet = false;
        }
        return bRet;
    }

    private boolean resumeRenderer() {
        boolean bRet;
        try {
            bRet = true;
            if (tm_dmr_cp_j.tm_dmrcp_pause_jni(contextHolder.Value, true) != 0) {
                bRet = false;
            }
            Logger.debug("Queue", "Renderer Queue Resumed OK=" + bRet);
        } catch (Exception ex) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Asynchronous request to stop the renderer.
     * 
     * @return True if the request was accepted.
     */
    public boolean requestStop() {
        // Every request starts its own thread. Each thread runs all uncompleted commands, so one
        // thread may find its command already run by an earlier thread.
        boolean added = callbackQueue.getCommands().add(
                callbackQueue.new QueuedCommand(QueueCmds.CMD_STOP, 0, null,
                        null));
        if (added) {
            new Thread(commandRunnable).start();
        }
        return added;
    }

    /**
     * Synchronous command to stop the renderer.
     * 
     * @return True if the command was successful.
     */
    public boolean stop() {
        // Runs on the caller's thread, outside the contextHolder lock, and reports no error on
        // failure.
        return stopRenderer();
    }

    private boolean stopRenderer() {
        boolean bRet = true;
        try {
            int i = tm_dmr_cp_j.tm_dmrcp_stop_jni(contextHolder.Value);
            bRet = (i == 0) ? true : false;
            Logger.debug("Queue", "Renderer Queue Stopped OK=" + bRet);
        } catch (Exception ex) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Skips to the specified index in the source queue
     * 
     * @param index
     *            - specified index in source queue
     * @return True if successful; false otherwise.
     */
    private boolean skipTo(int index) {
        // Mirrors the queue before skipping; the play index and remaining count written by the
        // native skip are discarded.
        notifyActivity();
        enqueueAll(items);
        tm_int32_class_j playindex = new tm_int32_class_j(0);
        tm_int32_class_j remaining = new tm_int32_class_j(0);
        return tm_dmr_cp_j.tm_queue_skip_jni(contextHolder.Value, index,
                playindex, remaining) == 0;
    }

    /**
     * Asynchronous request to play the renderer.
     * 
     * @return True if the request was accepted.
     */
    public boolean requestPlay() {
        // The state is set to TRANSITIONING before the command runs. CMD_PLAY then plays the
        // renderer's current play index through playAtIndex.
        state.playState = RendererPlayState.RENDERER_TRANSITIONING;
        boolean added = callbackQueue.getCommands().add(
                callbackQueue.new QueuedCommand(QueueCmds.CMD_PLAY, 0, null,
                        null));
        if (added) {
            new Thread(commandRunnable).start();
        }
        return added;
    }

    /**
     * Send a play message to the renderer.
     * 
     * @return True if the renderer was successfully started.
     */
    private boolean playRenderer() {
        // With an empty local list, nothing is sent and false is returned, and playError keeps its
        // previous value.
        boolean bRet = false;
        try {
            Logger.debug("Queue", "OnPlay() QueueType="
                    + queueType.toString());

            if (items.size() > 0) {
                state.playState = RendererPlayState.RENDERER_TRANSITIONING;

                // ask whether the renderer supports the current item
                tm_string_class_j supported = new tm_string_class_j("");
                // Asks the renderer whether it supports its current entry, and plays only when the
                // answer is "true" (case ignored).
                tm_dmr_cp_j.tm_queue_extract_metadata_jni(
                        contextHolder.Value, "Supported", 0, supported);

                if (supported.Value.equalsIgnoreCase("true")) {
                    int i = tm_dmr_cp_j.tm_dmrcp_play_jni(
                            contextHolder.Value, playMode);
                    Logger.debug("Queue", " PLAY REQUEST result = " + i
                            + "  tm_dmr_cp_j.tm_dmrcp_play_jni(mContext, "
                            + "tm_dmr_cp_j.PLAY_NORMAL);");
                    bRet = i == 0 ? true : false;
                    // playError is set on each attempt, so commandRunnable's
                    // reportError(playError) names the cause of this particular failure.
                    playError = RendererQueueError.ERROR_PLAY_FAILED;
                } else {
                    Logger.error("Queue", "PLAY REQUEST format not supported.");
                    playError = RendererQueueError.ERROR_FORMAT_NOT_SUPPORTED;
                    bRet = false;
                }

                if (!bRet) {
                    // refresh state
                    state.playState = getPlayStateInfo().state;
                }
            }
        } catch (Exception ex) {
            Logger.error(
                    "Queue",
                    " PLAY REQUEST result = EXCEPTION  tm_dmr_cp_j.tm_dmrcp_play_jni(mContext, tm_dmr_cp_j.PLAY_NORMAL);");
            bRet = false;
        }

        return bRet;
    }

    /**
     * Play the selected index.
     * 
     * @return True if the play request was handled.
     */
    public boolean playIndex(int index) {
        // The index is checked against the local list now, and again in playAtIndex, because the
        // list can change before the command runs.
        boolean bRet = false;
        if (index < 0 || index >= items.size()) {
            Logger.error("Queue",
                    "Request to Play invalid index.  index=" + index
                            + "  mQueue.size()=" + items.size());
            return bRet;
        }

        Logger.verbose("Queue", " Send play command");
        state.playState = RendererPlayState.RENDERER_TRANSITIONING;
        bRet = callbackQueue.getCommands().add(
                callbackQueue.new QueuedCommand(QueueCmds.CMD_PLAY_INDEX,
                        index, null, null));
        if (bRet) {
            new Thread(commandRunnable).start();
        }
        return bRet;
    }

    private boolean playAtIndex(int index) {
        // Suspension handling and mirroring happen before the lock is taken. The lock is
        // reentrant, so calls from commandRunnable, which already holds contextHolder, go straight
        // through.
        notifyActivity();
        // mirror local queue to current Source
        enqueueAll(items);

        synchronized (contextHolder) {
            boolean bRet = false;
            try {
                if (index < 0 || index >= items.size()) {
                    Logger.error("Queue",
                            "Request to Play invalid index.  index=" + index
                                    + "  mQueue.size()=" + items.size());
                    return bRet;
                }

                if (goToIndex(index)) {
                    // turn off shuffle before playing index.
                    int mode = getPlayMode();
                    // setPlayMode(0) clears every user mode bit, not just bit 2, for the duration
                    // of the play. For example, mode 3 becomes 0 while playing and is then set
                    // back to 3.
                    if ((mode & 2) == 2) {
                        setPlayMode(0);
                    }
                    bRet = playRenderer();
                    // restore mode
                    if (mode != getPlayMode())
                        setPlayMode(mode);
                } else {
                    Logger.error("Queue", "Unable to go to play index");
                }
            } catch (Exception ex) {
                bRet = false;
            }
            return bRet;
        }
    }

    /**
     * Play the bookmark.
     * 
     * @param bookmark
     *            The bookmark.
     * @return True if the request was accepted.
     */
    public boolean playBookmark(String bookmark) {
        state.playState = RendererPlayState.RENDERER_TRANSITIONING;
        boolean added = callbackQueue.getCommands().add(
                callbackQueue.new QueuedCommand(QueueCmds.CMD_PLAY_BOOKMARK, 0,
                        bookmark, null));
        if (added) {
            new Thread(commandRunnable).start();
        }
        return added;
    }

    /**
     * Synchronous play on the caller's thread; unlike CMD_PLAY_BOOKMARK, a failure is not reported
     * through reportError.
     */
    public boolean playBookmarkNow(String bookmark) {
        return playBookmarkSync(bookmark);
    }

    /**
     * Play the bookmark.
     * 
     * @param bookmark
     *            The bookmark.
     * @return True if the bookmark is successfully played.
     */
    private boolean playBookmarkSync(String bookmark) {
        // Metadata items are played by their local index through playAtIndex. Any other bookmark,
        // including one not in the local list, is located on the renderer with goToBookmark, and
        // the renderer plays its current entry.
        notifyActivity();
        // mirror local queue to current Source
        enqueueAll(items);

        boolean bRet = false;
        try {
            QueueItem item = findItem(bookmark);
            if (item != null && item.isBeamContentInMetadata()) {
                int i = indexOf(item.getTitle());
                bRet = playAtIndex(i);
            } else {
                if (goToBookmark(bookmark)) {
                    // turn off shuffle before playing index.
                    int mode = getPlayMode();
                    if ((mode & 2) == 2) {
                        setPlayMode(0);
                    }
                    bRet = playRenderer();
                    // restore mode
                    if (mode != getPlayMode())
                        setPlayMode(mode);
                } else {
                    bRet = false;
                }
            }
        } catch (Exception ex) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Return the play index of the current QueueItem.
     * 
     * @return The play index of the current QueueItem
     */
    public int getPlayIndex() {
        // On a nonzero result or an exception, the cached index and remaining count are kept, so
        // the method returns the last known index, which may be -1.
        tm_int32_class_j playindex = new tm_int32_class_j(0);
        tm_int32_class_j remainingOut = new tm_int32_class_j(0);

        try {
            int i = tm_dmr_cp_j.tm_queue_get_playindex_jni(
                    contextHolder.Value, playindex, remainingOut);
            if (i == 0) {
                state.playIndex = playindex.Value;
                remaining = remainingOut.Value;
            }
        } catch (Exception ex) {

        }

        return state.playIndex;
    }

    public int getCurrentIndex() {
        // Uses the cache when known and queries the renderer only while it is -1, so a stale index
        // persists until a callback or getPlayIndex updates it.
        return state.playIndex > -1 ? state.playIndex : getPlayIndex();
    }

    /**
     * Get the number of QueueItem in the Queue
     * 
     * @return The number of QueueItem in the Queue
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * Get the number of items in the renderer queue.
     * 
     * @return The number of items in the renderer queue
     */
    public int fetchItemCount() {
        // On failure, returns the last known count, which queueCallback also adjusts on add and
        // remove events.
        tm_int32_class_j countOut = new tm_int32_class_j(0);
        try {
            int i = tm_dmr_cp_j.tm_queue_get_count_jni(contextHolder.Value,
                    countOut);
            if (i == 0) {
                itemCount = countOut.Value;
            }
        } catch (Exception ex) {
        }
        return itemCount;
    }

    /**
     * Get the current bookmark.
     * 
     * @return The current bookmark
     */
    public String getCurrentBookmark() {
        // An index of -1 or one beyond the list makes items.get throw; the error is logged and ""
        // is returned.
        try {
            QueueItem item = items.get(getCurrentIndex());
            if (item != null) {
                return item.getTitle();
            }
        } catch (Exception ex) {
            Logger.error("Queue", "Error retrieving current bookmark. "
                    + ex.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Enable playback for this index.
     * 
     * @param index
     * @return True if the renderer moved to the index.
     */
    public boolean goToIndex(int index) {
        Logger.debug("Queue", "GoIndex " + index);
        synchronized (contextHolder) {
            boolean bRet = false;
            try {
                // castBoolReturn turns the native result code into the boolean; any exception
                // counts as false.
                bRet = tm_nmc_common_j
                        .castBoolReturn(tm_dmr_cp_j
                                .tm_queue_go_index_jni(contextHolder.Value,
                                        index));
                Logger.debug("Queue", "tm_queue_go_index_jni(" + index
                        + ") OK=" + bRet);

            } catch (Exception ex) {
                bRet = false;
            }
            return bRet;
        }
    }

    /**
     * Navigate to the local bookmark.
     * 
     * @param bookmark
     *            Bookmark name.
     * @return True if the bookmark is successfully set.
     */
    public boolean goToBookmark(String bookmark) {
        boolean bRet = false;
        try {
            // Unlike goToIndex, this navigation runs without the contextHolder lock.
            bRet = tm_nmc_common_j
                    .castBoolReturn(tm_dmr_cp_j.tm_queue_go_bookmark_jni(
                            contextHolder.Value, bookmark));
        } catch (Exception ex) {
        }
        return bRet;
    }

    /**
     * Return the local play state.
     * 
     * @return The local play state
     */
    public RendererPlayState getPlayState() {
        // Cached value only; no native call is made.
        return state.playState;
    }

    public PlayStateInfo getPlayStateInfo() {
        // May poll the renderer or return an estimate, depending on fetchPlayState's 10-second
        // rule.
        return fetchPlayState();
    }

    /**
     * Asynchronous request to update the play state of the remote renderer.
     * 
     */
    public void requestPlayState() {
        // Unlike the other requests, this starts a thread whatever add returns.
        callbackQueue.getCommands().add(
                callbackQueue.new QueuedCommand(QueueCmds.CMD_GET_PLAYSTATE, 0,
                        null, null));
        new Thread(commandRunnable).start();

    }

    /**
     * Return the play state of the remote renderer.
     * 
     * @return info The state of the remote renderer
     */
    private PlayStateInfo fetchPlayState() {
        PlayStateInfo info = null;
        long now = System.currentTimeMillis();
        long timediff = now - lastPollTime;
        int stamp = (int) (timediff / 1000);

        // Polls the renderer when more than 10 whole seconds have passed since the last poll, or
        // when the cached position parses to zero. Because stops reset the position to 00:00:00, a
        // stopped renderer is polled on every call.
        if (stamp > 10 || TimeUtils.parseDuration(state.title) == 0) {
            // lastPollTime is taken before the native call, so the estimate below counts from the
            // moment the request was made.
            lastPollTime = now;
            tm_int32_class_j renderState = new tm_int32_class_j(0);
            tm_string_class_j timeStamp = new tm_string_class_j("");
            tm_string_class_j totalStamp = new tm_string_class_j("");

            // The result is not checked. If the call leaves the holders untouched, state code 0
            // maps to RENDERER_STOPPED and the time strings stay empty.
            tm_nmc_common_j
                    .castBoolReturn(tm_dmr_cp_j.tm_dmrcp_get_state_jni(
                            contextHolder.Value, renderState, 0, timeStamp, 0,
                            totalStamp));
            try {
                RendererPlayState state_ = this.state.playState;
                // Codes without a mapping make toPlayState throw; the catch below swallows it and
                // the method returns null.
                RendererPlayState new_state = toPlayState(renderState.Value);
                if (state_ != new_state) {
                    this.state.playState = new_state;
                    if (listener != null)
                        listener.onStateChanged(state.playIndex, state.playState);
                }

                // compare last timestamp to current. notify listeners
                // if different.
                if (!this.state.title.matches(timeStamp.Value)) {
                    // A stopped renderer always caches 00:00:00 whatever position it reports,
                    // while the returned info still carries the raw polled string.
                    if (new_state == RendererPlayState.RENDERER_STOPPED) {
                        this.state.title = "00:00:00";
                    } else {
                        this.state.title = timeStamp.Value;
                    }
                    this.state.duration = totalStamp.Value;

                    if (listener != null)
                        listener.onTimeChanged(this.state.title,
                                totalStamp.Value);
                }

                Logger.verbose("Queue", "dmr time stamp " + this.state.title);
                info = new PlayStateInfo(new_state, timeStamp.Value,
                        totalStamp.Value);

            } catch (Exception e) {
            }
        } else {
            // Estimate without a native call and without touching lastPollTime. For example, a
            // poll 7.9 s ago (stamp 7) and a cached 30 s give 37 s.
            String newStamp = TimeUtils.formatDuration(
                    stamp + TimeUtils.parseDuration(state.title), 30);

            Logger.verbose("Queue", "estimated time stamp " + newStamp);

            if (listener != null)
                listener.onTimeChanged(newStamp, state.duration);

            info = new PlayStateInfo(state.playState, newStamp, state.duration);
        }
        return info;
    }

    /**
     * Return the track information for the remote renderer.
     * 
     * @return TrackInfo The track information for the remote renderer.
     */
    private TrackInfo fetchTrackInfo() {
        // Reads each field in turn into one reused holder, all under the contextHolder lock. Any
        // exception returns null, which refreshItemMetadata treats as nothing to update.
        TrackInfo info = null;
        try {
            synchronized (contextHolder) {
                tm_string_class_j tmpString = new tm_string_class_j("");
                tm_int32_class_j volume = new tm_int32_class_j(0);

                // Artist
                tm_dmr_cp_j.tm_queue_extract_metadata_jni(
                        contextHolder.Value, "Artist", 0,
                        tmpString);
                String artist = tmpString.Value;
                // The holder is reset between reads, so a read that writes nothing leaves ""
                // instead of the previous field's value.
                tmpString.Value = "";

                // Album
                tm_dmr_cp_j.tm_queue_extract_metadata_jni(
                        contextHolder.Value, "Album", 0,
                        tmpString);

                String album = tmpString.Value;
                tmpString.Value = "";

                // Title
                tm_dmr_cp_j.tm_queue_extract_metadata_jni(
                        contextHolder.Value, "Title", 0,
                        tmpString);
                String title = tmpString.Value;
                tmpString.Value = "";

                // ArtUri
                tm_dmr_cp_j.tm_queue_extract_metadata_jni(
                        contextHolder.Value, "AlbumArtURI",
                        0, tmpString);
                String artUri = tmpString.Value;
                Logger.debug("Queue", "AlbumArtURI=" + tmpString.Value);
                tmpString.Value = "";

                // ObjectType
                tm_dmr_cp_j.tm_queue_extract_metadata_jni(
                        contextHolder.Value, "ObjectType", 0,
                        tmpString);
                String type = tmpString.Value;
                tmpString.Value = "";

                // Volume
                tm_dmr_cp_j.tm_dmrcp_get_volume_percent_jni(
                        contextHolder.Value, volume);
                int volumePercent = volume.Value;
                tmpString.Value = "";

                // GetBookmark
                tm_dmr_cp_j.tm_queue_get_bookmark_jni(contextHolder.Value,
                        8192, tmpString);
                String bookmark = tmpString.Value;
                Logger.debug("Queue", "bookmark=" + tmpString.Value);

                info = new TrackInfo(artist, album, title, artUri, type,
                        volumePercent, bookmark);
            }
        } catch (Exception ex) {
        }
        return info;
    }

    /**
     * Return the metadata of the item currently loaded on the renderer.
     * 
     * @return The current metadata of the renderer.
     */
    public ImageCache2 getCurrentMetadata() {
        // One fresh holder per field and no lock. The result is compared with
        // state.currentMetadata by isMetadataChanged before listeners see it.
        tm_string_class_j tmpString = new tm_string_class_j("");
        tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHolder.Value,
                "Title", 0, tmpString);
        String title = tmpString.Value;

        tmpString = new tm_string_class_j("");
        tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHolder.Value,
                "Artist", 0, tmpString);
        String artist = tmpString.Value;

        tmpString = new tm_string_class_j("");
        tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHolder.Value,
                "ObjectType", 0, tmpString);
        String obtype = tmpString.Value;

        tmpString = new tm_string_class_j("");
        tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHolder.Value,
                "Date", 0, tmpString);
        String date = tmpString.Value;

        tmpString = new tm_string_class_j("");
        tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHolder.Value,
                "Resource@Size", 0, tmpString);
        String size = tmpString.Value;

        tmpString = new tm_string_class_j("");
        tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHolder.Value,
                "Resource@Duration", 0, tmpString);
        String duration = tmpString.Value;

        tmpString = new tm_string_class_j("");
        tm_dmr_cp_j.tm_queue_extract_metadata_jni(contextHolder.Value,
                "AlbumArtURI", 0, tmpString);
        String arturi = tmpString.Value;

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Title", title);
        map.put("Artist", artist);
        map.put("ObjectType", obtype);
        map.put("Date", date);
        map.put("Resource@Size", size);
        map.put("Resource@Duration", duration);
        map.put("AlbumArtURI", arturi);

        return new ImageCache2(-1, map);
    }

    /**
     * Load the specified metadata into the queue.
     * 
     * @param metadata
     *            The specified metadata
     * @return True if the metadata has been loaded into the queue.
     */
    public boolean loadMetadata(ImageCache2 metadata) {
        // Replaces the local list with one item and clears the native queue directly. Unlike
        // clearRenderer, it does not stop playback or reset the cached state. The item is not
        // added to the renderer here.
        items.clear();
        tm_dmr_cp_j.tm_queue_clear_jni(contextHolder.Value);
        QueueItem item = callbackQueue.new QueueItem(
                metadata.getString("nmc:bookmark"), metadata);
        item.updateBeamMetadata(true);
        items.add(item);

        state.loadedMetadata = metadata;

        if (listener != null) {
            listener.onMetadataChanged(metadata);
        }
        return true;
    }

    /**
     * Add the specified metadata into the queue.
     * 
     * @param metadata
     * @return True
     */
    public boolean addMetadata(ImageCache2 metadata) {
        // Local list only: no native add and no duplicate check, and the result is always true.
        QueueItem item = callbackQueue.new QueueItem(
                metadata.getString("nmc:bookmark"), metadata);
        item.updateBeamMetadata(true);
        items.add(item);
        return true;
    }

    /**
     * Set the local and remote volume level of the Renderer associated with
     * this Queue.
     * 
     * @param volumePercent
     *            percentage value between 0 and 100.
     * @return True if the operation was successful.
     */
    public boolean setVolume(int volumePercent) {
        // Skips the native call when the level equals the cache: with 40 cached, setVolume(40)
        // returns true at once. On success, volumeChanged suppresses the echo in the next
        // DmrChangedVolume status.
        boolean bRet = true;
        try {
            if (volumePercent != state.volume) {
                bRet = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j
                        .tm_dmrcp_set_volume_percent_jni(contextHolder.Value,
                                volumePercent));
                if (bRet) {
                    state.volume = volumePercent;
                    volumeChanged = true;
                }
            }
        } catch (Exception ex) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Get the volume level of the Renderer associated with this Source.
     * 
     * @return The volume level of the Renderer associated with this Source
     */
    public int fetchVolume() {
        // The native result code is ignored, and an exception yields 0; either way the cache takes
        // the value.
        tm_int32_class_j volumePercent = new tm_int32_class_j(0);

        try {
            tm_dmr_cp_j.tm_dmrcp_get_volume_percent_jni(contextHolder.Value,
                    volumePercent);
        } catch (Exception e) {
            volumePercent.Value = 0;
        }
        state.volume = volumePercent.Value;
        return volumePercent.Value;
    }

    /**
     * When the volume is unknown, returns 50 at once and fetches the real level on a new thread,
     * which then calls onVolumeChanged. Each call made while the cache is -1 starts another
     * thread.
     */
    public int getVolume() {
        if (state.volume != -1) {
            return state.volume;
        } else {
            Thread t = new Thread() {
                @Override
                public void run() {
                    state.volume = fetchVolume();
                    if (listener != null)
                        listener.onVolumeChanged(state.volume);
                }
            };
            t.start();
            // return default value while thread runs
            return 50;
        }
    }

    /**
     * An exception yields 0; applyPendingSeek only tests whether the value is above 0.
     */
    public int getSeekCapabilities() {
        tm_int32_class_j caps = new tm_int32_class_j(0);
        try {
            tm_dmr_cp_j.tm_dmrcp_get_seek_capabilities_jni(
                    contextHolder.Value, caps);
        } catch (Exception e) {
            caps.Value = 0;
        }
        return caps.Value;
    }

    /**
     * The percent travels in the command's position field with a null label, which selects the
     * percent branch of CMD_SEEK.
     */
    public boolean seekTo(int percent) {
        boolean added = callbackQueue.getCommands().add(
                callbackQueue.new QueuedCommand(QueueCmds.CMD_SEEK, percent,
                        null, null));
        if (added) {
            new Thread(commandRunnable).start();
        }
        return added;
    }

    private boolean seekPercentNow(int percent) {
        // Clearing lastPollTime makes the next fetchPlayState poll the new position instead of
        // extrapolating the old one.
        lastPollTime = 0;
        boolean bRet = true;
        try {
            bRet = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j
                    .tm_dmrcp_seek_percent_jni(contextHolder.Value, percent));
            Logger.debug("Queue", "Seek request " + percent + "% OK=" + bRet);

            // restore volume muted for a pending seek
            if (savedVolume != -1) {
                setVolume(savedVolume);
                savedVolume = -1;
            }

            // resume playback if the renderer is paused.
            if (bRet && state.playState == RendererPlayState.RENDERER_PAUSED_PLAYBACK) {
                resumeRenderer();
            }
        } catch (Exception e) {
            bRet = false;
            Logger.error("Queue", "unable to seek.");
        }
        return bRet;
    }

    /**
     * A non-null label selects the time branch of CMD_SEEK; the position field is unused at 0.
     */
    public boolean seekToTime(String time) {
        boolean added = callbackQueue.getCommands().add(
                callbackQueue.new QueuedCommand(QueueCmds.CMD_SEEK, 0, time,
                        null));
        if (added) {
            new Thread(commandRunnable).start();
        }
        return added;
    }

    private boolean seekTimeNow(String time) {
        lastPollTime = 0;
        boolean bRet = true;
        try {
            QueueItem item = items.get(getCurrentIndex());

            // The parsed seconds are turned into milliseconds for the native call: a time parsed
            // as 120 seconds becomes 120000.
            long millis = TimeUtils.parseDuration(time) * 1000;

            bRet = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j
                    .tm_dmrcp_seek_time_jni(contextHolder.Value, millis));
            Logger.debug("Queue", "Seek request " + time + "% OK=" + bRet);

            // restore volume muted for a pending seek
            if (this.savedVolume != -1) {
                setVolume(savedVolume);
                savedVolume = -1;
            }

            // resume playback if the renderer is paused.
            if (bRet && state.playState == RendererPlayState.RENDERER_PAUSED_PLAYBACK) {
                resumeRenderer();
            }

        } catch (Exception e) {
            bRet = false;
            Logger.error("Queue", "unable to seek.");
        }
        return bRet;
    }

    /**
     * Set the delay between slides to delay
     * 
     * @param delay
     *            The delay between slides (in seconds)
     * @return True if the operation was successful.
     */
    private boolean setSlideshowDelay(String delay) {
        boolean bRet;
        tm_string_class_j retValue = new tm_string_class_j("");
        try {
            // With items queued, playback is stopped, the delay is set through an ioctl command
            // string, and playback restarts at the same index, going through playAtIndex's
            // mirroring and activity notice.
            int playIndex = getCurrentIndex();
            int queueSize = items.size();

            if (queueSize > 0)
                stopRenderer();

            bRet = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j
                    .tm_dmrcp_ioctl_jni(contextHolder.Value,
                            "DMRSetSlideshowDelay " + delay, 0, retValue));
            Logger.debug("Queue", "onSetSlideShowInterval to " + delay
                    + " OK=" + bRet);

            if (queueSize > 0)
                playAtIndex(playIndex);

        } catch (Exception ex) {
            Logger.error("Queue", "onSeltSlideShowInterval failed");
            bRet = false;
        }
        return bRet;
    }

    /**
     * Set the play mode for the Source
     * 
     * @param mode
     *            - play mode flags
     * @return True
     */
    public boolean setPlayMode(int mode) {
        // Always returns true; the native result is ignored. The stored playMode is what
        // playAtIndex and playBookmarkSync save and restore.
        userPlayMode = mode;
        playMode = userPlayMode | baseMode;
        tm_dmr_cp_j.tm_dmrcp_set_playmode_jni(contextHolder.Value, playMode);
        return true;
    }

    /**
     * Get the last set play mode for this Source.
     * 
     * @return The last set play mode for this Source
     */
    public int getPlayMode() {
        return playMode;
    }

    private void reportError(RendererQueueError error) {
        // Listeners of the session get an event with no payload and must read getLastError; the
        // PlaybackListener gets the error directly.
        lastError = error;
        callbackQueue.notifyListeners(new CallbackEvent(
                RendererCallbackType.CALLBACK_ERROR, null, null, null, null));
        if (listener != null)
            listener.onError(error);
    }

    public RendererQueueError getLastError() {
        return lastError;
    }

    private boolean hasPendingBookmark() {
        return (state.pendingBookmark != null && state.pendingBookmark.length() > 0);
    }

    // if the currently loaded bookmark does not exist in the queue yet,
    // remember it so we can automatically play it when it is added.
    private void updatePendingBookmark(QueueItem item) {
        // we made a previous request to play this queue
        boolean hasPendingBookmark = hasPendingBookmark();

        // firstItem is true when the list is empty or its first item is not yet flagged as on the
        // renderer, meaning no mirrored queue exists yet.
        final boolean firstItem = items.size() != 0 && items.get(0).isBeamContent() ? false
                : true;

        // A pending bookmark is set only when none exists. Metadata items always qualify; on a
        // local device only audio-typed items or items in a MUSIC queue qualify; on other devices
        // every item qualifies. For example, an Image item in a PHOTOS queue on a local device
        // sets nothing, so queueCallback does not auto-play it.
        if (firstItem && !hasPendingBookmark) {
            if (item.isBeamContentInMetadata()) {
                state.pendingBookmark = item.getTitle();
            } else if (isLocalDevice()) {
                ImageCache2 meta = item.getMetadata();
                if (meta != null) {
                    String type = meta.getString("ObjectType");

                    if ((type != null && type.equalsIgnoreCase("Audio"))
                            || getQueueType() == Enums.QueueType.MUSIC) {
                        state.pendingBookmark = item.getTitle();
                    }
                }
            } else {
                state.pendingBookmark = item.getTitle();
            }
        }
    }

    private boolean isErrorStatus(String metadata) {
        // Only a DmrChangedStatus event is checked; the renderer's DmrPropStatus must equal
        // ERROR_OCCURRED, case ignored.
        if (metadata.equalsIgnoreCase("DmrChangedStatus")) {
            tm_string_class_j property = new tm_string_class_j("");

            tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(contextHolder.Value,
                    "DmrPropStatus", 0, 0, property);

            final String prop = property.Value;
            if (prop != null && prop.equalsIgnoreCase("ERROR_OCCURRED")) {
                return true;
            }
        }
        return false;
    }

    private void refreshItemMetadata(int index, boolean force) {
        Logger.debug("Queue", "checkAddMetadata");

        // Indices at or past the end are ignored. A negative index is not rejected here: items.get
        // throws and the caller's catch handles it.
        if (index < items.size()) {
            QueueItem item = items.get(index);

            if (item != null) {
                ImageCache2 meta = item.getMetadata();
                // An item without metadata gets an empty cache, and the refresh is forced.
                if (meta == null) {
                    meta = new ImageCache2(0, null);
                    force = true;
                }

                // The values come from the renderer's current entry, through fetchTrackInfo.
                TrackInfo info = fetchTrackInfo();

                if (info != null && meta != null && force) {
                    Logger.debug("Queue", "checkAddMetadata update");
                    meta.setValue("Title", info.title);
                    meta.setValue("Album", info.album);
                    meta.setValue("Artist", info.artist);
                    meta.setValue("nmc:icon", "nmc:icon");
                    meta.setValue("ObjectType", info.objectType);

                    if (item.getTitle().equals(state.pendingBookmark)) {
                        state.pendingBookmark = item.getTitle();
                    }

                    // The bookmark stored in the metadata is the item's title, the same key that
                    // findItem and indexOf match on.
                    meta.setValue("nmc:bookmark", item.getTitle());

                    try {
                        // The renderer's art URI becomes the source of the nmc:icon bitmap, which
                        // is reloaded at artWidth by artHeight. Failures are only logged; onIdle
                        // later pushes metadata once loading finishes.
                        meta.setBitmapMimeType("nmc:icon",
                                info.artUri);
                        artCache.reloadFromCache(meta, "nmc:icon",
                                artWidth, artHeight, true);
                    } catch (Throwable t) {
                        Logger.error("Queue",
                                "Unable to fetch bitmap. : "
                                        + t.getLocalizedMessage());
                    }
                }

                // Only an item that had no metadata receives the new cache; existing metadata was
                // updated in place. The pending-bookmark check is repeated because the item's
                // ObjectType is now known.
                if (item.getMetadata() == null) {
                    item.setMetadata(meta);
                    updatePendingBookmark(item);
                }
            }
        }
    }

    // re-order the cache if items were sorted/shuffled on the renderer.
    private void resortQueue() {
        // Walks renderer positions 0 to count - 1, reads the bookmark at each, and moves the
        // matching local item to that position. For example, local [A,B,C] against renderer
        // [C,A,B]: at 0, C is found at 2 and moved to 0, giving [C,A,B]; positions 1 and 2 already
        // match.
        try {
            int previousIndex = getCurrentItemIndex();
            // If the native count query fails, the cached itemCount sets the limit.
            int limit = fetchItemCount();

            for (int index = 0; index < limit; index++) {
                goToIndex(index);
                tm_string_class_j bookmarkOut = new tm_string_class_j("");
                tm_dmr_cp_j.tm_queue_get_bookmark_jni(contextHolder.Value,
                        8192, bookmarkOut);
                String b = bookmarkOut.Value;

                int esatIndex = indexOf(b);
                if (esatIndex > -1 && esatIndex != index) {
                    Logger.info("Queue", "Resorting to position " + index
                            + ".  bookmark " + b);
                    QueueItem mvItem = items.remove(esatIndex);
                    if (index != limit) {
                        items.add(index, mvItem);
                    } else
                        items.add(mvItem);
                }
            }

            goToIndex(previousIndex);

        } catch (Exception ex) {
            Logger.error("Queue",
                    "Error during resort cache.  " + ex.getLocalizedMessage());
        }
    }

    private boolean isMetadataChanged(ImageCache2 metadata) {
        ImageCache2 current = state.currentMetadata;
        // A null on either side counts as changed.
        if (metadata == null || current == null) {
            return true;
        }

        boolean changed = true;

        // changed if any key is missing or differs from the current metadata
        for (String key : metadata.getKeys()) {
            // Returns true at the first key that is missing or different. For example, cached
            // {Title:X, Artist:Y} against new {Title:X, Artist:Z} returns true at Artist. A map
            // with no keys also returns true, since changed is never cleared.
            if (current.hasValue(key)
                    && current.getString(key).equals(metadata.getString(key))) {
                changed = false;
                continue;
            }
            return true;
        }
        return changed;
    }

    /**
     * Translates lowercase query keys into the metadata keys that the queue and art cache read. A
     * null map returns null, which sends addMetadataItem to its URI-based fallback.
     */
    private ImageCache2 buildMetadata(HashMap<String, String> metadataMap) {
        ImageCache2 cache = null;

        if (metadataMap != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Title", metadataMap.get("title"));
            map.put("Artist", metadataMap.get("artist"));

            // The tests run in order on substrings: "photo" gives IMAGE, "music" or "audio" gives
            // AUDIO, "video" gives VIDEO, and a missing or other class gives UNKNOWN.
            String type = metadataMap.get("class");
            if (type == null) {
                map.put("ObjectType", Enums.ObjectType.UNKNOWN.toString());
            } else if (type.contains("photo")) {
                map.put("ObjectType", Enums.ObjectType.IMAGE.toString());
            } else if (type.contains("music")) {
                map.put("ObjectType", Enums.ObjectType.AUDIO.toString());
            } else if (type.contains("audio")) {
                map.put("ObjectType", Enums.ObjectType.AUDIO.toString());
            } else if (type.contains("video")) {
                map.put("ObjectType", Enums.ObjectType.VIDEO.toString());
            } else
                map.put("ObjectType", Enums.ObjectType.UNKNOWN.toString());

            map.put("nmc:bookmark", metadataMap.get("nmc:bookmark"));
            map.put("Album", metadataMap.get("album"));
            map.put("Genre", metadataMap.get("genre"));
            map.put("Date", metadataMap.get("date"));
            map.put("Resource@Duration", metadataMap.get("duration"));
            map.put("AlbumArtURI", metadataMap.get("albumArtURI"));
            map.put("AlbumArtURI.Count", "1");

            cache = new ImageCache2(-1, map);
            cache.setBitmapMimeType("nmc:icon",
                    metadataMap.get("albumArtURI"));
        }
        return cache;
    }

    /**
     * Inverse of buildMetadata, except that the class comes from this queue's type rather than
     * from the item. A null cache yields an empty, non-null map.
     */
    private HashMap<String, String> toQueryMap(ImageCache2 cache) {
        HashMap<String, String> map = new HashMap<String, String>();

        if (cache != null) {
            map.put("title", cache.getString(Enums.Metadata.TITLE.toString()));
            map.put("artist", cache.getString(Enums.Metadata.ARTIST.toString()));
            Enums.QueueType type = getQueueType();

            // Round trip: a MUSIC queue writes "audio", which buildMetadata maps back to AUDIO;
            // the default "Unknown" maps to UNKNOWN.
            switch (type) {
            case MUSIC:
                map.put("class", "audio");
                break;
            case PHOTOS:
                map.put("class", "photo");
                break;
            case VIDEOS:
                map.put("class", "video");
                break;
            default:
                map.put("class", "Unknown");
                break;
            }
            map.put("album", cache.getString(Enums.Metadata.ALBUM.toString()));
            map.put("genre", cache.getString(Enums.Metadata.GENRE.toString()));
            map.put("date", cache.getString(Enums.Metadata.DATE.toString()));
            map.put("duration",
                    cache.getString(Enums.Metadata.RESOURCE_DURATION.toString()));
            map.put("albumArtURI",
                    cache.getString(Enums.Metadata.ALBUMARTURI.toString()));
            map.put("AlbumArtURI.Count",
                    cache.getString(Enums.Metadata.ALBUMARTURI_COUNT.toString()));
        }
        return map;
    }

    private String createMetadataJni(String bookmark,
            HashMap<String, String> metadata) {
        String retVal = null;
        tm_string_class_j currentContent = new tm_string_class_j("");
        tm_string_class_j extracted = new tm_string_class_j("");

        // The query duration in seconds is converted to milliseconds for the native call.
        int duration = TimeUtils.parseDuration(metadata.get("duration"));
        duration *= 1000;

        String artUri = null;

        int res = tm_dmr_cp_j.tm_dmrcp_create_metadata_jni(
                contextHolder.Value, bookmark, artUri, duration,
                metadata.get("title"), metadata.get("artist"),
                metadata.get("album"), metadata.get("genre"),
                metadata.get("creator"), metadata.get("albumArtURI"),
                null, currentContent, extracted);

        // Returns the native metadata string, or null on a nonzero result, in which case
        // addMetadataItem passes null on to the queue add.
        if (0 == res) {
            retVal = currentContent.Value;
        }
        return retVal;
    }

    private Runnable commandRunnable = new Runnable() {
        @Override
        public void run() {
            // Under the contextHolder lock, attaches if needed and runs every uncompleted command
            // in list order. Each command's result overwrites contextReady, so a failure makes the
            // next run attach again.
            boolean isValid = false;
            int processed = 0;

            // avoid concurrent attempts to update queues
            synchronized (contextHolder) {
                // try to fetch new context if previous one is disconnected
                if (!contextReady)
                    contextReady = attach();

                Iterator<QueuedCommand> iter = callbackQueue.getCommands()
                        .iterator();
                try {
                    while (iter.hasNext()) {
                        QueuedCommand next = iter.next();
                        isValid = !next.getCompleted();

                        // mark for later removal
                        if (isValid) {
                            // Marked completed before it runs, so a thread entering later skips
                            // it, and it is removed even if it throws. An exception ends this
                            // pass; the commands after it stay uncompleted until another thread
                            // runs.
                            next.setCompleted(true);
                            switch (next.getCommand()) {
                            case CMD_ADD_QUEUE:
                                if (next.getPayload() instanceof QueueItem) {
                                    contextReady = addItem(
                                            (QueueItem) next.getPayload(),
                                            Integer.MAX_VALUE);
                                    if (!contextReady) {
                                        reportError(RendererQueueError.ERROR_ADD_FAILED);
                                    }
                                } else {
                                    Logger.error("Queue",
                                            "Could not add item to queue- invalid object type !");
                                    contextReady = false;
                                }
                                break;
                            case CMD_ADD_QUEUE_INDEX:
                                if (next.getPayload() instanceof QueueItem) {
                                    contextReady = addItem(
                                            (QueueItem) next.getPayload(),
                                            next.getPosition());
                                    if (!contextReady) {
                                        reportError(RendererQueueError.ERROR_ADD_FAILED);
                                    }
                                } else {
                                    Logger.error("Queue",
                                            "Could not add item to queue- invalid object type !");
                                    contextReady = false;
                                }
                                break;
                            case CMD_TRANSFER_QUEUE:
                                if (next.getPayload() instanceof TransferRequest) {
                                	contextReady = transferQueue((TransferRequest) next.getPayload());
                                } else {
                                    contextReady = false;
                                }
                                break;
                            case CMD_DELETE_QUEUE:
                                contextReady = deleteItem(next.getPosition());
                                break;
                            case CMD_CLEAR_QUEUE:
                                contextReady = clearRenderer();
                                break;
                            case CMD_EXPORT_QUEUE:
                            	if (next.getPayload() instanceof Observer) {
                            		exportQueue(next.getLabel(), (Observer) next.getPayload());
                            	} else {
                                    Logger.error("Queue",
                                            "Could not export queue - invalid object type !");
                            	}   
                            	break;
                            case CMD_STOP:
                                contextReady = stopRenderer();
                                if (!contextReady) {
                                    reportError(RendererQueueError.ERROR_STOP_FAILED);
                                }
                                break;
                            case CMD_PAUSE:
                                contextReady = pauseRenderer();
                                if (!contextReady)
                                    reportError(RendererQueueError.ERROR_PAUSE_FAILED);
                                break;
                            case CMD_RESUME:
                                contextReady = resumeRenderer();
                                break;
                            case CMD_PLAY:
                                // Plays whatever index the renderer reports as current, after
                                // mirroring the local queue.
                                contextReady = playAtIndex(getPlayIndex());
                                if (!contextReady) {
                                    reportError(playError);
                                }
                                break;
                            case CMD_PLAY_INDEX:
                                contextReady = playAtIndex(next.getPosition());
                                if (!contextReady) {
                                    reportError(playError);
                                }
                                break;
                            case CMD_PLAY_BOOKMARK:
                                contextReady = playBookmarkSync(next.getLabel());
                                if (!contextReady) {
                                    reportError(playError);
                                }
                                break;
                            case CMD_PLAY_SKIP:
                                // The skip result is ignored, and contextReady keeps its value.
                                skipTo(next.getPosition());
                                break;
                            case CMD_SEEK:
                                // A label means a time seek; otherwise the position field holds a
                                // percent.
                                String time = next.getLabel();
                                if (time != null)
                                    contextReady = seekTimeNow(time);
                                else
                                    contextReady = seekPercentNow(next
                                            .getPosition());
                                break;
                            case CMD_GET_TRACKINFO:
                                TrackInfo info = fetchTrackInfo();
                                callbackQueue.notifyListeners(new CallbackEvent(
                                        RendererCallbackType.CALLBACK_METADATA,
                                        null, null, info, null));
                                break;
                            case CMD_GET_PLAYSTATE:
                                PlayStateInfo playState = fetchPlayState();
                                callbackQueue.notifyListeners(new CallbackEvent(
                                        RendererCallbackType.CALLBACK_PLAYSTATE,
                                        null, null, null, playState));
                                break;
                            case CMD_SET_SLIDESHOW_DELAY:
                                contextReady = setSlideshowDelay(next.getLabel());
                                break;
                            case CMD_ADD_METADATA_QUEUE:
                                // A payload that is not a map is replaced by null, which gives
                                // fallback metadata built from the label. The result is ignored,
                                // and contextReady keeps its value.
                                if (next.getPayload() instanceof HashMap<?, ?>) {
                                    addMetadataItem(next.getLabel(),
                                            (HashMap<String, String>) next
                                                    .getPayload());
                                } else {
                                    addMetadataItem(next.getLabel(),
                                            (HashMap<String, String>) null);
                                }
                                break;
                            default:
                                break;
                            }
                            processed++;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("Queue",
                            "Failed to process queue command.  "
                                    + e.getLocalizedMessage());
                }

                // remove completed commands.
                int state = callbackQueue.getCommands().size();
                for (int i = state; i > 0; --i) {
                    QueuedCommand cmd = callbackQueue.getCommands()
                            .get(i - 1);
                    if (cmd != null && cmd.getCompleted()) {
                        callbackQueue.getCommands().remove(i - 1);
                    }
                }
            }
        }
    };

    /**
     * Handle 1 to 1 callbacks for queue.
     * 
     * @param contextId
     * @param playStateCode
     * @param playIndex
     * @param remainingCode
     */
    @Override
    public void queueCallback(int contextId, int playStateCode, int playIndex,
            int remainingCode) {
        // prevState is compared at the end to decide whether onStateChanged fires. A code that
        // toPlayState cannot map throws, is logged, and sends no CallbackEvent.
        RendererPlayState prevState = state.playState;
        remaining = remainingCode;

        Logger.debug("Queue", "queueCallback>>> nContext: " + contextId
                + " nPlayState: " + playStateCode + " nPlayIndex: " + playIndex
                + " nRemaining: " + remainingCode);
        try {
            RendererPlayState currentState = toPlayState(playStateCode);

            if (currentState == RendererPlayState.RENDER_QUEUE_ITEM_ADDED) {
                Logger.debug("Queue", "RENDER_QUEUE_ITEM_ADDED");
                // Adds 1 to the cached count and fills the new entry's metadata without forcing,
                // so existing metadata is left alone.
                itemCount++;
                refreshItemMetadata(playIndex, false);
                Logger.debug("Queue", "mIsAutoPlay is " + isAutoPlay);
                Logger.debug("Queue", "mIsAutoPlayPending is " + autoPlayPending);
                // While playing, the state is not replaced by the item-added value and no
                // auto-play is attempted.
                if (state.playState != RendererPlayState.RENDERER_PLAYING) {
                    state.playState = currentState;
                    // attempt to play the pending bookmark as soon as it is added.
                    if (autoPlayEnabled && hasPendingBookmark()) {
                        Logger.debug("Queue", "Automatic Play");
                        // With play mode bit 2 set, a plain play of the renderer's current index
                        // is queued instead of the pending bookmark.
                        if ((getPlayMode() & 2) == 2) {
                            Logger.debug("Queue", "Automatic Play random item");
                            requestPlay();
                        } else {
                            // get the index of the bookmark. this should now
                            // exist in the queue.
                            int index = indexOf(state.pendingBookmark);
                            Logger.debug("Queue", "Automatic Play index = "
                                    + index);

                            // start playing automatically!
                            if (index > -1) {
                                Logger.debug("Queue",
                                        "Automatic Play start playback.");
                                // The bookmark is cleared before playing, so later item-added
                                // events do not start it again.
                                state.pendingBookmark = "";
                                playIndex(index);
                            }

                        }
                    }
                }
            } else if (currentState == RendererPlayState.RENDER_QUEUE_ITEM_REMOVED) {
                Logger.debug("Queue", "RENDER_QUEUE_ITEM_REMOVED");
                itemCount--;
                state.playState = currentState;
            } else if (currentState == RendererPlayState.RENDERER_PLAYING) {
                state.playState = currentState;
                state.playIndex = playIndex;
                Logger.debug("Queue", "RENDERER_PLAYING");

                if (playIndex > -1 && playIndex < items.size()
                        && items.size() > 0) {
                    QueueItem item = items.get(playIndex);
                    if (item != null) {
                        // positionMs records the wall-clock time at which this entry started
                        // playing, and the listener learns the new index.
                        item.setPositionMs(System.currentTimeMillis());
                        if (listener != null)
                            listener.onPlayIndexChanged(playIndex);
                    }
                }
            } else if (currentState == RendererPlayState.RENDERER_STOPPED) {
                state.playState = currentState;
                // The position is reset and the next fetchPlayState is forced to poll. For an
                // entry that had started, setDurationMs receives the current wall-clock time.
                state.title = "00:00:00";
                lastPollTime = 0;
                Logger.debug("Queue", "RENDERER_STOPPED");

                if (playIndex < items.size() && playIndex >= 0) {
                    QueueItem item = items.get(playIndex);
                    if (item != null && item.getPositionMs() > 0) {
                        item.setDurationMs(System.currentTimeMillis());
                    }
                }
            } else if (currentState == RendererPlayState.RENDER_QUEUE_CLEARED) {
                state.playState = currentState;
                Logger.debug("Queue", "RENDER_QUEUE_CLEARED");
            } else if (currentState == RendererPlayState.RENDERER_NO_MEDIA_PRESENT) {
                state.playState = currentState;
                Logger.debug("Queue", "RENDERER_NO_MEDIA_PRESENT");
            } else if (currentState == RendererPlayState.RENDERER_PAUSED_PLAYBACK) {
                state.playState = currentState;
                Logger.debug("Queue", "RENDERER_PAUSED_PLAYBACK");
            } else if (currentState == RendererPlayState.RENDER_QUEUE_SHUFFLED) {
                Logger.debug("Queue", "RENDERER_QUEUE_SHUFFLED");
                // Rebuilds the local order after a shuffle and leaves playState unchanged.
                // Item-moved events fall through to the plain log below.
                resortQueue();
            } else
                Logger.debug("Queue", "state is " + currentState);

            // Every mapped event is forwarded, including those that changed no cached state.
            callbackQueue
                    .notifyListeners(new CallbackEvent(
                            RendererCallbackType.CALLBACK_QUEUE, null,
                            new QueueEvent(toPlayState(playStateCode),
                                    playStateCode, playIndex, remainingCode),
                            null, null));

            // notify on state change
            if (prevState != state.playState) {
                if (listener != null)
                    listener.onStateChanged(state.playIndex, state.playState);
            }

        } catch (Exception e) {
            Logger.error("Queue", "queueCallback Exception: context="
                    + contextId + "  " + e.getLocalizedMessage());            
        }
    }

    /**
     * Handle 1 to 1 status callbacks for queue.
     * 
     * @param contextId
     * @param rendererEvent
     * @param metadata
     */
    @Override
    public void statusCallback(int contextId, int rendererEvent, String metadata) {
        Logger.debug("Queue", "statusCallback>>> nContext: " + contextId
                + " nRendererEvent: " + rendererEvent + " strMetadata: "
                + metadata);

        // Event codes with bit 0x4000 set go to the first switch, and the other handled codes
        // match toPlayState's transport codes. Whatever the code, the metadata string is checked
        // afterwards for metadata and volume changes.
        RendererPlayState prevState = state.playState;

        if ((rendererEvent & 0x4000) == 0x4000) {
            switch (rendererEvent) {
            /**************** DMR Discovery Callbacks *******************/
            case 0x4002:
                Logger.info("Queue",
                        "NMC renderer status callback DETECTED. Context="
                                + contextId + " Metadata=" + metadata);
                // Both discovery events re-navigate the context through resetContext. Renderer
                // loss is reported as an error only when the event's metadata equals this queue's
                // rendererId.
                onRendererListChanged();
                break;
            case 0x4001:
                Logger.info("Queue",
                        "NMC renderer status callback CONTACT_LOST. Context="
                                + contextId + " Metadata=" + metadata);
                onRendererListChanged();
                if (metadata != null && rendererId != null
                        && metadata.contentEquals(rendererId)) {
                    reportError(RendererQueueError.ERROR_RENDERER_LOST);
                }
                break;
            }
        } else {
            switch (rendererEvent) {
            case 0:// DMR_STOPPED
                // Stop, play and pause events are checked for an error status first; on error,
                // only the error is reported and the cached state is left as it was.
                if (isErrorStatus(metadata)) {
                    reportError(RendererQueueError.ERROR_STOP_FAILED);
                } else {
                    state.playState = RendererPlayState.RENDERER_STOPPED;
                    state.title = "00:00:00";
                    lastPollTime = 0;
                    callbackQueue.notifyListeners(new CallbackEvent(
                            RendererCallbackType.CALLBACK_RENDERER,
                            new RendererStatusEvent(
                                    RendererPlayState.RENDERER_STOPPED,
                                    metadata), null, null, null));
                }
                break;
            case 1:// DMR_PLAY_START
                if (isErrorStatus(metadata)) {
                    reportError(RendererQueueError.ERROR_PLAY_FAILED);
                } else {
                    lastPollTime = 0;
                    state.playState = RendererPlayState.RENDERER_PLAYING;
                    callbackQueue.notifyListeners(new CallbackEvent(
                            RendererCallbackType.CALLBACK_RENDERER,
                            new RendererStatusEvent(
                                    RendererPlayState.RENDERER_PLAYING,
                                    metadata), null, null, null));
                }
                break;
            case 2:// DMR_TRANSITIONING
                state.playState = RendererPlayState.RENDERER_TRANSITIONING;
                callbackQueue.notifyListeners(new CallbackEvent(RendererCallbackType.CALLBACK_RENDERER,
                        new RendererStatusEvent(
                                RendererPlayState.RENDERER_TRANSITIONING,
                                metadata), null, null, null));
                // The transition into playback is where a pending resume seek from transferQueue
                // is applied.
                if (getPendingSeek() > 0 || getPendingSeekTime() != null) {
                    applyPendingSeek();
                }
                break;
            case 3:// DMR_PAUSED_PLAYBACK
                if (isErrorStatus(metadata)) {
                    reportError(RendererQueueError.ERROR_PAUSE_FAILED);
                } else {
                    state.playState = RendererPlayState.RENDERER_PAUSED_PLAYBACK;
                    callbackQueue.notifyListeners(new CallbackEvent(
                            RendererCallbackType.CALLBACK_RENDERER,
                            new RendererStatusEvent(
                                    RendererPlayState.RENDERER_PAUSED_PLAYBACK,
                                    metadata), null, null, null));
                }
                break;
            case 6:
                state.playState = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
                callbackQueue.notifyListeners(new CallbackEvent(
                        RendererCallbackType.CALLBACK_RENDERER,
                        new RendererStatusEvent(
                                RendererPlayState.RENDERER_NO_MEDIA_PRESENT,
                                metadata), null, null, null));
                break;
            }
        }

        // notify on state change
        if (prevState != state.playState)
            if (listener != null)
                listener.onStateChanged(state.playIndex, state.playState);

        // Compared as a whole-string regular expression with no special characters, which amounts
        // to an equality test. Listeners get the new metadata only when isMetadataChanged reports
        // a difference from the cached copy.
        if (metadata.matches("DmrChangedMetadata")) {
            ImageCache2 meta = getCurrentMetadata();

            if (isMetadataChanged(meta)) {
                state.currentMetadata = meta;

                if (listener != null)
                    listener.onMetadataChanged(meta);

                Logger.verbose("Queue",
                        "Sent metadata for " + meta.getString("Title"));
            }

        } else if (metadata.matches("DmrChangedVolume")) {
            // A volume change caused by setVolume is not echoed back to the listener. The flag is
            // cleared after any volume event, so only one event is suppressed.
            if (!volumeChanged) {

                if (listener != null)
                    listener.onVolumeChanged(fetchVolume());
            }
            volumeChanged = false;
        }
    }

    public void setListener(PlaybackListener back) {
        // Holds a single listener; a new one replaces the previous one.
        listener = back;
    }

    /**
     * Listener for PlaybackListener callbacks.
     * 
     */
    public interface PlaybackListener {

        /**
         * Receives play index changed callback.
         * 
         * @param index
         */
        void onPlayIndexChanged(int index);

        /**
         * Listener methods are called from native callback threads, command threads and
         * short-lived background threads (getVolume, onIdle), never from one fixed thread.
         */
        void onStateChanged(int index, RendererPlayState state);

        void onMetadataChanged(ImageCache2 metadata);

        void onError(RendererQueueError error);

        void onTimeChanged(String currentTime, String duration);

        void onVolumeChanged(int volume);
    }

    @Override
    public void onEvent(RendererRegistry.RendererRegistryEvent event) {
        // Another queue type playing on the same renderer, with names compared ignoring case,
        // suspends this queue. Only enqueueAll clears the flag, after clearing the renderer and
        // re-adding every item.
        if (event.callbackType == RendererRegistry.RendererRegistryCallbackType.ePlayActivity) {
            if (event.name.equalsIgnoreCase(this.getRendererId())
                    && event.queueType != this.getQueueType() && !suspended) {
                suspended = true;
                Logger.debug("Queue", "Suspended " + getQueueType());
            }
        }
    }

    /**
     * Codes 0-3 and 6 are transport states and 1001-1005 are queue events. Any other code, such as
     * 4 or 5, throws, and callers catch it.
     */
    private RendererPlayState toPlayState(int code) throws Exception {
        RendererPlayState state;
        switch (code) {
        case 0:
            state = RendererPlayState.RENDERER_STOPPED;
            break;
        case 1:
            state = RendererPlayState.RENDERER_PLAYING;
            break;
        case 2:
            state = RendererPlayState.RENDERER_TRANSITIONING;
            break;
        case 3:
            state = RendererPlayState.RENDERER_PAUSED_PLAYBACK;
            break;
        case 6:
            state = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
            break;
        case 1001:
            state = RendererPlayState.RENDER_QUEUE_CLEARED;
            break;
        case 1002:
            state = RendererPlayState.RENDER_QUEUE_SHUFFLED;
            break;
        case 1003:
            state = RendererPlayState.RENDER_QUEUE_ITEM_REMOVED;
            break;
        case 1004:
            state = RendererPlayState.RENDER_QUEUE_ITEM_ADDED;
            break;
        case 1005:
            state = RendererPlayState.RENDER_QUEUE_ITEM_MOVED;
            break;
        default:
            throw new Exception("RenderPlayState unknown");
        }
        return state;
    }

    private void onRendererListChanged() {
        Logger.info("Queue", "HandleRendererListChange");        
        // Re-navigates the context after any discovery event; contextReady and the callback
        // registrations are left unchanged.
        resetContext();
    }

    @Override
    public void onEnqueued(FetcherQueue queue, Fetcher job) {
    }

    @Override
    public void onStarted(FetcherQueue queue) {
    }

    /**
     * Once the art cache has nothing left to load, a new thread reads the renderer's current
     * metadata and sends it only if it differs from the cached copy; nothing runs without a
     * listener.
     */
    @Override
    public void onIdle(FetcherQueue queue) {
        Logger.info("Queue", "Done caching artwork for queued items.");

        Thread t = new Thread() {
            @Override
            public void run() {
                if (listener != null) {
                    ImageCache2 meta = getCurrentMetadata();
                    if (isMetadataChanged(meta)) {
                        state.currentMetadata = meta;
                        listener.onMetadataChanged(meta);
                    }
                }
            }
        };
        t.start();
    }

    @Override
    public void onStopped(FetcherQueue queue) {
    }

    /**
     * Export the renderer queue as a playlist to the server.
     * 
     * @param destination
     *            Name of the playlist on the server.
     * @param callback
     *            Receives the TransferQueueStatus of the export.
     * @return True if the export was started.
     */
	private boolean exportQueue(String destination, Observer callback)
    {
		// Mirrors the local queue before exporting. Status then flows from the PlaylistTransfer
		// through PlaylistTransferObserver to callback. An immediate native failure notifies
		// callback directly and returns false, but commandRunnable ignores the return value.
		boolean result = false;
		notifyActivity();
		enqueueAll(items);

		PlaylistTransferObserver observer = new PlaylistTransferObserver(playlistName, destination);
		observer.addObserver(callback);
		PlaylistTransfer transferQueue = new PlaylistTransfer(null);
		transferQueue.addObserver(observer);

		int res = tm_dmr_cp_j.tm_dmrcp_export_queue_j(contextHolder.Value, 0, transferQueue);
		if (!tm_nmc_common_j.castBoolReturn(res)) {
			Logger.error("Queue", "OnExportQueue error: " + Integer.toString(res));
			callback.update(null, new TransferQueueStatus(true,
					TransferQueueStatus.TransferStatusCode.PLAYLIST_SAVE_FAILED,
					"save playlist failed", null));
		} else {
			result = true;
		}
		return result;
    }
    
	/**
	 * Two-phase relay: the first status from the PlaylistTransfer decides whether uploadPlaylist
	 * runs, and any later status detaches this observer and is republished to the export's
	 * observers.
	 */
	private class PlaylistTransferObserver extends Observable implements Observer {
    	private boolean first;
    	private String playlistName;
    	private String target;
    	
    	PlaylistTransferObserver(String name, String destination)
    	{
    		// first marks the initial save status. A null name becomes "", and double quotes are
    		// stripped from the destination: "\"Road Trip\"" becomes Road Trip, the upload target
    		// name.
    		first = true;
       		playlistName = name == null ? "" : name;
       		target = destination == null ? "" : destination.replace("\"", "");
    	}
    	
        @Override
		public void update(Observable observable, Object data) {
			
	    	// Any update that is not a TransferQueueStatus from a PlaylistTransfer ends the export
	    	// with a save failure and detaches this observer.
	    	if (!(data instanceof TransferQueueStatus)
	    			|| !(observable instanceof PlaylistTransfer)) {
	            Logger.error("Queue", "Callback from unknown Observable: " + observable.toString());
	           	notifyFailure(TransferQueueStatus.TransferStatusCode.PLAYLIST_SAVE_FAILED, "save playlist failed");
	           	observable.deleteObserver(this);
	           	return;
	        }
	    	
			TransferQueueStatus download = (TransferQueueStatus) data;
			final PlaylistTransfer finalPlayList = (PlaylistTransfer) observable;

			if (first) {
				first = false;
				if (!download.success) {
					uploadPlaylist(finalPlayList);
				} else {
                    Logger.error("Queue", "Could not download playlist- aborting due to error: " + download.code);
                    notifyFailure(download.code, download.message);
                    observable.deleteObserver(this);
				}
			} else {
				if (download.success) {
                    Logger.error("Queue", "Could not upload playlist- aborting due to error: " + download.code);
                }
				observable.deleteObserver(this);
				// Observable.notifyObservers notifies only after setChanged, so the flag is set
				// before every publish; notifyFailure does the same.
				setChanged();
				publish(data);
			}
		}
		
        private void uploadPlaylist(final PlaylistTransfer finalPlayList)
        {
            // Passes the uploader a media type code chosen from the queue type.
            int mediaType;

            switch (getQueueType()) {
            case MUSIC:
                mediaType = 1;
                break;
            case VIDEOS:
                mediaType = 4;
                break;
            case PHOTOS:
                mediaType = 2;
                break;
            default:
                mediaType = 8;
                break;
            }                
            
            final String name = playlistName;
            try {
                // hook remote MediaServer up to wrapper.
                final NMCServerContext mediaServer = new NMCServerContext();
                mediaServer.goToBookmark(name, false);

                int res = tm_dms_cp_j.tm_dmscp_upload_playlist_jni(
                        mediaServer.getHandle(), finalPlayList, target, mediaType,
                        0, 4096, 0, null);

                if (!tm_nmc_common_j.castBoolReturn(res)) {
                    Logger.error("Queue", "uploadToServer error: " + Integer.toString(res));                
                	notifyFailure(TransferQueueStatus.TransferStatusCode.PLAYLIST_UPLOAD_FAILED, "upload error");
                }
            } catch (NMCException e) {
                Logger.error("Queue", "uploadToServer exception: " + e.toString());
            	notifyFailure(TransferQueueStatus.TransferStatusCode.PLAYLIST_UPLOAD_FAILED, "upload error");
            }      	
        }

        private void publish(final Object  data) {
        	
        	// A pending handler callback is cancelled before observers are notified.
        	if(RendererQueue.this.pendingRunnable != null) {
            	handlerThread.handler.removeCallbacks(pendingRunnable);
            	pendingRunnable = null;
            } 
        	
        	notifyObservers(data);
        }
        
        private void notifyFailure(final TransferQueueStatus.TransferStatusCode code, final String statusMessage) {
        	
			setChanged();
        	publish(new TransferQueueStatus(true, code,  statusMessage, null));
        }
		
	}
    
    /**
     * Looper.prepare has to run on this thread before the Handler is created, so that the handler
     * binds to this thread's looper. Looper.loop then blocks until finalize quits it.
     */
    private static class LooperThread extends Thread {
        public Handler handler;
 
        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }
    }
}
