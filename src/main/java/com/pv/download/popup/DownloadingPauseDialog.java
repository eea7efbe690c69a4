package com.pv.download.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;

/**
 * Downloading pause dialog builder handling the user actions
 */
public class DownloadingPauseDialog extends DownloadDialogBuilder {
    /** logger tag */
    private static final String TAG = DownloadingPauseDialog.class.getSimpleName();

    /**
     * Each button forwards to the registered listener. Without one, a click only logs, and the
     * dialog still closes as every AlertDialog button does.
     */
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

    final DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
        /**
         * @param dialog DialogInterface
         * @param which ID of the clicked item
         */
        public void onClick(DialogInterface dialog, int which) {
            Logger.info(TAG, "Continue Download Clicked");
            if (listener!=null) {
                listener.onContinueDownload();
            }
        }
    };
    
    final DialogInterface.OnClickListener pauseListener = new DialogInterface.OnClickListener() {
    	/**
    	 * @param dialog DialogInterface
    	 * @param which ID of the clicked item
    	 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Logger.info(TAG, "Pause Download Clicked");
			if (null != listener) {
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
    public DownloadingPauseDialog(Context context, boolean isProtected) {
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
        builder.setTitle(R.string.downloading_pause_dialog_title);
        // Protected content gets no pause button, only continue and cancel, and it shows a message
        // specific to protected downloads.
        if (!isProtected) {
            builder.setMessage(R.string.downloading_pause_dialog_msg)
            .setNeutralButton(R.string.downloading_pause_dialog_button_continue, continueListener)
            .setNegativeButton(R.string.downloading_pause_dialog_button_cancel_download, cancelListener)
            .setPositiveButton(R.string.downloading_pause_dialog_button_pause, pauseListener);
        } else {
            builder.setMessage(R.string.downloading_protected_cancel_dl_dialog_msg)
            .setNeutralButton(R.string.downloading_pause_dialog_button_continue, continueListener)
            .setNegativeButton(R.string.downloading_pause_dialog_button_cancel_download, cancelListener);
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
