/*
 * Presents the download list as one browse level. The constructor builds a DownloadListAdapter,
 * registers an observer that redraws the attached list on every data change, and wires a
 * LocalContentBrowserBarController to the same adapter, with this class as its done listener so
 * that onDone stops the downloads. setListView attaches the adapter and a click handler that turns
 * the tapped DownloadItem into a ListItem through toListItem and hands it to the session's
 * activity listener. load() detaches the observer, drops the adapter and closes the bar; after
 * that, clicks are ignored and onItemsChanged only redraws. clearSelection, selectAll and
 * onItemsChanged dereference listView, so setListView must run first.
 */
package com.pv.twonkybeam.browsecontent.download;

import android.annotation.TargetApi;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.pv.download.DownloadItem;
import com.pv.download.MimeTypes;
import com.pv.metadata.bitmap.ImageCache2;
import com.pv.twonkybeam.browsecontent.BrowseContentController;
import com.pv.twonkybeam.browsecontent.BrowseLevelController;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.download.LocalContentBrowserBarController;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.Enums.ObjectType;
import com.pv.twonkysdk.Enums.UpnpClass;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemMetadata;

import java.io.File;

public class DownloadBrowseController extends BrowseLevelController implements LocalContentBrowserBarController.OnDoneListener {

    private static final String logTag = DownloadBrowseController.class.getSimpleName();

    private final BrowseContentController browseSession;
    /**
     * load() sets this to null; the click handler and onItemsChanged check for null before using
     * it.
     */
    private DownloadListAdapter adapter;

    private final LocalContentBrowserBarController barController;
    /**
     * Both callbacks only invalidate the attached list so that visible rows redraw from the
     * adapter's current data. The null check covers changes that arrive before setListView.
     */
    private DataSetObserver observer = new DataSetObserver() {
        
        @Override
        public void onChanged() {
            Logger.verbose(logTag, "onChanged()");
            if (listView != null)
                listView.invalidateViews();
        }

        @Override
        public void onInvalidated() {
            Logger.verbose(logTag, "onInvalidated()");
            if (listView != null)
                listView.invalidateViews();
        }
    };

    public DownloadBrowseController(BrowseContentController browseSession) {
        super(browseSession, true);

        // The adapter is built first because the bar controller below is given the same instance,
        // so both work on one adapter.
        this.adapter = new DownloadListAdapter(this, browseSession.getActivityListener(), browseSession.getConfig());
        this.adapter.registerDataSetObserver(observer);
        this.browseSession = browseSession;
        this.barController = new LocalContentBrowserBarController(adapter, getActivity());
        this.barController.setEditable(true);
        // With this class as the done listener, finishing in the bar leads to onDone, which stops
        // the downloads.
        this.barController.setDoneListener(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setListView(AbsListView listView) {
        Logger.debug(logTag, "setListView");
        super.setListView(listView);
        // Choice mode is derived from getColumnCount(), which is 1 here.
        BrowseContentController.setChoiceMode(this.listView, getColumnCount());
        // ListView and GridView each have their own setAdapter, but AbsListView.setAdapter exists
        // only from API level 11 (Honeycomb). On older levels any other subclass gets no adapter,
        // and only an error is logged.
        if (this.listView instanceof ListView) {
            ((ListView) this.listView).setAdapter(this.adapter);
        } else if (this.listView instanceof GridView) {
            ((GridView) this.listView).setAdapter(this.adapter);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.listView.setAdapter(this.adapter);
            Logger.warn(logTag, "Cannot call AbsListView.setAdapter in SDK levels below Honeycomb.");
        } else {
            Logger.error(logTag, "Cannot call AbsListView.setAdapter in SDK levels below Honeycomb.");
        }

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // adapter is null after load(), so late clicks are dropped rather than failing.
                // The position indexes the adapter directly.
                if (browseSession.getActivityListener() != null && adapter != null) {
                    browseSession.getActivityListener().onItemClicked(DownloadBrowseController.this, toListItem((com.pv.download.DownloadItem) adapter.getItem(position)), v);
                }
            }
        });
    }

    int getColumnCount() {
        return 1;
    }

    @Override
    public void load() {
        Logger.debug(logTag, "close");
        // Unregistering before dropping the reference stops the observer from invalidating a list
        // this controller no longer drives.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter = null;
        }
        barController.close();
    }

    @Override
    public void clearSelection() {
        Logger.debug(logTag, "redraw");
        // Posting defers the redraw to the list's message queue, so it runs after the current
        // event has been handled.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.invalidateViews();
            }
        });
    }

    @Override
    public void selectAll() {
        listView.invalidateViews();
    }

    @Override
    public void onItemsChanged() {
        Logger.debug(logTag, "refresh");
        // notifyDataSetChanged already triggers the observer's immediate invalidate. The posted
        // one below redraws again once the current message has been handled.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.invalidateViews();
            }
        });
    }

    @Override
    public boolean isMultiSelect() {
        Logger.debug(logTag, "hasQueueableContent");
        // Unconditionally true, whatever the adapter holds.
        return true;
    }

    @Override
    public boolean isEmpty() {
        Logger.debug(logTag, "listIsLoading");
        // Reports non-empty regardless of how many downloads the adapter holds.
        return false;
    }

    @Override
    public String getTitle() {
        Logger.debug(logTag, "getPathNodeName");
        // The title is the download helper's server name, not anything taken from this level's
        // rows.
        return DownloadManagerHelper.getInstance().getServerName();
    }

    @Override
    public void onBack() {
        Logger.debug(logTag, "setListViewLoading");
    }

    @Override
    public void onDone() {
        Logger.debug(logTag, "refreshView");
        // Finishing in the bar stops the downloads through the helper singleton.
        DownloadManagerHelper.getInstance().stopDownloads();
    }

    @Override
    public void onActiveChanged(boolean active) {

        // Whether the bar can be edited follows whether this level is active.
        if (barController != null)
            barController.setEditable(active);
    }

    /**
     * Returns null for a null item.
     */
    public static ListItem toListItem(com.pv.download.DownloadItem downloadItem) {

        ListItemMetadata result = null;
        if (downloadItem != null) {
            File target = downloadItem.getTargetFile();
            // The MIME type is derived from the target file's name; with no target file, null is
            // passed instead.
            String mimeType = MimeTypes.getMimeType(target != null ? target.getName() : null);
            // Video is the default class and type. It is kept when the MIME type is null or
            // contains none of video, audio or image.
            String klass = UpnpClass.VIDEO.toString();
            String type = ObjectType.VIDEO.toString();

            if (mimeType != null) {
                // The substring tests run in this order. For example, 'audio/mpeg' fails the video
                // test and becomes AUDIO, while 'application/pdf' matches nothing and stays VIDEO.
                if (mimeType.contains("video")) {
                    klass = UpnpClass.VIDEO.toString();
                    type = ObjectType.VIDEO.toString();
                } else if (mimeType.contains("audio")) {
                    klass = UpnpClass.AUDIO.toString();
                    type = ObjectType.AUDIO.toString();
                } else if (mimeType.contains("image")) {
                    klass = UpnpClass.IMAGE.toString();
                    type = ObjectType.IMAGE.toString();
                }
            }

            ImageCache2 metadata = new ImageCache2();
            metadata.setValue(Metadata.TITLE.getTwonkyValue(), downloadItem.getDisplayName());
            // The bookmark carries the file's absolute path and is left unset when there is no
            // target file.
            if (downloadItem.getTargetFile() != null) {
                metadata.setValue(Metadata.BOOKMARK.getTwonkyValue(), downloadItem.getTargetFile().getAbsolutePath());
            }
            metadata.setValue(Metadata.OBJECTCLASS.getTwonkyValue(), klass);
            metadata.setValue(Metadata.OBJECTTYPE.getTwonkyValue(), type);
            
            // The resource MIME type is a fixed marker string, not the type found above; that type
            // only chooses the class and object type.
            metadata.setValue(Metadata.RESOURCE_MIMETYPE.getTwonkyValue(), "media_store_item");
            metadata.setValue(Metadata.RESOURCE_SIZE.getTwonkyValue(), String.valueOf(downloadItem.getTotalSize()));


            // These are download-specific keys. The item is flagged as a download, and its status
            // and progress are stored as decimal strings under the playback status and playback
            // position keys.
            metadata.setValue(DownloadMetadata.IS_DOWNLOAD_ITEM.getTwonkyValue(), "true");
            metadata.setValue(DownloadMetadata.PLAYBACK_STATUS.getTwonkyValue(), String.valueOf(downloadItem.getStatus())); 
            metadata.setValue(DownloadMetadata.PLAYBACK_POSITION.getTwonkyValue(), String.valueOf(downloadItem.getProgress()));

            metadata.setValue(Metadata.DATE.getTwonkyValue(), downloadItem.getDate());
            metadata.setValue(Metadata.CHANNEL_NAME.getTwonkyValue(), downloadItem.getChannelName());
            metadata.setValue(Metadata.DESCRIPTION.getTwonkyValue(), downloadItem.getDescription());

            result = new ListItemMetadata(metadata);
        }
        return result;
    }
}
