package com.pv.download.popup;

import android.app.Dialog;
import android.content.Context;

/**
 * Base class for the download dialog builders
 */
public abstract class DownloadDialogBuilder {
    /** Application context */
    protected final Context context;

    /**
     * Constructor setting the application context
     * @param context
     */
    public DownloadDialogBuilder(Context context) {
        // Subclasses hand this context to AlertDialog.Builder, so it has to be one that can show
        // dialogs.
        this.context = context;
    }

    /**
     * Dialog creation to be implemented in subclasses 
     * @return Dialog (instance)
     */
    abstract public Dialog createDialog();

    /**
     * Listener interface setter
     * @param listener listener instance object to be handled by the overriding class
     */
    public abstract void setListener(Object listener);

}
