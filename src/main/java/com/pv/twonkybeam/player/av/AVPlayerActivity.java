/*
 * Runs the audio and video player screen. It shows a video surface or album art depending on the
 * item type and whether the renderer is local, and places the controls in one of four display
 * states: portrait or landscape, each with controls or fullscreen. It keeps the seek bar, time
 * labels and a progress/play/pause overlay in step with BeamPlaybackManager. Play status and
 * renderer changes arrive in onPlayStateChanged and onRendererStateChanged, which switch a
 * playbackState string and hand UI work to PlaybackHandler, a PausableMessageHandler paused in
 * onPause and resumed in onResume. ControlsHandler runs the timers for hiding controls, the touch
 * window and the orientation lock. Queue moves load the item on an AsyncTask and play it on the UI
 * thread, startupInfo carries resume data across lifecycle callbacks, and the shared pendingCount
 * lets only the newest delayed overlay update take effect.
 */
package com.pv.twonkybeam.player.av;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.BookmarkEntry2;
import com.pv.twonkybeam.PausableMessageHandler;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.RendererInfo;
import com.pv.twonkybeam.activity.ActivityRegistry;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.bookmarks.BookmarksDialogFragment;
import com.pv.twonkybeam.browsecontent.LocalRenderers;
import com.pv.twonkybeam.common.DurationFormatter;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.BasePlayerActivity;
import com.pv.twonkybeam.player.BitmapUtils;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.player.av.controls.MusicPlayerControlsFragment;
import com.pv.twonkybeam.player.av.controls.PlayerControlsFragment;
import com.pv.twonkybeam.player.av.controls.VideoPlayerControlsFragment;
import com.pv.twonkybeam.player.av.renderer.RendererListFragment;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.Enums.ObjectType;
import com.pv.twonkysdk.Enums.UpnpClass;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the SurfaceHolder callback of the player surface in initRenderingViews and
 * as the touch listener of the content view in initWindowAndLayout, so both the surface lifecycle
 * and taps arrive here.
 */
public class AVPlayerActivity extends BasePlayerActivity implements SurfaceHolder.Callback, View.OnTouchListener {

  public static final String TAG = AVPlayerActivity.class.getSimpleName();

  /**
   * Message codes for ControlsHandler. MESSAGE_CHANGE_CONTROLS carries the target DisplayState in
   * obj and uses arg1 = 1 for an immediate change; the other codes carry no data.
   */
  private static final int MESSAGE_CHANGE_CONTROLS = 10026;
  private static final int MESSAGE_LANDSCAPE_TIMEOUT = 10029;
  private static final int MESSAGE_SEEKBAR_PAUSE = 10032;
  private static final int MESSAGE_SEEKBAR_RESET = 10033;
  private static final int MESSAGE_TOUCH_TIMEOUT = 10034;
  private static final int MESSAGE_PLAY_NEXT = 10036;
  private static final int MESSAGE_PLAY_PREV = 10037;

  /**
   * Message codes for PlaybackHandler, whose processMessage does nothing while no activity is
   * attached; onPause pauses that handler and onResume attaches and resumes it.
   */
  private static final int PAUSE_MESSAGE_SELECT_LOCAL_RENDERER = 15;
  private static final int PAUSE_MESSAGE_UPDATE_NOW_PLAYING = 12002;
  private static final int PAUSE_MESSAGE_ON_START_PLAYBACK = 12004;
  private static final int PAUSE_MESSAGE_UPDATE_MUSIC_PLAYER_UI = 12005;
  private static final int PAUSE_MESSAGE_SET_BACKGROUND_ICON = 12006;
  private static final int PAUSE_MESSAGE_SHOW_BEAM_ERROR = 12007;
  private static final int PAUSE_MESSAGE_RESET_PROGRESS = 12008;
  private static final int PAUSE_MESSAGE_SETUP_CONTENT_SPECIFIC_VIEW = 12009;


  /**
   * Only addBookmark has an effect; the edit, delete and cancel callbacks from the dialog are
   * empty.
   */
  private final BookmarksDialogFragment.BookmarkActionListener bookmarkListener = new BookmarksDialogFragment.BookmarkActionListener() {
    @Override
    public void addBookmark(int idx, String title) {
      // The dialog index is not used; the bookmark describes the current queue item.
      addVideoBookmark(title);
    }

    @Override
    public void editBookmark(int idx, String oldTitle, String newTitle) {
    }

    @Override
    public void deleteBookmark(int idx, String title) {
    }

    @Override
    public void cancelAdd(int idx, String title) {
    }

    @Override
    public void cancelDialog(int idx, String title) {
    }
  };


  /**
   * Seek bar range, set as the bar's max in onCreate, so a progress value is a percentage of the
   * duration from 0 to 100.
   */
  private static final Integer progressMax = 100;

  private final boolean fullscreenLocked = false;
  /**
   * A confirmed single tap toggles between the controls state and the fullscreen state of the
   * current orientation.
   */
  private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      Logger.debug(TAG, "onSingleTapConfirmed " + String.valueOf(displayState));
      // From fullscreen, a tap brings the controls back and restarts the hide timer. Going
      // fullscreen by tap needs a ready queue and a controls fragment that is not the music one,
      // so audio playback never hides its controls this way.
      if (isFullscreenState(displayState)) {
        setDisplayState(getControlsState(orientation));
        scheduleToHideControls(false, null, true);
      } else if (BeamPlaybackManager.getInstance().isQueueReady() && getPlayerControlsFragment() != null && !(getPlayerControlsFragment() instanceof MusicPlayerControlsFragment)) {
        setDisplayState(getFullscreenState(orientation));
      }
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // Double taps are consumed without action; GestureDetector reports no confirmed single tap
      // for either tap of a double tap, so they do not toggle the controls.
      return true;
    }
  };

  PlaybackHandler playbackHandler = new PlaybackHandler();
  /**
   * Snapshot of duration, position and pause state taken in onPause and written out by
   * onSaveInstanceState; onStop also reads position.
   */
  int duration = 0;
  int position = 0;
  boolean paused = false;


  /**
   * Last status applied by the switchTo*Mode methods: "stopped", "paused" or "playing". Starting
   * empty means the first report of any status runs its switch.
   */
  String playbackState = "";

  /**
   * True while a finger is on the seek bar; onProgressChanged then only moves the elapsed label,
   * and the seek is sent once, from onStopTrackingTouch.
   */
  protected boolean seekBarTracking;
  /**
   * Timers for hiding controls, the touch window and the orientation lock;
   * removeCallbacksAndMessages in onPause clears them all.
   */
  private final ControlsHandler controlsHandler = new ControlsHandler(this);
  /**
   * Handles the skip buttons, the beam button and the overlay play and pause buttons; layout click
   * handlers reach it through playerOnClick.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.video_skip_back_interval) {
        skipBackward();
      } else if (v.getId() == R.id.video_skip_ff_interval) {
        skipForward();
      } else if (v.getId() == R.id.ibt_beamit) {
        showRendererSelection();
        // The data container is shown along with the renderer selection only in landscape
        // controls; portrait controls already show it in onEnterPortraitControls.
        if (displayState.equals(DisplayState.LANDSCAPE_CONTROLS)) {
          setDataContainerVisibility(View.VISIBLE);
        }
      } else if (v.getId() == R.id.ibt_play_surface_overlay) {
        playCurrentItem();
      } else if (v.getId() == R.id.ibt_pause_surface_overlay) {
        PlayerControlsFragment controls = getPlayerControlsFragment();
        if (controls != null) {
          controls.sendPlayControlMessage("pause");
        }
      }
    }

    private void skipForward() {
      Logger.debug(TAG, "onFFKey()");
      // Skips forward by 30000 from the manager's elapsed value, e.g. 95000 becomes 125000; the
      // value is passed on as is.
      int newPos = BeamPlaybackManager.getInstance().getElapsed() + 30000;
      BeamPlaybackManager.getInstance().setPlaybackPosition(newPos);
    }

    private void skipBackward() {
      Logger.debug(TAG, "onRWKey()");
      // Skips back by 10000 and clamps at zero, e.g. an elapsed value of 4000 gives -6000 and then
      // 0.
      int newPos = BeamPlaybackManager.getInstance().getElapsed() - 10000;
      if (newPos < 0) {
        newPos = 0;
      }
      BeamPlaybackManager.getInstance().setPlaybackPosition(newPos);
    }
  };


  private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      Logger.verbose(TAG, "onStartTrackingTouch");
      seekBarTracking = true;
      // ControlsHandler only logs MESSAGE_SEEKBAR_PAUSE, so this delayed message changes nothing
      // on screen.
      controlsHandler.sendEmptyMessageDelayed(MESSAGE_SEEKBAR_PAUSE, 200);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      seekBarTracking = false;
      // Converts bar progress to a percentage for seekTo; with progressMax at 100 the result
      // equals the progress, e.g. 37 gives 37%. The multiply is done in long.
      final long seekTo = seekBar.getProgress() * 100L / progressMax;
      Logger.verbose(TAG, "onStopTrackingTouch seekTo = " + seekTo + "%");
      seekTo((int) seekTo);
      // Moves the elapsed label to the released position in duration units, e.g. a duration of
      // 240000 at progress 37 gives 88800. Passing -2 as duration leaves the duration label
      // unchanged.
      final long seekDuration = (long) BeamPlaybackManager.getInstance().getDuration() * seekBar.getProgress() / progressMax;
      setPositionAndDuration((int) seekDuration, -2);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // The programmatic setProgress calls in setProgress and initProgress arrive with fromUser
      // false and are ignored here.
      if (fromUser) {
        Logger.verbose(TAG, "onProgressChanged: value= " + progress);
        final long seekDuration = (long) BeamPlaybackManager.getInstance().getDuration() * progress / progressMax;
        // Without a tracked drag, such as key input on the bar, the seek is sent at once. The
        // percentage is rebuilt from seekDuration: 240000 * 37 / 100 = 88800, then 100 * 88800 /
        // 240000 = 37.
        if (!seekBarTracking) {
          final int seekTo = (int) (100 * seekDuration / BeamPlaybackManager.getInstance().getDuration());
          seekTo(seekTo);
        }
        setPositionAndDuration((int) seekDuration, -2);
      }
    }
  };

  /**
   * Set by scheduleProgressReset when next or previous starts an item, and cleared 2500 ms later
   * by PAUSE_MESSAGE_RESET_PROGRESS or by PAUSE_MESSAGE_SELECT_LOCAL_RENDERER.
   */
  protected boolean progressIndicatorActive;
  /**
   * Latest size reported by surfaceChanged for the player surface; while it is (0, 0)
   * isSurfaceUpdateNeeded reports no change.
   */
  private Point surfaceSize = new Point(0, 0);
  /**
   * Surface size applied by setVideoContainerLayout when the video size is known. updateControls,
   * updatePlayState and onQueueCompleted set it back to (0, 0) so the next size check forces a new
   * layout.
   */
  private Point targetSize = new Point(0, 0);

  /**
   * Pixel size for the renderer icon in the beaming overlay, read from dimension resources in
   * onCreate.
   */
  private Point thumbSize;
  /**
   * Recreated in each onResume; onTouch feeds it every touch on the content view.
   */
  private GestureDetector gestureDetector;
  /**
   * Weak self reference set in onCreate; getActiveActivity hands it out only while the activity is
   * resumed, so the fragment getters return null otherwise.
   */
  private WeakReference<AVPlayerActivity> activityRef = null;
  // generation counter; delayed overlay updates older than the latest one are dropped
  AtomicInteger pendingCount = new AtomicInteger();

  public AVPlayerActivity() {
    duration = 0;
  }

  /**
   * Builds a JSON record for the current queue item, appends it with the given title to the
   * application's video bookmark list, and stores the list back. Nothing is stored when the queue
   * has no current item.
   */
  private void addVideoBookmark(String bookmarkTitle) {
    List<BookmarkEntry2> bookmarks = ((TwonkyBeamApplication) getApplication()).getVideoBookmarks();
    BeamInfo beamInfo = BeamPlaybackManager.getInstance().getPlayerQueue().getCurrentItem();
    if (beamInfo != null) {
      final JSONObject jsonItem = new JSONObject();
      try {
        jsonItem.put("type", "video");
        jsonItem.put("version", "1.0");
        jsonItem.put("url", beamInfo.getUrl());
        jsonItem.put("title", beamInfo.getTitle());
        jsonItem.put("thumbnail_url", beamInfo.getParentId());
        jsonItem.put("provider_url", beamInfo.getUrl());
        // In org.json, putting a null value removes the key, so dom_element never appears in the
        // stored string.
        jsonItem.put("dom_element", null);
        // The item duration is cast to int and stored as formatted text, not as a number.
        jsonItem.put("duration", DurationFormatter.formatDuration((int) beamInfo.getDuration(), false));
        jsonItem.put("description", beamInfo.getGenre());
      } catch (JSONException e) {
        Logger.warn(TAG, "Exception while writing custom videobookmark JSON: " + e.getMessage());
      }
      // A JSONException stops filling the record, but the entry is still added and holds only the
      // keys written before the failure.
      bookmarks.add(new BookmarkEntry2(bookmarkTitle, jsonItem.toString()));
      ((TwonkyBeamApplication) getApplication()).setVideoBookmarks(bookmarks);
    }
  }

  /**
   * Loads an icon off the UI thread and shows it sharp in the first ImageView and blurred in the
   * second. opaqueRef is a drawable resource id (Integer) or an image URL (String); anything else,
   * null included, leads to the default icon in both views.
   */
  private void loadAlbumArt(final Object opaqueRef, final ImageView playerAlbumArt, final ImageView backgroundAlbumArt) {
    AsyncTask<Void, Void, Bitmap[]> blurBitmaps = new AsyncTask<Void, Void, Bitmap[]>() {

      @Override
      protected Bitmap[] doInBackground(Void... params) {
        return loadBitmaps(params);
      }

      @Override
      protected void onPostExecute(Bitmap[] bitmaps) {
        showBitmaps(bitmaps);
      }

      protected Bitmap[] loadBitmaps(Void... v) {
        // Slot 0 holds the sharp bitmap and slot 1 the blurred copy; a slot left null makes
        // showBitmaps fall back to the default icon for that view.
        Bitmap[] albumArtBitmap = new Bitmap[] {
            null, null
        };
        if (opaqueRef instanceof Integer) {
          int iconId = ((Integer) opaqueRef).intValue();
          try {
            // Picasso's get() loads synchronously, which fits here because doInBackground runs on
            // a worker thread.
            albumArtBitmap[0] = TwonkyBeamApplication.picasso.load(iconId).get();
          } catch (IOException e) {
            // A failed load returns both slots empty and no blur is attempted.
            return albumArtBitmap;
          }
        } else if (opaqueRef instanceof String) {
          String iconUrl = (String) opaqueRef;
          try {
            albumArtBitmap[0] = TwonkyBeamApplication.picasso.load(iconUrl).get();
          } catch (IOException e) {
            return albumArtBitmap;
          }
        } else {
          return albumArtBitmap;
        }
        // The blurred copy is made only from a bitmap that loaded.
        albumArtBitmap[1] = BitmapUtils.createBlurredBitmap(albumArtBitmap[0]);
        return albumArtBitmap;
      }

      protected void showBitmaps(final Bitmap[] bitmap) {
        // onPostExecute already runs on the UI thread, so runOnUiThread executes this runnable at
        // once.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (bitmap[0] != null) {
              playerAlbumArt.setImageBitmap(bitmap[0]);
            } else {
              // The default icon follows the queue type: the music icon for audio queues, the
              // video icon for any other type.
              int iconId = getDefaultIconResource();
              TwonkyBeamApplication.picasso.load(iconId).resizeDimen(R.dimen.music_player_main_album_art_width, R.dimen.music_player_main_album_art_height)
                  .centerCrop().into(playerAlbumArt);

            }
            if (bitmap[1] != null) {
              backgroundAlbumArt.setImageBitmap(bitmap[1]);
            } else {
              int iconId = getDefaultIconResource();
              TwonkyBeamApplication.picasso.load(iconId).resizeDimen(R.dimen.item_background_big_width, R.dimen.item_background_big_height).centerCrop()
                  .into(backgroundAlbumArt);
            }
          }
        });
      }
    };

    // AsyncTask.execute throws RejectedExecutionException when its executor refuses the task; the
    // art then stays unchanged.
    try {
      blurBitmaps.execute();
    } catch (RejectedExecutionException e) {
      Logger.warn(TAG, "appluBlur, async task failed: "+e.getLocalizedMessage());
    }

  }

  /**
   * Seeking and pausing are allowed only when the duration is positive, the now-playing item is
   * random access or unknown, and the renderer is available or unknown. A duration of 0 returns
   * false at once, so setProgress then disables the seek bar.
   */
  private boolean canSeekPauseCurrentItem() {
    boolean ret = false;
    final int trackDuration = BeamPlaybackManager.getInstance().getDuration();
    if (trackDuration <= 0) {
      Logger.verbose(TAG, "canSeekPauseCurrentItem() getDuration = 0 ");
    } else {
      final BeamInfo beamInfo = BeamPlaybackManager.getInstance().getNowPlaying();
      if (beamInfo == null || beamInfo.isRandomAccess()) {
        final RendererInfo rendererInfo = BeamPlaybackManager.getInstance().getRendererInfo();
        if (rendererInfo == null || rendererInfo.isAvailable()) {
          Logger.verbose(TAG, "canSeekPauseCurrentItem() returning: " + true);
          ret = true;
        }
      }
    }

    return ret;
  }

  /**
   * Applies a DisplayState from MESSAGE_CHANGE_CONTROLS. Fullscreen states are taken only when
   * immediate, or when touchActive is false and the overlay is not showing its progress child;
   * otherwise the request is dropped. Controls states are applied after cancelling any pending
   * hide.
   */
  private void changeControls(DisplayState nextState, boolean immediate) {
    Logger.debug(TAG, "changeControls() to " + nextState + " force flag " + immediate);
    switch (nextState) {
      case LANDSCAPE_FULLSCREEN:
        // && binds tighter than ||, so immediate alone is enough to enter fullscreen.
        if (immediate || !controlsHandler.touchActive && !isOverlayIdle()) {
          setDisplayState(DisplayState.LANDSCAPE_FULLSCREEN);
        }
        break;
      case PORTRAIT_FULLSCREEN:
        if (immediate || !controlsHandler.touchActive && !isOverlayIdle()) {
          setDisplayState(DisplayState.PORTRAIT_FULLSCREEN);
        }
        break;
      case LANDSCAPE_CONTROLS:
        // Pending hide requests are matched by their DisplayState object, so both fullscreen
        // targets are cancelled before the controls appear.
        controlsHandler.removeMessages(MESSAGE_CHANGE_CONTROLS, DisplayState.LANDSCAPE_FULLSCREEN);
        controlsHandler.removeMessages(MESSAGE_CHANGE_CONTROLS, DisplayState.PORTRAIT_FULLSCREEN);
        setDisplayState(DisplayState.LANDSCAPE_CONTROLS);
        break;
      // Every other state, NONE included, ends in portrait controls.
      default:
        controlsHandler.removeMessages(MESSAGE_CHANGE_CONTROLS, DisplayState.LANDSCAPE_FULLSCREEN);
        controlsHandler.removeMessages(MESSAGE_CHANGE_CONTROLS, DisplayState.PORTRAIT_FULLSCREEN);
        setDisplayState(DisplayState.PORTRAIT_CONTROLS);
        break;
    }
  }

  /**
   * Shows the seek bar, time labels and control container; the skip buttons and the overlay
   * animator are shown only for video items.
   */
  private void controlsIn() {
    Logger.debug(TAG, "controlsIn() ");

    // The beam error container is hidden in landscape and shown in portrait; any other orientation
    // value leaves it as it is.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      showBeamError(View.GONE);
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      showBeamError(View.VISIBLE);
    }

    findViewById(R.id.wizard_progress_time_container).setVisibility(View.VISIBLE);
    findViewById(R.id.video_seekbar_elapsed).setVisibility(View.VISIBLE);
    findViewById(R.id.video_seekbar_duration).setVisibility(View.VISIBLE);
    findViewById(R.id.playback_progress_bar).setVisibility(View.VISIBLE);
    if (startupInfo.playItemType == ObjectType.VIDEO) {
      findViewById(R.id.wizard_skip_interval_container).setVisibility(View.VISIBLE);
    }
    findViewById(R.id.wizard_playback_controls_container).setVisibility(View.VISIBLE);
    final View mask = findViewById(R.id.va_video_surface_overlay_controls);
    if (startupInfo.playItemType.equals(ObjectType.VIDEO)) {
      mask.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Hides every control, the data container and the beam error area for landscape fullscreen,
   * closing any open volume popup first.
   */
  private void controlsOutLandscape() {
    Logger.debug(TAG, "controlsOutLandscape() ");

    PlayerControlsFragment controls = getPlayerControlsFragment();
    if (controls != null) {
      controls.hideVolumeControls(null);
    }

    findViewById(R.id.wizard_progress_time_container).setVisibility(View.GONE);
    findViewById(R.id.video_seekbar_elapsed).setVisibility(View.GONE);
    findViewById(R.id.video_seekbar_duration).setVisibility(View.GONE);
    findViewById(R.id.wizard_skip_interval_container).setVisibility(View.GONE);

    findViewById(R.id.playback_progress_bar).setVisibility(View.GONE);
    findViewById(R.id.wizard_playback_controls_container).setVisibility(View.GONE);
    final View mask = findViewById(R.id.va_video_surface_overlay_controls);
    if (startupInfo.playItemType.equals(ObjectType.VIDEO)) {
      mask.setVisibility(View.GONE);
    }

    showBeamError(View.GONE);

    setDataContainerVisibility(View.GONE);
  }

  /**
   * Portrait fullscreen hides the time labels, skip buttons and overlay but keeps the control
   * container visible.
   */
  private void controlsOutPortrait() {
    Logger.debug(TAG, "controlsOutPortrait() ");

    findViewById(R.id.wizard_progress_time_container).setVisibility(View.GONE);
    findViewById(R.id.video_seekbar_elapsed).setVisibility(View.GONE);
    findViewById(R.id.video_seekbar_duration).setVisibility(View.GONE);
    findViewById(R.id.wizard_skip_interval_container).setVisibility(View.GONE);

    // INVISIBLE rather than GONE keeps the seek bar's space in the layout, so the views below it
    // do not move.
    findViewById(R.id.playback_progress_bar).setVisibility(View.INVISIBLE);
    final View mask = findViewById(R.id.va_video_surface_overlay_controls);
    if (startupInfo.playItemType.equals(ObjectType.VIDEO)) {
      mask.setVisibility(View.GONE);
    }

    showBeamError(View.VISIBLE);
    findViewById(R.id.wizard_playback_controls_container).setVisibility(View.VISIBLE);
  }

  /**
   * Returns the factor that fits width x height inside the container without cropping, the smaller
   * of the two axis ratios: 1920x1080 into 1080x607 gives min(0.5625, 0.562) = 0.562. A zero
   * source side returns 1.
   */
  private double determineScale(final int width, final int height, final int containerWidth, final int containerHeight) {
    Logger.verbose(TAG, "determineScale() source " + width + " " + height + " target " + containerWidth + " " + containerHeight);
    double scale = 1.d;
    if (width != 0 && height != 0) {
      final double scaleX = containerWidth / (double) width;
      final double scaleY = containerHeight / (double) height;
      scale = Math.min(scaleX, scaleY);
    }

    return scale;
  }

  /**
   * Schedules the overlay to leave its progress child: video items switch to child 1 and stay
   * visible, while audio items hide the overlay. Each scheduled change runs only if no newer
   * overlay update came after it. It ends by making sure a hide timer is pending without
   * restarting one that already is.
   */
  private void dismissProgressIndication(final boolean force) {
    Logger.verbose(TAG, "dismissProgressIndication()");
    
    final ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.va_video_surface_overlay_controls);
    // The type is read now, so the delayed runnable acts on the queue type at scheduling time.
    final ObjectType playbackType = getPlayQueue().getObjectType();
    final int delay = 500;
    if (viewAnimator != null) {
      // While playing, the switch waits 500 ms when the progress child is showing and runs without
      // delay otherwise.
      if (BeamPlaybackManager.getInstance().isPlaying()) {
        Logger.debug(TAG, "dismissProgressIndication() playing postDelayed " + (viewAnimator.getDisplayedChild() != 0 ? 0 : delay));
        viewAnimator.postDelayed(new Runnable() {

          // Each delayed overlay update takes a new generation number when it is created, not when
          // it runs. A later update, or a clearLastError call, therefore supersedes this one.
          final int pendingIndex = pendingCount.incrementAndGet();

          @Override
          public void run() {
            if (pendingIndex < pendingCount.get()) {
              return;
            }

            if (ObjectType.AUDIO.equals(playbackType)) {
              // postDelayed already runs this on the UI thread, so runOnUiThread executes the
              // inner runnable at once.
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  viewAnimator.setVisibility(View.GONE);
                }
              });
            }
            else{
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  viewAnimator.setDisplayedChild(1);
                  viewAnimator.setVisibility(View.VISIBLE);
                }
              });
            }
          }
        }, (viewAnimator.getDisplayedChild() == 0) ? 500 : 0);
      } else {
        // When not playing, a progress child that is still showing is kept for 30000 ms unless
        // force is set; otherwise the wait is 500 ms. showError passes force, so an error replaces
        // the progress child after 500 ms instead.
        final int delayTime = (viewAnimator.getDisplayedChild() == 0 && !force) ? 30000 : 500;
        Logger.debug(TAG, "dismissProgressIndication() stopped postDelayed " + delayTime);
        viewAnimator.postDelayed(new Runnable() {

          final int pendingIndex = pendingCount.incrementAndGet();

          @Override
          public void run() {
            if (pendingIndex < pendingCount.get()) {
              return;
            }

            if (ObjectType.AUDIO.equals(playbackType)) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  viewAnimator.setVisibility(View.GONE);
                }
              });
            }
            else{
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  viewAnimator.setDisplayedChild(1);
                  viewAnimator.setVisibility(View.VISIBLE);
                }
              });
            }
          }
        }, delayTime);
      }
    }
    // restart is false, so a hide timer that is already pending keeps its original time.
    scheduleToHideControls(false, null, false);
  }

  @Override
  public final boolean dispatchTouchEvent(final MotionEvent ev) {
    Logger.debug(TAG, "dispatchTouchEvent");
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      controlsHandler.touchActive = true;
      controlsHandler.removeMessages(MESSAGE_TOUCH_TIMEOUT);
      Logger.debug(TAG, "dispatchTouchEvent() start touch timeout");
      controlsHandler.sendEmptyMessageDelayed(MESSAGE_TOUCH_TIMEOUT, 4000L);
      scheduleToHideControls(false, null, true);
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Used when switching to video: drops the renderer selection and refreshes the background icon
   * from the current item.
   */
  private void doCleanupAudioPlayback() {
    Logger.debug(TAG, "doCleanupAudioPlayback()");
    applyRendererSelection((RendererInfo) null);
    setIcon(null);
  }

  /**
   * Used when switching to audio: hides the video surface and skip buttons and drops the renderer
   * selection.
   */
  private void doCleanupVideoPlayback() {
    Logger.debug(TAG, "doCleanupVideoPlayback()");
    setPlayerSurfaceVisibility(View.INVISIBLE);
    applyRendererSelection((RendererInfo) null);
    final View skipInterval = findViewById(R.id.wizard_skip_interval_container);
    if (skipInterval != null) {
      skipInterval.setVisibility(View.GONE);
    }
  }

  /**
   * rendererInfo must not be null. The cover is shown in both cases; the song metadata is shown
   * only for a local renderer.
   */
  private void doEnableAudioPlayback(RendererInfo rendererInfo) {
    Logger.debug(TAG, "doEnableAudioPlayback()");
    final View coverLayout = findViewById(R.id.background_album_art_container);
    final View metadata = findViewById(R.id.music_player_main_metadata_container);
    if (rendererInfo.isLocalDevice()) {
      if (coverLayout != null) {
        coverLayout.setVisibility(View.VISIBLE);
        metadata.setVisibility(View.VISIBLE);
      }
    } else {
      if (coverLayout != null) {
        metadata.setVisibility(View.GONE);
        coverLayout.setVisibility(View.VISIBLE);
      }
    }
    final View skipInterval = findViewById(R.id.wizard_skip_interval_container);
    if (skipInterval != null) {
      skipInterval.setVisibility(View.GONE);
    }
    // Fragments are tagged with the ObjectType name, and getPlayerControlsFragment finds the
    // active controls by these tags.
    Fragment fragment = new MusicPlayerControlsFragment();
    ((MusicPlayerControlsFragment) fragment).setPlayerController(getPlayQueue());
    if (getSupportFragmentManager().findFragmentByTag(ObjectType.AUDIO.name()) == null) {
      // replace removes whatever fragment is in the container, such as the video controls. commit
      // only schedules the transaction, so a second call before it runs still finds no AUDIO
      // fragment.
      getSupportFragmentManager().beginTransaction().replace(R.id.wizard_playback_controls_container, fragment, ObjectType.AUDIO.name()).commit();
    }
  }

  /**
   * Does nothing for a null renderer. A local renderer gets a visible surface and a hidden cover;
   * a remote one hides the surface and shows the cover without metadata. Video controls are
   * installed unless a VIDEO-tagged fragment exists.
   */
  private void doEnableVideoPlayback(RendererInfo rendererInfo) {
    if (rendererInfo != null) {
      Logger.debug(TAG, "doEnableVideoPlayback(), isLocal=" + rendererInfo.isLocalDevice());
      final SurfaceView surfaceFrame = (SurfaceView) findViewById(R.id.wizard_player_surface);
      final View coverLayout = findViewById(R.id.background_album_art_container);
      final View metadata = findViewById(R.id.music_player_main_metadata_container);
      if (rendererInfo.isLocalDevice()) {
        if (surfaceFrame != null) {
          surfaceFrame.setVisibility(View.VISIBLE);
        }
        if (coverLayout != null) {
          coverLayout.setVisibility(View.INVISIBLE);
        }
      } else {
        if (surfaceFrame != null) {
          surfaceFrame.setVisibility(View.INVISIBLE);
        }
        if (coverLayout != null) {
          metadata.setVisibility(View.GONE);
          coverLayout.setVisibility(View.VISIBLE);
        }
      }
      Fragment fragment = new VideoPlayerControlsFragment();
      if (getSupportFragmentManager().findFragmentByTag(ObjectType.VIDEO.name()) == null) {
        getSupportFragmentManager().beginTransaction().replace(R.id.wizard_playback_controls_container, fragment, ObjectType.VIDEO.name()).commit();
      }
      if (!isFullscreenState(null)) {
        final View skipInterval = findViewById(R.id.wizard_skip_interval_container);
        if (skipInterval != null) {
          skipInterval.setVisibility(View.VISIBLE);
        }
      }
    }

  }

  /**
   * Closes the activity when onDerivedIntent receives the close-completed notice.
   */
  private void finishActivity() {
    super.finish();
  }

  /**
   * Asks the manager to play; togglePausePlay uses it when playback is neither running nor paused.
   */
  private void applyRenderer() {
    BeamPlaybackManager.getInstance().play();
  }

  /**
   * The seek listener is attached or detached at once, while setEnabled on the bar and both skip
   * buttons is posted to each view's queue and takes effect after the current callback returns.
   */
  private void enableSeekBar(final boolean enabled) {
    Logger.debug(TAG, "enableSeekBar() " + enabled);
    final SeekBar seekBar = (SeekBar) findViewById(R.id.playback_progress_bar);
    if (seekBar != null) {
      if (enabled) {
        seekBar.setOnSeekBarChangeListener(seekBarListener);
      } else {
        seekBar.setOnSeekBarChangeListener(null);
      }
      seekBar.post(new Runnable() {
        @Override
        public void run() {
          seekBar.setEnabled(enabled);
        }
      });
    }
    final View backward = findViewById(R.id.video_skip_back_interval);
    if (backward != null) {
      backward.post(new Runnable() {
        @Override
        public void run() {
          backward.setEnabled(enabled);
        }
      });
    }
    final View forward = findViewById(R.id.video_skip_ff_interval);
    if (forward != null) {
      forward.post(new Runnable() {
        @Override
        public void run() {
          forward.setEnabled(enabled);
        }
      });
    }
  }

  /**
   * Returns this activity only while activityRef holds it and isResumed is true; each fragment
   * getter below relies on it and returns null otherwise.
   */
  private AVPlayerActivity getActiveActivity() {
    AVPlayerActivity activity = activityRef.get();
    return activity != null && activity.isResumed() ? activity : null;
  }

  /**
   * Looks up the tab host by its fixed tag; returns null when it is absent, of another type, or
   * when the activity is not resumed.
   */
  protected AVTabHostFragment getTabHostFragment() {
    AVPlayerActivity activity = getActiveActivity();
    if (activity != null) {
      Fragment f = activity.getSupportFragmentManager().findFragmentByTag("TAG_AVPLAYER_TABHOST");
      if (f != null && f instanceof AVTabHostFragment) {
        return (AVTabHostFragment) f;
      }
    }

    return null;
  }

  /**
   * The VIDEO-tagged fragment is checked before the AUDIO-tagged one, so if both exist the video
   * controls are returned.
   */
  protected PlayerControlsFragment getPlayerControlsFragment() {
    AVPlayerActivity activity = getActiveActivity();
    if (activity != null) {
      Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(ObjectType.VIDEO.name());
      if (fragment != null && fragment instanceof PlayerControlsFragment) {
        return (PlayerControlsFragment) fragment;
      }
      fragment = activity.getSupportFragmentManager().findFragmentByTag(ObjectType.AUDIO.name());
      if (fragment != null && fragment instanceof PlayerControlsFragment) {
        return (PlayerControlsFragment) fragment;
      }
    }

    return null;
  }

  private Integer getDefaultIconResource() {
    return ObjectType.AUDIO.equals(getPlayQueue().getObjectType()) ? R.drawable.icon_preview_default_music : R.drawable.icon_preview_default_videos;
  }

  /**
   * Looks up the renderer list by the tag "rlf"; the instanceof check also rejects null.
   */
  @Override
  protected RendererListFragment getRendererListFragment() {
    AVPlayerActivity activity = getActiveActivity();
    if (activity != null) {
      Fragment rlf = activity.getSupportFragmentManager().findFragmentByTag("rlf");
      if (rlf instanceof RendererListFragment) {
        return (RendererListFragment) rlf;
      }
    }

    return null;
  }

  @Override
  public PlayerStartupInfo getStartupInfo() {
    return startupInfo;
  }

  /**
   * Finishes only for the action tm_handler_action with the extra tm_on_close_completed; any other
   * intent is ignored.
   */
  @Override
  protected void onDerivedIntent(Intent intent) {
    String action = intent.getAction();
    if ("tm_handler_action".equals(action)) {
      String data = intent.getStringExtra("tm_handler_extra");
      if ("tm_on_close_completed".equals(data)) {
        finishActivity();
      }
    }
  }

  /**
   * Blanks both time labels with -1 and sets the seek bar back to 0; used for the stopped state
   * and for MESSAGE_SEEKBAR_RESET.
   */
  private void initProgress() {
    Logger.debug(TAG, "initProgress");
    setPositionAndDuration(0, -1);
    final SeekBar seekBar = (SeekBar) findViewById(R.id.playback_progress_bar);
    if (seekBar != null) {
      seekBar.setProgress(0);
      seekBar.invalidate();
    }
  }

  /**
   * Chooses between the video surface and album art. A VIDEO queue that is ready shows the surface
   * and hides the art; anything else loads art for the current item and keeps the surface
   * invisible.
   */
  private void initRenderingViews() {
    final BeamPlaybackManager renderingSession = BeamPlaybackManager.getInstance();
    PlayQueue playlist = renderingSession.getPlayerQueue();
    ObjectType playItemType = playlist.getObjectType();
    boolean isLocalVideo = ObjectType.VIDEO.equals(playItemType) && renderingSession.isQueueReady();
    Logger.debug(TAG, "initRenderingViews, mode=" + (isLocalVideo ? "localVideo" : "others"));
    final RelativeLayout albumArtLayout = (RelativeLayout) findViewById(R.id.background_album_art_container);
    if (!isLocalVideo) {
      BeamInfo item = playlist.getCurrentItem();
      setIcon(item != null ? item.getParentId() : null);
      albumArtLayout.setVisibility(View.VISIBLE);
    } else {
      albumArtLayout.setVisibility(View.GONE);
    }
    SurfaceView surfaceView = (SurfaceView) findViewById(R.id.wizard_player_surface);
    if (surfaceView != null) {
      SurfaceHolder holder = surfaceView.getHolder();
      // SurfaceView's holder skips a callback that is already registered, so registering on every
      // onResume adds this activity only once.
      holder.addCallback(this);
      // setType is ignored on Android 3.0 and later, where the buffer type is chosen
      // automatically.
      holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      if (isLocalVideo) {
        surfaceView.setVisibility(View.VISIBLE);
      } else {
        surfaceView.setVisibility(View.INVISIBLE);
      }
    } else {
      Logger.debug(TAG, "initSurfaceView() no surface view");
    }
  }

  /**
   * Lets the controls fragment decide the action and maps its result code: 4 plays the next item,
   * 3 the previous one, 11 opens the renderer list, 1 plays the current item and 13 stops; 0 and
   * any other code do nothing here.
   */
  public void playerControlsOnClick(View v) {
    PlayerControlsFragment controlsFragment = getPlayerControlsFragment();
    if (controlsFragment != null) {
      int result = controlsFragment.onPlayerControlClick(v);
      if (result != 0) {
        if (result == 4) {
          playNextItem();
        } else if (result == 3) {
          playPreviousItem();
        } else if (result == 11) {
          showRendererSelection();
        } else if (result == 1) {
          playCurrentItem();
        } else if (result == 13) {
          this.stopPlayback2();
        }
      }
    }
  }

  /**
   * Fragments on the back stack are popped first. Otherwise leave() runs once, guarded by
   * isFinishing and isLeaving against repeated presses.
   */
  @Override
  public void onBackPressed() {
    Logger.debug(TAG, "onBackPressed() BackStackEntryCount " + getSupportFragmentManager().getBackStackEntryCount());

    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      super.onBackPressed();
    } else if (!isFinishing()) {
      Logger.debug(TAG, "onBackPressed() finishing");
      if (!isLeaving()) {
        leave();
      }
    }
  }

  /**
   * Portrait controls: normal window, controls placed below the video, buttons refreshed, renderer
   * list closed, and controls and data container shown. Passing PORTRAIT_CONTROLS as overrideState
   * lets a hide timer start when a video is playing.
   */
  @Override
  public void onEnterPortraitControls() {
    Logger.verbose(TAG, "applyPortraitState()");
    setFullscreen(false, orientation);
    updateTitleBar();
    setControlsLayout(orientation);
    applyRenderer(orientation, null, null);
    hideRendererSelection();
    controlsIn();
    setDataContainerVisibility(View.VISIBLE);
    scheduleToHideControls(false, DisplayState.PORTRAIT_CONTROLS, true);
  }

  /**
   * Landscape controls: shows the landscape music metadata, aligns the controls over the bottom of
   * the video, and starts a hide timer as in portrait.
   */
  @Override
  public void onEnterLandscapeControls() {
    Logger.verbose(TAG, "applyLandscapeState()");
    setMusicLandscapeMetadataVisibility(View.VISIBLE);
    setControlsLayout(orientation);
    applyRenderer(orientation, null, null);
    setFullscreen(false, orientation);
    updateTitleBar();
    hideRendererSelection();
    controlsIn();
    scheduleToHideControls(false, DisplayState.LANDSCAPE_CONTROLS, true);
  }

  /**
   * Landscape fullscreen switches the window to fullscreen and hides every control and the
   * renderer list.
   */
  @Override
  public void onEnterLandscapeFullscreen() {
    setFullscreen(true, orientation);
    updateTitleBar();
    controlsOutLandscape();
    hideRendererSelection();
    showBeamError(View.GONE);
  }

  /**
   * Portrait fullscreen keeps a normal window and the data container; only the overlay controls
   * retract.
   */
  @Override
  public void onEnterPortraitFullscreen() {
    Logger.verbose(TAG, "applyPortraitFullScreenState()");
    setFullscreen(false, orientation);
    updateTitleBar();
    setDataContainerVisibility(View.VISIBLE);
    controlsOutPortrait();
    hideRendererSelection();
  }

  /**
   * Hides the data container when portrait controls are left; onEnterPortraitControls and
   * onEnterPortraitFullscreen show it again.
   */
  @Override
  public void onLeavePortraitControls() {
    Logger.verbose(TAG, "cleanUpPortraitState()");
    setDataContainerVisibility(View.GONE);
  }

  @Override
  public void onLeaveLandscapeControls() {
    Logger.verbose(TAG, "cleanUpLandscapeState()");
    setMusicLandscapeMetadataVisibility(View.GONE);
  }

  /**
   * Restores the normal window and title bar after landscape fullscreen.
   */
  @Override
  public void onLeaveLandscapeFullscreen() {
    Logger.verbose(TAG, "onLeaveLandscapeFullscreen()");
    setFullscreen(false, orientation);
    updateTitleBar();
  }

  /**
   * Handles a rotation. The orientation field is updated first because every later call reads it.
   */
  @Override
  protected void applyConfigurationChange(Configuration newConfig) {
    Logger.debug(TAG, "applyConfigurationChange orientation " + newConfig.orientation);
    orientation = newConfig.orientation;

    // Outside landscape, pending hide requests are dropped only if one targets landscape
    // fullscreen; removeMessages without an object then clears every MESSAGE_CHANGE_CONTROLS,
    // portrait ones included.
    if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
      if (controlsHandler.hasMessages(MESSAGE_CHANGE_CONTROLS, DisplayState.LANDSCAPE_FULLSCREEN)) {
        controlsHandler.removeMessages(MESSAGE_CHANGE_CONTROLS);
      }
      setDisplayState(getDisplayStateForOrientation(orientation));
    } else {
      if (controlsHandler.hasMessages(MESSAGE_CHANGE_CONTROLS, DisplayState.LANDSCAPE_FULLSCREEN)) {
        // a pending switch to landscape fullscreen is applied right away
        controlsHandler.removeMessages(MESSAGE_CHANGE_CONTROLS);
        setDisplayState(DisplayState.LANDSCAPE_FULLSCREEN);
      } else {
        setDisplayState(getDisplayStateForOrientation(orientation));
      }
    }

    // Lays the video container out again for the new orientation and reruns the content setup for
    // the current item.
    applyOrientation(orientation);
    onActiveItemChanged(getPlayQueue().getCurrentItem());
  }

  /**
   * Order matters here: activityRef is set before any fragment lookup, initWindowAndLayout
   * inflates the layout before findViewById is used, and the seek bar starts at max 100, progress
   * 0 and disabled.
   */
  @Override
  public void onCreate(Bundle icicle) {
    Logger.debug(TAG, "onCreate");
    super.onCreate(icicle);

    activityRef = new WeakReference<>(this);

    ((TwonkyBeamApplication) getApplication()).registerAppExitListener(this);

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    thumbSize = new Point(
        (int) getResources().getDimension(R.dimen.wizard_now_beaming_to_device_thumb_width),
        (int) getResources().getDimension(R.dimen.wizard_now_beaming_to_device_thumb_height));
    // force is false, so a renderer already set on the manager with the same model name is kept.
    setRenderingSession(startupInfo.renderer, false);
    initWindowAndLayout();
    updateTitleBar();
    final SeekBar seekBar = (SeekBar) findViewById(R.id.playback_progress_bar);
    if (seekBar != null) {
      seekBar.setMax(progressMax);
      seekBar.setProgress(0);
      enableSeekBar(false);
    }
    // -1 for both blanks the elapsed and duration labels.
    setPositionAndDuration(-1, -1);
    // longDelay gives the first hide timer 8000 ms instead of 4000; it is queued only for a
    // playing video.
    scheduleToHideControls(true, null, true);
    // The screen stays on from the start; switchToPausedMode and switchToStoppedMode clear the
    // flag, and switchToPlaybackMode sets it again for video.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

    ActivityRegistry.getInstance(this).register(this);
  }

  /**
   * The bookmark menu is inflated only for an unprotected current item whose URL starts with
   * "http", which also matches https.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Logger.verbose(TAG, "onCreateOptionsMenu()");
    //bookmarking is allowed for unprotected http resources
    BeamInfo beamInfo = getPlayQueue().getCurrentItem();
    if (beamInfo != null && !beamInfo.isProtected() && !TextUtils.isEmpty(beamInfo.getUrl()) && beamInfo.getUrl().indexOf("http") == 0) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.player_menu, menu);
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Playback is stopped and reset when the activity is destroyed, unless isRepeatedErrorHandled
   * reports true.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.debug(TAG, "onDestroy");
    if (!isRepeatedErrorHandled()) {
      BeamPlaybackManager.getInstance().stop();
      BeamPlaybackManager.getInstance().reset();
    }

    ActivityRegistry.getInstance(this).unregister(this);
  }

  /**
   * All three play/pause keys toggle, stop acts as back, and next and previous move in the queue.
   * Fast forward and rewind step by 5 percentage points of the duration; any other key goes to the
   * superclass.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Logger.debug(TAG, "onKeyDown code " + keyCode + " event " + event.toString());

    boolean handled = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
        Logger.debug(TAG, "onKeyDown() KEYCODE_MEDIA_PAUSE");
        togglePausePlay();
        break;
      case KeyEvent.KEYCODE_MEDIA_PLAY:
        Logger.debug(TAG, "onKeyDown() KEYCODE_MEDIA_PLAY");
        togglePausePlay();
        break;
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        Logger.debug(TAG, "onKeyDown() KEYCODE_MEDIA_PLAY_PAUSE");
        togglePausePlay();
        break;
      case KeyEvent.KEYCODE_MEDIA_STOP:
        Logger.debug(TAG, "onKeyDown() KEYCODE_MEDIA_STOP");
        onBackPressed();
        break;
      case KeyEvent.KEYCODE_MEDIA_NEXT:
        Logger.debug(TAG, "onKeyDown() KEYCODE_MEDIA_NEXT");
        playNextItem();
        break;
      case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        Logger.debug(TAG, "onKeyDown() KEYCODE_MEDIA_PREVIOUS");
        playPreviousItem();
        break;
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        Logger.debug(TAG, "onKeyDown() KEYCODE_MEDIA_FAST_FORWARD");
        final int duration = BeamPlaybackManager.getInstance().getDuration();
        if (duration > 0) {
          // Elapsed as a percentage plus 5: 58000 of 60000 gives 96 + 5 = 101, which moves to the
          // next item, while 57000 gives 95 + 5 = 100, which seeks to the end.
          final int seekValue = BeamPlaybackManager.getInstance().getElapsed() * 100 / duration + 5;
          if (seekValue > 100) {
            playNextItem();
          } else {
            seekTo(seekValue);
          }
        }
        break;
      case KeyEvent.KEYCODE_MEDIA_REWIND:
        Logger.debug(TAG, "onKeyDown() KEYCODE_MEDIA_REWIND");
        final int durationRw = BeamPlaybackManager.getInstance().getDuration();
        if (durationRw > 0) {
          // Percentage minus 5, floored at 0: 3% gives -2, so the seek goes to 0.
          final int seekValue = BeamPlaybackManager.getInstance().getElapsed() * 100 / durationRw - 5;
          if (seekValue > 0) {
            seekTo(seekValue);
          } else {
            seekTo(0);
          }
        }
        break;
      default:
        handled = super.onKeyDown(keyCode, event);
        break;
    }

    return handled;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Logger.debug(TAG, "onNewIntent");
    // The new intent replaces startupInfo, may reset the manager for a different renderer, and
    // refreshes the play and renderer views.
    super.onNewIntent(intent);
    handlePrivateIntent(intent);
  }

  /**
   * Loads the next queue item on a worker thread and plays it on the UI thread. The jump buttons
   * are updated with true before the load and with false after it, and clearLastError shows the
   * progress child in the meantime.
   */
  private void playNextItem() {
    Logger.debug(TAG, "onNextKey()");
    PlayerControlsFragment controlsFragment = getPlayerControlsFragment();
    if (controlsFragment != null && controlsFragment.isVisible()) {
      controlsFragment.setJumpButtonsVisibility(View.VISIBLE, false, true);
    }
    clearLastError();
    AsyncTask<Void, Void, BeamInfo> loadNextItem = new AsyncTask<Void, Void, BeamInfo>() {
      protected BeamInfo doInBackground(Void... items) {
        return loadNext();
      }

      protected void onPostExecute(BeamInfo result) {
        applyNext(result);
      }

      protected BeamInfo loadNext() {
        // getNextItem runs in doInBackground, off the UI thread.
        return getPlayQueue().getNextItem();
      }

      protected void applyNext(BeamInfo next) {
        // Marks the progress indicator as active for the next 2500 ms.
        scheduleProgressReset();
        // If there is no next item or it cannot be played, the overlay is dismissed and the
        // manager is stopped and reset.
        if (!playItem(next)) {
          dismissProgressIndication(false);
          releaseRenderingSession();
        }
        refreshTabHostFragment();
        PlayerControlsFragment controlsFragment = getPlayerControlsFragment();
        if (controlsFragment != null && controlsFragment.isVisible()) {
          controlsFragment.setJumpButtonsVisibility(View.VISIBLE, false, false);
        }
      }

    };
    loadNextItem.execute();
  }

  /**
   * Opens the add-bookmark dialog for the current item and reports the menu item as handled.
   * Without a current item, or for other menu items, the superclass decides. A null item is logged
   * and reported as handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    if (item == null) {
      Logger.warn(TAG, "onOptionsItemSelected. item is null!");
    } else {
      Logger.verbose(TAG, "onOptionsItemSelected, title: " + item.getTitle());

      // Bookmark Video
      if (R.id.bookmark_video_menu_button == item.getItemId()) {
        BeamInfo beamInfo = BeamPlaybackManager.getInstance().getPlayerQueue().getCurrentItem();
        if (beamInfo != null) {
          new BookmarksDialogFragment(BookmarksDialogFragment.BookmarksDialogType.ADD_VIDEO_BOOKMARK, 0, beamInfo.getTitle(), bookmarkListener).show(getSupportFragmentManager(),
              BookmarksDialogFragment.TAG);
          return handled;
        }
      }
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onPause() {
    Logger.debug(TAG, "onPause");
    PlayerControlsFragment controlsFragment = getPlayerControlsFragment();
    if (controlsFragment != null) {
      controlsFragment.hideVolumeControls(null);
    }
    super.onPause();

    // The resume snapshot is taken only when onStop has not already recorded a stop position. The
    // duration is kept in startupInfo.queueIndex, which onResume reads back as the total for
    // setProgress.
    if (startupInfo.stopPosition <= 0) {
      paused = BeamPlaybackManager.getInstance().isPaused();
      position = BeamPlaybackManager.getInstance().getElapsed();
      duration = BeamPlaybackManager.getInstance().getDuration();
      // A paused item sets autoPlay to true, which makes onStartPlayback restore the progress
      // display instead of sending a new play request.
      startupInfo.autoPlay = paused;
      startupInfo.startPosition = position;
      startupInfo.queueIndex = duration;
    }
    // Playback stops when the activity pauses, unless isRepeatedErrorHandled reports true.
    if (!isRepeatedErrorHandled()) {
      BeamPlaybackManager.getInstance().stop();
    }
    // Clears every ControlsHandler timer and pauses PlaybackHandler until onResume resumes it.
    controlsHandler.removeCallbacksAndMessages(null);
    playbackHandler.pause();
    stopStateUpdates();

  }

  /**
   * Playing pauses, paused resumes, and any other state starts playback of the current session.
   */
  private void togglePausePlay() {
    Logger.debug(TAG, "onPausePlayKey()");
    if (BeamPlaybackManager.getInstance().isPlaying()) {
      Logger.debug(TAG, "onPausePlayKey(), RenderingSession.getInstance().pause()");
      BeamPlaybackManager.getInstance().pause();
    } else if (BeamPlaybackManager.getInstance().isPaused()) {
      Logger.debug(TAG, "onPausePlayKey(), RenderingSession.getInstance().resume()");
      BeamPlaybackManager.getInstance().resume();
    } else {
      applyRenderer();
    }
  }

  /**
   * Resumes a paused item directly; otherwise loads the current queue item on a worker thread,
   * falling back to index 0 when there is none, and plays it.
   */
  private void playCurrentItem() {
    Logger.debug(TAG, "onPlayKey()");
    if (BeamPlaybackManager.getInstance().isPaused()) {
      BeamPlaybackManager.getInstance().resume();
    } else {
      clearLastError();
      AsyncTask<Void, Void, BeamInfo> loadCurrentItem = new AsyncTask<Void, Void, BeamInfo>() {
        protected BeamInfo doInBackground(Void... items) {
          return loadCurrent();
        }

        protected void onPostExecute(BeamInfo result) {
          applyCurrent(result);
        }

        protected BeamInfo loadCurrent() {
          BeamInfo current = getPlayQueue().getCurrentItem();
          if (current == null) {
            Logger.debug(TAG, "onPlayKey(), item is null jump to first index");
            // With no current item the queue jumps to its first entry; an empty queue still yields
            // null, and playItem then fails.
            getPlayQueue().setIndex(0);
            current = getPlayQueue().getCurrentItem();
          }
          return current;
        }

        protected void applyCurrent(BeamInfo current) {
          // A failed play dismisses the overlay and stops and resets the manager.
          if (!playItem(current)) {
            dismissProgressIndication(false);
            releaseRenderingSession();
          }
          refreshTabHostFragment();
        }

      };
      loadCurrentItem.execute();
    }
  }

  /**
   * Same flow as playNextItem, using the previous queue item.
   */
  private void playPreviousItem() {
    Logger.debug(TAG, "onPrevKey()");
    PlayerControlsFragment controlsFragment = getPlayerControlsFragment();
    if (controlsFragment != null && controlsFragment.isVisible()) {
      controlsFragment.setJumpButtonsVisibility(View.VISIBLE, false, true);
    }
    clearLastError();
    AsyncTask<Void, Void, BeamInfo> loadPrevItem = new AsyncTask<Void, Void, BeamInfo>() {
      protected BeamInfo doInBackground(Void... items) {
        return loadPrevious();
      }

      protected void onPostExecute(BeamInfo result) {
        applyPrevious(result);
      }

      protected BeamInfo loadPrevious() {
        return getPlayQueue().getPrevItem();
      }

      protected void applyPrevious(BeamInfo next) {
        scheduleProgressReset();
        if (!playItem(next)) {
          dismissProgressIndication(false);
          releaseRenderingSession();
        }
        refreshTabHostFragment();
        PlayerControlsFragment controlsFragment = getPlayerControlsFragment();
        if (controlsFragment != null && controlsFragment.isVisible()) {
          controlsFragment.setJumpButtonsVisibility(View.VISIBLE, false, false);
        }
      }

    };
    loadPrevItem.execute();
  }

  /**
   * Restores the snapshot saved by onSaveInstanceState in the same layout as onPause: position
   * into startPosition (default stopPosition), pause state into autoPlay and duration into
   * queueIndex.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    startupInfo.startPosition = savedInstanceState.getInt(EXTRA_POSITION, startupInfo.stopPosition);
    startupInfo.autoPlay = savedInstanceState.getBoolean(EXTRA_PAUSED);
    startupInfo.queueIndex = savedInstanceState.getInt(EXTRA_DURATION, startupInfo.queueIndex);
  }

  @Override
  public void onResume() {
    Logger.debug(TAG, "onResume");
    super.onResume();
    // Starts periodic state updates, passing 1000.
    startStateUpdates(1000);
    initRenderingViews();
    refreshTabHostFragment();
    onActiveItemChanged(getPlayQueue().getCurrentItem());
    displayState = DisplayState.NONE;
    setDisplayState(getControlsState(orientation));
    applyOrientation(orientation);
    setControlsLayout(orientation);
    applyRenderer(orientation, null, null);
    // A new detector is built on each resume, bound to the application context.
    gestureDetector = new GestureDetector(getApplication(), gestureListener);
    // attach must come before resume, because processMessage skips every message while no activity
    // is attached.
    playbackHandler.attach(this);
    playbackHandler.resume();
    clearLastError();
    // Shows the saved progress when both a position and a total (kept in queueIndex) are positive;
    // resetPlaybackStartup sets queueIndex to -1, which skips this.
    if (startupInfo.startPosition > 0 && startupInfo.queueIndex > 0) {
      setProgress(startupInfo.startPosition, startupInfo.queueIndex);
    }
    // IMMEDIATE and SURFACE_READY start playback 1500 ms after resume; SURFACE waits for
    // surfaceCreated; NONE only dismisses the overlay and clears the resume data.
    if (startupInfo.startupMode.equals(PlaybackStartUpMode.IMMEDIATE) || startupInfo.startupMode.equals(PlaybackStartUpMode.SURFACE_READY)) {
      //if a media starter is active trigger the playing now
      Logger.verbose(TAG, "onResume, trigger playback, playbackStartupMode=" + startupInfo.startupMode);
      playbackHandler.sendEmptyMessageDelayed(PAUSE_MESSAGE_ON_START_PLAYBACK, 1500);
    } else if (startupInfo.startupMode.equals(PlaybackStartUpMode.NONE)) {
      dismissProgressIndication(false);
      resetPlaybackStartup();
    }
    setBusy(false);
    ActivityRegistry.getInstance(this).activityResumed(this);
  }

  /**
   * With no startup pending (mode NONE), the tab host opens on the play queue once it is ready.
   */
  @Override
  public void notifyTabHostReady() {
    super.notifyTabHostReady();
    if (startupInfo.startupMode.equals(PlaybackStartUpMode.NONE)) {
      AVTabHostFragment avhost = getTabHostFragment();
      if (avhost != null) {
        avhost.showPlayerQueue();
      }
    }

  }

  /**
   * Saves the onPause snapshot and the queue index; the index is left out when there is no queue
   * or no current index.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    Bundle savedInstanceState = outState;
    savedInstanceState.putInt(EXTRA_POSITION, position);
    savedInstanceState.putBoolean(EXTRA_PAUSED, paused);
    savedInstanceState.putInt(EXTRA_DURATION, duration);
    PlayQueue playlist = getPlayQueue();
    if (playlist != null) {
      Integer index = playlist.getCurrentIndex();
      if (index != null) {
        savedInstanceState.putInt(EXTRA_PLAY_QUEUE_INDEX, index.intValue());
      }
    }
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Refreshes every view that depends on the item and returns true; a null item does nothing and
   * returns false.
   */
  private boolean setupPlayItemView(BeamInfo playItem) {
    boolean handled = false;
    Logger.debug(TAG, "onSetupContentSpecificView, playItem=" + playItem);
    if (playItem != null) {
      setupContentViews(playItem.getObjectClass(), playItem);
      updateNowPlayingDetails();
      refreshTabHostFragment();
      updateTitleBar();
      updateMusicPlayerMetadata(playItem);
      handled = true;
    }

    return handled;
  }

  /**
   * Sizes the video container for the orientation and fits the surface inside it. Portrait uses
   * the screen width with a 16:9 height, e.g. 1440 gives 810; landscape uses the whole screen; any
   * other orientation keeps the current size.
   */
  private void setVideoContainerLayout(final int orientation) {
    final RelativeLayout containerLayout = (RelativeLayout) findViewById(R.id.wizard_video_surface_container);
    if (containerLayout == null) {
      Logger.warn(TAG, "onSetVideoContainerLayout() layout is null");
    } else {
      final RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
      if (containerParams != null) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
          Logger.debug(TAG, "onSetVideoContainerLayout() orientation is ORIENTATION_PORTRAIT");
          containerParams.width = metrics.widthPixels;
          containerParams.height = 9 * containerParams.width / 16;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
          Logger.debug(TAG, "onSetVideoContainerLayout() orientation is ORIENTATION_LANDSCAPE");
          containerParams.height = metrics.heightPixels;
          containerParams.width = metrics.widthPixels;
          containerParams.addRule(RelativeLayout.BELOW, -1);
        } else {
          Logger.warn(TAG, "onSetVideoContainerLayout() orientation is " + orientation);
        }
        Logger.debug(TAG, "onSetVideoContainerLayout() set container size " + containerParams.width + "x" + containerParams.height);
        containerLayout.setLayoutParams(containerParams);
        final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.wizard_player_surface);
        final View surfaceFrame = (View) findViewById(R.id.wizard_player_surface);
        final ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
        final Point videoSize = BeamPlaybackManager.getInstance().getVideoSize();
        // An unknown video size, either side 0, fills the whole container with no padding and
        // leaves targetSize unchanged.
        if (videoSize.x == 0 || videoSize.y == 0) {
          Logger.debug(TAG, "onSetVideoContainerLayout() set surface size from layout");
          surfaceParams.width = containerParams.width;
          surfaceParams.height = containerParams.height;
          containerLayout.setPadding(0, 0, 0, 0);
        } else {
          // A known size is scaled to fit and centred with equal padding: 1080x810 in a 1440x810
          // container gives scale 1.0, a 1080x810 surface, and padding (1440 - 1080) >> 1 = 180
          // left and right, 0 top and bottom.
          final double scale = determineScale(videoSize.x, videoSize.y, containerParams.width, containerParams.height);
          // targetSize records the size that was applied, and isSurfaceUpdateNeeded compares the
          // real surface against it.
          targetSize.x = surfaceParams.width = (int) (videoSize.x * scale);
          targetSize.y = surfaceParams.height = (int) (videoSize.y * scale);
          Logger.debug(TAG, "onSetVideoContainerLayout() set surface size " + surfaceParams.width + "x" + surfaceParams.height);
          final int paddingHorizontal = (containerParams.width - surfaceParams.width) >> 1;
          final int paddingVertically = (containerParams.height - surfaceParams.height) >> 1;
          containerLayout.setPadding(paddingHorizontal, paddingVertically, paddingHorizontal, paddingVertically);
          Logger.debug(TAG, "onSetVideoContainerLayout() set padding " + paddingHorizontal + "x" + paddingVertically);
        }
        surfaceView.setLayoutParams(surfaceParams);
        // setSizeFromLayout makes the surface buffer follow the view's laid-out size instead of a
        // fixed size.
        surfaceView.getHolder().setSizeFromLayout();
        surfaceView.requestLayout();
        if (surfaceFrame != null) {
          surfaceFrame.setLayoutParams(surfaceParams);
          surfaceFrame.requestLayout();
        }
      }
    }
  }

  /**
   * Runs from PAUSE_MESSAGE_ON_START_PLAYBACK. manually is false on the first attempt and true on
   * the retries this method schedules; the first attempt records the queue index in
   * startupInfo.duration and shows the item's icon.
   */
  private void onStartPlayback(boolean manually) {
    Logger.info(TAG, "onStartPlayback(), retry " + manually);
    BeamInfo currentItem = null;
    final PlayQueue playlist = BeamPlaybackManager.getInstance().getPlayerQueue();
    final BeamPlaybackManager renderingSession = BeamPlaybackManager.getInstance();
    if (!manually && playlist != null) {
      startupInfo.duration = playlist.getIndex();
      currentItem = playlist.getCurrentItem();
      if (currentItem != null) {
        setIcon(currentItem.getParentId());
      }
    }
    // Already playing or paused: only the overlay is cleared. A saved paused state (autoPlay true)
    // restores the progress display without playing. Otherwise the current item is played.
    if (renderingSession.isPlaying() || renderingSession.isPaused()) {
      dismissProgressIndication(false);
    } else if (startupInfo.autoPlay != null && startupInfo.autoPlay.booleanValue()) {
      dismissProgressIndication(false);
      setProgress(startupInfo.startPosition, startupInfo.queueIndex);
    } else if (!playItem(getPlayQueue().getCurrentItem())) {
      // arg1 = 1 marks the retry as manual. The retry then skips re-reading the queue index and
      // the icon, and it repeats every 1.5 s until playItem succeeds or playback is running.
      Message message = playbackHandler.obtainMessage(PAUSE_MESSAGE_ON_START_PLAYBACK, 1, 0);
      playbackHandler.sendMessageDelayed(message, 1500);
    } else if (startupInfo.startupMode.equals(PlaybackStartUpMode.SURFACE) || startupInfo.startupMode.equals(PlaybackStartUpMode.SURFACE_READY)) {
      startupInfo.startupMode = PlaybackStartUpMode.SURFACE_READY;
    } else {
      startupInfo.startupMode = PlaybackStartUpMode.NONE;
    }
  }

  /**
   * Rejects a null item and one whose class is the generic ITEM. Otherwise sends a play request,
   * with the resume position when that is positive, and clears the resume data so later plays
   * start from the beginning.
   */
  private boolean playItem(BeamInfo nowPlaying) {
    boolean handled = true;
    if (nowPlaying == null || Enums.UpnpClass.ITEM.equals(nowPlaying.getObjectClass())) {
      Logger.warn(TAG, "playItem() beaminfo is null");
      handled = false;
    } else {
      // setButtonsEnabled inverts its argument, so the beam button is disabled for a play-now
      // item.
      setButtonsEnabled(nowPlaying.isPlayNow());
      applyRenderer(orientation, null, nowPlaying.isPlayNow());
      final int startPos = getResumePosition(nowPlaying);
      if (startPos <= 0) {
        sendPlayControlMessage("play", "beam info", nowPlaying);
      } else {
        sendPlayControlMessage("play", "beam info", nowPlaying, "item position", startPos);
      }
      startupInfo.stopPosition = 0;
      startupInfo.startPosition = 0;
      startupInfo.autoPlay = null;
    }
    return handled;
  }

  /**
   * Fills the beaming overlay. The name is upper-cased with the default locale, which
   * onRendererStateChanged relies on when it compares names; a missing icon URL shows the built-in
   * device icon, and a failed load shows the same icon.
   */
  private void updateBeamingOverlay(String nameText, String iconUrl, LinearLayout rendererView) {
    final ImageView beamView = (ImageView) rendererView.findViewById(R.id.iv_now_beaming_to_device);
    final TextView textView = (TextView) rendererView.findViewById(R.id.tv_now_beaming_to_device);
    if (textView != null) {
      textView.setText(nameText.toUpperCase(Locale.getDefault()));
    }

    if (iconUrl != null) {
      TwonkyBeamApplication.picasso.load(iconUrl).placeholder(R.drawable.icon_list_device_tv_selected).error(R.drawable.icon_list_device_tv_selected)
          .resize(thumbSize.x, thumbSize.y).into(beamView);
    } else if (beamView != null) {
      beamView.setImageResource(R.drawable.icon_list_device_tv_selected);
    }

  }

  /**
   * Clears the resume data; queueIndex -1 fails the positive-total check in onResume.
   */
  private void resetPlaybackStartup() {
    startupInfo.autoPlay = null;
    startupInfo.startPosition = 0;
    startupInfo.queueIndex = -1;
  }

  /**
   * Registers with the manager here and unregisters in onStop.
   */
  @Override
  public void onStart() {
    super.onStart();
    BeamPlaybackManager.getInstance().setPlayerActivity(this);
  }

  /**
   * Records the last position as the stop position for video and audio items unless one is already
   * set; getResumePosition prefers it, and onPause skips its snapshot while it is positive.
   */
  @Override
  public void onStop() {
    super.onStop();
    Logger.debug(TAG, "onStop " + startupInfo.playItemType);
    if ((startupInfo.playItemType.equals(ObjectType.VIDEO) || startupInfo.playItemType.equals(ObjectType.AUDIO)) && startupInfo.stopPosition <= 0) {
      startupInfo.stopPosition = position;
      Logger.debug(TAG, "onStop() video duration " + duration + " seekpos " + startupInfo.stopPosition);
    }
    setIcon(null);
    BeamPlaybackManager.getInstance().clearPlayerActivity(this);
  }

  /**
   * Stops through the controls fragment's play-control message rather than through the manager.
   */
  private void stopPlayback2() {
    PlayerControlsFragment controlsFragment = getPlayerControlsFragment();
    if (controlsFragment != null) {
      controlsFragment.sendPlayControlMessage("stop");
    }
  }

  /**
   * Every touch on the content view is consumed and passed to the GestureDetector, which turns
   * single taps into control toggles.
   */
  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    Logger.debug(TAG, "onTouch: " + v + " event " + event.toString());
    gestureDetector.onTouchEvent(event);
    return true;
  }

  public void playerOnClick(View v) {
    clickListener.onClick(v);
  }

  /**
   * Stop followed by reset, the same pair onDestroy uses.
   */
  private void releaseRenderingSession() {
    if (BeamPlaybackManager.getInstance() != null) {
      BeamPlaybackManager.getInstance().stop();
      BeamPlaybackManager.getInstance().reset();
    }
  }

  /**
   * Static with a weak reference, so pending delayed messages do not keep a destroyed activity
   * alive; messages that arrive after the activity is collected are dropped. It is created with
   * the activity, so it uses the main thread's looper.
   */
  private static class ControlsHandler extends Handler {

    // true while the touch screen received input recently
    private boolean touchActive = false;

    WeakReference<AVPlayerActivity> activityRef;

    ControlsHandler(AVPlayerActivity activity) {
      activityRef = new WeakReference<AVPlayerActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      AVPlayerActivity activity = activityRef.get();
      if (activity != null) {
        switch (msg.what) {
          case MESSAGE_LANDSCAPE_TIMEOUT:
            Logger.debug(TAG, "Message: MESSAGE_LANDSCAPE_TIMEOUT");
            // Ends the 8000 ms orientation lock set by updateControls or updatePlayState and
            // returns rotation to the sensor.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            break;
          case MESSAGE_SEEKBAR_PAUSE:
            Logger.debug(TAG, "Message: SEEKBAR_PAUSE");
            break;
          case MESSAGE_SEEKBAR_RESET:
            Logger.debug(TAG, "Message: SEEKBAR_RESET");
            activity.initProgress();
            break;
          case MESSAGE_TOUCH_TIMEOUT:
            Logger.debug(TAG, "Message: TOUCH_TIMEOUT");
            // Ends the touch window opened in dispatchTouchEvent, allowing non-immediate
            // fullscreen changes again.
            touchActive = false;
            break;
          case MESSAGE_PLAY_NEXT:
            Logger.verbose(TAG, "Message: MESSAGE_PLAY_NEXT");
            activity.playNextItem();
            break;
          case MESSAGE_PLAY_PREV:
            Logger.verbose(TAG, "Message: MESSAGE_PLAY_PREV");
            break;
          case MESSAGE_CHANGE_CONTROLS:
            Logger.debug(TAG, "Message: CHANGE_CONTROLS");
            if (msg.obj instanceof DisplayState) {
              activity.changeControls((DisplayState) msg.obj, msg.arg1 == 1 ? true : false);
            }
            break;
          default:
            Logger.verbose(TAG, "Unknown Message: " + msg.what);
        }
      }
    }
  }

  class IndexedRunnable
    implements Runnable {
    
    int index = 0;
    
    IndexedRunnable(int position){
      index = position;
    }
    @Override
    public void run() {      
    }
    
  }
  
  /**
   * Runs start, icon, overlay, title and metadata work for the activity passed to attach.
   */
  private static class PlaybackHandler extends PausableMessageHandler {
    protected AVPlayerActivity activity;

    final void attach(AVPlayerActivity avPlayerActivity) {
      activity = avPlayerActivity;
    }

    @Override
    protected final boolean shouldQueue(Message msg) {
      // Every message is eligible for queueing, whatever its code.
      return true;
    }

    @Override
    protected final void processMessage(Message message) {
      AVPlayerActivity avPlayerActivity = activity;
      if (avPlayerActivity != null) {
        switch (message.what) {
          case PAUSE_MESSAGE_SELECT_LOCAL_RENDERER:
            // Switches to the local renderer only when the manager has URL activation; either way
            // the progress window ends.
            if (BeamPlaybackManager.getInstance().hasUrlActivation()) {
              RendererInfo rendererInfo = new RendererInfo(LocalRenderers.getLocalRenderer());
              avPlayerActivity.onRendererSelected(rendererInfo);
            }
            avPlayerActivity.progressIndicatorActive = false;
            break;
          case PAUSE_MESSAGE_RESET_PROGRESS:
            avPlayerActivity.progressIndicatorActive = false;
            break;
          case PAUSE_MESSAGE_UPDATE_NOW_PLAYING:
            // Only one title retry is pending at a time: a false return from updateTitleBar
            // schedules another attempt after 1000 ms.
            removeMessages(PAUSE_MESSAGE_UPDATE_NOW_PLAYING);
            if (!avPlayerActivity.updateTitleBar()) {
              sendMessageDelayed(obtainMessage(PAUSE_MESSAGE_UPDATE_NOW_PLAYING), 1000L);
            }
            break;
          case PAUSE_MESSAGE_ON_START_PLAYBACK:
            avPlayerActivity.onStartPlayback(message.arg1 > 0 ? true : false);
            break;
          case PAUSE_MESSAGE_SET_BACKGROUND_ICON:
            Logger.verbose(TAG, "Message: PAUSE_MESSAGE_SET_BACKGROUND_ICON");
            // A payload that is not a String becomes null, which doSetIcon turns into the default
            // icon.
            avPlayerActivity.doSetIcon(message.obj instanceof String ? (String) message.obj : null);
            break;
          case PAUSE_MESSAGE_SHOW_BEAM_ERROR:
            if (message.obj instanceof String) {
              avPlayerActivity.showActivationFailedDialog2((String) message.obj);
            }
            break;
          case PAUSE_MESSAGE_SETUP_CONTENT_SPECIFIC_VIEW:
            // Waits for the queue to have a current item, checking every 1000 ms.
            BeamInfo info = avPlayerActivity.getPlayQueue().getCurrentItem();
            if (info == null) {
              sendMessageDelayed(obtainMessage(PAUSE_MESSAGE_SETUP_CONTENT_SPECIFIC_VIEW), 1000L);
            } else {
              avPlayerActivity.setupPlayItemView(info);
            }
            break;
          case PAUSE_MESSAGE_UPDATE_MUSIC_PLAYER_UI:
            // A false result means there was no item to show; older retries are removed so only
            // one stays pending.
            if (!avPlayerActivity.updateMusicPlayerMetadata((BeamInfo) message.obj)) {
              removeMessages(PAUSE_MESSAGE_UPDATE_MUSIC_PLAYER_UI);
              // The retry carries no item, so updateMusicPlayerMetadata falls back to the
              // now-playing item.
              sendMessageDelayed(obtainMessage(PAUSE_MESSAGE_UPDATE_MUSIC_PLAYER_UI), 1000L);
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Queues a switch to the fullscreen state of the current orientation after 4000 ms, or 8000 ms
   * when longDelay is set. Only a playing video with a ready queue gets a timer. A pending timer
   * is kept when restart is false; otherwise the old fullscreen targets are removed first.
   */
  void scheduleToHideControls(boolean longDelay, DisplayState overrideState, boolean restart) {
    Logger.verbose(TAG, "scheduleToHideControls, longDelay=" + longDelay);
    if (startupInfo.playItemType == Enums.ObjectType.VIDEO && BeamPlaybackManager.getInstance().isQueueReady() && BeamPlaybackManager.getInstance().isPlaying()) {
      if (!restart && controlsHandler.hasMessages(MESSAGE_CHANGE_CONTROLS)) {
        Logger.debug(TAG, "scheduleToHideControls() already scheduled");
      } else {
        controlsHandler.removeMessages(MESSAGE_CHANGE_CONTROLS, DisplayState.LANDSCAPE_FULLSCREEN);
        controlsHandler.removeMessages(MESSAGE_CHANGE_CONTROLS, DisplayState.PORTRAIT_FULLSCREEN);
        // No timer is queued while another MESSAGE_CHANGE_CONTROLS, such as an immediate controls
        // change, is still pending, or when overrideState is itself a fullscreen state.
        if (!controlsHandler.hasMessages(MESSAGE_CHANGE_CONTROLS) && !isFullscreenState(overrideState)) {
          final Message msg = controlsHandler.obtainMessage(MESSAGE_CHANGE_CONTROLS, getFullscreenState(orientation));
          if (longDelay) {
            controlsHandler.sendMessageDelayed(msg, 8000L);
          } else {
            controlsHandler.sendMessageDelayed(msg, 4000L);
          }
        }
      }
    }
  }

  /**
   * Callers pass a percentage of the duration, from 0 to 100.
   */
  private void seekTo(int progressValue) {
    Logger.debug(TAG, "seekTo(): " + progressValue);
    BeamPlaybackManager.getInstance().seek(progressValue);
  }

  /**
   * Restarts the 2500 ms window during which progressIndicatorActive stays true.
   */
  private void scheduleProgressReset() {
    progressIndicatorActive = true;
    playbackHandler.removeMessages(PAUSE_MESSAGE_RESET_PROGRESS);
    final Message message = playbackHandler.obtainMessage(PAUSE_MESSAGE_RESET_PROGRESS);
    playbackHandler.sendMessageDelayed(message, 2500);
  }

  /**
   * The argument is inverted: true disables the beam button.
   */
  private void setButtonsEnabled(final boolean enabled) {
    final View buttonBezel = findViewById(R.id.ibt_beamit);
    if (buttonBezel != null) {
      buttonBezel.setEnabled(!enabled);
    }
  }

  private void setBeamItSelected(boolean selected) {
    final View button = findViewById(R.id.ibt_beamit);
    if (button != null) {
      button.setSelected(selected);
    }
  }

  /**
   * Sets the visibility of the beam error container to the given View visibility constant.
   */
  private void showBeamError(int visible) {
    final View beamErrorContainer = findViewById(R.id.beamit_bkg_container);
    if (beamErrorContainer != null) {
      beamErrorContainer.setVisibility(visible);
    }
  }

  /**
   * Configures the controls fragment's buttons for the orientation and renderer, and does nothing
   * unless that fragment is visible. The renderer comes from info, otherwise from the manager, and
   * counts as local when neither is known.
   */
  @Override
  protected void applyRenderer(int orientation, RendererInfo info, Boolean forceAutoplay) {
    Logger.verbose(TAG, "setControlsButtons, orientation=" + orientation);
    boolean isLocalDevice;
    final PlayerControlsFragment fragment = getPlayerControlsFragment();
    if (fragment != null && fragment.isVisible()) {
      final boolean visible = getRendererListFragment() != null && getRendererListFragment().isVisible();
      if (info != null) {
        isLocalDevice = info.isLocalDevice();
      } else {
        RendererInfo rendererInfo = BeamPlaybackManager.getInstance().getRendererInfo();
        if (rendererInfo != null) {
          isLocalDevice = rendererInfo.isLocalDevice();
        } else {
          isLocalDevice = true;
        }
      }
      // Landscape shows the beam button and, for a local renderer, the close-fullscreen button;
      // portrait hides both and shows the fullscreen button for a local renderer. Any other
      // orientation skips these three buttons.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        fragment.setBeamButtonVisibility(View.VISIBLE, visible, forceAutoplay);
        fragment.setCloseFullScreenButtonVisibility(isLocalDevice ? View.VISIBLE : View.GONE, false, startupInfo.playItemType != ObjectType.VIDEO);
        fragment.setFullScreenButtonVisibility(View.GONE,false, startupInfo.playItemType != ObjectType.VIDEO);
      } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        fragment.setBeamButtonVisibility(View.GONE, visible, forceAutoplay);
        fragment.setCloseFullScreenButtonVisibility(View.GONE, false, startupInfo.playItemType != ObjectType.VIDEO);
        fragment.setFullScreenButtonVisibility(isLocalDevice ? View.VISIBLE : View.GONE, false, startupInfo.playItemType != ObjectType.VIDEO);
      }
      // The third argument is false when volume control is enabled and true otherwise; the
      // previous and next buttons get true when the queue has no previous or next item.
      if (getStartupInfo().volumeControlEnabled) {
        fragment.setVolumeButtonVisibility(null, null, false);
      } else {
        fragment.setVolumeButtonVisibility(null, null, true);
      }
      fragment.setPrevButtonVisibility(null,null,!getPlayQueue().hasPrevious());
      fragment.setNextButtonVisibility(null,null,!getPlayQueue().hasNext());
    } else {
      Logger.debug(TAG, "setControlsButtons, fragment is null ");
    }
  }

  /**
   * Portrait places the controls below the video container with no bottom margin. Landscape aligns
   * their bottom with the video so they overlay it, lifted by the device bar height when that
   * height is positive.
   */
  private void setControlsLayout(int orientation) {
    Logger.debug(TAG, "setControlsLayout, orientation=" + orientation);
    final RelativeLayout rendererLayout = (RelativeLayout) findViewById(R.id.wizard_playback_controls_container);
    final ViewGroup.LayoutParams params = rendererLayout.getLayoutParams();
    final RelativeLayout.LayoutParams rendererParams = (params instanceof RelativeLayout.LayoutParams) ? (RelativeLayout.LayoutParams) params : null;
    if (rendererParams != null) {
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        Logger.debug(TAG, "setControlsLayout() orientation is ORIENTATION_PORTRAIT");
        rendererParams.addRule(RelativeLayout.ALIGN_BOTTOM, -1);
        rendererParams.addRule(RelativeLayout.BELOW, R.id.wizard_video_surface_container);
        rendererParams.bottomMargin = 0;
      } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        Logger.debug(TAG, "setControlsLayout() orientation is ORIENTATION_LANDSCAPE");
        rendererParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.wizard_video_surface_container);
        final int statusBarHeight = getDeviceSpecificBarHeight();
        if (statusBarHeight > 0) {
          rendererParams.bottomMargin = statusBarHeight;
        }
        rendererParams.addRule(RelativeLayout.BELOW, -1);
      } else {
        Logger.warn(TAG, "setControlsLayout() orientation is " + this.orientation);
      }
      rendererLayout.setLayoutParams(rendererParams);
    }
  }

  private void setDataContainerVisibility(final int visible) {
    Logger.verbose(TAG, "setDataContainerVisibility() " + visible);
    final View container = findViewById(R.id.wizard_av_player_data_container);
    if (container != null) {
      container.setVisibility(visible);
    }
  }

  private void setMusicLandscapeMetadataVisibility(int visible) {
    final View landscapeMetadataContainer = findViewById(R.id.music_player_landscape_metadata_container);
    if (landscapeMetadataContainer != null) {
      landscapeMetadataContainer.setVisibility(visible);
    }
  }

  /**
   * Locks landscape and switches to landscape fullscreen at once, then hands rotation back to the
   * sensor after 8000 ms. The argument is only logged.
   */
  @Override
  public void updateControls(boolean visible) {
    Logger.verbose(TAG, "setFullScreen() fullScreen " + visible);
    final AVPlayerActivity activity = getActiveActivity();
    if (activity != null) {
      // Resetting targetSize makes isSurfaceUpdateNeeded report a change, so the surface is laid
      // out again after the rotation.
      targetSize.set(0, 0);
      // touchActive stays true until a later touch's timeout clears it, so timer-driven fullscreen
      // changes are held back until then.
      controlsHandler.touchActive = true;
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      // arg1 = 1 marks the change as immediate, so it skips the touch and overlay checks in
      // changeControls.
      final Message message = activity.controlsHandler.obtainMessage(MESSAGE_CHANGE_CONTROLS, 1, 0, DisplayState.LANDSCAPE_FULLSCREEN);
      activity.controlsHandler.sendMessage(message);
      final Message timeoutWatch = activity.controlsHandler.obtainMessage(MESSAGE_LANDSCAPE_TIMEOUT);
      activity.controlsHandler.sendMessageDelayed(timeoutWatch, 8000L);
    }
  }

  /**
   * Locks portrait and switches to portrait controls at once, handing rotation back to the sensor
   * after 8000 ms; the argument is only logged.
   */
  @Override
  public void updatePlayState(boolean visible) {
    Logger.verbose(TAG, "setPortraitMode() portrait " + visible);
    final AVPlayerActivity activity = getActiveActivity();
    if (activity != null) {
      targetSize.set(0, 0);
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      final Message message = activity.controlsHandler.obtainMessage(MESSAGE_CHANGE_CONTROLS, 1, 0, DisplayState.PORTRAIT_CONTROLS);
      activity.controlsHandler.sendMessage(message);
      final Message timeoutWatch = activity.controlsHandler.obtainMessage(MESSAGE_LANDSCAPE_TIMEOUT);
      activity.controlsHandler.sendMessageDelayed(timeoutWatch, 8000L);
    }
  }

  /**
   * In the surface startup modes the background icon is left alone. Otherwise the icon work is
   * posted to PlaybackHandler, with the item's parentId as the icon reference.
   */
  private void setIcon(String newUrl) {
    Logger.verbose(TAG, "setIcon()");
    if (!isFinishing()) {
      if (startupInfo.startupMode == PlaybackStartUpMode.SURFACE || startupInfo.startupMode == PlaybackStartUpMode.SURFACE_READY) {
        Logger.info(TAG, "setIcon, + player startupMode is surface dependent, do not apply background");
      } else {
        // the icon always comes from the current queue item
        BeamInfo currentPlayingItem = getPlayQueue().getCurrentItem();
        final String targetUrl = currentPlayingItem != null ? currentPlayingItem.getParentId() : null;
        Message message = playbackHandler.obtainMessage(PAUSE_MESSAGE_SET_BACKGROUND_ICON, targetUrl);
        playbackHandler.sendMessage(message);
      }
    }
  }

  /**
   * Sizes the art container to the screen width at 16:9 and loads the icon:
   * iv_music_player_album_art gets the sharp image and iv_background_album_art the blurred one. An
   * empty or null url loads the default icon resource.
   */
  private void doSetIcon(String url) {
    Logger.verbose(TAG, "doSetIcon, iconUrl=" + url);
    if (!isFinishing()) {
      final RelativeLayout containerLayout = (RelativeLayout) findViewById(R.id.background_album_art_container);

      final RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
      final DisplayMetrics metrics = getResources().getDisplayMetrics();

      containerParams.width = metrics.widthPixels;
      containerParams.height = 9 * metrics.widthPixels / 16;
      containerLayout.setLayoutParams(containerParams);

      final ImageView playerAlbumArt = (ImageView) findViewById(R.id.iv_background_album_art);
      final ImageView backgroundAlbumArt = (ImageView) findViewById(R.id.iv_music_player_album_art);
      if (TextUtils.isEmpty(url)) {
        loadAlbumArt(getDefaultIconResource(), backgroundAlbumArt, playerAlbumArt);
      } else {
        loadAlbumArt(url, backgroundAlbumArt, playerAlbumArt);
      }
    }
  }

  /**
   * Must run before any findViewById, since it inflates the layout. FLAG_SECURE keeps the window
   * out of screenshots and off non-secure displays.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void initWindowAndLayout() {
    final Window mWindow = getWindow();
    mWindow.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    setContentView(R.layout.wizard_av_player);
    applyOrientation(orientation);
    setDisplayState(getDisplayStateForOrientation(orientation));
    findViewById(android.R.id.content).setOnTouchListener(this);
  }

  /**
   * Updates the time labels. A position of 0 or more is formatted and -1 clears it; a duration
   * above 0 is formatted and -1 clears it; any other value, such as the -2 the seek bar passes,
   * leaves that label unchanged. Both labels are then made visible.
   */
  private void setPositionAndDuration(int position, int duration) {
    Logger.verbose(TAG, "setPositionAndDuration, position:" + position + " duration " + duration);
    final TextView elapsedView = (TextView) findViewById(R.id.video_seekbar_elapsed);
    final TextView durationView = (TextView) findViewById(R.id.video_seekbar_duration);

    if (elapsedView != null && durationView != null) {
      if (position >= 0) {
        elapsedView.setText(DurationFormatter.formatDuration(position, false));
      } else if (position == -1) {
        elapsedView.setText("");
      }

      if (duration > 0) {
        durationView.setText(DurationFormatter.formatDuration(duration, false));
      } else if (duration == -1) {
        durationView.setText("");
      }

      elapsedView.setVisibility(View.VISIBLE);
      durationView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Updates the labels and the bar: progress = 100 * elapsed / total in long arithmetic, e.g.
   * 90000 of 240000 gives 37. A total of 0 or less leaves the bar position unchanged. The bar is
   * then enabled only if the item can be seeked.
   */
  private void setProgress(int elapsed, int totalDuration) {
    Logger.verbose(TAG, "setProgress, elapsed=" + elapsed + ", duration=" + totalDuration);
    setPositionAndDuration(elapsed, totalDuration);
    final SeekBar seekbar = (SeekBar) findViewById(R.id.playback_progress_bar);
    if (seekbar == null) {
      Logger.warn(TAG, "setProgress, seekbar not found");
    } else {
      if (totalDuration > 0) {
        final int progress = (int) (progressMax.longValue() * elapsed / totalDuration);
        seekbar.setProgress(progress);
      }
      final boolean enabled = canSeekPauseCurrentItem();
      enableSeekBar(enabled);
    }
  }


  /**
   * Sets the manager's renderer. A null renderer is only logged; unless forced, a current renderer
   * with the same model name is kept.
   */
  private void setRenderingSession(RendererInfo rendererInfo, boolean force) {
    Logger.debug(TAG, "setRenderingSession(), renderer=" + rendererInfo);
    if (rendererInfo == null) {
      Logger.warn(TAG, "setRenderingSession(), renderer=" + rendererInfo);
    } else {
      if (!force) {
        RendererInfo info = BeamPlaybackManager.getInstance().getRendererInfo();
        if (info != null && TextUtils.equals(info.getModelName(), rendererInfo.getModelName())) {
          return;
        }
      }
      BeamPlaybackManager.getInstance().setRenderer(rendererInfo);
    }
  }


  private void setPlayerSurfaceVisibility(final int visible) {
    final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.wizard_player_surface);
    if (surfaceView != null) {
      surfaceView.setVisibility(visible);
    }
  }

  /**
   * The item argument is not forwarded; the handler reads the queue's current item itself.
   */
  private void setupContentSpecificView(BeamInfo item) {
    Logger.debug(TAG, "setupContentSpecificView()");
    Message message = playbackHandler.obtainMessage(PAUSE_MESSAGE_SETUP_CONTENT_SPECIFIC_VIEW);
    playbackHandler.sendMessage(message);
  }

  /**
   * Switches the player between the video and audio layouts for the item's class, cleaning up the
   * other mode first and using the startup renderer. An image item leaves the player through
   * onBackPressed, a null class is logged, and other classes change nothing.
   */
  private void setupContentViews(UpnpClass type, BeamInfo playItem) {
    if (type == null) {
      Logger.error(TAG, "setupContentViews() UpnpClass is null");
    } else if (type.getObjectType() == ObjectType.VIDEO) {
      Logger.verbose(TAG, "onSetView() VIDEO");
      doCleanupAudioPlayback();
      doEnableVideoPlayback(startupInfo.renderer);
      if (playItem != null) {
        setIcon(playItem.getParentId());
      }
    } else if (type.getObjectType() == ObjectType.AUDIO) {
      Logger.verbose(TAG, "onSetView() AUDIO");
      doCleanupVideoPlayback();
      doEnableAudioPlayback(startupInfo.renderer);
      if (playItem != null) {
        setIcon(playItem.getParentId());
      }
    } else if (type.getObjectType() == ObjectType.IMAGE) {
      Logger.verbose(TAG, "onSetView() IMAGE");
      onBackPressed();
    } else {
      Logger.verbose(TAG, "onSetView() ITEM");
    }
  }

  /**
   * Runs the container layout on the UI thread; runOnUiThread runs it at once when already on that
   * thread.
   */
  private void applyOrientation(final int orientation) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setVideoContainerLayout(orientation);
      }
    });
  }

  /**
   * Returns the start position for a random-access item when autoPlay is unset or a positive total
   * is saved, with stopPosition taking precedence over startPosition. E.g. stopPosition 0 and
   * startPosition 45000 give 45000; neither positive gives 0.
   */
  private int getResumePosition(BeamInfo nowPlaying) {
    int resume = 0;
    if (nowPlaying != null && nowPlaying.isRandomAccess()) {
      if (startupInfo.autoPlay == null || startupInfo.queueIndex > 0) {
        if (startupInfo.stopPosition > 0 || startupInfo.startPosition > 0) {
          resume = startupInfo.stopPosition > 0 ? startupInfo.stopPosition : startupInfo.startPosition;
        }
      }
    }
    return resume;
  }

  @Override
  protected void showError(int error) {
    // force selects the 500 ms delay, so the error overlay replaces the progress child quickly
    // even when stopped.
    dismissProgressIndication(true);
    super.showError(error);
  }

  /**
   * Leaves fullscreen, cancels pending overlay updates by bumping pendingCount, and shows the
   * progress child at once.
   */
  @Override
  public void clearLastError() {
    super.clearLastError();
    Logger.verbose(TAG, "showProgressIndication()");
    if (isFullscreenState(displayState)) {
      setDisplayState(getControlsState(orientation));
    }
    final ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.va_video_surface_overlay_controls);
    if (viewAnimator != null) {
      pendingCount.incrementAndGet();
      viewAnimator.setDisplayedChild(0);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Logger.debug(TAG, "surfaceChanged format" + format + " width " + width + " height " + height);
    // Only size changes of the player surface count; a width that differs from targetSize triggers
    // a new layout.
    if (((SurfaceView) findViewById(R.id.wizard_player_surface)).getHolder().equals(holder)) {
      surfaceSize.set(width, height);
      if (isSurfaceUpdateNeeded()) {
        applyOrientation(orientation);
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Logger.debug(TAG, "surfaceCreated");
    final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.wizard_player_surface);
    if (surfaceView.getHolder().equals(holder)) {
      // Hands the player surface to the manager as soon as it exists.
      BeamPlaybackManager.getInstance().setVideoSurface(surfaceView);
    }
    // In SURFACE mode playback waits for the surface and starts 1500 ms after it is created;
    // onStartPlayback then moves the mode to SURFACE_READY.
    if (!isFinishing() && startupInfo.startupMode.equals(PlaybackStartUpMode.SURFACE)) {
      //if a media starter is active trigger the playing now
      playbackHandler.sendEmptyMessageDelayed(PAUSE_MESSAGE_ON_START_PLAYBACK, 1500);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Logger.debug(TAG, "surfaceDestroyed");
    // The manager loses its surface, and SURFACE_READY drops back to SURFACE so the next
    // surfaceCreated starts playback again.
    BeamPlaybackManager.getInstance().setVideoSurface((SurfaceView) null);
    if (startupInfo.startupMode.equals(PlaybackStartUpMode.SURFACE_READY)) {
      startupInfo.startupMode = PlaybackStartUpMode.SURFACE;
    }
  }

  /**
   * Reads a new PlayerStartupInfo from the intent and applies it: the now-playing item is captured
   * before startupInfo is replaced, a different renderer bookmark stops and resets the manager,
   * and the new renderer is set with force.
   */
  private void handlePrivateIntent(Intent intent) {
    if (intent != null) {
      final BeamInfo beamInfo = BeamPlaybackManager.getInstance().getNowPlaying();

      startupInfo = new PlayerStartupInfo(intent);
      if (BeamPlaybackManager.getInstance().getRendererInfo() != null
          && !BeamPlaybackManager.getInstance().getRendererInfo().getBookmark().equals(startupInfo.renderer.getBookmark())) {
        releaseRenderingSession();
      }
      startupInfo.playBookmark = beamInfo;
      setRenderingSession(startupInfo.renderer, true);
      // A null bundle skips the status handling and only checks the surface size;
      // onRendererStateChanged reads the manager directly, so null is enough there.
      onPlayStateChanged(null);
      onRendererStateChanged(null);
      setPositionAndDuration(-1, -1);
    }
  }

  /**
   * Runs once per change to paused: the seek bar follows seekability and the screen may turn off.
   */
  private void switchToPausedMode() {
    Logger.debug(TAG, "switchToPausedMode");
    if (!playbackState.equals("paused")) {
      playbackState = "paused";
      enableSeekBar(canSeekPauseCurrentItem());
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  private void switchToPlaybackMode() {
    Logger.debug(TAG, "switchToPlaybackMode");
    // The overlay is dismissed on every playing report; the rest runs only when the state changes
    // to playing.
    dismissProgressIndication(false);

    if (!playbackState.equals("playing")) {
      playbackState = "playing";
      startStateUpdates(1000);
      updateNowPlayingDetails();
      refreshTabHostFragment();
      BeamInfo nowPlaying = getPlayQueue().getCurrentItem();
      if (nowPlaying == null) {
        setIcon(null);
      } else {
        setIcon(nowPlaying.getParentId());
      }
      // PAUSE_MESSAGE_UPDATE_NOW_PLAYING retries the title bar every 1000 ms until it succeeds;
      // the handler does not read the item payload.
      Message message = playbackHandler.obtainMessage(PAUSE_MESSAGE_UPDATE_NOW_PLAYING, getPlayQueue().getCurrentItem());
      playbackHandler.sendMessage(message);
      if (getPlayQueue().getObjectType().equals(ObjectType.VIDEO)) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      if (ObjectType.VIDEO.equals(getPlayQueue().getObjectType())) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The preview cover over the surface is hidden during video playback and shown again
            // in switchToStoppedMode.
            View previewImage = findViewById(R.id.wizard_player_surface_cover);
            if (previewImage != null) {
              previewImage.setVisibility(View.INVISIBLE);
            }
          }
        });

      }


    }
  }

  /**
   * Runs once per change to stopped: it schedules the overlay, clears progress, disables the seek
   * bar, lets the screen sleep and shows the video preview cover.
   */
  private void switchToStoppedMode() {
    Logger.debug(TAG, "switchToStoppedMode");
    if (!playbackState.equals("stopped")) {
      dismissProgressIndication(false);
      playbackState = "stopped";
      initProgress();
      enableSeekBar(false);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      if (ObjectType.VIDEO.equals(getPlayQueue().getObjectType())) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            View previewImage = findViewById(R.id.wizard_player_surface_cover);
            if (previewImage != null) {
              previewImage.setVisibility(View.VISIBLE);
            }
          }
        });
      }
    }
  }

  /**
   * Fills the landscape metadata labels and returns true, or returns false when neither the given
   * item nor the now-playing item exists, which makes PAUSE_MESSAGE_UPDATE_MUSIC_PLAYER_UI retry.
   * Outside portrait the container is 70% of the screen width, e.g. 1920 gives 1344.
   */
  private boolean updateMusicPlayerMetadata(BeamInfo fileEntry) {
    Logger.verbose(TAG, "updateMusicPlayerMetadata()");
    final LinearLayout metadataContainer = (LinearLayout) findViewById(R.id.music_player_main_metadata_container);
    final ViewGroup.LayoutParams layoutParams = metadataContainer.getLayoutParams();
    if (getOrientation() != Configuration.ORIENTATION_PORTRAIT) {
      final int width = getResources().getDisplayMetrics().widthPixels;
      layoutParams.width = (int) (width * 0.7f);
    } else {
      layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    final TextView title = (TextView) findViewById(R.id.music_player_landscape_song_title);
    final TextView artist = (TextView) findViewById(R.id.music_player_landscape_artist);
    final TextView album = (TextView) findViewById(R.id.music_player_landscape_album);
    final TextView duration = (TextView) findViewById(R.id.music_player_landscape_duration);


    if (fileEntry == null && BeamPlaybackManager.getInstance().getNowPlaying() != null) {
      fileEntry = BeamPlaybackManager.getInstance().getNowPlaying();
    }
    if (fileEntry != null) {
      Logger.debug(TAG, "updateMusicPlayerMetadata, title:" + fileEntry.getTitle());
      Logger.debug(TAG, "updateMusicPlayerMetadata, artist:" + fileEntry.getAlbum());
      Logger.debug(TAG, "updateMusicPlayerMetadata, album:" + fileEntry.getArtist());
      Logger.debug(TAG, "updateMusicPlayerMetadata, duration:" + fileEntry.getDuration());

      final BeamInfo itemInfo = fileEntry;

      // The labels are set through runOnUiThread, which runs at once when called on the UI thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          title.setText(itemInfo.getTitle());
          artist.setText(itemInfo.getAlbum());
          album.setText(itemInfo.getArtist());
          duration.setText(DurationFormatter.formatDuration((int) itemInfo.getDuration(), false));
        }
      });
      return true;
    }
    return false;
  }

  /**
   * Refreshes the control buttons when something is playing, then points the tab host at the play
   * queue before updating its now-playing page.
   */
  private void updateNowPlayingDetails() {
    Logger.debug(TAG, "updateNowPlayingDetails() ");
    if (BeamPlaybackManager.getInstance().getNowPlaying() != null) {
      applyRenderer(orientation, null, null);
    }
    final AVTabHostFragment tabHost = getTabHostFragment();
    if (tabHost != null) {
      tabHost.setListener(getPlayQueue());
      tabHost.updateNowPlayingFragment();
    }
  }

  /**
   * Every change of the active item goes through PlaybackHandler to set up the content views.
   */
  @Override
  protected void onActiveItemChanged(BeamInfo item) {
    setupContentSpecificView(item);
  }

  /**
   * Applies a status bundle: it schedules an overlay update, switches the playback mode and
   * updates progress. A missing duration reads as -1, which clears the duration label; a missing
   * elapsed value reads as 0.
   */
  @Override
  protected void onPlayStateChanged(Bundle state) {
    if (state != null) {
      final int duration = state.getInt("duration", -1);
      final int elapsed = state.getInt("elapsed");
      final String status = state.getString("status");
      Logger.debug(TAG, "updatePlayerUi() status " + status);
      state.getString("title");
      Message message = null;
      // Handler matches obj by reference, so a queued update counts as pending only for the same
      // String instance; otherwise the older updates are removed and a new one is built.
      if (!playbackHandler.hasMessages(PAUSE_MESSAGE_SHOW_BEAM_ERROR, status)) {
        playbackHandler.removeMessages(PAUSE_MESSAGE_SHOW_BEAM_ERROR);
        message = playbackHandler.obtainMessage(PAUSE_MESSAGE_SHOW_BEAM_ERROR, status);
      }
      if (status.contentEquals("stopped")) {
        if (message != null) {
          // A stopped status waits 2500 ms before the overlay changes; paused and playing apply it
          // right away.
          playbackHandler.sendMessageDelayed(message, 2500);
        }
        switchToStoppedMode();
      } else if (status.contentEquals("paused")) {
        if (message != null) {
          playbackHandler.sendMessage(message);
        }
        switchToPausedMode();
      } else if (status.contentEquals("playing")) {
        if (message != null) {
          playbackHandler.sendMessage(message);
        }
        switchToPlaybackMode();
      }
      // Progress is shown except in landscape fullscreen, when autoPlay is false, or while
      // stopped.
      if (!displayState.equals(DisplayState.LANDSCAPE_FULLSCREEN) && (startupInfo.autoPlay == null || startupInfo.autoPlay.booleanValue()) && !"stopped".contentEquals(
          playbackState)) {
        setProgress(elapsed, duration);
      }
    }
    // Whether or not a bundle was given, the surface is laid out again when its width differs from
    // targetSize.
    if (isSurfaceUpdateNeeded()) {
      applyOrientation(orientation);
    }
  }

  private void refreshTabHostFragment() {
    AVTabHostFragment tabHost = getTabHostFragment();
    if (tabHost != null) {
      tabHost.updateQueueFragment();
    }
  }

  /**
   * Updates the renderer views from the manager's renderer; the bundle is not read. Local
   * renderers hide the beaming overlay; remote ones show it, filling it on first display and
   * afterwards only when the upper-cased name changes.
   */
  @SuppressLint("DefaultLocale")
  @Override
  protected void onRendererStateChanged(Bundle state) {
    final RendererInfo rendererInfo = BeamPlaybackManager.getInstance().getRendererInfo();
    if (rendererInfo != null) {
      final String title = rendererInfo.getDeviceName();
      final String iconUrl = rendererInfo.getIcon();
      boolean isLocal = rendererInfo.isLocalDevice();
      Logger.debug(TAG, "updateRendererUi, title " + title + " icon " + iconUrl + " isLocal " + isLocal);

      final LinearLayout rendererView = (LinearLayout) findViewById(R.id.wizard_player_renderer_view);
      if (isLocal) {
        Logger.verbose(TAG, "updateRendererUi, hide beaming overlay");
        if (rendererView != null) {
          rendererView.setVisibility(View.GONE);
        }

        if (startupInfo.getObjectType() == ObjectType.VIDEO) {
          doEnableVideoPlayback(startupInfo.renderer);
        }
      } else {
        Logger.verbose(TAG, "updateRendererUi, show beaming overlay");
        if (rendererView != null && rendererView.getVisibility() != View.VISIBLE) {
          updateBeamingOverlay(title, iconUrl, rendererView);
          if (startupInfo.playItemType == ObjectType.VIDEO) {
            doEnableVideoPlayback(startupInfo.renderer);
          }
          rendererView.setVisibility(View.VISIBLE);
        } else if (rendererView != null) {
          final TextView textView = (TextView) rendererView.findViewById(R.id.tv_now_beaming_to_device);
          final String oldTitle = textView.getText().toString();
          if (!TextUtils.equals(title.toUpperCase(Locale.getDefault()), oldTitle)) {
            updateBeamingOverlay(title, iconUrl, rendererView);
          }
        }
      }
      // The beam button stays selected while the renderer list is visible.
      final boolean beamItEnabled = getRendererListFragment() != null && getRendererListFragment().isVisible();
      setBeamItSelected(beamItEnabled);
    }
  }

  /**
   * Compares only widths: first the size from surfaceChanged, then the holder's current frame if
   * the surface is visible, each against targetSize. E.g. a target width of 1920 and a surface
   * width of 1080 give true; a surface of (0, 0) gives false.
   */
  protected boolean isSurfaceUpdateNeeded() {
    boolean changed = false;
    if (!surfaceSize.equals(0, 0)) {
      Logger.verbose(TAG, "isSurfaceUpdateNeeded() surface size " + surfaceSize.toString() + " target " + targetSize.toString());
      if (surfaceSize.x != targetSize.x) {
        changed = true;
      } else {
        final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.wizard_player_surface);
        if (surfaceView != null && surfaceView.getVisibility() == View.VISIBLE) {
          final SurfaceHolder holder = surfaceView.getHolder();
          if (holder != null) {
            final Rect rect = holder.getSurfaceFrame();
            if (rect != null) {
              Logger.debug(TAG, "isSurfaceUpdateNeeded() surface rect " + rect.toString() + " target " + targetSize.toString());
              if (rect.width() != targetSize.x) {
                changed = true;
              }
            }
          }
        }
      }
    }

    return changed;
  }

  @Override
  protected void onQueueCompleted() {
    Logger.verbose(TAG, "playCompleted()");
    // The next size check then finds a difference and lays the surface out again.
    targetSize.set(0, 0);
  }

  @Override
  public boolean useFullWidthLayout() {
    return orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  @Override
  protected int getRendererListContainerId() {
    return R.id.wizard_av_player_renderer_selection_fragment;
  }

  /**
   * Copies the container's current params, margins included, and pins the renderer list to the
   * bottom-right corner.
   */
  @Override
  protected ViewGroup.LayoutParams createLandscapeLayoutParams() {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.wizard_av_player_renderer_selection_fragment).getLayoutParams();
    RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
    newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    return newParams;
  }

  /**
   * Copies the current params and stretches the renderer list from the top of the beam error
   * container to the bottom of the parent.
   */
  @Override
  protected ViewGroup.LayoutParams createPortraitLayoutParams() {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.wizard_av_player_renderer_selection_fragment).getLayoutParams();
    RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
    newParams.addRule(RelativeLayout.ALIGN_TOP, R.id.beamit_bkg_container);
    newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    return newParams;
  }

  /**
   * Updates the overlay for a status string from PAUSE_MESSAGE_SHOW_BEAM_ERROR. Audio items hide
   * the overlay; video items choose child 1 or 2 by status. Every change except the visibility
   * post checks pendingCount first.
   */
  public void showActivationFailedDialog2(final String status) {
    Logger.verbose(TAG, "updateOverlayStatus() " + status);
    final ViewAnimator controlsAnimator = (ViewAnimator) findViewById(R.id.va_video_surface_overlay_controls);
    ObjectType playbackType = getPlayQueue().getObjectType();
    if (controlsAnimator != null) {
      // Child 0 is the progress indicator. It is left in place until dismissProgressIndication or
      // clearLastError changes it.
      if (controlsAnimator.getDisplayedChild() != 0) {
        // The generation number is taken when this runnable is built, so it supersedes every
        // update scheduled before it.
        if (ObjectType.AUDIO.equals(playbackType)) {
          runOnUiThread(new Runnable() {

            final int pendingIndex = pendingCount.incrementAndGet();

            @Override
            public void run() {
              if (pendingIndex < pendingCount.get()) {
                return;
              }
              controlsAnimator.setDisplayedChild(0);
              controlsAnimator.setVisibility(View.GONE);
            }
          });
        }
        else{
          // A hidden overlay is shown again outside fullscreen; this post has no generation check.
          if(controlsAnimator.getVisibility()!=View.VISIBLE && !isFullscreenState(displayState)){
              controlsAnimator.post(new Runnable() {
                @Override
                public void run() {
                  controlsAnimator.setVisibility(View.VISIBLE);
                }
              });
            }
            
            // A stopped status moves from child 2 to child 1 after 500 ms; any other child is left
            // as it is.
            if (status.contentEquals("stopped")) {
              if (controlsAnimator.getDisplayedChild() == 2) {
                controlsAnimator.postDelayed(new Runnable() {
  
                  final int pendingIndex = pendingCount.incrementAndGet();
  
                  @Override
                  public void run() {
                    if (pendingIndex < pendingCount.get()) {
                      return;
                    }
                    controlsAnimator.setDisplayedChild(1);
                    controlsAnimator.setVisibility(View.VISIBLE);
                  }
                }, 500);
              }
            } else if (status.contentEquals("paused")) {
              // A paused status selects child 2 after 500 ms.
              controlsAnimator.postDelayed(new Runnable() {
  
                final int pendingIndex = pendingCount.incrementAndGet();
  
                @Override
                public void run() {
                  if (pendingIndex < pendingCount.get()) {
                    return;
                  }
                  controlsAnimator.setDisplayedChild(2);
                  controlsAnimator.setVisibility(View.VISIBLE);
                }
              }, 500);
            } else if (status.contentEquals("playing")) {
              // A playing status selects child 1 unless the shown view is already the pause
              // overlay.
              if (controlsAnimator.getCurrentView().getId() != R.id.ibt_pause_surface_overlay) {
                controlsAnimator.post(new Runnable() {
  
                  final int pendingIndex = pendingCount.incrementAndGet();
  
                  @Override
                  public void run() {
                    if (pendingIndex < pendingCount.get()) {
                      return;
                    }
                    controlsAnimator.setDisplayedChild(1);
                    controlsAnimator.setVisibility(View.VISIBLE);
                  }
                });
              }
            }
        }
      }
    }
  }

  /**
   * True while progress child 0 is shown, false when the animator is missing; changeControls
   * refuses non-immediate fullscreen while it is true.
   */
  boolean isOverlayIdle() {
    final ViewAnimator controlsAnimator = (ViewAnimator) findViewById(R.id.va_video_surface_overlay_controls);
    return controlsAnimator == null ? false : controlsAnimator.getDisplayedChild() == 0;
  }
  
  /**
   * Deselects the beam button and refreshes the control buttons for the current renderer.
   */
  @Override
  public void release() {
    setBeamItSelected(false);
    applyRenderer(orientation, null, null);
  }

}
