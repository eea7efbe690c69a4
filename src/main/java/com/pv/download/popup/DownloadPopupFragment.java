package com.pv.download.popup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.pv.download.DownloadItem;
import com.pv.download.dtcp3box.Dtcp3BoxDownloadItem;
import com.pv.download.dlna.DtcpMoveDownloadItem;
import com.pv.twonkybeam.browsecontent.download.DownloadMetadata;
import com.pv.twonkybeam.download.DeleteFileTask;
import com.pv.twonkybeam.download.DownloadManagerHelper;
import com.pv.twonkybeam.download.ListItemDownloadDecorator;
import com.pv.twonkybeam.download.ListItemDownloadDecorator.ViewModes;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkyserver.TMSManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Popup acting on the download(s) behind a list row. The app builds it through the constructors
 * below, which take the context, row view and items directly; that is why the lint check is
 * suppressed. Every action except delete uses only the first item.
 */
@SuppressLint("ValidFragment")
public class DownloadPopupFragment extends DialogFragment implements IDownloadPopupListener {
    /** logger tag */
    public static final String TAG = DownloadPopupFragment.class.getSimpleName();

    private final Context context;
    private final View view;
    private final ArrayList<Object> items;
    private final int dialogType;
    /**
     * Last button chosen. It stays NULL when the popup closes without a button, and it is what the
     * dismiss listener receives.
     */
    private DownloadPopupAction lastAction = DownloadPopupAction.NULL;

    private final boolean protectedContent;

    @SuppressWarnings("unused")
    private final boolean showExtra;

    /**
     * <code>DismissListener</code> object notified of the action chosen in the popup
     */
    public interface DismissListener{
        public void onActionSelected(DownloadPopupAction action);
    }

    /**
     * Notified on every dismissal with lastAction, after the fragment's own dismiss handling.
     */
    private DismissListener listener;

    /**
     * Dismiss listener
     * @param listener
     */
    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    /**
     * Constructor
     * @param context Application context
     * @param downloadItem download item underlying the view
     * @param showExtra additional flag, stored but not used
     * @param dialogType Dialog type
     * @param view List item view
     */
    public DownloadPopupFragment(Context context, Object downloadItem, boolean showExtra, int dialogType, View view) {
        this.context = context;
        this.view = view;
        // The row stays selected while the popup is open. Every action handler clears the
        // selection again before dismissing.
        if (this.view!=null) {
            this.view.setSelected(true);
        }
        // Wraps the single item in a new list so the rest of the class handles one or many items
        // alike. A null item is still added as an entry.
        this.items = new ArrayList<Object>();
        this.items.add(downloadItem);
        this.protectedContent = isProtectedContent(items);
        this.showExtra = showExtra;
        this.dialogType = dialogType;
    }

    /**
     * Constructor
     * 
     * @param context parent context
     * @param downloadItems download items underlying the view
     * @param showExtra additional flag, stored but not used
     * @param dialogType Dialog type
     * @param view List item view
     */
    public DownloadPopupFragment(Context context, ArrayList<Object> downloadItems, boolean showExtra, int dialogType, View view) {
        this.context = context;
        this.view = view;
        if (this.view!=null) {
            this.view.setSelected(true);
        }
        // The caller's list is stored as given, not copied. Delete walks whatever the list holds
        // at that time. Protection is decided once, here.
        this.items = downloadItems;
        this.protectedContent = isProtectedContent(items);
        this.showExtra = showExtra;
        this.dialogType = dialogType;
    }

    /**
     * Used when the framework recreates the fragment. The items and the row are gone then, so the
     * popup closes itself in onCreate.
     */
    public DownloadPopupFragment() {
        this(null, (ArrayList<Object>) null, false, 0, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (items == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Create the client-supplied dialog, together with its listener instance.
     * @param savedInstanceState Saved instance bundle
     * @return A dialog instance of the type requested in the constructor
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each case registers this fragment as the builder's listener, so button clicks come back
        // into the handlers below, and returns the built dialog. Unsupported types return null.
        DownloadDialogBuilder builder = null;
        switch (dialogType) {
        case 4: // download error
            int errorCode = 0; 
            // The error code stays 0 when the first item is not a DownloadItem, e.g. a ListItem,
            // which gives the generic error dialog.
            if (items!=null && !items.isEmpty() && (items.get(0) instanceof DownloadItem)) {
                errorCode = ((DownloadItem) items.get(0)).getErrorCode();
            }
            builder = new DownloadErrorDialog(context, errorCode);
            if (builder!=null) {
                builder.setListener(this);
                return ((DownloadErrorDialog) builder).createDialog();
            }
            break;
        case 2: // download running
            builder = new DownloadingPauseDialog(context, protectedContent);
            if (builder!=null) {
                builder.setListener(this);
                return ((DownloadingPauseDialog) builder).createDialog();
            }
            break;
        case 3: // download paused
            builder = new PausedDownloadDialog(context, protectedContent);
            if (builder!=null) {
                builder.setListener(this);
                return ((PausedDownloadDialog) builder).createDialog();
            }
            break;
        case 5: // delete confirmation
            builder = new DeleteConfirmDialog(context, items);
            if (builder!=null) {
                builder.setListener(this);
                return ((DeleteConfirmDialog) builder).createDialog();
            }
            break;
        default: // Not supported
            break;
        }
        return null;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        
        if (null != dialog && 
        		dialogType == 2 &&
        		lastAction != DownloadPopupAction.PAUSE) {
        	if (null != items && 
        			!items.isEmpty() && 
        			items.get(0) instanceof DownloadItem && 
        			((DownloadItem)items.get(0)).isPaused()) {
        		onContinueDownload();
        	}
        }
        
        // Also runs for the dismiss() calls in the action handlers, so the listener receives the
        // action each handler stored just before.
        if (listener!=null) {
            listener.onActionSelected(lastAction);
        }
    }

    /**
     * Listener to be called upon a cancel action
     */
    @Override
    public void onCancelDownload() {
        // Set before dismiss() so onDismiss reports CANCEL.
        lastAction = DownloadPopupAction.CANCEL;
        if (items!=null && !items.isEmpty()) {
            Object obj = items.get(0);
            if (obj instanceof DownloadItem) {
                ((DownloadItem) obj).cancel();
            }
            // The row is cleared even when the first item is a ListItem and nothing was cancelled.
            ListItemDownloadDecorator.setMode(view, ViewModes.CLEAR, items.get(0));
        }
        if (view!=null) {
            view.setSelected(false);
        }
        dismiss();
    }

    /**
     * Listener to be called upon a continue download action
     */
    @Override
    public void onContinueDownload() {
        lastAction = DownloadPopupAction.CONTINUE;
        if (items!=null && !items.isEmpty()) {
            Object dlmObject=items.get(0);
            // A completed download is not restarted, but the row is still switched to DOWNLOADING
            // below.
            if (dlmObject instanceof DownloadItem && !((DownloadItem)dlmObject).isComplete()) {
                // Do start the "downloading" again
                ((DownloadItem)dlmObject).start(true);
            }
            ListItemDownloadDecorator.setMode(view, ViewModes.DOWNLOADING, items.get(0));
        }
        if (view!=null) {
            view.setSelected(false);
        }
        dismiss();
    }

    /**
     * Listener to be called upon a pause download action
     */
    @Override
    public void onPauseDownload() {
        lastAction = DownloadPopupAction.PAUSE;
        if (this.items != null && !this.items.isEmpty()) {
            Object dlmObject = this.items.get(0);

            // An already paused download is not paused again. The row shows PAUSED either way.
            if (dlmObject instanceof DownloadItem && !((DownloadItem) dlmObject).isPaused()) {
                ((DownloadItem) dlmObject).pause();
            }

            ListItemDownloadDecorator.setMode(this.view, ViewModes.PAUSED, items.get(0));
        }

        if (this.view != null) {
            this.view.setSelected(false);
        }

        dismiss();
    }

    /**
     * Listener to be called upon a delete download action
     */
    @Override
    public void onDeleteDownload() {
        lastAction = DownloadPopupAction.DELETE;
        if (items != null) {
            // Delete covers every item in the list. Entries that are neither DownloadItem nor
            // ListItem are skipped.
            for (Object obj: items) {

                if (obj instanceof DownloadItem) {
                    // Do delete download file
                    Logger.verbose(TAG, "onDeleteDownloadItem, delete DLM object");
                    deleteDownloadEntry((DownloadItem) obj);

                } else if (obj instanceof ListItem) {

                    ListItem listItem = (ListItem)obj;
                    // A list entry flagged as a download is mapped back to its DownloadItem
                    // through the bookmark path, used as the target file. If no item matches,
                    // deleteDownloadEntry receives null and does nothing.
                    if ("true".equals(listItem.getProperty(DownloadMetadata.IS_DOWNLOAD_ITEM))) {
                        Logger.verbose(TAG, "onDeleteDownloadItem, got ListItem object, get corresponding DLM object");
                        String path = listItem.getProperty(Enums.Metadata.BOOKMARK);

                        DownloadManagerHelper dmh = com.pv.twonkybeam.download.DownloadManagerHelper.getInstance();
                        DownloadItem downloadItem = dmh.getItemByTargetFile(new File(path));
                        deleteDownloadEntry(downloadItem);
                    } else {
                        // Other list entries are removed by a background task keyed by their
                        // bookmark.
                        Logger.verbose(TAG, "onDeleteDownloadItem, got ListItem object, start DeleteObjectTask");
                        new DeleteFileTask().execute(new String[]{listItem.getBookmark().toString()});
                    }
                }
            }
        }
        if (view != null) {
            view.setSelected(false);
        }
        dismiss();
    }

    /** Helper to delete the download and update the media server database */
    private void deleteDownloadEntry(DownloadItem downloadItem) {
        if (downloadItem != null) {
            // Read before delete() so the path is still at hand for the media server update.
            File target = downloadItem.getTargetFile();

            // delete the download
            downloadItem.delete();

            // update the media server database for the deleted file
            if ((target != null) && (target.getAbsolutePath() != null)) {
                String localPath;
                try {
                    // The absolute path is URL-encoded as UTF-8, e.g. "/sdcard/a b.mp4" becomes
                    // "%2Fsdcard%2Fa+b.mp4". Every Java platform supports UTF-8, so the catch is
                    // not reached in practice.
                    localPath = URLEncoder.encode(target.getAbsolutePath(), "UTF-8");
                    TMSManager.getInstance().queueShareLocalFile(localPath);
                } catch (UnsupportedEncodingException e) {
                    Logger.error(TAG, "onDeleteDownloadItem, update DB failed, URL encoding exception");
                }
            }
        }
    }

    /**
     * Listener to be called when the dialog is to be dismissed
     */
    @Override
    public void onDismissPopup() {
        // Reached from the delete confirmation's cancel button. Nothing is changed and the
        // listener receives DISMISS.
        lastAction = DownloadPopupAction.DISMISS;
        if (view!=null) {
            view.setSelected(false);
        }
        dismiss();
    }

    /**
     * Helper for indicating the (group) protection of content based on the item type
     * @param downloadItems Parameter indicating item type
     * @return Boolean indicating group protection
     */
    private boolean isProtectedContent(ArrayList<Object> downloadItems) {
        // Only the first item decides protection for the whole list. DTCP move and 3-box downloads
        // count as protected. List items count when their MIME type contains
        // "application/x-dtcp1". Null or empty lists and all other items are unprotected.
        boolean isProtected = false;
        if (downloadItems!=null && !downloadItems.isEmpty()) {
            if (downloadItems.get(0)!=null && 
                    downloadItems.get(0) instanceof DownloadItem) {
                if (downloadItems.get(0) instanceof DtcpMoveDownloadItem ||
                        downloadItems.get(0) instanceof Dtcp3BoxDownloadItem) {
                    isProtected = true;
                }
            } else if (downloadItems.get(0)!=null && 
                    downloadItems.get(0) instanceof ListItem) {
                String mimeType = ((ListItem) downloadItems.get(0)).getProperty(Enums.Metadata.RESOURCE_MIMETYPE);
                if (mimeType!=null && mimeType.contains("application/x-dtcp1")) {
                    isProtected = true;
                }
            }
        }
        return isProtected;
    }
}
