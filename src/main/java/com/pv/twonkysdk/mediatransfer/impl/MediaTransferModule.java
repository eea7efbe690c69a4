/*
 * Service module that, on start, pushes the per-kind storage directories from its StoragePaths
 * session data into the shared MediaTransferService singleton and then reports itself started. Two
 * queue listeners track when a download queue and an upload queue each become empty. Each listener
 * detaches itself, sets its own done flag and calls cancelPendingTransfers. That method cancels
 * all transfers on the singleton only once both flags are set, then clears them for the next
 * round. Startup failures go to reportError rather than propagating.
 */
package com.pv.twonkysdk.mediatransfer.impl;

import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.task.Task;
import com.pv.task.TaskQueue;
import com.pv.task.TaskQueueListener;
import com.pv.transfer.MediaTransferService;
import com.pv.twonkysdk.mediatransfer.MediaItem;
import com.pv.twonkysdk.mediatransfer.MediaTransfer;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.task.TaskManager;
import com.pv.utils.Logger;

public class MediaTransferModule extends ServiceBase implements MediaTransfer {

    @ServiceField(sessionDataRequired = false)
    public LocalServer localServer;

    @ServiceField
    public TaskManager taskMgr;

    public MediaTransferModule(ServiceProvider provider) {
        super(provider);
    }

    @Override
    protected void doStart() throws Exception {
        try {
            // Session data comes from the service info. A missing info object or missing data both
            // end in the NullPointerException below, which the catch reports, so notifyStarted is
            // skipped.
            StoragePaths paths = null;
            if( getServiceInfo() != null )
                paths = (StoragePaths)getServiceInfo().sessionData;

            if( paths == null )
                throw new NullPointerException("MediaTransfer startup data can not be null!");

            // When no singleton is available, no paths are set but the module still reports
            // started.
            MediaTransferService mediaTransferSvc = MediaTransferService.getInstance();
            if( mediaTransferSvc != null )
            {
                // One directory is set per file type; UNKNOWN gets none here.
                mediaTransferSvc.setPath( paths.getMusicDir(), MediaItem.FileType.MUSIC );
                mediaTransferSvc.setPath( paths.getPictureDir(), MediaItem.FileType.PHOTO );
                mediaTransferSvc.setPath( paths.getVideoDir(), MediaItem.FileType.VIDEO );
                // The service handle is released once all three paths are set.
                mediaTransferSvc.release();
            }
            
            notifyStarted();
        }
        catch(Throwable t)
        {
            reportError(t);
        }
    }

    @Override
    protected void doStop()
    {
        super.doStop();
    }

    /**
     * Set by the upload listener when its queue empties. Together with downloadDone it gates
     * cancelPendingTransfers.
     */
    protected boolean uploadDone = false;
    private boolean downloadDone = false;

    /**
     * Every callback only logs, except onEmpty, which changes state.
     */
    TaskQueueListener downloadQueueListener = new TaskQueueListener()
    {
        @Override
        public void onError(TaskQueue queue, Task task, Exception exception)
        {
            Logger.debug("MediaTransferModule","DownloadQError");
        }

        @Override
        public void onCleared(TaskQueue queue)
        {
            Logger.debug("MediaTransferModule","DownloadQCleared");
        }

        @Override
        public void onEmpty(TaskQueue queue)
        {
            Logger.debug("MediaTransferModule", "DownloadQEmpty");
            // Removing itself from the queue's listener list means this queue reports emptiness to
            // it at most once per registration.
            if (queue != null)
                queue.getListeners().remove(downloadQueueListener);

            // Marks the download side finished; the cancel only runs if the upload side has
            // finished too.
            downloadDone = true;
            cancelPendingTransfers();
        }

        @Override
        public void onTaskAdded(TaskQueue queue, Task task)
        {
            Logger.debug("MediaTransferModule","DownloadQTaskAdded");
        }

        @Override
        public void onTaskRemoved(TaskQueue queue, Task task)
        {
            Logger.debug("MediaTransferModule", "DownloadQTaskRemoved");
        }

    };

    /**
     * Mirror of the download listener for the upload queue, driving uploadDone instead.
     */
    TaskQueueListener uploadQueueListener = new TaskQueueListener()
    {
        @Override
        public void onError(TaskQueue queue, Task task, Exception exception)
        {
            Logger.debug("MediaTransferModule", "UploadQError");
        }

        @Override
        public void onCleared(TaskQueue queue)
        {
            Logger.debug("MediaTransferModule", "UploadQCleared");
        }

        @Override
        public void onEmpty(TaskQueue queue)
        {
            Logger.debug("MediaTransferModule", "UploadQEmpty");
            if (queue != null)
                queue.getListeners().remove(uploadQueueListener);

            uploadDone = true;
            cancelPendingTransfers();
        }

        @Override
        public void onTaskAdded(TaskQueue queue, Task task)
        {
            Logger.debug("MediaTransferModule","UploadQTaskAdded");
        }

        @Override
        public void onTaskRemoved(TaskQueue queue, Task task)
        {
            Logger.debug("MediaTransferModule","UploadQTaskRemoved");
        }
    };
    //Check if the both of the queues are empty
    private void cancelPendingTransfers() {
        Logger.debug("MediaTransferModule","Cancel the transfer tasks start");
        // Example: the download queue empties first, so downloadDone is true, uploadDone is false
        // and nothing is cancelled. Later the upload queue empties, both flags are true, and all
        // transfers are cancelled.
        if (downloadDone == true && uploadDone == true)
        {
            Logger.debug("MediaTransferModule", "Cancel the transfer tasks execute");

            MediaTransferService.getInstance().cancelAllTransfers();
            // Both flags are cleared so the next pair of empty events starts a fresh round.
            downloadDone = false;
            uploadDone = false;
        }
    }
}
