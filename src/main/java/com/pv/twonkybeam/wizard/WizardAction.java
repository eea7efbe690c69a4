package com.pv.twonkybeam.wizard;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.pv.twonkybeam.browsecontent.activity.WizardMediaActivity;
import com.pv.twonkybeam.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * A WizardAction statically represents an activity in a wizard flow.
 */
public class WizardAction implements Parcelable {
	private static final String TAG = WizardAction.class.getSimpleName();

	/** The position of the action within its wizard flow. */
	private final int ordinal;
	/** The action ID. */
	private final int actionId;
	/** The content layout identifier for an action - describes the contents of the action. */
	private final int contentLayout;
	/** The selection mode for an action - describes how the user may interact with the contents of an action */
	private final int selectionMode;
	/** The description for an action - the human-readable string that describes the action */
	private final String description;
	/** The back stack mode - dictates whether the current activity will remain on the stack. Default behaviour is 'true' */
	private final boolean keepInBackStack;
	
	/** The content activity for an action - the activity that is represented by this action */
	private WizardMediaActivity activity;
	
	/**
	 * Constructor for WizardAction object - creates WizardAction based on params map.
	 */
	public WizardAction(final ArrayList<Map.Entry<String, ?>> paramsMap) {
		// The ordinal must be present as a String. If it is missing or given as an Integer,
		// getStringParam returns null and Integer.valueOf throws NumberFormatException. Other int
		// fields fall back to -1 instead.
		ordinal = Integer.valueOf(getStringParam(paramsMap, "ordinal"));
		actionId = getIntParam(paramsMap, "actionId");
		contentLayout = getIntParam(paramsMap, "contentLayout");
		selectionMode = getIntParam(paramsMap, "selectionMode");
		description = getStringParam(paramsMap, "description");
		String keepInBackStackVal = getStringParam(paramsMap, "keepInBackStack");
		// Only the exact string "false" disables it. A missing or any other value keeps the action
		// on the back stack.
		if ("false".equals(keepInBackStackVal)) {
			keepInBackStack = false;
		} else {
			// sane default
			keepInBackStack = true;
		}
		
		Logger.verbose(TAG, "WizardAction: [mOrdinal=" + ordinal + ", mAction=" + actionId + ", mContentLayout=" + contentLayout + ", mSelectionMode=" + selectionMode +
				"mDescription=" + description + ", mKeepInBackStack=" + keepInBackStack + "]");
	}
	
	/**
	 * Returns the first entry whose key matches and whose value is an Integer. A matching key with
	 * another value type is passed over and the search continues. Returns -1 when nothing matches.
	 * Keys must be non-null because equals is called on them.
	 */
	private int getIntParam(final ArrayList<Map.Entry<String, ?>> paramsMap, final String key) {
		// Get param's integer value by its key
		int value = -1;
		if (paramsMap != null) {
			Iterator<Map.Entry<String, ?>> it = paramsMap.iterator();
			while (it.hasNext()) {
				Map.Entry<String, ?> pairs = it.next();
				String keyStr = pairs.getKey();
				if (keyStr.equals(key)) {
					Object paramObj = pairs.getValue();
					if (paramObj instanceof Integer) {
						value = ((Integer)paramObj).intValue();
						Logger.verbose(TAG, "getActionIntParamForKey, key: " + key + ", value: " + value);
						return value;
					}
				}
			}
			Logger.verbose(TAG, "getActionIntParamForKey, key not found: " + key);
		}
		return value;
	}

	/**
	 * Same search as getIntParam but for String values. Returns null when nothing matches.
	 */
	private String getStringParam(final ArrayList<Map.Entry<String, ?>> paramsMap, final String key) {
		String value = null;
		if (paramsMap != null) {
			Iterator<Map.Entry<String, ?>> it = paramsMap.iterator();
			while (it.hasNext()) {
				Map.Entry<String, ?> pairs = it.next();
				String keyStr = pairs.getKey();
				if (keyStr.equals(key)) {
					Object paramObj = pairs.getValue();
					if (paramObj instanceof String) {
						value = (String)paramObj;
						Logger.verbose(TAG, "getActionStringParamForKey, key: " + key + ", value: " + value);
						return value;
					}
				}
			}
			Logger.verbose(TAG, "getActionStringParamForKey, key not found: " + key);
		}
		return value;
	}

	/**
	 * Sets action parameters in the destination intent
	 * 
	 * @param intent - the destination intent
	 */
	public Intent applyParams(final Intent intent) {
		Logger.verbose(TAG, "setIntentParams");
		Intent newAction = null;
		if (intent != null) {
			// Works on a copy, so the caller's intent is left untouched. A null intent gives null.
			newAction = new Intent(intent);
			newAction.putExtra("wizard_action_type_key", getActionId()); // identifies the action
			newAction.putExtra("wizard_content_layout_key", getContentLayout()); // identifies the current view layout
			newAction.putExtra("wizard_content_selection_key", getSelectionMode()); // identifies the selection type
			
			// NO_HISTORY removes this action's activity from the stack once the user leaves it.
			newAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (!keepInBackStack) {
				newAction.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
		}
		return newAction;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public int getActionId() {
		return actionId;
	}

	public int getContentLayout() {
		return contentLayout;
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	public String getDescription() {
		return description;
	}

	public WizardMediaActivity getActivity() {
		return activity;
	}

	public void setActivity(WizardMediaActivity activity) {
		this.activity = activity;
	}

	/**
	 * Parcelable implementation
	 */
	public static final Parcelable.Creator<WizardAction> CREATOR = new Parcelable.Creator<WizardAction>(){
		public WizardAction createFromParcel(Parcel source) {
			return new WizardAction(source);
		}

		public WizardAction[] newArray(int size) {
			return new WizardAction[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must match the read order in the Parcel constructor. The activity reference is
	 * not written, so an unparceled action has a null activity until setActivity is called.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal);
		dest.writeInt(actionId);
		dest.writeInt(contentLayout);
		dest.writeInt(selectionMode);
		dest.writeString(description);
		// Written as "true" or "false" and read back with Boolean.valueOf.
		dest.writeString(String.valueOf(keepInBackStack)); // Boolean as String
	}

	private WizardAction(Parcel in) {
		ordinal = in.readInt();
		actionId = in.readInt();
		contentLayout = in.readInt();
		selectionMode = in.readInt();
		description = in.readString();
		keepInBackStack = Boolean.valueOf(in.readString());
	}
}
