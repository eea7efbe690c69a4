package com.pv.twonkybeam.player.photo;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pv.renderers.ITWBBRendererQueue;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.player.av.controls.PlayerControlsFragment;

import java.util.Locale;

/**
 * Fragment representing the photo player controls
 */
public class PhotoPlayerControlsFragment extends PlayerControlsFragment {

    /**
     * Log cat tag
     */
    private static final String TAG = PhotoPlayerControlsFragment.class
            .getSimpleName();

    /**
     * Slide show delay options
     */
    private static final int[] slideshowDelays = { 2, 5, 10, 15, 20, 30, 60 };

    /**
     * Current repeat mode
     */
    private final ITWBBRendererQueue.RepeatMode repeatMode = ITWBBRendererQueue.RepeatMode.REPEAT_NONE;

    /**
     * Called when the activity has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Logger.verbose(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Inflates the photo player controls and shows the slideshow interval.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreateView()");
        // With attach false the view is only returned; the container supplies layout parameters.
        View controlsView =
                inflater.inflate(R.layout.wizard_photo_player_controls,
                        container, false /* attach */);

        final TextView ibtPhotoSlideshow =
                (TextView) controlsView
                        .findViewById(R.id.bt_wizard_photo_playback_controls_slideshow);
        // Shows the stored interval as a bare number; refreshControls and the slideshow click
        // write the same value.
        ibtPhotoSlideshow.setText(Integer.toString(AppPreferences
                .getPhotoInterval()));
        return controlsView;
    }

    /**
     * Called when the fragment is paused.
     */
    @Override
    public void onPause() {
        Logger.verbose(TAG, "onPause()");
        super.onPause();
        stopStateUpdates();
    }

    /**
     * Called when the fragment is resumed.
     */
    @Override
    public void onResume() {
        Logger.verbose(TAG, "onResume()");
        super.onResume();

        // Updates stopped in onPause() restart here only when isHidden() returns false.
        if (!isHidden()) {
            startStateUpdates();
        }
    }

    /**
     * Resets the play/pause switcher, the slideshow interval and the repeat
     * icon on the view's thread.
     */
    public void refreshControls() {
        if (getView() != null) {
            // Views are looked up inside the runnable when it runs, not when it is posted.
            getView().post(new Runnable() {

                @Override
                public void run() {
                    // Reset play/pause to play
                    final ViewSwitcher vswPlayPause =
                            (ViewSwitcher) getView().findViewById(
                                    R.id.vsw_wizard_photo_playback_controls_play_pause);
                    vswPlayPause.reset();
                    vswPlayPause.showNext();

                    // Reset slideshow
                    final TextView ibtPhotoSlideshow =
                            (TextView) getView().findViewById(
                                    R.id.bt_wizard_photo_playback_controls_slideshow);
                    ibtPhotoSlideshow.setText(Integer.toString(AppPreferences
                            .getPhotoInterval()));

                    // Reset repeat mode
                    final ImageButton ibtRepeat =
                            (ImageButton) getView().findViewById(
                                    R.id.ibt_wizard_photo_playback_controls_repeat);

                    final PlayQueue player = getPlayerController();
                    if (player != null) {
                        final Drawable drawable = ibtRepeat.getDrawable();
                        if (drawable != null) {
                            // The icon state comes from the drawable level, set to the repeat
                            // mode's numeric value, the same value switched on in onControlClick.
                            // invalidateSelf redraws it at once.
                            drawable.setLevel(player.getRepeat().getValue());
                            drawable.invalidateSelf();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the beam tip text only for Japanese on small or normal screens in
     * portrait orientation.
     */
    private void updateBeamTipText(Button btn) {
        String tipText = getResources().getString(R.string.str_beamit_tip);

        String locale = getResources().getConfiguration().locale.getLanguage();
        // The tip keeps its text only for Japanese, and then only on screens larger than normal or
        // in an orientation other than portrait; every other case blanks it.
        if (Locale.JAPANESE.getLanguage().equals(locale)) {
            int screenType =
                    getResources().getConfiguration().screenLayout
                            & Configuration.SCREENLAYOUT_SIZE_MASK;
            // An undefined size (0) also counts as small here.
            if (screenType <= Configuration.SCREENLAYOUT_SIZE_NORMAL
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                tipText = "";
            }
        } else {
            tipText = "";
        }
        btn.setText(tipText);
    }

    /**
     * Handles clicking on player control buttons.
     * 
     * @param v
     *            View that was clicked.
     * @return Command code for the clicked control, or 0 if none.
     */
    public int onControlClick(View v) {
        Logger.verbose(TAG, "photoPlayerControlsOnClick() " + v.getId());
        // Stays 0 for unknown views and for the repeat control; the slideshow control returns 0
        // directly.
        int command = 0;
        PlayQueue player = null;

        if (v.getId() == R.id.ibt_wizard_photo_playback_controls_play) {
            final ViewSwitcher vswPlayPause =
                    (ViewSwitcher) getView().findViewById(
                            R.id.vsw_wizard_photo_playback_controls_play_pause);
            // Play and pause both flip the switcher right away, before the player reacts.
            vswPlayPause.showNext();
            command = 1;

        } else if (v.getId() == R.id.ibt_wizard_photo_playback_controls_pause) {
            final ViewSwitcher vswPlayPause =
                    (ViewSwitcher) getView().findViewById(
                            R.id.vsw_wizard_photo_playback_controls_play_pause);
            vswPlayPause.showNext();
            command = 2;

        } else if (v.getId() == R.id.ibt_wizard_photo_playback_controls_skip_prev) {
            command = 3;

        } else if (v.getId() == R.id.ibt_wizard_photo_playback_controls_skip_next) {
            command = 4;

        } else if (v.getId() == R.id.ibt_wizard_photo_playback_controls_full_screen) {
            command = 12;

        } else if (v.getId() == R.id.bt_wizard_photo_playback_controls_slideshow) {
            final TextView ibtPhotoSlideshow = (TextView) v;

            final int slideshowDelay = AppPreferences.getPhotoInterval();

            // Picks the first delay above the stored one, wrapping to the first: 5 gives 10, 7
            // gives 10, 60 or more gives 2.
            int newSlideshowDelay = slideshowDelays[0];
            for (int i = 0; i < slideshowDelays.length; ++i) {
                if (slideshowDelays[i] > slideshowDelay) {
                    newSlideshowDelay = slideshowDelays[i];
                    break;
                }
            }

            //
            // Store the user's preference.
            //
            AppPreferences.setPhotoInterval(newSlideshowDelay);

            ibtPhotoSlideshow.setText(Integer.toString(newSlideshowDelay));
            // Do nothing on photo renderer.
            return 0;

        } else if (v.getId() == R.id.ibt_wizard_photo_playback_controls_repeat) {
            player = getPlayerController();

            if (player != null) {

                // Cycles on the numeric value: 0 becomes REPEAT_SINGLE, 1 REPEAT_QUEUE, 2
                // REPEAT_NONE; any other value is kept.
                switch (player.getRepeat().getValue()) {
                // New Mode Repeat_single
                    case 0:
                        player.setRepeat(ITWBBRendererQueue.RepeatMode.REPEAT_SINGLE);

                    break;

                    // New Mode Repeat_queue
                    case 1:
                        player.setRepeat(ITWBBRendererQueue.RepeatMode.REPEAT_QUEUE);

                    break;

                    // New Mode Repeat_none
                    case 2:
                        player.setRepeat(ITWBBRendererQueue.RepeatMode.REPEAT_NONE);

                    break;

                    default:
                    break;

                }
            }

        } else if (v.getId() == R.id.ibt_beamit_controls) {
            command = 11;
        } else if (v.getId() == R.id.ibt_wizard_photo_playback_controls_stop) {
            command = 13;
        }
        return command;
    }

    /**
     * @param visibility
     *            Visibility of the beam button
     * @param selected
     *            Selected state of the beam button
     * @param disabled
     *            Disabled flag
     */
    @Override
    public void setBeamButtonVisibility(final int visibility,
            final boolean selected, Boolean disabled) {
        Logger.verbose(TAG, "setBeamButtonVisibility() " + visibility);

        super.setBeamButtonVisibility(visibility, selected, disabled);

        if (getView() != null) {
            final Button beamButton =
                    (Button) getView().findViewById(R.id.ibt_beamit_controls);

            if (beamButton != null) {
                // Tip text, visibility and selection are applied together on the button's thread;
                // the tip is recomputed on every call, so the current locale, screen size and
                // orientation apply.
                beamButton.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBeamTipText(beamButton);
                        beamButton.setVisibility(visibility);
                        beamButton.setSelected(selected);
                    }
                });
            }
        }
    }

    /**
     * @param visibility
     *            Visibility of the next button
     * @param enabled
     *            Enabled flag
     * @param disabled
     *            Disabled flag
     */
    @Override
    public void setNextButtonVisibility(Integer visibility, Boolean enabled,
            Boolean disabled) {
        Logger.verbose(TAG, "setNextButtonVisibility() disabled " + disabled);

        setButtonState(R.id.ibt_wizard_photo_playback_controls_skip_next,
                visibility, enabled, disabled);
    }

    /**
     * @param visibility
     *            Visibility of the previous button
     * @param enabled
     *            Enabled flag
     * @param disabled
     *            Disabled flag
     */
    @Override
    public void setPrevButtonVisibility(Integer visibility, Boolean enabled,
            Boolean disabled) {
        Logger.verbose(TAG, "setPrevButtonVisibility() disabled " + disabled);

        setButtonState(R.id.ibt_wizard_photo_playback_controls_skip_prev,
                visibility, enabled, disabled);
    }

    /**
     * Updates the play-pause button depending on the slide show in progress.
     * Updates the repeat icons with the current repeat mode.
     */
    @Override
    protected void updateBottomBar(final Bundle savedInstanceState) {
        if (getView() != null) {
            final int slideShowDelay =
                    savedInstanceState.getInt("slideShowDelay");
            Logger.verbose(TAG, "updatePlayerControls() slideShowDelay "
                    + slideShowDelay);
            // Both updates change views, so they run through runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRepeatIcon(getView());
                    // Integer.MAX_VALUE marks a stopped slideshow; any other delay shows the pause
                    // button.
                    updatePlayPauseView(slideShowDelay != Integer.MAX_VALUE);
                }
            });
        }
    }

    /**
     * @param playPauseView
     *            Root view containing the repeat button
     */
    private void updateRepeatIcon(View playPauseView) {
        Logger.verbose(TAG, "updatePlayModeViews() repeat mode " + repeatMode);
        ImageButton ibtRepeat =
                (ImageButton) playPauseView
                        .findViewById(R.id.ibt_wizard_photo_playback_controls_repeat);

        // Get the current renderer.
        final PlayQueue player = getPlayerController();
        if (player != null) {
            Drawable drawable = ibtRepeat.getDrawable();
            if (drawable != null) {
                drawable.setLevel(player.getRepeat().getValue());
                drawable.invalidateSelf();
            }
        }
    }

    /**
     * @param playing
     *            True if the slide show is running
     */
    private void updatePlayPauseView(boolean playing) {
        // Each branch flips only when the next child is the wanted button, so repeated calls with
        // the same flag leave the switcher unchanged.
        if (!playing) {
            final ViewSwitcher vswPlayPause =
                    (ViewSwitcher) getView().findViewById(
                            R.id.vsw_wizard_photo_playback_controls_play_pause);
            // Show the play button only if the pause button is being displayed.
            if (vswPlayPause.getNextView().getId() == R.id.ibt_wizard_photo_playback_controls_play) {
                vswPlayPause.showNext();
            }
        } else {
            final ViewSwitcher vswPlayPause =
                    (ViewSwitcher) getView().findViewById(
                            R.id.vsw_wizard_photo_playback_controls_play_pause);
            // Show the pause button only if the play button is being displayed.
            if (vswPlayPause.getNextView().getId() == R.id.ibt_wizard_photo_playback_controls_pause) {
                vswPlayPause.showNext();
            }
        }
    }

}
