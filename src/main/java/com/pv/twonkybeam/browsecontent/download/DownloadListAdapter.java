/*
 * Shows the download queue kept by DownloadManagerHelper as list rows, reading the count and the
 * items straight from that helper on every call. Each row's view type comes from the item's queue
 * status and the edit-mode flag, and getView uses that type to pick the decorator mode after
 * binding the title, icon, duration, date, click listeners and cancel button. While a row is
 * bound, an AsyncTask queries native metadata for the downloaded file, then enables or disables
 * the title and may schedule a delayed notifyDataSetChanged through the main-looper UiHandler.
 * Registering a data-set observer also subscribes the adapter to queue updates, which reach
 * observers through a posted runnable.
 */
package com.pv.twonkybeam.browsecontent.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pv.download.DownloadItem;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.PausableMessageHandler;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.BrowseContentController;
import com.pv.twonkybeam.browsecontent.BrowseLevelController;
import com.pv.twonkybeam.browsecontent.activity.BrowseItemActionListener;
import com.pv.twonkybeam.browsecontent.list.BrowseSettings;
import com.pv.twonkybeam.browsecontent.list.ContentListController;
import com.pv.twonkybeam.common.DurationFormatter;
import com.pv.twonkybeam.common.DurationTextView;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.download.ListItemDownloadDecorator;
import com.pv.twonkybeam.download.ListItemDownloadDecorator.ViewModes;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkyserver.TMSManager;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class DownloadListAdapter extends BaseAdapter implements DownloadManagerHelper.QueueListener {
    private static final String logTag = DownloadListAdapter.class.getSimpleName();

    /**
     * -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so rows without an item or with UNKNOWN status
     * are never handed back for recycling; the types in use are 1 to 6, all below VIEW_TYPE_COUNT
     * as the adapter contract requires.
     */
    private static final int VIEW_TYPE_CLEAR = -1;
    private static final int VIEW_TYPE_DOWNLOADING = 1;
    private static final int VIEW_TYPE_PENDING = 2;
    private static final int VIEW_TYPE_EDITING = 3;
    private static final int VIEW_TYPE_ERROR = 4;
    private static final int VIEW_TYPE_COMPLETE = 5;
    private static final int VIEW_TYPE_PAUSED = 6;
    private static final int VIEW_TYPE_COUNT = 7;

    /**
     * Compared against DownloadItem.getStatus() in setWatchedIndicator; any other value gets the
     * default indicator.
     */
    private static final int VIDEO_STATUS_PARTIAL_WATCHED = 1;
    private static final int VIDEO_STATUS_UNWATCHED = 2;

    private final DownloadManagerHelper downloadManager;

    private final BrowseLevelController browseController;
    private final BrowseItemActionListener actionListener;

    private final BrowseSettings layoutIds;
    private final LayoutInflater inflater;

    /**
     * Static, so it is shared by every adapter instance, and each constructor replaces it with a
     * new handler owned by the newest adapter.
     */
    private static UiHandler uiHandler;
    /**
     * Created lazily by notifyObservers and reused for every later post.
     */
    private NotifyObserversTask notifyRunnable;

    /**
     * Kept alongside the base class's own observer list so that NotifyObserversTask can call
     * onChanged on them directly.
     */
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    /**
     * Bound to the looper of the thread that builds the adapter, so the constructor must run on a
     * thread with a looper, normally the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set to false in the constructor and by exitEditMode, so isEditMode never returns null here;
     * the ternaries in getViewTypeForItem unbox it.
     */
    private Boolean editMode;

    public DownloadListAdapter(BrowseLevelController browseController, BrowseItemActionListener actionListener, BrowseSettings layoutIds) {
        this.downloadManager = DownloadManagerHelper.getInstance();
        this.browseController = browseController;

        this.layoutIds = layoutIds;
        this.actionListener = actionListener;

        // Takes the inflater from the controller's activity, so the controller must already have
        // an activity when the adapter is built.
        this.inflater = (LayoutInflater) this.browseController.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        editMode = false;
        uiHandler = new UiHandler(Looper.getMainLooper());
        uiHandler.setOwner(this);
    }

    /**
     * Asks the helper every time, so the count follows the queue without any copy held in the
     * adapter.
     */
    public int getCount() {
        int itemCount = downloadManager.getItemCount();
        return itemCount;
    }

    public Object getItem(int position) {
        return downloadManager.getItem(position);
    }

    /**
     * The id is just the position, so an item's id changes whenever entries ahead of it leave the
     * queue.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return getViewTypeForItem(getItem(position));
    }

    /**
     * Maps queue status to a row type; in edit mode FAILED and COMPLETED both become EDITING. For
     * example, a FAILED item gives 4 normally and 3 in edit mode, while UNKNOWN leaves the result
     * at VIEW_TYPE_CLEAR.
     */
    private int getViewTypeForItem(Object data) {
        int result = VIEW_TYPE_CLEAR;
        if (data != null) {
            DownloadItem item = (DownloadItem) data;
            DownloadManagerHelper.ItemStatus status = downloadManager.getItemStatus(item);

            switch (status) {
                case PENDING:
                    result = VIEW_TYPE_PENDING;
                    break;
                case PAUSED:
                    result = VIEW_TYPE_PAUSED;
                    break;
                case DOWNLOADING:
                    result = VIEW_TYPE_DOWNLOADING;
                    break;
                case FAILED:
                    result = isEditMode() ? VIEW_TYPE_EDITING : VIEW_TYPE_ERROR;
                    break;
                case COMPLETED:
                    result = isEditMode() ? VIEW_TYPE_EDITING : VIEW_TYPE_COMPLETE;
                    break;
                case UNKNOWN:
                    break;
                            default:
                                Logger.error(logTag, "invalid queue type");
            }
        }
        return result;
    }

    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Always reports non-empty, whatever getCount returns, so a list never swaps in its empty view
     * for this adapter.
     */
    public boolean isEmpty() {
        return false;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Each registration also adds this adapter as a queue listener, so onQueueUpdated starts
     * arriving once a list attaches; unregistering undoes both steps.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        downloadManager.addQueueListener(this);

        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        downloadManager.removeQueueListener(this);

        observers.remove(observer);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logger.verbose(logTag, "getView() " + position);

        View view = null;
        Object data = getItem(position);

        if (data == null) {
            Logger.error(logTag, "item not found: " + position);
            view = new View(parent.getContext());
        } else {
            final DownloadItem item = (DownloadItem) data;

            final String title = item.getDisplayName();
            final String objClass = item.getObjectClass();

            // view content
            int thumb = R.drawable.icon_list_default_videos;

            // The object class decides the icon, with the content type as fallback; an object
            // class containing "audio" picks the music icon, and anything without audio, image or
            // video keeps the video icon.
            if (objClass != null)
            {
                if (objClass.toLowerCase().contains("audio")) {
                    thumb = R.drawable.icon_list_default_music_1x1;
                } else if (objClass.toLowerCase().contains("image")) {
                    thumb = R.drawable.icon_list_default_photos;
                } else if (objClass.toLowerCase().contains("video")) {
                    thumb = R.drawable.icon_list_default_videos;
                } else {
                    thumb = R.drawable.icon_list_default_videos;
                }
            } else {
                String contentType = item.getContentType();

                if (contentType != null)
                {
                    if (contentType.toLowerCase().contains("audio")) {
                        thumb = R.drawable.icon_list_default_music_1x1;
                    } else if (contentType.toLowerCase().contains("image")) {
                        thumb = R.drawable.icon_list_default_photos;
                    } else if (contentType.toLowerCase().contains("video")) {
                        thumb = R.drawable.icon_list_default_videos;
                    } else {
                        thumb = R.drawable.icon_list_default_videos;
                    }
                }
            }

            // The duration string feeds the duration view and the formatted date feeds the third
            // text slot; the second slot is always given an empty string.
            String section = item.getDuration();
            String genre = DurationFormatter.formatDate(item.getDate());

            // A recycled view is reused as is, and every bind below overwrites its fields; the
            // ListView only passes in views of the same type because getViewTypeCount declares
            // seven types.
            view = (convertView == null) ? inflater.inflate(layoutIds.contentInfo.columnIndex, parent, false) : convertView;

            bindViewValues(view, layoutIds.contentInfo.depth, title, null, null);

            final View titleView = view.findViewById(layoutIds.contentInfo.depth);

            if (titleView != null) {
                // Only the row at the controller's remembered position is selected; a selected
                // TextView with MARQUEE ellipsize is the one that scrolls its text.
                if (browseController.getPosition() == position) {
                    titleView.setSelected(true);
                } else {
                    titleView.setSelected(false);
                }

                // Without a target file the path is null, and loadThumbnail then starts no task.
                File targetFile = item.getTargetFile();
                String targetPath = targetFile != null ? targetFile.getAbsolutePath() : null;

                loadThumbnail(targetPath, titleView, (ImageView)view.findViewById(layoutIds.contentInfo.rowIndex));
            }

            bindViewValues(view, layoutIds.contentInfo.rowIndex, thumb, null, null);

            if (layoutIds.contentInfo.padding != null)
            {
                bindViewValues(view, layoutIds.contentInfo.padding.left, section, "", genre);
            }

            // Only items whose object class contains "video" get the watched indicator; other rows
            // leave that view as the layout or a recycled row set it.
            if (objClass != null) {
                if (objClass.toLowerCase().contains("video")) {
                    setWatchedIndicator(view, R.id.media_list_item_lc_watched_indicator, item.getStatus(), objClass.toLowerCase().contains("video"));
                }
            }

            // hook open listener
            final View open;
            open = view.findViewById(layoutIds.contentInfo.size.width);

            if (open != null) {
                // Kept non-focusable so it does not take focus from the row.
                open.setFocusable(false);
                bindOpenListener(open, item);
            }

            // hook up item click
            final View content;
            content = view.findViewById(layoutIds.contentInfo.priority);

            if (content != null) {
                content.setFocusable(true);
                bindItemClickListener(content, item, parent, position);
            }

            // if checkable, need to make sure button can be checked correctly
            final View checkbox;
            checkbox = view.findViewById(layoutIds.contentInfo.size.height);

            // Finished downloads can be checked and lose the cancel button; unfinished ones show
            // the cancel button, whose click goes through onItemClickedWithData with the raw
            // DownloadItem.
            if (item.isComplete()) {
                if (checkbox instanceof Checkable) {
                    ContentListController.setCheckboxVisibility(checkbox, View.VISIBLE);
                    checkbox.setFocusable(false);
                } else if (checkbox != null) {
                    ContentListController.setCheckboxVisibility(checkbox, View.GONE);
                }

                View actionButton = view.findViewWithTag("TAG_CANCEL_BUTTON");

                if (actionButton != null)
                {
                    actionButton.setVisibility(View.GONE);
                }
            } else {
                View actionButton = view.findViewWithTag("TAG_CANCEL_BUTTON");

                if (actionButton instanceof ImageButton) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (actionListener != null) {
                                ListItem item1 = DownloadBrowseController.toListItem(item);

                                actionListener.onItemClickedWithData(browseController, item1, view, item);
                            }
                        }
                    });
                }
            }

            // Recomputes the type from the current status, so the mode set here matches the type
            // the ListView used to choose the recycled view.
            final int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TYPE_DOWNLOADING: {
                    ListItemDownloadDecorator.setMode(view, ViewModes.DOWNLOADING, item);
                    // For active downloads the item's progress listener is pointed at this row so
                    // that it can draw progress into it; a missing listener is only logged.
                    DownloadManagerHelper.ItemProgressListener itemListener = downloadManager.getItemListener(item);

                    if (itemListener != null) {
                        itemListener.setView(view);
                    } else {
                        Logger.debug(logTag, "Progress listener not found.");
                    }
                    break;
                }

                case VIEW_TYPE_PENDING: {
                    ListItemDownloadDecorator.setMode(view, ViewModes.PENDING, item);
                    break;
                }

                case VIEW_TYPE_EDITING: {
                    ListItemDownloadDecorator.setMode(view, ViewModes.EDITING, item);
                    break;
                }

                case VIEW_TYPE_ERROR: {
                    ListItemDownloadDecorator.setMode(view, ViewModes.ERROR, item);
                    break;
                }

                case VIEW_TYPE_COMPLETE: {
                    ListItemDownloadDecorator.setMode(view, ViewModes.COMPLETE, item);
                    break;
                }

                case VIEW_TYPE_PAUSED: {
                    ListItemDownloadDecorator.setMode(view, ViewModes.PAUSED, item);
                    break;
                }
                default:
                    ListItemDownloadDecorator.setMode(view, ViewModes.CLEAR, item);
            }
        }

        return view;
    }

    /**
     * For a finished item a click reports the item, then toggles its checked state in the list and
     * stores or clears the position in the controller. For an unfinished item it only forwards the
     * DownloadItem, and only while an activity is current.
     */
    private void bindItemClickListener(View view, final DownloadItem item, final ViewGroup parent, final int position) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        if (item != null && item.isComplete()) {
                            ListItem item1 = DownloadBrowseController.toListItem(item);

                            actionListener.onItemClicked(browseController, item1, view);

                            if (parent instanceof AbsListView) {
                                AbsListView listView = (AbsListView) parent;

                                if (BrowseContentController.toggleItemChecked(position, listView)) {
                                    browseController.setPosition(position);
                                } else {
                                    browseController.resetPosition();
                                }
                            }
                        } else {
                            if (TwonkyBeamApplication.getCurrentActivity() != null) {
                                ListItem item1 = DownloadBrowseController.toListItem(item);

                                actionListener.onItemClickedWithData(browseController, item1, view, item);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Reports a plain item click, whatever the download state.
     */
    private void bindOpenListener(View view, final DownloadItem item) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        ListItem item1 = DownloadBrowseController.toListItem(item);
                        actionListener.onItemClicked(browseController, item1, view);
                    }
                }
            });
        }
    }

    /**
     * Which subview is bound depends on which configured id the resource matches, and the params
     * are cast to suit each branch: CharSequence for the title, an Integer drawable id for the
     * icon, Strings for the three text slots. If two ids match, the first branch wins.
     */
    private void bindViewValues(View view, int resource, Object param1, Object param2, Object param3) {
        if (view != null) {
            View subview = view.findViewById(resource);

            if (subview != null) {
                if (resource == layoutIds.contentInfo.depth) {
                    if (subview instanceof TextView) {
                        TextView textview = (TextView) subview;
                        textview.setText((CharSequence) param1);

                        textview.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        textview.setHorizontallyScrolling(true);
                    }
                } else if (resource == layoutIds.contentInfo.rowIndex) {
                    if (subview instanceof ImageView) {
                        if (subview.getParent() instanceof RelativeLayout) {
                            // The icon size is set before the background so the music icon gets
                            // its own dimensions.
                            resizeAlbumArt(subview, (RelativeLayout) subview.getParent(), (Integer) param1);
                        }

                        ImageView imageview = (ImageView) subview;
                        imageview.setBackgroundResource((Integer) param1);
                    }
                }
                else if (layoutIds.contentInfo.padding != null &&  resource == layoutIds.contentInfo.padding.left) {
                    DurationTextView durationview = (DurationTextView) subview.findViewById(layoutIds.contentInfo.padding.top);
                    TextView artistview = (TextView) subview.findViewById(layoutIds.contentInfo.padding.right);
                    TextView albumview = (TextView) subview.findViewById(layoutIds.contentInfo.padding.bottom);

                    if (durationview instanceof DurationTextView) {
                        String txt = (String) param1;

                        // A null duration leaves the view's previous value, which matters for
                        // recycled rows.
                        if (txt != null) {
                            durationview.setDuration(txt);
                        }
                    }

                    if (artistview instanceof TextView) {
                        String txt = (String) param2;
                        artistview.setText(txt);

                        // A blank string hides the view, and nothing in this branch shows it
                        // again; getView always passes "", so the artist slot ends up hidden.
                        if (txt != null && txt.trim().isEmpty()) {
                            artistview.setVisibility(View.GONE);
                        }
                    }

                    if (albumview instanceof TextView) {
                        String txt = (String) param3;
                        albumview.setText(txt);

                        // Unlike the artist slot, this one is shown again for any non-blank or
                        // null text, so a recycled row recovers its visibility.
                        if (txt != null && txt.trim().isEmpty()) {
                            albumview.setVisibility(View.GONE);
                        } else {
                            albumview.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs queryMediaInfo off the UI thread and applies the result on it; imageView is accepted
     * but not touched. execute must be called from the UI thread, which holds when getView is the
     * caller.
     */
    private void loadThumbnail(final String uri, final View titleView, final ImageView imageView) {
        AsyncTask<Void, Void, Pair<Integer, String>> task = new AsyncTask<Void, Void, Pair<Integer, String>>() {

            @Override
            protected Pair<Integer, String> doInBackground(Void... speeds) {

                return queryInBackground();
            }

            @Override
            protected void onPostExecute(Pair<Integer, String> result) {
                applyResult(result);
            }

            protected Pair<Integer, String> queryInBackground(Void... speeds) {
                Pair<Integer, String> result = null;

                Pair<String, String> data = queryMediaInfo(uri);

                if (data != null) {
                    // Pairs the queue index that BeamPlaybackManager reports for the protocol info
                    // with the art URI; a null metadata result gives a null pair.
                    result = new Pair<Integer, String>(BeamPlaybackManager.getInstance().findQueueIndex(data.first), data.second);
                }

                return result;
            }

            // A null result changes nothing. An index of 0 disables the title and any other value
            // enables it; an index of -1 also asks for a delayed refresh of the whole list.
            protected void applyResult(final Pair<Integer, String> result) {
                if (result != null) {
                    if (titleView != null) {
                        titleView.setEnabled(result.first != 0);
                    }

                    if (result.first == -1) {
                        scheduleNotify();
                    }

                }
            }
        };

        // A null path starts no task at all; a task the executor rejects is logged and dropped,
        // leaving the title state as it was.
        if (uri != null) {
            try {
                task.execute();
            } catch (RejectedExecutionException e) {
                Logger.warn(logTag, "applyEnabled, async task failed: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Shares the file through TMSManager, then uses a native tm_dmscp context to go to the local
     * server item's bookmark, create a bookmark for the shared path, go to it and read its
     * resources. Null comes back if the context cannot be created, no servers or local item exist,
     * or the count fails to parse; otherwise a pair of protocol info and art URI, either of which
     * may be null.
     */
    private Pair<String, String> queryMediaInfo(String uri) {
        Pair<String, String> result = null;
        String path = null;
        String metadata = null;
        String art = null;

        if (uri != null) {
            TMSManager manager = TMSManager.getInstance();
            path = manager.shareLocalFile(uri);

            tm_int32_class_j ptr = new tm_int32_class_j(0);
            // A non-zero status means no context exists, so that path returns null without any
            // delete call.
            int status = tm_dms_cp_j.tm_dmscp_create_context_jni(ptr);

            if (status == 0) {
                Servers servers = TwonkySDK.servers;

                if (servers == null) {
                    // Every path that created a context deletes it before returning, here and on
                    // the later exits.
                    tm_dms_cp_j.tm_dmscp_delete_context_jni(ptr.Value);
                } else {
                    ListItem item = servers.getLocalItem();

                    if (item == null) {
                        tm_dms_cp_j.tm_dmscp_delete_context_jni(ptr.Value);
                    } else {
                        status = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(ptr.Value, item.getBookmark().toString());

                        if (status == 0 && path != null) {
                            tm_string_class_j session = new tm_string_class_j(null);
                            status = tm_dms_cp_j.tm_dmscp_create_bookmark_jni(ptr.Value, path, session);

                            if (status == 0) {
                                status = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(ptr.Value, session.Value);

                                if (status == 0) {
                                    tm_string_class_j count = new tm_string_class_j("");
                                    // Resource.Count comes back as text and is parsed below; a
                                    // non-numeric value drops the whole result.
                                    status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(ptr.Value, "Resource.Count", 0, 0, count);

                                    if (status == 0) {
                                        tm_string_class_j objectType = new tm_string_class_j("");

                                        status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(ptr.Value, "ObjectType", 0, 0, objectType);
                                        if (status == 0) {
                                            try {
                                                int num = Integer.parseInt(count.Value);

                                                // For each resource, the protocol info is kept when
                                                // its media type equals the object type, and the URI
                                                // is kept when its media type is IMAGE; later
                                                // matches overwrite earlier ones. For example, with
                                                // a count of 2, resource 0 matching the object type
                                                // and resource 1 being an image, the result is
                                                // resource 0's protocol info and resource 1's URI.
                                                for (int i = 0; i < num; i++) {
                                                    tm_string_class_j protocol_info = new tm_string_class_j("");

                                                    status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(ptr.Value, "Resource@ProtocolInfo", i, 0, protocol_info);

                                                    if (status == 0) {
                                                        tm_string_class_j mediaType = new tm_string_class_j("");
                                                        status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(ptr.Value, "Resource@MediaType", i, 0, mediaType);

                                                        if (status == 0 && TextUtils.equals(mediaType.Value, objectType.Value)) {
                                                            metadata = protocol_info.Value;
                                                        }

                                                        if (status == 0 && TextUtils.equals(mediaType.Value, Enums.ObjectType.IMAGE.toString())) {
                                                            tm_string_class_j artUri = new tm_string_class_j("");

                                                            status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(ptr.Value, "Resource@URI", i, 0, artUri);
                                                            if (status == 0) {
                                                                art = artUri.Value;
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                tm_dms_cp_j.tm_dmscp_delete_context_jni(ptr.Value);
                                                return result;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Reached after any failure after the local item was found, so the pair
                        // can still be built with both values null.
                        tm_dms_cp_j.tm_dmscp_delete_context_jni(ptr.Value);

                        result = new Pair<String, String>(metadata, art);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The container's layout params are cast to LinearLayout.LayoutParams, so the RelativeLayout
     * holding the icon must sit inside a LinearLayout. The music icon gets the album-art
     * dimensions and every other icon the video-thumbnail ones, applied to both container and
     * image.
     */
    private void resizeAlbumArt(View view, RelativeLayout container, int thumb) {
        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) container.getLayoutParams();
        ViewGroup.LayoutParams imageParams = view.getLayoutParams();

        int width;
        int height;

        if (thumb == R.drawable.icon_list_default_music_1x1) {
            width = view.getResources().getDimensionPixelSize(R.dimen.wizard_music_album_art_width);
            height = view.getResources().getDimensionPixelSize(R.dimen.wizard_music_album_art_height);
        } else {
            width = view.getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_width);
            height = view.getResources().getDimensionPixelSize(R.dimen.wizard_video_thumb_height);
        }

        containerParams.width = width;
        containerParams.height = height;
        container.setLayoutParams(containerParams);

        imageParams.width = width;
        imageParams.height = height;
        view.setLayoutParams(imageParams);
    }

    /**
     * bShowIndicator is not read; the indicator is made visible whenever the view exists.
     */
    private void setWatchedIndicator(View item, int id, int videoStatus, boolean bShowIndicator) {
        ImageView indicator = (ImageView) item.findViewById(id);

        if (indicator != null) {
            switch (videoStatus) {
                case VIDEO_STATUS_PARTIAL_WATCHED:
                    indicator.setImageResource(R.drawable.icon_list_watch_partial);
                    break;
                case VIDEO_STATUS_UNWATCHED:
                    indicator.setImageResource(R.drawable.icon_list_watch_unwatched);
                    break;
                default:
                    indicator.setImageResource(R.drawable.icon_list_watch_default);
            }
            indicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the handler instead of calling observers inline, so queue callbacks from other
     * threads reach observers on the handler's thread. Nothing is posted while no observer is
     * registered, and posting the same runnable several times runs it several times.
     */
    private void notifyObservers() {
        if (observers.size() > 0) {
            if (notifyRunnable == null) {
                notifyRunnable = new NotifyObserversTask();
            }
            handler.post(notifyRunnable);
        }
    }

    /**
     * Batches refresh requests: while a message is already pending no new one is sent, so many -1
     * results within one second cause a single notifyDataSetChanged one second after the first.
     */
    private void scheduleNotify() {
        if (!uiHandler.hasMessages(UiHandler.MSG_NOTIFY_DATA_SET_CHANGED)) {
            uiHandler.sendEmptyMessageDelayed(UiHandler.MSG_NOTIFY_DATA_SET_CHANGED, 1000);
        }
    }

    /**
     * Calls only the observers this adapter recorded, not the base class's notifyDataSetChanged.
     */
    private class NotifyObserversTask implements Runnable {
        @Override
        public void run() {
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }
    }

    private static class UiHandler extends PausableMessageHandler {
        public final static int MSG_NOTIFY_DATA_SET_CHANGED = 12008;

        /**
         * Set right after construction; processMessage ignores messages while it is null.
         */
        protected DownloadListAdapter owner;

        public UiHandler(Looper looper) {
            super(looper);
        }

        final void setOwner(DownloadListAdapter owner) {
            this.owner = owner;
        }

        @Override
        protected final void processMessage(final Message msg) {
            DownloadListAdapter adapter = owner;
            if (adapter != null) {
                switch (msg.what) {
                    case MSG_NOTIFY_DATA_SET_CHANGED: {
                        Logger.verbose(logTag, "PAUSE_MESSAGE_NOTIFY_DATA_SET_CHANGED");
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        @Override
        protected final boolean shouldQueue(final Message msg) {
            return false;
        }
    }

    public Boolean isEditMode() {
        return editMode;
    }

    /**
     * Clears the flag, so FAILED and COMPLETED rows go back to their ERROR and COMPLETE types on
     * the next bind, and then tells the observers.
     */
    public void exitEditMode() {
        editMode = false;
        notifyObservers();
    }

    /**
     * Called by DownloadManagerHelper for each queue change once an observer has registered this
     * adapter; it only schedules the observer notification.
     */
    @Override
    public void onQueueUpdated() {
        notifyObservers();
    }

}
