package com.pv.download.popup;

/**
 * Interface for a selectable download item popup window
 */
public interface IDownloadPopupListener {
    
    /** Enumerated values to be returned upon pressing an item in a downloading/paused dialog */
    public enum DownloadPopupAction {
        /**
         * Initial value, kept when the popup closes without any button being pressed.
         */
        NULL,
        CANCEL,
        PAUSE,
        CONTINUE,
        DELETE,
        /**
         * An explicit close that leaves the download untouched.
         */
        DISMISS
    };

    /**
     * Listener to be called when the dialog is to be dismissed
     */
    public void onDismissPopup();

    /**
     * Listener to be called upon a cancel action
     */
    public void onCancelDownload();

    /**
     * Listener to be called upon a continue download action
     */
    public void onContinueDownload();

    /**
     * Listener to be called upon a pause download action
     */
    public void onPauseDownload();

    /**
     * Listener to be called upon a delete download action
     */
    public void onDeleteDownload();

}
