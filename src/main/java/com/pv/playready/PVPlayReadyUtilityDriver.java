/*
 * Connects callers that exchange JSON status objects to a native PlayReady utility object, and
 * delivers its asynchronous results to registered Callback observers. open must succeed first: it
 * runs Create, Connect, InitSync and SetParametersSync in that order and then marks the driver
 * INITIALIZED, while close undoes that setup. request and the two cancel methods start native
 * commands and return at once with a command id. Native completion arrives through
 * onCommandStatus, which reads commandTypes and pendingCancelId to choose the observer method to
 * call. While a cancel-all is outstanding, new requests and single cancels are refused.
 */
package com.pv.playready;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PVPlayReadyUtilityDriver implements PVPlayReadyUtilityCmdStatusObserver, JsBridge {

	/**
	 * Completion kinds reported to observers; notifyObservers maps each one to exactly one
	 * Callback method.
	 */
	private enum DriverState {
		PROCESS_INITIATOR_COMPLETE(1),
		CANCEL_ALL_COMPLETE(2),
		CANCEL_COMPLETE(3);

		int mValue;

		private DriverState(int value) {
			mValue = value;
		}
	}
	/**
	 * Kind of native command recorded per command id in commandTypes, so onCommandStatus can tell
	 * a process-initiator completion from a single-command cancel.
	 */
	private enum CommandType {
		PROCESS_INITIATOR(0), CANCEL(1);

		int mValue;

		private CommandType(int type) {
			mValue = type;
		}
	}
	/**
	 * Lifecycle of the native object: CREATED until every setup step in open has succeeded,
	 * INITIALIZED afterwards, and back to CREATED after close.
	 */
	private enum PRUState {
		CREATED(0),
		INITIALIZED(1);

		int mValue;

		private PRUState(int state) {
			mValue = state;
		}
	}

	/**
	 * Status 1 means success; otherwise Status holds the failing native return code, or -1 when
	 * the failure was an exception or a missing object. A second call while INITIALIZED returns
	 * success without any native call.
	 */
	public JSONObject open() {
		JSONObject jsonObject = new JSONObject();

		int status = -1;
		String description = "Error occurred while initializing for premium content";
		String detailedDescription = "Error";

		if (this.state == PRUState.INITIALIZED) {
			Log.d("PVPlayReadyUtilityDriver", "Already open");
			description = "Success";
			detailedDescription = "Success";
			status = 1;
			try{
				jsonObject.put("Status", status);
				jsonObject.put("Description", description);
				jsonObject.put("Detailed Description", detailedDescription);
				Log.d("PVPlayReadyUtilityDriver", "Json String is : " + jsonObject.toString());
			}catch(JSONException ex){
				Log.e("PVPlayReadyUtilityDriver", "Unable to put key value pair in JSONObject");
			}
			return jsonObject;
		}
		if (playReadyUtility == null) {
			Log.e("PVPlayReadyUtilityDriver", "Unable to continue as the PlayReadyUtility could not be created!");
			detailedDescription = "PlayReadyUtility could not be created!";
		} else {
			// Create receives the application context and user agent; any return other than 1 is a
			// failure, and that code becomes the reported Status.
			int iCreateStatus = playReadyUtility.Create(appContext, userAgent);
			if (iCreateStatus != 1) {
				status = iCreateStatus;
				detailedDescription = "PlayReadyUtility Create failed with error " + ErrorCodeFormatter.describe(iCreateStatus);
			} else {
				// on failure, leave the block and report the error status below
				initialize: {
					try {
						// The returned connection id is kept in the field because every later
						// native call in this class passes it.
						connectionId = playReadyUtility.Connect(this);
					} catch (PVNativeException ex) {
						Log.e("PVPlayReadyUtilityDriver", "Native Exception while connecting with PlayReadyUtility!");
						detailedDescription = "Native Exception while connecting with PlayReadyUtility, msg " + ex.toString();
						// make sure we don't keep around the object we just created
						playReadyUtility.Delete();
						break initialize;
					}
					try {
						// On an InitSync failure the connection is dropped and connectionId is
						// reset to -1, so a later close does not disconnect it a second time.
						iCreateStatus = playReadyUtility.InitSync(connectionId, null);
						if (iCreateStatus != 1) {
							status = iCreateStatus;
							detailedDescription = "PlayReadyUtility Init failed with error " + ErrorCodeFormatter.describe(iCreateStatus);
							playReadyUtility.Disconnect(connectionId);
							connectionId = -1;

							// make sure we don't keep around both objects we just created
							playReadyUtility.Delete();
							break initialize;
						}
					} catch (PVNativeException ex) {
						Log.e("PVPlayReadyUtilityDriver", "Native Exception while initializing PlayReadyUtility!");
						detailedDescription = "Native Exception while initializing PlayReadyUtility, msg " + ex.toString();
						break initialize;
					}
					// The user agent is also passed as a parameter bundle; the bundle serves as
					// input, its size as the entry count, and outBundle receives any output.
					Bundle bundle = new Bundle();
					bundle.putString("x-pvmf/net/user-agent;valtype=wchar*", userAgent);
					Bundle outBundle = new Bundle();
					try {
						iCreateStatus = playReadyUtility.SetParametersSync(bundle, bundle.size(), outBundle);
						if (iCreateStatus != 1) {
							status = iCreateStatus;
							Log.e("PVPlayReadyUtilityDriver", "Failure while SetParameters = " + iCreateStatus);
							detailedDescription = "open(): SetParametersSync Failed!";
							break initialize;
						}
					} catch (PVNativeException ex) {
						Log.e("PVPlayReadyUtilityDriver", "Unable to SetParameters!");
						detailedDescription = "open(): Native Exception while calling SetParametersSync, " + ex.toString();
						playReadyUtility.Disconnect(connectionId);
						connectionId = -1;

						// make sure we don't keep around both objects we just created
						playReadyUtility.Delete();
						break initialize;

					}
					// Reached only when every step has succeeded; the switch to INITIALIZED makes
					// later open calls return early and makes close call Delete.
					description = "Success";
					state = PRUState.INITIALIZED;
					detailedDescription = "Success";
					status = 1;
				}
			}
		}
		try{
			jsonObject.put("Status", status);
			jsonObject.put("Description", description);
			jsonObject.put("Detailed Description", detailedDescription);
			Log.d("PVPlayReadyUtilityDriver", "Json String is : " + jsonObject.toString());
		}catch(JSONException ex){
			Log.e("PVPlayReadyUtilityDriver", "Unable to put key value pair in JSONObject");
		}
		return jsonObject;
	}

	/**
	 * Remembers the script callback name, then delegates, returning the JSON result as a string
	 * for the script side.
	 */
	public String processInitiatorsJs(String url, JSONObject playRdyHdr_json, String userData, String jsCallbackFuncName) {
		pendingInitiatorData = jsCallbackFuncName;
		return request(url, playRdyHdr_json, userData).toString();
	}

	/**
	 * Status 0 means the native command was queued, not that it finished; the outcome arrives
	 * later through onCommandStatus under the returned Command Id. getContentUrl runs before the
	 * try block, so a header without a LicenseAcquisition/Content element throws
	 * IllegalStateException out of this method before any native call.
	 */
	@Override
	public JSONObject request(String playRdyHdr_raw, JSONObject playRdyHdr_json, String userData) {
		Log.d("PVPlayReadyUtilityDriver", "processInitiators");
		int status = -1;
		String description = "Error occurred while processing for premium content";
		String detailedDescription = "Error";
		String contentUrl = getContentUrl(playRdyHdr_raw);
		int commandId = -1;
		try {
			// The native call takes the UTF-8 bytes and their count; a 300-character ASCII header
			// gives size 300, while multi-byte characters make size larger than the string length.
			byte[] byteArray = playRdyHdr_raw.getBytes("UTF-8");
			int size = byteArray.length;
			Parcel parcel = null;

			// The parcel carries the user data followed by the content URL, and onCommandStatus
			// reads them back in that order. With null userData no parcel is sent, so the
			// completion carries neither value.
			if (userData != null ) {
				parcel = Parcel.obtain();
				Log.d("PVPlayReadyUtilityDriver", "userdata = " + userData);
				parcel.writeString(userData);
				parcel.writeString(contentUrl);
			} else {
				Log.d("PVPlayReadyUtilityDriver", "userdata not found!");
			}

			// Refused while a cancel-all is pending; Status and Command Id both stay -1.
			if (pendingCancelId != -1) {
				detailedDescription = "Request Failed";
				description = "Cancel Command in progress. Can not accept processInitiator request";
				Log.e("PVPlayReadyUtilityDriver", description);
			} else {
				commandId = playReadyUtility.ProcessInitiators(byteArray, size, connectionId,
						null,
						0, parcel);
				status = 0;
				description = "Success";
				detailedDescription = "Success";

				// Recording the type lets onCommandStatus route this id's completion to onResult
				// together with metadata.
				commandTypes.put(commandId, CommandType.PROCESS_INITIATOR);
			}
		} catch (PVNativeException ex) {
			Log.e("PVPlayReadyUtilityDriver", "Native exception during processInitiators error = " + ex.getLocalizedMessage());
			detailedDescription = "Native exception during processInitiators, msg = " + ex.toString();
		} catch (UnsupportedEncodingException ex) {
			Log.e("PVPlayReadyUtilityDriver", "Native exception during processInitiators error = " + ex.getLocalizedMessage());
			detailedDescription = "Native exception during processInitiators, msg = " + ex.toString();
		}
		JSONObject jsonObject = new JSONObject();
		try{
			jsonObject.put("Status", status);
			jsonObject.put("Description", description);
			jsonObject.put("Detailed Description", detailedDescription);
			jsonObject.put("Command Id", commandId);
		}catch(JSONException ex){
			Log.e("PVPlayReadyUtilityDriver", "Unable to put key value pair in JSONObject");
		}

		Log.d("PVPlayReadyUtilityDriver", "processInitiators end wli skipping callback");
		return jsonObject;
	}

	/**
	 * Stores the script callback name and returns the cancel-all result as a JSON string.
	 */
	public String cancelAllProcessInitiatorsJs(String jsCallbackFuncName) {
		cancelAllData = jsCallbackFuncName;
		return cancelAllProcessInitiators().toString();
	}

	/**
	 * Starts a native cancel of every command on the connection. Its id stays in pendingCancelId
	 * until onCommandStatus sees that id, which blocks further cancels and new requests in the
	 * meantime. A negative id from native code is reported as an error and the pending slot is
	 * cleared. Status 0 means the cancel was accepted.
	 */
	public JSONObject cancelAllProcessInitiators() {
		int status = -1;
		String description = "Error occurred while cancelling for premium content";
		String detailedDescription = "Success";
		try{
			if (pendingCancelId != -1) {
				detailedDescription = "Cancel command already in progress";
			} else {
				pendingCancelId = playReadyUtility.CancelAllCommands(connectionId, null);
				description = "Success";

				if (pendingCancelId < 0) {
					detailedDescription = "Cancel command error";
					pendingCancelId = -1;
				} else {
					status = 0;
				}
			}
		} catch (PVNativeException ex) {
			Log.e("PVPlayReadyUtilityDriver", "Native exception during Cancel error = " + ex.getLocalizedMessage());
			detailedDescription = "Native exception during Cancel, msg = " + ex.toString();
		}
		JSONObject jsonObject = new JSONObject();
		try{
			jsonObject.put("Status", status);
			jsonObject.put("Description", description);
			jsonObject.put("Detailed Description", detailedDescription);
			// When a cancel was already running, this is the existing id; for example, with cancel
			// 7 pending, a second call reports Command Id 7 with Status -1.
			jsonObject.put("Command Id", pendingCancelId);
		}catch(JSONException ex){
			Log.e("PVPlayReadyUtilityDriver", "Unable to put key value pair in JSONObject");
		}
		return jsonObject;
	}

	/**
	 * Stores the script callback name and returns the single-cancel result as a JSON string.
	 */
	public String cancelProcessInitiatorJs(int commandId, String playRdyHdr_raw, String jsCallbackFuncName) {
		cancelProcessData = jsCallbackFuncName;
		return cancelProcessInitiator(commandId, playRdyHdr_raw).toString();
	}

	/**
	 * Cancels one command by id. The raw header goes into a parcel, so the completion can read it
	 * back as its user data string. A commandId of -1 is refused as invalid, and nothing is sent
	 * while a cancel-all is pending.
	 */
	public JSONObject cancelProcessInitiator(int commandId, String playRdyHdr_raw) {
		int status = -1;
		String description = "Error occurred while cancelling for premium content";
		String detailedDescription = "Success";
		int internalCancelId = -1;

		Parcel parcel = Parcel.obtain();
		parcel.writeString(playRdyHdr_raw);

		try {
			if (commandId == -1) {
				detailedDescription = "Invalid argument" ;
				Log.e("PVPlayReadyUtilityDriver", detailedDescription);
			} else {
				if (pendingCancelId != -1) {
					detailedDescription = "Cancel command already in progress";
				} else {
					// The cancel gets its own id, registered as CANCEL, so its completion reaches
					// observers through onMessage rather than onStateChanged.
					internalCancelId = playReadyUtility.CancelCommand(connectionId, commandId, parcel);
					description = "Success";

					commandTypes.put(internalCancelId, CommandType.CANCEL);
					if (internalCancelId < 0) {
						detailedDescription = "Cancel command error";
					} else {
						status = 0;
					}
				}
			}
		} catch (PVNativeException ex) {
			Log.e("PVPlayReadyUtilityDriver", "Native exception during Cancel error = " + ex.getLocalizedMessage());
			detailedDescription = "Native exception during Cancel, msg = " + ex.toString();
		}
		JSONObject jsonObject = new JSONObject();
		try{
			jsonObject.put("Status", status);
			jsonObject.put("Description", description);
			jsonObject.put("Detailed Description", detailedDescription);
			jsonObject.put("Command Id", internalCancelId);
		}catch(JSONException ex){
			Log.e("PVPlayReadyUtilityDriver", "Unable to put key value pair in JSONObject");
		}
		return jsonObject;
	}

	/**
	 * -1 means no native connection; open sets it, and close or a failed setup step resets it.
	 */
	private int connectionId = -1;
	/**
	 * Maps native command ids to the kind of command that produced them; close clears it.
	 */
	private HashMap<Integer, CommandType> commandTypes = new HashMap<Integer, CommandType>();
	/**
	 * Id of the outstanding cancel-all command, or -1 when none; at most one is outstanding,
	 * because both cancel paths check it first.
	 */
	private int pendingCancelId = -1;
	/**
	 * Drives whether open returns early and whether close deletes the native object.
	 */
	private PRUState state;

	private PVPlayReadyUtility playReadyUtility;
	private String userAgent;
	private Context appContext;
	private String pendingInitiatorData;
	private String cancelProcessData;
	private String cancelAllData;

	/**
	 * Only allocates the native wrapper; Create/Connect happen in open, so the state starts as
	 * CREATED.
	 */
	PVPlayReadyUtilityDriver(Context context, String userAgent) throws InstantiationException, IllegalAccessException {
		// A null context is rejected at once because open later passes it to Create.
		if (context == null) {
			throw new NullPointerException("Context can not be null!");
		}

		appContext = context;
		this.userAgent = userAgent;

		playReadyUtility = new PVPlayReadyUtility();

		state = PRUState.CREATED;
	}

	/**
	 * Registered callbacks, kept free of duplicates by setCallback and emptied by close.
	 */
	private ArrayList<Callback> observers = new ArrayList<Callback>();

	/**
	 * Registering the same observer twice has no effect; a null observer throws.
	 */
	@Override
	public void setCallback(Callback cb) {
		if (cb == null) {
			throw new NullPointerException("Observer can not be null!");
		}
		if ( !observers.contains(cb) ) {
			observers.add(cb);
		}
	}

	@Override
	public String openJs() {
		return open().toString();
	}

	/**
	 * Tears down in the reverse order of open: disconnect if connected, forget command types and
	 * observers, and call Delete only if open had completed. State returns to CREATED, so open can
	 * run again.
	 */
	@Override
	public void close() {
		if(connectionId >= 0) {
			playReadyUtility.Disconnect(connectionId);
			connectionId = -1;
		}
		commandTypes.clear();
		observers.clear();
		if(state == PRUState.INITIALIZED) {
			playReadyUtility.Delete();
		}
		state = PRUState.CREATED;
	}

	/**
	 * Calls each registered observer in registration order; only the onResult path receives the
	 * JsResult.
	 */
	private void notifyObservers(DriverState state, int commandId, int status, String userData, JsResult result) {
		Log.d("PVPlayReadyUtilityDriver", "notifyObservers");
		for (Callback observer : observers) {
			switch (state) {
				case PROCESS_INITIATOR_COMPLETE:
					observer.onResult(commandId, status, userData, result);
					break;
				case CANCEL_ALL_COMPLETE:
					observer.onStateChanged(commandId, status);
					break;
				case CANCEL_COMPLETE:
					observer.onMessage(commandId, status, userData);
					break;
			}
		}
	}

	/**
	 * An id equal to pendingCancelId is the cancel-all finishing: observers get onStateChanged and
	 * the pending slot is freed. For other ids, a PROCESS_INITIATOR entry produces a JsResult
	 * built from the content URL, metadata and extended error details and goes to onResult. Any
	 * other id, including one absent from commandTypes, goes to onMessage.
	 */
	@Override
	public void onCommandStatus(int commandStatus, int commandId, Parcel userData, Bundle bundle) {
		String extractedUserData = null;
		String contentUrl = null;
		if (pendingCancelId == commandId) {
			Log.d("PVPlayReadyUtilityDriver","Callback for command completion of Cancel. Status = "+commandStatus);
			notifyObservers(DriverState.CANCEL_ALL_COMPLETE, commandId, commandStatus, null, null);
			pendingCancelId = -1;
		} else {
			Log.d("PVPlayReadyUtilityDriver","Callback for Command completion of ProcessInitiators/Cancel. Status = "+commandStatus);
			if (userData != null) {
				userData.setDataPosition(0); // rewind to beginning before  reading it
				extractedUserData = userData.readString();
				// Only process-initiator parcels carry a second string, the content URL written by
				// request; cancel parcels hold just the header.
				if(commandTypes.get(commandId) == CommandType.PROCESS_INITIATOR) {
					contentUrl = userData.readString();
				}
				Log.d("PVPlayReadyUtilityDriver", "Parcel contains: " + extractedUserData);
			}
			if (commandTypes.get(commandId) == CommandType.PROCESS_INITIATOR) {
				JsResult result = new JsResult();
				result.name = contentUrl;
				result.params = getMetadataFromBundle(bundle);
				result.result = getErrorMessageFromBundle(bundle);
				notifyObservers(DriverState.PROCESS_INITIATOR_COMPLETE, commandId, commandStatus, extractedUserData, result);
			} else {
				notifyObservers(DriverState.CANCEL_COMPLETE, commandId, commandStatus, extractedUserData, null);
			}
		}
	}

	/**
	 * Returns the text of the first Content element inside the first LicenseAcquisition element,
	 * each found at any depth; a header whose LicenseAcquisition holds <Content>abc</Content>
	 * yields "abc". If either element is missing, it throws IllegalStateException.
	 */
	private String getContentUrl(String playRdyHdr_raw) {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(playRdyHdr_raw.getBytes());
		DocumentBuilderFactory builderFactory =	DocumentBuilderFactory.newInstance();
		try {
			// reject DOCTYPE declarations so that external entities are never resolved
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature
		}
		DocumentBuilder builder = null;
		Document document = null;
		try {
			builder = builderFactory.newDocumentBuilder();
			document = builder.parse(byteArrayInputStream);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// LicenseAcquisition/Content
		Element rootElement = document.getDocumentElement();
		NodeList elements = rootElement.getElementsByTagName("LicenseAcquisition");
		if(elements.getLength() <= 0) {
			throw new IllegalStateException("No LicenseAcquisition Element found");
		}

		elements = ((Element)elements.item(0)).getElementsByTagName("Content");
		if(elements.getLength() <= 0) {
			throw new IllegalStateException("No Content URL found!");
		}

		String strUrl = ((Element)elements.item(0)).getTextContent();
		Log.d("PVPlayReadyUtilityDriver", "Content URL = " + strUrl);
		return strUrl;
	}
	
	/**
	 * Copies each known metadata key that holds a non-empty string into a JSON object, converting
	 * some values for display. Missing or empty keys are left out, and a null bundle returns null
	 * instead of an empty object.
	 */
	JSONObject getMetadataFromBundle(Bundle metaData) {
		JSONObject metaDataJson = null;
		if (metaData == null) {
			Log.e("PVPlayReadyUtilityDriver", "getMetadataFromBundle bundle is null");
		} else {
			metaDataJson = new JSONObject();
			for (int i=0; i<PVPlayReadyUtility.PV_PRU_METADATA_KEYS.length; i++) {
				String value = metaData.getString(PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i]);
				if (value != null && value.length() != 0) {
					String originalValue = value;
					boolean isValueValid = true;
						// convert
					if (PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/is-protected" ||
							PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/is-license-available" ||
							PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/can-use-as-ringtone" ||
							PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/can-export-via-dtcp" ||
							PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/can-output-to-hdmi") {
						value = (value.equals("1")) ? "yes" : "no";
							// "1" is reported as "yes", any other value as "no"
					} else if (PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/license-start" ||
							PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/license-expiry") {
						try {
								// dates are parsed as yyyy-MM-dd'T'HH:mm:ss.SSSZ and reformatted for the default locale
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
							Date date = dateFormat.parse(value);
							DateFormat reformatter = DateFormat.getDateTimeInstance();
							value = reformatter.format(date);
						} catch (Exception e) {
							Log.e("PVPlayReadyUtilityDriver", "getMetadataFromBundle exception during parsing date " + e);
							isValueValid = false;
						}
					} else if (PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/duration") {
						value = value + " s"; // append unit for the original value
					}
					// A date that does not match the pattern, such as one without milliseconds,
					// marks the value invalid, so that key is left out of the JSON.
					if (isValueValid == false) {
						Log.e("PVPlayReadyUtilityDriver", "getMetadataFromBundle the value of key '" + PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i]+ "' is '"+originalValue+"', not valid");
					} else {
						Log.v("PVPlayReadyUtilityDriver", "key '"+PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i]+"', received value '"+originalValue+"', converted value '"+value+"'");
						try {
							metaDataJson.put(PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i], value);
						} catch (JSONException e) { 
							Log.e("PVPlayReadyUtilityDriver", "getMetadataFromBundle failed to put into JSONObject");
						}
					}
				}
			}
		}
		return metaDataJson;
	}
	
	/**
	 * Collects each known extended error key present in the bundle as a string, and returns null
	 * for a null bundle.
	 */
	JSONObject getErrorMessageFromBundle(Bundle errorMsg) {
		JSONObject errorMsgJson = null;
		if (errorMsg == null) {
			Log.e("PVPlayReadyUtilityDriver", "getErrorMessageFromBundle bundle is null");
		} else {
			errorMsgJson = new JSONObject();
			for (int i=0; i<PVPlayReadyUtility.PV_PRU_EXTENDED_ERRORMESSAGE_KEYS.length; i++) {
				Object obj = errorMsg.get(PVPlayReadyUtility.PV_PRU_EXTENDED_ERRORMESSAGE_KEYS[i]);
				if (obj != null) {
					String value = null;
					// DRM_RESULT is cast to Integer and shown as upper-case hex; 5 becomes "0x5"
					// and -1 becomes "0xFFFFFFFF".
					if (PVPlayReadyUtility.PV_PRU_EXTENDED_ERRORMESSAGE_KEYS[i] == "DRM_RESULT") {
						value = "0x" + Integer.toHexString(((Integer)obj)).toUpperCase();
					} else {
						value = obj.toString();
					}
					Log.v("PVPlayReadyUtilityDriver", "key '"+PVPlayReadyUtility.PV_PRU_EXTENDED_ERRORMESSAGE_KEYS[i]+"', value '"+value+"'");
					try {
						errorMsgJson.put(PVPlayReadyUtility.PV_PRU_EXTENDED_ERRORMESSAGE_KEYS[i], value);
					} catch (JSONException e) { 
						Log.e("PVPlayReadyUtilityDriver", "getErrorMessageFromBundle failed to put into JSONObject");
					}
				}
			}
		}
		return errorMsgJson;
	}
	
	/**
	 * The native call reports its answer through the holder; any exception is logged and the
	 * default false is returned.
	 */
	public static boolean isProvisioningRequired(Context context) {
		BooleanHolder activationRequired = new BooleanHolder(false);
		try {
			PVPlayReadyUtility.IsActivationReportingRequired(context, activationRequired);
		} catch (Exception ex) {
			Log.e("PVPlayReadyUtilityDriver", "Native Exception in isProvisioningRequired!");
		}
		Log.d("PVPlayReadyUtilityDriver", "isProvisioningRequired() returning - " + activationRequired.Value);
		return activationRequired.Value;
	}
}
