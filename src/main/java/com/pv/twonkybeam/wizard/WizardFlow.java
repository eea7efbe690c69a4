package com.pv.twonkybeam.wizard;

import android.content.Context;
import android.content.Intent;

import com.pv.twonkybeam.browsecontent.activity.WizardMediaActivity;
import com.pv.twonkybeam.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A WizardFlow programatically represents a declarative wizard flow.  An
 * selection of Wizard Flows currently exists that provides the
 * end-to-end logic necessary to accomplish certain tasks.
 * 
 * Each WizardFlow contains a set of actions.  A WizardAction is a view that can appear in
 * sequence with other WizardActions.
 */
public class WizardFlow {
	private static final String TAG = WizardFlow.class.getSimpleName();

	/** The flow ID - identifies the flow type of a Wizard flow. */
	private final int flowId;

	/** The final action - indicates what action to perform upon action completion. */
	private final int finalAction;

	private WizardAction currentAction;
	private final ArrayList<WizardAction> actions;
	
	/** Context data passed along to the activities of the flow */
	private LinkedHashMap<String, Object> contextData;
	
	private String description;
	
	/** Indicates whether the renderer selection step is required as part of the wizard flow */
	private final boolean showRendererStep;
	
	/** Indicates whether the current wizard flow requires the user to be on WiFi */
	private final boolean requiresWifi;

	/** Indicates whether the current wizard flow triggers the twonky compatibility notice */  
	private final boolean triggersCompatibilityNotice;
	
	/**
	 * Constructor for WizardFlow object - creates WizardFlow based on params maps.
	 */
	public WizardFlow(ArrayList<Map.Entry<String, ?>> flowParamsMap, ArrayList<ArrayList<Map.Entry<String, ?>>> actionsMap) {
		// Actions are built from actionsMap. A null actionsMap leaves actions null, and
		// createStartIntent, activateStep and the step logic then throw.
		actions = createActions(actionsMap);
		flowId = getIntParam(flowParamsMap, "id");
		finalAction = getIntParam(flowParamsMap, "finalAction");
		description = getStringParam(flowParamsMap, "description");
		
		String showRendererStepStr = getStringParam(flowParamsMap, "showRendererStep");
		// These flags are true only for the exact string "true" and default to false.
		// keepInBackStack in WizardAction defaults the other way.
		if ("true".equals(showRendererStepStr)) {
			showRendererStep = true;
		} else {
			showRendererStep = false;
		}

		String requiresWifiStr = getStringParam(flowParamsMap, "requiresWifi");
		if ("true".equals(requiresWifiStr)) {
			requiresWifi = true;
		} else {
			requiresWifi = false;
		}
		
		String triggersCompatibilityNoticeStr = getStringParam(flowParamsMap, "triggersCompatibilityNotice");
		if ("true".equals(triggersCompatibilityNoticeStr)) {
			triggersCompatibilityNotice = true;
		} else {
			triggersCompatibilityNotice = false;
		}
	}
	
	/**
	 * Unlike WizardAction's version, this also accepts numeric strings; a non-numeric string
	 * throws NumberFormatException. The search stops at the first matching key, so a value of
	 * another type there yields -1.
	 */
	private int getIntParam(ArrayList<Map.Entry<String, ?>> paramsMap, String key) {
		// Get param's integer value by its key
		int value = -1;
		if (paramsMap != null && key != null) {
			for (Map.Entry<String, ?> paramsMapEntry: paramsMap) {
				String keyStr = paramsMapEntry.getKey();
				if (keyStr.equals(key)) {
					Object paramObj = paramsMapEntry.getValue();
					if (paramObj instanceof String) {
						value = Integer.valueOf((String)paramObj);
					} else if (paramObj instanceof Integer) {
						value = ((Integer)paramObj).intValue();
					}
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Stops at the first matching key. A non-String value there yields null.
	 */
	private String getStringParam(ArrayList<Map.Entry<String, ?>> paramsMap, String key) {
		String value = null;
		if (paramsMap != null && key != null) {
			for (Map.Entry<String, ?> paramsMapEntry: paramsMap) {
				String keyStr = paramsMapEntry.getKey();
				if (keyStr.equals(key)) {
					Object paramObj = paramsMapEntry.getValue();
					if (paramObj instanceof String) {
						value = (String)paramObj;
					}
					break;
				}
			}
		}
		return value;
	}
	
	private ArrayList<WizardAction> createActions(ArrayList<ArrayList<Map.Entry<String, ?>>> actionsMap) {
		ArrayList<WizardAction> actions = null;
		if (actionsMap != null) {
			actions = new ArrayList<WizardAction>();
			// Each inner list holds one action's parameters, in flow order.
			for (ArrayList action: actionsMap) {
				actions.add(new WizardAction(action));
			}
		}
		return actions;
	}
	
	/**
	 * Creates the intent that starts the flow
	 * Resets the flow action to the first one
	 */
	public Intent createStartIntent(final Context context) {
		Logger.verbose(TAG, "start");
		Intent startFlow = null;
		if (context != null) {
			startFlow = new Intent(context, WizardMediaActivity.class);
			// setFlags replaces any earlier flags, so it must come before the addFlags calls.
			startFlow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startFlow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startFlow.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			if (!actions.isEmpty()) {
				currentAction = actions.get(0);
				startFlow = currentAction.applyParams(startFlow);
				// Reset the context data map
				contextData = new LinkedHashMap<String, Object>();
			}
		}
		return startFlow;
	}
	
	/**
	 * Finishes the flow, removes current actions
	 */
	public void finish() {
		Logger.verbose(TAG, "finish");
		currentAction = null;
		if (contextData != null) {
			contextData.clear();
		}
		contextData = null;
	}
	
	/**
	 * Navigates to next action
	 * @param currentContext - passes the parent activity context
	 * @return intent
	 */
	public Intent goToNextStep(final Context currentContext) {
		Logger.verbose(TAG, "goToNextStep");
		Intent newIntent = null;
		if (currentContext != null) {
			// Ends the flow by comparing the ordinal with actions.size() - 1, while advanceAction
			// uses list position. Ordinals must therefore equal positions 0..n-1.
			if (isLastAction(currentAction)) {
				Logger.verbose(TAG, "goToNextStep, current action is the last action");
				// currentAction stays on the last action. The result is an action-only intent, or
				// null when finalAction is not 0 or 1.
				newIntent = createFinalIntent();
			} else {
				// Before start or after finish, currentAction is null, so advanceAction returns
				// null and so does this method.
				currentAction = advanceAction();
				if (currentAction != null) {
					newIntent = new Intent(currentContext, WizardMediaActivity.class);
					newIntent = currentAction.applyParams(newIntent);
					// Returns null when contextData is null. After finish(), steps cannot advance
					// until createStartIntent or setContextData creates the map again.
					newIntent = applyContextData(newIntent);
				}
			}
		}
		return newIntent;
	}
	
	/**
	 * Gets context data by key
	 * @param key The key
	 * @return The value
	 */
	public Object getContextData(final String key) {
		Logger.verbose(TAG, "getContextData, key: " + key);
		return key != null && contextData != null ? contextData.get(key) : null;
	}

	/**
	 * Sets flow context data by key and value
	 * @param key The data key
	 * @param data The data value
	 */
	public void setContextData(final String key, final Object data) {
		// data must be non-null, since toString is called before the key is checked.
		Logger.verbose(TAG, "setContextData, key: " + key + ", data: " + data.toString());
		if (key != null) {
			if (contextData == null) {
				contextData = new LinkedHashMap<String, Object>();
			}
			contextData.put(key, data);
		}
	}
	
	/**
	 * Sets current action activity
	 */
	public void setFlowActivity(final WizardMediaActivity activity) {
		Logger.verbose(TAG, "setFlowActivity");
		if (currentAction != null) {
			currentAction.setActivity(activity);
		}
	}
	
	/**
	 * Unbinds the activity from the action it was bound to.
	 */
	public void clearActivity(final WizardMediaActivity activity) {
		for (WizardAction action : actions) {
			if (activity != null && activity.equals(action.getActivity())) {
				action.setActivity(null);
			}
		}
	}

	/**
	 * The navigation bar shows the steps of flows that have more than one.
	 */
	public boolean isNavigationBarVisible() {
		return actions.size() > 1;
	}

	/**
	 * Sets current action by its activity reference
	 */
	public void activateStep(WizardMediaActivity activity) {
		// Matches by equals on the activity stored with setFlowActivity. With no match,
		// currentAction is left unchanged.
		if (activity != null) {
			// Update current action
			for (WizardAction action : actions) {
				if (activity.equals(action.getActivity())) {
					currentAction = action;
					Logger.verbose(TAG, "activateStep, setting current action to: " + currentAction.toString());
					break;
				}
			}
		}
	}
	
	public int getFlowId() {
		return flowId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public ArrayList<WizardAction> getActions() {
		return actions;
	}
	
	public boolean getShowRendererStep() {
		return showRendererStep;
	}

	public boolean getRequiresWifi() {
		return requiresWifi;
	}
	
	public boolean getTriggersCompatibilityNotice() {
		return triggersCompatibilityNotice;
	}
	
	/**
	 * Returns the next action in the flow if there is one, null if not
	 */
	private WizardAction advanceAction() {
		WizardAction action = null;
		if (currentAction != null) {
			// indexOf compares by identity, since WizardAction does not override equals.
			int index = actions.indexOf(currentAction);
			if (index >= 0 && index < actions.size()-1) {
				currentAction = actions.get(index+1);
				action = currentAction;
			} else {
				// Cleared both on the last action and when currentAction is not in the list.
				currentAction = null;
			}
		}
		return action;
	}
	
	private boolean isLastAction(WizardAction action) {
		return action != null && action.getOrdinal() == actions.size() - 1;
	}

	/**
	 * Returns the intent for the flow's final action, or null if there is none
	 */
	private Intent createFinalIntent() {
		Intent intent = null;
		// Only 0 and 1 produce an intent. Any other value, including -1 for a missing
		// "finalAction", gives null.
		switch (finalAction) {
		case 0:
		case 1:
			intent = new Intent("wizard_action_filter");
			intent.putExtra("wizard_final_action_key", finalAction);
			break;
		default:
			break;
		}
		return intent;
	}
	
	/**
	 * getMethod matches parameter types exactly, so only values whose runtime class is itself a
	 * putExtra parameter type are copied, such as String, Bundle or int[]. Boxed numbers and
	 * subclasses are logged and skipped. Values must be non-null because getClass is called on
	 * them.
	 */
	private Intent applyContextData(Intent intent) {
		Intent contextDataParamIntent = null;
		if (intent != null && this.contextData != null) {
			contextDataParamIntent = new Intent(intent);
			
			Set<Map.Entry<String, Object>> contextDataMapEntrySet = this.contextData.entrySet();
			for (Map.Entry<String, Object> pairs : contextDataMapEntrySet) {
				Object contextValueObj = pairs.getValue();
				Class<? extends Object> contextValueClass = contextValueObj.getClass();
				Method putExtraMethod;
				try {
					putExtraMethod = Intent.class.getMethod("putExtra", new Class[]{String.class, contextValueClass});
					if (putExtraMethod != null) {
						putExtraMethod.invoke(contextDataParamIntent, pairs.getKey(), contextValueObj);
					}
				} catch (NoSuchMethodException e) {
					Logger.info(TAG, "setContextDataIntentParams, invalid data type: " + contextValueObj.getClass().getSimpleName());
					// No action, contextDataParamIntent is already an accurate copy of 'intent'
				} catch (InvocationTargetException e) {
					Logger.info(TAG, "setContextDataIntentParams, exception: " + e.getLocalizedMessage());
				} catch (IllegalAccessException e) {
					Logger.info(TAG, "setContextDataIntentParams, exception: " + e.getLocalizedMessage());
				} catch (IllegalArgumentException e) {
					Logger.info(TAG, "setContextDataIntentParams, exception: " + e.getLocalizedMessage());
				}
			}
		}
		return contextDataParamIntent;
	}
	
}
