package com.pv.download;

import java.io.File;

/**
 * Every callback passes the issuing DownloadManager, so one listener can serve several managers.
 */
public interface DownloadListener {

   /**
    * Called when the download state for a specific media item has changed
    *
    * @param item  the download item that has changed state
    * @param state the resulting state
    * @param data  data relevant to the state
    */
   void onStateChanged(DownloadManager downloadManager, DownloadItem item, int state, Object data);

   /**
    * Called whenever the overall status of the download manager has changed
    */
   void onUpdate(DownloadManager downloadManager);

   /**
    * Called prior to queuing the media item with its target file.
    *
    * @param item the item just before it will be added to the queue
    * @return the result of the preparation
    */
   int onPrepare(DownloadManager downloadManager, DownloadItem item, File file);

}
