/*
 * Music-specific controls: this fragment inflates the music control layout, turns button clicks
 * into action codes or direct commands, and mirrors player state onto the play/pause switcher and
 * the repeat and shuffle buttons. Clicks reach onPlayerControlClick. It returns a code for the
 * caller, sends pause straight out as a broadcast, or changes the shared PlayQueue for shuffle and
 * repeat. While the fragment is resumed and not hidden, state broadcasts from the base class
 * arrive in updateBottomBar, which switches play/pause on the UI thread and re-reads repeat and
 * shuffle from the PlayQueue. The PlayQueue is read at view creation and on every state update;
 * while it is null, those two buttons are left as they are.
 */
package com.pv.twonkybeam.player.av.controls;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;

import com.pv.renderers.ITWBBRendererQueue;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.PlayQueue;

import java.util.Locale;

/**
 *	This class implements the controls for music playback.
 */

public class MusicPlayerControlsFragment extends PlayerControlsFragment {
	private static final String logTag = MusicPlayerControlsFragment.class.getSimpleName();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.verbose(logTag, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.verbose(logTag, "onCreateView()");

		// The base call records the screen density. Its returned view is discarded because this
		// class inflates its own layout.
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.wizard_music_player_controls, container, false);

		// Repeat and shuffle show the PlayQueue state as soon as the view exists, before any state
		// broadcast arrives.
		updatePlayModeViews(rootView);

		return rootView;
	}

	@Override
	public void onPause() {
		Logger.verbose(logTag, "onPause()");
		super.onPause();
		// After super, stopStateUpdates sends a status request with interval 0 and unregisters the
		// state receiver, so later state broadcasts no longer reach updateBottomBar.
		stopStateUpdates();
	}

	@Override
	public void onResume() {
		Logger.verbose(logTag, "onResume()");
		super.onResume();
		// Updates start only when isHidden() is false, but onPause() stops them on every pause.
		if (!isHidden()) {
			startStateUpdates();
		}
	}

	@Override
	public int onPlayerControlClick(View v) {	
		// This is the action code returned to the caller. Pause, shuffle, repeat, volume and
		// unknown ids leave it at 0, meaning the caller has nothing more to do.
		int intentArgs = 0;

		Logger.verbose(logTag, "music playerControlsOnClick() " + v.getId());
		if (v.getId() == R.id.ibt_wizard_music_playback_controls_play) {
			intentArgs = 1;
		} else if (v.getId() == R.id.ibt_wizard_music_playback_controls_pause) {
			// Pause is sent at once as a play-control broadcast rather than returned as a code.
			sendPlayControlMessage("pause");
		} else if (v.getId() == R.id.ibt_wizard_music_playback_controls_skip_prev) {
			intentArgs = 3;
		} else if (v.getId() == R.id.ibt_wizard_music_playback_controls_skip_next) {
			intentArgs = 4;
		} else if (v.getId() == R.id.ibt_wizard_music_playback_controls_suffle) {
			// toggle shuffle
			PlayQueue playerController = getPlayerController();
			// The button's selected state stands for shuffle as shown. It flips even with no
			// PlayQueue set, and updatePlayModeViews resets it from the queue on the next state
			// update.
			if (v.isSelected()) {
				if (playerController != null)
					playerController.setRandom(false);
				v.setSelected(false);
			} else {
				if (playerController != null)
					playerController.setRandom(true);
				v.setSelected(true);
			}
		} else if (v.getId() == R.id.ibtwizard_music_playback_controls_repeat_song) {
			// cycle repeat between REPEAT_NONE, REPEAT_SINGLE and REPEAT_QUEUE
			PlayQueue playerController = getPlayerController();
			if (playerController != null)
				switch(playerController.getRepeat().getValue()) {
				case 0:
					playerController.setRepeat(ITWBBRendererQueue.RepeatMode.REPEAT_SINGLE);
					break;
				case 1:
					playerController.setRepeat(ITWBBRendererQueue.RepeatMode.REPEAT_QUEUE);
					break;
				case 2:
					playerController.setRepeat(ITWBBRendererQueue.RepeatMode.REPEAT_NONE);
					break;
				default:
					break;
				}

		} else if (v.getId() == R.id.ibt_wizard_music_playback_controls_vol) {
			// A non-null volumePopup means the popup was opened, so this button toggles it.
			// hideVolumeControls deselects the button and forgets the anchor.
			if (volumePopup == null) {
				showVolumeControls(v);
				v.setSelected(true);
			} else 
				hideVolumeControls(v);
		} else if (v.getId() == R.id.ibt_beamit_controls) {
			intentArgs = 11;
		} else if (v.getId() == R.id.ibt_wizard_music_playback_controls_stop) {
			intentArgs = 13;
		}

		Logger.verbose(logTag, "beamPlayerOnClick() out, returnCode=" + intentArgs);
		return intentArgs;
	}

	/**
	 * The beam button's label is blanked except for Japanese on screens above normal size.
	 * Example: SCREENLAYOUT_SIZE_LARGE (3) masked from screenLayout is above SIZE_NORMAL (2), so
	 * the tip text is kept; small, normal and undefined sizes all blank it.
	 */
	private void updateBeamButtonText() {
		if (getView() != null) {
			Button button = (Button) getView().findViewById(R.id.ibt_beamit_controls);
			if (button != null) {
				String str = getResources().getString(R.string.str_beamit_tip);
				String lang = getResources().getConfiguration().locale.getLanguage();
				// the tip text is shown only in Japanese and only on screens larger than normal
				if (Locale.JAPANESE.getLanguage().equals(lang)) {
					if (((getResources().getConfiguration().screenLayout
							& Configuration.SCREENLAYOUT_SIZE_MASK)
							<= Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
						str = "";
					}
				} else {
					str = "";
				}
				button.setText(str);
			}
		}
	}

	@Override
	public void setBeamButtonVisibility(int visibility, boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setBeamButtonVisibility() " + visibility);
		// setButtonState posts its change to the view, while the label below is set immediately.
		setButtonState(R.id.ibt_beamit_controls, visibility, enabled, disabled);
		updateBeamButtonText();
	}

	@Override
	public void setJumpButtonsVisibility(int visibility, boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setJumpButtonsVisibility() " + visibility);
		// Previous and next get the same state here. setNextButtonVisibility and
		// setPrevButtonVisibility set them one at a time.
		setButtonState(R.id.ibt_wizard_music_playback_controls_skip_prev, visibility, enabled, disabled);
		setButtonState(R.id.ibt_wizard_music_playback_controls_skip_next, visibility, enabled, disabled);
	}

	@Override
	public void setNextButtonVisibility(Integer visibility, Boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setNextButtonVisibility() disabled " + disabled);
		setButtonState(R.id.ibt_wizard_music_playback_controls_skip_next, visibility, enabled, disabled);
	}

	@Override
	public void setPrevButtonVisibility(Integer visibility, Boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setPrevButtonVisibility() disabled " + disabled);
		setButtonState(R.id.ibt_wizard_music_playback_controls_skip_prev, visibility, enabled, disabled);
	}

	@Override
	public void setVolumeButtonVisibility(Integer visibility, Boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setVolumeButtonVisibility() " + visibility);
		setButtonState(R.id.ibt_wizard_music_playback_controls_vol, visibility, enabled, disabled);
	}

	@Override
	protected void updateBottomBar(final Bundle extras) {

		// A state broadcast can arrive when the fragment has no view; then there is nothing to
		// update.
		if (getView() == null) {
			return;
		}

		extras.getBoolean("mute");
		final String status = extras.getString("status");

		Logger.verbose(logTag, "updateBottomBar() status " + status);
		// The switcher change and the play-mode refresh touch views, so they run on the UI thread.
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The switcher holds the play and pause buttons, and getNextView is the hidden
				// one. For stopped or paused, a hidden play button means pause is showing, so
				// showNext brings play forward. Example: when paused with pause visible, the next
				// view is play, so play is shown; if play already shows, nothing changes.
				if (status.contentEquals("stopped")) {
					ViewSwitcher vSwitch = (ViewSwitcher) getView().findViewById(R.id.vsw_wizard_music_playback_controls_play_pause);
					if (vSwitch.getNextView().getId() == R.id.ibt_wizard_music_playback_controls_play) {
						vSwitch.showNext();
					}
				} else if (status.contentEquals("paused")) {
					ViewSwitcher vSwitch = (ViewSwitcher) getView().findViewById(R.id.vsw_wizard_music_playback_controls_play_pause);
					if (vSwitch.getNextView().getId() == R.id.ibt_wizard_music_playback_controls_play) {
						vSwitch.showNext();
					}
				} else if (status.contentEquals("playing")) {
					ViewSwitcher vSwitch = (ViewSwitcher) getView().findViewById(R.id.vsw_wizard_music_playback_controls_play_pause);
					// For playing, a hidden pause button means play is showing, so showNext brings
					// pause forward.
					if (vSwitch.getNextView().getId() == R.id.ibt_wizard_music_playback_controls_pause) {
						vSwitch.showNext();
					}
				}
				// This runs for every status, recognised or not, so shuffle and repeat follow the
				// PlayQueue after each broadcast.
				updatePlayModeViews(getView());
			}
		});
	}

	/**
	 * Repeat mode and shuffle are copied from the PlayQueue into the two buttons; with no
	 * PlayQueue both are left untouched. The mode's integer value becomes the repeat drawable's
	 * level, so the drawable picks its image by level; for example, a mode value of 2 gives level
	 * 2.
	 */
	private void updatePlayModeViews(View rootView) {

		ImageButton repeat = (ImageButton) rootView.findViewById(R.id.ibtwizard_music_playback_controls_repeat_song);
		PlayQueue playerController = getPlayerController();
		if (playerController != null) {
			Drawable dRepeat = repeat.getDrawable();
			if (dRepeat != null) {
				Logger.verbose(logTag, "updatePlayModeViews() repeat mode " + playerController.getRepeat());
				dRepeat.setLevel(playerController.getRepeat().getValue());	
				dRepeat.invalidateSelf();
			}
		}

		ImageButton shuffle = (ImageButton) rootView.findViewById(R.id.ibt_wizard_music_playback_controls_suffle);
		if (playerController != null) {
			if (!playerController.isRandom()) {
				shuffle.setSelected(false);
			} else {
				shuffle.setSelected(true);
			}
		}
	}
}
