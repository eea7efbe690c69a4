/*
 * Video-specific controls: this fragment inflates the video control layout and turns clicks into
 * action codes, direct broadcasts or full-screen switches. It flips the play/pause switcher from
 * state broadcasts. State updates run while the fragment is resumed and not hidden, started and
 * stopped through the base class. Full screen is handed to the host activity through
 * enterFullScreen and exitFullScreen. Each button's visibility, selection and enabled state goes
 * through setButtonState.
 */
package com.pv.twonkybeam.player.av.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;

import java.util.Locale;

/**
 *	This class implements the controls for video playback.
 */

public class VideoPlayerControlsFragment extends PlayerControlsFragment {
	static final String logTag = VideoPlayerControlsFragment.class.getSimpleName();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.verbose(logTag, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		Logger.verbose(logTag, "onCreateView()");

		View rootView = inflater.inflate(R.layout.wizard_video_player_controls, container, false);

		// super.onCreateView is not called here, so the density that scales the volume popup's
		// margin is read in this method.
		density = getResources().getDisplayMetrics().density;

		return rootView;		
	}

	@Override
	public void onPause() {
		Logger.verbose(logTag, "onPause()");
		super.onPause();
		// On every pause, a status request with interval 0 is sent and then the receiver is
		// unregistered.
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
		// The codes match the music controls: 1 play, 3 previous, 4 next, 11 beam, 13 stop. Other
		// buttons return 0.
		int intentArgs = 0;

		Logger.verbose(logTag, "videoPlayerControlsOnClick() " + v.getId());
		if (v.getId() == R.id.ibt_wizard_video_playback_controls_play) {
			intentArgs = 1;
		} else if (v.getId() == R.id.ibt_wizard_video_playback_controls_pause) {
			sendPlayControlMessage("pause");
		} else if (v.getId() == R.id.ibt_wizard_video_playback_controls_skip_prev) {
			intentArgs = 3;
		} else if (v.getId() == R.id.ibt_wizard_video_playback_controls_skip_next) {
			intentArgs = 4;
		} else if (v.getId() == R.id.ibt_wizard_video_playback_controls_full_screen) {
			// Full-screen changes go to the host activity with light UI and return 0.
			enterFullScreen(true);
		} else if (v.getId() == R.id.ibt_wizard_video_playback_controls_close_full_screen) {
			exitFullScreen(true);
		} else if (v.getId() == R.id.ibt_wizard_video_playback_controls_vol) {
			// The volume button toggles the popup: it opens when none is set, otherwise
			// hideVolumeControls closes it and deselects the button.
			if (volumePopup == null) {
				showVolumeControls(v);
				v.setSelected(true);
			} else 
				hideVolumeControls(v);
		} else if (v.getId() == R.id.ibt_beamit_controls) {
			intentArgs = 11;
		} else if (v.getId() == R.id.ibt_wizard_video_playback_controls_stop) {
			intentArgs = 13;
		} else {
			// Unknown ids are logged as errors and return 0.
			Logger.error(logTag, "component with id " + v.getId() + " was pressed");
		}

		return intentArgs;
	}

	/**
	 * Unlike the music version, the tip text depends only on language, not on screen size. For
	 * example, a large screen in English still gets an empty label.
	 */
	private void updateBeamButtonText() {
		if (getView() != null) {
			Button button = (Button) getView().findViewById(R.id.ibt_beamit_controls);
			if (button != null) {
				String str = getResources().getString(R.string.str_beamit_tip);
				String lang = getResources().getConfiguration().locale.getLanguage();
				// the tip text is shown only in Japanese
				if (!Locale.JAPANESE.getLanguage().equals(lang)) {
					str = "";
				}			
				button.setText(str);
			}
		}
	}

	@Override
	public void setBeamButtonVisibility(int visibility, boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setBeamButtonVisibility() " + visibility);
		// setButtonState posts its change to the view, while the label is set immediately.
		setButtonState(R.id.ibt_beamit_controls, visibility, enabled, disabled);
		updateBeamButtonText();
	}		

	@Override
	public void setFullScreenButtonVisibility(int visibility, boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setFullScreenButtonVisibility() " + visibility);
		setButtonState(R.id.ibt_wizard_video_playback_controls_full_screen, visibility, enabled, disabled);
	}

	@Override
	public void setCloseFullScreenButtonVisibility(int visibility, boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setCloseFullScreenButton() " + visibility);
		setButtonState(R.id.ibt_wizard_video_playback_controls_close_full_screen, visibility, enabled, disabled);
	}

	@Override
	public void setNextButtonVisibility(Integer visibility, Boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setNextButtonVisibility() disabled " + disabled);
		setButtonState(R.id.ibt_wizard_video_playback_controls_skip_next, visibility, enabled, disabled);
	}

	@Override
	public void setPrevButtonVisibility(Integer visibility, Boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setPrevButtonVisibility() disabled " + disabled);
		setButtonState(R.id.ibt_wizard_video_playback_controls_skip_prev, visibility, enabled, disabled);
	}

	@Override
	public void setVolumeButtonVisibility(Integer visibility, Boolean enabled, Boolean disabled) {
		Logger.verbose(logTag, "setVolumeButtonVisibility() " + visibility);
		setButtonState(R.id.ibt_wizard_video_playback_controls_vol, visibility, enabled, disabled);
	}

	@Override
	protected void updateBottomBar(Bundle extras) {

		// A state broadcast can arrive when the fragment has no view; then nothing is updated.
		if (getView() == null) {
			return;
		}

		extras.getInt("volume");
		extras.getBoolean("mute");
		extras.getString("title");
		final String status = extras.getString("status");

		Logger.verbose(logTag, "updateBottomBar() status " + status);    
		// Views are changed on the UI thread. The switcher logic matches the music controls with
		// video ids, and no play-mode refresh follows.
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// For stopped or paused, a hidden play button means pause is showing, so showNext
				// brings play forward.
				if (status.contentEquals("stopped")) {
					ViewSwitcher vSwitch = (ViewSwitcher) getView().findViewById(R.id.vsw_wizard_video_playback_controls_play_pause);
					if (vSwitch.getNextView().getId() == R.id.ibt_wizard_video_playback_controls_play) {
						vSwitch.showNext();
					}
				} else if (status.contentEquals("paused")) {
					ViewSwitcher vSwitch = (ViewSwitcher) getView().findViewById(R.id.vsw_wizard_video_playback_controls_play_pause);
					if (vSwitch.getNextView().getId() == R.id.ibt_wizard_video_playback_controls_play) {
						vSwitch.showNext();
					}
				} else if (status.contentEquals("playing")) {
					// For playing, a hidden pause button means play is showing, so showNext brings
					// pause forward; if pause already shows, nothing changes.
					ViewSwitcher vSwitch = (ViewSwitcher) getView().findViewById(R.id.vsw_wizard_video_playback_controls_play_pause);
					if (vSwitch.getNextView().getId() == R.id.ibt_wizard_video_playback_controls_pause) {
						vSwitch.showNext();
					}
				}			
			}
		});
	}
}
