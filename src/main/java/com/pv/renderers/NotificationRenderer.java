/*
 * Keeps one ongoing Android notification in step with a media player, with play, pause, next,
 * previous and stop buttons that send actions to RenderingService. Player state arrives as local
 * broadcasts caught by the inner receiver, which turns them into showItem() calls. showItem()
 * drops states that match the last one, then posts updateItem() to the main looper; updateItem()
 * builds the notification once and afterwards rebuilds its RemoteViews through
 * updateNotification(). The shared updateRequests counter decides both whether the receiver is
 * registered and whether updateItem() draws at all, so startRendering() has to run before anything
 * appears. The player notification is posted only through the picasso into() calls that load its
 * icons; no direct notify() for NOTIFICATION_ID happens here.
 */
package com.pv.renderers;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.common.CommonHelper;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;

import java.util.concurrent.atomic.AtomicInteger;

/** This is the view controller for the Android Notification */
public class NotificationRenderer {

  /**
   * -----------------------------------------------------------------------------------------------
   * Private data
   * -----------------------------------------------------------------------------------------------
   */
  private final static String TAG = NotificationRenderer.class.getSimpleName();

  /** Notification Ids */
  public static int NOTIFICATION_ID = 3000;
  /**
   * Kept apart from NOTIFICATION_ID so the notice posted by showError() and removed by
   * deleteErrorNotification() never replaces the player notification.
   */
  public static int ERROR_NOTIFICATION_ID = 3001;

  /** Current state */
  public ItemState state = new ItemState();

  /**
   * Set by startRendering(), updateItem() and showError(). The receiver, the view code and the
   * delayed tasks read it when they run.
   */
  private Context context;

  /** Last item passed to showItem() */
  private ItemState item = new ItemState();

  // Notification resources
  /** Current notification */
  private Notification notification;
  /** Different Views */
  private RemoteViews collapsedViews;
  /**
   * Built only from API 16, so below that it stays null and updateExpandedViews() is never
   * reached.
   */
  private RemoteViews expandedViews;

  /**
   * Filled once each by initSizes() from dimension resources, and only while no notification
   * exists yet.
   */
  private Point bigSize = null;
  private Point smallSize = null;

  /**
   * Counts active update requests in steps of two. requestUpdateMessages() adds 2 and registers
   * the receiver only when the old value was 0 or below. cancelUpdateMessages() sets it to 1,
   * which updateItem() treats as inactive. Example: 0, then a request gives 2 (registered), a
   * cancel gives 1, and a request within the grace period gives 3, so the delayed check redraws
   * the item instead of unregistering.
   */
  private AtomicInteger updateRequests = new AtomicInteger(0);

  /**
   * -----------------------------------------------------------------------------------------------
   * Internal classes
   * -----------------------------------------------------------------------------------------------
   */
  private static class ItemState {
    public boolean play = false;
    public int duration = 0;
    public int count = 0;
    public int index = 0;
    public String title = "";
    public String source = "";
    public String icon = "";
    public String artist = "";
    /**
     * ITEM matches none of the VIDEO, IMAGE or AUDIO branches in the view code, so such a state
     * shows only its title and icon, with the video placeholder as its default icon.
     */
    public Enums.ObjectType objectType = Enums.ObjectType.ITEM;
    /**
     * Null means no ticker. update() never clears it, so an existing ticker survives later states
     * until setTicker() replaces it.
     */
    public String ticker = null;

    public ItemState() {}

    /**
     * A null source leaves all defaults. A null objectType becomes ITEM, which isSameAs() relies
     * on when it calls toString() on it.
     */
    public ItemState(final ItemState is) {
      if (is != null) {
        this.artist = is.artist;
        this.play = is.play;
        this.duration = is.duration;
        this.count = is.count;
        this.index = is.index;
        this.title = is.title;
        this.icon = is.icon;
        this.source = is.source;
        this.objectType = is.objectType != null ? is.objectType : Enums.ObjectType.ITEM;
        this.ticker = is.ticker;
      }
    }

    /**
     * Leaves ticker null; showItem() copies the remembered ticker into the new state after
     * comparing.
     */
    public ItemState(final boolean play, final int duration, final int count, final int index,
        final String title, final String icon, final String source, final String artist,
        final Enums.ObjectType objectType) {
      this.artist = artist;
      this.play = play;
      this.duration = duration;
      this.count = count;
      this.index = index;
      this.title = title;
      this.icon = icon;
      this.source = source;
      this.objectType = objectType != null ? objectType : Enums.ObjectType.ITEM;
    }

    public void setTicker(final String ticker) {
      this.ticker = ticker;
    }

    /**
     * Title, type and icon must match. An incoming state with an empty ticker matches any ticker.
     * From API 11, play, count and index must match too. Then VIDEO compares source, IMAGE
     * compares count and index, AUDIO compares artist, and any other type passes. Duration is
     * never compared, so two audio states that differ only in duration count as the same and
     * showItem() skips them.
     */
    boolean isSameAs(final ItemState other) {

      final boolean ret =
          other != null && TextUtils.equals(title, other.title)
              && TextUtils.equals(objectType.toString(), other.objectType.toString())
              && (TextUtils.equals(ticker, other.ticker) || TextUtils.isEmpty(other.ticker))
              && TextUtils.equals(icon, other.icon)
              && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || (play == other.play
                  && count == other.count && index == other.index))
              && ((Enums.ObjectType.VIDEO.equals(objectType)) ? TextUtils.equals(source, other.source) : (Enums.ObjectType.IMAGE.equals(objectType)) ? count == other.count
                  && index == other.index
                  : !((Enums.ObjectType.AUDIO.equals(objectType))) || TextUtils.equals(artist,
                      other.artist));

      return ret;
    }

    public String getArtist() {
      return artist;
    }

    public String getIcon() {
      return icon;
    }

    public Enums.ObjectType getObjectType() {
      return objectType;
    }

    public String getSource() {
      return source;
    }

    public String getTitle() {
      return title;
    }

    /**
     * Copies every field from state, which must be non-null since it is logged first. The ticker
     * is replaced only by a non-empty one.
     */
    void update(final ItemState state) {
      Logger.debug(TAG, "update() from " + this.toString());
      Logger.debug(TAG, "update() to   " + state.toString());

      this.artist = state.artist;
      this.play = state.play;
      this.duration = state.duration;
      this.count = state.count;
      this.index = state.index;
      this.title = state.title;
      this.icon = state.icon;
      this.source = state.source;
      this.objectType = state.objectType != null ? state.objectType : Enums.ObjectType.ITEM;

      if (!TextUtils.isEmpty(state.ticker)) {
        this.ticker = state.ticker;
      }
    }

    /**
     * Gives the one-line dump logged by update() before and after each change.
     */
    @Override
    public String toString() {
      return "artist " + artist + " count " + count + " duration " + duration + " icon " + icon
          + " index " + index + " objectType " + objectType + " play " + play + " source "
          + source + " title " + title + " ticker " + ticker;
    }
  }

  /**
   * -----------------------------------------------------------------------------------------------
   * Receivers to follow player state events
   * -----------------------------------------------------------------------------------------------
   */
  /** This is the receiver to handle player status */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      if (intent != null) {
        // Outside images, play is false only for "paused" or "stopped"; any other status string
        // counts as playing. The texts come from the last item shown.
        if (intent.getAction().equals("Twonky Beam State Action")) {
          String state = intent.getStringExtra("status");
          if (state != null) {
            // Missing extras become -1; a count of -1 makes updateItem() drop the update.
            int duration = intent.getIntExtra("duration", -1);
            int count = intent.getIntExtra("count", -1);
            int index = intent.getIntExtra("index", -1);
            // For images, play means a running slideshow: a missing slideShowDelay extra falls
            // back to MAX_VALUE and shows as paused.
            if (!item.getObjectType().equals(Enums.ObjectType.IMAGE)) {
              if (state.equals("paused")
                  || state.equals("stopped")) {
                showItem(false, duration, count, index, item.title, item.icon, item.source,
                    item.artist, item.objectType);
              } else {
                showItem(true, duration, count, index, item.title, item.icon, item.source,
                    item.artist, item.objectType);
              }
            } else {
              int slideShowDelay =
                  intent.getIntExtra("slideShowDelay", Integer.MAX_VALUE);
              if (slideShowDelay == Integer.MAX_VALUE) {
                showItem(false, duration, count, index, item.title, item.icon, item.source,
                    item.artist, item.objectType);
              } else {
                showItem(true, duration, count, index, item.title, item.icon, item.source,
                    item.artist, item.objectType);
              }

            }
          }
        } else if (intent.getAction().equals("com.pv.twonkybeam.player.queuemaster.active")
            && intent.getExtras() != null
            && intent.hasExtra("com.pv.twonkybeam.player.queuemaster.active.item")) {
          // Keeps the current play, duration, count and index, and takes the texts and type from
          // the new active item, with empty strings for missing texts.
          final BeamInfo activeItem =
              intent.getParcelableExtra("com.pv.twonkybeam.player.queuemaster.active.item");
          if (activeItem != null) {
            showItem(item.play, item.duration, item.count, item.index,
                TextUtils.isEmpty(activeItem.getTitle()) ? "" : activeItem.getTitle(),
                activeItem.getParentId(), TextUtils.isEmpty(activeItem.getAlbumArtUri()) ? ""
                    : activeItem.getAlbumArtUri(),
                TextUtils.isEmpty(activeItem.getAlbum()) ? "" : activeItem.getAlbum(),
                activeItem.getObjectClass().getObjectType());
          }

        } else if (intent.getAction().equals("com.pv.twonkybeam.player.queuemaster.active")
            && intent.getExtras() != null
            && intent.hasExtra("com.pv.twonkybeam.player.queuemaster.active.itemcount")) {

          // A missing count extra reads as 0 and removes the notification, which also starts
          // cancelUpdateMessages().
          final int count = intent.getIntExtra("com.pv.twonkybeam.player.queuemaster.active.itemcount", 0);
          final int newCount = intent.getIntExtra("Twonky Beam Added Queue Items", 0);
          final String newItemTitle = intent.getStringExtra("Twonky Beam Added Queue Item Title");
          if (count == 0) {
              deleteNotification(NotificationRenderer.this.context);
          } else {
            // Adds 2 to the counter. The receiver is already registered here, so this only keeps
            // updates active, for example after a cancel within the grace period.
            requestUpdateMessages();

            // The ticker is set straight on the remembered item. The new state built in showItem()
            // has a null ticker, so it is copied over from there when the item is redrawn.
            item.setTicker(buildTickerMessage(NotificationRenderer.this.context,
                newItemTitle, count, newCount));

            showItem(item.play, item.duration, count, item.index, item.getTitle(), item.getIcon(),
                item.getSource(), item.getArtist(), item.getObjectType());
          }

        }
      }
    }
  };

  /**
   * -----------------------------------------------------------------------------------------------
   * Interface implementation
   * -----------------------------------------------------------------------------------------------
   */
  @SuppressLint("NewApi")
  public void buildNotification(final Context context, final ItemState item) {
    // A null context leaves notification null, so the next updateItem() tries to build again.
    if (context == null) {
      Logger.warn(TAG, "buildNotification() context is null");
      return;
    }

    collapsedViews = buildCollapsedViews(context);
    // The notification is still null at this point, so this fills the text and buttons but starts
    // no icon load.
    updateCollapsedViews(item);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      //
      // from Android 3.0
      //
      notification =
          new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_notification_twb)
              .setContentIntent(getServiceIntent(context)).setContent(collapsedViews).setTicker(item.ticker)
              .setDeleteIntent(getActionIntent(context, "stop")).setOngoing(true).build();
      bindCollapsedButtons(context);
      setContentIntent(getServiceIntent(context));
      if (Build.VERSION.SDK_INT >= 16) {
        //
        // from Android 4.1
        //
        expandedViews = buildExpandedViews(context);
        // Assigned before updateExpandedViews(), whose icon load posts this notification with the
        // expanded view already attached.
        notification.bigContentView = expandedViews;
        bindExpandedButtons(context);
        updateExpandedViews(item);
        setBigContentIntent(getServiceIntent(context));
      }
    } else {
      //
      // for android 2.3
      //
      final CommonHelper common = TwonkyBeamApplication.getCommonHelper();
      // Below API 11 a plain Notification is used. Only the colors come from CommonHelper, and no
      // buttons are bound.
      notification = new Notification();
      collapsedViews.setTextColor(R.id.notification_title, common.getTitleColor());
      collapsedViews.setTextColor(R.id.notification_text, common.getTextColor());
      notification.contentView = collapsedViews;
      notification.flags |= Notification.FLAG_ONGOING_EVENT;
      notification.icon = R.drawable.icon_notification_twb;
      notification.contentIntent = getServiceIntent(context);
    }
    // Below API 16 no expanded icon load posts the notification, so the collapsed views are
    // filled again now that notification exists.
    if (Build.VERSION.SDK_INT < 16) {
      updateCollapsedViews(item);
    }
  }

  /**
   * Stops updates after a 2000 ms grace period on the main thread. Setting the counter to 1 blocks
   * updateItem() at once, but the receiver stays registered until the delayed check runs.
   */
  protected void cancelUpdateMessages() {
    Logger.verbose(TAG, "cancelUpdateMessages()");
    updateRequests.set(1);
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // A value of 1 means no request arrived during the grace period. Then the player gets a
        // status request, the receiver is removed and the counter goes to 0. Otherwise (3 or more
        // after a new request) the last item is drawn again. If two cancels overlap, the second
        // check sees 0 and calls updateItem(), which returns because 0 is below 2.
        if(updateRequests.get() == 1){
          sendPlayStatusUpdate(0);
          LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
          updateRequests.set(0);
        }  else{          
          updateItem(context, item);
        }
      }
    }, 2000);
  }

  /**
   * A null context or a missing NotificationManager makes this do nothing.
   */
  public void deleteErrorNotification(final Context context) {
    Logger.verbose(TAG, "deleteErrorNotification()");
    if (context != null) {
      final NotificationManager mNotificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (mNotificationManager != null) {
        mNotificationManager.cancel(ERROR_NOTIFICATION_ID);
      }
    }
  }

  /**
   * Pending icon loads are cancelled on the main looper so they don't post the notification again
   * later. Cancelling the notification and stopping updates happen at once, but only when context
   * is non-null.
   */
  public void deleteNotification(final Context context) {
    Logger.verbose(TAG, "deleteNotification()");
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      public void run() {
        if (collapsedViews != null) {
          TwonkyBeamApplication.picasso.cancelRequest(collapsedViews, R.id.notification_icon);
        }
        if (expandedViews != null) {
          TwonkyBeamApplication.picasso.cancelRequest(expandedViews, R.id.notification_icon_big_big);
        }
      };
    });
    if (context != null) {
      final NotificationManager mNotificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (mNotificationManager != null) {
        mNotificationManager.cancel(NOTIFICATION_ID);
      }
      // Stops the updates but keeps notification, so later items are drawn through
      // updateNotification().
      cancelUpdateMessages();
    }
  }

  /**
   * -----------------------------------------------------------------------------------------------
   * Private methods
   * -----------------------------------------------------------------------------------------------
   */
  private RemoteViews buildCollapsedViews(final Context context) {
    RemoteViews content =
        new RemoteViews(context.getPackageName(), R.layout.wizard_notification_renderer_controls);
    return content;
  }

  private RemoteViews buildExpandedViews(final Context context) {
    RemoteViews content =
        new RemoteViews(context.getPackageName(), R.layout.wizard_notification_renderer_controls_big);
    return content;
  }

  /**
   * Every PendingIntent here uses request code 1 and flags 0. They still stay distinct because
   * their actions differ, and the action is part of Intent equality. This one carries "open
   * player".
   */
  public PendingIntent getServiceIntent(final Context context) {
    if (context == null) {
      Logger.warn(TAG, "getServiceIntent() context is null");
      return null;
    }
    final Intent intent = new Intent(context, RenderingService.class);
    intent.setAction("open player");
    final PendingIntent contentIntent = PendingIntent.getService(context, 1, intent, 0);
    return contentIntent;
  }

  /**
   * Unlike getServiceIntent(), this doesn't check context, so callers must pass a non-null one.
   */
  public PendingIntent getActionIntent(Context context, String action) {
    Intent intent = new Intent(context, RenderingService.class);
    intent.setAction(action);
    return PendingIntent.getService(context, 1, intent, 0);
  }

  /**
   * Each size is read only while it is still null, so later calls keep the first values.
   */
  private void initSizes(final Context context) {
    if (bigSize == null) {
      bigSize = new Point();
      bigSize.set(
          (int) context.getResources().getDimension(R.dimen.item_background_big_width),
          (int) context.getResources().getDimension(R.dimen.item_background_big_height));
    }
    if (smallSize == null) {
      smallSize = new Point();
      smallSize =
          new Point((int) context.getResources()
              .getDimension(R.dimen.item_background_small_width),
              (int) context.getResources().getDimension(R.dimen.item_background_small_height));
    }
  }

  /**
   * Needs notification and its contentView to exist. It wires both the icon and the whole
   * container to the same intent.
   */
  private void setContentIntent(final PendingIntent intent) {
    notification.contentView.setOnClickPendingIntent(R.id.notification_icon, intent);
    notification.contentView.setOnClickPendingIntent(R.id.ll_notification_container, intent);
    notification.contentIntent = intent;
  }

  /**
   * Reads the context field for the unknown-title text, so context must be set first;
   * updateItem() sets it before drawing.
   */
  private void updateCollapsedViews(final ItemState item) {
    if (item != null) {
      String title = item.getTitle();
      if (TextUtils.isEmpty(title)) {
        title = context.getString(R.string.unknown);
      }
      // An empty title shows the "unknown" string here, while the expanded view shows it as it is.
      collapsedViews.setTextViewText(R.id.notification_title, new String(title));

      // Example: count 5 with index 4 gives 5 > 5, which is false, so next shows disabled. Index 0
      // makes prev show disabled.
      final boolean hasNext = item.count > item.index + 1;
      final boolean hasPrev = item.index > 0;
      final Enums.ObjectType type = item.getObjectType();
      if (Enums.ObjectType.VIDEO.equals(type)) {
        collapsedViews.setViewVisibility(R.id.notification_text, View.VISIBLE);
        collapsedViews.setTextViewText(R.id.notification_text, item.getSource());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          if (item != null && item.play) {
            collapsedViews.setViewVisibility(R.id.notification_play, GONE);
            collapsedViews.setViewVisibility(R.id.notification_pause, VISIBLE);
          } else {
            collapsedViews.setViewVisibility(R.id.notification_pause, GONE);
            collapsedViews.setViewVisibility(R.id.notification_play, VISIBLE);
          }
          updateSkipButtons(hasNext, hasPrev, collapsedViews);
        } else {
          // Below API 11 the whole control group is hidden for video and audio. Images keep their
          // buttons on every level.
          collapsedViews.setViewVisibility(R.id.notification_controls_ref, GONE);
        }
      } else if (Enums.ObjectType.IMAGE.equals(type)) {
        // The "index+1/count" text, such as "3/5", shows only for a slideshow of more than one
        // image.
        collapsedViews.setViewVisibility(R.id.notification_text, (item.count > 1) ? VISIBLE : GONE);
        collapsedViews.setTextViewText(R.id.notification_text, (item.index + 1) + "/" + item.count);
        if (item.play) {
          collapsedViews.setViewVisibility(R.id.notification_play, GONE);
          collapsedViews.setViewVisibility(R.id.notification_pause, VISIBLE);
        } else {
          collapsedViews.setViewVisibility(R.id.notification_pause, GONE);
          collapsedViews.setViewVisibility(R.id.notification_play, VISIBLE);
        }
        updateSkipButtons(hasNext, hasPrev, collapsedViews);
      } else if (Enums.ObjectType.AUDIO.equals(type)) {
        collapsedViews.setViewVisibility(R.id.notification_text, View.VISIBLE);
        collapsedViews.setTextViewText(R.id.notification_text, item.getArtist());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          if (item != null && item.play) {
            collapsedViews.setViewVisibility(R.id.notification_play, GONE);
            collapsedViews.setViewVisibility(R.id.notification_pause, VISIBLE);
          } else {
            collapsedViews.setViewVisibility(R.id.notification_pause, GONE);
            collapsedViews.setViewVisibility(R.id.notification_play, VISIBLE);
          }
          updateSkipButtons(hasNext, hasPrev, collapsedViews);
        } else {
          collapsedViews.setViewVisibility(R.id.notification_controls_ref, GONE);
        }
      }

      if (Enums.ObjectType.AUDIO.equals(type)) {

      }

      // The collapsed default is the photo icon for images and the video icon for every other
      // type, audio included.
      int resId = Enums.ObjectType.IMAGE.equals(type) ? R.drawable.icon_notification_default_photos : R.drawable.icon_notification_default_videos;

      // Cancels any load still aimed at this view id before a new one starts, so an older item's
      // art can't land over this one.
      TwonkyBeamApplication.picasso.cancelRequest(collapsedViews, R.id.notification_icon);

      // With notification set, into() loads the icon into the view and posts the notification
      // under NOTIFICATION_ID. error() swaps in the default icon when the URL fails to load.
      if (notification != null) {
        if (!TextUtils.isEmpty(item.getIcon())) {
          TwonkyBeamApplication.picasso.load(item.getIcon()).error(resId)
              .resizeDimen(R.dimen.notification_icon_size, R.dimen.notification_icon_size).centerCrop()
              .into(collapsedViews, R.id.notification_icon, NOTIFICATION_ID, notification);

        } else {
          TwonkyBeamApplication.picasso.load(resId)
              .resizeDimen(R.dimen.notification_icon_size, R.dimen.notification_icon_size).centerCrop()
              .into(collapsedViews, R.id.notification_icon, NOTIFICATION_ID, notification);

        }
      }
    }
  }

  private void setBigContentIntent(final PendingIntent intent) {
    notification.contentView.setOnClickPendingIntent(R.id.notification_icon_big, intent);
  }

  /**
   * Both callers run this only after notification is assigned, which the icon load needs to post
   * it.
   */
  private void updateExpandedViews(final ItemState item) {
    if (item != null) {
      final Enums.ObjectType type = item.getObjectType();
      expandedViews.setTextViewText(R.id.notification_title_big, new String(item.getTitle()));
      final boolean hasNext = item.count > item.index + 1;
      final boolean hasPrev = item.index > 0;
      // Video and audio share the play/pause swap. The second text line shows the artist for audio
      // and the source for video.
      if (Enums.ObjectType.VIDEO.equals(type)
          || Enums.ObjectType.AUDIO.equals(type)) {
        if (item != null && item.play) {
          expandedViews.setViewVisibility(R.id.notification_play, GONE);
          expandedViews.setViewVisibility(R.id.notification_pause, VISIBLE);
        } else {
          expandedViews.setViewVisibility(R.id.notification_pause, GONE);
          expandedViews.setViewVisibility(R.id.notification_play, VISIBLE);
        }
        expandedViews.setViewVisibility(R.id.notification_text_big, VISIBLE);
        if (item != null) {
          expandedViews.setTextViewText(R.id.notification_text_big,
              (Enums.ObjectType.AUDIO.equals(type)) ? new String(item.getArtist())
                  : new String(item.getSource()));
        }
        updateSkipButtons(hasNext, hasPrev, expandedViews);
      } else if (Enums.ObjectType.IMAGE.equals(type)) {
        if (item != null) {
          expandedViews.setViewVisibility(R.id.notification_text_big,
              (item.count > 1) ? VISIBLE : GONE);
          // Set even when hidden, so it is ready once count goes above 1.
          expandedViews.setTextViewText(R.id.notification_text_big, String.valueOf(item.index + 1)
              + "/" + String.valueOf(item.count));
          if (item.play) {
            expandedViews.setViewVisibility(R.id.notification_play, GONE);
            expandedViews.setViewVisibility(R.id.notification_pause, VISIBLE);
          } else {
            expandedViews.setViewVisibility(R.id.notification_pause, GONE);
            expandedViews.setViewVisibility(R.id.notification_play, VISIBLE);
          }
          updateSkipButtons(hasNext, hasPrev, expandedViews);
        }
      }

      // Unlike the collapsed view, the expanded one has its own music default, and ITEM falls into
      // the video default.
      int resId = -1;
      if (Enums.ObjectType.AUDIO.equals(type)) {
        resId = R.drawable.icon_preview_default_music;
      } else if (Enums.ObjectType.IMAGE.equals(type)) {
        resId = R.drawable.icon_preview_default_photos;
      } else {
        resId = R.drawable.icon_preview_default_videos;
      }

      TwonkyBeamApplication.picasso.cancelRequest(expandedViews, R.id.notification_icon_big_big);

      if (!TextUtils.isEmpty(item.getIcon())) {
        TwonkyBeamApplication.picasso.load(item.getIcon()).error(resId)
            .resizeDimen(R.dimen.item_background_big_width, R.dimen.item_background_big_height).centerCrop()
            .into(expandedViews, R.id.notification_icon_big_big, NOTIFICATION_ID, notification);
      } else {
        TwonkyBeamApplication.picasso.load(resId)
            .resizeDimen(R.dimen.item_background_big_width, R.dimen.item_background_big_height).centerCrop()
            .into(expandedViews, R.id.notification_icon_big_big, NOTIFICATION_ID, notification);
      }
    }
  }

  /**
   * Each button gets a service PendingIntent with its own action. This runs again on every update
   * because the views are new objects each time.
   */
  private void bindExpandedButtons(final Context context) {
    expandedViews.setOnClickPendingIntent(R.id.notification_next,
        getActionIntent(context, "next"));
    expandedViews.setOnClickPendingIntent(R.id.notification_play,
        getActionIntent(context, "play"));
    expandedViews.setOnClickPendingIntent(R.id.notification_pause,
        getActionIntent(context, "pause"));
    expandedViews.setOnClickPendingIntent(R.id.notification_stop,
        getActionIntent(context, "stop"));
    expandedViews.setOnClickPendingIntent(R.id.notification_prev,
        getActionIntent(context, "prev"));
  }

  /**
   * Run only from API 11. Below that the controls are hidden or not bound.
   */
  private void bindCollapsedButtons(final Context context) {
    collapsedViews.setOnClickPendingIntent(R.id.notification_next,
        getActionIntent(context, "next"));
    collapsedViews.setOnClickPendingIntent(R.id.notification_play,
        getActionIntent(context, "play"));
    collapsedViews.setOnClickPendingIntent(R.id.notification_pause,
        getActionIntent(context, "pause"));
    collapsedViews.setOnClickPendingIntent(R.id.notification_stop,
        getActionIntent(context, "stop"));
    collapsedViews.setOnClickPendingIntent(R.id.notification_prev,
        getActionIntent(context, "prev"));
  }

  /**
   * An empty or null message clears the ticker text instead of leaving the old one.
   */
  private void setTicker(Context context, final String msg) {
    if (!TextUtils.isEmpty(msg)) {
      notification.tickerText = msg;
    } else {
      notification.tickerText = null;
    }
  }

  /**
   * Example: count 3 with new 3 gives "loading", since the whole queue is new. Count 5 with new 2
   * and title "X" gives the adding text with "X". New 1 and no title uses "unknown". New 4 and no
   * title gives the multiple-items text with 4. New 0 gives null, which clears the ticker.
   */
  private String buildTickerMessage(Context context, String title, final int getCount,
      final int getNewItemsCount) {
    String ret = null;
    String tmp = context.getString(R.string.unknown);

    Logger.debug(TAG, "setupTickerMessage getCount: " + getCount);
    Logger.debug(TAG, "setupTickerMessage getNewItemsCount: " + getNewItemsCount);
    Logger.debug(TAG, "setupTickerMessage added item: " + title);

    if (getNewItemsCount != 0) {
      if (getCount == getNewItemsCount) {
        ret = context.getString(R.string.loading);
      } else if (!TextUtils.isEmpty(title)) {
        ret = context.getString(R.string.str_adding_to_queue, title);
      } else if (getNewItemsCount == 1) {
        ret = context.getString(R.string.str_adding_to_queue, tmp);
      } else {
        ret = context.getString(R.string.str_adding_to_queue_multiple, getNewItemsCount);
      }
    } else {
      // to remove message
      ret = null;
    }
    return ret;
  }

  /**
   * getAndAdd() returns the old value, so only a call that starts from 0 or below registers the
   * receiver. For example, 0 becomes 2 and registers, while 1 after a cancel becomes 3 and
   * doesn't, because the receiver is still registered.
   */
  protected void requestUpdateMessages() {
    Logger.verbose(TAG, "requestUpdateMessages()");
    int current = updateRequests.getAndAdd(2);
    if (current <= 0) {
      final IntentFilter filters = new IntentFilter();
      filters.addAction("Twonky Beam State Action");
      filters.addAction("Twonky Beam Queue State Action");
      filters.addAction("com.pv.twonkybeam.player.queuemaster.active");
      LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filters);
      // Asks the player to report its current state at once, so the first item is drawn without
      // waiting for the next change.
      sendPlayStatusUpdate(0);
    }
  }

  /**
   * Asks the player for a state update
   */
  private void sendPlayStatusUpdate(int statusUpdate) {
    Logger.verbose(TAG, "sendPlayStatusUpdateMessage() " + statusUpdate);
    final Intent intent = new Intent(
        "Twonky Beam Play Action");
    intent.putExtra("Twonky Beam Play Command", "status " + statusUpdate + " "
        + TAG);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Swaps each button with its disabled twin, so exactly one of each pair is visible.
   */
  private void updateSkipButtons(final boolean showNext, final boolean showPrev,
      final RemoteViews view) {
    if (showNext) {
      view.setViewVisibility(R.id.notification_next, VISIBLE);
      view.setViewVisibility(R.id.notification_next_disabled, GONE);
    } else {
      view.setViewVisibility(R.id.notification_next, GONE);
      view.setViewVisibility(R.id.notification_next_disabled, VISIBLE);
    }
    if (showPrev) {
      view.setViewVisibility(R.id.notification_prev, VISIBLE);
      view.setViewVisibility(R.id.notification_prev_disabled, GONE);
    } else {
      view.setViewVisibility(R.id.notification_prev, GONE);
      view.setViewVisibility(R.id.notification_prev_disabled, VISIBLE);
    }
  }

  /**
   * -----------------------------------------------------------------------------------------------
   * API
   * -----------------------------------------------------------------------------------------------
   */
  public void showError(final Context context, final BeamInfo sharedItem, final String text) {
    if (context == null) {
      Logger.error(TAG, "showError() context is null");
      return;
    }

    this.context = context;
    final NotificationManager mNotificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    final Notification nf;
    final String title = context.getString(R.string.str_dlg_cannot_beam_title);
    nf =
        new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_notification_twb)
            .setContentTitle(title).setContentText(text).setTicker(text).setAutoCancel(true)
            .setContentIntent(getServiceIntent(context)).build();
    if (mNotificationManager != null) {
      mNotificationManager.notify(ERROR_NOTIFICATION_ID, nf);
    }

    // Works on a copy, so the remembered item is left unchanged and keeps its play flag for later
    // comparisons.
    final ItemState errorItem = new ItemState(item);
    if (sharedItem != null) {
      errorItem.duration = (int) sharedItem.getDuration();
    }
    errorItem.play = false;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        updateItem(context, errorItem);
      }
    });
  }

  public void startRendering(final Enums.ObjectType type, final Context context) {
    // Set before requesting updates, since requestUpdateMessages() uses it to register the
    // receiver and to send the status request.
    this.context = context;
    requestUpdateMessages();
  }

  @SuppressLint("NewApi")
  public void updateItem(final Context context, final ItemState item) {
    Logger.verbose(TAG,
        "updateItem() item " + ((item != null) ? item.title : "null") + " ticker "
            + ((item != null) ? item.ticker : "null"));
    if (context == null) {
      Logger.warn(TAG, "updateItem() context is null");
      return;
    }

    this.context = context;
    if (getServiceIntent(context) == null) {
      return;
    }
    // Sizes are read before the first build only.
    if (notification == null) {
      initSizes(context);
    }

    if (item.count < 1) {
      Logger.debug(TAG, "updateItem() count is 0");
      return;
    }

    if (updateRequests.get() < 2) {
      Logger.debug(TAG, "updateItem() update request not active " + updateRequests.get());
      return;
    }

    // notification is never reset, not even by deleteNotification(), so after the first build
    // every item goes through updateNotification().
    if (notification == null) {
      // enters here only at the very first item to be shown
      buildNotification(this.context, item);
    } else {
      updateNotification(this.context, item);
    }
    // The public state mirrors the last item actually drawn, not the last one received.
    state.update(item);
  }

  @TargetApi(16)
  private void updateNotification(final Context context, final ItemState item) {
    Logger.verbose(TAG, "updateNotification()");
    collapsedViews = buildCollapsedViews(context);

    updateCollapsedViews(item);
    // Runs before any API check, so the ticker text is refreshed on every API level.
    setTicker(context, item.ticker);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      //
      // From android 3.0
      //
      notification.contentView  = collapsedViews;
      bindCollapsedButtons(context);
      setContentIntent(getServiceIntent(context));
      if (Build.VERSION.SDK_INT >= 16) {
        //
        // From android 4.1
        //
        expandedViews = buildExpandedViews(context);
        notification.bigContentView = expandedViews;
        bindExpandedButtons(context);
        updateExpandedViews(item);
        setBigContentIntent(getServiceIntent(context));
      }
    } else {
      //
      // For android 2.3
      //
      notification.contentView = (collapsedViews);
      // Below API 11 the colors are set on the new views after they are attached, since each
      // rebuild starts from the plain layout.
      final CommonHelper common = TwonkyBeamApplication.getCommonHelper();
      collapsedViews.setTextColor(R.id.notification_title, common.getTitleColor());
      collapsedViews.setTextColor(R.id.notification_text, common.getTextColor());
    }
  }

  /**
   * Builds the new state and compares it with the last one received. A match ends here with no
   * redraw; otherwise the change is remembered and drawing is posted to the main looper.
   */
  @SuppressLint("NewApi")
  public void showItem(final boolean play, final int duration, final int count, final int index,
      final String title, final String icon, final String source, final String artist,
      final Enums.ObjectType objectType) {

    final ItemState item =
        new ItemState(play, duration, count, index, title, icon, source, artist, objectType);

    // Check if anything has changed first
    if (this.item != null) {
      if (this.item.isSameAs(item)) {
        return;
      } else {
        this.item.update(item);
        // Carries the remembered ticker, possibly set by the receiver, into the state that gets
        // drawn.
        item.setTicker(this.item.ticker);
      }
    }

    // Drawing runs on the main looper and reads the context field when it runs, so it needs a
    // context set earlier by startRendering(), updateItem() or showError().
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        updateItem(context, item);
      }
    });
  }
}
