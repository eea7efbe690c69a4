/*
 * Shared base for the media control fragments: it holds the PlayQueue, the volume popup and the
 * display density, and reaches the playback side only through local broadcasts. Commands go out as
 * play-action intents carrying a command string. startStateUpdates registers stateReceiver for
 * state intents and requests status with interval 1000, and stopStateUpdates sends interval 0 and
 * unregisters it. Each state intent's extras go to updateBottomBar, which does nothing here and is
 * overridden by subclasses. showVolumeControls builds the volume popup, a pre-draw listener
 * repositions it through updateVolumePopupPosition, and hideVolumeControls tears it down.
 */
package com.pv.twonkybeam.player.av.controls;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.BasePlayerActivity;
import com.pv.twonkybeam.player.PlayQueue;

/**
 *	This abstract class contains the common parts of UI controls shown on the renderer when playing video, photos and music. 
 */

public abstract class PlayerControlsFragment extends Fragment { 
	private static final String logTag = PlayerControlsFragment.class.getSimpleName();
	/**
	 * This is set by showVolumeControls and cleared by hideVolumeControls; subclasses treat
	 * non-null as the popup being open.
	 */
	protected PopupWindow volumePopup = null;
	/**
	 * This is the button that opened the popup. The popup is positioned against it, and it is
	 * deselected on hide.
	 */
	protected View volumeAnchor = null;
	private VolumeView volumeView = null;
	/**
	 * This stays null until setPlayerController is called, so subclasses check it before use.
	 */
	private PlayQueue playerController;
	private boolean beamEnabled = false;
	private int beamVisibility = View.GONE;

	/**
	 * This holds pixels per dp and stays 1 until onCreateView reads the display metrics. It scales
	 * the popup's vertical margin.
	 */
	protected float density = 1;

	/**
	 * The status request with interval 0 is the counterpart of the 1000 sent by startStateUpdates.
	 * Like the other broadcast helpers, this needs an attached activity for getActivity().
	 */
	protected void stopStateUpdates() {
		sendPlayStatusUpdateMessage(0);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(stateReceiver);
	}

	protected PlayQueue getPlayerController() {
		return playerController;
	}

	public void hideVolumeControls(View v) {
		Logger.verbose (logTag, "hideVolumeControls()");

		if (volumePopup != null) {
			volumePopup.dismiss();
			volumePopup = null;
		}

		if (volumeAnchor != null && volumeView != null) {
			// The popup's content view is also removed from the anchor's root view, which is cast
			// to ViewGroup.
			ViewParent parent = (ViewParent) volumeAnchor.getRootView();
			if (parent != null)
				((ViewGroup) parent).removeView(volumeView);
		}

		// When a view is given, only that view is deselected and the stored anchor is just
		// forgotten. With null, the stored anchor itself is deselected.
		if (v != null) {
			v.setSelected(false);
			volumeAnchor = null;
		} else {
			if (volumeAnchor != null) {
				volumeAnchor.setSelected(false);
				volumeAnchor = null;
			}
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.verbose (logTag, "onCreateView()");

		// Subclasses that call super get the density from here; VideoPlayerControlsFragment sets
		// it itself.
		density = getResources().getDisplayMetrics().density;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * 
	 * @param v View that was clicked
	 * @return An action code for the caller. 0 means that no action is required.
	 */
	public int onPlayerControlClick(View v) {
		return 0;
	}

	protected void startStateUpdates() {
		IntentFilter playStatusFilter = new IntentFilter();
		// Only intents with this state action are delivered to stateReceiver.
		playStatusFilter.addAction("Twonky Beam State Action");
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(stateReceiver, playStatusFilter);

		sendPlayStatusUpdateMessage(1000);		
	}

	public void sendPlayControlMessage(String command) {
		Logger.verbose (logTag, "sendPlayControlMessage() " + command);
		Intent rqIntent = new Intent("Twonky Beam Play Action");
		rqIntent.putExtra("Twonky Beam Play Command", command);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(rqIntent);
	}

	/**
	 * The command reads "status <interval> PlayerControlsFragment" for every subclass, since
	 * logTag here is this class's own private name. For example, startStateUpdates sends "status
	 * 1000 PlayerControlsFragment".
	 */
	protected void sendPlayStatusUpdateMessage (int updateInterval) {
		Logger.verbose (logTag, "sendPlayStatusUpdateMessage() " + updateInterval);
		Intent rqIntent = new Intent("Twonky Beam Play Action");
		rqIntent.putExtra("Twonky Beam Play Command", 
				"status " + updateInterval + " " + logTag);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(rqIntent);
	}

	public void setBeamButtonVisibility(int visibility, boolean enabled, Boolean disabled) {
		beamVisibility = visibility;
		beamEnabled = enabled;
	}		

	/**
	 * The change is posted to the view, so it runs on the UI thread later, and a null argument
	 * leaves that property unchanged. enabled maps to the selected state and disabled to
	 * setEnabled(!disabled). Example: (null, true, false) selects and enables the view without
	 * touching visibility. A missing fragment view or id is ignored.
	 */
	protected void setButtonState(final int id, final Integer visibility, final Boolean enabled, final Boolean disabled) {

		if (getView() == null) {
			return;
		}

		final View view = getView().findViewById(id);
		if (view == null) {
			return;
		}

		view.post(new Runnable () {
			@Override
			public void run() {
				if (visibility != null) {
					view.setVisibility(visibility);
				}
				if (enabled != null) {
					view.setSelected(enabled);
				}
				if (disabled != null) {
					view.setEnabled(!disabled);
				}				
			}
		});
	}

	public void setFullScreenButtonVisibility(int visibility, boolean enabled, Boolean disabled) {
	}

	public void setCloseFullScreenButtonVisibility(int visibility, boolean enabled, Boolean disabled) {		
	}

	/**
	 * lightUi is passed to updateControls when the host is a BasePlayerActivity; any other host
	 * gets no call.
	 */
	protected void enterFullScreen(boolean lightUi) {
		FragmentActivity activity = getActivity();
		if (activity instanceof BasePlayerActivity) {
			((BasePlayerActivity) activity).updateControls(lightUi);
		}
	}			

	/**
	 * Exiting calls updatePlayState instead, with the same host check.
	 */
	protected void exitFullScreen(boolean lightUi) {
		FragmentActivity activity = getActivity();
		if (activity instanceof BasePlayerActivity) {
			((BasePlayerActivity) activity).updatePlayState(lightUi);
		}
	}

	public void setJumpButtonsVisibility(int visibility, boolean enabled, Boolean disabled) {
	}
	
	public void setNextButtonVisibility(Integer visibility, Boolean enabled, Boolean disabled) {
	}

	public void setPrevButtonVisibility(Integer visibility,	Boolean enabled, Boolean disabled) {
	}

	public void setVolumeButtonVisibility(Integer visibility, Boolean enabled, Boolean disabled) {		
	}

	public void setPlayerController(PlayQueue playerController) {
		this.playerController = playerController;
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("Twonky Beam State Action")) {
				// The extras go to the subclass's updateBottomBar.
				updateBottomBar(intent.getExtras());
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void showVolumeControls(final View anchor) {
		Logger.verbose (logTag, "showVolumeControls()");

		// Steps run in order: the anchor is stored, the content is inflated, listeners are wired,
		// the popup is built, and the pre-draw listener is added before showAsDropDown, so it is
		// in place for the first draw.
		volumeAnchor = anchor;

		LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The anchor's root view is passed only for layout parameters; attachToRoot is false, so
		// the popup window becomes the parent.
		volumeView = (VolumeView) inflater.inflate(R.layout.volume_control_handset, (ViewGroup) anchor.getRootView(), false);

		OnClickListener volClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {				
				// Mute toggles from the button's own selected state; minus and plus each send one
				// step.
				switch (v.getId()) {
				case (R.id.ibt_beam_vol_mute) :
					if (v.isSelected()) {
						sendPlayControlMessage("mute off");
						v.setSelected(false);
					} else {
						sendPlayControlMessage("mute on");
						v.setSelected(true);
					}							
					break;
				case (R.id.ibt_beam_vol_minus) :
					sendPlayControlMessage("volume down");
					break;
				case (R.id.ibt_beam_vol_plus) :
					sendPlayControlMessage("volume up");
					break;
				default:
					break;
				}
			}
		};

		ImageButton ibt = (ImageButton) volumeView.findViewById(R.id.ibt_beam_vol_mute);
		ibt.setOnClickListener(volClickListener);
		// The mute button starts selected when playback is already muted.
		if (BeamPlaybackManager.getInstance().isMuted())
			ibt.setSelected(true);

		final ImageButton volMinusBtn = (ImageButton) volumeView.findViewById(R.id.ibt_beam_vol_minus); 
		volMinusBtn.setOnClickListener(volClickListener);

		((ImageButton) volumeView.findViewById(R.id.ibt_beam_vol_plus)).setOnClickListener(volClickListener);

		volumePopup = new PopupWindow(volumeView, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);						

		// this callback is called after the popup is laid out, so measurements are available
		// this allows us to calculate popup position using measured width and height
		ViewTreeObserver vto = volumeView.getViewTreeObserver();
		// This hides the mute button's container while the queue is ready and shows it otherwise.
		updateVolumeAnchorVisibility(ibt);

		vto.addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// This runs before every draw of the popup. Returning true lets that draw go
				// ahead.
				updateVolumePopupPosition(anchor, volMinusBtn);							
				return true;
			}
		});

		// The popup first opens under the anchor at offset 0, 0; the pre-draw pass then moves it.
		volumePopup.showAsDropDown(anchor, 0, 0);
	}

	public void updateVolumeAnchorVisibility (View v) {
		// This acts on v's parent, so the whole container around v is hidden or shown.
		if (BeamPlaybackManager.getInstance().isQueueReady())
			((View)v.getParent()).setVisibility(View.GONE);
		else
			((View)v.getParent()).setVisibility(View.VISIBLE);
	}

	protected void updateBottomBar(Bundle extras) {
	}

	public void updateVolumePopupPosition(final View anchor,
			final ImageButton volMinusBtn) {
		if (volumePopup != null) {
			final VolumeView volView = (VolumeView) volumePopup.getContentView(); 
					
			// This waits until the content is attached to a window, so its measured width is
			// available.
			if (volView.attachedToWindow == true) {
				// align with the volume minus button and shift up by the anchor height plus a 54 dp margin
				int xOffset = volMinusBtn.getWidth() - volView.getWidth();
				// Example: with a 48 px minus button, a 200 px popup, a 60 px anchor and density
				// 2, xOffset is 48 - 200 = -152 and yOffset is -(60 + 108) = -168, moving the
				// popup left and up from the drop-down spot.
				int yOffset = (int) -(anchor.getHeight() + (54 * density));
				Logger.debug(logTag, "updateVolumePopupPosition() "
						+ "xOffset " + xOffset + " yOffset " + yOffset);
				// -2 is the value of WRAP_CONTENT, the size the popup was created with.
				volumePopup.update(anchor, xOffset, yOffset, -2, -2);
			}
		}
	}
}
