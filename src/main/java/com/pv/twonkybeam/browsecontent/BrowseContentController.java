/*
 * Drives the browse screen by keeping a linked stack of BrowseStackEntry levels, each wrapping one
 * BrowseLevelController, and by swapping a freshly inflated list or grid view into the activity's
 * container whenever the current level changes. The constructor picks a root controller from the
 * device id and config.viewMode, then may push a server's content level through launchIntoServer,
 * which also makes that level the new root. onDrilldown pushes levels, while goBack and popUntil
 * walk parent links and call load() on the level being left. currentStack and listView are shared
 * by every navigation path, and the status listener is registered in resume and removed in suspend
 * or close.
 */
package com.pv.twonkybeam.browsecontent;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.browsecontent.activity.BrowseContentFragment;
import com.pv.twonkybeam.browsecontent.activity.BrowseItemActionListener;
import com.pv.twonkybeam.browsecontent.activity.BrowseMediaActivity;
import com.pv.twonkybeam.browsecontent.download.DownloadBrowseController;
import com.pv.twonkybeam.browsecontent.list.BrowseSettings;
import com.pv.twonkybeam.browsecontent.list.ContentInfo;
import com.pv.twonkybeam.browsecontent.list.ContentListController;
import com.pv.twonkybeam.browsecontent.list.DeviceBrowseController;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.twonky.TwonkyManager;
import com.pv.twonkybeam.util.UpnpUtil;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.list.ListItem;

/**
 * Operates the controls and content display side of the browse-content screen and keeps
 * the stack of browse levels the user has drilled into.
 */
public class BrowseContentController implements TwonkyManager.StatusListener {

    private static final String logTag = BrowseContentController.class.getSimpleName();

    // UI
    private final View rootView;
    /**
     * Replaced each time openNewItemsView inflates a new view; the current controller receives the
     * same reference through setListView, and it becomes null if inflation fails.
     */
    private AbsListView listView;
    /**
     * Cast from the fragment's activity, so a non-null activity of any other type throws
     * ClassCastException here.
     */
    private final BrowseMediaActivity activity;
    /**
     * Null when the activity does not implement BrowseItemActionListener, so callers of
     * getActivityListener must handle null.
     */
    private final BrowseItemActionListener activityListener;

    // State and Navigation
    private BrowseStackEntry rootStack;
    /**
     * Points at the top of the stack and equals rootStack at the root level; both stay null after
     * the no-load early return, and getCurrentController then returns null.
     */
    private BrowseStackEntry currentStack;

    // Config/History
    private final BrowseSettings config;

    // --------------------------------------------------------------------------------- init
    public BrowseContentController(BrowseContentFragment fragment, AbsListView listView, String deviceId, String hostname, BrowseSettings config) {

        Logger.verbose(logTag, "BrowseContentController, name=" + hostname + ", bookmark=" + deviceId);

        activity = (BrowseMediaActivity) fragment.getActivity();
        if (activity instanceof BrowseItemActionListener)
            activityListener = activity;
        else
            activityListener = null;

        this.config = config;
        // Runs after config is assigned because attachListView reads config.selectionMode through
        // getSelectionMode.
        attachListView(listView);
        // Used only to post deferred work to the UI thread.
        this.rootView = fragment.getContentView();

        // Check whether we're doing a special launch into the downloaded folder.
        boolean launch_special = false;
        // Stays null when config.viewMode matches none of the branches below, which leaves
        // rootStack null as well.
        BrowseLevelController controller = null;

        // This id builds a server-list root and sets launch_special, so launchIntoServer below
        // pushes a DownloadBrowseController for the same id.
        if ("browse_content_downloaded_folder_id".equals(deviceId)) {

            controller = new DeviceBrowseController(this, true, BrowseLevelController.ViewMode.SERVERS);
            rootStack = new BrowseStackEntry(controller);
            launch_special = true;

        } else if ("browse_content_no_load_id".equals(deviceId)) {
            // No initial load requested.
            return;

        } else if ( config.viewMode == BrowseLevelController.ViewMode.SERVERS ||
                config.viewMode == BrowseLevelController.ViewMode.CONTENT ||
                config.viewMode == BrowseLevelController.ViewMode.DOWNLOAD) {

            // The local check uses the device id even though this root level lists servers.
            boolean isLocal = LocalServers.isLocalServer(deviceId);
            controller = new DeviceBrowseController(this, isLocal, BrowseLevelController.ViewMode.SERVERS);
            rootStack = new BrowseStackEntry(controller);

        } else if ( config.viewMode == BrowseLevelController.ViewMode.LOCAL_CONTENT ) {

            // With a null deviceId, this mode falls back to the local server's bookmark and the
            // title from config.contentInfo, so launchIntoServer below still gets an id and a
            // name; if no local server item exists, deviceId stays null and no launch happens.
            ListItem ourServer = getLocalServerItem();
            if (deviceId == null && ourServer != null) {
                deviceId = ourServer.getBookmark().toString();
                hostname = config.contentInfo.title;
            }

            boolean isLocal = LocalServers.isLocalServer(deviceId);
            controller = new DeviceBrowseController(this, isLocal, BrowseLevelController.ViewMode.SERVERS);
            rootStack = new BrowseStackEntry(controller);

        } else if ( config.viewMode == BrowseLevelController.ViewMode.RENDERERS ) {

            // Renderer mode uses LocalRenderers for the local check, and it never launches into a
            // server because RENDERERS is not in the launch condition below.
            boolean isLocal = LocalRenderers.isLocalRenderer(deviceId);
            controller = new DeviceBrowseController(this, isLocal, BrowseLevelController.ViewMode.RENDERERS);
            rootStack = new BrowseStackEntry(controller);
        }

        // Attach the list view to the root controller.
        if (controller != null)
            controller.setListView(this.listView);

        // Sets currentStack to rootStack and registers the listener; it must run before
        // launchIntoServer, which takes rootStack as the parent of the new content level.
        initRootStack();

        // Launch into server bookmark, if requested.
        if (launch_special || config.viewMode == BrowseLevelController.ViewMode.CONTENT || config.viewMode == BrowseLevelController.ViewMode.LOCAL_CONTENT || config.viewMode == BrowseLevelController.ViewMode.DOWNLOAD) {
            // Example: CONTENT mode with an id and hostname pushes a ContentListController above
            // the SERVERS root, while SERVERS mode with the same arguments stays on the server
            // list.
            if (deviceId != null && hostname != null)
                launchIntoServer(deviceId, hostname);
        }
    }

    /**
     * Stores the view and applies the choice mode derived from config; the constructor and reinit
     * both use this when a new view is handed over.
     */
    public void attachListView(AbsListView view) {

        listView = view;
        int selection_mode = getSelectionMode();
        setChoiceMode(listView, selection_mode);
    }

    /**
     * Returns 0 (CHOICE_MODE_NONE) for a null view, or for a non-ListView below API 11, where
     * AbsListView has no getChoiceMode.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getChoiceMode(AbsListView lv) {
        int retVal = 0;
        if (lv != null) {
            if (lv instanceof ListView) {
                retVal = ((ListView) lv).getChoiceMode();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (lv instanceof GridView) {
                        retVal = ((GridView) lv).getChoiceMode();
                    } else {
                        retVal = lv.getChoiceMode();
                    }
                } else {
                    Logger.error(logTag, "getChoiceMode() Cannot get choice mode due to SDK limitation.");
                }
            }
        }
        return retVal;
    }

    /**
     * Mirrors getChoiceMode: a null view is ignored, and a non-ListView below API 11 only logs an
     * error and keeps its default choice mode.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setChoiceMode(AbsListView lv, int mode){
        if(lv != null) {
            if (lv instanceof ListView) {
                ((ListView) lv).setChoiceMode(mode);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (lv instanceof GridView) {
                        ((GridView) lv).setChoiceMode(mode);
                    } else {
                        lv.setChoiceMode(mode);
                    }
                } else
                    Logger.error(logTag, "setChoiceMode() Cannot set choice mode due to SDK limitation.");
            }
        }
    }

    // --------------------------------------------------------------------------------- getters
    public BrowseSettings getConfig() {
        return config;
    }

    public ContentInfo getBrowseState() {
        return config.contentInfo;
    }

    public BrowseMediaActivity getActivity() {
        return activity;
    }

    // --------------------------------------------------------------------------------- start/stop
    public void initRootStack(){

        Logger.verbose(logTag, "init");

        // Resets the current level to the root without popping or loading anything; callers that
        // may be deeper run clearPath first, as reinit does.
        currentStack = rootStack;
        resume();
    }

    public void resume() {

        Logger.verbose(logTag, "resume");

        // Registers only once TwonkyManager has an instance; otherwise no status events reach this
        // controller until resume is called again.
        if (TwonkyManager.getInstance() != null)
            TwonkyManager.registerStatusListener(this);
    }

    public void suspend() {
        Logger.verbose(logTag, "suspend");
        TwonkyManager.unregisterStatusListener(this);
    }

    public void close() {
        Logger.verbose(logTag, "close");
        // Pops to the root after unregistering; clearPath calls load() on every level it leaves.
        suspend();
        clearPath();
    }

    /**
     * With a null id or name, only the current level is refreshed. Otherwise the stack is popped,
     * reset to the root and a content level for the given server is pushed, and that level becomes
     * the new root.
     */
    public void reinit(AbsListView listView, String deviceId, String deviceName) {

        Logger.verbose(logTag, "reinit, name=" + deviceName + ", bookmark=" + deviceId);
        attachListView(listView);

        if (deviceId == null || deviceName == null) {
            refresh();
        } else {
            clearPath();
            initRootStack();
            launchIntoServer(deviceId, deviceName);
        }
    }

    // --------------------------------------------------------------------------------- stack
    public BrowseStackEntry getRootStack() {
        return rootStack;
    }

    public void clearPath() {
        Logger.verbose(logTag, "clearPath");
        // rootStack may already be the launched server level, so this can stop above the server
        // list.
        popUntil(rootStack);
    }

    public boolean isAtRoot() {
        return currentStack == rootStack;
    }

    // Go back to the previous folder in the stack. Returns false if we are already at the root.
    public boolean goBack() {

        Logger.verbose(logTag, "goBack");

        // load() runs on the level being left even at the root, so a back press at the root still
        // reloads that level before false is returned.
        if (currentStack != null) {
            BrowseLevelController controller = currentStack.getController();
            if (controller != null)
                controller.load();

            // After launchIntoServer, rootStack is the server's content level, so back navigation
            // stops there instead of at the server list.
            if (currentStack == rootStack) {
                Logger.verbose(logTag, "goBack, at root path already");
            } else {
                Logger.verbose(logTag, "goBack, go back the stack");
                // A null parent leaves currentStack unchanged but still returns true; otherwise
                // the parent gets a freshly inflated view, and if inflation fails it keeps its old
                // view while listView becomes null.
                BrowseStackEntry newEntry = currentStack.getParent();
                if (newEntry != null) {
                    currentStack = newEntry;

                    controller = currentStack.getController();

                    listView = openNewItemsView();
                    if (listView != null)
                        controller.setListView(listView);
                }
                return true;
            }
        }

        return false;
    }

    public boolean clearSelection() {

        // Acts only on content levels, never on a DeviceBrowseController, and only when at least
        // one item is checked; it returns true only when something was cleared.
        BrowseLevelController controller = getCurrentController();
        if ( controller != null &&
             controller instanceof DeviceBrowseController == false &&
             getCheckedItemCount(listView) != 0) {
            clearChoices(listView);
            controller.resetPosition();
            controller.clearSelection();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A grid always delegates to ContentListController.clearSelection2 whatever the API level and
     * does nothing under any other controller. Other views on API 11+ use AbsListView.clearChoices
     * plus a position reset, and below 11 only a ListView can be cleared.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void clearChoices(AbsListView lv) {

        if (lv instanceof GridView) {

            // Requires a non-null currentStack.
            BrowseLevelController controller = currentStack.getController();
            if ( controller == null || controller instanceof ContentListController == false)
                return;

            ((ContentListController) controller).clearSelection2();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            lv.clearChoices();
            BrowseLevelController controller = currentStack.getController();
            if (controller != null)
                controller.resetPosition();

        } else {

            if (lv instanceof ListView) {
                ListView _lv = (ListView) lv;
                _lv.clearChoices();
            } else {
                Logger.error(logTag, "AbsListView.clearChoices() problem with pre 11 API as clearChoices is only supported in ListView");
            }
        }
    }

    /**
     * For lists which don't support the ListView(>=11) item count for choice selection call, provide
     * an emulation of getCheckedItemCount() by crawling the ListView item checked state.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int getCheckedItemCount(AbsListView lv) {

        int ret = 0;

        // The count for a grid comes from the controller, to match clearChoices().
        if (lv instanceof GridView) {

            // A grid's count comes only from ContentListController.getSelectedCount, so a grid
            // under any other controller reports 0.
            BrowseLevelController controller = currentStack.getController();

            if (controller != null) {
                if (controller instanceof ContentListController) {
                    ret = ((ContentListController) controller).getSelectedCount();
                }
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (lv instanceof ListView == false) {
                Logger.warn(logTag, "AbsListView.getCheckItemCount() called for non list view does not work in API level < 11");
            }

            // On API 11+ this works for any AbsListView; the warning above fires only for
            // non-ListView views.
            ret = lv.getCheckedItemCount();

        } else {

            if (lv instanceof ListView) {
                ListView _lv = (ListView) lv;

                // Counts checked rows from the last index down. Example: with 5 rows where rows 1
                // and 3 are checked, i runs from 4 to 0 and ret ends at 2.
                int i = _lv.getCount() - 1;

                while (i >= 0) {
                    if (_lv.isItemChecked(i)) {
                        ++ret;
                    }
                    i--;
                }
            } else {
                Logger.warn(logTag, "getCheckItemCount called for non list view in API level < 11");
                ret = 0;
            }
        }

        return ret;
    }

    // --------------------------------------------------------------------------------- refresh
    public void refresh() {

        Logger.verbose(logTag, "refresh");

        // Null when no stack exists, for example after the no-load launch; nothing happens then.
        BrowseLevelController level = getCurrentController();

        if (level != null) {

            // Only refresh if populated, otherwise, it's not worth the effort.
            if (!level.isEmpty()) {
                level.onItemsChanged();
            }
        }
    }

    // --------------------------------------------------------------------------------- state change
    public void onListStateChanged(BrowseLevelController controller){
        Logger.verbose(logTag, "onListStateChanged");
        // Only the controller on top of the stack triggers the post; notifications from lower
        // levels are ignored.
        if (controller == getCurrentController()) {
            rootView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    }
            );
        }
    }

    private void syncCheckState() {
        // Passes the current controller's multi-select flag (through isCurrentFinished) to
        // onActiveChanged; it requires a non-null current controller.
        getCurrentController().onActiveChanged(isCurrentFinished());
    }

    // --------------------------------------------------------------------------------- stacks
    private void launchIntoServer(String deviceId, String deviceName) {

        Logger.verbose(logTag, "launchIntoSpecifiedServer, name=" + deviceName + ", bookmark=" + deviceId);

        // Returns before any view is touched. Otherwise it inflates a view and builds a download
        // or content controller for the id, then pushes it above the old root and makes it both
        // current and root, so later clearPath and goBack stop at this level.
        if (deviceId == null || deviceName == null)
            return;

        listView = openNewItemsView();

        // Used only by the ContentListController branch.
        boolean isLocal = LocalServers.isLocalServer(deviceId);
        BrowseLevelController controller;

        if ("browse_content_downloaded_folder_id".equals(deviceId)) {
            controller = new DownloadBrowseController(this);
        } else {
            // Converts the string id back into a bookmark for the content controller.
            Enums.Bookmark bm = Enums.toBookmark(deviceId);
            // root folder will have the same name as the server (which is our title)
            controller = new ContentListController(bm, this, isLocal, deviceName);
        }
        BrowseStackEntry newEntry = new BrowseStackEntry(rootStack, controller);

        controller.setListView(listView);

        currentStack = newEntry;
        rootStack = currentStack;
    }

    public static ListItem getLocalServerItem() {
        Logger.verbose(logTag, "getLocalServerItem");

        final Servers servers = TwonkySDK.servers;
        // Null until TwonkySDK.servers is available.
        return servers != null ? servers.getLocalItem() : null;
    }

    public void onDrilldown(BrowseLevelController controller) {

        Logger.verbose(logTag, "onDrilldown");

        // Pushes the given controller above the current level with a newly inflated view.
        listView = openNewItemsView();

        // The new entry's path is the parent's path, then " > ", then this controller's title.
        BrowseStackEntry newEntry = new BrowseStackEntry(currentStack, controller);
        currentStack = newEntry;
        controller.setListView(listView);
        // syncCheckState is posted to a later UI-loop pass instead of being called directly here.
        rootView.post(
            new Runnable() {
                @Override
                public void run() {
                    syncCheckState();
                }
            }
        );
    }

    public void popTo(BrowseStackEntry entry) {
        popUntil(entry);
    }

    private void popUntil(BrowseStackEntry entry) {

        // Walks parent links from the top, calling load() on each level it leaves. If entry is not
        // on the path, the walk passes the root, currentStack ends null and no view is opened.
        // Example: with the stack root > A > B, popUntil(root) loads B, then A, and lands on root
        // with a fresh view.
        while (currentStack != null && currentStack != entry) {
            BrowseLevelController controller = currentStack.getController();
            if (controller != null)
                controller.load();

            currentStack = currentStack.getParent();
        }
        if (currentStack != null) {
            listView = openNewItemsView();

            BrowseLevelController controller = currentStack.getController();
            if (listView != null)
                controller.setListView(listView);
        }
    }

    // --------------------------------------------------------------------------------- views

    /**
     * Returns the list view for displaying the content items
     * The method will inflate the layout, then add it to the container view after
     * removing the current list view
     */
    private AbsListView openNewItemsView() {

        Logger.verbose(logTag, this + "openNewItemsView");

        ViewGroup container;
        // Without this container in the activity's layout, nothing is replaced and null is
        // returned, which callers then store in listView.
        container = (ViewGroup) getActivity().findViewById(R.id.local_content_background);

        if (container == null) {
            Logger.warn(logTag, "Error, could not find the container view: " + R.id.local_content_background);
            return null;
        }

        // Remove current list view
        container.removeView(getListView());

        int layout;

        layout = R.layout.local_content_list_view;
        // GRID_LAYOUT picks the grid layout; every other contentLayout uses the list layout.
        if (getConfig().contentLayout == BrowseLevelController.ContentLayout.GRID_LAYOUT)
            layout = R.layout.local_content_grid_view;

        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (inflater == null) {
                Logger.warn(logTag, "Error, could not resolve layout inflater.");
                return null;
            }

            // Inflated with a null parent, so the layout params come from addView below rather
            // than from the XML root.
            AbsListView list = (AbsListView) inflater.inflate(layout, null);
            if (list == null) {
                Logger.warn(logTag, "Error, could not find the content view.");
                return null;
            }

            container.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Restore the list selection mode
            int selection_mode = getSelectionMode();
            setChoiceMode(list, selection_mode);

            if ( list instanceof GridView == true &&
                 getConfig().contentLayout == BrowseLevelController.ContentLayout.GRID_LAYOUT)
                BrowseContentFragment.applyGridPadding(activity, (GridView) list);
            return list;

        } catch (InflateException e) {

            Logger.warn(logTag, "Error inflating layout: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the content view list (which can be a grid or a ListView depending on the
     * selected view type, grid/list)
     */
    private AbsListView getListView() {
        return listView;
    }

    // --------------------------------------------------------------------------------- mode specific
    public Enums.Bookmark getCurrentBrowseBookmark() {
        Logger.verbose(logTag, this + "getCurrentBrowseBookmark");

        BrowseLevelController controller = getCurrentController();
        // Only a ContentListController level has a server id; the server list and download levels
        // give null.
        if (controller != null && controller instanceof ContentListController)
            return ((ContentListController) controller).getServerId();
        else
            return null;
    }

    /**
     * Returns the current folder name
     */
    public String getCurrentFolderName() {
        // Requires a current controller.
        String name = getCurrentController().getTitle();
        Logger.verbose(logTag, "getCurrentFolderName, folderName=" + name);
        return name;
    }

    // --------------------------------------------------------------------------------- getters
    public BrowseLevelController getCurrentController() {
        if (currentStack != null) {
            return currentStack.getController();
        } else {
            Logger.warn(logTag, "getCurrentBrowseController is NULL");
            return null;
        }
    }

    public BrowseItemActionListener getActivityListener() {
        return activityListener;
    }

    // --------------------------------------------------------------------------------- icons
    public static void initBrowseIcons(final Context context, final boolean oneByOne) {

        // Sets icon mappings on the shared TwonkySDK.browse service. The two branches differ only
        // in folder-like classes, directory and share object types, and image classes, which use
        // 1x1 drawables when oneByOne is true. Music, video, AUDIO_ITEM and the default icon are
        // identical in both branches.
        final Browse browse = TwonkySDK.browse;

        if (browse == null) {
            Logger.error(logTag, "Browse service is not available, initialization failed");
            return;
        }

        browse.setUseDefaultIcons(true);

        if (oneByOne) {
            // Square icons for the 1x1 layout.
            browse.setUpnpClassIcon(Enums.UpnpClass.ALBUM, R.drawable.icon_list_default_music);
            browse.setUpnpClassIcon(Enums.UpnpClass.FOLDER, R.drawable.icon_list_default_folder_1x1);
            browse.setUpnpClassIcon(Enums.UpnpClass.CONTAINER, R.drawable.icon_list_default_folder_1x1);
            browse.setUpnpClassIcon(Enums.UpnpClass.PLAYLIST, R.drawable.icon_list_default_folder_1x1);

            browse.setUpnpClassIcon(Enums.UpnpClass.AUDIO, R.drawable.icon_list_default_music);
            browse.setUpnpClassIcon(Enums.UpnpClass.AUDIO_ITEM, R.drawable.icon_list_default_music_1x1);
            browse.setUpnpClassIcon(Enums.UpnpClass.MUSIC_ALBUM, R.drawable.icon_list_default_music);
            browse.setUpnpClassIcon(Enums.UpnpClass.MUSIC_ARTIST, R.drawable.icon_list_default_music);
            browse.setUpnpClassIcon(Enums.UpnpClass.MUSIC_GENRE, R.drawable.icon_list_default_music);

            browse.setUpnpClassIcon(Enums.UpnpClass.IMAGE, R.drawable.icon_list_default_photos_1x1);
            browse.setUpnpClassIcon(Enums.UpnpClass.IMAGE_ITEM, R.drawable.icon_list_default_photos_1x1);
            browse.setUpnpClassIcon(Enums.UpnpClass.PHOTO_ALBUM, R.drawable.icon_list_default_photos_1x1);
            browse.setUpnpClassIcon(Enums.UpnpClass.PHOTO_DATETAKEN, R.drawable.icon_list_default_photos_1x1);

            browse.setUpnpClassIcon(Enums.UpnpClass.VIDEO, R.drawable.icon_list_default_videos);
            browse.setUpnpClassIcon(Enums.UpnpClass.VIDEO_ITEM, R.drawable.icon_list_default_videos);
            browse.setUpnpClassIcon(Enums.UpnpClass.VIDEO_ALBUM, R.drawable.icon_list_default_videos);
            browse.setUpnpClassIcon(Enums.UpnpClass.VIDEO_BROADCAST, R.drawable.icon_list_default_videos);
            browse.setUpnpClassIcon(Enums.UpnpClass.MOVIE_GENRE, R.drawable.icon_list_default_videos);
            browse.setUpnpClassIcon(Enums.UpnpClass.MOVIE_ACTOR, R.drawable.icon_list_default_videos);

            browse.setObjectTypeIcon(Enums.ObjectType.DIRECTORY, R.drawable.icon_list_default_folder_1x1);
            browse.setObjectTypeIcon(Enums.ObjectType.WEBDAV_SHARE, R.drawable.icon_list_default_folder_1x1);

            browse.setDefaultIcon(R.drawable.default_browse_button);

        } else {

            browse.setUpnpClassIcon(Enums.UpnpClass.ALBUM, R.drawable.icon_list_default_music);
            browse.setUpnpClassIcon(Enums.UpnpClass.FOLDER, R.drawable.icon_list_default_folder);
            browse.setUpnpClassIcon(Enums.UpnpClass.CONTAINER, R.drawable.icon_list_default_folder);
            browse.setUpnpClassIcon(Enums.UpnpClass.PLAYLIST, R.drawable.icon_list_default_folder);

            browse.setUpnpClassIcon(Enums.UpnpClass.AUDIO, R.drawable.icon_list_default_music);
            browse.setUpnpClassIcon(Enums.UpnpClass.AUDIO_ITEM, R.drawable.icon_list_default_music_1x1);
            browse.setUpnpClassIcon(Enums.UpnpClass.MUSIC_ALBUM, R.drawable.icon_list_default_music);
            browse.setUpnpClassIcon(Enums.UpnpClass.MUSIC_ARTIST, R.drawable.icon_list_default_music);
            browse.setUpnpClassIcon(Enums.UpnpClass.MUSIC_GENRE, R.drawable.icon_list_default_music);

            browse.setUpnpClassIcon(Enums.UpnpClass.IMAGE, R.drawable.icon_list_default_photos);
            browse.setUpnpClassIcon(Enums.UpnpClass.IMAGE_ITEM, R.drawable.icon_list_default_photos);
            browse.setUpnpClassIcon(Enums.UpnpClass.PHOTO_ALBUM, R.drawable.icon_list_default_photos);
            browse.setUpnpClassIcon(Enums.UpnpClass.PHOTO_DATETAKEN, R.drawable.icon_list_default_photos);

            browse.setUpnpClassIcon(Enums.UpnpClass.VIDEO, R.drawable.icon_list_default_videos);
            browse.setUpnpClassIcon(Enums.UpnpClass.VIDEO_ITEM, R.drawable.icon_list_default_videos);
            browse.setUpnpClassIcon(Enums.UpnpClass.VIDEO_ALBUM, R.drawable.icon_list_default_videos);
            browse.setUpnpClassIcon(Enums.UpnpClass.VIDEO_BROADCAST, R.drawable.icon_list_default_videos);
            browse.setUpnpClassIcon(Enums.UpnpClass.MOVIE_GENRE, R.drawable.icon_list_default_videos);
            browse.setUpnpClassIcon(Enums.UpnpClass.MOVIE_ACTOR, R.drawable.icon_list_default_videos);

            browse.setObjectTypeIcon(Enums.ObjectType.DIRECTORY, R.drawable.icon_list_default_folder);
            browse.setObjectTypeIcon(Enums.ObjectType.WEBDAV_SHARE, R.drawable.icon_list_default_folder);

            browse.setDefaultIcon(R.drawable.default_browse_button);
        }

        // Artist and artist/album containers get the plain folder icon.
        browse.getIconProviders().add(
            new Browse.ItemIconProvider() {
                @Override
                public Drawable resolveIcon(ListItem itm, int targetWidth, int targetHeight) {

                    if (itm == null)
                        return null;

                    if (itm.isDirectory()) {
                        if (itm.getProperty(Enums.Metadata.OBJECTID) != null) {
                            // findIdForPath maps the object id to a known PersistantId; an unknown
                            // id gives null and falls through to the null return.
                            UpnpUtil.PersistantId pid = UpnpUtil.findIdForPath( itm.getProperty(Enums.Metadata.OBJECTID) );
                            if (pid != null) {
                                switch (pid) {
                                case ID_MUSIC_ARTISTALBUM:
                                case ID_MUSIC_ARTISTS:
                                    // The non-1x1 folder drawable is returned even when oneByOne
                                    // is true.
                                    return context.getResources().getDrawable(R.drawable.icon_list_default_folder);
                                default:
                                    break;
                                }
                            }
                        }
                    }
                    return null;
                }
            }
        );
    }

    public void showCurrentView() {
        // Acts only on the current level; the other levels in the stack keep their selection.
        if (getCurrentController() != null)
            getCurrentController().clearSelection();
    }

    public void hideCurrentView() {
        if (getCurrentController() != null)
            getCurrentController().selectAll();
    }

    public void refreshSelection() {

        // Deferred so the new list view is in place before the check state is synced.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                syncCheckState();
            }
        });
    }

    private boolean isCurrentFinished() {
        // Reports the current controller's multi-select flag, which syncCheckState forwards as the
        // active state.
        return getCurrentController().isMultiSelect();
    }

    /**
     * The stack went away due to service change - clear out all current items & return to home
     */
    @Override
    public void onStackRestarting() {
        Logger.verbose(logTag, "onStackDown");
        // Posted to the UI thread because clearPath replaces views; after popping to the root,
        // onBack is called on that level.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                clearPath();
                reloadCurrent();
            }
        });
    }

    /**
     * The stack came up again - detach the current level and refresh it on the UI thread.
     */
    @Override
    public void onRenderingSessionStarted() {
        Logger.verbose(logTag, "onStackUp");

        // onDetach runs on the calling thread before refresh is queued, so the detach always
        // happens first. refresh then skips the level if isEmpty is true.
        final BrowseLevelController controller = getCurrentController();

        if (controller != null)
            controller.onDetach();

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                refresh();
            }
        });
    }


    public void reloadCurrent() {
        // Requires a current controller.
        getCurrentController().onBack();
    }

    int getSelectionMode() {
        int selection_mode;
        // MULTI_SELECT maps to CHOICE_MODE_MULTIPLE; every other value, including null, maps to
        // CHOICE_MODE_SINGLE.
        if (config.selectionMode == BrowseLevelController.SelectionMode.MULTI_SELECT)
            selection_mode = AbsListView.CHOICE_MODE_MULTIPLE;
        else {
            selection_mode = AbsListView.CHOICE_MODE_SINGLE;
        }
        return selection_mode;
    }


    @Override
    public void onStackFailed() {

    }

    public void setBusy(boolean flag) {

        // Forwards the flag as edit mode to the object that onWelcomeDismissed returns, and skips
        // when the activity or that object is null.
        if (activity != null && activity.onWelcomeDismissed() != null)
            activity.onWelcomeDismissed().setEditMode(flag);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean toggleItemChecked(int position, AbsListView lv) {

        // Returns the new checked state. Example: an unchecked position 3 gives was_checked false,
        // is set checked and returns true. AbsListView's checked-position methods exist only from
        // API 11, so older platforms throw NoSuchMethodError and fall back to the ListView
        // methods. Any other view is left untouched there, and the method returns true.
        boolean was_checked = false;

        try {
            SparseBooleanArray checked = lv.getCheckedItemPositions();
            was_checked = checked.get(position);

            lv.setItemChecked(position, !was_checked);

        } catch (NoSuchMethodError _e) {

            // Pre-11 API: only ListView supports checked positions.
            if (lv instanceof ListView) {

                SparseBooleanArray checked = ((ListView) lv).getCheckedItemPositions();
                was_checked = checked.get(position);
                ((ListView) lv).setItemChecked(position, !was_checked);

            }
        }

        return !was_checked;
    }

}
