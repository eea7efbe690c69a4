/*
 * Drives one level of a media browse screen. It builds a library list over the shared list or grid
 * view and installs per-row handlers that bind metadata, checkboxes, preview clicks and download
 * progress. Clicks become either a drill-down through the owner or a callback to the owner's
 * activity listener. makeList2 attaches every listener and handler before calling load. Each
 * handler takes an item and one view of its row, adjusts that view and returns whether anything
 * visible changed. Download queue updates and delayed refresh messages both reach the main looper
 * and then call deselectAll on the current list.
 */
package com.pv.twonkybeam.browsecontent.list;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pv.download.DownloadItem;
import com.pv.metadata.bitmap.ImageCache2;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.PausableMessageHandler;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.browsecontent.BrowseContentController;
import com.pv.twonkybeam.browsecontent.BrowseLevelController;
import com.pv.twonkybeam.browsecontent.activity.BrowseMediaActivity;
import com.pv.twonkybeam.browsecontent.activity.ListIssueDialogFragment;
import com.pv.twonkybeam.browsecontent.download.DownloadBrowseController;
import com.pv.twonkybeam.browsecontent.adapter.ContentAdapter;
import com.pv.twonkybeam.common.DurationFormatter;
import com.pv.twonkybeam.common.DurationTextView;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.download.ListItemDownloadDecorator;
import com.pv.twonkybeam.download.LocalContentBrowserBarController;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.library.LibraryList;
import com.pv.twonkysdk.library.LibraryNavigation;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ManagedList;
import com.pv.twonkysdk.list.ListSection;
import com.pv.twonkysdk.list.impl.ListItemMetadata;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Maintains the controller UI hooks for the list view for the Media Browser activity.
 */
public class ContentListController extends ListBrowseController implements DownloadManagerHelper.QueueListener, LocalContentBrowserBarController.OnDoneListener {
    private static final String LOG_TAG = ContentListController.class.getSimpleName();

    /**
     * Checked state by grid position, written only by the grid click handler; positions never
     * written read as false. Unchecking stores false instead of removing the entry, which is why
     * getSelectedCount counts values rather than using size().
     */
    private final SparseBooleanArray checkedPositions = new SparseBooleanArray();
    /**
     * Exists only for top-level controllers and is null otherwise, so every use checks for null
     * first.
     */
    private final LocalContentBrowserBarController browserBarController;
    /**
     * Bookmark of the container being browsed; it is handed to LibraryNavigation when the list is
     * built and is returned unchanged by getServerId.
     */
    private final Enums.Bookmark serverId;
    /**
     * Container title, used both as the navigation name in makeList2 and as the value of getTitle.
     */
    private final String containerName;
    /**
     * Its hashCode is the key under which row views carry their item metadata, so every setTag and
     * getTag in this class must go through this same string to find the data again.
     */
    private final String metadataTagKey = "metadata_id_tag";

    /**
     * Built in the constructor on the main looper, so its messages are handled on the UI thread
     * where views and the list may be touched.
     */
    RefreshHandler messageHandler;

    /**
     * Refreshes the owner's list when a delayed refresh message is delivered.
     */
    private static class RefreshHandler extends PausableMessageHandler {
        /**
         * Set once through setOwner right after construction; a message that arrives while this is
         * null is dropped without effect.
         */
        protected ContentListController owner;

        /**
         * Constructor.
         */
        public RefreshHandler(Looper looper) {
            super(looper);
        }

        @Override
        protected final void processMessage(Message msg) {
            // The owner is read once into a local, so the null check and the uses below all see
            // the same reference.
            ContentListController ownerWeak = this.owner;

            if (ownerWeak != null) {
                // Only code 12008, the one scheduleDataSetChanged posts, is acted on; any other
                // code passes through with no effect.
                switch (msg.what) {
                    // Delayed refresh request posted by scheduleDataSetChanged()
                    case 12008:
                        Logger.verbose(LOG_TAG, "PAUSE_MESSAGE_NOTIFY_DATA_SET_CHANGED");
                        // The owner's list is null before makeList has built it, so the delayed
                        // message must not assume it exists.
                        if (ownerWeak.managedList != null) {
                            ownerWeak.managedList.deselectAll();
                        }
                        break;
                }
            }
        }

        /**
         * Must be called before any message is delivered, otherwise processMessage ignores the
         * message.
         */
        final void setOwner(ContentListController owner) {
            this.owner = owner;
        }

        @Override
        protected final boolean shouldQueue(Message msg) {
            // Returns false for every message, whatever its code.
            return false;
        }
    }

    /**
     * Of all the list events, only deselection does anything here; every other callback is
     * intentionally empty.
     */
    final ManagedList.ManagedListListener listListener = new ManagedList.ManagedListListener() {
        @Override
        public void onItemClick(ManagedList managedList, ListItem item) {
        }

        @Override
        public void onItemDeselected(ManagedList managedList, ListItem item) {
            // Download folder entry
            if (item.isDirectory() && ContentAdapter.DOWNLOAD_FOLDER.equals(item.getProperty(Enums.Metadata.OBJECTTYPE))) {
                openItem(item);
            }
        }

        @Override
        public void onLoadStarted(ManagedList managedList) {
        }

        @Override
        public void onLoadFinished(ManagedList managedList) {
        }

        @Override
        public void onCreateContextMenu(ManagedList managedList, ContextMenu menu, ListItem item) {
        }

        @Override
        public void onError(ManagedList managedList, Throwable throwable) {
        }

        @Override
        public void onRefresh(ManagedList managedList) {
        }

        @Override
        public void onPositionChanged(ManagedList managedList, int position) {
        }

        @Override
        public void onItemSelected(ManagedList managedList, ListItem item) {
        }

    };

    /**
     * Media items go to the activity listener, containers drill down through openItem, and
     * progress reports make the owner refresh its selection.
     */
    private final LibraryList.LibraryListener libraryListener = new LibraryList.LibraryListener() {
        @Override
        public void onItemClicked(LibraryList libraryList, ListItem item) {
            Logger.info(LOG_TAG, "Media item clicked: "+ item);

            // The metadata version is used as the row position, as in the other handlers;
            // getChildAt counts only attached child views, so the result is null when that row is
            // not on screen.
            int pos = item.getMetadata().getVersion();

            // Grab handle to the item view for the activity listener
            View itemView = listView.getChildAt(pos);

            // The activity listener is optional; without one the click is only logged and the
            // selection cleared.
            if (owner.getActivityListener() != null) {
                owner.getActivityListener().onItemClicked(owner.getCurrentController(), item, itemView);
            }

            // Cleared after the callback so the library list does not keep the clicked item
            // selected for the next click.
            libraryList.deselectAll();
        }

        @Override
        public void onContainerClicked(LibraryList libraryList, ListItem item) {
            openItem(item);
        }

        @Override
        public void onItemContextMenu(ManagedList managedList, ContextMenu menu, ListItem item) {
        }

        @Override
        public void onContainerContextMenu(ManagedList managedList, ContextMenu menu, ListItem item) {
        }

        @Override
        public void onLibraryProgress(LibraryList libraryList) {
            // Each progress report asks the owner to recompute its selection, so
            // selection-dependent UI follows the loading list.
            owner.refreshSelection();
        }

    };

    /**
     * Constructor.
     * @param serverId
     * @param owner
     * @param topLevel
     * @param name
     */
    public ContentListController(Enums.Bookmark serverId, BrowseContentController owner, boolean topLevel, String name) {
        super(owner, topLevel);

        Logger.debug(LOG_TAG, "Constructor");
        // Registers for download queue changes so onQueueUpdated can refresh the rows; load later
        // removes this registration again.
        DownloadManagerHelper.getInstance().addQueueListener(this);

        // Only a top-level controller gets a browser bar; its done callback is onDone below, which
        // releases the list.
        if (topLevel) {
            this.browserBarController = new LocalContentBrowserBarController(getActivity(), true);
            this.browserBarController.setDoneListener(this);
        } else {
            this.browserBarController = null;
        }

        this.serverId = serverId;
        this.containerName = name;

        // The handler must run on the main looper because its message ends in a list call;
        // setOwner has to follow immediately or early messages are ignored.
        this.messageHandler = new RefreshHandler(Looper.getMainLooper());
        this.messageHandler.setOwner(this);
    }

    /**
     * Constructor.
     * @param container
     * @param owner
     * @param topLevel
     */
    public ContentListController(ListItem container, BrowseContentController owner, boolean topLevel) {
        // Uses the container's TITLE property as the level name shown by getTitle.
        this(container.getBookmark(), owner, topLevel, container.getProperty(Enums.Metadata.TITLE));
    }

    /**
     * Constructor.
     * @param container
     * @param owner
     * @param topLevel
     * @param title
     */
    public ContentListController(ListItem container, BrowseContentController owner, boolean topLevel, String title) {
        // Same as the constructor above but with a caller-supplied title instead of the
        // container's TITLE property.
        this(container.getBookmark(), owner, topLevel, title);
    }

    public Enums.Bookmark getServerId() {
        return serverId;
    }

    /**
     * Get the checkbox's visibility for the give list item view
     * @param item_metadata_container
     * @return
     */
    public static int getCheckboxVisibility(View item_metadata_container) {
        View checkbox = null;

        // The checkbox ID depends on which of the three row layouts the container belongs to, and
        // the container's own ID tells them apart.
        switch (item_metadata_container.getId()) {
        case R.id.media_list_item_metadata_container:
            checkbox = item_metadata_container.findViewById(R.id.cb_media_list_item_checkbox); // Standard layout
            break;

        case R.id.media_list_item_dl_metadata_container:
            checkbox = item_metadata_container.findViewById(R.id.cb_media_list_item_dl_checkbox); // DL list layout
            break;

        case R.id.media_list_item_lc_metadata_container:
            checkbox = item_metadata_container.findViewById(R.id.cb_media_list_item_lc_checkbox); // LC list layout
            break;
        }

        // An unknown container ID or a layout without a checkbox reads as VISIBLE, so callers
        // treat the checkbox as already shown and never try to show it again.
        return checkbox != null ? checkbox.getVisibility() : View.VISIBLE;
    }

    @Override
    protected ManagedList makeList3() {
        // Delegates to makeList2; a LibraryList is returned where a ManagedList is expected.
        return makeList2();
    }

    /**
     * Create a list manager that simplifies handling the view logic.
     * @return the created list, or null
     */
    protected  LibraryList makeList2() {
        // Stays null when there is no view, no library service, or when the list is not created.
        LibraryList list = null;
        try {
            if (listView != null && TwonkySDK.library != null) {
                Logger.verbose(LOG_TAG, "makeList, mItemsView.class=" + listView.getClass().toString());

                // The same browse-state value is passed as both the list and the grid item layout,
                // and the ICON and TITLE keys map in order to the rowIndex and depth view IDs.
                ListLayout layoutResource = new ListLayout(
                        this.owner.getBrowseState().columnIndex, // list item resource
                        this.owner.getBrowseState().columnIndex, // grid item resource
                        new Enums.MetadataKey[] { Enums.Metadata.ICON, Enums.Metadata.TITLE }, // Metadata keys
                        new int[] { owner.getBrowseState().rowIndex, owner.getBrowseState().depth } // Metadata key -to- view ID
                        );

                // Navigation names the container by its title and its server bookmark.
                LibraryNavigation navigation = new LibraryNavigation(containerName, serverId, -1);

                // Section shown when the container has no results, filled into no_media_view using
                // the browse state's summary value.
                ListSection sectionNoResults = new ListSection(
                        R.layout.no_local_content,
                        R.id.no_media_view,
                        this.owner.getBrowseState().summary,
                        true
                        );

                // The loading section has no text view, so it passes 0 as the view ID and null as
                // its text.
                ListSection sectionLoading = new ListSection(R.layout.loading_local_content, 0, null, true);

                // Section shown when loading fails, filled into error_text using the browse
                // state's caption value.
                ListSection sectionFailed = new ListSection(
                        R.layout.local_content_error,
                        R.id.error_text,
                        this.owner.getBrowseState().caption,
                        true
                        );

                // Section arguments follow the order loading, failed, no-results, which differs
                // from the order they were built above.
                list = TwonkySDK.library.createLibraryList(listView, navigation, layoutResource, sectionLoading, sectionFailed, sectionNoResults);

                // The download-folder entry is appended after the items only when the root stack
                // is at its root level and the owner is at its root.
                if (this.owner.getRootStack().isRootLevel() && this.owner.isAtRoot()) {
                    list.addExtraItem(ManagedList.ExtraItemPosition.AFTER, ContentAdapter.createDownloadFolder());
                }

                if (list != null) {
                    // Both listener interfaces are attached: libraryListener handles clicks and
                    // progress, listListener handles deselection of the download folder.
                    list.getListeners2().add(libraryListener);
                    list.getListeners().add(listListener);

                    // Add item handler here
                    list.setItemHandler(owner.getBrowseState().priority, createViewSwitcherManager());

                    // The view-switcher manager above is installed for list and grid alike; the
                    // title, visibility and icon managers below apply only to ListView.
                    if (listView instanceof ListView) {
                        list.setItemHandler(owner.getBrowseState().depth, createTitleManager());
                    }

                    // ListView rows get the metadata click manager and GridView cells the
                    // checkable grid manager; any other view type gets neither.
                    if (listView instanceof ListView) {
                        list.setItemHandler(owner.getBrowseState().sortOrder, createMetadataClickManager());
                    } else if (listView instanceof GridView) {
                        list.setItemHandler(owner.getBrowseState().sortOrder, createGridMetadataClickManager());
                    }

                    if (listView instanceof ListView) {
                        list.setItemHandler(owner.getBrowseState().size.width, createMetadataVisibilityManager());
                    }

                    if (listView instanceof ListView) {
                        list.setItemHandler(owner.getBrowseState().rowIndex, createIconManager());
                    }

                    if (owner.getConfig().viewMode == BrowseLevelController.ViewMode.DOWNLOAD) {
                    }

                    // Loading starts last, after every listener and item handler is attached to
                    // the list.
                    list.load();
                }
            }
        } catch (Throwable t) {
            // Any failure is only printed; the method then returns whatever list was created
            // before it, which may be null.
            t.printStackTrace();
        }
        return list;
    }

    /**
     * Schedules a delayed refresh of the list unless one is already pending.
     */
    private void scheduleDataSetChanged() {
        // Debounces refreshes: while one is pending, further requests are dropped. For example,
        // three rows bound with status -1 in quick succession post one message, delivered 1000 ms
        // after the first request, giving a single deselectAll.
        if (!this.messageHandler.hasMessages(12008)) {
            this.messageHandler.sendEmptyMessageDelayed(12008, 1000);
        }
    }

    /**
     * Create and return a list item control manager that resizes the cover art of audio and image items and binds the preview action to images.
     */
    private ManagedList.ItemClickHandler createIconManager() {
        return new ManagedList.ItemClickHandler() {

            @Override
            public boolean onItemLongClick(ListItem item, View itemView) {
                boolean handled = false;

                // Only ImageView targets are handled; any other view returns false, so the row is
                // reported unchanged.
                if (itemView != null && itemView instanceof ImageView && item != null) {

                    // Audio rows only get larger art; image rows also get the preview click. Other
                    // object types are left as they are and return false.
                    if (Enums.ObjectType.AUDIO.equals(item.getObjectType())) {
                        resizeAlbumArt(itemView);
                        handled = true;

                    } else if (Enums.ObjectType.IMAGE.equals(item.getObjectType())) {
                        resizeAlbumArt(itemView);
                        bindPreviewAction(item, itemView);
                        handled = true;
                    }
                }

                return handled;
            }

            // Resizes the RelativeLayout that holds the art, not the image itself; the parent's
            // layout params are cast to LinearLayout.LayoutParams, so the art parent must sit in a
            // LinearLayout.
            public void resizeAlbumArt(View itemView) {
                ViewParent p = itemView.getParent();
                if (p != null && p instanceof RelativeLayout) {
                    RelativeLayout albumArtParent = (RelativeLayout) itemView.getParent();
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) albumArtParent.getLayoutParams();

                    // Width and height come from dimension resources, so getDimensionPixelSize
                    // yields pixels already scaled for the device density.
                    param.width = itemView.getResources().getDimensionPixelSize(R.dimen.wizard_music_album_art_width);
                    param.height = itemView.getResources().getDimensionPixelSize(R.dimen.wizard_music_album_art_height);
                    albumArtParent.setLayoutParams(param);
                }
            }
        };
    }

    @Override
    public void onActiveChanged(boolean isTopCurrentController) {
        // Only a top-level controller owns a bar; it is editable exactly while this controller is
        // the current top one.
        if (topLevel && browserBarController != null) {
            this.browserBarController.setEditable(isTopCurrentController);
        }
    }

    @Override
    public void load() {
        super.load();
        if (this.browserBarController != null) {
            this.browserBarController.close();
        }
        // After this, onQueueUpdated no longer fires for this controller; only the constructor
        // registers it.
        DownloadManagerHelper.getInstance().removeQueueListener(this);
    }

    /**
     * Get a list of protocol info for the given item. Search for protocol info matching the current media type of the item.
     * @param item - item being checked
     * @return ArrayList of String protocolInfo
     */
    ArrayList<String> getProtocolInfoForType(ListItem item) {
        // Protocol info and resource media type are parallel indexed properties, so entry i of
        // each describes resource i. For example, with MEDIATYPE video and resources of type
        // [audio, video], only the second protocol info is returned.
        ArrayList<String> protocolList = new ArrayList<String>();
        String currentType = item.getProperty(Enums.Metadata.MEDIATYPE);
        int protocolInfoCnt = item.getPropertyCount(Enums.Metadata.RESOURCE_PROTOCOLINFO);
        for (int i = 0; i < protocolInfoCnt; i++) {
            String protoInfo = item.getPropertyAt(Enums.Metadata.RESOURCE_PROTOCOLINFO, i);
            String protoType = item.getPropertyAt(Enums.Metadata.RESOURCE_MEDIATYPE, i);
            // TextUtils.equals treats two nulls as equal, so a missing current type matches only
            // resources whose media type is also missing.
            if (TextUtils.equals(protoType, currentType)) {
                protocolList.add(protoInfo);
            }
        }

        return protocolList;
    }

    /**
     * Open a folder or the download folder.
     * @param item - item being opened
     */
    private void openItem(ListItem item) {
        Logger.info(LOG_TAG, "Directory item clicked: "+ item);

        BrowseLevelController controller;
        // The download-folder marker opens a download browser; every other container opens a
        // nested content level that keeps this level's top-level flag.
        if (ContentAdapter.DOWNLOAD_FOLDER.equals(item.getProperty(Enums.Metadata.OBJECTTYPE))) {
            controller = new DownloadBrowseController(owner);
        } else {
            controller = new ContentListController(item, owner, isTopLevel());
        }
        // The new controller is handed to the owner to show; this controller keeps its own state.
        owner.onDrilldown(controller);

    }

    /**
     * Create and return an item control manager that handles the title view, such as scrolling the title text of the current item.
     */
    private ManagedList.ItemClickHandler createTitleManager() {
        return new ManagedList.ItemClickHandler() {
            @Override
            public boolean onItemLongClick(ListItem item, View itemView) {
                boolean handled = false;

                Logger.verbose(LOG_TAG, "getTitleControlManager, item=" + item.getProperty(Enums.Metadata.TITLE));

                // Only TextView targets change; for any other view the handler returns false.
                if (itemView instanceof TextView) {
                    TextView text = (TextView) itemView;
                    // A repeat limit of -1 makes the marquee scroll without end, but a marquee
                    // runs only while the view is selected, which the position check below
                    // controls.
                    text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    text.setHorizontallyScrolling(true);
                    text.setMarqueeRepeatLimit(-1);

                    // Scroll the title of the item at the current position.
                    int itemPos = item.getMetadata().getVersion();
                    // Only the row whose metadata version equals the controller's current position
                    // is selected, so only that title scrolls.
                    if (getPosition() == itemPos) {
                        text.setSelected(true);
                    } else {
                        text.setSelected(false);
                    }

                    // The status comes from the playback queue lookup in getDisplayStatus: 0
                    // disables the title, -1 also schedules a refresh, and any other value enables
                    // it.
                    Integer displayStatus = getDisplayStatus(item);
                    // Disable the text view when the status is 0.
                    if (displayStatus.intValue() != 0) {
                        // The result is true only when the enabled state flips. For example,
                        // status 2 on a disabled title returns true, while status 0 on an already
                        // disabled title returns false.
                        if (!text.isEnabled()) {
                            handled = true;
                        }
                        text.setEnabled(true);
                    } else {
                        if (!text.isEnabled()) {
                            handled = false;
                        } else {
                            handled = true;
                        }
                        text.setEnabled(false);
                    }

                    // Status -1 also takes the enabled branch above; the follow-up refresh goes
                    // through the debounced scheduleDataSetChanged.
                    if (displayStatus.intValue() == -1) {
                        scheduleDataSetChanged();
                    }
                }

                return handled;
            }
        };
    }

    /**
     * Create and return an item control manager that handles item-specific list-item actions such as clicking a meta-data item.
     */
    private ManagedList.ItemClickHandler createMetadataClickManager() {
        return new ManagedList.ItemClickHandler() {
            @Override
            public boolean onItemLongClick(ListItem item, View itemView) {
                boolean bResult = false;
                Logger.verbose(LOG_TAG, "getMetadataClickControlManager, item=" + item.getProperty(Enums.Metadata.TITLE));

                // Rows with the UPnP image class are left alone and report false; rows without a
                // class fall through and get the click listener.
                if (item.getUpnpClass() != null) {
                    Logger.verbose(LOG_TAG, "getMetadataClickControlManager, item class=" + item.getUpnpClass());

                    // Image items are not handled here.
                    if (Enums.UpnpClass.IMAGE.equals(item.getUpnpClass())) {
                        return bResult;
                    }
                }

                // Make the metadata view focusable, so that the parent list
                // item view is not focused in place of the view itself.
                if (itemView != null) {
                    itemView.setFocusable(true);

                    // Setup a clickListener on the metadata column
                    itemView.setTag(metadataTagKey.hashCode(), item.getMetadata());

                    // The listener rebuilds the item from the view tag instead of capturing item,
                    // so a recycled view always acts on the metadata it was last bound to.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Get the ImageCache2 from the view tag and create the item
                            ImageCache2 dataItem = (ImageCache2) v.getTag(metadataTagKey.hashCode());
                            ListItem item = new ListItemMetadata(dataItem);
                            // The metadata version again serves as the row position used for
                            // checking and for the current position.
                            int itemPos = item.getMetadata().getVersion();

                            Logger.verbose(LOG_TAG, "getMetadataClickControlManager::onClick, item=" + item);

                            // Directories drill down; files need an activity listener, and without
                            // one the click does nothing.
                            if (item.isDirectory()) {
                                openItem(item);
                            } else {
                                if (owner.getActivityListener() != null) {
                                    // In download mode, an unfinished download goes to the
                                    // listener together with its DownloadItem, a downloadable item
                                    // toggles its check, and anything else shows the list-issue
                                    // dialog.
                                    if (owner.getConfig().viewMode == BrowseLevelController.ViewMode.DOWNLOAD) {
                                        DownloadItem dLoadItem = findDownload(item);
                                        // A completed download, or none at all, falls through to
                                        // the canDownload test.
                                        if (dLoadItem != null && !dLoadItem.isComplete()) {
                                            owner.getActivityListener().onItemClickedWithData(owner.getCurrentController(), item, v, dLoadItem);
                                        } else if (canDownload(item)) {
                                            // When toggleItemChecked returns true, the position
                                            // becomes current; otherwise the current position is
                                            // reset.
                                            if (BrowseContentController.toggleItemChecked(itemPos, listView)) {
                                                setPosition(itemPos);
                                            } else {
                                                resetPosition();
                                            }

                                            owner.getActivityListener().onItemClicked(owner.getCurrentController(), item, v);
                                        } else {
                                            final BrowseMediaActivity activity = getActivity();
                                            final ListIssueDialogFragment frag = new ListIssueDialogFragment();
                                            // The dialog is shown only while the activity is
                                            // resumed, because committing a fragment after its
                                            // state is saved throws.
                                            if (activity != null && activity.isResumed()) {
                                                FragmentManager manager = activity.getSupportFragmentManager();
                                                if (manager != null) {
                                                    frag.show(manager, ListIssueDialogFragment.class.getSimpleName());
                                                }
                                            }
                                        }
                                    } else {
                                        // The item is not a browse into Dir, so it must be a file to play.
                                        if (BrowseContentController.toggleItemChecked(itemPos, listView)) {
                                            setPosition(itemPos);
                                        } else {
                                            resetPosition();
                                        }

                                        owner.getActivityListener().onItemClicked(owner.getCurrentController(), item, v);
                                    }

                                }
                            }
                        }
                    });
                }

                // Always false in every path: setting focus and click listeners is not reported as
                // a visible change.
                return bResult;
            }
        };
    }

    /**
     * Create and return an item control manager that handles item-specific grid-item actions such as checking a meta-data item when clicked.
     */
    private ManagedList.ItemClickHandler createGridMetadataClickManager() {
        return new ManagedList.ItemClickHandler() {
            @Override
            public boolean onItemLongClick(ListItem item, View itemView) {
                boolean reDisplay = false;

                Logger.verbose(LOG_TAG, "getGridMetadataClickControlManager, item=" + item.getProperty(Enums.Metadata.TITLE));

                // Containers are only logged; their cell is left as is and the handler returns
                // false.
                if (item.getUpnpClass() != null && item.getUpnpClass().isContainer()) {
                    Logger.verbose(LOG_TAG, "getGridMetadataClickControlManager, item class=" + item.getUpnpClass());

                } else if (itemView != null && itemView instanceof Checkable) {
                    // Cells that are not Checkable are skipped and report false.
                    Checkable listItem = (Checkable) itemView;

                    // Final so the click listener below captures the position of this binding.
                    final int itemPos = item.getMetadata().getVersion();
                    Logger.verbose(LOG_TAG, "metadataPos: " + itemPos);

                    boolean isViewChecked = listItem.isChecked();
                    Logger.verbose(LOG_TAG, "isViewChecked: " + isViewChecked);

                    boolean isItemChecked = isItemChecked(itemPos);
                    Logger.verbose(LOG_TAG, "isItemChecked: " + isItemChecked);

                    // Views are recycled, so a cell may still show another position's state. It is
                    // corrected from checkedPositions, and the handler returns true only when a
                    // correction was needed.
                    if (isItemChecked != isViewChecked) {
                        reDisplay = true;
                        ((Checkable) itemView).setChecked(isItemChecked);
                    }

                    // Keep the metadata on the view for the click listener.
                    itemView.setTag(metadataTagKey.hashCode(), item.getMetadata());

                    // A click toggles the stored state first and then copies it to the view, so
                    // checkedPositions stays the single source of truth. For example, unset
                    // position 5 reads false, so one click stores true and checks the view, and a
                    // second click stores false.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.verbose(LOG_TAG, "onClick");
                            if (v instanceof Checkable) {
                                // Update the latest state according to the click event
                                setItemChecked(itemPos, !isItemChecked(itemPos));
                                ((Checkable) v).setChecked(isItemChecked(itemPos));

                                // Get the ImageCache2 from the view tag and create the item
                                ImageCache2 dataItem = (ImageCache2) v.getTag(metadataTagKey.hashCode());
                                ListItem item = new ListItemMetadata(dataItem);

                                Logger.verbose(LOG_TAG, "getGridMetadataClickControlManager::onClick, item=" + item);

                                if (owner.getActivityListener() != null) {
                                    owner.getActivityListener().onItemClicked(owner.getCurrentController(), item, v);
                                }
                            }

                        }
                    });
                }

                return reDisplay;
            }

            // SparseBooleanArray returns the default for unset keys, so never-touched positions
            // read as unchecked.
            private boolean isItemChecked(int position) {
                return checkedPositions.get(position, Boolean.FALSE);
            }

            private void setItemChecked(int position, boolean value) {
                checkedPositions.put(position, value);
            }
        };
    }

    /**
     * Create and return an item visibility manager that shows the view and binds the preview action for media files, and hides it for containers and images.
     */
    private ManagedList.ItemClickHandler createMetadataVisibilityManager() {
        return new ManagedList.ItemClickHandler() {
            @Override
            public boolean onItemLongClick(ListItem item, View itemView) {
                boolean bResult = true;

                if (itemView != null) {
                    // Focus is cleared for every non-null view before anything else, whatever the
                    // item, so the row keeps focus rather than this view.
                    itemView.setFocusable(false);
                }

                if (item != null && itemView != null) {
                    int oldVisibility = itemView.getVisibility();

                    // Containers and image objects hide the view; everything else, including items
                    // without a UPnP class, shows it and gets the preview click. The result is
                    // true only when visibility actually changes, so hiding an already GONE view
                    // returns false.
                    if (item.getUpnpClass() != null && (item.getUpnpClass().isContainer() || Enums.ObjectType.IMAGE.equals(item.getObjectType()))) {
                        if (oldVisibility == View.VISIBLE) {
                            itemView.setVisibility(View.GONE);
                            bResult = true;
                        } else {
                            bResult = false;
                        }
                    } else {
                        if (itemView != null) {
                            bindPreviewAction(item, itemView);
                        }
                        if (oldVisibility != View.VISIBLE) {
                            itemView.setVisibility(View.VISIBLE);
                            bResult = true;
                        } else {
                            bResult = false;
                        }
                    }
                } else {
                    // A null item or view reports no change.
                    bResult = false;
                }

                return bResult;
            }
        };
    }

    /**
     * Create and return an item check-box manager that shows or hides the checkbox and the list issue button of an item.
     */
    private ManagedList.ItemClickHandler createCheckBoxManager() {
        return new ManagedList.ItemClickHandler() {
            @Override
            public boolean onItemLongClick(ListItem item, View itemView) {
                boolean bResult = true;

                if (itemView != null) {
                    itemView.setFocusable(false);
                }

                if (item != null && itemView != null) {
                    Logger.verbose(LOG_TAG, "getCheckBoxViewManager, item=" + item.getProperty(Enums.Metadata.TITLE));

                    // Read before any change to decide whether one is needed; an unknown layout
                    // reads as VISIBLE.
                    int oldVisibility = getCheckboxVisibility(itemView);
                    // Containers hide both the list-issue button and the checkbox. The result is
                    // true if the checkbox was visible, or else if the list-issue button was; an
                    // absent button reads as VISIBLE and so also triggers the update.
                    if (item.getUpnpClass() != null && item.getUpnpClass().isContainer()) {
                        boolean listIssueChanged = false;
                        int listIssueVisi = getListIssueButtonVisibility(itemView);
                        if (listIssueVisi == View.VISIBLE) { // Hide the list issue button and the checkbox for containers
                            updateCheckboxVisibility(itemView, View.GONE, View.GONE);
                            listIssueChanged = true;
                        }
                        if (oldVisibility == View.VISIBLE) {
                            setCheckboxVisibility(itemView, View.GONE);
                        } else {
                            bResult = listIssueChanged;
                        }
                    } else if (owner.getConfig().viewMode == BrowseLevelController.ViewMode.DOWNLOAD) {

                        int protocolCount = item.getPropertyCount(Enums.Metadata.RESOURCE_PROTOCOLINFO);

                        // With no resources the checkbox is hidden, and the result is true only if
                        // it was visible before.
                        if (protocolCount == 0) {
                            if (oldVisibility == View.VISIBLE) {
                                setCheckboxVisibility(itemView, View.GONE);
                                bResult = true;
                            } else {
                                bResult = false; // don't trigger rebind, to avoid abuse of resources
                            }

                            return bResult;

                        } else {
                            // Maybe it was previously visible
                            int listIssueVisi = canDownload(item) ? View.GONE : View.VISIBLE;
                            // A downloadable item shows the checkbox and hides the list-issue
                            // button; otherwise the button shows and the checkbox hides. Passing
                            // -1 makes updateCheckboxVisibility derive the checkbox from the
                            // button.
                            return updateCheckboxVisibility(itemView, listIssueVisi, -1);
                        }
                    } else {
                        // Other view modes tag the view with the metadata and make the checkbox
                        // visible; the result is true only if it was hidden before.
                        if (itemView != null) {
                            itemView.setTag(metadataTagKey.hashCode(), item.getMetadata());
                        }
                        if (oldVisibility != View.VISIBLE) {
                            setCheckboxVisibility(itemView, View.VISIBLE);
                        } else {
                            bResult = false;
                        }
                    }

                } else {
                    bResult = false;
                }
                return bResult;
            }
        };
    }

    /**
     * Create and return an item view-switcher manager that switches an item back to its metadata view and updates the metadata, checkbox and download progress of the item.
     */
    private ManagedList.ItemClickHandler createViewSwitcherManager() {
        return new ManagedList.ItemClickHandler() {
            @Override
            public boolean onItemLongClick(ListItem item, View itemView) {
                boolean bResult = false;

                Logger.verbose(LOG_TAG, "getViewSwitcherManager, item=" + item.getProperty(Enums.Metadata.TITLE));

                boolean changed = false;
                // Only ViewSwitcher targets are handled; any other view returns false.
                if (itemView instanceof ViewSwitcher) {
                    DownloadItem dLoadItem = findDownload(item);
                    ViewSwitcher viewSwitcher = (ViewSwitcher) itemView;

                    // The switcher goes back to its first child only when it shows another child
                    // and the item has no download entry, so rows with a download keep their
                    // progress view.
                    if ((viewSwitcher.getDisplayedChild() != 0) && dLoadItem == null) {
                        String duration = item.getProperty(Enums.Metadata.RESOURCE_DURATION);
                        // Items without a UPnP class and containers count as transient, which
                        // hides their duration.
                        boolean bTransient = item.getUpnpClass() == null || item.getUpnpClass().isContainer() ? true : false;

                        DurationTextView timerView = (DurationTextView) itemView.findViewById(owner.getBrowseState().padding.top);
                        if (timerView != null) {
                            String objectClass = item.getProperty(Enums.Metadata.OBJECTCLASS);
                            // Broadcast video and transient items hide the duration; all other
                            // items show it.
                            if (Enums.UpnpClass.VIDEO_BROADCAST.matches(objectClass) || bTransient) {
                                if (timerView.getVisibility() != DurationTextView.INVISIBLE) {
                                    changed = true;
                                }
                                timerView.setVisibility(DurationTextView.INVISIBLE);
                            } else {
                                if (timerView.getVisibility() != DurationTextView.VISIBLE) {
                                    changed = true;
                                }
                                timerView.setVisibility(DurationTextView.VISIBLE);
                            }

                            if (changed || timerView.setDuration(duration)) {
                                changed = true;
                            }
                        }

                        // Switch to the first child (the metadata view) if no download is shown.
                        viewSwitcher.setInAnimation(itemView.getContext(), R.anim.slide_in_left);
                        // These slide directions are the reverse of the pair used when the
                        // download progress view is shown.
                        viewSwitcher.setOutAnimation(itemView.getContext(), R.anim.slide_out_right);
                        viewSwitcher.setDisplayedChild(0);
                    }

                    LinearLayout mdContainerView = null;
                    // The metadata container is the switcher's grandparent, accepted only when
                    // both ancestors are LinearLayouts and it carries the TAG_METADATA_CONTAINER
                    // tag.
                    if (itemView.getParent() instanceof LinearLayout && itemView.getParent().getParent() instanceof LinearLayout) {
                        mdContainerView = (LinearLayout) itemView.getParent().getParent();
                        if (!"TAG_METADATA_CONTAINER".equals(mdContainerView.getTag())) {
                            mdContainerView = null;
                        }
                    }

                    // Without a container only the duration change is reported. In download mode
                    // the progress manager goes first, and if it returns false, the metadata and
                    // checkbox managers both run.
                    if (mdContainerView == null) {
                        bResult = changed;
                    } else if (owner.getConfig().viewMode == BrowseLevelController.ViewMode.DOWNLOAD
                            && createDownloadProgressManager().onItemLongClick(item, mdContainerView)) {
                        Logger.verbose(LOG_TAG, "getViewSwitcherManager, handled by downloadProgressManager, item=" + item.getProperty(Enums.Metadata.TITLE));
                        bResult = true;
                    } else {
                        // Both managers are called before the results are combined, so the
                        // checkbox is updated even when the metadata already changed.
                        boolean metadataChanged = createMetadataViewManager().onItemLongClick(item, itemView.findViewById(owner.getBrowseState().padding.left));
                        boolean checkboxChanged = createCheckBoxManager().onItemLongClick(item, mdContainerView.findViewById(owner.getBrowseState().size.height));
                        if (metadataChanged || checkboxChanged || changed) {
                            bResult = true;
                        }
                    }
                }
                return bResult;
            }
        };
    }

    /**
     * Writes duration, size and date into a row's metadata view and returns true if any of them
     * changed; the view IDs come from the owner's browse-state padding values.
     */
    private ManagedList.ItemClickHandler createMetadataViewManager() {
        return new ManagedList.ItemClickHandler() {
            @Override
            public boolean onItemLongClick(ListItem item, View itemView) {
                boolean changed = false;

                // A null item reports no change.
                if (item != null) {
                    Logger.verbose(LOG_TAG, "getMetadataViewManager, item=" + item.getProperty(Enums.Metadata.TITLE));

                    // Transient means no UPnP class or a container; such items get no duration,
                    // size or date.
                    boolean bTransient = item.getUpnpClass() == null || item.getUpnpClass().isContainer() ? true : false;

                    String duration = item.getProperty(Enums.Metadata.RESOURCE_DURATION);
                    String size = item.getProperty(Enums.Metadata.RESOURCE_SIZE);
                    String date;

                    DurationTextView timerView = null;
                    TextView itemDetail = null;
                    TextView itemTime = null;
                    TextView itemDate = null;

                    // Each of the four views is optional and checked for null below, so a layout
                    // without one skips that field.
                    timerView = (DurationTextView) itemView.findViewById(owner.getBrowseState().padding.top);
                    itemDetail = (TextView) itemView.findViewById(owner.getBrowseState().padding.right);
                    itemTime = (TextView) itemView.findViewById(owner.getBrowseState().padding.innerLeft);
                    itemDate = (TextView) itemView.findViewById(owner.getBrowseState().padding.bottom);

                    if (timerView != null) {
                        String objectClass = item.getProperty(Enums.Metadata.OBJECTCLASS);
                        if (Enums.UpnpClass.VIDEO_BROADCAST.matches(objectClass) || bTransient) {
                            if (timerView.getVisibility() != DurationTextView.INVISIBLE) {
                                changed = true;
                            }

                            timerView.setVisibility(DurationTextView.INVISIBLE);
                        } else {
                            if (timerView.getVisibility() != DurationTextView.VISIBLE) {
                                changed = true;
                            }

                            timerView.setVisibility(DurationTextView.VISIBLE);
                        }
                        if (changed || timerView.setDuration(duration)) {
                            changed = true;
                        }
                    }

                    // Leave the detail text empty
                    if (itemDetail != null) {
                        // The detail text is always cleared; the comparison avoids a setText and a
                        // reported change when it is already empty.
                        String detail = "";
                        if (!TextUtils.equals(detail, itemDetail.getText().toString())) {
                            itemDetail.setText(detail);
                            changed = true;
                        }
                    }

                    if (itemTime != null) {
                        String sizeContent = "";
                        // Size shows only for non-transient items; transient ones get an empty
                        // string.
                        if (!bTransient) {
                            sizeContent = size;
                        }
                        if (!TextUtils.equals(sizeContent, itemTime.getText().toString())) {
                            itemTime.setText(sizeContent);
                            changed = true;
                        }
                    }

                    if (itemDate != null) {
                        date = item.getProperty(Enums.Metadata.DATE);
                        // The raw DATE property is reformatted before the comparison, so matching
                        // formatted text means no update.
                        date = DurationFormatter.formatDate(date);
                        String time = "";
                        // show the date only for non-transient items
                        if (!bTransient) {
                            time = date;
                        }

                        if (!TextUtils.equals(time, itemDate.getText().toString())) {
                            itemDate.setText(time);
                            changed = true;
                        }
                    }

                } else {
                    changed = false;
                }

                return changed;
            }
        };
    }

    /**
     * Create and return an item download-progress manager that shows the download state of an item.
     */
    private ManagedList.ItemClickHandler createDownloadProgressManager() {
        return new ManagedList.ItemClickHandler() {
            @Override
            public boolean onItemLongClick(ListItem item, View itemView) {
                boolean bResult;

                // Handles rows that have a view and whose item is null or not a directory;
                // directories and null views return false.
                if (itemView != null && (item == null || !item.isDirectory())) {
                    Logger.verbose(LOG_TAG, "getDownloadProgressViewManager, item=" + (item != null? item.getProperty(Enums.Metadata.TITLE) : "null"));

                    // The cancel button is hidden first and shown again by bindCancelButton only
                    // for paused, failed or running downloads.
                    View cancelButton = itemView.findViewWithTag("TAG_CANCEL_BUTTON");
                    if (cancelButton instanceof ImageButton) {
                        if (cancelButton.getVisibility() != View.GONE) {
                            cancelButton.setVisibility(View.GONE);
                        }
                    }

                    DownloadItem dLoadItem = findDownload(item);

                    if (dLoadItem == null) {
                        // With no download for the item, any progress listener bound to this view
                        // is cleared before returning false.
                        DownloadManagerHelper.getInstance().clearItemListener(itemView);
                        return false;
                    }

                    Logger.verbose(LOG_TAG, "DownloadProgressViewManager::onManageView, dItem=" + dLoadItem.getName());

                    // A completed download returns false, so the caller falls back to the metadata
                    // and checkbox managers.
                    if (dLoadItem.isComplete()) {
                        return false;
                    }

                    // Paused is checked before the error code, so a paused download that also has
                    // an error shows as paused.
                    if (dLoadItem.isPaused()) {
                        ListItemDownloadDecorator.setMode(itemView, ListItemDownloadDecorator.ViewModes.PAUSED, dLoadItem);
                        bindCancelButton(itemView, item, dLoadItem);

                    } else if ((dLoadItem.getErrorCode() != 0)) {
                        ListItemDownloadDecorator.setMode(itemView, ListItemDownloadDecorator.ViewModes.ERROR, dLoadItem);
                        bindCancelButton(itemView, item, dLoadItem);
                    } else {
                        // A running download needs the helper's progress listener for this item,
                        // which is pointed at this view. Without one the method returns false
                        // before binding the cancel button or switching views.
                        ListItemDownloadDecorator.setMode(itemView, ListItemDownloadDecorator.ViewModes.DOWNLOADING, dLoadItem);
                        DownloadManagerHelper.ItemProgressListener progressListener = DownloadManagerHelper.getInstance().getItemListener(dLoadItem);
                        if (progressListener != null) {
                            progressListener.setView(itemView);
                        } else {
                            Logger.debug(LOG_TAG, "Progress listener not found.");
                            return false;
                        }
                        bindCancelButton(itemView, item, dLoadItem);
                    }

                    // Switches to the progress side only while the metadata view is showing, so
                    // repeated binds do not replay the animation.
                    if ((itemView.findViewWithTag("TAG_VIEWSWITCHER") instanceof ViewSwitcher)) {
                        // Make sure that we are switched to the correct view to display download progress or download error.
                        ViewSwitcher viewSwitcher = ((ViewSwitcher) itemView.findViewWithTag("TAG_VIEWSWITCHER"));
                        if ("TAG_METADATA_VIEW".equals((String) viewSwitcher.getCurrentView().getTag())) {
                            viewSwitcher.setInAnimation(itemView.getContext(), R.anim.slide_in_right);
                            viewSwitcher.setOutAnimation(itemView.getContext(), R.anim.slide_out_left);
                            viewSwitcher.showNext();
                        }
                    }

                    // Any download that got this far, paused, failed or running, reports the row
                    // as changed.
                    bResult = true;
                } else {
                    bResult = false;
                }

                return bResult;
            }
        };
    }

    /**
     * Hides the checkbox and shows the cancel button. A cancel click goes to the activity listener
     * with the DownloadItem, as unfinished downloads do in the click manager.
     */
    private void bindCancelButton(final View itemView, final ListItem item, final DownloadItem dLoadItem) {

        if (itemView != null && item != null && dLoadItem != null) {
            setCheckboxVisibility(itemView.findViewById(owner.getBrowseState().size.height), View.GONE);

            View cancelButton = itemView.findViewWithTag("TAG_CANCEL_BUTTON");

            if (cancelButton instanceof ImageButton) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (owner.getActivityListener() != null) {
                            owner.getActivityListener().onItemClickedWithData(owner.getCurrentController(), item, v, dLoadItem);
                        }
                    }
                });
            }
        }
    }

    private static DownloadItem findDownload(ListItem item) {
        DownloadItem result = null;

        if (item != null) {
            String mimeType = item.getProperty(Enums.Metadata.RESOURCE_MIMETYPE);
            String resourceUri = item.getProperty(Enums.Metadata.RESOURCE_URI);

            if (mimeType != null && mimeType.toLowerCase(Locale.US).contains("dtcp")) {
                result = DownloadManagerHelper.getInstance().getItemByBookmark(item.getBookmark().toString());
            } else {
                result = DownloadManagerHelper.getInstance().getItemByUrl(resourceUri);
            }
        }

        // Null for a null item or when the helper finds no match.
        return result;
    }

    /**
     * Get the list issue button's visibility for the give list item view
     * @param item_metadata_container
     * @return
     */
    public static int getListIssueButtonVisibility(View item_metadata_container) {
        View listIssueButton = null;

        listIssueButton = item_metadata_container.findViewById(R.id.cb_media_list_item_list_issue_btn);

        // A row without the button reads as VISIBLE, the same default getCheckboxVisibility uses.
        return listIssueButton != null ? listIssueButton.getVisibility() : View.VISIBLE;
    }

    /**
     * Set the checkbox's visibility for the give list item view
     * @param item_metadata_container
     * @param visibility
     */
    public static void setCheckboxVisibility(View item_metadata_container, int visibility) {
        View checkbox = null;

        // Resolves the checkbox the same way as getCheckboxVisibility; an unknown container is
        // left unchanged.
        switch (item_metadata_container.getId()) {
        case R.id.media_list_item_metadata_container:
            checkbox = item_metadata_container.findViewById(R.id.cb_media_list_item_checkbox); // Standard layout
            break;

        case R.id.media_list_item_dl_metadata_container:
            checkbox = item_metadata_container.findViewById(R.id.cb_media_list_item_dl_checkbox); // DL list layout
            break;

        case R.id.media_list_item_lc_metadata_container:
            checkbox = item_metadata_container.findViewById(R.id.cb_media_list_item_lc_checkbox); // LC list layout
            break;
        }

        if (checkbox != null) {
            checkbox.setVisibility(visibility);
        }
    }

    /**
     * Set the visibility of the list issue button and the checkbox for the give list item view
     * @param item_metadata_container
     * @param listIssueVisibility
     * @param checkboxVisibility - applied while the list issue button is not visible; negative to derive it from listIssueVisibility
     * @return true if a visibility changed
     */
    public static boolean updateCheckboxVisibility(View item_metadata_container, int listIssueVisibility, int checkboxVisibility) {
        boolean changed = false;
        View checkbox = null;

        switch (item_metadata_container.getId()) {
        case R.id.media_list_item_metadata_container:
            checkbox = item_metadata_container.findViewById(R.id.cb_media_list_item_checkbox); // Standard layout
            break;

        case R.id.media_list_item_dl_metadata_container:
            checkbox = item_metadata_container.findViewById(R.id.cb_media_list_item_dl_checkbox); // DL list layout
            break;

        case R.id.media_list_item_lc_metadata_container:
            checkbox = item_metadata_container.findViewById(R.id.cb_media_list_item_lc_checkbox); // LC list layout
            break;
        }

        // An explicit checkbox visibility applies only while the list-issue button is not to be
        // visible; otherwise the checkbox takes the opposite state. View constants are all
        // non-negative, so -1 works as the derive marker. Example: (GONE, -1) shows the checkbox,
        // (VISIBLE, GONE) hides it through the derived branch, and (GONE, GONE) hides it through
        // the explicit branch.
        if (checkboxVisibility >= 0 && listIssueVisibility != View.VISIBLE) {
            if (checkbox != null && checkboxVisibility != checkbox.getVisibility()) {
                checkbox.setVisibility(checkboxVisibility);
                changed = true;
            }
        } else if (checkbox != null) {
            int cVisi = listIssueVisibility == View.VISIBLE? View.GONE : View.VISIBLE;
            if (cVisi != checkbox.getVisibility()) {
                checkbox.setVisibility(listIssueVisibility == View.VISIBLE? View.GONE : View.VISIBLE);
                changed = true;
            }
        }

        // Each view is written only when it differs, and changed records any write so callers can
        // report a row change.
        View listIssueButton = item_metadata_container.findViewById(R.id.cb_media_list_item_list_issue_btn);

        if (listIssueButton != null) {
            if (listIssueVisibility != listIssueButton.getVisibility()) {
                listIssueButton.setVisibility(listIssueVisibility);
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean isMultiSelect() {
        if (managedList instanceof LibraryList) {
            return ((LibraryList)managedList).isLoading();
        }

        return false;
    }

    private boolean isSonyUnsupportedFormat(ListItem item, String protocolInfo) {
        boolean unsupported = false;
        if (item != null) {
            // A null protocol info always counts as unsupported.
            if (protocolInfo == null) {
                unsupported = true;
            } else {
                // This local serverId is the item's parent bookmark and shadows the field of the
                // same name.
                Enums.Bookmark serverId = item.getParentBookmark();

                if (serverId != null && TwonkySDK.servers != null) {
                    ListItem serverItem = TwonkySDK.servers.setService(serverId);
                    if (serverItem != null) {
                        String man = serverItem.getProperty(Enums.Metadata.MANUFACTURER);
                        // Only servers whose manufacturer and model name contain the strings below
                        // reject protocol info without DTCP_AVC_MP4; every other server accepts
                        // any format.
                        if (man != null && man.contains("Sony Corporation")) {
                            String modelName = serverItem.getProperty(Enums.Metadata.MODELNAME);
                            // On BDZ models only the DTCP_AVC_MP4 format is supported.
                            if (modelName != null && modelName.contains("BDZ")) {
                                if (!protocolInfo.contains("DTCP_AVC_MP4")) {
                                    unsupported = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return unsupported;
    }

    /**
     * Based on the given item determine its status from the queue index of its protocol infos, or of its mime type if it has none.
     * @param item - the item being checked for display status.
     * @return item status
     */
    private Integer getDisplayStatus(ListItem item) {
        // Starts at 1, so an item with matching protocol infos keeps 1 until a lookup replaces it.
        Integer status = 1;
        ArrayList<String> protocolInfos = getProtocolInfoForType(item);
        // The loop stops at the first lookup that returns 1, otherwise the last lookup wins. For
        // example, results 0 then 1 give 1, and 0 then -1 give -1.
        for (String protoInfo : protocolInfos) {
            status = BeamPlaybackManager.getInstance().findQueueIndex(protoInfo);
            if (status.intValue() == 1) {
                break;
            }
        }
        // With no matching protocol info the MIME type is looked up instead, and its result
        // replaces the default of 1.
        if (protocolInfos.isEmpty()) {
            String currentMime = item.getProperty(Enums.Metadata.RESOURCE_MIMETYPE);
            status = BeamPlaybackManager.getInstance().findQueueIndex(currentMime);
        }

        return status;
    }


    @Override
    public boolean isEmpty() {
        return this.managedList != null ? this.managedList.hasSelection() : false;
    }

    @Override
    public String getTitle() {
        return this.containerName;
    }

    @Override
    public void onDone() {
        // Called when the browser bar set up in the constructor is done; it releases the list but
        // keeps the field pointing at it.
        if (this.managedList != null) {
            this.managedList.release();
        }
    }

    /**
     * Bind the preview action to the give view, preview the mediaFile which is handled by the activity owner.
     * @param item- view item being processed.
     * @param itemView - UI view related with the item being processed.
     */
    protected void bindPreviewAction(ListItem item, View itemView) {
        // The metadata is stored on the view and read back on click, so the listener follows
        // whatever item the view was last bound to; it replaces any click listener set earlier on
        // the same view.
        itemView.setTag(metadataTagKey.hashCode(), item.getMetadata());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the ImageCache2 from the view tag and create the item
                ImageCache2 dataItem = (ImageCache2) v.getTag(metadataTagKey.hashCode());
                ListItem item = new ListItemMetadata(dataItem);
                Logger.verbose(LOG_TAG, "previewActionViewMgr::onClick, item=" + item.getProperty(Enums.Metadata.TITLE));
                if (owner.getActivityListener() != null) {
                    owner.getActivityListener().onItemClicked(owner.getCurrentController(), item, v);
                }
            }
        });
    }

    /**
     * Return a count of the checked items in {@link #checkedPositions}.
     * @return The selected item count.
     */
    public int getSelectedCount() {
        int count = 0;
        // Only true entries count because unchecking stores false. For example, checking 2 and 5
        // and then unchecking 2 gives 1.
        for (int i = 0; i < checkedPositions.size(); i++) {
            count += checkedPositions.valueAt(i) ? 1 : 0;
        }
        return count;
    }

    /**
     * Examine the given list item to determine whether the item can be downloaded.
     * @param listItem the list item
     * @return true if the item can be downloaded.
     */
    protected boolean canDownload(ListItem listItem) {
        boolean protectedFound = false;
        boolean canCopyFound = false;

        int protocolInfoCount = listItem.getPropertyCount(Enums.Metadata.RESOURCE_PROTOCOLINFO);

        // Any resource whose MIME type contains application/x-dtcp1 marks the item as protected,
        // and the loop stops at the first one; MIME types are read at the protocol-info indexes.
        for (int i = 0; i < protocolInfoCount && !protectedFound; i++) {
            String curMimeType = listItem.getPropertyAt(Enums.Metadata.RESOURCE_MIMETYPE, i);
            if (curMimeType != null && curMimeType.contains("application/x-dtcp1")) {
                protectedFound = true;
            }
        }

        // Broadcast video is not offered for download.
        String className =  listItem.getProperty(Enums.Metadata.OBJECTCLASS);
        // The broadcast check comes after the protection scan but before the copy test, so
        // broadcast video is refused whether it is protected or not.
        if (className != null && className.contains("videoBroadcast")) {
            return false;
        }

        if (protectedFound) { // Filter out files that have no resources that will allow copy or move.
            // A protected item needs at least one resource flagged 1 for can-copy or can-move
            // whose protocol info passes isSonyUnsupportedFormat.
            for (int i = 0; i < protocolInfoCount && !canCopyFound; i++) {
                if ("1".equals(listItem.getPropertyAt(Enums.Metadata.RESOURCE_DTCP_CANCOPY, i)) || "1".equals(listItem.getPropertyAt(Enums.Metadata.RESOURCE_DTCP_CANMOVE, i))) {
                    String protInfo = listItem.getPropertyAt(Enums.Metadata.RESOURCE_PROTOCOLINFO, i);
                    if (!isSonyUnsupportedFormat(listItem, protInfo)) {
                        canCopyFound = true;
                    }
                }
            }
            if (!canCopyFound) {
                return false;
            }
        }

        // Unprotected items, and protected items that passed, are downloadable unless they are
        // directories. For example, an unprotected file returns true and a folder returns false.
        return !listItem.isDirectory();
    }

    public void clearSelection2() {
        // Clears grid check state only; list rows toggled through BrowseContentController are not
        // stored here.
        this.checkedPositions.clear();
    }

    @Override
    public void onQueueUpdated() {
        Logger.verbose(LOG_TAG, "onDownloadCountChange");
        if (this.managedList != null) {
            // The deselect is posted to the main looper so it reaches the list on the UI thread
            // whatever thread reports the update; managedList is checked again inside because it
            // may change before the runnable runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (managedList != null) {
                        managedList.deselectAll();
                    }
                }
            });
        }
    }

}
