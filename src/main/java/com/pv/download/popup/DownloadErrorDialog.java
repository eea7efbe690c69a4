package com.pv.download.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;

/**
 * Download error dialog builder handling of the user actions
 */
public class DownloadErrorDialog extends DownloadDialogBuilder {
    /** logger tag */
    private static final String TAG = DownloadErrorDialog.class.getSimpleName();

    /**
     * Also used as the OK button of the no-storage dialog, so acknowledging that error cancels the
     * download.
     */
    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        /**
         * @param dialog DialogInterface
         * @param which ID of the clicked item
         */
        public void onClick(DialogInterface dialog, int which) {
            Logger.info(TAG, "Cancel Clicked");
            if (listener!=null) {
                listener.onCancelDownload();
            }
        }
    };
    
    /**
     * Retry goes through onContinueDownload, which restarts the download unless it is already
     * complete.
     */
    final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        /**
         * @param dialog DialogInterface
         * @param which ID of the clicked item
         */
        public void onClick(DialogInterface dialog, int which) {
            Logger.info(TAG, "Continue Clicked");
            if (listener!=null) {
                listener.onContinueDownload();
            }
        }
    };
    
    private IDownloadPopupListener listener = null;
    /** error code of the download */
    private final int errorCode;

    /**
     * Constructor
     * @param context Application context
     * @param errorCode Code of an error
     */
    public DownloadErrorDialog(Context context, int errorCode) {
        super(context);
        this.errorCode = errorCode;
    }

    /**
     * Dialog creation
     * Different dialog will be built depending on what type of error is being shown
     * 
     * @return Dialog (instance)
     */
    @Override
    public Dialog createDialog() {

    	Dialog dialog;

        // -11 (no storage space) offers no retry. Every other code, including 0 when the fragment
        // had no DownloadItem, gets cancel and retry.
        switch (errorCode) {
        case -11: {
            // No storage space: special dialog (not showing retry)
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dl_notification_error)
            .setMessage(R.string.downloading_error_no_storage_space)
            .setPositiveButton(R.string.btnOk, cancelListener);
            dialog = builder.create();

        	break;
        }
        default: {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dl_notification_error)
            .setMessage(R.string.downloading_error_dialog_msg)
            .setNegativeButton(R.string.downloading_error_dialog_button_cancel, cancelListener)
            .setPositiveButton(R.string.downloading_error_dialog_button_retry, retryListener);
            dialog = builder.create();

        	break;
        }
        }

        return dialog;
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
