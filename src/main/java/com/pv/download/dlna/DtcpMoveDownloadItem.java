/*
 * Moves one item through a `DlnaMoveDownload` session into a local file, reports its progress, and
 * stores its fields in `SharedPreferences`. An item comes from one of three constructors: a live
 * session, an existing file with no session, or the keys that `saveState` wrote. `performDownload`
 * prepares the session while holding the `manager` lock, then starts a `StatusPoller` that copies
 * the session's byte counts into the item once a second. It then calls `session.start()` outside
 * the lock. The transfer counts as finished only if the resulting file has more than 90% of the
 * expected size. The `manager` object is the lock for `state`, the byte counts and the thread
 * fields, which the download thread and the poller both use.
 */
package com.pv.download.dlna;

import android.content.SharedPreferences;

import com.pv.download.DownloadItem;
import com.pv.download.DownloadManager;
import com.pv.download.DownloadNotification;
import com.pv.download.DownloadQueue;
import com.pv.utils.Logger;

import java.io.File;
import java.net.URI;

public class DtcpMoveDownloadItem extends DownloadItem
{
	private String category;
	private String targetName;
	private File destFile;
	private DlnaMoveDownload session;
	/**
	 * Filled on demand by `resolveBookmark`; a null or empty value means it has not been found
	 * yet.
	 */
	private String cachedBookmark;
	/**
	 * The poller keeps looping only while this field refers to it, so setting it to null ends the
	 * poller after its current sleep.
	 */
	private Thread moveThread;
	
	/**
	 * `dtcpSession` may be null. In that case `filePath` stays null, no status 8 is sent, and
	 * `performDownload` later fails with an error message.
	 */
	public DtcpMoveDownloadItem(DownloadManager manager, String name, DlnaMoveDownload dtcpSession, String dlnaUri, String key)
	{
		super(manager, name, key);

		if (dtcpSession != null)
		{
			Logger.verbose("DtcpMoveDownloadItem", "DtcpMoveDownloadItem: name=" + name + " dtcpSession=" + dtcpSession.toString());
		}
		else
		{
			Logger.error("DtcpMoveDownloadItem", "DtcpMoveDownloadItem: name=" + name + " dtcpSession=NULL");
		}

		session = dtcpSession;
		category = dlnaUri;
		filePath = dtcpSession != null ? dtcpSession.getSourceUrl() : null;

		if (dtcpSession != null)
		{
			this.manager.notifyStatus(this, 8, null);
		}
	}

	/**
	 * If `destFile` is null, the item's own fields keep their defaults. Otherwise the item has no
	 * session and takes its name from the file.
	 */
	public DtcpMoveDownloadItem(DownloadManager manager, DownloadQueue channel, File destFile)
	{
		super(manager, channel, destFile);
		if (destFile != null)
		{
			session = null;
			targetName = destFile.getName();
			category = null;
			cachedBookmark = null;
			this.destFile = destFile;
		}
	}

	/**
	 * Reads back, under the same prefix, the keys that `saveState` writes. `state` defaults to 6
	 * when its key is absent.
	 */
	public DtcpMoveDownloadItem(DownloadManager manager, DownloadQueue channel, SharedPreferences prefs, String prefix)
	{
		super(manager, channel, prefs, prefix);
		name = prefs.getString(prefix + "name", null);
		category = prefs.getString(prefix + "category", null);
		channelName = prefs.getString(prefix + "channel", null);
		filePath = prefs.getString(prefix + "key", null);
		state = prefs.getInt(prefix + "downloadState", 6);
		targetName = prefs.getString(prefix + "targetName", null);
		totalSize = prefs.getLong(prefix + "contentSize", -1);
		contentType = prefs.getString(prefix + "contentType", null);
		destFile = readFile(prefs, prefix + "fileNameDest");
		bytesDownloaded = prefs.getLong(prefix + "bytesRead", 0);
		errorCode = prefs.getInt(prefix + "errorCode", 0);
		errorMessage = prefs.getString(prefix + "errorMsg", null);
		duration = prefs.getString(prefix + "duration", null);
		title = prefs.getString(prefix + "title", null);
		date = prefs.getString(prefix + "date", null);
		description = prefs.getString(prefix + "description", null);
		artist = prefs.getString(prefix + "artist", null);
		objectClass = prefs.getString(prefix + "objectClass", null);
		status = prefs.getInt(prefix + "playbackState", 0);
		progress = prefs.getLong(prefix + "playbackPosition", 0);
		// `performDownload` returns at once if `state` is already 1, so a saved 1 or 2 is reset to
		// 0 to let a restored item start again.
		if (state == 1 || state == 2)
		{
			state = 0;
		}
	}

	private File readFile(SharedPreferences prefs, String key)
	{
		String fileNameStr = prefs.getString(key, null);
		return fileNameStr != null ? new File(fileNameStr) : null;
	}
	
	/**
	 * Mirrors the restoring constructor's keys. `getTargetName()` may fetch the title from the
	 * session, so a name can be saved even when `targetName` was never set. Always returns true.
	 */
	@Override
	protected boolean saveState(SharedPreferences.Editor editor, String prefix)
	{
		editor.putString(prefix + "name", name);
		editor.putString(prefix + "category", category);
		editor.putString(prefix + "channel", channelName);
		editor.putString(prefix + "key", filePath);
		editor.putInt(prefix + "downloadState", state);
		editor.putString(prefix + "targetName", getTargetName());
		editor.putLong(prefix + "contentSize", totalSize);
		editor.putString(prefix + "contentType", contentType);
		putFile(editor, prefix + "fileNameDest", getTargetFile());
		editor.putLong(prefix + "bytesRead", bytesDownloaded);
		editor.putInt(prefix + "errorCode", errorCode);
		editor.putString(prefix + "errorMsg", errorMessage);
		editor.putString(prefix + "duration", duration);
		editor.putString(prefix + "title", title);
		editor.putString(prefix + "date", date);
		editor.putString(prefix + "description", description);
		editor.putString(prefix + "artist", artist);
		editor.putString(prefix + "objectClass", objectClass);
		editor.putInt(prefix + "playbackState", status);
		editor.putLong(prefix + "playbackPosition", progress);

		return true;
	}

	/**
	 * A null file writes nothing, so any value already stored under that key is left as it was.
	 */
	private void putFile(SharedPreferences.Editor editor, String key, File file)
	{
		if (file != null)
		{
			editor.putString(key, file.toString());
		}
	}

	@Override
	public URI getUri()
	{
		return session != null ? session.getDestinationUri() : null;
	}

	/**
	 * Taken from the live session, so items built from a file or from preferences return null
	 * here. `resolveBookmark` finds a bookmark from the target name instead.
	 */
	@Override
	public final String getBookmark()
	{
		return session != null ? session.getObjectId() : null;
	}
	
	/**
	 * Only logs; no pause takes place, and the transfer can only be ended through `stopDownload`.
	 */
	@Override
	public void pause() 
	{
		Logger.verbose("DtcpMoveDownloadItem", "pause: Not Supported");
	}
	
	public void remove()
	{
		Logger.verbose("DtcpMoveDownloadItem", "remove");
		cancel();
	}

	@Override
	protected void performDownload()
	{
		Logger.verbose("DtcpMoveDownloadItem", "performSyncDownload");
        synchronized (manager)
        {
            if (state == 1)
            {
                return;
            }
			// When `state` is 4, `completeCleanup` first removes what an earlier run left behind.
			if (state == 4)
			{
				completeCleanup();
			}			
			Logger.verbose("DtcpMoveDownloadItem", "performSyncDownload, start DTCP MOVE download: " + filePath);
            state = 1;
			// Each early exit clears `thread`. Later code compares `thread` with the current
			// thread to decide whether this run still owns the item.
			if (session == null)
			{
				Logger.error("DtcpMoveDownloadItem", "performSyncDownload: dtcpSession=NULL");
				handleErrorMessage("DTCP Move session is null");
				thread = null;
				return;
			}
			if (!session.init())
			{
				Logger.error("DtcpMoveDownloadItem", "performSyncDownload, could not init DTCP Move session, name=" + name);
				handleErrorMessage("could not init DTCP Move session");
				thread = null;
				return;
			}

            startBytes = unusedLong = System.currentTimeMillis();
            resumeOffset = 0;
			bytesDownloaded = 0;
			session.isWorking();
			totalSize = session.getTotalSize();
			contentType = session.getMimeType();
			// The destination path comes from the session's download URL; `checkDownloadSize`
			// reads the same URL.
			destFile = new File(session.getDownloadUrl());
			// The disk-space check runs only when the size is known. A total of 0 or -1 skips it.
			if (totalSize > 0L && !manager.hasSpaceFor(this, 0))
			{
				Logger.error("DtcpMoveDownloadItem", "performSyncDownload, not enough disk space for download");
				if (setFailed(-11, null))
				{
					finalizeFailure();
				}
				thread = null;
				return;
			}
            
			manager.notifyStatus(this, 1, null);

			// `moveThread` must be set before `start()`, because the poller's loop condition
			// checks it against itself.
			moveThread = new StatusPoller();
			moveThread.start();
        }
		// Called outside the lock so that the poller and `stopDownload`, which both take
		// `manager`, can run while it is in progress. Its result is followed directly by the size
		// check.
		boolean success = session.start();
		moveThread = null;
        synchronized (manager)
        {
			if (!success)
			{
				// An error is reported only if this run still owns the item, but the notification
				// is stopped in either case.
				if (thread == Thread.currentThread())
				{
					Logger.error("DtcpMoveDownloadItem", "performSyncDownload, DTCP MOVE start failed, name=" + name);
					handleErrorMessage("could not create connection");
					thread = null;
				}
				if (notification != null) manager.stopNotification(notification, true);
				return;
			}
			if (!checkDownloadSize())
			{
				if (thread == Thread.currentThread())
				{
					Logger.error("DtcpMoveDownloadItem", "performSyncDownload, DTCP MOVE start failed: Downloaded size mismatch, name=" + name);
					handleErrorMessage("DTCP download size mismatch");
					thread = null;
				}
				return;
			}
        }
        synchronized (manager)
        {
            // On success the count is set to the full total, so the final progress reads as
            // complete.
            bytesDownloaded = totalSize;
        }		
		onDownloadFinished();
    }

	/**
	 * Example: with `totalSize` 1,000,000, the file must be longer than 900,000 bytes. With
	 * `totalSize` 0, any non-empty file passes. An exception while building the `File` returns
	 * false.
	 */
	private boolean checkDownloadSize()
	{
		boolean result = false;
		File f;
		try
		{
			f = new File(session.getDownloadUrl());
			if (f == null)
			{
				return result;
			}
		}
		catch (Exception e)
		{
			Logger.warn("DtcpMoveDownloadItem", "checkDownloadSize: " + e.getLocalizedMessage());
			return result;
		}
		// at least 90% of the expected size must have arrived
		if (f.length() > 0.90 * totalSize)
		{
			result = true;
		}
		else
		{
			Logger.warn("DtcpMoveDownloadItem", "checkDownloadSize failed, actual size=" + f.length() + ", expected size=" + totalSize);
		}
		return result;
	}

	/**
	 * Deletes `destFile` when it has a path. Otherwise it asks `DlnaMoveDownload` to delete the
	 * object found by `resolveBookmark`, and sends status -6 if that fails.
	 */
	@Override protected void completeCleanup()
	{
		Logger.verbose("DtcpMoveDownloadItem", "deleteCompletedFile");
		super.completeCleanup();
		if (destFile != null && destFile.getAbsolutePath() != null && destFile.getAbsolutePath().length() > 0)
		{
			deleteFile(destFile);
		}
		else
		{
			Logger.verbose("DtcpMoveDownloadItem", "deleteCompletedFile, call deleteObject with " + "bookmark=" + resolveBookmark());
			if (!DlnaMoveDownload.deleteBookmarkedObject(resolveBookmark()))
			{
				manager.notifyStatus(this, -6, null);
			}
		}
	}

	/**
	 * Returns true only when the file existed and was deleted. A missing file returns false with
	 * no status, and a failed delete sends status -6.
	 */
	private boolean deleteFile(File file)
	{
		boolean result = false;
		if (file != null)
		{
			String path = file.getAbsolutePath();
			Logger.verbose("DtcpMoveDownloadItem", "deleteFile, file: " + path);
			if (file.exists())
			{
				if (file.delete()) result = true;
				else
				{
					manager.notifyStatus(this, -6, null);
				}
			}
		}
		return result;
	}

	@Override
	protected void stopDownload(boolean needFileReset, boolean needNextItem)
	{
		Logger.verbose("DtcpMoveDownloadItem", "stopDownload");
		synchronized (manager)
		{
			// `session.stop()` runs before the base-class stop, and both run only while `state` is
			// 1.
			if (state == 1)
			{
				session.stop();
				super.stopDownload(needFileReset, needNextItem);
			}
		}
	}

	@Override
	protected boolean verifyDownload()
	{
		return true;
	}

	/**
	 * True only for a file equal to `destFile`; always false while the destination is unknown.
	 */
	@Override
	protected boolean validateFile(File file)
	{
		boolean result = false;
		if (file != null && destFile != null)
		{
			result = file.equals(destFile);
		}
		return result;
	}

	@Override
	public File getTargetFile()
	{
		return destFile;
	}

	/**
	 * Takes the session title the first time it is needed and keeps it in `targetName`.
	 */
	@Override
	public String getTargetName()
	{
		if (targetName == null && session != null)
		{
			targetName = session.getTitle();
		}		
		return targetName;
	}

	/**
	 * Uses the target name up to its first dot as the lookup root: "clip.part.mp4" gives "clip". A
	 * null or empty result is looked up again on the next call.
	 */
	public String resolveBookmark()
	{
		Logger.verbose("DtcpMoveDownloadItem", "getBookmark");
		if (cachedBookmark == null || cachedBookmark.length() == 0)
		{
			String name = getTargetName();
			if (name != null)
			{
				int dot = name.indexOf(".");
				String bookmarkRoot = (dot >= 0) ? name.substring(0, dot) : name;
				cachedBookmark = DlnaMoveDownload.findLocalBookmark(bookmarkRoot);
			}
		}
		if (cachedBookmark != null) Logger.verbose("DtcpMoveDownloadItem", "getBookmark, bookmark=" + cachedBookmark);
		return cachedBookmark;
	}

	@Override
	public String getTargetKey()
	{
		return category;
    }

	/**
	 * Starts the notification, then every 1000 ms copies the session's sizes into the item and
	 * sends status 2. It ends when interrupted, when `session.isWorking()` is false, or when
	 * `moveThread` no longer refers to it.
	 */
	private class StatusPoller extends Thread
	{
		@Override public void run()
		{
			notification = manager.startNotification(DtcpMoveDownloadItem.this, false);
			while (moveThread == Thread.currentThread())
			{
				try
				{
					sleep(1000);
				}
				catch (InterruptedException e)
				{
					return;
				}
				long now = System.currentTimeMillis();
				boolean mayContinue = session.isWorking();
				if (!mayContinue) break;
				synchronized (manager)
				{
					bytesDownloaded = session.getDownloadedSize();
					totalSize = session.getTotalSize();
					unusedLong = now;

					// Read once into a local, so the null check and `show()` use the same
					// reference.
					DownloadNotification n = notification;
					if (n != null) n.show();
					manager.notifyStatus(DtcpMoveDownloadItem.this, 2, null);
				}
			}
		}
	}

	/**
	 * Tests only the end of the name, so "a.tmp" and "footmp" both match.
	 */
	public static boolean isTempFile(File file)
	{
		boolean result = false;
		if (file != null)
		{
			String fileName = file.getName();
			if (fileName != null && fileName.endsWith("tmp"))
			{
				result = true;
			}
		}
		return result;
	}
}
