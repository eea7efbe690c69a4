package com.pv.twonkybeam.player;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.renderers.NotificationRenderer;
import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.BeamInfoFactory;
import com.pv.twonkybeam.BeamLauncher;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.browsecontent.LocalRenderers;
import com.pv.twonkybeam.customURI.CustomUriParser;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.av.AVPlayerActivity;
import com.pv.twonkybeam.player.photo.PhotoPlayerActivity;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemMetadata;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds at most one pending launch in launchParams; a new launch replaces any pending one, and the
 * dialog callbacks below act on whichever is current.
 */
public class PlayerLauncher implements PlayerLauncherDialogFragment.DialogActionListener {
	private final static String TAG = PlayerLauncher.class.getSimpleName();
	
	/**
	 * Keeps the launch request alive while a dialog waits for an answer; the activity is held
	 * weakly so a pending dialog does not keep it alive.
	 */
	private class LaunchParams
	{
		/** The launch activity. */
		WeakReference<Activity> activityRef;

		/** Boolean to show dialog if TRUE. */
		Boolean showDialog;
		
		/** The beam infos to queue. */
		ArrayList<BeamInfo> beamInfos;
		
		/** The position in the list. */
		int position;

		/** The list content object type. */
		Enums.ObjectType objectType;
		
		/** The selected item. */
		ListItem selectedItem;
		
		/**  The renderer. */
		ListItem renderer;
	}
	
	/**
	 * Null when no launch is pending; dismissLaunch, launchQueuedPlayer and clearQueueNegative
	 * reset it.
	 */
	private LaunchParams launchParams;
	
	/**
	 * Launch player.
	 * 
	 * @param context
	 *            the context
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public final void launchPlayer(Activity context) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException("launchPlayer, context cannot be null");
		}

		PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();
		if (queue != null) {
			if (queue.getCount() > 0) {
				// Get the cursor set as the current track
				BeamInfo item = queue.getCurrentItem();
				
				// A non-empty queue with no current item falls back to its first entry.
				if (item == null) {
					queue.setIndex(0);
					item = queue.getCurrentItem();
				}
				
				if (item != null) {
					final Intent intent;
					if (item.getObjectClass().getObjectType().equals(Enums.ObjectType.IMAGE)) {
						intent = new Intent(context.getApplicationContext(), PhotoPlayerActivity.class);
					} else {
						intent = new Intent(context.getApplicationContext(), AVPlayerActivity.class);
					}			
					context.startActivity(intent);
				} else {
					Logger.warn(TAG, "launchPlayer() item not found, cannot start player");
					// Finishes the calling activity when the queue has entries but none can be
					// played.
					context.finish();
				}
			} else {
				Logger.warn(TAG, "launchPlayer() queue size is 0, cannot start player");
			}
		}
	}
	
	public final void launchPlayerWithBeamInfo(Activity activity, ArrayList<BeamInfo> beamInfos, int position, ListItem renderer, Boolean showDialog) throws IllegalArgumentException
	{
		startPlayerLaunch(activity, beamInfos, null, position, renderer, showDialog);
	}
	
	/**
	 * Null beamInfos does nothing, while a null activity throws. Only the first BeamInfo decides
	 * the object type and whether the queue is overridden.
	 */
	private final void startPlayerLaunch(Activity activity, ArrayList<BeamInfo> beamInfos, ListItem selectedItem, int position, ListItem renderer, Boolean showDialog) throws IllegalArgumentException {
		Logger.verbose(TAG, "launchPlayer, beamInfo=" + beamInfos);

		if (beamInfos != null) {
			if (activity != null) {
				launchParams = new LaunchParams();
				launchParams.activityRef = new WeakReference<Activity>(activity);
				launchParams.beamInfos = beamInfos;
				launchParams.selectedItem = selectedItem;
				launchParams.position = position;
				launchParams.renderer = renderer;
				
				// incorrectly set to null -> true
				if (showDialog == null) {
					Logger.warn(TAG, "add parameter null, setting to TRUE");
					showDialog = Boolean.TRUE;
				}
				
				boolean queueOverride = false;
				PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();
				
				BeamInfo beamInfo = null;
				
				if (!beamInfos.isEmpty()) {
					beamInfo = beamInfos.get(0);
					
					if (beamInfo != null) {
						Enums.UpnpClass upnpClass  = beamInfo.getObjectClass();
						if (upnpClass != null) {
							launchParams.objectType = upnpClass.getObjectType();
							// A queue override empties the queue without asking, suppresses the
							// dialog and forces the default renderer below.
							if (beamInfo.isPlayNow()) {
								queueOverride = true;
								showDialog = false;
								
								// clear queue
								if (queue != null) {
									queue.reset();
								}	
								BeamPlaybackManager.getInstance().reset();
								BeamPlaybackManager.getInstance().notifyQueueCleared();
							}
						}
					}
				}
				
				launchParams.showDialog = showDialog;
				
				// fall back to the default renderer
				if (queueOverride) {
					launchParams.renderer = getDefaultListItem();
				} else if (renderer == null && !showDialog && !AppPreferences.hasSavedRenderer()) {
					launchParams.renderer = getDefaultListItem();
				}
				
				// show the clear queue or add to queue dialog
				final int size;
				if (queue != null) {
					size = queue.getCount();
				} else {
					size = 0;
				}
				
				// Asks about clearing the queue when it already has entries and either a bookmark
				// was passed or no dialog is wanted. It also asks when the queue cannot take the
				// first item (see PlayQueue.canAppend).
				if (size > 0 && (selectedItem != null || !showDialog)) {
					showClearQueueDialog();
				} else {
					if (queue != null && !beamInfos.isEmpty() && beamInfo != null && !queue.canAppend(beamInfo)) {
						showClearQueueDialog();	
					} else {	
						addItemsAndLaunch(launchParams);
					}
				}
			} else {
				throw new IllegalArgumentException("launchPlayer, context cannot be null");
			}
		}
	}
	
	/**
	 * Launch player for item.
	 * 
	 * @param context
	 *            the context
	 * @param id
	 *            the id
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public final void launchPlayerForItem(Activity context, ListItem id) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException("launchPlayer, context cannot be null");
		}

		final PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();
		if (queue != null) {
			if (queue.getCount() > 0) {
				// Get the cursor set as the current track
				BeamInfo item = queue.getCurrentItem();
				if (item != null) {
					final Intent intent;
					if (item.getObjectClass().getObjectType().equals(Enums.ObjectType.IMAGE)) {
						intent = new Intent(context.getApplicationContext(), PhotoPlayerActivity.class);
					} else {
						intent = new Intent(context.getApplicationContext(), AVPlayerActivity.class);
					}
					
					//passing the selected item as an extra here so can be accessed in a number of possible lifecycle functions
					intent.putExtra(BasePlayerActivity.EXTRA_RENDERER, id);
					
					context.startActivity(intent);
				}
			} else {
				Logger.warn(TAG, "launchPlayer() queue size is 0, cannot start player");
			}
		}
	}
	
	/** Launches the player for an adhoc list item */
	public final void launchPlayerForMedia(Activity activity, ListItem mediaItem, ListItem renderer, Boolean showDialog) throws IllegalArgumentException {
		Logger.verbose(TAG, "launchPlayer, mediaItem=" + mediaItem + ", renderer=" + renderer);

		if (mediaItem != null) {
			if (activity != null) {
				// generate a bookmark if it is supported
				int version = 0;
				ArrayList<BeamInfo> beamInfos = BeamInfoFactory.beamInfoListFromListItem(mediaItem);
				ListItemMetadata bookmark = null;
				String objectId = mediaItem.getProperty(Enums.Metadata.OBJECTID);
				Logger.verbose(TAG, "launchPlayer, objectID:" + objectId);
				String parentId = mediaItem.getProperty(Enums.Metadata.PARENTID);
				Logger.verbose(TAG, "launchPlayer, parentID:" + parentId);					
				String deviceId =  mediaItem.getProperty(Enums.Metadata.DEVICEID);
				Logger.verbose(TAG, "launchPlayer, deviceID:" + deviceId);	
				String encodedBookmark = CustomUriParser.getBookmarkFromObjectID(deviceId, parentId);
				if (encodedBookmark != null) {
					ImageCache2 tmpMetadata = new ImageCache2();
					tmpMetadata.setValue(Enums.Metadata.BOOKMARK.getTwonkyValue(), encodedBookmark);
					bookmark = new ListItemMetadata(tmpMetadata);
					// The item's version is passed as the position, which addToQueue hands to
					// setStartPosition; without a bookmark both stay null and 0.
					version = mediaItem.getMetadata().getVersion();
				}					
				
				startPlayerLaunch(activity, beamInfos, bookmark, version, renderer, showDialog);
			} else {
				throw new IllegalArgumentException("launchPlayer, context cannot be null");
			}
		}
	}

	private static ListItem getDefaultListItem()
	{
		return LocalRenderers.getLocalRenderer();
	} 
	
	/**
	 * This method will be invoked when a button in the dialog is clicked.
	 * 
	 * @param dialog
	 *            The dialog that received the click.
	 */
	@Override
	public void onNegativeClick(DialogFragment dialog) {
		Logger.verbose(TAG, "onDialogNegativeClick()");
		
		if (dialog instanceof ClearQueueDialogFragment) {
			clearQueueNegative();
		} else if (dialog instanceof AddToQueueDialogFragment) {
			dismissLaunch();
		}
	}

	/**
	 * This method will be invoked when a button in the dialog is clicked.
	 * 
	 * @param dialog
	 *            The dialog that received the click.
	 */
	@Override
	public void onPositiveClick(DialogFragment dialog) {
		Logger.verbose(TAG, "onDialogPositiveClick()");
		
		if (dialog instanceof ClearQueueDialogFragment) {
			clearQueuePositive();
		} else if (dialog instanceof AddToQueueDialogFragment) {
			launchQueuedPlayer();
		}
	}
	
	/**
	 * Add items and launch.
	 * 
	 * @param launchParams
	 *            the launch params
	 */
	void addItemsAndLaunch(LaunchParams launchParams) {
		if (launchParams != null) {
			boolean playerLaunched = addToQueue(launchParams);
			
			if (playerLaunched) {
				// a chosen renderer, a remote one too, reaches the player with the launch
				if (launchParams.renderer == null && !BeamPlaybackManager.getInstance().isQueueReady()) {
					playerLaunched = false;
				}

				if (!playerLaunched) {
					final Activity activity = launchParams.activityRef.get();
					// If the activity has been collected, this falls through to the normal launch
					// path below.
					if (activity != null) {
						Intent intent = new Intent(ACTION_PLAY);
						intent.putExtra(PLAY_COMMAND, PLAYER_ACTIVITY_COMMAND_PLAY);
						LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

						if (activity instanceof FragmentActivity) {
							FragmentActivity fa = (FragmentActivity) activity;
							if (fa instanceof BeamLauncher) {
								BeamLauncher abl = (BeamLauncher) fa;
								abl.onCancelled();
							}
						}
						return;
					}
				} else {
					this.launchParams.showDialog = false;
				}
			}

			if (!this.launchParams.showDialog) {
				launchQueuedPlayer();
			} else {
				showAddToQueueDialog();
			}
		} else {
			Logger.warn(TAG, "addItemsAndLaunch content is null");
		}
	}

	/**
	 * A saved preference answers without a dialog: true launches, false dismisses. If the dialog
	 * cannot be shown, the launch stays pending.
	 */
	public void showAddToQueueDialog() {
		final Boolean showPlaylist = AppPreferences.getShowPlaylist();
		if (showPlaylist != null) {
			if (showPlaylist) {
				launchQueuedPlayer();
			} else {
				dismissLaunch();
			}
		} else {
			final Activity activity = launchParams.activityRef.get();
			if (activity instanceof TwonkyBeamBaseActivity) {
				TwonkyBeamBaseActivity tba = (TwonkyBeamBaseActivity) activity;
				final PlayerLauncherDialogFragment newFragment;
				newFragment = new AddToQueueDialogFragment();

				if (tba.isActivityResumed()) {
					FragmentManager fm = tba.getSupportFragmentManager();
					if (fm != null) {
						newFragment.show(fm, "AddToQueueDialogFragment");
						return;
					}
				}
				Logger.warn(TAG, "showAddToQueueDialog() activity or fragment manager is null");
			} else {
				Logger.warn(TAG, "showAddToQueueDialog() TwonkyBeamBaseActivity missing");
			}
		}
	}

	/**
	 * A saved preference answers without a dialog: true clears and launches, false cancels.
	 */
	public void showClearQueueDialog() {
		final Boolean clearQueue = AppPreferences.getClearQueue();
		if (clearQueue != null) {
			if (clearQueue) {
				clearQueuePositive();
			} else {
				clearQueueNegative();
			}
		} else {
			final Activity activity = launchParams.activityRef.get();
			if (activity instanceof TwonkyBeamBaseActivity) {
				final PlayerLauncherDialogFragment newFragment;

				Enums.ObjectType queueObjectType = BeamPlaybackManager.getInstance().getPlayerQueue().getObjectType();
				TwonkyBeamBaseActivity tba = (TwonkyBeamBaseActivity) activity;

				// The dialog receives both the queue's current type and the new content's type.
				newFragment = ClearQueueDialogFragment.newInstance(queueObjectType, launchParams.objectType);

				if (tba.isActivityResumed()) {
					if (tba.getSupportFragmentManager() != null) {
						newFragment.show(tba.getSupportFragmentManager(), "ClearQueueDialogFragment");
					}
				}
			} else {
				Logger.warn(TAG, "showClearQueueDialog() FragmentActivity missing");
			}
		}
	}
	
	/**
	 * Any receiver registered with LocalBroadcastManager must use these exact strings to get the
	 * play command.
	 */
	private static final String ACTION_PLAY = "Twonky Beam Play Action";
	private static final String PLAY_COMMAND = "Twonky Beam Play Command";
	private static final String PLAYER_ACTIVITY_COMMAND_PLAY = "play";

	/**
	 * Dismiss launch.
	 */
	public void dismissLaunch() {
		if (launchParams != null) {
			final Activity activity = launchParams.activityRef.get();
			// An activity implementing DialogActionListener must also extend
			// TwonkyBeamBaseActivity, or the cast below throws.
			if (activity instanceof PlayerLauncherDialogFragment.DialogActionListener) {
				((TwonkyBeamBaseActivity) activity).onDialogActionHandled();
			}

			// let the launcher know the launch was cancelled
			if (activity instanceof FragmentActivity) {
				FragmentActivity fa = (FragmentActivity) activity;
				if (fa instanceof BeamLauncher) {
					BeamLauncher abl = (BeamLauncher) fa;
					abl.onCancelled();
				}
			}
		}
		launchParams = null;
	}

	public void launchQueuedPlayer() {
		if (launchParams != null) {
			final Activity activity = launchParams.activityRef.get();
			if (activity instanceof PlayerLauncherDialogFragment.DialogActionListener) {
				((TwonkyBeamBaseActivity) activity).onDialogActionHandled();
			}
			parseParamsToIntent(launchParams);
		}
		launchParams = null;
	}

	/**
	 * Keeps the queue as it is and adds nothing; the launch is cancelled.
	 */
	public void clearQueueNegative() {
		if (launchParams == null) {
			Logger.warn(TAG, "clearQueueNegative() launch content is null");
		} else if (launchParams.activityRef == null) {
			Logger.warn(TAG, "clearQueueNegative() launch content activity is null");
		} else {
			final Activity activity = launchParams.activityRef.get();
			
			// let the launcher know the launch was cancelled
			if (activity instanceof FragmentActivity) {
				FragmentActivity fa = (FragmentActivity) activity;
				if (fa instanceof BeamLauncher) {
					BeamLauncher abl = (BeamLauncher) fa;
					abl.onCancelled();
				}
			}

			launchParams = null;
		}
	}

	/**
	 * The queue must be cleared before addItemsAndLaunch so that addToQueue sees it empty and sets
	 * the current index to the requested position.
	 */
	public void clearQueuePositive() {
		if (launchParams != null) {
			Activity activity = launchParams.activityRef.get();
			if (activity instanceof PlayerLauncherDialogFragment.DialogActionListener) {
				((TwonkyBeamBaseActivity) activity).onDialogActionHandled();
			}
		}

		PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();
		if (queue != null) {
			queue.reset();
		}
		BeamPlaybackManager.getInstance().reset();
		BeamPlaybackManager.getInstance().notifyQueueCleared();

		addItemsAndLaunch(launchParams);
	}

	/**
	 * Adds the items of the launch params to the play queue.
	 * 
	 * @param launchParams
	 *            the launch params
	 * @return whether playback should start with the queued items
	 */
	private boolean addToQueue(LaunchParams launchParams) {
		Logger.verbose(TAG, "addToQueue()");

		boolean startPlayback = true;

		ListItem id = launchParams.selectedItem;
		ArrayList<BeamInfo> beamInfos = launchParams.beamInfos;
		int position = launchParams.position;
		Enums.ObjectType contentType = launchParams.objectType;
		WeakReference<Activity> activityRef = launchParams.activityRef;

		NotificationRenderer notificationRenderer = BeamPlaybackManager.getInstance().getNotifier();

		if (notificationRenderer != null && activityRef != null) {
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				notificationRenderer.startRendering(contentType, activity.getApplication());
			}
		}

		// fetch a reference to the play queue
		PlayQueue queue = BeamPlaybackManager.getInstance().getPlayerQueue();

		if (id != null) {
			// load the selected item into the queue and start from its first entry
			queue.open(id.getBookmark(), contentType);
			queue.setBaseIndex(position);
			queue.setIndex(0);
		} else {
			boolean startOfQueue;
			// An empty queue starts at the caller's position, e.g. the tapped index 2 of a new
			// list.
			if (queue.getCount() <= 0) {
				startOfQueue = true;
			} else {
				startOfQueue = false;
			}

			// items are still pending behind the current track
			if (queue.getCurrentIndex() < queue.getCount()) {
				if (BeamPlaybackManager.getInstance().getRetryCounter().get() == 3) {
					// continue with the first newly added item
					position = queue.getCount();
					startOfQueue = true;
				} else {
					startPlayback = false;
				}
			}
			queue.add(beamInfos);

			if (startOfQueue) {
				queue.setIndex(position);
			}
		}

		return startPlayback;
	}

	/**
	 * The first BeamInfo picks the photo or AV player. The renderer travels under the same
	 * EXTRA_RENDERER key that launchPlayerForItem uses for the selected item.
	 */
	private void parseParamsToIntent(LaunchParams params) {
		if (params != null) {
			Activity activity = params.activityRef.get();
			
			ListItem renderer = params.renderer;
			
			if (activity != null && !params.beamInfos.isEmpty()) {
				BeamInfo beamInfo = params.beamInfos.get(0);
				
				if (beamInfo != null) {
					Enums.UpnpClass upnpClass  = beamInfo.getObjectClass();
					if (upnpClass != null) {
						Intent intent = null;
					
						if (upnpClass.getObjectType().equals(Enums.ObjectType.IMAGE)) {
							intent = new Intent(activity.getApplicationContext(), PhotoPlayerActivity.class);
						} else {
							intent = new Intent(activity.getApplicationContext(), AVPlayerActivity.class);
						}	
						
						if (renderer != null) {
							intent.putExtra(BasePlayerActivity.EXTRA_RENDERER, renderer);
						}
						
						activity.startActivity(intent);
					}
				}				
			}		
		} else {
			Logger.warn(TAG, "parseParamsToIntent launchParams is null");
		}
	}
}
