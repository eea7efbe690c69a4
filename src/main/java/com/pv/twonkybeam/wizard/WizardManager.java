package com.pv.twonkybeam.wizard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.WifiStateManager;
import com.pv.twonkybeam.activity.TwonkyBeamBaseActivity;
import com.pv.twonkybeam.application.AppPreferences;
import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.browsecontent.activity.BrowseMediaActivity;
import com.pv.twonkybeam.browsecontent.activity.WizardMediaActivity;
import com.pv.twonkybeam.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Singleton that holds every flow parsed from R.xml.wizard_flows and at most one current flow.
 * Starting a flow finishes the previous one, so only one flow is ever active.
 */
public class WizardManager {
	private static final String TAG = WizardManager.class.getSimpleName();

	public static final String EXTRA_CONTENT_LIST = BrowseMediaActivity.class.getSimpleName() + ".ContentList";
	public static final String EXTRA_ADD_TO_QUEUE = BrowseMediaActivity.class.getSimpleName() + ".AddToQueue";
	public static final String EXTRA_PLAY_FROM = BrowseMediaActivity.class.getSimpleName() + ".PlayFrom";
	
	private static WizardManager instance = null;

	private ArrayList<WizardFlow> flows;

	private WizardFlow currentFlow;
	/** Denotes if the error dialog was opened already - to avoid opening several dialogs at once**/
	private boolean errorDialogShown = false;
	
	/**
	 * Constructor. Registers the instance.
	 */
	private WizardManager() {
		// Registers itself here, and createInstance also assigns it, so instance is already set
		// while initialize runs.
		instance = this;
	}

	/**
	 * Starts a new flow
	 * @param flowUid id of the flow to be started. The flow should be defined in wizard_flows.xml.
	 * @param context Application context
	 * @return true if flow started successfully. false if no start activity found for the flow.
	 */
	public boolean startFlow(int flowUid, Context context) {
		Logger.info(TAG, "startFlow, flowId=" + flowUid);
		boolean flowGuiLaunched = false;
		if (context == null) {
			Logger.verbose(TAG, "startFlow, context is null");
		} else {
			
			//If there is an active flow, finish it
			if (currentFlow != null) {
				Logger.verbose(TAG, "startFlow, finish currently active flow: " + currentFlow.getFlowId());
				// The old flow is finished and dropped before the new one is looked up, so a
				// failed lookup still leaves no current flow.
				currentFlow.finish();
				currentFlow = null;
			}
			
			WizardFlow flow = findFlow(flowUid, context);
			if(flow == null) {
				Logger.warn(TAG, "resolved workflow was null, flowId: " + flowUid);
			} else {
				// Set early and cleared again on the connection and deferral branches. It stays
				// set only on the launch branch, even when the start intent turns out to be null.
				currentFlow = flow;
				
				//Check connection is ready before starting flow.
				if (flow.getRequiresWifi() == true && isConnectionReady(context) == false) {
					// The flag is cleared only by the dialog listeners, so at most one
					// enable-Wi-Fi dialog is open at a time.
					if (errorDialogShown) {
						Logger.debug(TAG, "Error dialog already shown, don't open dialog");						
					} else {
						showEnableWifiDialog(context);
					}
					currentFlow = null;
				} else if (currentFlow.getTriggersCompatibilityNotice() && startPendingFlow(flow,context)){
					currentFlow = null;
				} else {
					//Set flow actions to navigation bar
					ArrayList<WizardAction> actionList = flow.getActions();
					// The navigation bar gets the flow's actions and visibility before the start
					// activity is launched.
					WizardNavigationBarViewController.getInstance().setActions(actionList);
					
					//Set visibility of navigation bar
					boolean isvisible = flow.isNavigationBarVisible();
					WizardNavigationBarViewController.getInstance().setVisible(isvisible);
					
					//Start Flow
					Intent navigationIntent = flow.createStartIntent(context);
					if (navigationIntent != null) {
						context.startActivity(navigationIntent);
						flowGuiLaunched = true;
					}
				}
			}
		}
		// True only when a start intent was launched. It is false for a null context, an unknown
		// id, no connection, a deferred flow or a null start intent.
		return flowGuiLaunched;
	}

	private boolean startPendingFlow(WizardFlow flow, Context context) {
		boolean pendingFlowLaunched = false;
		// Defers only when no flow is pending yet and the application asks to defer this flow id,
		// so at most one flow is pending.
		if (context != null && AppPreferences.isFlowPending() == false && TwonkyBeamApplication.getInstance().shouldDeferFlow(flow.getFlowId())){
			//Mark the flow as pending
			AppPreferences.setFlowPending(true);
			pendingFlowLaunched = true;
		}
		return pendingFlowLaunched;
		
	}

	/**
	 * Goes to next step.
	 * Takes the next intent from current flow and launches it.
	 * A final intent gets the server url as extra and is sent as local broadcast.
	 * @param context Application context
	 * @param completedStepTitle Title for the wizard step that completed
	 * @param completedStepIcon Icon for the wizard step that completed
	 * @param serverUrl server url that is added to the final intent
	 * @return true if the next step was started successfully
	 */
	public boolean goToNextStep(Context context, String completedStepTitle, Drawable completedStepIcon, String serverUrl) {
		Logger.info(TAG, "goToNextStep, completedStepTitle=" + completedStepTitle);
		boolean isSuccess = false;

		if (context != null && currentFlow != null) {
			Intent navigationIntent = currentFlow.goToNextStep(context);
			if (navigationIntent != null) {
				// A step carrying the final-action extra is not an activity. It is broadcast
				// locally with the server URL attached.
				if (navigationIntent.hasExtra("wizard_final_action_key")) {
					//Add the server url to the bundle
					navigationIntent.putExtra("wizard_dl_3box_server_url_key", serverUrl);
					//Send the final intent
					LocalBroadcastManager.getInstance(context).sendBroadcast(navigationIntent);
				} else {
					context.startActivity(navigationIntent);
				}
				isSuccess = true;
				// A completed step is recorded only when a next intent existed, whether it was
				// broadcast or started.
				WizardNavigationBarViewController.getInstance().completeCurrentStep(completedStepTitle, completedStepIcon);
			}
		}

		return isSuccess;
	}

	/**
	 * gets current flow
	 * @return null if no current flow
	 */
	public WizardFlow getCurrentFlow() {
		return currentFlow;
	}

	/**
	 * searches a flow with given flowUid
	 * @param flowUid id of the flow to find. The flow should be defined in wizard_flows.xml
	 * @param context Application context, either activity or application context will do
	 * @return null if the flow not found
	 */
	public WizardFlow findFlow(int flowUid, Context context) {
		WizardFlow resultFlow = null;
		// Flows load lazily, so context must be non-null on the first call. If parsing fails,
		// flows stays null and the load is retried on the next call.
		if (flows == null) {
			loadFlows(context);
		}
		if(flows != null) {
			Iterator<WizardFlow> flowIterator = flows.iterator();
			while (flowIterator.hasNext()) {
				WizardFlow flow = flowIterator.next();
				// The first flow with a matching id wins, and later duplicates are never reached.
				if (flow.getFlowId() == flowUid) {
					resultFlow = flow;
					break;
				}
			}
		}

		return resultFlow;
	}

	/**
	 * Binds a UI activity to the current flow
	 * @param activity The activity to be bound
	 */
	public void setFlowActivity(WizardMediaActivity activity) {
		Logger.info(TAG, "setFlowActivity, activity=" + activity);
		if (activity != null && currentFlow != null) {
			currentFlow.setFlowActivity(activity);
		}
	}
	
	/**
	 * Clears the UI activity bound to the current flow
	 * @param activity The activity that was formerly bound, and now to be cleared
	 */
	public void clearFlowActivity(WizardMediaActivity activity) {
		if (activity != null && currentFlow != null) {
			currentFlow.clearActivity(activity);
		}
	}

	/**
	 * Gets flow context data for given key. The key Should be unique in the current flow.
	 */
	public Object getFlowContextData(String key) {
		Logger.info(TAG, "getFlowContextData, key=" + key);
		Object flowContextData = null;
		if (currentFlow != null) {
			flowContextData = currentFlow.getContextData(key);
		}
		return flowContextData;
	}

	/**
	 * Sets flow context data for given key. The key Should be unique in the current flow.
	 */
	public void setFlowContextData(String key, Object data) {
		Logger.info(TAG, "setFlowContextData, key=" + key + ", data=" + (data==null ? "NULL" : data.getClass()));
		if (currentFlow != null) {
			currentFlow.setContextData(key, data);
		}
	}
	
	/**
	 * gets the unique instance of wizard manager, creating it if needed
	 */
	public static WizardManager getInstance() {
		if (instance == null) {
			// With a null context, initialize falls back to the current activity's application
			// context.
			createInstance(null);
		}
		return instance;
	}

	/**
	 * Initializes instance
	 */
	private void initialize(Context context) {
		if (context == null) {
			//Try from current activity
			Logger.warn(TAG, "Supplied context was null, trying to use the current activity");
			TwonkyBeamBaseActivity activity = TwonkyBeamApplication.getCurrentActivity();
			if (activity != null) {
				context = activity.getApplicationContext();
			}
		}
		if (context == null) {
			Logger.error(TAG, "WizardManager cannot initialize");
		} else {
			loadFlows(context);

			boolean isTwoPane = false;
			int screenLayoutSize = context.getResources().getConfiguration().screenLayout;
			// screenLayout packs several fields, so only the size bits are compared. Large and
			// xlarge screens count as two-pane.
			screenLayoutSize &= Configuration.SCREENLAYOUT_SIZE_MASK;
			isTwoPane = screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE || 
						screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
					
			WizardNavigationBarViewController.getInstance().setCompactLabels(isTwoPane);
		}
	}

	private void loadFlows(Context context) {
		WizardFlowParser parser = new WizardFlowParser(context.getResources());
		// Replaces the whole list, and it becomes null when the XML cannot be parsed or read.
		flows = parser.parseFlows(context.getResources().getXml(R.xml.wizard_flows));
	}

	/**
	 * Creates the unique instance of wizard manager.
	 * If a wizard manager instance already exists, it is returned.
	 * @param context Application context
	 */
	public static synchronized WizardManager createInstance(Context context) {
		Logger.verbose(TAG, "createInstance");
		if (instance == null) {
			// This is checked only when assertions are enabled. Otherwise a null context reaches
			// initialize and its fallback.
			assert context != null;
			instance = new WizardManager();
			instance.initialize(context);
		}
		return instance;
	}
	
	private static boolean isConnectionReady(Context context) {
		// Either of the two connectivity checks is enough to start a flow that requires a
		// connection.
		return WifiStateManager.isConnected() || WifiStateManager.isWifiConnected(context);
	}
	
	private void showEnableWifiDialog(final Context context) {
		if (context != null) {
			// Set before the dialog is shown. OK, cancel and dismiss each clear it, and dismiss
			// also covers the OK case where no current activity exists.
			errorDialogShown = true;
			Resources res = context.getResources();
			
			DialogInterface.OnClickListener errorDialogOkListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Open the Wi-Fi settings
					if (TwonkyBeamApplication.getCurrentActivity() != null) {
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						// Checked first so startActivity is not called when no Wi-Fi settings
						// screen exists, which would throw.
						boolean isWifiSettingsPresent = intent.resolveActivity(context.getPackageManager()) != null;
						errorDialogShown = false;
						if (isWifiSettingsPresent) {
							TwonkyBeamApplication.getCurrentActivity().startActivity(intent);
						}
					}
				}
			};
			
			DialogInterface.OnClickListener errorDialogCancelListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					errorDialogShown = false;
				}
			};
			
			DialogInterface.OnDismissListener errorDialogOnDismissListener = new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.cancel();
					errorDialogShown = false;
				}
			};
		
			TwonkyBeamApplication.getActivityHelper().showMessageDialog(res.getString(R.string.str_title_enable_wifi), 
					res.getString(R.string.str_dlg_note_enable_wifi), 
					errorDialogOkListener, 
					errorDialogCancelListener, 
					errorDialogOnDismissListener);
		}
	}

}
