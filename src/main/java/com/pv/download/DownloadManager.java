/*
 * Keeps download items in four queues (downloading, pending, failed and completed), saves them to
 * private SharedPreferences and starts pending items as the concurrency limit and network type
 * allow. The add methods put an item at the tail of pending through addItem, and
 * startPendingDownloads then moves it through requeueItem into the downloading queue and starts
 * its thread. Items report back through notifyStatus, which files them into the pending, completed
 * or failed queue, saves, starts more work and tells listeners. Nothing starts until start() is
 * called. The constructor restores the queues, or scans the folders when nothing is saved, and
 * close() stops, saves and makes later notifications do nothing.
 */
package com.pv.download;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.pv.download.dlna.DlnaMoveDownload;
import com.pv.download.dlna.DtcpMoveDownloadItem;
import com.pv.download.dtcp3box.Dtcp3BoxDownloadItem;
import com.pv.download.http.HttpDownloadItem;
import com.pv.utils.Logger;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DownloadManager {

	private static final String MODULE_NAME = "DownloadManager";

	/**
	 * Intent extra keys read by findItemFromIntent: the file path is tried first and the key is
	 * the fallback.
	 */
	public static final String EXTRA_FILE = "file"; //item file
	public static final String EXTRA_KEY = "key";

	private static final String SETTINGS_NAME = "PVDownloadManager";
	/**
	 * A stored version must equal this string exactly; on any mismatch loadSettings restores
	 * nothing and the queues stay empty.
	 */
	private static final String SETTINGS_VERSION = "1.00.0";
	private static final String SETTINGS_VERSION_KEY = "version";
	/**
	 * One MiB that hasSpaceFor keeps free on the target volume beyond the bytes still needed.
	 */
	protected static final long DEFAULT_FREE_SPACE_RESERVE = 1024 * 1024;

	private NotificationManager notificationManager;
	private boolean closed;

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Uses the folder registered for the item's category, and the public Downloads directory when
	 * the category has none.
	 */
	public File getFileForItem(DownloadItem item, String fileName) {
		String folder = null;
		FolderSetting f = folders.get(item.getTargetKey());
		if (f != null)
			folder = f.path;
		if (folder != null)
			return new File(folder, fileName);
		else
			return new File(defaultDir, fileName);
	}

	/**
	 * Uses contains, so a listener already registered (by equals) is not added a second time.
	 */
	public synchronized void addListener(DownloadListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Immutable pair of a folder path and whether the file-system scan also walks its
	 * subdirectories.
	 */
	public static class FolderSetting {
		public FolderSetting(String path, boolean includeSubdirs) {
			this.path = path;
			this.includeSubdirs = includeSubdirs;
		}

		public final String path;
		public final boolean includeSubdirs;
	}

	// Category targetKey -> Path mapping.
	private Map<String, FolderSetting> folders = new HashMap<String, FolderSetting>();

	/**
	 * The second constructor argument matches the type numbers getQueue accepts: 0 downloading, 1
	 * pending, 2 failed, 3 completed.
	 */
	private DownloadQueue pendingQueue = new DownloadQueue(this, 1);
	private DownloadQueue downloadQueue = new DownloadQueue(this, 0);
	private DownloadQueue failedQueue = new DownloadQueue(this, 2);
	private DownloadQueue completedQueue = new DownloadQueue(this, 3);
	/**
	 * While above zero, notifyQueueChanged sends no updates, so a batch of stops produces a single
	 * onUpdate at the end.
	 */
	private int suspendDepth;
	private List<DownloadListener> listeners = new ArrayList<DownloadListener>();
	private boolean started;
	private Application app;
	private Intent notificationIntent;
	private boolean notificationsEnabled = true;
	private NotificationFactory notificationFactory;
	private List<DownloadNotification> notifications = new ArrayList<DownloadNotification>();
	private boolean allowMobileData;
	private int maxConcurrent;
	private File defaultDir;
	/**
	 * Values of zero or less turn the limit off, because hasSpaceFor only applies it when it is
	 * positive; -1 is the default.
	 */
	private long maxFileSize;
	private long maxMobileFileSize;

	/**
	 * Category folders are registered before loadSettings so that a file-system scan during
	 * restore also covers them.
	 */
	public DownloadManager(Application app, NotificationFactory notificationFactory,
	        ArrayList<Entry<String, FolderSetting>> folders) {
		this.app = app;
		this.notificationFactory = notificationFactory;
		this.allowMobileData = true;
		this.maxConcurrent = 2;
		this.defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		this.maxFileSize = -1;
		this.maxMobileFileSize = -1;

		if (folders != null) {
			for (Entry<String, FolderSetting> f : folders) {
				setCategoryFolder(f.getKey(), f.getValue().path, f.getValue().includeSubdirs);
			}
		}
		loadSettings();
	}

	/**
	 * No stored version means a first run, so completed files are rebuilt by scanning the folders.
	 * If queues restore from a matching version but all come back empty, the folders are scanned
	 * and the settings are read again.
	 */
	private void loadSettings() {
		Logger.verbose(MODULE_NAME, "Loading settings");
		SharedPreferences settings = app.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		String version = settings.getString(SETTINGS_VERSION_KEY, null);
		if (version == null) {
			Logger.verbose(MODULE_NAME, "no settings to restore -  try to build queues from file system");
			buildQueuesFromFileSystem();
		} else if (!version.equals(SETTINGS_VERSION)) {
			Logger.verbose(MODULE_NAME, "no settings to restore -  version mismatch");
		} else {
			loadQueuesFromSettings(settings);
			if (allQueuesEmpty()) {
				Logger.verbose(MODULE_NAME, "All queues are empty - Try to sync from file system in case of error");
				buildQueuesFromFileSystem();
				loadQueuesFromSettings(settings);
				Logger.verbose(MODULE_NAME, "Queues synced from file system, current stats: [download, pending,failed,completed]=["
								+ downloadQueue.size() + "," + pendingQueue.size() + "," + failedQueue.size() + ","
								+ completedQueue.size() + "]");
			}
		}
	}

	private void loadQueuesFromSettings(SharedPreferences settings) {
		Logger.verbose(MODULE_NAME, "doLoadQueuesFromSettings");
		if (settings != null) {
			try {
				// load download,pending,failed,completed queue
				downloadQueue.restore(settings, "download");
				pendingQueue.restore(settings, "pending");
				failedQueue.restore(settings, "failed");
				completedQueue.restore(settings, "completed");

				// move stuff in downloading to top of pending queue
				for (int i = downloadQueue.size() - 1; i >= 0; i--) {
					DownloadItem item = downloadQueue.dequeue();
					pendingQueue.addFirst(item);
				}
			} catch (Exception ex) {
				Logger.error(MODULE_NAME, "invalid settings data", ex);
			}
			Logger.verbose(MODULE_NAME, "Queues synced from settings, current stats: [download, pending,failed,completed]=["
							+ downloadQueue.size() + "," + pendingQueue.size() + "," + failedQueue.size() + ","
							+ completedQueue.size() + "]");
		}
	}

	private boolean allQueuesEmpty() {
		return (downloadQueue != null && downloadQueue.size() == 0) && (pendingQueue != null && pendingQueue.size() == 0)
		        && (failedQueue != null && failedQueue.size() == 0) && (completedQueue != null && completedQueue.size() == 0);
	}

	private void saveSettings() {
		Logger.verbose(MODULE_NAME, "saving settings");
		SharedPreferences settings = app.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Clearing first removes every key from the previous save, so items that have left a queue
		// do not linger in the stored data.
		editor.clear();
		editor.putString(SETTINGS_VERSION_KEY, SETTINGS_VERSION);

		// save queues
		downloadQueue.save(editor, "download");
		pendingQueue.save(editor, "pending");
		failedQueue.save(editor, "failed");
		completedQueue.save(editor, "completed");
		
		// commit writes synchronously and returns whether the write succeeded; the result is only
		// logged.
		boolean resultDownload = editor.commit();
		Logger.verbose(MODULE_NAME, "saveSettings, commit returned: " + resultDownload);
	}

	public HttpDownloadItem addHttpDownload(String address, String targetKey, String name, String uniqueTag) throws URISyntaxException {
		return addHttpDownload(new URI(address), targetKey, name, uniqueTag);
	}

	public HttpDownloadItem addHttpDownload(URI uri, String targetKey, String name, String uniqueTag) {
		// addItem returns null when the item is rejected, and the cast passes that null through to
		// the caller.
		return (HttpDownloadItem) addItem(new HttpDownloadItem(this, uri, targetKey, name, uniqueTag));
	}

	public DtcpMoveDownloadItem addTextDownload(String itemUrl, String fileName, String uniqueTag) {
		DlnaMoveDownload dlnaFileMove = new DlnaMoveDownload(itemUrl);
		return (DtcpMoveDownloadItem) addItem(new DtcpMoveDownloadItem(this, fileName, dlnaFileMove, uniqueTag, itemUrl));
	}

	/**
	 * Returns null without adding anything when either address is not a valid URI.
	 */
	public Dtcp3BoxDownloadItem addCopyDownload(String itemUrl, String itemDetail, String fileName, String uniqueTag) {
		Dtcp3BoxDownloadItem downloadItem = null;
		try {
			downloadItem = new Dtcp3BoxDownloadItem(this, new URI(itemUrl), new URI(itemDetail), fileName, uniqueTag);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		return (Dtcp3BoxDownloadItem) addItem(downloadItem);
	}

	/**
	 * Rejects the item when the manager is closed or the item's state is 6. An item already
	 * downloading or pending is not added twice: listeners get status -1 or -2 and the caller gets
	 * null. A failed copy of the item is cancelled and the new item is queued. A completed copy is
	 * only logged, so the item is downloaded again.
	 */
	private synchronized DownloadItem addItem(DownloadItem item) {
		Logger.verbose(MODULE_NAME, "Adding download item: " + item.getUri() + " name=" + item.getName() + " category="
		        + item.getTargetKey());
		if (closed || (item.getState() == 6)) {
			Logger.verbose(MODULE_NAME, closed ? "Cannot add item to closed download manager!"
			        : "Removed item was added to the download manager!");
			return null;
		}

		if (downloadQueue.contains(item)) {
			Logger.verbose(MODULE_NAME, "-> already downloading this item");
			notifyStatus(item, -1, null);
			return null;
		}
		if (pendingQueue.contains(item)) {
			Logger.verbose(MODULE_NAME, "-> already in pending queue");
			notifyStatus(item, -2, null);
			return null;
		}
		// If was previously failed, move to pending queue
		if (failedQueue.contains(item)) {
			Logger.verbose(MODULE_NAME, "-> was in failed queue, adding to pending again");
			DownloadItem failed = failedQueue.findSameItem(item);
			failed.cancel();
		}
		// If was downloaded, just warn user!
		if (completedQueue.contains(item)) {
			Logger.verbose(MODULE_NAME, "info: item was downloaded before");
		}

		// Metadata is loaded before queuing so that the save below stores it with the item.
		item.loadMetadata();
		pendingQueue.addLast(item);
		saveSettings();
		notifyQueueChanged();
		startPendingDownloads(true);
		return item;
	}

	public synchronized void start() {
		Logger.verbose(MODULE_NAME, "DownloadManager started");
		started = true;
		startPendingDownloads(true);
	}

	/**
	 * Captures the count first because each dequeue shrinks the downloading queue. suspendDepth
	 * holds back the queue updates raised during the stops, and one update is sent after the loop.
	 */
	public synchronized void stop() {
		if (started) {
			started = false;
			Logger.verbose(MODULE_NAME, "DownloadManager stopped");
			// Stop all downloads which are active
			int count = downloadQueue.size();
			if (count > 0) {
				suspendDepth++;
				for (int i = 0; i < count; i++) {
					DownloadItem item = downloadQueue.dequeue();
					Logger.verbose(MODULE_NAME, "Stopping download: " + item.getUri());
					item.stopDownload(false, true);
				}
				suspendDepth--;
				notifyQueueChanged();
			}
		}
	}

	public synchronized void close() {
		if (closed)
			return;
		Logger.verbose(MODULE_NAME, "DownloadManager closed");
		// Stopped before closing, so the active downloads go back to the head of the pending
		// queue and the save below keeps them.
		stop();
		// Set before saving, so any status the save or later calls raise is ignored by
		// notifyStatus and notifyQueueChanged.
		closed = true;
		saveSettings();
		started = false;
		listeners.clear();
		folders.clear();
	}

	/**
	 * Set by requeueItem while it changes the queues; startPendingDownloads does nothing while it
	 * is true, so it cannot run again during that update.
	 */
	private boolean processing;

	/**
	 * Starts at most maxConcurrent minus the number downloading, and returns how many were
	 * started. Example: maxConcurrent 2, one download running, and pending [Dtcp B, Dtcp D, Http
	 * A] gives one slot, so only B is started; D is set aside and put back at the tail of pending.
	 * With nothing running there are two slots: B starts, D is set aside and A takes the second
	 * slot. Nothing starts when the network check fails.
	 */
	protected synchronized int startPendingDownloads(boolean notify) {
		int result = 0;
		if (started && !processing) {
			int maxItems = maxConcurrent - downloadQueue.size();
			int count = pendingQueue.size();
			if (maxItems > 0 && count > 0) {
				// If on mobile connection and limited, don't download
				if (!checkNetworkAllowed())
					return result;
				boolean dlnaStarting = false;
				boolean dlnaExists = false;
				ArrayList<DownloadItem> moveItems = null;

				// Start up to max downloads concurrently
				while (maxItems > 0 && count > 0) {
					DownloadItem next = pendingQueue.dequeue();
					count--;

					// Only one move job at a time, others are put back into the pending queue
					if (next instanceof DtcpMoveDownloadItem || next instanceof Dtcp3BoxDownloadItem) {
						if (!dlnaStarting) {
							dlnaStarting = true;
							// The downloading queue is scanned only once per call; after that,
							// dlnaExists tracks whether a move job is running or has just been
							// started.
							for (DownloadItem di : downloadQueue) {
								if ((di instanceof DtcpMoveDownloadItem || di instanceof Dtcp3BoxDownloadItem)) {
									dlnaExists = true;
									break;
								}
							}
						}
						if (dlnaExists) {
							if (moveItems == null)
								moveItems = new ArrayList<DownloadItem>();
							moveItems.add(next);
							continue;
						} else {
							dlnaExists = true;
						}
					}

					maxItems--;
					Logger.verbose(MODULE_NAME, "Starting download: " + next.getUri());
					requeueItem(next, false);
					result++;
				}
				// Replace non-starting items in pending queue
				if (moveItems != null)
					for (DownloadItem di : moveItems)
						pendingQueue.addLast(di);
			}
			if (notify && result > 0)
				notifyQueueChanged();
		}
		return result;
	}

	/**
	 * Returns 2 when there is no connected network. That value matches neither case in
	 * checkNetworkAllowed, so it falls to the default branch there and is reported as status -10.
	 */
	private int getNetworkType() {
		ConnectivityManager connMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

		// No connection or lost connection
		if ((activeInfo == null) || !activeInfo.isConnected())
			return 2;

		// Check if on WiFi or internet connection
		return activeInfo.getTypeName().equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Mobile data is refused only when allowMobileData is false, and that is reported to listeners
	 * as status -9; WiFi is always allowed.
	 */
	private boolean checkNetworkAllowed() {
		int netType = getNetworkType();
		boolean allowed = true;

		// Check if on WiFi or internet connection
		switch (netType) {
		case ConnectivityManager.TYPE_MOBILE:
			// If not allowed, fail and notify the listeners
			if (!allowMobileData) {
				notifyStatus(null, -9, null);
				allowed = false;
			}
			break;
		case ConnectivityManager.TYPE_WIFI:
			break;
		default:
			notifyStatus(null, -10, null);
			allowed = false;
		}

		return allowed;
	}

	/**
	 * Does nothing before start() or when the item's state is 1. An item already in the
	 * downloading queue is not added again, but its thread is still started.
	 */
	protected void requeueItem(DownloadItem item, boolean notifyQueueChange) {
		if (!started) {
			Logger.verbose(MODULE_NAME, "download manager not started, ignoring event");
			return;
		}
		if (item.getState() == 1) {
			return;
		}
		DownloadQueue prevQueue = item.getObserver();
		boolean alreadyQueued = false;
		boolean movedFromQueue = false;
		if (prevQueue != null) {
			if (prevQueue == downloadQueue) {
				alreadyQueued = true;
			} else {
				prevQueue.remove(item);
				movedFromQueue = true;
			}
		}

		processing = true;
		// Pause last downloading item when the download queue is full
		if ((downloadQueue.size() == 2) && !alreadyQueued) {
			downloadQueue.peekLast().pause();
		}
		if (!alreadyQueued)
			downloadQueue.addLast(item);

		// Notify queue change
		if (notifyQueueChange && movedFromQueue)
			notifyQueueChanged();
		processing = false;

		item.startThread();
	}

	/**
	 * Only acts on an item that is currently in the downloading queue. suspendDepth holds back the
	 * updates raised during the stop until the single update that follows.
	 */
	protected void stopDownload(DownloadItem item) {
		if (downloadQueue == item.getObserver()) {
			// Stop this item (which will not be requeued)
			// The next queued item will be started
			suspendDepth++;
			item.stopDownload(false, true);
			suspendDepth--;
			notifyQueueChanged();
		}
	}
	
	/**
	 * Returns false when the item is in no queue. Status 7 makes notifyStatus save, start pending
	 * work and send a queue update, on top of the save and update done here.
	 */
	protected boolean removeItem(DownloadItem item) {
		boolean ok = false;
		DownloadQueue queue = item.getObserver();
		if (queue != null) {
			queue.remove(item);
			saveSettings();
			notifyStatus(item, 7, null);
			notifyQueueChanged();
			ok = true;
		}
		return ok;
	}

	public void setCategoryFolder(String category, String path, boolean includeSubdirs) {
		folders.put(category, new FolderSetting(path, includeSubdirs));
	}

	public static FolderSetting newFolderSetting(String path, boolean includeSubdirs) {
		return new FolderSetting(path, includeSubdirs);
	}

	/**
	 * bytes is what is already on disk, so only the rest has to fit. Example: 10 MB total, 4 MB
	 * already on disk, 6.5 MB free: 6 MB is needed but only 5.5 MB remains after the 1 MiB
	 * reserve, so the method returns false. The mobile size limit counts only on a mobile network.
	 */
	public boolean hasSpaceFor(DownloadItem item, long bytes) {

		String destinationFolder = null;
		FolderSetting f = folders.get(item.getTargetKey());
		if (f != null)
			destinationFolder = f.path;

		File folder = (destinationFolder == null) ? defaultDir : new File(destinationFolder);
		if (!folder.exists()) {
			// mkdir creates only the last path level, so a missing parent directory makes this
			// check fail.
			if (!folder.mkdir()) {
				Logger.verbose(MODULE_NAME, "download directory does not exist: " + folder);
				return false;
			}
		}

		long free = folder.getFreeSpace();
		long required = item.getTotalSize() - bytes;
		if (required > (free - DEFAULT_FREE_SPACE_RESERVE) || (maxFileSize > 0 && required > maxFileSize)) {
			Logger.verbose(MODULE_NAME, "not enough free space: " + "free=" + free + " size=" + required);
			return false;
		} else if (maxMobileFileSize <= 0 || (required <= maxMobileFileSize) || getNetworkType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the completed queue is searched; a file that belongs to another queue is left alone.
	 */
	public void removeCompletedFile(File failFile) {
		DownloadItem fileItem = completedQueue.findByFile(failFile);
		if (fileItem != null)
			removeItem(fileItem);
	}

	/**
	 * Does nothing once the manager is closed. Status 4 puts the item at the head of pending, 5
	 * appends it to completed and 6 appends it to failed; these and 7 save the queues, try to
	 * start pending items and send one queue update. Other statuses only reach the listeners.
	 */
	public synchronized void notifyStatus(DownloadItem item, int status, Object arg) {
		if (closed)
			return;
		boolean notifyQueue = false;
		// Only these statuses change the queues
		switch (status) {
		case 4:
			pendingQueue.addFirst(item);
			notifyQueue = true;
			break;
		case 5:
			completedQueue.addLast(item);
			notifyQueue = true;
			break;
		case 6:
			failedQueue.addLast(item);
			notifyQueue = true;
			break;
		case 7:
			notifyQueue = true;
			break;
		default:
			break;
		}

		for (DownloadListener l : listeners)
			l.onStateChanged(this, item, status, arg);

		if (notifyQueue) {
			saveSettings();
			// Passes false so that the single notifyQueueChanged below covers both the status
			// change and any new starts.
			startPendingDownloads(false);
			notifyQueueChanged();
		}
	}
	
	/**
	 * The first listener that returns non-zero decides the result, and later listeners are not
	 * asked; 0 means no listener objected or the manager is closed.
	 */
	public synchronized int dispatchFileCheck(DownloadItem item, File file) {
		if (closed)
			return 0;
		for (DownloadListener l : listeners) {
			int status = l.onPrepare(this, item, file);
			if (status != 0)
				return status;
		}
		return 0;
	}

	protected synchronized void notifyQueueChanged() {
		if (closed)
			return;
		if (suspendDepth == 0)
			for (DownloadListener l : listeners)
				l.onUpdate(this);
	}

	/**
	 * The system NotificationManager is fetched on first use and then reused.
	 */
	public DownloadNotification startNotification(DownloadItem item, boolean failed) {
		if (!notificationsEnabled)
			return null;

		if (notificationManager == null)
			notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		if (failed) {
			Logger.verbose(MODULE_NAME, "startNotification, failed=" + failed);
		}

		DownloadNotification dn = notificationFactory.createNotification(app, notificationManager, item, notificationIntent,
		        failed);

		// Guarded by its own lock because these notification methods are not synchronized on the
		// manager.
		synchronized (notifications) {
			notifications.add(dn);
		}

		return dn;
	}

	public void stopNotification(DownloadNotification dn, boolean failed) {
		dn.setFailed(failed);
		synchronized (notifications) {
			notifications.remove(dn);
		}
	}

	/**
	 * When the file extra is missing or matches no item, the key extra is searched; a missing key
	 * is passed on as null.
	 */
	public DownloadItem findItemFromIntent(Intent intent) {
		// Find item by file path or key in notification intent
		String file = intent.getStringExtra(EXTRA_FILE);
		if (file != null) {
			DownloadItem item = findItemByFile(new File(file));
			if (item != null)
				return item;
		}
		return findItemByKey(intent.getStringExtra(EXTRA_KEY));
	}

	/**
	 * Searches downloading, pending, failed and completed in that order, and the first match wins.
	 */
	public synchronized DownloadItem findItemByFile(File file) {
		DownloadItem item = downloadQueue.findByFile(file);
		if (item == null) {
			item = pendingQueue.findByFile(file);
			if (item == null) {
				item = failedQueue.findByFile(file);
				if (item == null) {
					item = completedQueue.findByFile(file);
				}
			}
		}
		return item;
	}

	private synchronized DownloadItem findItemByKey(String key) {
		DownloadItem item = downloadQueue.findByKey(key);
		if (item == null) {
			item = pendingQueue.findByKey(key);
			if (item == null) {
				item = failedQueue.findByKey(key);
				if(item == null){
					item = completedQueue.findByKey(key);
				}
			}
		}
		return item;
	}

	/**
	 * Threads one list through all four queues, so matches are appended in the order downloading,
	 * pending, failed, completed, after anything already in items.
	 */
	public ArrayList<DownloadItem> findItemsByUri(URI uri, ArrayList<DownloadItem> items) {
		ArrayList<DownloadItem> list = downloadQueue.collectByUri(uri, items);
		list = pendingQueue.collectByUri(uri, list);
		list = failedQueue.collectByUri(uri, list);
		list = completedQueue.collectByUri(uri, list);
		return list;
	}
	
	public ArrayList<DownloadItem> findItemsByKey(String videoId, ArrayList<DownloadItem> items) {
		ArrayList<DownloadItem> list = downloadQueue.collectByKey(videoId, items);
		list = pendingQueue.collectByKey(videoId, list);
		list = failedQueue.collectByKey(videoId, list);
		list = completedQueue.collectByKey(videoId, list);
		return list;
	}

	/**
	 * An unknown type does nothing. For any valid type, stale items are dropped from that queue
	 * and then the completed queue is rebuilt from the folders.
	 */
	public void syncQueue(int queueType) {
		Logger.verbose(MODULE_NAME, "syncItemsForQueue, queueType=" + queueType);
		final DownloadQueue q = getQueue(queueType);
		if (q != null) {
			q.removeStaleItems();
			buildQueuesFromFileSystem();
		}
	}

	/**
	 * The local variable hides the field, but getQueue(3) returns that same completed queue. The
	 * default directory is scanned without subdirectories, and each category folder is scanned
	 * according to its own includeSubdirs flag.
	 */
	private void buildQueuesFromFileSystem() {
		Logger.verbose(MODULE_NAME, "buildQueuesFromFileSystem");
		DownloadQueue completedQueue = getQueue(3);
		if (completedQueue != null) {
			Logger.verbose(MODULE_NAME, "buildQueuesFromFileSystem, sync defaultDir=" + this.defaultDir.getAbsolutePath());
			completedQueue.scanCompletedFolder(this.defaultDir, false);

			// sync downloaded items
			Set<Entry<String, FolderSetting>> entry = folders.entrySet();
			Iterator<Entry<String, FolderSetting>> iterator = (entry != null) ? entry.iterator() : null;
			if (iterator != null) {
				while (iterator.hasNext()) {
					Entry<String, FolderSetting> e = iterator.next();
					String path = e.getValue().path;
					Logger.verbose(MODULE_NAME, "buildQueuesFromFileSystem, sync folder=" + path);
					completedQueue.scanCompletedFolder(new File(path), e.getValue().includeSubdirs);
				}
			}
		}
	}

	/**
	 * Get queue of given type
	 * 
	 * @param queueType
	 *            0 downloading, 1 pending, 2 failed, 3 completed
	 * @return queue of the given type or null
	 */
	public DownloadQueue getQueue(int queueType) {
		DownloadQueue queue = null;
		switch (queueType) {
		case 3:
			queue = this.completedQueue;
			break;
		case 0:
			queue = this.downloadQueue;
			break;
		case 2:
			queue = this.failedQueue;
			break;
		case 1:
			queue = this.pendingQueue;
			break;
		}
		return queue;
	}
}
