/*
 * Runs one step of a multi-step wizard on top of a browse list. The action type read from the
 * launch intent decides what the step does: it either picks a server or renderer item by long
 * click, or collects checked content items into mediaContentList and publishes that list as the
 * flow's content-list context data. Button clicks, tab changes and local broadcasts are turned
 * into messages on a pausable handler. The handler shows or hides the bottom action bar, advances
 * the wizard through WizardManager, or plays or downloads the items it reads back from the flow
 * context. The handler is attached and resumed in onResume and paused in onPause, and the
 * broadcast receiver follows the same pair. setupViews has to run after setContentView, because
 * the navbar and bottom bar views it finds are used directly by the later button-update methods.
 */
package com.pv.twonkybeam.browsecontent.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.pv.download.DownloadItem;
import com.pv.download.popup.DownloadPopupFragment;
import com.pv.download.popup.IDownloadPopupListener;
import com.pv.twonkybeam.BeamInfo;
import com.pv.twonkybeam.BeamInfoFactory;
import com.pv.twonkybeam.BeamPlaybackManager;
import com.pv.twonkybeam.HomeScreenActivity;
import com.pv.twonkybeam.PausableMessageHandler;
import com.pv.twonkybeam.R;
import com.pv.twonkybeam.RendererInfo;
import com.pv.twonkybeam.WizardDownload3BoxFragment;
import com.pv.twonkybeam.activity.ActivityRegistry;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.BrowseContentController;
import com.pv.twonkybeam.browsecontent.BrowseLevelController;
import com.pv.twonkybeam.browsecontent.download.DownloadMetadata;
import com.pv.twonkybeam.common.CheckableRelativeLayout;
import com.pv.twonkybeam.common.ListUtils;
import com.pv.twonkybeam.download.PortableMapEntry;
import com.pv.twonkybeam.download.WizardDownloadPopupFragment;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkybeam.player.PlayQueue;
import com.pv.twonkybeam.wizard.WizardManager;
import com.pv.twonkybeam.wizard.WizardNavigationBarViewController;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkyserver.TMSManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for tab changes, so switching tabs in the tabbed layout drops the current selection
 * and hides the action bar.
 */
public class WizardMediaActivity extends BrowseMediaActivity implements TabHost.OnTabChangeListener {

	// logging
	private static final String TAG = WizardMediaActivity.class.getSimpleName();

	//------------------------------------------------------------------------------
	// private data
	//------------------------------------------------------------------------------
	private int actionType;
	/**
	 * Only the value 0 lets a long click select a renderer or server; any other value makes
	 * onItemLongClicked report the click as unhandled.
	 */
	private int contentSelection;
	/**
	 * When true, onCreate uses the plain list layout even for action types that would otherwise
	 * get the tabbed layout.
	 */
	private boolean forceContentListAtRoot = false;
	/**
	 * Pixel size taken from a dimension resource. It is used as both width and height for the
	 * scaled server icon and for the renderer icon in the now-beaming bar.
	 */
	private int serverIconSize;
	/**
	 * Selected items, each keyed by its bookmark string. addToMediaContentList checks the key
	 * first, so no bookmark appears twice. The list is created in setupViews, and this same object
	 * is what gets passed to the flow as EXTRA_CONTENT_LIST.
	 */
	private ArrayList<Entry<String, ListItem>> mediaContentList;
	/**
	 * Set only when a renderer is chosen in action type 1. MSG_PLAY_ITEMS passes it as the target
	 * renderer, and it stays null if no renderer was picked in this activity.
	 */
	private ListItem rendererItem;
	/**
	 * Shown or hidden by orientation on smaller screens. In onResume it is handed to the shared
	 * navigation bar controller as its container.
	 */
	private View navbarView;
	/**
	 * Container for the primary, queue, play-from, delete and 3-box buttons.
	 * MSG_TOGGLE_ACTION_MODE shows it and MSG_RESET_FLOW hides it.
	 */
	private View bottomActionsView;

	/**
	 * Loaded in setupViews and given to the bottom bar as its in and out animations, but only when
	 * the bar is a WizardActionControlLayout.
	 */
	Animation slideUpAnimation;
	Animation slideDownAnimation;

	/**
	 * Registered for "wizard_action_filter" only while the activity is resumed. The final action
	 * is read from an int extra, and the work is handed to the handler as a message.
	 */
	final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (null == intent) {
				return;
			}
			Logger.info(TAG, "onReceive, intent action="+intent.getAction());
			// The default of -1 matches neither branch, so an intent without this extra does
			// nothing beyond the log line.
			int action = intent.getIntExtra("wizard_final_action_key", -1);
			// 1: play, 0: download
			if (action == 1) {
				Logger.verbose(TAG, "onReceive, intent action="+intent.getAction()+", final action play, items="+String.valueOf(mediaContentList));
				sendPlayMessage();
			} else if (action == 0){
				Logger.verbose(TAG, "onReceive, intent action="+intent.getAction()+", final action download, items="+String.valueOf(mediaContentList));
				// The server URL extra can be absent, in which case null is passed on as msg.obj
				// to MSG_DOWNLOAD_ITEMS.
				sendDownloadMessage(intent.getStringExtra("wizard_dl_3box_server_url_key"));
			}
		}

		// Goes through the same pausable handler as the button actions, so playback starts from
		// processMessage and not from inside onReceive.
		private void sendPlayMessage() {
			handler.sendEmptyMessage(WizardActivityHandler.MSG_PLAY_ITEMS);
		}
		
		private void sendDownloadMessage(String serverUrl) {
			// obtainMessage sets this handler as the target, so sendToTarget delivers the message
			// with the URL in obj.
			Message msg = handler.obtainMessage(WizardActivityHandler.MSG_DOWNLOAD_ITEMS);
			msg.obj = serverUrl;
			msg.sendToTarget();
		}
	};
	//------------------------------------------------------------------------------
	// handler
	//------------------------------------------------------------------------------
	private class WizardActivityHandler extends PausableMessageHandler {

		/**
		 * Set by attach in onResume. processMessage reads it without a null check, so attach must
		 * have run before the first message is processed.
		 */
		private WeakReference<WizardMediaActivity> activityRef;
		
		// handled messages
		static final int MSG_GO_TO_NEXT_STEP = 100;
		/**
		 * Message codes for processMessage. MSG_DOWNLOAD_ITEMS and MSG_GO_TO_NEXT_STEP_WITH_SERVER
		 * carry a server URL string in msg.obj, and the others carry no payload.
		 */
		static final int MSG_TOGGLE_ACTION_MODE = 101;
		static final int MSG_RESET_FLOW = 102;
		static final int MSG_PLAY_ITEMS = 103;
		static final int MSG_DOWNLOAD_ITEMS = 104;
		static final int MSG_SHOW_DOWNLOAD_TIP = 105;
		static final int MSG_GO_TO_NEXT_STEP_WITH_SERVER = 106;

		/**
		 * called to setup the activity to be able to respond to callbacks
		 * @param activity
		 */
		final void attach(WizardMediaActivity activity) {
			// set a weak reference to the activity
			activityRef = new WeakReference<WizardMediaActivity>(activity);
		}
		
		/**
		 * Answers false for every message, so no message type is singled out for queuing by
		 * PausableMessageHandler.
		 */
		@Override
		protected boolean shouldQueue(Message msg) {
			return false;
		}

		@Override
		protected void processMessage(Message msg) {
			// Once the activity has been collected, every message is dropped without effect.
			WizardMediaActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case MSG_GO_TO_NEXT_STEP:
				activity.proceedToNextStep();
				break;
			case MSG_GO_TO_NEXT_STEP_WITH_SERVER:
				String serverUrl = (String)msg.obj;
				activity.goToNextStep(serverUrl);
				break;
			case MSG_TOGGLE_ACTION_MODE:
				// The toggle only acts when the bottom bar exists and contains the primary action
				// button.
				if (activity.bottomActionsView != null && (Button)activity.bottomActionsView
						.findViewById(R.id.wizard_action_btn) != null) {
					
					// Action type 4 reveals the delete button and connects it to
					// triggerDeleteAction. This happens on every toggle, so the listener is set
					// again each time.
					if (activity.actionType == 4) {
						ImageButton deleteBtn = (ImageButton)activity.bottomActionsView.findViewById(R.id.delete_action_btn);
						if (null != deleteBtn) {
							deleteBtn.setVisibility(View.VISIBLE);
							deleteBtn.setOnClickListener(new View.OnClickListener() {					
								public void onClick(View v) {
									WizardMediaActivity.this.triggerDeleteAction();
								}
							});
						}
					}
					if (activity.actionType == 2) {
						Button download3BoxBtn = (Button)activity.bottomActionsView.findViewById(R.id.wizard_action_dl_3box_btn);
						// The 3-box download button appears only if the flow context holds Boolean
						// true for DTCP support and WizardDownload3BoxFragment reports a
						// compatible server. A missing value or a value of any other type counts
						// as false.
						Object flowData = WizardManager.getInstance().getFlowContextData(BrowseMediaActivity.IS_SERVER_DTCP_SUPPORT);
						boolean dtcpSupported = false;
						if (flowData instanceof Boolean) {
							dtcpSupported = (Boolean)flowData;
						}
						if (download3BoxBtn != null && dtcpSupported && WizardDownload3BoxFragment.isCompatibleServer()) {
								download3BoxBtn.setVisibility(View.VISIBLE);
						}
					}
					// The bar's visibility follows the list size: it is shown when the first item
					// is selected and hidden when the list becomes empty. When the current
					// visibility already matches, nothing changes.
					if (activity.mediaContentList.size() > 0 && activity.bottomActionsView.getVisibility() == View.GONE) {
						activity.bottomActionsView.setVisibility(View.VISIBLE);
						
					} else if (activity.mediaContentList.size() == 0 &&  activity.bottomActionsView.getVisibility() == View.VISIBLE){
						activity.bottomActionsView.setVisibility(View.GONE);
						
					}
					// The queue button is re-evaluated on every toggle because its visibility
					// depends on the first selected item.
					activity.updateQueueButton();
					
				}
				break;
			case MSG_RESET_FLOW:
				// Only hides the bar. The selection list is left alone, so callers that also want
				// it emptied call clearSelections first.
				if (activity.bottomActionsView != null && activity.bottomActionsView.getVisibility() == View.VISIBLE) {
					activity.bottomActionsView.setVisibility(View.GONE);
				}
				break;
			case MSG_PLAY_ITEMS:
				// read back stored data
				ArrayList<Object> data = activity.stopPlayback();
				if (data != null && !data.isEmpty())  {
					// EXTRA_ADD_TO_QUEUE is written by actionClickListener before the step message
					// is sent. A missing or non-Boolean value means replace, not append.
					Boolean append = false;
					Object appendData = WizardManager.getInstance().getFlowContextData(WizardManager.EXTRA_ADD_TO_QUEUE);
					if (appendData instanceof Boolean) { 
						append = (Boolean)appendData;
					}
					
					// The type of the first element picks the conversion path, and filterByType
					// narrows the list to that type. Playback starts at index 0 on rendererItem.
					if (data.get(0) instanceof ListItem) {
						ArrayList<BeamInfo> beamInfoList = BeamInfoFactory.beamInfosFromListItems(
								(ArrayList<ListItem>)ListUtils.filterByType(ListItem.class, data));
						WizardMediaActivity.this.getPlayer().launchPlayerWithBeamInfo(activity, beamInfoList, 0, WizardMediaActivity.this.rendererItem, 
								append);
						
					} else if (data.get(0) instanceof JSONObject) {
						ArrayList<BeamInfo> beamInfoList = BeamInfoFactory.beamInfosFromJsonList(
								(ArrayList<JSONObject>)ListUtils.filterByType(JSONObject.class, data));
						WizardMediaActivity.this.getPlayer().launchPlayerWithBeamInfo(activity, beamInfoList, 0, WizardMediaActivity.this.rendererItem, 
								append);
					} 
				}
				break;
			case MSG_DOWNLOAD_ITEMS: {
				// Can be null when the broadcast carried no URL.
				String downloadServerUrl = (String)msg.obj;
				// read back stored data
				ArrayList<Object> dlData = activity.stopPlayback();
				if (dlData != null && dlData.size() > 0)  {
					
					if (dlData.get(0) instanceof ListItem) {
						final ArrayList<ListItem> dlList = (ArrayList<ListItem>) ListUtils.filterByType(ListItem.class, dlData);
						
						// The selection is cleared and the tip message sent only when
						// downloadMediaItems reports success. On failure the selection and the bar
						// stay as they are.
						if (activity.downloadMediaItems(dlList, downloadServerUrl)) {
							activity.clearSelections();
							activity.handler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_TIP);						
						}
					} else {
						Logger.verbose(TAG, "no valid flow context data to download available");
					}
				}
				break;
			}
			case MSG_SHOW_DOWNLOAD_TIP:
				// If the tip was already shown, the browse path is cleared and the bar hidden at
				// once. Otherwise the popup's Done button does the same clearing, and its Home
				// button leaves for the home screen.
				if (AppPreferences.isDownloadTipShown()) {
					if (activity.getBrowseController() != null) {
						activity.getBrowseController().clearPath();
					}
					sendEmptyMessage(MSG_RESET_FLOW);
				} else {
					WizardDownloadPopupFragment fragment = new WizardDownloadPopupFragment(new WizardDownloadPopupFragment.WizardActionListener() {

						public void onHomeClicked() {
							// go to home screen
							Intent intent = new Intent(WizardMediaActivity.this, HomeScreenActivity.class);
							// CLEAR_TOP closes the activities above an existing home screen
							// instance instead of stacking a new home screen on top.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							WizardMediaActivity.this.startActivity(intent);
						}

						public void onDoneClicked() {
							if (WizardMediaActivity.this.getBrowseController() != null) {
								WizardMediaActivity.this.getBrowseController().clearPath();
							}
							// finish the flow
							sendEmptyMessage(MSG_RESET_FLOW);
						}
					}); 

					fragment.show(activity.getSupportFragmentManager(), 
							WizardDownloadPopupFragment.TAG);
				}
				break;
			default:
				break;
			} // end of switch

		}
	}
	/**
	 * Created together with the activity but usable only after attach, which onResume calls.
	 */
	private final WizardActivityHandler handler = new WizardActivityHandler();

    //------------------------------------------------------------------------------
    // overrides
    //------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The intent extras have to be read first, because the layout choice below depends on
		// them. Action types 0 and 1, or the force flag, get wizard_layout, and every other type
		// gets wizard_tabbed_layout.
		handlePrivateIntent(getIntent());

		this.serverIconSize = getResources().getDimensionPixelSize(R.dimen.wizard_navbar_server_icon_size);

		// we can differentiate flavors here
		if ( (actionType == 0) 
				|| (actionType == 1)
				|| (forceContentListAtRoot == true) ) {
			// show a list without tabs
			setContentView(R.layout.wizard_layout);
		} else {
			// show a tabbed list 
			setContentView(R.layout.wizard_tabbed_layout);
		}

		// Must follow setContentView, since it looks up the navbar and bottom bar in whichever
		// layout was chosen. It is paired with the registry registration below, which onDestroy
		// undoes.
		setupViews();

		// register this activity in the ActivityRegistry
		ActivityRegistry.getInstance(this).register(this);
	}

	/**
	 * The browse controller of the local content fragment (or of its shown tab), or null while none is shown.
	 */
	public BrowseContentController getBrowseController() {
		// Starts from the fragment returned by onWelcomeDismissed. A tabbed fragment is swapped
		// for the child fragment in its R.id.tabhost container before the type check.
		android.support.v4.app.Fragment fragment = onWelcomeDismissed();
		if (fragment instanceof TabbedBrowseContentFragment) {
			// the shown tab's content
			fragment = fragment.getChildFragmentManager().findFragmentById(R.id.tabhost);
		}
		return (fragment instanceof BrowseContentFragment) ? ((BrowseContentFragment) fragment).getController() : null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Logger.info(TAG, "onConfigurationChanged(): orientation = "+newConfig.orientation);
		// Rotation does not rebuild the views here, so the navbar visibility is recomputed for the
		// new orientation.
		super.onConfigurationChanged(newConfig);

		updateNavbarVisibility();
	}

	/**
	 * Checks device configuration and sets navbar visibility accordingly
	 * Called after configuration update occurs
	 */
	private void updateNavbarVisibility() {
		
		// Only screens smaller than the LARGE size class are affected: the navbar is hidden in
		// landscape and shown in portrait. Larger screens and other orientations keep their
		// current visibility. navbarView must already have been found.
		Configuration config = getResources().getConfiguration();
		Context context = getApplicationContext();

		if (config != null && context != null) {
			
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (isTabletLayout(context) == false) {
					// hide the navbar
					navbarView.setVisibility(View.GONE);					
				}
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (isTabletLayout(context) == false) {
					// show the navbar
					navbarView.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		Logger.debug(TAG, "onNewIntent() "+intent.toUri(0));
		Logger.debug(TAG, "onNewIntent() old intent" + getIntent().toUri(0));
		super.onNewIntent(intent);
		
		// only restart an activity if "something" changed
		if (!intent.toUri(0).contentEquals(getIntent().toUri(0))) {
			setIntent(intent); //must store the new intent unless getIntent() 
                               //will return the old one
			restart();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void restart() {
		Logger.debug(TAG, "restart()");		
		// recreate() exists from Honeycomb on. Older releases finish and start again with
		// getIntent(), which by this point already returns the new intent stored above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recreate();
		} else {
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {

		super.onResume();

		// attach runs before resume so that any message released on resume finds the activity in
		// activityRef.
		handler.attach(this);
		handler.resume();
		// clear the flow activity reference
		WizardManager.getInstance().clearFlowActivity(this);

		// update "now beaming" text
		updateNowBeamingBar();
		
		// Hands this activity's navbar to the shared navigation bar controller on every resume.
		WizardNavigationBarViewController.getInstance().setContainer((LinearLayout)navbarView);
		
		// broadcast receiver for play events
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, 
				 new IntentFilter("wizard_action_filter"));
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Pausing the handler and unregistering the receiver together means wizard broadcasts sent
		// while paused never reach this activity's handler.
		handler.pause();

		// stop listening for intents
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Clearing the menu and returning false keeps the options menu from being displayed.
		menu.clear();
		return false;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// leave from activity registry
		ActivityRegistry.getInstance(this).unregister(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Logger.verbose(TAG, "onOptionsItemSelected, title: "+item.getTitle());

		boolean handled = false;
		// The reload item rescans media servers, and every other item goes to the base class.
		if (R.id.reload_wizard_menu_button == item.getItemId()) {
			reloadWizard();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Back first tries to clear the selection. If the controller reports that one was cleared,
		// only the bar is hidden. If not, the browse list goes up a level. Only when no level is
		// left does the activity handle back by default and move the navbar to the previous step.
		if (getBrowseController() != null) {
			if (clearSelections()) {
				handler.sendEmptyMessage(WizardActivityHandler.MSG_RESET_FLOW);
			} else if (getBrowseController().goBack() == false) {
				super.onBackPressed();
				// reset wizard
				WizardNavigationBarViewController.getInstance().goToPreviousStep();
			}
		} else {
			// With no browse controller, back only hides the action bar and never closes the
			// activity.
			handler.sendEmptyMessage(WizardActivityHandler.MSG_RESET_FLOW);
		}
	}
    
    //------------------------------------------------------------------------------
    // Callbacks
    //------------------------------------------------------------------------------

	@Override
	public void onTabChanged(String tabId) {

		// The bar is hidden and then the selection list is emptied, because items checked in one
		// tab are not shown in the next.
		handler.sendMessage(handler.obtainMessage(WizardActivityHandler.MSG_RESET_FLOW, 0, 0));

		// clear the current selections
		getCombinedIntentFilter();
	}

	private void handlePrivateIntent(Intent intent) {

		if (null != intent) {
			// The defaults are -1 for the action type, which matches no case in the switches, and
			// 0 for content selection, which enables long-click selection.
			actionType = intent.getIntExtra("wizard_action_type_key", -1);
			contentSelection = intent.getIntExtra("wizard_content_selection_key", 0);
			forceContentListAtRoot = getIntent().getBooleanExtra("ForceContentListAtRoot", false);
		}
	}

	private void reloadWizard() {
		// Does nothing when no TMSManager instance exists.
		if (TMSManager.getInstance() != null) {
			TMSManager.getInstance().rescanTMS();
		}
	}

	@Override
	protected boolean onDrawerItemSelected(int index) {

		boolean handled = false;
		// Handles the item only if the base class did not. The drawer entry is matched by
		// comparing its text with the menu_reload string, which assumes the entry is a String.
		if (false == super.onDrawerItemSelected(index)) {
			Object item = getDrawerItem(index);
			if (((String)item).contentEquals(getResources().getText(R.string.menu_reload)))	{
				reloadWizard();
				handled = true;
			}
		}
		return handled;
	}

	protected void getCombinedIntentFilter() {

		// Empties the selection list if it exists and then refreshes the play-from button to
		// match.
		if (mediaContentList != null) {
			mediaContentList.clear();
		}
		updateActionButtons();

	}

	@SuppressWarnings("unchecked")
	protected ArrayList<Object> toObjectList(ArrayList<Entry<String, Object>> esMap) {
		// Keeps the values in list order and drops the keys. For example, [(bm1, A), (bm2, B)]
		// becomes [A, B]. A null input gives null, and an empty input gives an empty list.
		ArrayList<Object> alObj = null;
		if (esMap == null) {
			return null;
		} else {
			alObj = new ArrayList<Object>(esMap.size());
			for (Map.Entry<String, Object> entry : esMap) {
				alObj.add(entry.getValue());
			}
		}
		return alObj;
	}

	protected ArrayList<String> toTitleList(ArrayList<Entry<String, ListItem>> esMap) {
		ArrayList<String> alStr = null;
		if (esMap == null) {
			return null;
		} else {
			// Collects each selected item's TITLE in list order. It is used only for the log lines
			// after adding or removing an item.
			alStr = new ArrayList<String>(esMap.size());
			for (Map.Entry<String, ListItem> entry : esMap) {
				alStr.add(entry.getValue().getProperty(Enums.Metadata.TITLE));
			}
		}
		return alStr;
	}

	/**
	 * Turns EXTRA_CONTENT_LIST into a plain list. A list whose first element is an Entry yields
	 * the values of its entries, and a single Entry, ListItem or JSONObject yields a one-element
	 * list. Null is returned for no data, an empty list, a list that does not start with an Entry,
	 * or any other type. Only the first element's type is checked.
	 */
	protected ArrayList<Object> stopPlayback() {
		Logger.verbose(TAG, "getUnkeyedMediaContentListFromFlowData");
		ArrayList<Object> listData = null;

		// read context data of the flow
		Object data = WizardManager.getInstance().getFlowContextData(
				WizardManager.EXTRA_CONTENT_LIST);
		if (data != null) {
			Logger.verbose(TAG, "getUnkeyedMediaContentListFromFlowData, "
					+ "data="+data.toString());

			if (data instanceof ArrayList<?>) {
				if ( (((ArrayList<?>) data).size() > 0) && 
						(((ArrayList<?>) data).get(0) instanceof Entry<?,?>) ) {
					try {
						listData = (ArrayList<Object>) toObjectList((ArrayList<Entry<String, Object>>)data);
					} catch (ClassCastException cce) {
						Logger.warn(TAG, "unexpected media content list: "+cce.getLocalizedMessage());
					}
				}
			} else if (data instanceof Entry<?, ?>) {
				// A single stored entry is wrapped so that callers can always use get(0) and
				// size().
				listData = new ArrayList<Object>(1);
				try {
					listData.add(((Entry<?,?>)data).getValue());
				} catch (ClassCastException cce) {
					listData = null;
					Logger.warn(TAG, "unexpected media content entry: "+cce.getLocalizedMessage());
				}
			} else if (data instanceof ListItem) {
				listData = new ArrayList<Object>(1);
				listData.add(data);
			} else if (data instanceof JSONObject) {
				listData = new ArrayList<Object>(1);
				listData.add(data);
			}
		}
		return listData;
	}

	private void proceedToNextStep() {
		
		// An empty URL tells WizardManager.goToNextStep that no 3-box server was chosen.
		goToNextStep("");
	}

	/**
	 * Works out the title and icon for the next navbar step from the action type. In the play
	 * types, one selected item is played at once instead of moving to the next step.
	 */
	private void goToNextStep(String serverUrl) {

		Logger.verbose(TAG, "goToNextStep");
			
		String screenTitle = "";
		Drawable screenIcon = null;
		switch (actionType) {
		// Action type 0 shows the server title and scaled icon that selectRendererOrServer stored
		// in the flow context.
		case 0:
			Object title = WizardManager.getInstance()
			.getFlowContextData(BrowseMediaActivity.SERVER_TITLE);
			if (title != null) {
				screenTitle = (String)title;
			}
			Object serverIcon = WizardManager.getInstance().getFlowContextData(BrowseMediaActivity.SERVER_ICON);
			if (serverIcon != null) {
				screenIcon = (Drawable)serverIcon;
			}
			break;
		// Action type 1 shows the renderer title stored when the renderer was picked. It is cast
		// directly, so a missing value leaves the title null.
		case 1:
			screenTitle = (String)WizardManager.getInstance()
			.getFlowContextData(BrowseMediaActivity.RENDERER_TITLE);
			break;
		case 2:
		case 3:
		case 4:
			// see if there exists data to act upon
			ArrayList<Object> data = stopPlayback();
			if (data != null && !data.isEmpty()) {
				if (data.get(0) instanceof ListItem) {
					screenTitle = ((ListItem)data.get(0)).getProperty(Enums.Metadata.TITLE);
				} else if (data.get(0) instanceof JSONObject) {
					JSONObject obj = (JSONObject)data.get(0);
					try {
						screenTitle = obj.getString("url");	
					} catch (JSONException e) {
					}
				}
			}
			// check if playing content list
			if (actionType == 3 || actionType == 4 ) {
				// The queue and play-from flags come from actionClickListener, and each defaults
				// to false when absent.
				Boolean append = false;
				Object appendData = WizardManager.getInstance().getFlowContextData(WizardManager.EXTRA_ADD_TO_QUEUE);
				if (appendData instanceof Boolean) { 
					append = (Boolean)appendData;
				}
				// check if play from select
				Boolean playFrom = false;
				Object playFromData = WizardManager.getInstance().getFlowContextData(WizardManager.EXTRA_PLAY_FROM);
				if (playFromData instanceof Boolean) { 
					playFrom = (Boolean)playFromData;
				}
				
				// Exactly one item is played right away, and the method returns without calling
				// WizardManager.goToNextStep. Zero items or two or more fall through to the next
				// wizard step.
				if (data != null && data.size() == 1) {
					// handle one item separately
					if (data.get(0) instanceof ListItem) {
						ListItem item = (ListItem)data.get(0);
						ArrayList<BeamInfo> beamInfoList = BeamInfoFactory.beamInfoListFromListItem(item);

						// "Play from here" hands over the item itself with no renderer and no
						// append. The normal path plays a beam list built from the item and honors
						// the queue flag.
						if (playFrom) {
							getPlayer().launchPlayerForMedia(this, item, null, false);
						} else {
							getPlayer().launchPlayerWithBeamInfo(this, beamInfoList, 0, null, append);
						}
					} else if (data.get(0) instanceof JSONObject) {
						JSONObject jsonObj = (JSONObject)data.get(0);
						ArrayList<BeamInfo> beamInfoList = BeamInfoFactory.beamInfoListFromJson(jsonObj);
						getPlayer().launchPlayerWithBeamInfo(this, beamInfoList, 0, null, append);
					} 
					return;
				}
			}
			break;
		default:
			break;
		}
		// update data for the flow
		WizardManager.getInstance().goToNextStep(this, screenTitle, screenIcon, serverUrl);
	}

	/**
	 * called when the activity or any of its
	 * sub-elements no longer wants to do anything
	 */
	@Override
	public void noOp() {

		// The selection is cleared and the bar hidden, leaving the wizard on its current step.
		clearSelections();
		handler.sendEmptyMessage(WizardActivityHandler.MSG_RESET_FLOW);
	}

	private void triggerDeleteAction() {
		
		// Only action type 4 offers deletion. The items come from the flow's stored content list,
		// so only what was last published can be deleted.
		if (actionType == 4) {
			// read back stored data
			ArrayList<Object> data = stopPlayback();
			if (data != null) {
				Logger.verbose(TAG, "triggerDeleteAction, delete items:"+data);
				DownloadPopupFragment fragment = new DownloadPopupFragment (
						this, data, false, 5, null);

				if (fragment != null) {
					fragment.setListener(new DownloadPopupFragment.DismissListener() {

						@Override
						public void onActionSelected(IDownloadPopupListener.DownloadPopupAction action) {
							// Any outcome except DISMISS clears the selection and hides the bar. A
							// dismissed popup keeps the current selection.
							if (action != IDownloadPopupListener.DownloadPopupAction.DISMISS) {
								clearSelections();
								handler.sendEmptyMessage(WizardActivityHandler.MSG_RESET_FLOW);
							}
						}
					});
					fragment.show(getSupportFragmentManager(), "DOWNLOAD_DELETE_POPUP");
				}
			}
		}
	}
		


    //------------------------------------------------------------------------------
    // private methods
    //------------------------------------------------------------------------------

	private void updateQueueButton() {
		// Starts hidden. It becomes visible only for action types 3 and 4 when the player queue
		// has items. It is hidden again if the first selected item is a downloaded item or cannot
		// be appended. For example, a queue of 2 with a streamable first item that canAppend
		// accepts stays visible.
		int btnQueueVisibility = View.GONE; 
		if ( (actionType == 4) || 
				(actionType == 3) ) { // show queue button

			boolean addQueueBtnVisible = false;
			PlayQueue appQueue = BeamPlaybackManager.getInstance().getPlayerQueue();
			// A missing queue counts as empty, so the button stays hidden.
			addQueueBtnVisible = (appQueue != null) && (appQueue.getCount() > 0);
			
			if (addQueueBtnVisible) {
				btnQueueVisibility = View.VISIBLE;
				if (mediaContentList.size() > 0) {
					Entry<String, ListItem> firstItem = mediaContentList.get(0);
					if (firstItem instanceof Entry<?, ?>) {
						Object item = firstItem.getValue();
						
						if (item instanceof ListItem) {
							ListItem listItem = (ListItem)item;
							String data = listItem.getProperty(DownloadMetadata.IS_DOWNLOAD_ITEM);
							if (Boolean.TRUE.equals(Boolean.parseBoolean(data))) {
								// for now skip append for downloaded items
								btnQueueVisibility = View.GONE;
							} else {
								if (appQueue.canAppend(BeamInfoFactory.createBeamInfoFromListItem(listItem))==false) {
									btnQueueVisibility = View.GONE;
								}
							}
						}
					} 	
				}
			}
		}
		// The final visibility is applied only if the bar contains a queue button.
		Button btnQueue = (Button)bottomActionsView.findViewById(R.id.queue_action_btn);
		if (btnQueue != null) {
			btnQueue.setVisibility(btnQueueVisibility);
		}
	}
	
	/**
	 * Decides the play-from button from the action type, whether the first item was downloaded,
	 * and how many items are selected.
	 */
	private void updateActionButtons() {

		// "Play from here" is hidden for action type 2,
		// in other cases, it depends of number of selected items and file type
		Button btnFromSelect = (Button)bottomActionsView.findViewById(R.id.play_from_action_btn);
		if (btnFromSelect != null) {

			if (actionType == 2) {
				btnFromSelect.setVisibility(View.GONE);

			} else {
				// for other wizard types show button
				btnFromSelect.setVisibility(View.VISIBLE);
				
				boolean bDownloadFile = false;
				if (mediaContentList != null && mediaContentList.size() > 0) {
					Entry<String, ListItem> firstItem = mediaContentList.get(0);
					if (firstItem instanceof Entry<?, ?>) {
						Object item = firstItem.getValue();
						
						if (item instanceof ListItem) {
							ListItem listItem = (ListItem)item;
							String data = listItem.getProperty(DownloadMetadata.IS_DOWNLOAD_ITEM);
							// parseBoolean gives true only for "true" ignoring case, so a missing
							// property counts as not downloaded.
							bDownloadFile = Boolean.TRUE.equals(Boolean.parseBoolean(data));
							if (bDownloadFile) {
								// hide for downloaded items
								btnFromSelect.setVisibility(View.GONE);
							} 
						}
					} 	
				}
				// The button is enabled only for exactly one selection. For example, with two
				// streamed items selected it stays visible but disabled.
				if (bDownloadFile == false) {
					// "Play from here" is active only when just one item has been selected
					if ( (mediaContentList != null) && (mediaContentList.size() == 1) ) {
						btnFromSelect.setEnabled(true);
					} else { 
						btnFromSelect.setEnabled(false);
					}
				}
			}
		}
	}

	/**
	 * Returns what the controller's clearSelection reports, which onBackPressed uses to choose
	 * between hiding the bar and going back. The list is emptied, or created, only when a
	 * controller exists, while the buttons are refreshed in every case.
	 */
	private boolean clearSelections() {

		Logger.verbose(TAG, "clearSelections");
		boolean bResetState = false; 

		if (getBrowseController() != null) {		
			bResetState = getBrowseController().clearSelection();
			if (mediaContentList != null) {
				mediaContentList.clear();
			} else {
				mediaContentList = new ArrayList<Entry<String,ListItem>>();				
			}
		}
		updateActionButtons();
		return bResetState;
	}

	/**
	 * Null items are ignored. An item whose bookmark string is already a key is not added again,
	 * but the buttons are still refreshed.
	 */
	private void addToMediaContentList(final ListItem item) {

		if (null == item) {
			return;
		}
		if (null == mediaContentList) {
			mediaContentList = new ArrayList<Entry<String,ListItem>>();
		}

		Entry<String, ListItem> li = null;
		// A linear scan by bookmark string is enough for a hand-picked selection.
		for (Map.Entry<String, ListItem> entry : mediaContentList) {
			if (entry.getKey().equals(item.getBookmark().toString())) {
				li = entry;
				break;
			}
		}
		if (li == null) {
			mediaContentList.add(new PortableMapEntry<String,ListItem>(item.getBookmark().toString(), item));
		}

		updateActionButtons();
		Logger.verbose(TAG, "addToMediaContentList, "
				+"item: "+item.getProperty(Enums.Metadata.TITLE)+", list: "+toTitleList(mediaContentList).toString());
	}

	/**
	 * Removes the entry whose key matches the item's bookmark string, if any, and then refreshes
	 * the buttons. It relies on the list created in setupViews.
	 */
	private void removeFromMediaContentList(final ListItem item) {

		if (null == item) {
			return;
		}

		Entry<String, ListItem> li = null;
		for (Map.Entry<String, ListItem> entry : mediaContentList) {
			if (entry.getKey().equals(item.getBookmark().toString())) {
				li = entry;
				break;
			}
		}
		if (li != null) {
			mediaContentList.remove(li);
		}

		updateActionButtons();
		Logger.verbose(TAG, "removeFromMediaContentList, "
				+"item: "+item.getProperty(Enums.Metadata.TITLE)+", list: "+toTitleList(mediaContentList).toString());
	}

	/**
	 * Only two pairings advance the wizard: a renderer in action type 1 and a server in action
	 * type 0. Any other item or action type is ignored.
	 */
	private void selectRendererOrServer(final ListItem item) {
		if (null != item) {

			if ( (actionType == 1) 
					&& (item.getObjectType() == Enums.ObjectType.RENDERER) ) {

				// The renderer item itself is kept for later playback, and only its title goes
				// into the flow context.
				this.rendererItem = item;
				WizardManager.getInstance().setFlowContextData(
						BrowseMediaActivity.RENDERER_TITLE, item.getProperty(Enums.Metadata.TITLE));
				handler.sendEmptyMessage(WizardActivityHandler.MSG_GO_TO_NEXT_STEP);

			} else if ( (actionType == 0) 
					&& (item.getObjectType() == Enums.ObjectType.SERVER) ) {

				String serverBM = item.getBookmark().toString();
				String serverTitle = item.getProperty(Enums.Metadata.TITLE);
				WizardManager.getInstance().setFlowContextData(
						BrowseMediaActivity.SERVER_TITLE, serverTitle);
				WizardManager.getInstance().setFlowContextData(
						BrowseMediaActivity.SERVER_BOOKMARK, serverBM);
				// The server icon is scaled to a square of serverIconSize pixels without
				// filtering. The flow stores it as a drawable, which goToNextStep reads back for
				// action type 0.
				WizardManager.getInstance().setFlowContextData(
						BrowseMediaActivity.SERVER_ICON, 
						new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(item.getIconBitmap(), serverIconSize, serverIconSize, false)));
				handler.sendEmptyMessage(WizardActivityHandler.MSG_GO_TO_NEXT_STEP);
			}
		}
	}

	/**
	 * Rows in a list view toggle membership by bookmark: an item not yet selected is added and a
	 * selected one is removed. In single choice mode a new item first clears the previous
	 * selection. In a grid the checked state of the row view decides instead.
	 */
	@Override    
	public boolean onItemClicked(final BrowseLevelController browseLevelController, 
			final ListItem item, final View v) {
		Logger.verbose(TAG, "onContentSelected");

		// check if this is a Gridview or Listview
		if (!(browseLevelController.getListView() instanceof GridView)) {
			// is new item?
			boolean bNewItem = true;
			for (Map.Entry<String, ListItem> entry : mediaContentList) {
				if (entry.getKey().equals(item.getBookmark().toString())) {
					bNewItem = false;
					break;
				}
			}
			
			// in single choice mode a new item replaces the previous selection
			if (bNewItem == true && BrowseContentController.getChoiceMode(browseLevelController.getListView()) == 1) {
				// clear any existing selection
				clearSelections();
			}
			// bNewItem is passed as the checked flag, so a second click on a selected row removes
			// it.
			boolean handled = isItemHandled(browseLevelController, item, v, bNewItem);
			// rebinds the rows: a reload of the list would drop its checked rows
			browseLevelController.getListView().invalidateViews();
			return handled;
		}
		if (v instanceof CheckableRelativeLayout) {
			boolean checked = ((CheckableRelativeLayout) v).isChecked(); 
			if (checked==true) {
				addToMediaContentList(item);
			} else {
				removeFromMediaContentList(item);						
			}

			// A non-empty list is republished and the bar toggled. An empty list only hides the
			// bar.
			if (mediaContentList.size() > 0) {
				WizardManager.getInstance().setFlowContextData(
						WizardManager.EXTRA_CONTENT_LIST, 
						mediaContentList);
				
				handler.sendEmptyMessage(WizardActivityHandler.MSG_TOGGLE_ACTION_MODE);
				
			} else {
				handler.sendEmptyMessage(WizardActivityHandler.MSG_RESET_FLOW);
			}
		}
		// Grid clicks, and clicks on grid cells that are not checkable layouts, report false.
		return false;
	}

    @Override
    public boolean onItemLongClicked(BrowseLevelController controller, final ListItem item, final View v) {
    	Logger.verbose(TAG, "onDeviceSelected");
    	boolean handled = false;
    	// Long clicks select devices only when the intent asked for that, with a content selection
    	// of 0.
    	if (contentSelection == 0) {
    		selectRendererOrServer(item);
    		handled = true;

    	} else {
    		handled = false;

    	}

    	return handled;
    }

    /**
     * Adds on true and removes on false. The list is published to the flow even when it becomes
     * empty, and the toggle message is sent either way. It always returns true.
     */
    @Override
	public boolean isItemHandled(BrowseLevelController controller, final ListItem item, final View v, 
			final boolean checked) {

		Logger.verbose(TAG, "onContentChecked");
		boolean handled = false;
		if (checked==true) {
			addToMediaContentList(item);
		} else {
			removeFromMediaContentList(item);						
		}

		// update data for the flow
		WizardManager.getInstance().setFlowContextData(
				WizardManager.EXTRA_CONTENT_LIST, 
				mediaContentList);

		handler.sendEmptyMessage(WizardActivityHandler.MSG_TOGGLE_ACTION_MODE);
		// item has been handled
		handled = true;
		return handled;
	}

	@Override
	public boolean onItemClickedWithData(BrowseLevelController controller, 
			final ListItem item, final View v, final Object data) {

		Logger.debug(TAG, "onExtraItemSelected, item="+item);
		// reserved for download cancel
		if (item != null && data instanceof DownloadItem) {			
			DownloadItem downloadItem = (DownloadItem)data;

			//check if download is loading to include in the list
			if (!downloadItem.isComplete()) {

				// show download control popup
				String tag = "";
				DownloadPopupFragment fragment = null;
				if (downloadItem.isComplete()) {
					Logger.verbose(TAG, "onExtraItemSelected, download completed: "+downloadItem.getName());
					// download complete
				} else if (downloadItem.isPaused()) {
					Logger.verbose(TAG, "onExtraItemSelected, show resume dialog for:"+downloadItem.getName());
					// download paused -> allow cancel and resume
					fragment = new DownloadPopupFragment(this, 
							downloadItem, false, 3, null);
					tag = "DOWNLOAD_CONTINUE_POPUP";
				} else if (downloadItem.getErrorCode() != 0) {
					Logger.verbose(TAG, "onExtraItemSelected, show error dialog for:"+downloadItem.getName());
					// download error -> allow cancel and resume
					fragment = new DownloadPopupFragment(this, 
							downloadItem, false, 4, null);
					tag = "DOWNLOAD_ERROR_POPUP";
				} else {
					Logger.verbose(TAG, "onExtraItemSelected, show cancel dialog for:"+downloadItem.getName());
					// download loading -> allow cancel
					fragment = new DownloadPopupFragment(this, 
							downloadItem, false, 2, null);
					tag = "DOWNLOAD_CANCEL_POPUP";
				}
				if (fragment != null) {
					fragment.setListener(new DownloadPopupFragment.DismissListener() {

						@Override
						public void onActionSelected(IDownloadPopupListener.DownloadPopupAction action) {
							Logger.verbose(TAG, "onExtraItemSelected::onDismiss, action="+action);
							// The list is refreshed whenever the popup reports an action, so the
							// row shows the new download state.
							if (getBrowseController() != null) {
								getBrowseController().refresh();
							}
						}

					});
					fragment.show(getSupportFragmentManager(), tag);

				}
			}
		}

		return false;
	}

    
    //------------------------------------------------------------------------------
    // private methods
    //------------------------------------------------------------------------------
	private void setupViews() {

		// The navbar has to be found before updateNavbarVisibility, which uses it without a null
		// check.
		this.navbarView = (View) findViewById(R.id.wizard_navbar_ll);
		updateNavbarVisibility();
		
		// bottom action controls
		this.bottomActionsView = (View) findViewById(R.id.wizard_bottom_actions_container);

		Button wizardActionBtn = null;
		Button wizardActionDl3BoxBtn = null;
		Button queueActionBtn = null;
		Button playFromActionBtn = null;
		// Buttons are looked up only if the layout has a bottom bar. Any button that is missing is
		// skipped below.
		if (this.bottomActionsView != null) {
			wizardActionBtn = (Button)this.bottomActionsView.findViewById(R.id.wizard_action_btn);
			queueActionBtn = (Button)this.bottomActionsView.findViewById(R.id.queue_action_btn);
			playFromActionBtn = (Button)this.bottomActionsView.findViewById(R.id.play_from_action_btn);
			wizardActionDl3BoxBtn = (Button)this.bottomActionsView.findViewById(R.id.wizard_action_dl_3box_btn);
		}

		// set primary action click listener
		if (wizardActionBtn != null) {
			// The primary, queue and play-from buttons share one listener, which tells them apart
			// by view id.
			wizardActionBtn.setOnClickListener(actionClickListener);
		}
		// add to queue action click listener
		if (queueActionBtn != null) {
			queueActionBtn.setOnClickListener(actionClickListener);
		}
		// from this file action click listener
		if (playFromActionBtn != null) {
			playFromActionBtn.setOnClickListener(actionClickListener);
		}
		// download 3 box action click listener
		if (wizardActionDl3BoxBtn != null) {
			wizardActionDl3BoxBtn.setText(getString(R.string.btn_3box_download_to_server));
			wizardActionDl3BoxBtn.setOnClickListener(download3BoxClickListener);
		}

		String primaryButtonLabel = "";
		// A fresh empty selection list for this activity instance, which later methods use without
		// creating their own.
		this.mediaContentList = new ArrayList<Entry<String,ListItem>>();

		// set the flow activity reference
		WizardManager.getInstance().setFlowActivity(this);

		slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.wizard_action_slide_up);
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.wizard_action_slide_down);
		// set animation
		if ( (this.bottomActionsView instanceof WizardActionControlLayout) ) {
			((WizardActionControlLayout)this.bottomActionsView).setInAnimation(this.slideUpAnimation);
			((WizardActionControlLayout)this.bottomActionsView).setOutAnimation(this.slideDownAnimation);
		}

		// set correct button labels
		if (actionType == 3 || actionType == 4) {
			// Action types 3 and 4 label the primary button as play and type 2 as copy. Any other
			// type leaves it blank.
			primaryButtonLabel = getString(R.string.play_pause_btn_play);
		} else if (actionType == 2) {
			primaryButtonLabel = getString(R.string.btn_copy_one);
		}
		if (wizardActionBtn != null) {
			wizardActionBtn.setText(primaryButtonLabel);
		}

		// With an active flow, the action bar and drawer show the flow's description. The drawer's
		// layout id is chosen by action type, 0 and 1 against the rest. Without a flow, the plain
		// title bar is used.
		if (WizardManager.getInstance().getCurrentFlow() != null) {

			/*
			 * Setup the Custom Action Bar (TITLE + Up button)
			 */
			setupActionBarTitle(WizardManager.getInstance().getCurrentFlow().getDescription(), false);
			/*
			 * Setup the Drawer
			 */
			if (actionType == 0
					|| actionType == 1) {
				setupDrawer(
						R.array.wizard_activity_drawer_titles,
						R.array.wizard_activity_drawer_icons, 
						R.id.wizard_activity_layout,
						R.id.navigation_drawer,
						WizardManager.getInstance().getCurrentFlow().getDescription());
			} else {				
				setupDrawer(
						R.array.wizard_activity_drawer_titles,
						R.array.wizard_activity_drawer_icons, 
						R.id.wizard_tabbed_activity_layout,
						R.id.navigation_drawer,
						WizardManager.getInstance().getCurrentFlow().getDescription());				
			}

		} else {			
			setupTitleBar(0);
		}
	}

	private void updateNowBeamingBar() {

		RendererInfo renderer = BeamPlaybackManager.getInstance().getRendererInfo();
		// The bar is filled only for a real renderer. Otherwise its info step is cleared.
		if (renderer != null && renderer.getBookmark()!="nullRenderer") { 

			// The label's two lines are the now-beaming text and the renderer's device name.
			String label = String.format("%s\n%s", getString(R.string.player_now_beaming_to_label),
					renderer.getDeviceName());
			
			BitmapDrawable icon = null;
			Point newIconSize = new Point(this.serverIconSize,this.serverIconSize);
			String uri = renderer.getIcon();
			// With an icon URI, the placeholder and error drawables reach the navbar through the
			// Target callbacks. Without one, only the bundled drawable is loaded and only its
			// success callback updates the navbar.
			if (uri != null) {
					TwonkyBeamApplication.picasso
				.load(uri)
				.error(R.drawable.icon_tab_dvr)
	    		.placeholder(R.drawable.icon_tab_dvr)
				.resize(newIconSize.x, newIconSize.y)
				.centerCrop()
				.into(new Target() {

					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
						WizardNavigationBarViewController.getInstance().setInfoIcon(icon);
					}

					@Override
					public void onPrepareLoad(Drawable drawable) {
						WizardNavigationBarViewController.getInstance().setInfoIcon(drawable);
					}

					@Override
					public void onBitmapFailed(Drawable drawable) {
						WizardNavigationBarViewController.getInstance().setInfoIcon(drawable);
					}
				});
			}  else {

				TwonkyBeamApplication.picasso 
				.load(R.drawable.icon_tab_dvr) 
				.resize(newIconSize.x, newIconSize.y)
				.centerCrop() 
				.into(new Target() {

					@Override
					public void onBitmapFailed(Drawable drawable) {
						// do nothing
					}

					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
						WizardNavigationBarViewController.getInstance().setInfoIcon(icon);

					}

					@Override
					public void onPrepareLoad(Drawable drawable) {
						// do nothing			
					}
				});
			}
			
			// set nav bar label
			WizardNavigationBarViewController.getInstance().setInfoStep(label, icon);

		} else {

			// clear the step 
			WizardNavigationBarViewController.getInstance().clearInfoStep();
		}
	}

	private static boolean isTabletLayout(Context c) {
		// Masks the screen size bits, so LARGE and XLARGE count as tablet. For example, NORMAL on
		// a phone gives false.
		return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// BUTTON ACTION LISTENERS

	// for selectable items only
	final View.OnClickListener actionClickListener = new View.OnClickListener() {

		// Both flags are written to the flow before the step message is sent, because goToNextStep
		// and MSG_PLAY_ITEMS read them back. For example, the queue button sets add-to-queue true
		// and play-from false, while the primary button sets both false.
		public void onClick(View v) {
			// verify source button id
			final boolean add2Queue = (v.getId() == R.id.queue_action_btn) ? true:false;
			final boolean playFrom = (v.getId() == R.id.play_from_action_btn) ? true:false;

			WizardManager.getInstance().setFlowContextData(
					WizardManager.EXTRA_ADD_TO_QUEUE, add2Queue);

			WizardManager.getInstance().setFlowContextData(
					WizardManager.EXTRA_PLAY_FROM, playFrom);

			handler.sendEmptyMessage(WizardActivityHandler.MSG_GO_TO_NEXT_STEP);
		}

	};
	

	final View.OnClickListener download3BoxClickListener = new View.OnClickListener() {

		// Opens the 3-box server picker. A chosen URL goes to goToNextStep through a handler
		// message, and a null URL is ignored.
		public void onClick(View v) {
			// go to the next wizard step with the selected server url
			WizardDownload3BoxFragment.OnServerSelectedListener serverSelectedListener = new WizardDownload3BoxFragment.OnServerSelectedListener() {
				
				public void onServerSelected(String serverUrl) {
					if (serverUrl != null) {
						Message msg = handler.obtainMessage(WizardActivityHandler.MSG_GO_TO_NEXT_STEP_WITH_SERVER);
						msg.obj = serverUrl;
						msg.sendToTarget();
					}
				}
			};
			// show server selection dialog
			WizardDownload3BoxFragment wDlg = new WizardDownload3BoxFragment();
			wDlg.setServerListener(serverSelectedListener);
			wDlg.show(getSupportFragmentManager(), WizardDownload3BoxFragment.TAG);
		}
	};
	

}
