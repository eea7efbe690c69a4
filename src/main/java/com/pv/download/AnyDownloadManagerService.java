/*
 * Keeps one process-wide DownloadManager and runs a started service that listens for
 * notification-bar broadcasts, forwarding pause, resume, cancel and retry to the matching
 * DownloadItem. getInstance and the service share the static instance: getInstance creates it
 * lazily, and onDestroy closes and clears it, so a later getInstance builds a fresh one. The
 * receiver is registered in onCreate and unregistered in onDestroy, and it looks up items through
 * the current instance.
 */
package com.pv.download;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.pv.utils.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Common download manager service code.
 */
public abstract class AnyDownloadManagerService extends Service {

   /**
    * Shared by every caller and every service instance; getInstance reads and writes it under the
    * class lock.
    */
   private static DownloadManager instance = null;

   /**
    * Return the singleton instance of the DownloadManager, creating a new one
    * if none exists or the existing one is closed.
    *
    * @return the DownloadManager instance.
    */
   public final static synchronized DownloadManager getInstance(
         Application application, NotificationFactory factory,
         ArrayList<Map.Entry<String, DownloadManager.FolderSetting>> whitelist) {
      Logger.verbose("DownloadManagerService", "getDownloadManagerInstance");
      // A closed manager is replaced, not returned. The arguments are used only when a new manager
      // is built and are ignored otherwise.
      if (instance == null || instance.isClosed()) {
         instance = new DownloadManager(application, factory, whitelist);
      }
      else {
         Logger.verbose("DownloadManagerService", "getDownloadManagerInstance already exists");
      }

      return instance;
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Binding is not supported; the service is only started.
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      Logger.verbose("DownloadManagerService", "onCreate");
      // Registering receiver.
      try {
         IntentFilter filter = new IntentFilter("com.pv.twonkybeam.notification_action");
         // Broadcasts with the plain "notification" action are received too, but onReceive acts
         // only on the longer action.
         filter.addAction("notification");
         // The flag overload exists from API 33 (TIRAMISU), and RECEIVER_NOT_EXPORTED limits
         // delivery to broadcasts from this app. Older releases use the two-argument form.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
         }
         else {
            registerReceiver(receiver, filter);
         }
      }
      catch (Exception e) {
         // A failed registration is only logged, and the service keeps running without
         // notification actions.
         Logger.warn("DownloadManagerService", "onCreate, registerReceiver failed: " + e.getLocalizedMessage());
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      Logger.verbose("DownloadManagerService", "onStartCommand");
      // START_STICKY asks the system to recreate the service after it is killed, calling this
      // again with a null intent.
      return START_STICKY;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Logger.verbose("DownloadManagerService", "onDestroy");
      // Un-registering receiver.
      try {
         // unregisterReceiver throws IllegalArgumentException for a receiver that is not
         // registered, for example when registration failed in onCreate.
         unregisterReceiver(receiver);
      }
      catch (IllegalArgumentException ignore) {
         // Ignore
      }
      // Closing and clearing the instance makes the next getInstance create a new manager.
      if (instance != null) {
         instance.close();
         instance = null;
      }
   }

   /**
    * Handles actions caught on the notification bar.
    */
   private final BroadcastReceiver receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent != null) {
            Logger.verbose("DownloadManagerService", "onReceive, received intent: " + intent.toString());
            if ("com.pv.twonkybeam.notification_action".equals(intent.getAction())) {
               Logger.verbose("DownloadManagerService", "onReceive, intent has action: " + intent.getAction());
               if (intent.hasExtra("action")) {
                  // The item is looked up in the current singleton from the intent extras; when no
                  // item matches, the broadcast is dropped.
                  DownloadItem item = instance.findItemFromIntent(intent);
                  if (item != null) {
                     String action = intent.getStringExtra("action");
                     Logger.verbose("DownloadManagerService", "onReceive, intent has action extra: " + action);
                     if ("pause".equals(action)) {
                        item.pause();
                     }
                     else if ("resume".equals(action)) {
                        // resume calls start(true) and keeps progress, while retry calls
                        // start(false), which resets the item before requeueing it. start does
                        // nothing for an item that is already pending.
                        item.start(true);
                     }
                     else if ("cancel".equals(action)) {
                        item.cancel();
                     }
                     else if ("retry".equals(action)) {
                        item.start(false);
                     }
                     else if ("play".equals(action)) {
                        // nothing to do for play
                     }
                  }
               }
            }
         }
      }
   };

}
