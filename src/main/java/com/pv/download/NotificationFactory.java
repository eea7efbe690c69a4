/*
 * Supplies the DownloadNotification that DownloadManager.startNotification creates and tracks for
 * each item.
 */
package com.pv.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public interface NotificationFactory {
	public DownloadNotification createNotification(Context context, NotificationManager nm, DownloadItem item,
	        Intent intent, boolean failed);
}
