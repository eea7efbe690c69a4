package com.pv.download.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;

/**
 * Paused download dialog builder handling the user actions
 */
public class PausedDownloadDialog extends DownloadDialogBuilder {
    /** logger tag */
    private static final String TAG = PausedDownloadDialog.class.getSimpleName();

    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        /**
         * @param dialog DialogInterface
         * @param which ID of the clicked item
         */
        public void onClick(DialogInterface dialog, int which) {
            Logger.info(TAG, "Cancel Download Clicked");
            if (listener!=null) {
                listener.onCancelDownload();
            }
        }
    };

    /**
     * Resume goes through onContinueDownload, which restarts the download unless it is already
     * complete.
     */
    final DialogInterface.OnClickListener resumeListener = new DialogInterface.OnClickListener() {
        /**
         * @param dialog DialogInterface
         * @param which ID of the clicked item
         */
        public void onClick(DialogInterface dialog, int which) {
            if (listener!=null) {
                listener.onContinueDownload();
            }
        }
    };
    
    /**
     * Calls onPauseDownload, which leaves an already paused download as it is and simply closes
     * the popup with PAUSE reported.
     */
    final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
        /**
         * @param dialog DialogInterface
         * @param which ID of the clicked item
         */
        public void onClick(DialogInterface dialog, int which) {
            if (listener!=null) {
                listener.onPauseDownload();
            }
        }
    };

    /**
     * Stays null until setListener receives an IDownloadPopupListener.
     */
    private IDownloadPopupListener listener = null;
    /** protection (DTCP) of the content */
    private final boolean isProtected;

    /**
     * Constructor
     * @param context Context for showing the dialog
     */
    public PausedDownloadDialog(Context context, boolean isProtected) {
        super(context);
        this.isProtected = isProtected;
    }

    /**
     * Dialog creation
     * @return Dialog (instance)
     */
    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.downloading_pause_dialog_title)
        .setMessage(R.string.downloading_pause_dialog_msg_paused)
        .setNegativeButton(R.string.downloading_pause_dialog_button_cancel_download_paused, cancelListener)
        .setPositiveButton(R.string.downloading_pause_dialog_button_resume_paused, resumeListener);
        // No button (only for unprotected contents)
        if (!isProtected) {
            builder.setNeutralButton(R.string.downloading_pause_dialog_button_no_paused, noListener);
        }
        return builder.create();
    }

    /**
     * Listener interface setter
     * @param listener
     */
    @Override
    public void setListener(Object listener) {
        // Objects of any other type, including null, leave the current listener unchanged.
        if (listener instanceof IDownloadPopupListener) {
            this.listener = (IDownloadPopupListener)listener;
        }
    }
}
