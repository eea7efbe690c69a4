/*
 * Backs a library list view with a metadata cursor and keeps it in step with the local media
 * server. The constructor picks a favorites cursor or a MetadataLoader and opens it. prepareCursor
 * loads the loader by kind, bookmark and optional query, and showContent starts a content-check
 * task whose callbacks set the loading flag and notify LibraryListener proxies. For a local
 * library, a server listener drives the browse cache's update timer. After a server restart it
 * puts the list into retry mode, where errors schedule a delayed reload on the main thread until a
 * successful data change ends that mode.
 */
package com.pv.twonkysdk.library.impl;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.db.FavoritesCursor;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.MetadataComparator;
import com.pv.metadata.cursor.ThumbnailCursor;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.browse.BrowseCache;
import com.pv.nmcwrapper.check.ContentCheckTask;
import com.pv.nmcwrapper.context.BrowseContext;
import com.pv.nmcwrapper.context.ItemChain;
import com.pv.nmcwrapper.loader.MetadataLoader;
import com.pv.task.Task;
import com.pv.task.TaskListener;
import com.pv.task.TaskRunner;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.library.LibraryList;
import com.pv.twonkysdk.library.LibraryNavigation;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;
import com.pv.twonkysdk.list.impl.ListItemConverter;
import com.pv.twonkysdk.list.impl.ListItemMetadata;
import com.pv.twonkysdk.list.impl.ManagedListImpl;
import com.pv.twonkysdk.persistence.Favorites;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.utils.Logger;
import com.pv.utils.ObserverSet;

import java.util.Set;

/**
 * @exclude
 */
public class LibraryListImpl extends ManagedListImpl implements TaskListener, LibraryList {
    
    /**
     * Delay in milliseconds between an error in retry mode and the reload that scheduleReload
     * posts; with 500, an error at time t reloads at about t+500 ms.
     */
    private static long RELOAD_DELAY_MS = 500; 

    private LibraryModule module;
    /**
     * Only the most recent content-check task is kept; startLoadTask cancels it before creating
     * the next one.
     */
    private TaskRunner loadTask = null;
    /**
     * Set only by task progress with a positive count and cleared on task completion or
     * cancellation; isLoading reports it.
     */
    private boolean loading = false;
    /**
     * Events go out through the set's proxy, so one call reaches every registered LibraryListener;
     * getListeners2 hands this set out for registration.
     */
    private ObserverSet<LibraryList.LibraryListener> listeners =
        new ObserverSet<LibraryList.LibraryListener>(LibraryList.LibraryListener.class);
    private LibraryNavigation navInfo;
    /**
     * Set when the local server restarts. While set, any error schedules a delayed reload instead
     * of showing empty content or an error. resetAndReload clears it once the list has reloaded
     * after the server started again.
     */
    private boolean retryOnError = false;
    /**
     * Bound to the main looper so delayed reloads run on the UI thread whichever thread reported
     * the error.
     */
    private Handler handler;
    /**
     * The queued delayed reload, or null when none is pending; scheduleReload checks it to avoid
     * queuing a second one, and cancelReload removes it.
     */
    private Runnable reloadRunnable;
    /**
     * Scan start sets a 10000 ms cache update timer; server stop, restart and scan completion
     * clear it with 0; scan completion also rebuilds the browse; a restart turns on retry mode.
     */
    private LocalServer.ServerListener serverListener = new LocalServer.ServerListener() {
        // One-shot watcher: the first data change after a restart-and-start sequence ends retry
        // mode.
        private DataSetObserver reloadObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                Logger.warn("LibraryList", "Library list " + LibraryListImpl.this.hashCode() + " successfully reloaded. Clearing retry flag.");
                // Unregistering before resetAndReload keeps the data changes caused by that reload
                // from re-entering this handler.
                getListCursor().unregisterDataSetObserver(this);
                resetAndReload();
            }
        };

        @Override
        public void onScanStarted(LocalServer server, Intent intent) {
            Logger.info("LibraryList", "LibraryList " + LibraryListImpl.this.hashCode() + " received onScanStarted() from local server.");
            setUpdateInterval(10000);
        }

        @Override
        public void onServerStarted(LocalServer server, Intent intent) {
            Logger.warn("LibraryList", "LibraryList " + LibraryListImpl.this.hashCode() + " received onStarted() from local server.");
            if (retryOnError) {
                Logger.warn("LibraryList", "LibraryList " + LibraryListImpl.this.hashCode() + " received server start notification. Watching for successful refresh.");
                // Registered only when a restart set retryOnError; an ordinary start needs no
                // watch.
                getListCursor().registerDataSetObserver(reloadObserver);
            }
        }

        @Override
        public void onServerStopped(LocalServer server, Intent intent) {
            Logger.warn("LibraryList", "LibraryList " + LibraryListImpl.this.hashCode() + " received onStopped() from local server.");
            setUpdateInterval(0);
        }

        @Override
        public void onScanCompleted(LocalServer server, Intent intent) {
            Logger.info("LibraryList", "LibraryList " + LibraryListImpl.this.hashCode() + " received onScanCompleted() from local server.");
            setUpdateInterval(0);
            // Called for its effect of rebuilding the browse context so the scanned content is
            // fetched; the returned boolean is not used.
            hasMoreItems();
        }
        @Override
        public void onShareSettingsRequired(LocalServer server, LocalServer.ShareSettings settings) {
        }
        @Override
        public void onShareSettingsChanged(LocalServer server, LocalServer.ShareSettings settings) {
        }
        @Override
        public void onServerRestarting(LocalServer server,
                Intent intent) {
            Logger.warn("LibraryList", "LibraryList " + LibraryListImpl.this.hashCode() + " received onRestarted() from local server. Setting retry on errors to true.");
            // Retry is turned on before the server comes back, so errors during the restart
            // schedule reloads instead of showing empty or error content.
            enableRetry();
            setUpdateInterval(0);
        }

        @Override
        public void onServerError(LocalServer server, LocalServer.ServerException exception) {
        }
    };

    /**
     * The server listener is added only for lists whose kind matches the local server item's
     * bookmark and only when a LocalServer is present. A favorite bookmark gets its cursor
     * converted from the Favorites service; every other navigation gets a MetadataLoader over the
     * module's item names. The cursor is then opened with the navigation's object type.
     */
    public LibraryListImpl(LibraryModule module, AdapterView<? extends Adapter> listView, 
                           LibraryNavigation navInfo,
                           ListLayout layoutInfo,
                           ListSection section1,
                           ListSection section2,
                           ListSection section3,
                           Favorites favorites) throws Exception {
        super(listView, layoutInfo, section1, section2, section3);
        this.handler = new Handler(Looper.getMainLooper());
        this.module = module;
        this.navInfo = navInfo;  
        if (isLocalLibrary()) {
            Logger.info("LibraryList", "Library list " + hashCode() + " watching local server.");
            if (this.module.localServer != null) {
                this.module.localServer.getListeners().add(serverListener);
            }
        }
        
        ThumbnailCursor cursor = null;
        if ((navInfo.getBookmark() != null) && navInfo.getBookmark().isFavorite()) {
            cursor = (FavoritesCursor) ListItemConverter.toMetadataCursor(favorites.getFavorites(navInfo.getBookmark(), navInfo.getKind()), false);
        }
        else {
            cursor = new MetadataLoader(module.getItemNames());
        }
        super.open(cursor, true, navInfo.getObjectType());
    }
    
    @Override
    public void reset() {
        // Detaches from the local server so a reset list stops receiving scan and restart
        // callbacks.
        super.reset();
        if (module.localServer != null) {
            module.localServer.getListeners().remove(serverListener);
        }
    }
    
    /**
     * Rebuilds the browse rather than paging: with no loader or no kind it does nothing and
     * returns false. Otherwise it drops any pending delayed reload, installs a fresh BrowseContext
     * filter on the loader's cache and reapplies the navigation, returning true.
     */
    @Override
    public boolean hasMoreItems() {
        Logger.info("LibraryList", "Reloading library list " + hashCode() + ".");
        if ((getNmcList() == null) || (navInfo.getKind() == null)) {
            return false;
        }
        
        // A reload cancels any pending delayed reload before rebuilding the browse context.
        cancelReload();
        selectAll();
        try {
            // If the new context cannot be installed the rebuild stops and returns false, and the
            // delayed reload cancelled above is not scheduled again.
            getNmcList().getCache2().addFilter(new BrowseContext());
        } catch (Exception e) {
            Logger.error("LibraryList", "Exception setting new context on reload: " + e + ".");
            return false;
        }
        
        // With a bookmark, the kind becomes a property whose value is the bookmark; with no
        // bookmark, it becomes an option set to true.
        if ((navInfo.getBookmark() != null) && (navInfo.getKind() != null)) {
            getNmcList().setProperty(navInfo.getKind().toString(), navInfo.getBookmark().toString());
        }
        else if (navInfo.getKind() != null) {
            getNmcList().setOption(navInfo.getKind().toString(), true);
        }
        return true;
    }

    @Override
    public ThumbnailCursor getBrowseCursor() {
        // getNmcList reads super.getBrowseCursor(), so this override does not call itself.
        return getNmcList();
    }

    @Override
    public void onTaskCancelled(Task task) {
        loading = false;
        notifyLoadProgress();
    }
    
    @Override
    public void onTaskProgress(Task task, int totalCount, int totalSize) {
        // Zero-count progress leaves the flag and listeners untouched; a count of 3, for example,
        // sets loading and fires onLibraryProgress.
        if (totalCount > 0) {
            loading = true;
            notifyLoadProgress();
        }
    }
    
    @Override
    public void onTaskStatus(Task task, int status) {
    }
    
    @Override
    public void onTaskError(Task task, Exception err) {
        notifyError(err);
    }
    
    @Override
    public void onTaskStarted(Task task) {
    }
    
    @Override
    public void onTaskCompleted(Task task) {
        loading = false;
        notifyLoadProgress();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * In retry mode every error becomes a delayed reload. Otherwise an NMCException whose code is
     * BAD_RESPONSE, TRANSITION_NOT_AVAILABLE or NOT_FOUND shows the empty view, and anything else
     * goes to the base handling.
     */
    @Override
    protected void handleError(Throwable error) {
        Logger.error("LibraryList", "List error received: " + error + ".");
        if (shouldRetry()) {
            retryAfterError(error);
        } else {
            if (error instanceof NMCException) {
                NMCException e = (NMCException)error;
                if (e.getError() == Enums.Error.BAD_RESPONSE.getValue()) {
                    showEmpty();
                    return;
                }
                if (e.getError() == Enums.Error.TRANSITION_NOT_AVAILABLE.getValue()) {
                    showEmpty();
                    return;
                }
                else if (e.getError() == Enums.Error.NOT_FOUND.getValue()) {
                    showEmpty();
                    return;
                }
            }
            super.handleError(error);
        }
    }

    protected void enableRetry() {
        Logger.warn("LibraryList", "Setting library list " + hashCode() + " to retry on errors.");
        retryOnError = true;
    }

    protected boolean shouldRetry() {
        return retryOnError;
    }

    /**
     * Several errors within the delay still give one reload, because scheduleReload keeps the
     * first pending runnable.
     */
    protected void retryAfterError(Throwable error) {
        Logger.warn("LibraryList", "Retry loading of library list " + hashCode() + " in response to " + error);
        selectAll();
        scheduleReload(RELOAD_DELAY_MS);
    }

    private void scheduleReload(long delay) {
        Logger.warn("LibraryList", "Library list " + hashCode() + " set to reload after " + delay + "ms.");
        // While a reload is pending, later calls are ignored even with a different delay, so the
        // first request's timing wins.
        if (reloadRunnable == null) {
            reloadRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared before reloading so that an error raised by this reload can schedule
                    // a fresh retry.
                    reloadRunnable = null;
                    hasMoreItems();
                }
            };
            handler.postDelayed(reloadRunnable, delay);
        }
    }
    
    protected void cancelReload() {
        // Cancelling keeps retry mode. resetAndReload leaves it, and later errors are then
        // retried only after enableRetry is called again.
        if (reloadRunnable != null) {
            handler.removeCallbacks(reloadRunnable);
            reloadRunnable = null;
        }
    }

    /**
     * Leaves retry mode for good: later errors are handled normally until enableRetry runs again.
     * showContent then restarts the content-check task.
     */
    protected void resetAndReload() {
        retryOnError = false;
        cancelReload();
        showContent();
    }

    /**
     * A non-favorite bookmark with a kind loads kind and bookmark; a kind alone loads the kind. A
     * LibraryQueryImpl query adds its item chain and a Title comparator. Favorite bookmarks and
     * navigations with no kind load nothing here, so the MetadataLoader casts are reached only on
     * the paths where the constructor built a MetadataLoader.
     */
    @Override
    protected void prepareCursor(ThumbnailCursor cursor) throws Exception {
        if ((navInfo.getBookmark() != null) && (navInfo.getKind() != null)) {
            if (!navInfo.getBookmark().isFavorite()) {
                if ((navInfo.getQuery() != null) && (navInfo.getQuery() instanceof LibraryQueryImpl)) {
                    ItemChain query = ((LibraryQueryImpl)navInfo.getQuery()).getNmcQuery();
                    ((MetadataLoader)cursor).load(navInfo.getKind().toString(), navInfo.getBookmark().toString(), query, new MetadataComparator("Title", "+"));
                } else {
                    ((MetadataLoader)cursor).load(navInfo.getKind().toString(), navInfo.getBookmark().toString());
                }
           }
        }
        else if (navInfo.getKind() != null) {
            if ((navInfo.getQuery() != null) && (navInfo.getQuery() instanceof LibraryQueryImpl)) {
                ItemChain query = ((LibraryQueryImpl)navInfo.getQuery()).getNmcQuery();
                ((MetadataLoader)cursor).load(navInfo.getKind().toString(), query, new MetadataComparator("Title", "+"));
            } else {
                ((MetadataLoader)cursor).load(navInfo.getKind().toString());
            }
        }
    }

    @Override
    protected void showContent() {
        super.showContent();
        startLoadTask();
        // Checks scanning, not merely running: the 10000 ms timer is set only while the local
        // library's server is scanning.
        if (isLocalServerRunning()) {
            setUpdateInterval(10000);
        }
    }
    
    /**
     * Returns the Metadata loader used by the list.
     * @return the metadata loader.
     */
    public MetadataLoader getNmcList() {
        // The opened browse cursor must be a MetadataLoader for this cast to succeed.
        return (MetadataLoader)super.getBrowseCursor();
    }

    @Override
    protected void notifyItemClicked(ListItem listItem) {
        super.notifyItemClicked(listItem);
        // A null item gets only the base notification; directories go to onContainerClicked and
        // other items to onItemClicked.
        if (listItem != null) {
            if (listItem.isDirectory()) {
                handleContainerClick(listItem);
            }
            else {
                handleItemClick(listItem);
            }
        }
    }

    @Override
    protected void notifyContextMenu(ContextMenu menu, int position) {
        super.notifyContextMenu(menu, position);
        // Moves the shared list cursor to the pressed row, so opening a menu changes the cursor's
        // position as a side effect.
        getListCursor().moveToPosition(position);
        if (getListCursor().getItem() != null) {
            ListItem listItem = new ListItemMetadata(getListCursor().getItem());
            if (listItem != null) {
                if (listItem.isDirectory()) {
                    handleContainerContextMenu(menu, listItem);
                }
                else {
                    handleItemContextMenu(menu, listItem);
                }
            }
        }
    }

    protected void handleItemClick(ListItem listItem) {
        if (listItem != null) {
            listeners.getProxy().onItemClicked(this, listItem);
        }
    }
    
    protected void handleContainerClick(ListItem listItem) {
        if (listItem != null) {
            listeners.getProxy().onContainerClicked(this, listItem);
        }
    }
    
    protected void handleItemContextMenu(ContextMenu menu, ListItem listItem) {
        listeners.getProxy().onItemContextMenu(this, menu, listItem);
    }
    
    protected void handleContainerContextMenu(ContextMenu menu, ListItem listItem) {
        listeners.getProxy().onContainerContextMenu(this, menu, listItem);
    }
    
    protected void notifyLoadProgress() {
        listeners.getProxy().onLibraryProgress(this);
    }

    /**
     * The previous task is cancelled even when no new one can be created because the loader or its
     * cache is null. This list is added as a listener before execute, so it receives the start and
     * progress callbacks.
     */
    private void startLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        if ((getNmcList() != null) && (getNmcList().getCache() != null)) {
            loadTask = new ContentCheckTask(getNmcList().getCache());
            loadTask.getListeners().add(this);
            loadTask.execute(new Integer[0]);
        }
    }

   /**
    * Prefix match on strings: if the local item's bookmark reads "A", kinds "A" and "AB" both
    * count as local. A missing local item, kind or bookmark gives false.
    */
   private boolean isLocalLibrary() {
        ListItem item = module.servers.getLocalItem();
        if ((item != null) && (navInfo.getKind() != null)) {
            String entryKind = navInfo.getKind().toString();
            return ((item.getBookmark() != null) && entryKind.startsWith(item.getBookmark().toString()));
        }
        return false;
    }

    private boolean isLocalServerRunning() {
        return isLocalLibrary() && (module.localServer != null) && (module.localServer.isScanning());
    }

    @Override
    public Set<LibraryListener> getListeners2() {
        return listeners;
    }
    
    /**
     * Forwards to the browse cache's timer only when the list cursor's cache is a BrowseCache;
     * otherwise it just logs. Any value of 0 or less is logged as cleared.
     */
    private void setUpdateInterval(int updateMs) {
        BrowseCache cache = getNmcCache();
        if (cache != null) {
            cache.startUpdateTimer(updateMs);
            Logger.info("LibraryList", "List update interval " + (updateMs > 0 ? "set to " + updateMs + "ms." : "cleared."));
        } else {
            Logger.warn("LibraryList", "List update interval could not be set.");
        }
    }

    /**
     * Returns null when there is no list cursor, no cache, or a cache of another MetadataCache
     * type.
     */
    private BrowseCache getNmcCache() {
        BrowseCache cache = null;
        if ((getListCursor() != null) && (getListCursor().getCache() != null)) {
            MetadataCache metaCache = getListCursor().getCache();
            if (metaCache instanceof BrowseCache) {
                cache = (BrowseCache)metaCache;
            }
        }
        return cache;
    }
    
}
