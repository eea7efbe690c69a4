package com.pv.download.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pv.download.DownloadItem;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.util.List;

/**
 * Delete confirmation dialog builder, asking the user to confirm
 * the deletion of the single or multiple items
 */
public class DeleteConfirmDialog extends DownloadDialogBuilder {
    /** logger tag */
    private static final String TAG = DeleteConfirmDialog.class.getSimpleName();

    /**
     * Forwards to onDeleteDownload, which deletes every item that was passed to the constructor,
     * not only the named one.
     */
    final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        /**
         * @param dialog DialogInterface
         * @param which ID of the clicked item
         */
        public void onClick(DialogInterface dialog, int which) {
            Logger.info(TAG, "Delete Clicked");
            if (listener!=null) {
                listener.onDeleteDownload();
            }
        }
    };
    
    /**
     * Closes through onDismissPopup, so the listener sees DISMISS and nothing is deleted.
     */
    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        /**
         * @param dialog DialogInterface
         * @param which ID of the clicked item
         */
        public void onClick(DialogInterface dialog, int which) {
            Logger.info(TAG, "Cancel Clicked");
            if (listener!=null) {
                listener.onDismissPopup();
            }
        }
    };

    /** Message to be shown in the dialog, depending on the length of the list of download items */
    private final String message;

    /** Message title to be shown in the dialog */
    private final String title;

    /** Listener instance to trigger callback from dialog */
    private IDownloadPopupListener listener = null;

    /**
     * Constructor
     * @param context Context for showing the dialog
     * @param items List of items to be deleted
     */
    public DeleteConfirmDialog(Context context, List<Object> items) {
        super(context);
        String delItemName = null;

        // An item is named only when the list holds exactly one DownloadItem or ListItem. Null,
        // empty and multi-item lists, other item types, or a null name or title all fall back to
        // the plural message.
        if (items!=null && items.size()==1) {
            if (items.get(0) instanceof DownloadItem) {
                DownloadItem ditem = (DownloadItem)items.get(0);
                delItemName = ditem.getDisplayName();
            } else if (items.get(0) instanceof ListItem) {
                ListItem litem = (ListItem)items.get(0);
                delItemName = litem.getProperty(Enums.Metadata.TITLE);
            }
        }
        
        if (delItemName!=null) {
            message = context.getString(R.string.dlg_confirm_delete_content, delItemName);
        } else {
            message = context.getString(R.string.dlg_confirm_delete_plural);
        }

        // Strings are resolved in the constructor, so the context must already be usable here, not
        // only in createDialog.
        title = context.getString(R.string.downloading_delete_dialog_title);
    }

    /**
     * Dialog creation, creating an <code>AlertDialog</code>
     * @return Dialog (instance)
     */
    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
        .setMessage(message)
        .setNegativeButton(R.string.downloading_delete_dialog_button_cancel, cancelListener)
        .setPositiveButton(R.string.downloading_delete_dialog_button_delete, deleteListener);
        return builder.create();
    }

    /**
     * Listener interface setter
     * @param listener IDownloadPopupListener instance
     */
    @Override
    public void setListener(Object listener) {
        // Objects of any other type, including null, leave the current listener unchanged.
        if (listener instanceof IDownloadPopupListener) {
            this.listener = (IDownloadPopupListener)listener;
        }
    }
}
