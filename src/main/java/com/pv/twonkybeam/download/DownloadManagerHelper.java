/*
 * Wraps one download manager, obtained from the download service, for the app's download screens.
 * init binds the service, gets the manager, deletes pending items, starts it and caches its four
 * queues; many other methods check the initialized flag it sets and return null or do nothing
 * until it is true. State changes from the manager reach an inner listener that turns them into
 * Handler messages. The handler then calls the static queue listeners and per-item progress
 * listeners that callers registered. Finished HTTP downloads are also handed to the local media
 * server for sharing.
 */
package com.pv.twonkybeam.download;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.pv.download.AnyDownloadManagerService;
import com.pv.download.DownloadItem;
import com.pv.download.DownloadManager;
import com.pv.download.DownloadNotification;
import com.pv.download.DownloadQueue;
import com.pv.download.NotificationFactory;
import com.pv.download.dtcp3box.Dtcp3BoxDownloadItem;
import com.pv.download.http.HttpDownloadItem;
import com.pv.nmcwrapper.NmcManager;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkyserver.TMSManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

 /**
 * 
 * Cover the download service
 *
 */
public class DownloadManagerHelper {
    /**
     * Log tag, the simple class name.
     */
    private static final String TAG = DownloadManagerHelper.class.getSimpleName();
    
    /**
     * Null until init succeeds; init sets it back to null before asking for a new instance, so
     * after a failed init it stays null.
     */
    private DownloadManager downloadManager = null;
    /**
     * Kept from init for binding, unbinding and resource lookups; getDefaultIcon and getServerName
     * return null while it is unset.
     */
    private Application application;
    
    
    // FOR SINGLETON
    public DownloadManagerHelper() {
        Logger.verbose(TAG, "DownloadManagerHelper constructor");
    }
    /**
     * Holder idiom: the instance is created when this nested class is first initialized, on the
     * first getInstance call, and the JVM's class initialization makes that happen once.
     */
    private static class InstanceHolder
    {
        public static final DownloadManagerHelper instance = new DownloadManagerHelper();
    }
    public static DownloadManagerHelper getInstance() {
        return InstanceHolder.instance;
    }
    // END FOR SINGLETON
    
    
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Logger.debug(TAG, "onServiceConnected() " + className);
        }
        
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Logger.debug(TAG, "onServiceDisconnected() " + className);
        }
    };
    
    
    /**
     * With bForce false, an existing manager that is not closed is reused and nothing else runs;
     * with bForce true, the service is always bound again and a new manager is requested. Must end
     * with initialized true before the create, lookup and stop methods do anything.
     */
    public void init(Application app, boolean bForce)
    {
        Logger.verbose(TAG, "init IN");

        application = app;
        
        // Cleared first so every early return below leaves the helper uninitialized.
        initialized = false;
        
        if (bForce == false)
        {
            if ( downloadManager != null && downloadManager.isClosed() == false)
            {
                Logger.info(TAG, "init, mDownloadManager instance already exists");
                initialized = true;
                return;
            }
        }
        else
        {
            if (downloadManager != null)
            {
                Logger.info(TAG, "init, mDownloadManager instance already exists, reinitialize as forceInitialization=" + bForce);
            }
        }
        
        // Drops any old reference, so a failure below leaves downloadManager null rather than
        // pointing at the previous instance.
        downloadManager = null;
        
        Intent downloadServiceIntent = new Intent(application, DownloadManagerService.class);
        // bindService returns false when the service can't be bound; then an error dialog is shown
        // and init stops before any manager is requested.
        if(!application.bindService(downloadServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE))
        {
        	Logger.warn(TAG, "init, bind service failed");
        	TwonkyBeamApplication.getActivityHelper().showErrorDialog(8);
        	initialized = false;
        	return;
        }

        // Builds a list with one entry pairing the key "DTCP_CATEGORY" with a folder setting for
        // the secured directory plus "/dlna" and the flag true; the list is passed to the manager
        // below.
        String secDownloadDir = NmcManager.getSecuredDir() + "/dlna";
		ArrayList<Map.Entry<String, DownloadManager.FolderSetting>> something = new ArrayList<Map.Entry<String, DownloadManager.FolderSetting>>();

		PortableMapEntry<String, DownloadManager.FolderSetting> title = new PortableMapEntry<String, DownloadManager.FolderSetting>("DTCP_CATEGORY",DownloadManager.newFolderSetting(secDownloadDir, true));	
		something.add(title);
		
        // The factory makes the manager build each notification as
        // com.pv.download.notification.DownloadNotification, passing through the item, intent and
        // Wi-Fi limit flag.
        downloadManager = AnyDownloadManagerService.getInstance(application, new NotificationFactory()
        {
            @Override
            public DownloadNotification createNotification(Context context, NotificationManager notificationManager,
                DownloadItem item, Intent intent, boolean limitByWifi)
            {
                return new com.pv.download.notification.DownloadNotification(context, notificationManager, item,
                    intent, limitByWifi);
            }
        }, something);
        

        // A null manager is handled like a bind failure: error dialog, uninitialized, return.
        if (downloadManager == null)
        {
            Logger.warn(TAG, "init, getDownloadManagerInstance failed");
            TwonkyBeamApplication.getActivityHelper().showErrorDialog(8);
            initialized = false;
            return;
        }

        // cleanup pending items
        DownloadQueue queue = downloadManager.getQueue(1);
        // Always reads index 0, so the loop ends only because delete takes the item out of queue 1
        // and size drops; this runs before start so no pending item is picked up.
        while (queue.size() > 0)
        {
            Logger.verbose(TAG, "init, cleanup pending item: " + queue.getItem(0).getName());
            queue.getItem(0).delete();
        }

        // start download
        downloadManager.start();
        
        // store queues locally: 0 downloading, 1 pending, 2 failed, 3 completed
        downloadManager.addListener(new DownloadListener() );
        // Cached so getItem, getItemStatus, countByStatus and the listener's log can use them
        // without asking the manager again; getItemStatus relies on these being the same objects
        // that items report as their observer.
        downloadingQueue = downloadManager.getQueue(0);
        pendingQueue = downloadManager.getQueue(1);
        failedQueue = downloadManager.getQueue(2);
        completedQueue = downloadManager.getQueue(3);
        
        initialized = true;
        Logger.verbose(TAG, "init OUT");
    }
    
    /**
     * Does nothing unless init succeeded; closes the manager before unbinding the service.
     */
    public void close()
    {
        Logger.verbose(TAG, "close");
        if ( initialized == true)
        {
            downloadManager.close();
            application.unbindService(serviceConnection);
        }
    }
    
    /**
     * Returns null until init has stored the application.
     */
    public Drawable getDefaultIcon()
    {
    	if(application != null)
    	{
    		return application.getResources().getDrawable(R.drawable.icon_list_default_folder);
    	}
    	else
    	{
    		return null;
    	}
    }
    
    public String getServerName()
    {
    	if(application != null)
    	{
    		return application.getResources().getString(R.string.local_content_downloaded_server_name);
    	}
    	else
    	{
    		return null;
    	}
    }

    
    /**
     * True only after a full init or the reuse path; guarded methods return null or skip their
     * work while it is false.
     */
    private boolean initialized = false;
    /**
     * The four queue fields stay null until init reaches its end; getItemCount and getItem need
     * them set, while countByStatus treats a null queue as a count of 0.
     */
    private DownloadQueue downloadingQueue = null;
    private DownloadQueue failedQueue = null;
    private DownloadQueue pendingQueue = null;
    private DownloadQueue completedQueue = null;
    
    /**
     * Handles the manager's callbacks by posting messages to messageHandler, so item and queue
     * listeners run on the handler's looper rather than inside the callback.
     */
    private class DownloadListener implements com.pv.download.DownloadListener
    {
        @Override
        public int onPrepare(DownloadManager instance, DownloadItem item, File file)
        {
            Logger.verbose(TAG + ":DownloadListener", "downloadManagerConfirmOverwrite");
          // Returns 1 for every item and file without inspecting them.
          return 1;
        }
                
        /**
         * Maps manager event types to handler message codes: 5 to 2, 2 to 1, 1 to 3, 8 to 4, 6 to
         * 5 and 3 to 6; any other type is only logged. Progress and running messages carry
         * item.getPercent() in arg1, and each message carries the item as obj so the handler can
         * find its listener.
         */
        @Override
        public void onStateChanged(DownloadManager instance, DownloadItem item, int eventType, Object eventData)
        {
            // A null item can't be matched to a listener, so it is only logged and no message is
            // sent.
            if (item == null)
            {
                Logger.warn(TAG+":DownloadListener", "downloadManagerEvent, event: " + eventType + " item is null");
            }
            else
            {
                Logger.debug(TAG+":DownloadListener", "downloadManagerEvent, event: " + eventType + ", name: " + item.getName() + ", targetName: " + item.getTargetName() + ", contentSize: " + item.getTotalSize() + ", progress: " + item.getPercent());
                
                if ( eventType == 5 )
                {
                    // item ready
                    Message message = messageHandler.obtainMessage(2, (Object) item);
                    messageHandler.sendMessage(message);
                }
                else if ( eventType == 2)
                {
                    // update progress information
                    Message message = messageHandler.obtainMessage(1, item.getPercent(), 0, item);
                    messageHandler.sendMessage(message);
                }
                else if ( eventType == 1)
                {
                    // set item status to running
                    Message message = messageHandler.obtainMessage(3, item.getPercent(), 0, item);
                    messageHandler.sendMessage(message);
                }
                else if ( eventType == 8)
                {
                    // set item status to pending
                    Message message = messageHandler.obtainMessage(4, 0, 0, item);
                    messageHandler.sendMessage(message);
                }
                else if ( eventType == 6 )
                {
                    // set item status to failed
                    Message message = messageHandler.obtainMessage(5, 0, 0, item);
                    messageHandler.sendMessage(message);
                }
                else if ( eventType == 3 )
                {
                    // set item status to paused
                    Message message = messageHandler.obtainMessage(6, 0, 0, item);
                    messageHandler.sendMessage(message);
                }
            }
        }
        
        /**
         * Called when the queues change; the log shows sizes in pending, downloading, completed,
         * failed order, then message 0 makes the handler notify every queue listener.
         */
        @Override
        public void onUpdate(DownloadManager instance)
        {
            Logger.verbose(TAG + ":DownloadListener", "downloadManagerQueuesUpdated, queueInfo: [" + pendingQueue.size() + "," + downloadingQueue.size() + "," + completedQueue.size() + "," + failedQueue.size() + "]");
            
            Message message = messageHandler.obtainMessage(0);
            messageHandler.sendMessage(message);
        }
    }
    
    /**
     * Static and public, read by the static handler; addQueueListener and removeQueueListener
     * guard against null and duplicates.
     */
    public static final List<QueueListener> queueListeners = new ArrayList<QueueListener>();
    /**
     * Keyed by the DownloadItem passed through messages, so a listener is found only for the same
     * item, or an equal one, given to setItemListener. In this class, entries are removed only
     * when an item becomes ready (message 2).
     */
    public static final Map<DownloadItem, ItemProgressListener> itemListeners = new HashMap<DownloadItem, ItemProgressListener>();
    
    public interface QueueListener
    {
        public void onQueueUpdated();
    }
    
    public interface ItemProgressListener
    {
        public void onPending();
        /**
         * progress is a percent when autoPercent is false and a byte count when it is true;
         * countPieces is true for a Dtcp3BoxDownloadItem.
         */
        public void onProgress(long progress, boolean autoPercent, boolean countPieces);
        public void onReady();
        public void onError();
        public void onStart();
        public void onPaused();
        public void setView(View view);
        public View getView();
    }
    
    /**
     * Created with Handler's no-argument constructor when the class is loaded, so it runs on the
     * looper of the thread that loads this class; messages are handled in the order they were
     * sent.
     */
    private static final Handler messageHandler = 
        new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                switch (message.what)
                {
                    // Calls every registered queue listener; with none registered the update is
                    // logged as an error and dropped.
                    case 0: // queues
                        Logger.debug(TAG, "Queues updated");
                        
                        if ( queueListeners != null && queueListeners.isEmpty() == false)
                        {
                            for (QueueListener listener : queueListeners)
                            {
                                listener.onQueueUpdated();
                            }
                        }
                        else
                        {
                            Logger.error(TAG, "No queue listeners and messages will not go through!!!");
                        }
                        break;
                        
                    // arg1 holds item.getPercent(). A negative value switches to bytes downloaded
                    // with autoPercent true; for example, -1 on an item with 2048 bytes fetched
                    // calls onProgress(2048, true, countPieces).
                    case 1: // item progress
                    {
                        long progress = message.arg1;
                        Logger.debug(TAG, "Item progress changed" + progress);
                        
                        // Items without a registered listener are skipped.
                        ItemProgressListener itemListener = itemListeners.get(message.obj);
                        if (itemListener != null)
                        {
                            DownloadItem item = (DownloadItem)message.obj;
                            boolean autoPercent = false;
                            if (progress < 0)
                            {
                                progress = item.getBytesDownloaded();
                                autoPercent = true;
                            }
                                                        
                            boolean countPieces = (item instanceof Dtcp3BoxDownloadItem) ? true : false;                            
                            itemListener.onProgress(progress, autoPercent, countPieces);
                        }
                        break;
                    }
                    // The listener is removed from the map before being called, so later messages
                    // for this item find none; HTTP downloads are shared to the media server
                    // whether or not a listener was found.
                    case 2: // item ready
                        Logger.debug(TAG, "Item ready");
                        ItemProgressListener listener = itemListeners.remove(message.obj);
                        if (listener != null)
                        {
                            listener.onReady();
                        }
                        if (message.obj instanceof HttpDownloadItem)
                        {
                            shareDownloadItem((HttpDownloadItem)message.obj);
                        }
                        break;
                        
                    // Running, pending, error and paused each call the matching listener method if
                    // one is registered, and leave the entry in the map.
                    case 3: // item status running
                        Logger.debug(TAG, "Item progress start");
                        ItemProgressListener listener3 = itemListeners.get(message.obj);
                        if (listener3 != null)
                        {
                            listener3.onStart();
                        }
                        break;
                        
                    case 4: // item status pending
                        Logger.debug(TAG, "Item progress pending");
                        ItemProgressListener listener4 = itemListeners.get(message.obj);
                        if (listener4 != null)
                        {
                            listener4.onPending();
                        }
                        break;
                        
                    case 5: // item error
                        Logger.debug(TAG, "Item progress error");
                        ItemProgressListener listener5 = itemListeners.get(message.obj);
                        if (listener5 != null)
                        {
                            listener5.onError();
                        }
                        break;
                        
                    case 6: // item paused
                        Logger.debug(TAG, "Item progress paused");
                        ItemProgressListener listener6 = itemListeners.get(message.obj);
                        if (listener6 != null)
                        {
                            listener6.onPaused();
                        }
                        break;
                  
                    default:
                        break;
                }
            }
        };
        
    
    /**
     * Returns false for a null listener or one already in the list, otherwise the result of add.
     */
    public boolean addQueueListener(QueueListener listener)
    {
        if ( listener != null && queueListeners.contains(listener) == false )
        {
            return queueListeners.add(listener);
        }
        return false;
    }
    
    /**
     * Returns false for a null listener or one not in the list, otherwise the result of remove.
     */
    public boolean removeQueueListener(QueueListener listener)
    {
        if ( listener != null && queueListeners.contains(listener) == true )
        {
            return queueListeners.remove(listener);
        }
        return false;
    }
    
    /**
     * Queues an HTTP download. Returns null when uninitialized or when the uri causes a
     * URISyntaxException, whose stack trace is printed.
     */
    public DownloadItem createItem(String uri, String downloadName, String savingFolder)
    {
        DownloadItem item = null;
        if ( initialized == true)
        {
            try
            {
                item = downloadManager.addHttpDownload(uri, downloadName, null, savingFolder);
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
        }        
        return item;
    }
    
    /**
     * Returns null when uninitialized, otherwise whatever addTextDownload gives for the uri and
     * name.
     */
    public DownloadItem createItemWithoutTarget(String uri, String name)
    {
        DownloadItem item = null;
        if ( initialized == true)
        {
            item = downloadManager.addTextDownload(uri, name, null);
        }
        return item;
    }
    
    /**
     * Returns only the first match. Returns null when url is null, the helper is uninitialized,
     * url is not a valid URI, or nothing matches.
     */
    public DownloadItem getItemByUrl(String url)
    {
        DownloadItem item = null;
        if ( url != null)
        {
            Logger.verbose(TAG, "getItemByURL, uri=" + url);
            if (initialized == true)
            {
                ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
                try
                {
                    downloadManager.findItemsByUri(new URI(url), list);
                }
                catch (URISyntaxException e)
                {
                    return null;
                }
                if (list.size() > 0)
                {
                    item = list.get(0);
                }
            }
            else
            {
                Logger.warn(TAG, "getItemByURL failed, mIsInitialized=" + initialized);
            }
        }
        return item;
    }
    
    /**
     * Works like getItemByUrl but matches by key through findItemsByKey, passing bookmark on as
     * given.
     */
    public DownloadItem getItemByBookmark(String bookmark)
    {
        DownloadItem item = null;
        Logger.verbose(TAG, "getItemByBookmark, bkm=" + bookmark);
        if (initialized == true)
        {
            ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
            downloadManager.findItemsByKey(bookmark, list);

            if (list.size() > 0)
            {
                item = list.get(0);
            }
        }
        else
        {
            Logger.warn(TAG, "getItemByBookmark failed, mIsInitialized=" + initialized);
        }
        return item;
    }
    
    /**
     * Null for a null file or an uninitialized helper, otherwise the manager's own lookup result.
     */
    public DownloadItem getItemByTargetFile(File file)
    {
        DownloadItem item = null;
        if (file != null)
        {
           Logger.verbose(TAG, "getItemByTargetFile, file=" + file.getAbsolutePath());
           if (initialized == true)
           {
               item = downloadManager.findItemByFile(file);
           }
           else
           {
               Logger.warn(TAG, "getItemByTargetFile failed, mIsInitialized=" + initialized);
           }
        }
        return item;
    }
    
    /**
     * Returns the listener previously registered for this item, or null.
     */
    public ItemProgressListener setItemListener(DownloadItem item, ItemProgressListener listener)
    {
        return itemListeners.put(item, listener);
    }
    
    public ItemProgressListener getItemListener(DownloadItem item)
    {
        return itemListeners.get(item);
    }
    
    /**
     * Sets the view to null on the first listener whose view equals the given one, then returns.
     * The entry stays in the map, so that listener still receives events.
     */
    public void clearItemListener(View view)
    {
        if ( view != null && itemListeners != null)
        {
            Iterator<DownloadItem> keys = itemListeners.keySet().iterator();
            
            while(keys.hasNext() )
            {
                DownloadItem key = keys.next();
                ItemProgressListener value = itemListeners.get(key);
                if (value.getView() != null && value.getView().equals(view) == true)
                {
                    value.setView(null);
                    return;
                }
            }
        }
    }
    
     /**
      * Sum of visible items in all four queues, the range that getItem indexes into.
      */
     public int getItemCount()
    {   
        int count = downloadingQueue.countVisible() + pendingQueue.countVisible() + failedQueue.countVisible() + completedQueue.countVisible();
        Logger.verbose(TAG, "getItemCount, count=" + count);
        
        return count;
    }
    
    /**
     * Treats the four queues as one list in the order downloading, pending, failed, completed, and
     * subtracts each queue's visible count as it passes it. Example: counts 2, 3 and 1 with
     * position 4 give pending index 2; position 6 gives 6-2-3=1, not below 1, so completed index
     * 0.
     */
    public DownloadItem getItem(int position)
    {
        DownloadItem item = null;
        int downloading = downloadingQueue.countVisible();
        if (position < downloading)
        {
            // in downloading
            item = downloadingQueue.getVisibleItem(position);
        }
        else
        {
            position = position - downloading;
            int pending = pendingQueue.countVisible();
            if (position < pending)
            {
                // in pending
                item = pendingQueue.getVisibleItem(position);            
            }
            else
            {
                position = position - pending;
                int failed = failedQueue.countVisible();
                if(position < failed)
                {
                    // in failed
                    item = failedQueue.getVisibleItem(position);
                }
                else
                {
                    // in completed
                    item = completedQueue.getVisibleItem(position - failed);
                }
            }
        }
        return item;
    }
    
    /**
     * The status comes from which cached queue object the item reports as its observer, compared
     * by reference. A paused item in the downloading queue is PAUSED, and any other observer gives
     * UNKNOWN.
     */
    public ItemStatus getItemStatus(DownloadItem downloadItem)
    {
        ItemStatus status = ItemStatus.UNKNOWN;
        DownloadQueue queue = downloadItem.getObserver();
        if(queue == downloadingQueue)
        {
            // downloading or paused
            status = downloadItem.isPaused() ? ItemStatus.PAUSED : ItemStatus.DOWNLOADING;
        }
        else if(queue == pendingQueue)
        {
            status = ItemStatus.PENDING;
        }
        else if(queue == failedQueue)
        {
            status = ItemStatus.FAILED;
        }
        else if(queue == completedQueue)
        {
            status = ItemStatus.COMPLETED;
        }
        return status;
    }
    
    /**
     * Does nothing until init has succeeded.
     */
    public void stopDownloads()
    {
        if (initialized == true)
        {
            downloadManager.syncQueue(3);
        }
    }
    
    public enum ItemStatus
    {
        DOWNLOADING, PENDING, FAILED, COMPLETED, PAUSED, UNKNOWN
    }

    /**
     * Counts with size() rather than countVisible(), so totals can differ from getItemCount; a
     * queue that is still null counts as 0.
     */
    public int countByStatus(ItemStatus status)
    {
        int count = 0;
        switch (status)
        {
            case COMPLETED:
                if (completedQueue != null)
                {
                    count = completedQueue.size();
                }
                break;
            case DOWNLOADING:
                if (downloadingQueue != null)
                {
                    count = downloadingQueue.size();
                }
                break;
            case PENDING:
                if (pendingQueue != null)
                {
                    count = pendingQueue.size();
                }
                break;
            case PAUSED:
                if (downloadingQueue != null)
                {
                    count = downloadingQueue.size();
                }
                break;
            case FAILED:
                if (failedQueue != null)
                {
                    count = failedQueue.size();
                }
                break;
            default:
                break;
        }
        return count;
    }
    
    /**
     * Calls the manager without the initialized check, so it needs the manager from init.
     */
    public DownloadItem getItemByIntent(Intent intent)
    {
        return downloadManager.findItemFromIntent(intent);
    }

    /**
     * Shares a downloaded item to the media server
     *
     * @param item The downloaded item
     */
    private static void shareDownloadItem(DownloadItem item)
    {
    	// A null item, a missing target file or a null path ends the call without sharing.
    	if (item == null)
    	{
    	    return;
    	}
        File targetFile = item.getTargetFile();
        if (targetFile != null)
        {
            String absolutePath = targetFile.getAbsolutePath();
            if (absolutePath != null)
            {
                try
                {
                    // The whole absolute path is URL-encoded as UTF-8, so "/sdcard/a b.mp4"
                    // becomes "%2Fsdcard%2Fa+b.mp4" before TMSManager queues it; an encoding
                    // failure is only logged.
                    String resourceString = URLEncoder.encode(absolutePath, "UTF-8");
                    TMSManager.getInstance().queueShareLocalFile(resourceString);
                }
                catch (UnsupportedEncodingException e)
                {
                    Logger.warn(TAG, "shareDownloadItem failed, URL encoding exception");
                }
            }
        }
    }
    
    /**
     * Adds a copy download with an explicit destination folder and target name; returns null until
     * initialized.
     */
    public DownloadItem createItemWithTarget(String url, String name,
    	    								 String destPath, String targetName)
    {
        DownloadItem item = null;
        if ( initialized == true)
        {
            item = downloadManager.addCopyDownload(url, name, destPath, targetName);
        }        
        return item;
    }
}
