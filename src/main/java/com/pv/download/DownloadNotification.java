/*
 * Serves as the base for download notifications, holding the item, the notification manager and
 * the launch intent, and giving each notification its own id. It builds broadcast PendingIntents
 * for the pause, resume, cancel, retry and play buttons, cloning the launch intent's filter and
 * adding item details as extras so the service's receiver can find the item. Subclasses supply
 * show, which the constructor calls at once and setFailed calls again. needsUpdate records that
 * the shown notification has to be rebuilt.
 */
package com.pv.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pv.utils.Logger;

import java.io.File;

/**
 * The base class for all download notifications.
 */
public abstract class DownloadNotification {

   // download item for this notification
   protected DownloadItem item;
   protected Context context;
   protected NotificationManager notificationManager;
   /**
    * Wall-clock creation time in milliseconds.
    */
   protected long startTime;
   /**
    * Set for failure notifications, by cancel and by setFailed, marking that the displayed
    * notification must be redrawn.
    */
   protected boolean needsUpdate;
   protected boolean failed;
   protected int notificationId;
   /**
    * Set only by cancel; it does not stop the download itself.
    */
   protected boolean cancelled;
   protected Intent intent;
   /**
    * Counts notifications created in this process: the first gets id 0, the next 1, and so on.
    */
   private static int idCounter = 0;

   /**
    * Constructor.
    *
    * @param context              the application context
    * @param notificationManager  the global notification manager
    * @param item                 the item which should be used for the notification
    * @param launchIntent         the application's intent
    * @param failed               whether the notification is for a failure or not
    */
   protected DownloadNotification(Context context,
                                  NotificationManager notificationManager,
                                  DownloadItem item,
                                  Intent launchIntent,
                                  boolean failed) {
      this.notificationId = idCounter++;
      startTime = System.currentTimeMillis();
      this.context = context;
      this.notificationManager = notificationManager;
      this.item = item;
      this.intent = launchIntent;
      this.failed = failed;
      if (failed)
         needsUpdate = true;
      // show runs inside this constructor, before subclass field initializers, so a subclass's own
      // fields still hold default values while it runs.
      show();
   }

   /**
    * Returns null when the launch intent or the action is null, leaving the button without an
    * intent.
    */
   protected PendingIntent buildActionIntent(Intent launchIntent, String action) {
      PendingIntent result = null;
      if (launchIntent != null && action != null) {
         // cloneFilter copies action, data, type, component and categories but no extras, so only
         // the extras set below are carried.
         Intent intent = launchIntent.cloneFilter();
         intent.putExtra("action", action);
         String name = item.getName();
         Logger.verbose("DownloadNotification", "action intent" + " for notif with id=" + notificationId + ", name=" + name);
         intent.putExtra("notification", true);
         if (name != null)
            intent.putExtra("name", name);
         intent.putExtra("targetName", item.getTargetName());
         // "key" carries the item's file path, which the receiver can use for lookup.
         intent.putExtra("key", item.getFilePath());
         Logger.verbose("DownloadNotification", "action intent" + " for notif with id=" + notificationId + ", key=" + item.getFilePath());
         File file = item.getTargetFile();
         if (file != null)
            intent.putExtra("file", file.getAbsolutePath());
         intent.putExtra("url", item.getUri());
         intent.putExtra("complete", item.isComplete());
         // getErrorCode returns 0 unless the item's state is failed, so this extra can be 0 even
         // on a failure notification.
         if (failed)
            intent.putExtra("error", item.getErrorCode());
         Logger.verbose("DownloadNotification", "getNotificationActionIntent" + ", intent:" + intent.toString() + ", action:" + intent.getAction());
         // The request code depends on both the action and the notification id, so buttons of
         // different notifications map to separate PendingIntents. FLAG_UPDATE_CURRENT replaces
         // the extras of a matching one, and FLAG_IMMUTABLE keeps the sender from altering it.
         result = PendingIntent.getBroadcast(context, actionRequestCode(action, notificationId), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      }
      return result;
   }

   private int actionRequestCode(String action, int notifId) {
      // For id 7, pause and resume give 1007, cancel 2007, retry 3007 and play 4007, and any other
      // action gives -1. Because pause and resume share a code, building one replaces the extras
      // of the other for the same notification.
      int result = -1;
      if (action != null) {
         if ("play".equals(action))
            result = notifId + 4000;
         else if ("pause".equals(action))
            result = notifId + 1000;
         else if ("cancel".equals(action))
            result = notifId + 2000;
         else if ("resume".equals(action))
            result = notifId + 1000;
         else if ("retry".equals(action))
            result = notifId + 3000;
      }
      return result;
   }

   /**
    * Show the notification.
    */
   public abstract void show();

   /**
    * Cancel the notification.
    */
   public void cancel() {
      // The fixed tag and the id together identify the notification, so this removes only a
      // notification posted with that same tag and id.
      notificationManager.cancel("com.pv.twonkybeam.DownloadNotification", notificationId);
      cancelled = true;
      needsUpdate = true;
   }

   /**
    * @param failed whether this notification is for a failure.
    */
   public void setFailed(boolean failed) {
      this.failed = failed;
      // The change is drawn at once by calling show, not deferred.
      needsUpdate = true;
      show();
   }
}
