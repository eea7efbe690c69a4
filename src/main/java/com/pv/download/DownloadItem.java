package com.pv.download;

import android.content.SharedPreferences;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * This class is a generic download item.
 *
 * @see DownloadManager the DownloadManager class
 * @see DownloadListener listen for updates about the status of the item
 */
public abstract class DownloadItem implements Runnable {

   // item states
   public static final int ITEM_INIT = 0;
   public static final int ITEM_PENDING = 1;
   public static final int ITEM_PAUSED = 2;
   public static final int ITEM_COMPLETE = 4;
   public static final int ITEM_FAILED = 5;
   public static final int ITEM_REMOVED = 6;

   protected DownloadManager manager;
   protected int state;
   protected long totalSize;
   protected String name;
   protected String contentType;
   protected String filePath;
   protected String bookmark;
   protected String description;
   protected String objectClass;
   protected String channelName;
   private DownloadQueue observer;
   protected long unusedLong;
   protected int errorCode;
   protected String errorMessage;
   protected DownloadNotification notification;
   protected String duration;
   protected String title;
   protected String date;
   protected String artist;
   protected long startBytes;
   protected Thread thread;
   protected long resumeOffset;
   protected long bytesDownloaded;
   protected List<ProgressiveStream> listeners;
   /**
    * Status is separate from state; once it is 2, setStatus never changes it again.
    */
   protected int status = ITEM_INIT;
   protected long progress = 0;

   protected DownloadItem(DownloadManager manager, DownloadQueue observer, SharedPreferences prefs, String key) {
      this.manager = manager;
      this.observer = observer;
   }

   /**
    * A file already on disk is recorded as a complete download whose size is the file length; with
    * a null file the item stays in ITEM_INIT.
    */
   public DownloadItem(DownloadManager manager, DownloadQueue observer, File orphan) {
      this.manager = manager;
      this.observer = observer;

      if (orphan != null) {
         state = ITEM_COMPLETE;
         startBytes = 0;
         totalSize = orphan.length();
         contentType = MimeTypes.getMimeType(orphan.getName());
         filePath = orphan.getAbsolutePath();
      }

   }

   public DownloadItem(DownloadManager manager, String name, String bookmark) {
      this.manager = manager;
      this.name = name;
      state = ITEM_INIT;
      this.bookmark = bookmark;
   }

   /**
    * @param observer the DownloadQueue for this item
    */
   public final void setObserver(DownloadQueue observer) {
      this.observer = observer;
   }

   /**
    * @return the observer for this item.
    */
   public final DownloadQueue getObserver() {
      return observer;
   }

   /**
    * @return whether the download is complete or not
    */
   public final boolean isComplete() {
      // A pending item whose byte count equals the total already counts as complete, before
      // onDownloadFinished runs; after reset the total is -1, so zero bytes never match.
      return state == ITEM_COMPLETE || (state == ITEM_PENDING && bytesDownloaded == totalSize);
   }

   /**
    * @return whether the download is paused or not
    */
   public final boolean isPaused() {
      return state == ITEM_PAUSED;
   }

   /**
    * The state of this item
    *
    * @return the state of this item
    */
   public final int getState() {
      return state;
   }


   /**
    * @return the size of the file for this download. If the total size is
    * not known, -1 will be returned.
    */
   public final long getTotalSize() {
      return totalSize;
   }

   /**
    * @return the name of the download or null if not supported
    */
   public final String getName() {
      return name;
   }

   public final String getContentType() {
      return contentType;
   }

   /**
    * @return the duration of the track. Returns null if unavailable.
    */
   public final String getDuration() {
      return duration;

   }

   /**
    * @return the title of the track. Returns null if unavailable.
    */
   public final String getTitle() {
      return title;
   }

   /**
    * @return the display name this item should be given (i.e. for use in lists).
    * Returns the title, else the base name, else the item name, else
    * the file path
    */
   public final String getDisplayName() {
      String displayName = getTitle();
      if (displayName == null) {
         displayName = getBaseName();
         if (displayName == null) {
            displayName = getName();
            if (displayName == null)
               displayName = getFilePath();
         }
      }
      return displayName;
   }

   /**
    * @return the modification date of this item. Returns null if unavailable
    */
   public final String getDate() {
      return date;

   }

   /**
    * @return the description of the download. Returns null if unavailable.
    */
   public final String getDescription() {

      return description;
   }

   /**
    * @return the ObjectClass of the file. Returns null if unavailable.
    */
   public final String getObjectClass() {
      return objectClass;
   }

   /**
    * @return the base name of the file (no extension), or null if not known.
    */
   public final String getBaseName() {
      String result = null;
      result = getTargetName();
      if (result != null) {
         // "song.mp3" gives "song", "a.tar.gz" gives "a.tar", and a name without a dot is kept
         // whole.
         int pos = result.lastIndexOf(".");
         if (pos >= 0) {
            result = result.substring(0, pos);
         }
      }
      return result;
   }

   /**
    * @return path to the file if available.
    */
   public final String getFilePath() {

      return filePath;
   }

   /**
    * Pause this download.
    */
   public void pause() {
      synchronized (manager) {
         // Pausing keeps the listeners and notifies the manager.
         stopDownload(true, true);
      }
   }

   /**
    * Queue this download.
    */
   public void queue() {
      synchronized (manager) {
         manager.stopDownload(this);
      }
   }

   /**
    * Start this download. This method can be used for resuming a download.
    *
    * @param resume if true this download will be resumed
    */
   public void start(boolean resume) {
      synchronized (manager) {
         // A pending item is never queued twice; without resume the size and byte count go back to
         // unknown and zero before requeueing.
         if (state == ITEM_PENDING) {
            Logger.warn("DownloadItem", "already downloading item");
            return;
         }
         else if (!resume)
            reset();

         manager.requeueItem(this, true);
      }
   }

   /**
    * Cancels this item removing it from the manager.
    */
   public final void cancel() {
      synchronized (manager) {
         // Unlike delete, cancel never runs completeCleanup.
         abort(false);
         manager.removeItem(this);
      }
   }

   /**
    * Abort this item, cleaning up a completed download, and remove it from the manager.
    */
   public final void delete() {
      synchronized (manager) {
         abort(true);
         manager.removeItem(this);
      }
   }

   /**
    * @return the name of the target file.
    */
   public abstract String getTargetName();

   // METHODS TO BE IMPLEMENTED IN SUB ClASS

   /**
    * @return the unique keyword for the target file.
    */
   public abstract String getTargetKey();

   /**
    * @return whether the target file exists
    */
   public final boolean targetFileExists() {
      Logger.verbose("DownloadItem", "targetFileExists");
      File file = getTargetFile();
      boolean result = (file != null && file.exists());
      Logger.verbose("DownloadItem", "targetFileExists, file: " + (file != null ? file.getAbsolutePath() : null) + " exists=" + result);
      return result;
   }

   protected abstract boolean saveState(SharedPreferences.Editor editor, String prefix);

   protected abstract boolean verifyDownload();

   protected abstract boolean validateFile(File file);

   /**
    * Abort the download and flag it as removed.
    */
   protected void abort(boolean delete) {
      // The old state is kept because stopDownload only acts on pending or paused items, so it
      // must run before the state becomes ITEM_REMOVED. A second abort does nothing.
      int oldState = state;
      if (oldState != ITEM_REMOVED) {
         if (oldState == ITEM_PENDING)
            stopDownload(false, false);

         state = ITEM_REMOVED;

         reset();

         // Cleanup applies only to items that were complete before the abort.
         if (oldState == ITEM_COMPLETE && delete)
            completeCleanup();
      }
   }

   /**
    * Start a new thread for download and assign it to the thread object.
    */
   protected void startThread() {
      Thread thread = new Thread(this);
      // Any notification still shown for this item is cancelled before a new run starts.
      if (notification != null) {
         notification.cancel();
         notification = null;
      }
      // Assigned before start() so the finished worker finds itself in the field and can detach.
      this.thread = thread;
      thread.start();
   }

   /**
    * The runnable for this item. Calls the performDownload() method.
    */
   @Override
   public void run() {
      try {
         performDownload();
      }
      catch (Throwable e) {
         // Throwable is caught so errors in the worker also reach handleError instead of ending
         // the thread silently.
         Logger.error("DownloadItem", "unexpected download exception", e);
         handleError(e);
      }

      // Detach the worker thread object from the item.
      synchronized (manager) {
         // A newer worker started in the meantime keeps its thread reference.
         if (thread == Thread.currentThread())
            thread = null;
      }
   }

   /**
    * This method implements the actual download. It must be implemented by
    * the sub-class.
    */
   protected abstract void performDownload();

   /**
    * @return the target file for this download
    */
   public abstract File getTargetFile();

   /**
    * @param errorCode    the error code for this download
    * @param errorMessage the additional error message
    * @return whether the state was changed to ITEM_FAILED
    */
   protected boolean setFailed(int errorCode, String errorMessage) {
      boolean changed = true;

      // Only a pending item can fail; a paused, stopped or removed item returns false, so callers
      // skip finalizeFailure and an interrupted download isn't reported as failed.
      if (state == ITEM_PENDING) {
         state = ITEM_FAILED;
         this.errorCode = errorCode;
         this.errorMessage = errorMessage;
         manager.notifyStatus(this, errorCode, errorMessage);
      }
      else
         changed = false;

      return changed;
   }

   /**
    * @return the URI for this item.
    */
   public abstract URI getUri();

   /**
    * Stop the download. If paused the item keeps its listeners, otherwise
    * it is reset to the initial state and its listeners are cleared.
    */
   protected void stopDownload(boolean paused, boolean notify) {
      synchronized (manager) {
         if (state == ITEM_PENDING || state == ITEM_PAUSED) {
            Logger.verbose("DownloadItem", "stopDownload: " + filePath);
            // Read before startBytes is zeroed below; it is passed with status 4 when stopping
            // without pause.
            boolean updateTotalSize = startBytes != 0;

            // A paused item keeps its listeners so streams survive until resume; a stopped one
            // closes them.
            state = paused ? ITEM_PAUSED : ITEM_INIT;
            if (!paused)
               clearListeners();

            detachThread();

            startBytes = 0;

            if (notify) {
               if (paused)
                  manager.notifyStatus(this, 3, null);
               else
                  manager.notifyStatus(this, 4, Boolean.valueOf(updateTotalSize));
            }
         }
      }
   }

   /**
    * Only drops the reference; the worker thread keeps running until it returns.
    */
   protected void detachThread() {
      thread = null;
   }

   // Reset the item so it's possible to download it again.
   protected void reset() {
      // -1 marks the size as unknown, as getTotalSize documents.
      totalSize = -1;
      contentType = null;
      bytesDownloaded = 0;

      // must clear any old listeners in the stream
      clearListeners();
   }

   protected void completeCleanup() {
      // must clear any old listeners in the stream
      clearListeners();

   }

   protected boolean fail(String s, Throwable t) {
      // failed download will include exception info as string
      if (t != null)
         s += ": " + t;
      // Every failure uses code -3; with an IOException the message reads "download error:
      // java.io.IOException: ...".
      return setFailed(-3, s);
   }

   /**
    * A failure while pending is logged as an error, otherwise as an interruption; either way the
    * thread is detached first.
    */
   protected void handleError(Throwable e) {
      if (state == ITEM_PENDING)
         Logger.error("DownloadItem", "download error", e);
      else
         Logger.verbose("DownloadItem", "download interrupted: " + e);
      detachThread();
      if (fail("download error", e))
         finalizeFailure();
   }

   protected void handleErrorMessage(String errorMessage) {
      if (state == ITEM_PENDING)
         Logger.error("DownloadItem", "download error: " + errorMessage);
      else
         Logger.verbose("DownloadItem", "download interrupted: " + errorMessage);
      detachThread();
      if (fail("download error: " + errorMessage, null))
         finalizeFailure();
   }

   protected void onDownloadFinished() {
      synchronized (manager) {
         // Only the current worker of a pending item may complete it; a stale thread or a stopped
         // item takes the interrupted branch. With size -1 and 5000 bytes read the total becomes
         // 5000; with size 1000 and 800 read the item fails.
         if (state == ITEM_PENDING && thread == Thread.currentThread()) {
            Logger.verbose("DownloadItem", "download finished: " + filePath);
            detachThread();
            // Check completeness.
            if (totalSize <= 0 || bytesDownloaded == totalSize) {
               // Either the server didn't report size or we got that many bytes.
               totalSize = bytesDownloaded;
               // Done with downloading!!
               manager.notifyStatus(this, 2, null);
               // Verify the downloaded.
               if (verifyDownload()) {
                  // Download is verified.
                  state = ITEM_COMPLETE;
                  manager.notifyStatus(this, 5, null);
                  if (notification != null)
                     manager.stopNotification(notification, false);
               }
               else {
                  // Download not verified.
                  if (notification != null)
                     manager.stopNotification(notification, true);
               }
            }
            else {
               // No match on server's reported file size and amount of bytes received? Weird, but yes.
               setFailed(-3, "file size mismatch " +
                     "(read=" + bytesDownloaded + " size=" + totalSize + "resume=" + resumeOffset);
               finalizeFailure();
               // Stop notification.
               if (notification != null)
                  manager.stopNotification(notification, true);
            }
         }
         else {
            // The download has stopped for some reason.
            Logger.warn("DownloadItem", "download interrupted");
            detachThread();
            if (notification != null)
               manager.stopNotification(notification, true);
         }
      }
   }

   protected void finalizeFailure() {
      Logger.error("DownloadItem", "download failed: " + filePath);
      detachThread();
      state = ITEM_FAILED;
      if (notification == null) {
         // An existing notification is reused; a failure notification starts only when none is
         // shown.
         notification = manager.startNotification(this, true);
      }
      manager.notifyStatus(this, 6, null);
   }

   // ACCESSOR METHODS

   /**
    * @return the error code for the current error state
    */
   public int getErrorCode() {
      // Returns 0 unless the item is in ITEM_FAILED, so an old error code is hidden after a
      // restart.
      return state == ITEM_FAILED ? errorCode : 0;
   }

   /**
    * @return the percentage of the download.
    */
   public int getPercent() {
      synchronized (manager) {
         // 250 of 1000 bytes gives 25; an unknown or zero size gives -1; the product is computed
         // in long.
         return state == ITEM_COMPLETE ? 100 : totalSize <= 0 ? -1 : (int) (bytesDownloaded * 100 / totalSize);
      }
   }

   /**
    * @return the bytes downloaded
    */
   public long getBytesDownloaded() {
      return bytesDownloaded;
   }

   /**
    * @return the name of the channel. Returns null if unavailable.
    */
   public final String getChannelName() {

      return channelName;
   }

   /**
    * Remove a progressive stream.
    *
    * @param stream the stream to remove
    */
   protected void removeListener(ProgressiveStream stream) {
      synchronized (manager) {
         if (listeners != null)
            listeners.remove(stream);
      }
   }

   /**
    * @return the status of this item
    */
   public int getStatus() {
      synchronized (manager) {
         return status;
      }
   }

   /**
    * @return the progress of the download
    */
   public long getProgress() {
      synchronized (manager) {
         return progress;
      }
   }

   /**
    * @param status the int status value
    */
   public void setStatus(int status) {
      synchronized (manager) {
         // Status 2 is final; later calls leave it unchanged.
         if (this.status != 2)
            this.status = status;
      }
   }

   /**
    * @param progress the progress of the download
    */
   public void setProgress(long progress) {
      synchronized (manager) {
         this.progress = progress;
      }
   }

   // PRIVATE METHODS

   private void clearListeners() {
      if (listeners != null) {
         // Streams are closed before the list is emptied.
         for (ProgressiveStream stream : listeners)
            stream.close();
         listeners.clear();
      }
   }

   public void loadMetadata() {

      // Does nothing without a bookmark; otherwise it calls into the native control point on the
      // calling thread.
      if (bookmark != null) {
         tm_int32_class_j context = new tm_int32_class_j(0);
         // The native context is deleted whenever it was created, even if the bookmark could not
         // be opened.
         if (tm_dms_cp_j.tm_dmscp_create_context_jni(context) == 0) {
            if (tm_dms_cp_j.tm_dmscp_go_bookmark_jni(context.Value, bookmark) == 0) {
               tm_string_class_j value = new tm_string_class_j("");
               // Each field is overwritten only when its extraction returns 0, so a missing value
               // keeps the previous one.
               if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(context.Value, "Title", 0, 0, value) == 0) {
                  title = value.Value;
               }
               tm_string_class_j value1 = new tm_string_class_j("");
               if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(context.Value, "Resource@Duration", 0, 0, value1) == 0) {
                  duration = value1.Value;
               }
               tm_string_class_j value2 = new tm_string_class_j("");
               if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(context.Value, "Date", 0, 0, value2) == 0) {
                  date = value2.Value;
               }
               tm_string_class_j value3 = new tm_string_class_j("");
               if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(context.Value, "Artist", 0, 0, value3) == 0) {
                  artist = value3.Value;
               }
               tm_string_class_j value4 = new tm_string_class_j("");
               if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(context.Value, "ObjectClass", 0, 0, value4) == 0) {
                  objectClass = value4.Value;
               }
               tm_string_class_j value5 = new tm_string_class_j("");
               if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(context.Value, "upnp:channelName", 0, 0, value5) == 0) {
                  channelName = value5.Value;
               }
               tm_string_class_j value6 = new tm_string_class_j("");
               if (tm_dms_cp_j.tm_dmscp_extract_metadata_jni(context.Value, "dc:description", 0, 0, value6) == 0) {
                  description = value6.Value;
               }
            }
            tm_dms_cp_j.tm_dmscp_delete_context_jni(context.Value);
         }
      }
   }

   public String getBookmark() {
      return bookmark;

   }
}
