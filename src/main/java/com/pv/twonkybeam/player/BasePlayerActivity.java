/*
 * Base screen for the media players. It ties the shared play queue, the broadcasts of the playback
 * manager and the screen layout together. onCreate keeps the manager's queue and builds a
 * PlayerStartupInfo from the launching intent. startStateUpdates registers a local broadcast
 * receiver that passes play, queue, error and active-item events to abstract hooks, and
 * stopStateUpdates removes it again; commands go back out as local broadcasts. Orientation and
 * fullscreen changes all pass through setDisplayState, which runs leave and enter hooks. Renderer
 * selection, error alerts and activation dialogs are also handled here, with repeated errors
 * suppressed.
 */
package com.pv.twonkybeam.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.RendererActivationWebView;
import com.pv.twonkybeam.RendererInfo;
import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.LocalRenderers;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.av.AVPlayerActivity;
import com.pv.twonkybeam.player.av.renderer.RendererListFragment;
import com.pv.twonkybeam.player.photo.PhotoPlayerActivity;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.util.ArrayList;

/**
 * Abstract base of the player activities; subclasses supply the layout parameters, the renderer
 * list container, the renderer application and the state callbacks.
 */
public abstract class BasePlayerActivity extends TwonkyBeamBaseActivity implements TwonkyBeamApplication.AppExitListener, RendererListFragment.LayoutProvider {

	/**
	 * Each key is built from the Package object's string form, which is not the bare package name,
	 * so senders and readers must use these constants and not literal strings.
	 */
	public static final String EXTRA_PLAY_ITEM = BasePlayerActivity.class.getPackage() + ".playItem";
	public static final String EXTRA_PLAY_PARENT = BasePlayerActivity.class.getPackage() + ".playParent";
	public static final String EXTRA_PLAY_QUEUE = BasePlayerActivity.class.getPackage() + ".playQueue";
	public static final String EXTRA_ADD_QUEUE = BasePlayerActivity.class.getPackage() + ".addQueue";
	public static final String EXTRA_PLAY_QUEUE_INDEX = BasePlayerActivity.class.getPackage() + ".playQueueIndex";
	public static final String EXTRA_POSITION = BasePlayerActivity.class.getPackage() + ".position";
	public static final String EXTRA_RENDERER = BasePlayerActivity.class.getPackage() + ".renderer";
	public static final String EXTRA_PAUSED = BasePlayerActivity.class.getPackage() + ".paused";
	public static final String EXTRA_DURATION = BasePlayerActivity.class.getPackage() + ".duration";

	private static final String TAG = BasePlayerActivity.class.getSimpleName();

	/**
	 * Taken once in onCreate from the playback manager; updateTitleBar, isSameError and the
	 * receiver dereference it, so they need onCreate to have run while a queue existed.
	 */
	private PlayQueue playQueue;

	/**
	 * Created lazily by getListLayoutParams, one per orientation, and then reused.
	 */
	protected ViewGroup.LayoutParams portraitLayoutParams = null;
	protected ViewGroup.LayoutParams landscapeLayoutParams = null;

	/**
	 * Current configuration orientation; onCreate sets it and applyConfigurationChange updates it,
	 * and display state, title bar and renderer application all read it.
	 */
	protected int orientation = Configuration.ORIENTATION_UNDEFINED;

	/*
	 * Initial playback state of a player when it is created.
	 */
	public enum PlaybackStartUpMode {
		/**
		 * Chosen for audio queues and whenever the renderer is not the local device.
		 */
		IMMEDIATE,
		/**
		 * Default; also forced when the intent only adds to the queue, and kept for queue types
		 * other than ITEM, VIDEO or AUDIO on a local renderer.
		 */
		NONE,
		/**
		 * Chosen for ITEM and VIDEO queues that play on the local device.
		 */
		SURFACE,
		SURFACE_READY
	}

	/*
	 * StartupInfo built from Player Intent
	 *
	 * Simply to capture/clarify the info(Objects/modes) to be used for play initiation
	 *
	 */
	public static final class PlayerStartupInfo {

		private static final String TAG = PlayerStartupInfo.class.getSimpleName();

		// Parent Item
		public ListItem	parentItem = null;

		// Renderer info
		public RendererInfo renderer = null;

		// Queue of items to be played
		public ArrayList<BeamInfo>	queueList = null;
		/**
		 * Overwritten with the queue's object type when a queue exists.
		 */
		public Enums.ObjectType 	playItemType = Enums.ObjectType.ITEM;

		// start up mode
		public PlaybackStartUpMode	startupMode = PlaybackStartUpMode.NONE;

		// Bookmark item
		public BeamInfo playBookmark = null;

		// # Position from where play should be started
		public int		startPosition = 0;
		/**
		 * The intent constructor sets none of these three fields, so they keep these defaults
		 * unless a caller assigns them.
		 */
		public int		queueIndex = -1;
		public int		stopPosition = 0;
		public int		duration = -1;

		/**
		 * Recomputed in the intent constructor only when the manager has a queue.
		 */
		public boolean isProtected = true;

		/**
		 * Boxed so that null can mean no choice was made; the intent constructor never sets it.
		 */
		public Boolean autoPlay = null;

		/**
		 * Cleared for IMAGE queues here, and by showBeamError when it gets error code 2004.
		 */
		public boolean surfaceRequired = true;

		public boolean volumeControlEnabled = true;

		public PlayerStartupInfo(){}

		/**
		 * Works out the mode in a fixed order, so later rules win: first the queue type, then a
		 * remote renderer forces IMMEDIATE, then add-to-queue forces NONE. A video on a remote
		 * renderer ends up IMMEDIATE, and any type with add-to-queue set ends up NONE.
		 */
		public PlayerStartupInfo(Intent intent){
			this();

			Logger.debug(TAG, "AVPlayerStartupInfo" );

			if(intent != null) {
				Boolean	addToQueue = intent.getBooleanExtra(EXTRA_ADD_QUEUE, false);

				// The queue comes from the playback manager, not from the intent; when there is
				// none, every field keeps its default and renderer stays null.
				PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();

				if(queue != null) {

					playItemType = queue.getObjectType();

					if(Enums.ObjectType.ITEM.equals(this.playItemType)) {
						this.startupMode = PlaybackStartUpMode.SURFACE;
					}
					else if(Enums.ObjectType.VIDEO.equals(this.playItemType)) {
						this.startupMode = PlaybackStartUpMode.SURFACE;
					}
					else if(Enums.ObjectType.AUDIO.equals(this.playItemType)) {
						this.startupMode = PlaybackStartUpMode.IMMEDIATE;
					}
					else {
						Logger.error(TAG, "onCreate() Item not audio or video");
					}

					// When the intent's renderer gives no model name, the manager's current
					// renderer is used instead, and if that one has the null renderer's model
					// name, the local renderer is used.
					ListItem listItemRenderer = intent.getParcelableExtra(EXTRA_RENDERER);

					renderer = new RendererInfo(listItemRenderer);

					if(renderer.getModelName() == null) {
						renderer = BeamPlaybackManager.getInstance().getRendererInfo();
						if(TextUtils.equals(renderer.getModelName(), RendererInfo.createNullRenderer().getModelName())) {
							renderer = new RendererInfo(LocalRenderers.getLocalRenderer());
						}
					}

					// A remote renderer overrides the SURFACE mode chosen for ITEM and VIDEO.
					if( !renderer.isLocalDevice() ) {
						this.startupMode = PlaybackStartUpMode.IMMEDIATE;
					}

					if(addToQueue){
						this.startupMode = PlaybackStartUpMode.NONE;
					}

					this.startPosition = intent.getIntExtra( EXTRA_POSITION, 0);
					// queueList is still null at this point, so hasProtectedItem returns true
					// here.
					this.isProtected = hasProtectedItem();

					if(Enums.ObjectType.IMAGE.equals(this.playItemType)){
						this.surfaceRequired = false ;
					}
				}
			}

			Logger.debug(TAG, "AVPlayerStartupInfo: " + this );
		}

		/**
		 * Type of the first queued item; VIDEO when the list is unset or its first entry is null.
		 */
		public Enums.ObjectType getObjectType(){
			if(queueList != null && queueList.get(0) != null){
				return queueList.get(0).getObjectClass().getObjectType();
			}

			return Enums.ObjectType.VIDEO;
		}

		// true if the queue is unset or at least one queued item is protected
		private boolean hasProtectedItem(){
			// Only the first entry is checked for null; the loop then asks every entry, and one
			// protected item is enough.
			if(queueList != null && queueList.get(0) != null){
				for (BeamInfo item : queueList) {
					if(item.isProtected()){
						return true;
					}
				}
				return false;
			}

			return true;
		}


		@Override
		public String toString(){
			return ", parentItem: " + ((parentItem == null) ? "" : parentItem.toString())
				+ ", renderer: " + ((renderer == null) ? "" : renderer.toString())
				+ ", queueList: " + ((queueList == null) ? "" : queueList.toString())
				+ ", playItemType: " + ((playItemType == null) ? "" : playItemType.toString())
				+ ", startupMode: " + ((startupMode == null) ? "" : startupMode.toString())
				+ ", playBookmark: " + ((playBookmark == null) ? "" : playBookmark.toString())
				+ ", startPosition: " + String.valueOf(startPosition)
				+ ", stopPosition: " + String.valueOf(stopPosition)
				+ ", isProtected: " + String.valueOf(isProtected);

		}
	}

	/**
	 * Built in onCreate from the launching intent; subclasses expose it through getStartupInfo.
	 */
	protected PlayerStartupInfo	startupInfo;

	/**
	 * Non-null only while registered; startStateUpdates and stopStateUpdates keep it in step with
	 * the registration.
	 */
	private StateReceiver	stateReceiver;
	/**
	 * Set by isSameError and cleared by resetLastError; 0 means no error is recorded.
	 */
	private int				lastErrorCode;
	private BeamInfo		lastItem;

	/**
	 * Set to true by leave and by onRendererSelected before a new player is launched.
	 */
	private boolean rendererSwitching = false;

	public abstract PlayerStartupInfo getStartupInfo();
	/**
	 * The alert currently shown by showAlertBox; it is replaced by the next alert and dismissed in
	 * onStop.
	 */
	private Dialog dialog;

	/**
	 * Set by leave just before finish, so code running while the activity finishes can tell it is
	 * leaving.
	 */
	private boolean leaving = false;
	private RendererActivationWebView activationWebView;
	private Dialog activationDialog = null;

	public enum DisplayState {
		LANDSCAPE_CONTROLS,
		LANDSCAPE_FULLSCREEN,
		PORTRAIT_CONTROLS,
		PORTRAIT_FULLSCREEN,
		NONE
	}

	/**
	 * Starts as LANDSCAPE_CONTROLS whatever the real orientation; onChangeDisplayState is the only
	 * place that changes it.
	 */
	protected DisplayState displayState = DisplayState.LANDSCAPE_CONTROLS;

	public abstract void updateControls(boolean visible);

	public abstract void updatePlayState(boolean active);

	@Override
	public void onAppExit() {
		Logger.info(TAG, "appIsExiting");
		onBackPressed();

	}

	/**
	 * Sends status 0 before unregistering and then drops the receiver, so a later
	 * startStateUpdates registers a fresh one.
	 */
	protected void stopStateUpdates() {
		sendPlayStatusUpdateMessage(0);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stateReceiver);
		stateReceiver = null;
	}


	/**
	 * Sorts broadcasts by action string; the actions compared here must match those added to the
	 * filter in startStateUpdates.
	 */
	class StateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null) {
				Logger.verbose(TAG, "onReceive, intent action=" + intent.getAction());

				if(intent.getAction().equals("Twonky Beam State Action")) {
					onPlayStateChanged(intent.getExtras());

					// Play-state broadcasts also count as renderer changes, but only in the AV
					// player and only when it plays on a remote renderer.
					if(BasePlayerActivity.this instanceof AVPlayerActivity){
						RendererInfo renderer = ((AVPlayerActivity)BasePlayerActivity.this).getStartupInfo().renderer;
						if(renderer != null && ! renderer.isLocalDevice()) {
							onRendererStateChanged(intent.getExtras());
						}
					}

				} else if(intent.getAction().equals("Twonky Beam Queue State Action")) {
					// Each flag is checked on its own, so one queue-state broadcast can start
					// several handlers, in this order.
					if(intent.getBooleanExtra("renderer_changed", false)) {
						onRendererStateChanged(intent.getExtras());
					}

					// The value is the URL that the activation dialog loads in its web view.
					if(intent.getStringExtra("renderer_activation") != null) {
						String id  = intent.getStringExtra("renderer_activation");
						showActivationDialog(id);
					}

					// An empty value gives the generic failure message; any other text is shown as
					// the message.
					if(intent.getStringExtra("renderer_activation_failed") != null) {
						String id  = intent.getStringExtra("renderer_activation_failed");
						showActivationFailedDialog(id);
					}

					if(intent.getBooleanExtra("queue_completed", false)) {
						onQueueCompleted();
					}

				} else if(intent.getAction().equals("Twonky Beam Queue Error Action")) {
					// showError suppresses a repeated code or a repeated item.
					if(intent.getExtras() != null && intent.getExtras().containsKey("queue_error")) {
						int errorCode = intent.getExtras().getInt("queue_error");
						showError(errorCode);
					}
				} else if(intent.getAction().equals("com.pv.twonkybeam.player.queuemaster.active")) {
					// The new item is read from the shared play queue, not from the broadcast
					// extra.
					if(intent.getExtras() != null && intent.getExtras().containsKey("com.pv.twonkybeam.player.queuemaster.active.item")) {
						onActiveItemChanged(getPlayQueue().getCurrentItem());
					}
				}
			}
		}
	}

	abstract protected void onActiveItemChanged(BeamInfo item);
	abstract protected void onRendererStateChanged(Bundle bundle);
	abstract protected void onQueueCompleted();
	abstract protected void onPlayStateChanged(Bundle bundle);

	/**
	 * False when there is no queue, and false for VIDEO or IMAGE queues once the manager reports
	 * the queue as ready; every other case is pending, so an AUDIO or ITEM queue stays pending
	 * even when ready.
	 */
	protected boolean isQueueStartPending() {
		boolean pending = true;
		PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();

		if(queue != null) {
			Enums.ObjectType	playItemType = queue.getObjectType();
			if(Enums.ObjectType.VIDEO.equals(playItemType)) {
				if(BeamPlaybackManager.getInstance().isQueueReady()) {
					pending = false;
				}
			}
			else if(Enums.ObjectType.IMAGE.equals(playItemType) && BeamPlaybackManager.getInstance().isQueueReady()){
				pending = false;
			}
		} else {
			pending = false;
		}

		return pending;
	}

	/** Shows the action bar's progress indicator while the player is busy. */
	public void setBusy(boolean busy) {
		setSupportProgressBarIndeterminateVisibility(busy);
	}

	/** True while an error is recorded and not yet cleared: its handling is under way. */
	protected boolean isRepeatedErrorHandled() {
		return lastErrorCode != 0;
	}

	/** Called by the tab host fragment once its tabs exist. */
	public void notifyTabHostReady() {
		updateTitleBar();
	}

	/**
	 * Null until onCreate has run.
	 */
	public PlayQueue getPlayQueue() {
		return playQueue;
	}


	/**
	 * Returns a device specific height for some Amazon Kindle models, 0 on other devices.
	 *
	 * @return
	 */
	protected int getDeviceSpecificBarHeight() {
		// Fixed pixel heights picked by exact manufacturer and model strings; every other device,
		// including other models from the same manufacturer, gets 0.
		if (Build.MANUFACTURER.equals("Amazon")) {
			if (Build.MODEL.equals("Kindle Fire")
					|| Build.MODEL.equals("KFOT")) {
				return 60;
			} else if (Build.MODEL.equals("KFTT")) {
				return 78;
			} else if (Build.MODEL.equals("KFJWI")) {
				return 90;
			} else if (Build.MODEL.equals("KFJWA")) {
				return 90;
			}
		}
		return 0;
	}

	public boolean isLeaving() {
		return leaving;
	}

	/**
	 * Marks the activity as switching and leaving, and drops the exit listener before finish, so
	 * onAppExit cannot start a second back press on an activity that is already finishing.
	 */
	protected void leave() {
		Logger.debug(TAG, "leave");
		setRendererSwitching(true);
		((TwonkyBeamApplication)getApplication()).unregisterAppExitListener((TwonkyBeamApplication.AppExitListener) this);
		setLeaving(true);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		orientation = getResources().getConfiguration().orientation;

		setNavigationLocked(false);

		// The queue is taken before startupInfo is built, though the constructor asks the manager
		// for the queue itself.
		playQueue = BeamPlaybackManager.getInstance().getPlayerQueue();

		startupInfo = new BasePlayerActivity.PlayerStartupInfo(getIntent());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.debug(TAG, "onKeyDown code " + keyCode + " event " + event.toString());
		boolean handled = true;
		// Back first closes a visible renderer list, then turns landscape fullscreen into
		// controls; portrait fullscreen and everything else fall through to the default handling.
		// In landscape fullscreen with no list shown, Back gives LANDSCAPE_CONTROLS and the key
		// counts as handled.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Logger.debug(TAG, "onKeyDown() KEYCODE_BACK");
				if (getRendererListFragment() != null && getRendererListFragment().isVisible()) {
					applyRendererSelection((RendererInfo) null);
					break;
				}
				if (displayState.equals(DisplayState.LANDSCAPE_FULLSCREEN)) {
					setDisplayState(getControlsState(orientation));
					break;
				}
				// otherwise the default back handling applies
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}

	/**
	 * The selection is always applied, which also closes the list, but the player is started again
	 * only when the chosen renderer's bookmark differs from the manager's current renderer. A null
	 * renderer or the same renderer starts nothing.
	 */
	@Override
	public void onRendererSelected(RendererInfo	renderer){

		applyRendererSelection(renderer);

		if(renderer != null && !TextUtils.equals(renderer.getBookmark(), BeamPlaybackManager.getInstance().getRendererInfo().getBookmark())){
			setRendererSwitching(true);
			getPlayer().launchPlayerForItem(this, renderer.toListItem());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(getDialog() != null){
			getDialog().dismiss();
			setDialog((Dialog)null);
		}
	}

	/**
	 * Registers at most once, however often it is called, but sends a status request on every
	 * call; errorCode 0 sends the command "status 0 BasePlayerActivity".
	 */
	protected void startStateUpdates(int errorCode){
		if(stateReceiver == null) {
			stateReceiver = new StateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("Twonky Beam State Action");
			intentFilter.addAction("Twonky Beam Queue State Action");
			intentFilter.addAction("Twonky Beam Queue Error Action");
			intentFilter.addAction("com.pv.twonkybeam.player.queuemaster.active");
			LocalBroadcastManager.getInstance(getApplicationContext())
			.registerReceiver(stateReceiver, intentFilter);
		}

		sendPlayStatusUpdateMessage(errorCode);
	}

	private void resetLastError(){
		lastErrorCode = 0;
		lastItem = null;
	}

	/***
	 * key - value pair, value supports String, Integers or BeamInfo Only
	 *
	 * @param command - play command
	 *
	 */
	protected void sendPlayControlMessage(String command, Object... keyValuePairs){
		Logger.verbose(TAG, "sendPlayControlMessage() " + command);
		Intent updateIntent = new Intent("Twonky Beam Play Action");
		updateIntent.putExtra("Twonky Beam Play Command", command);

		// An odd count means a value is missing, so it fails before any key is read.
		if(keyValuePairs.length % 2 != 0 ){
			throw new IllegalArgumentException("Key/value pair missing");
		}

		for (int i = 0; i < keyValuePairs.length; i+=2) {
			// The number in the message is the pair index, not the array index: a bad third
			// argument reports pair 1.
			if((keyValuePairs[i] instanceof String) == false) {
				throw new IllegalArgumentException("Key missing for index " + i/2);
			}

			String key = (String)keyValuePairs[i];
			Object value = keyValuePairs[i + 1];

			if(value instanceof String) {
				updateIntent.putExtra(key, (String)value);
			}
			else if(value instanceof Integer) {
				updateIntent.putExtra(key, ((Integer)value).intValue());
			}
			else if(value instanceof BeamInfo) {
				updateIntent.putExtra(key, (BeamInfo)value);
			}
			else {
				// Only String, Integer and BeamInfo are accepted; a Long or Boolean value throws.
				throw new IllegalArgumentException("Unsupported value " + i/2);
			}
		}

		LocalBroadcastManager.getInstance(getApplicationContext())
		.sendBroadcast(updateIntent);

	}


	private void sendPlayStatusUpdateMessage(int errorCode) {
		Logger.verbose(TAG, "sendPlayStatusUpdateMessage() " + errorCode);
		Intent updateIntent = new Intent("Twonky Beam Play Action");
		// TAG is this base class's name, so every subclass sends the same sender suffix.
		updateIntent.putExtra("Twonky Beam Play Command", "status " + errorCode + " " + TAG);
		LocalBroadcastManager.getInstance(getApplicationContext())
		.sendBroadcast(updateIntent);
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void setRendererSwitching(boolean rendererSwitching) {
		this.rendererSwitching = rendererSwitching;
	}

	/**
	 * The current item is read on the caller's thread, and only the layout and title work is
	 * posted to the UI thread. The return value reports whether an item existed, and it is known
	 * before that posted work runs.
	 */
	protected boolean updateTitleBar() {
		final BeamInfo currentItem = getPlayQueue().getCurrentItem();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setTitleBarLayout(orientation);
				// A missing item or an empty title gives a single space, so the title is set to
				// blank and not left at its old value.
				setupActionBarTitle((currentItem != null && !TextUtils.isEmpty(currentItem.getTitle())) ? currentItem.getTitle() : " ",
						orientation == Configuration.ORIENTATION_LANDSCAPE);
			}
		});

		return (currentItem != null);
	}

	// remembers the error and current item, returns whether the same error was reported before
	private boolean isSameError(int errorCode) {
		// An error counts as repeated when its code matches the last one or when the current item
		// is the very object recorded with the last error. For example, error 7 and then error 9
		// on the same item gives true. The new code and item are recorded even when the error is
		// suppressed.
		boolean same = lastErrorCode == errorCode ||
				(lastItem != null && getPlayQueue().getCurrentItem() == lastItem);
		lastErrorCode = errorCode;
		lastItem = getPlayQueue().getCurrentItem();
		return same;
	}

	/**
	 * adjustDisplayState runs first, and nothing happens when its result equals the current state.
	 * Otherwise the old state's leave hook runs, then the new state's enter hook, and displayState
	 * is updated last, so the hooks still see the old value. NONE has no hooks. Going from
	 * LANDSCAPE_FULLSCREEN to PORTRAIT_CONTROLS calls onLeaveLandscapeFullscreen and then
	 * onEnterPortraitControls.
	 */
	protected void onChangeDisplayState(DisplayState currentState, DisplayState newState) {

		Logger.debug(TAG, "onChangeDisplayState from " + currentState.toString() + " to " + newState.toString());

		newState = adjustDisplayState(newState);
		if(!newState.equals(currentState)) {
			switch(currentState) {
			case LANDSCAPE_FULLSCREEN :
				onLeaveLandscapeFullscreen();
				break;
			case LANDSCAPE_CONTROLS :
				onLeaveLandscapeControls();
				break;
			case PORTRAIT_CONTROLS:
				onLeavePortraitControls();
				break;
			case PORTRAIT_FULLSCREEN:
				onLeavePortraitFullscreen();
			}

			switch(newState) {
			case LANDSCAPE_FULLSCREEN :
				onEnterLandscapeFullscreen();
				break;
			case LANDSCAPE_CONTROLS :
				onEnterLandscapeControls();
				break;
			case PORTRAIT_CONTROLS:
				onEnterPortraitControls();
				break;
			case PORTRAIT_FULLSCREEN:
				onEnterPortraitFullscreen();
			}
			displayState = newState;
		}
	}

	/**
	 * Hook for subclasses to replace a requested state; by default it returns the request
	 * unchanged.
	 */
	protected DisplayState adjustDisplayState(DisplayState newState) {
		return newState;
	}
	/**
	 * called from onChangeDisplayState(DisplayState, DisplayState) when
	 * displayState changes to PORTRAIT_FULLSCREEN.
	 */
	protected void onEnterPortraitFullscreen() {
		// Portrait fullscreen reuses the landscape fullscreen hooks, so one override covers both
		// orientations.
		onEnterLandscapeFullscreen();
	}

	/**
	 * called from onChangeDisplayState(DisplayState, DisplayState) when
	 * displayState changes from PORTRAIT_FULLSCREEN to any other state.
	 */
	protected void onLeavePortraitFullscreen() {
		onLeaveLandscapeFullscreen();
	}

	/**
	 * called from onChangeDisplayState(DisplayState, DisplayState) when displayState changes to PORTRAIT_CONTROLS.
	 */
	protected void onEnterPortraitControls() {

	}

	/**
	 * called from onChangeDisplayState(DisplayState, DisplayState) when displayState changes to LANDSCAPE_CONTROLS.
	 */
	protected void onEnterLandscapeControls() {
		//override
	}

	/**
	 * called from onChangeDisplayState(DisplayState, DisplayState) when displayState changes from LANDSCAPE_CONTROLS.
	 */
	protected void onLeaveLandscapeControls() {
		//override
	}

	/**
	 * called from onChangeDisplayState(DisplayState, DisplayState) when displayState changes to LANDSCAPE_FULLSCREEN.
	 */
	protected void onEnterLandscapeFullscreen() {
		//override
	}

	/**
	 * called from onChangeDisplayState(DisplayState, DisplayState) when displayState changes from LANDSCAPE_FULLSCREEN.
	 */
	protected void onLeaveLandscapeFullscreen() {
		//override
	}
	/**
	 * called from onChangeDisplayState(DisplayState, DisplayState) when displayState changes from PORTRAIT_CONTROLS.
	 */
	protected void onLeavePortraitControls() {
		//override
	}

	/**
	 * The manager turns the code into text. Code 2004 also clears surfaceRequired on the startup
	 * info, and that happens even when no message comes back and no alert is shown.
	 */
	private void showBeamError(int errorCode) {
		Logger.verbose(TAG, "beamErrorEvent - " + errorCode);
		final String errorMessage = BeamPlaybackManager.getInstance().getErrorMessage(errorCode);

		switch(errorCode){
		case 2004:
			getStartupInfo().surfaceRequired = false;
			break;
		default:
			break;
		}

		if(errorMessage != null) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showAlertBox(errorMessage, getString(R.string.str_dlg_cannot_beam_title));
				}
			});
		}
	}

	/**
	 * Any earlier activation dialog is cancelled first, which runs its cancel listener. The new
	 * dialog is built only when the activity is not finishing.
	 */
	public void showActivationDialog(String url) {
		cancelActivationDialog();
		Logger.verbose(TAG, "showActivationDialog: " + url);

		if(isFinishing()) {
			Logger.debug(TAG, "showActivationDialog() activity is finishing" );

		} else {

			activationDialog = new Dialog(this);
			activationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			activationDialog.setContentView(R.layout.web_view_dialog);
			WindowManager.LayoutParams params = activationDialog.getWindow().getAttributes();
			params.dimAmount = 0.4f;
			activationDialog.getWindow().setAttributes(params);
			activationDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			final ImageButton closeButton = ((ImageButton) activationDialog.findViewById(R.id.web_view_close_button));
			closeButton.setVisibility(View.VISIBLE);

			// Touches anywhere on the container are forwarded to the close button, so the whole
			// container acts as the button.
			activationDialog.findViewById(R.id.web_view_close_button_container).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent me) {
					return closeButton.onTouchEvent(me);
				}
			});

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BasePlayerActivity.this.cancelActivationDialog();
				}
			});

			// Every close path goes through cancel. With URL activation active, closing the dialog
			// switches playback to the local renderer.
			activationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if(BeamPlaybackManager.getInstance().hasUrlActivation()) {
						onRendererSelected(new RendererInfo(LocalRenderers.getLocalRenderer()));
					}
					cancelActivationDialog();
				}

			});

			activationWebView = (RendererActivationWebView)activationDialog.findViewById(R.id.act_webview);

			activationWebView.initWebView(this);
			activationWebView.loadUrl(url);

			// Touches outside the dialog do not close it; only the close button or a cancel can.
			activationDialog.setCanceledOnTouchOutside(false);
			activationDialog.show();
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must press OK, and the OK listener does nothing
	 * beyond the default dismiss. It is not stored in dialog, so onStop leaves it open.
	 */
	private void showActivationFailedDialog(String url) {
		Logger.verbose(TAG, "showActivationFailedDialog() " + url);

		if(TextUtils.isEmpty(url)) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.media_activation_title)
			.setMessage(R.string.media_activation_failed_msg)
			.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setCancelable(false)
			.create().show();

		} else {
			new AlertDialog.Builder(this)
			.setTitle(R.string.media_activation_title)
			.setMessage(url)
			.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setCancelable(false)
			.create().show();
		}
	}

	/**
	 * Clearing the reference after cancel makes repeated calls harmless.
	 */
	public void cancelActivationDialog() {
		Logger.verbose(TAG, "cancelActivationDialog()");
		if(activationDialog != null) {
			activationDialog.cancel();
			activationDialog = null;
		}
	}

	@Override
	public ViewGroup.LayoutParams getItemLayoutParams(int actionBarHeight) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		int width;
		if (screenWidth > screenHeight) {
			width = screenHeight;
		} else {
			width = screenWidth;
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		if(!useFullWidthLayout()) {
			int topMargin = (int)TwonkyBeamApplication.getPreferences().getLong("StatusBarHeight", 0L);
			if (params.topMargin < topMargin) {
				params.topMargin = topMargin;
			}
			params.width = width <= actionBarHeight ? actionBarHeight : width;
		} else {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		return params;
	}

	public abstract boolean useFullWidthLayout();

	protected abstract ViewGroup.LayoutParams createLandscapeLayoutParams();
	protected abstract ViewGroup.LayoutParams createPortraitLayoutParams();

	@Override
	public ViewGroup.LayoutParams getListLayoutParams() {
		ViewGroup.LayoutParams  params = null;
		if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			if (portraitLayoutParams == null) {
				portraitLayoutParams = createPortraitLayoutParams();
			}
			params = portraitLayoutParams;
		} else {
			if (landscapeLayoutParams == null) {
				landscapeLayoutParams = createLandscapeLayoutParams();
			}
			params = landscapeLayoutParams;
		}
		return params;
	}

	protected DisplayState getFullscreenState(int orientation) {
		return Configuration.ORIENTATION_LANDSCAPE == orientation ? DisplayState.LANDSCAPE_FULLSCREEN
				: DisplayState.PORTRAIT_FULLSCREEN;
	}

	protected DisplayState getControlsState(int orientation) {
		return Configuration.ORIENTATION_LANDSCAPE == orientation ? DisplayState.LANDSCAPE_CONTROLS
				: DisplayState.PORTRAIT_CONTROLS;
	}

	/**
	 * Keeps the fullscreen or controls choice and changes only the orientation; NONE maps to
	 * controls.
	 */
	protected DisplayState getDisplayStateForOrientation(int orientation) {
		DisplayState newState;
		switch (displayState) {
		case LANDSCAPE_FULLSCREEN:
		case PORTRAIT_FULLSCREEN:
			newState = getFullscreenState(orientation);
			break;
		default:
			newState = getControlsState(orientation);
		}
		return newState;
	}

	/**
	 * Replaces any shown alert. OK clears the recorded error, so the same error can appear again
	 * only after the user has dismissed this alert.
	 */
	private void showAlertBox(String message, String title){
		if(isFinishing()) {
			Logger.verbose(TAG, "showAlertBox already finishing");
		} else {
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);

			if(title!=null) {
				builder.setTitle(title);
			}

			builder.setNeutralButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(BasePlayerActivity.this.dialog != null){
						BasePlayerActivity.this.dialog.dismiss();
						BasePlayerActivity.this.dialog = null;
						resetLastError();
					}
				}
			});

			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();

		}
	}

	/**
	 * applyRendererSelection passes the current orientation as mode and null as autoPlay.
	 */
	protected abstract void applyRenderer(int mode, RendererInfo	renderer, Boolean autoPlay);

	protected abstract int getRendererListContainerId();

	protected abstract RendererListFragment getRendererListFragment();

	/**
	 * Removes the list only when it is showing; unlike applyRendererSelection, it applies no
	 * renderer.
	 */
	protected void hideRendererSelection() {
		RendererListFragment fragment = getRendererListFragment();
		if (fragment != null && fragment.isVisible()) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}

	protected void onNewIntentReceived(Intent intent) {
		// Override
	}

	/**
	 * isSameError runs first on every call, so an error that comes while the app is in the
	 * background is still recorded, and the same error is suppressed once the app returns.
	 */
	protected void showError(int errorCode) {
		if (!isSameError(errorCode) && !TwonkyBeamApplication.getAppState().isInBackground()) {
			showBeamError(errorCode);
		} else {
			Logger.error(TAG, "showError - do not show same error againg " + errorCode);
		}
	}

	public void clearLastError() {
		resetLastError();
	}

	/**
	 * Closes a visible renderer list and then always applies the renderer, even a null one.
	 */
	public void applyRendererSelection(RendererInfo info) {
		if(getRendererListFragment() != null && getRendererListFragment().isVisible()) {
			getSupportFragmentManager().beginTransaction().remove(getRendererListFragment()).commit();
		}
		applyRenderer(orientation, info, null);
	}

	/**
	 * A null argument asks about the current display state instead.
	 */
	protected boolean isFullscreenState(DisplayState newState) {
		if(newState == null) {
			return displayState != null && (DisplayState.LANDSCAPE_FULLSCREEN == displayState || DisplayState.PORTRAIT_FULLSCREEN == displayState);
		} else {
			return DisplayState.LANDSCAPE_FULLSCREEN == newState || DisplayState.PORTRAIT_FULLSCREEN == newState;
		}
	}

	/**
	 * Outside fullscreen, landscape still hides the status bar, while portrait forces it visible
	 * with decor insets; the action bar is hidden only in fullscreen.
	 */
	protected void setFullscreen(boolean fullscreen, int orientation) {
		Window window = getWindow();
		if(fullscreen) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

			ActionBar bar = getSupportActionBar();
			if(bar != null) {
				bar.hide();
			}

		}else {
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
			} else {
				window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			ActionBar bar = getSupportActionBar();
			if(bar != null) {
				bar.show();
			}
		}
	}

	/**
	 * Acts as a toggle: a visible list is closed with a null selection, otherwise a new list with
	 * a header is added under the tag "rlf".
	 */
	protected void showRendererSelection() {
		Logger.debug(TAG, "showRendererSelection()");
		if (getRendererListFragment() != null && getRendererListFragment().isVisible()) {
			applyRendererSelection((RendererInfo) null);
		} else {
			RendererListFragment fragment = new RendererListFragment();
			Bundle args = new Bundle();
			args.putBoolean(RendererListFragment.HEADER_KEY, true);
			fragment.setArguments(args);
			getSupportFragmentManager()
			.beginTransaction()
			.add(getRendererListContainerId(), fragment, "rlf")
			.commit();
		}

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.verbose(TAG, "on ConfigurationChanged " + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		applyConfigurationChange(newConfig);
	}

	/**
	 * Rotating to portrait while in LANDSCAPE_FULLSCREEN gives PORTRAIT_FULLSCREEN, and the usual
	 * leave and enter hooks run.
	 */
	protected void applyConfigurationChange(Configuration newConfig) {
		Logger.debug(TAG, "applyConfigurationChange orientation " + newConfig.orientation);
		orientation = newConfig.orientation;
		DisplayState newdisplayState = getDisplayStateForOrientation(orientation);
		setDisplayState(newdisplayState);
	}

	public int getOrientation() {
		return orientation;
	}

	protected void setDisplayState(DisplayState newState) {
		Logger.verbose(TAG, "set display state " + newState);
		onChangeDisplayState(displayState, newState);
	}

	public void setLeaving(boolean leaving) {
		this.leaving = leaving;
	}

	/**
	 * Uses the themed action bar size while the bar reports height 0 because it has not been laid
	 * out yet. In portrait the player view's top margin becomes the bar height and in landscape it
	 * becomes 0; other orientation values change nothing. Layout parameters are set again only
	 * when the margin actually changes, which avoids extra layout passes.
	 */
	private void setTitleBarLayout(int orientation) {
		// update margin of surface view to prevent overlap action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			int actionbarHeight = actionBar.getHeight();
			if(actionbarHeight == 0) {
				final TypedArray styledAttributes = getTheme().obtainStyledAttributes(
						new int[] { R.attr.actionBarSize });
				actionbarHeight = (int) styledAttributes.getDimension(0, 0);
				styledAttributes.recycle();
			}

			Logger.debug(TAG, "setTitleBarLayout, orientation=" + orientation + " height "
					+ actionbarHeight);

			View videoSurfaceView = null;
			// The view chosen depends on the concrete player type; any other subclass gets no
			// margin change.
			if(this instanceof AVPlayerActivity) {
				videoSurfaceView = (RelativeLayout) findViewById(R.id.wizard_video_surface_container);
			} else if(this instanceof PhotoPlayerActivity) {
				videoSurfaceView = (ViewSwitcher) findViewById(R.id.vs_wizard_photo_player_image_view);
			}

			ViewGroup.MarginLayoutParams videoLayoutParams = null;

			if(videoSurfaceView instanceof RelativeLayout) {
				videoLayoutParams = (ViewGroup.MarginLayoutParams) videoSurfaceView.getLayoutParams();
			} else if(videoSurfaceView instanceof ViewSwitcher) {
				videoLayoutParams = (ViewGroup.MarginLayoutParams) videoSurfaceView.getLayoutParams();
			}

			if (videoLayoutParams != null) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (videoLayoutParams.topMargin != actionbarHeight) {
						videoLayoutParams.topMargin = actionbarHeight;
						videoSurfaceView.setLayoutParams(videoLayoutParams);
					}
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (videoLayoutParams.topMargin != 0) {
						videoLayoutParams.topMargin = 0;
						videoSurfaceView.setLayoutParams(videoLayoutParams);
					}
				}
			}
		}
	}

}
