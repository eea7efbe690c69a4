/*
 * Builds and posts the status-bar notification for one download, using the item, context,
 * notification manager and flags kept by the inherited DownloadNotification. On first show it
 * builds an ongoing notification with a progress bar, pause or resume actions and a cancel action;
 * on an update it keeps a notification only for a paused or completed item and cancels it for one
 * still downloading. Tapping opens the downloads home through RenderingService or, in item state
 * 4, a beam URI for the downloaded file.
 */
package com.pv.download.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pv.download.DownloadItem;
import com.pv.download.http.HttpDownloadItem;
import com.pv.renderers.RenderingService;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DownloadNotification extends com.pv.download.DownloadNotification {

	public DownloadNotification(Context context, NotificationManager notificationManager, DownloadItem item, Intent instance,
			boolean cancelled) {
		super(context, notificationManager, item, instance, cancelled);
	}

	@Override
	public void show() {
		// A cancelled notification is never built or posted.
		if (!cancelled) {
			buildNotification();
		}
	}

	public PendingIntent getBeamIntent(Context context, File file) {
		if (context == null) {
			Logger.warn("DownloadNotification", "getBeamIntent() context is null");
			return null;
		} else if (file == null) {
			Logger.warn("DownloadNotification", "getBeamIntent() file is null");
			return null;
		}
		
		// create beaming uri
		Uri uri = Uri.parse("beam.example://mydownloads");
		// The encoder also escapes slashes, so the whole path becomes one URI segment; for example
		// /sdcard/a b.mp4 becomes %2Fsdcard%2Fa+b.mp4. If encoding fails, the fallback URI set
		// just above is used.
		try {
			uri = Uri.parse("beam.example://beam/uri/" + URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Logger.warn("DownloadNotification", "getBeamIntent() UnsupportedEncodingException " + e);
		}

		return PendingIntent.getActivity(context, 1, new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_IMMUTABLE);
	}

	public PendingIntent getDownloadsIntent(Context context) {
		if (context == null) {
			Logger.warn("DownloadNotification", "getDownloadsIntent() context is null");
			return null;
		}
    	// Delivered to RenderingService as a service start with the open home action, not to an
    	// activity.
    	Intent intent = new Intent(context, RenderingService.class);
    	intent.setAction("open home");
		return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	private void buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.icon_dl_system_status_bar);
		builder.setTicker(context.getString(R.string.dl_notification));
		builder.setWhen(startTime);
		// in state 4 the notification opens the downloaded file for beaming
		if (item.getState() != 4) {
			builder.setContentIntent(getDownloadsIntent(context));
		} else {
			builder.setContentIntent(getBeamIntent(context, item.getTargetFile()));
		}
		builder.setContentTitle(item.getName());
		
		if (Build.VERSION.SDK_INT >= 11) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_dl_system_status_bar));
		}
		
		if (item.getUri() != null) {
			builder.setContentText(item.getUri().toString());
		}
		builder.setAutoCancel(true);
		builder.setOnlyAlertOnce(true);
		// The first showing is ongoing, so it cannot be swiped away; updates are not, and only the
		// completed branch sets this again explicitly.
		builder.setOngoing(!needsUpdate);
		int progress = item.getPercent();

		if (!needsUpdate) {
			// initial state, notification is shown for the very first time...
			if (item.isPaused()) {
				// A negative percent means no known progress: a paused item then shows no bar,
				// while a running one gets an indeterminate bar below.
				if (progress < 0) {
					builder.setProgress(0, 0, false);
				} else {
					builder.setProgress(100, progress, false);
				}
			} else {
				builder.setProgress(100, progress, progress < 0);
			}
			// Pause and resume are offered only for HTTP downloads; cancel is added for every
			// item.
			if (item instanceof HttpDownloadItem) {
				if (item.isPaused()) {
					builder.addAction(R.drawable.icon_options_play_active,
							context.getString(R.string.downloading_pause_dialog_button_resume_paused),
							buildActionIntent(new Intent("com.pv.twonkybeam.notification_action"), "resume"));
					
				} else {
					builder.addAction(R.drawable.icon_dl_pause_active,
							context.getString(R.string.downloading_pause_dialog_button_pause),
							buildActionIntent(new Intent("com.pv.twonkybeam.notification_action"), "pause"));
				}
				
			}
			builder.addAction(R.drawable.icon_dl_delete_active,
					context.getString(R.string.downloading_pause_dialog_button_cancel_download),
					buildActionIntent(new Intent("com.pv.twonkybeam.notification_action"), "cancel"));

		} else {
			// update...
			if (item.isPaused()) {
				if (progress < 0) {
					// The old notification is removed first, then a new one is posted under the
					// same tag and id.
					notificationManager.cancel("com.pv.twonkybeam.DownloadNotification", notificationId);
					builder.setProgress(0,  0, false);
				} else {
					builder.setProgress(100, progress, false);
				}
				builder.addAction(R.drawable.icon_options_play_active,
						context.getString(R.string.downloading_pause_dialog_button_resume_paused),
						buildActionIntent(new Intent("com.pv.twonkybeam.notification_action"), "resume"));
				
			} else if (item.isComplete()) {
				builder.setProgress(100, progress, progress < 0);
				builder.addAction(R.drawable.icon_options_play_active,
						context.getString(R.string.str_bt_play),
						buildActionIntent(new Intent("com.pv.twonkybeam.notification_action"), "play"));
				builder.setOngoing(false);
				
			} else {
				// still downloading, so drop the notification and return
				notificationManager.cancel("com.pv.twonkybeam.DownloadNotification", notificationId);
				return;				
			}
		}
		Notification notification = builder.build();
		Logger.verbose("DownloadNotification", "createNewNotification, tag=com.pv.twonkybeam.DownloadNotification, id=" + this.notificationId);
		// Posting with the same tag and id replaces any earlier notification for this download.
		notificationManager.notify("com.pv.twonkybeam.DownloadNotification", notificationId, notification);
	}

}
