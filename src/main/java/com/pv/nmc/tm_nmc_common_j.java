package com.pv.nmc;

import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * @defgroup apillmcindexes NMC API common definitions
 */
/**
 * @ingroup apillmcindexes
 * @defgroup apillmcenums NMC API enum and other defines
 */

/*! @defgroup apiillmccommon Common API Defines
 *  \ingroup apiillmcindexes
 */
/*!
* @defgroup apiillmcdrm API Defines Group drm
 *  \ingroup apiillmcindexes
 */   

/*! @defgroup apiillmcstates API Defines Group states
 *  \ingroup apiillmcindexes
 */   

/*! @defgroup apiillmcactions  API Defines Group actions
 *  \ingroup apiillmcindexes
 */  

    public class  tm_nmc_common_j {

// HTTP error codes
/*! \ingroup apiillmcenums
     \enum CP_ERR_NO_ERROR */ 
    public final static int CP_ERR_NO_ERROR = 0;
    /**
     * castBoolReturn counts 0 and 200 as success, so 200 comes back as true and is not logged.
     */
    public final static int CP_ERR_HTTP_OK = 200;
// common/api.h errors
/*! \ingroup apiillmcenums
     \enum CP_ERR_INVALID_INDEX Target index does not exist.*/ 
	public final static int CP_ERR_INVALID_INDEX=1;
/*! \ingroup apiillmcenums
     \enum CP_ERR_INVALID_PARAM Parameter missing or invalid.*/ 
	public final static int CP_ERR_INVALID_PARAM= 2;
/*! \ingroup apiillmcenums
     \enum CP_ERR_DEVICE_GONE Specified device does not exist.*/ 
	public final static int CP_ERR_DEVICE_GONE=3;
/*! \ingroup apiillmcenums
     \enum CP_ERR_DEVICE_NOT_ACTIVATED Known device that is currently not accessible.*/ 
	public final static int CP_ERR_DEVICE_NOT_ACTIVATED= 4;
/*! \ingroup apiillmcenums
     \enum CP_ERR_INVALID_UPNP_DEVICE Specified device does not exist.*/ 
	public final static int CP_ERR_INVALID_UPNP_DEVICE= 5;
/*! \ingroup apiillmcenums
     \enum CP_ERR_NO_RESPONSE Failed to connect to device.*/ 
	public final static int CP_ERR_NO_RESPONSE= 6;
/*! \ingroup apiillmcenums
     \enum CP_ERR_BAD_RESPONSE Invalid response from device.*/ 
	public final static int CP_ERR_BAD_RESPONSE= 7;
/*! \ingroup apiillmcenums
     \enum CP_ERR_OUT_OF_MEMORY Out of memory.*/ 
	public final static int CP_ERR_OUT_OF_MEMORY= 8;
/*! \ingroup apiillmcenums
     \enum CP_ERR_NOT_FOUND Query led to no result.*/ 
	public final static int CP_ERR_NOT_FOUND= 9;
/*! \ingroup apiillmcenums
     \enum CP_ERR_BUFFER_TOO_SMALL Result does not fit into provided buffer.*/ 
	public final static int CP_ERR_BUFFER_TOO_SMALL= 10;
/*! \ingroup apiillmcenums
     \enum CP_ERR_POWER_DOWN  System is being shutdown function aborted.*/ 
	public final static int CP_ERR_POWER_DOWN= 11;
/*! \ingroup apiillmcenums
     \enum CP_ERR_DUPLICATE Target already exists.*/ 
	public final static int CP_ERR_DUPLICATE= 12;
/*! \ingroup apiillmcenums
     \enum CP_ERR_NOT_IMPLEMENTED Function / service not implemented.*/ 
	public final static int CP_ERR_NOT_IMPLEMENTED= 13;
/*! \ingroup apiillmcenums
     \enum CP_ERR_FAILED	Local function failed for unknown reason.*/ 
	public final static int CP_ERR_FAILED= 14;
/*! \ingroup apiillmcenums
     \enum CP_ERR_USER_ABORTED User aborted operation.*/ 
	public final static int CP_ERR_USER_ABORTED =20;
/*! \ingroup apiillmcenums
     \enum CP_ERR_REJECTED_BROKEN_ACTION.*/ 
	public final static int CP_ERR_REJECTED_BROKEN_ACTION =21;
/*! \ingroup apiillmcenums
     \enum CP_ERR_OUT_OF_RESOURCES.*/ 
	public final static int CP_ERR_OUT_OF_RESOURCES =22;
/*! \ingroup apiillmcenums
     \enum CP_ERR_LOST_CONNECTION.*/ 
	public final static int CP_ERR_LOST_CONNECTION =23;
/*! \ingroup apiillmcenums
     \enum CP_ERR_UPLOAD_RESPONSE_CODE_UNKNOWN.*/ 
	public final static int CP_ERR_UPLOAD_RESPONSE_CODE_UNKNOWN =24;
/*! \ingroup apiillmcenums
     \enum CP_ERR_NO_SUPPORTED_OBJECTS.*/ 
	public final static int CP_ERR_NO_SUPPORTED_OBJECTS =25;
/*! \ingroup apiillmcenums
     \enum CP_ERR_CONTEXT_AMBIGUITY.*/
	public final static int CP_ERR_CONTEXT_AMBIGUITY =26;
/*! \ingroup apiillmcenums
     \enum CP_ERR_TIMEOUT.*/ 
	public final static int CP_ERR_TIMEOUT =27;
/*! \ingroup apiillmcenums
     \enum CP_ERR_CANCELLED.*/ 
	public final static int CP_ERR_CANCELLED =28;
/*! \ingroup apiillmcenums
     \enum CP_ERR_NOT_AVAILABLE.*/ 
	public final static int CP_ERR_NOT_AVAILABLE =29;

// HTTP error codes
/*! \ingroup apiillmcenums
     \enum CP_ERR_INVALID_ARGS_RESPONSE SOAP request with invalid arguments.*/ 
	public final static int CP_ERR_INVALID_ARGS_RESPONSE= 402;
/*! \ingroup apiillmcenums
     \enum CP_ERR_INTERNAL_ERROR Unknown internal device error.*/ 
	public final static int CP_ERR_INTERNAL_ERROR =500;
/*! \ingroup apiillmcenums
     \enum CP_ERR_ACTION_FAILED_RESPONSE Action failed for unknown reason.*/ 
	public final static int CP_ERR_ACTION_FAILED_RESPONSE =501;
/*! \ingroup apiillmcenums
     \enum CP_ERR_ACTION_NOT_IMPLEMENTED Action not implemented.*/ 
	public final static int CP_ERR_ACTION_NOT_IMPLEMENTED= 602;
/*! \ingroup apiillmcenums
     \enum CP_ERR_PRECONDITION_FAILED State does not allow this type of request.*/ 
	public final static int CP_ERR_PRECONDITION_FAILED= 412;
/*! \ingroup apiillmcenums
     \enum CP_ERR_TRANSITION_NOT_AVAILABLE State does not allow requested action.*/ 
	public final static int CP_ERR_TRANSITION_NOT_AVAILABLE= 701;
/*! \ingroup apiillmcenums
     \enum CP_ERR_NO_SUCH_OBJECT Server does not find specified object.*/ 
	public final static int CP_ERR_NO_SUCH_OBJECT= 701;

/*! \ingroup apiillmcenums
     \enum CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE supplied current value failed.*/ 
	public final static int CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE= 702;
/*! \ingroup apiillmcenums
     \enum CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE Update of object failed due to invalid new value.*/ 
	public final static int CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE= 703;
/*! \ingroup apiillmcenums
     \enum CP_ERR_REQUIRED_TAG_RESPONSE Missing parameter.*/ 
	public final static int CP_ERR_REQUIRED_TAG_RESPONSE =704;
/*! \ingroup apiillmcenums
     \enum CP_ERR_READ_ONLY_TAG_RESPONSE Property is read-only.*/ 
	public final static int CP_ERR_READ_ONLY_TAG_RESPONSE= 705;
/*! \ingroup apiillmcenums
     \enum CP_ERR_PARAMETER_MISMATCH_RESPONSE	Parameters do not match.*/ 
	public final static int CP_ERR_PARAMETER_MISMATCH_RESPONSE =706;

/*! \ingroup apiillmcenums
     \enum CP_ERR_NO_SUCH_CONTAINER Server does not find specified container.*/ 
	public final static int CP_ERR_NO_SUCH_CONTAINER = 710;
/*! \ingroup apiillmcenums
     \enum CP_ERR_ILLEGAL_SEEK_TARGET cannot seek to requested track or position.*/ 
	public final static int CP_ERR_ILLEGAL_SEEK_TARGET= 711;
/*! \ingroup apiillmcenums
     \enum CP_ERR_BAD_METADATA_RESPONSE	Wrong metadata for object.*/ 
	public final static int CP_ERR_BAD_METADATA_RESPONSE= 712;
/*! \ingroup apiillmcenums
     \enum CP_ERR_RESTRICTED_OBJECT_RESPONSE object is read-only.*/ 
	public final static int CP_ERR_RESTRICTED_OBJECT_RESPONSE= 711;
/*! \ingroup apiillmcenums
     \enum CP_ERR_RESTRICTED_PARENT_RESPONSE Parent directory of object is read-only.*/ 
	
	public final static int CP_ERR_RESTRICTED_PARENT_RESPONSE= 713;
/*! \ingroup apiillmcenums
     \enum CP_ERR_ILLEGAL_MIME_TYPE	MIME type not supported.*/ 
	public final static int CP_ERR_ILLEGAL_MIME_TYPE =714;
/*! \ingroup apiillmcenums
     \enum CP_ERR_SEEK_MODE_NOT_SUPPORTED Device does not support requested seek mode.*/ 
	public final static int CP_ERR_SEEK_MODE_NOT_SUPPORTED= 710;
	
/*! \ingroup apiillmcenums
     \enum CP_ERR_ACCESS_DENIED	No permission to access server/service.*/ 
	public final static int CP_ERR_ACCESS_DENIED =801;

// NMC error codes
/*! \ingroup apiillmcenums
     \enum CP_ERR_UNSUPPORTED_PLAY_SPEED Play speed not supported.*/ 
	public final static int CP_ERR_UNSUPPORTED_PLAY_SPEED =717;
/*! \ingroup apiillmcenums
     \enum CP_ERR_INVALID_INSTANCEID instanceID not supported.*/ 
	public final static int CP_ERR_INVALID_INSTANCEID =718;

	/*! \ingroup apiillmcenums
         NMC_LOAD_TYPE */
	public final static int NMC_LOAD_TYPE_METADATA =1;
	/**
	 * The load types are distinct single bits (1, 2, 4), so a sum such as 1+4=5 still names
	 * exactly which types it holds.
	 */
	public final static int NMC_LOAD_TYPE_DEVDESCR =2;
	public final static int NMC_LOAD_TYPE_PROPERTIES =4;



//! file format for container upload
/*! \enum FILE_FORMAT_WPL Windows Player playlist */ 
	public final static int FILE_FORMAT_WPL =0;
	//! DTCP events
	/*! \ingroup apiillmcevents
     \enum DTCP_SESSION_STATE session exchange state */
	public final static int DTCP_SESSION_STATE_CLOSED =0;
	/**
	 * The session states run 0 to 5 with no gaps. CLOSED is 0, so a zero-initialised int reads as
	 * CLOSED.
	 */
	public final static int DTCP_SESSION_STATE_INITED =1;
	public final static int DTCP_SESSION_STATE_STARTED =2;
	public final static int DTCP_SESSION_STATE_SUCCEDED = 3;
	public final static int DTCP_SESSION_STATE_CANCELED = 4;
	public final static int DTCP_SESSION_STATE_ERROR = 5;


	
	/**
	 * Every member is static, so an instance adds nothing beyond the static API.
	 */
	public  tm_nmc_common_j() {}

	 /**
	  * wd is passed to native code as a plain String. The two flags select optional native
	  * features at start-up.
	  */
	 native public  static int nativeInit(String wd, boolean start_web_server, boolean use_widcomm_sdk); 

	 
	 /**
	  * nativeExit() - native exit call of NMC.
	  * 
	  * @return native result code
	  */
	 native public  static int nativeExit(); 
	 

	 
// this is the state listener mechanism

// native switches for the state callback
	native  public static void disableStateCallback();
	/**
	 * enableStateCallback pairs with disableStateCallback. Both are native switches, separate from
	 * the Java listener lists below.
	 */
	native  public static void enableStateCallback();




	
	/**
	 * Each listener collection is guarded by its own monitor, and dispatch holds that monitor for
	 * the whole loop. Java monitors are reentrant, so a listener that registers or unregisters
	 * inside its own callback changes the LinkedList mid-iteration, and the fail-fast iterator
	 * then throws ConcurrentModificationException.
	 */
	static  private LinkedList<tm_nmc_stateListenerInterface> stateListeners=new LinkedList<tm_nmc_stateListenerInterface>();
	/**
	 * Holds one listener per request id. A second put for the same id replaces the first.
	 */
	static HashMap<Integer,tm_nmc_progressListenerInterface> progressListeners=new HashMap<Integer,tm_nmc_progressListenerInterface>();


	/**
	 * Duplicates are allowed, so a listener added twice is called twice and needs two unregister
	 * calls.
	 */
	static private LinkedList<tm_nmc_twonkyLibStatusListenerInterface>twonkyLibStatusListeners=new LinkedList<tm_nmc_twonkyLibStatusListenerInterface>();
	// 3rd party method should call something like this to enable capture of 
	// status changes from the twonkyLib base C plugin
	public static void registerTwonkyLibListener (tm_nmc_twonkyLibStatusListenerInterface the_listener) {
		
		// Unlike registerStateListener, this does not reject null. A null entry would throw
		// NullPointerException when the next status is dispatched.
		if (twonkyLibStatusListeners!=null) {
			synchronized(twonkyLibStatusListeners){
				twonkyLibStatusListeners.add(the_listener);
			}
		}
	}
	// 3rd party method should call something like this to disable capture of 
	// status changes from the twonkyLib base C plugin
	public static void unregisterTwonkyLibListener (tm_nmc_twonkyLibStatusListenerInterface the_listener) {
		if (twonkyLibStatusListeners!=null) {
			synchronized(twonkyLibStatusListeners){
			// Removes only the first entry equal to the_listener.
			twonkyLibStatusListeners.remove(the_listener);
			}
		}
	}
			
	// dispatches a twonky lib status change to the registered listeners
	public static void twonkyLibListenerCallback (int param1) {
		// Prints on every native status event.
		System.out.println ("twonkyLibListenerCallback()");
		
		// The list stays locked while each listener runs, so a slow listener delays every later
		// listener and blocks register/unregister calls from other threads.
		synchronized(twonkyLibStatusListeners){
			Iterator<tm_nmc_twonkyLibStatusListenerInterface > it=twonkyLibStatusListeners.iterator();
			while (it.hasNext()) {
				tm_nmc_twonkyLibStatusListenerInterface listener=it.next();
				// blocking event handling here!!!!
				listener.libStatusCallback(param1);
			}
		}
	}


	// dispatches a state change to the registered state listeners
	public static void stateListenerCallback(String the_state, String the_param) {
	// DEBUG ...
	System.out.println ("stateListenerCallback()");
	// The lock is held during every stateCallback, so listeners run one after another, and other
	// threads cannot change the list until all of them return.
	synchronized(stateListeners){
		Iterator<tm_nmc_stateListenerInterface> it=stateListeners.iterator();
		while (it.hasNext()) {
			tm_nmc_stateListenerInterface listener=it.next();
			// blocking event handling here!!!!
			listener.stateCallback(the_state,the_param);
		}
	}
}
	public static void registerStateListener(tm_nmc_stateListenerInterface the_listener){
		// A null listener is silently ignored instead of being stored.
		if (the_listener!=null) {
			synchronized(stateListeners){
				stateListeners.add(the_listener);
			}
		}
	}
	public static void unregisterStateListener(tm_nmc_stateListenerInterface the_listener){
		// Null is ignored. Otherwise only the first entry equal to the_listener is removed.
		if (the_listener!=null) {
			synchronized(stateListeners){
				stateListeners.remove(the_listener);
			}
		}
	}


		
	/**
	 * Returns false when no listener is registered for requestid. Otherwise it returns the
	 * listener's own result.
	 */
	public static boolean progressListenerCallback (int requestid,int state,int percent) {
		
		
			System.out.println ("progressListenerCallback()");
		        boolean	ret=false;
			synchronized(progressListeners){
				// The int requestid is boxed to an Integer key to match the map's keys.
				tm_nmc_progressListenerInterface listener=progressListeners.get(requestid);
				if (listener!=null) {
					// The map stays locked while the listener runs, so register/unregister calls
					// from other threads wait for it.
					ret= listener.progressCallback(state,percent);
			}
		
		}
		return ret;
	}

	/**
	 * Package-private. A null listener can be stored, and later progress calls for that id then
	 * return false.
	 */
	static void registerProgressListener(int requestId, tm_nmc_progressListenerInterface the_listener){
		if (progressListeners!=null) {
			synchronized(progressListeners){
				progressListeners.put(requestId,the_listener);
			}
		}
	}
	static void unregisterProgressListener(int requestId){
		if (progressListeners!=null) {
			synchronized(progressListeners){
				// HashMap has no index-based remove, so requestId boxes to an Integer key here. An
				// id that was never registered is a no-op.
				progressListeners.remove(requestId);
			}
		}
	}

	/**
	 * Returns true only for 0 and CP_ERR_HTTP_OK. Every other code returns false and prints its
	 * message to System.err, and those two print nothing.
	 */
	public static boolean castBoolReturn(int the_ret_code) {
		String ret_string=null;
		boolean ret=true;
		switch (the_ret_code) {
		// The literal 0 has the same value as CP_ERR_NO_ERROR.
		case 0:
			ret=true;
			break;
		case CP_ERR_INVALID_INDEX:
			ret_string= "CP_ERR_INVALID_INDEX: Target index does not exist.";
			ret=false;
			break;
		case CP_ERR_INVALID_PARAM:
			ret_string="CP_ERR_INVALID_PARAM: Parameter missing or invalid.";
       		ret=false;
			break;
		case CP_ERR_DEVICE_GONE:
			ret_string="CP_ERR_DEVICE_GONE: Specified device does not exist.";
            ret=false;
			break;
		case CP_ERR_DEVICE_NOT_ACTIVATED:
			ret_string="CP_ERR_DEVICE_NOT_ACTIVATED: Known device that is currently not accessible.";
            ret=false;
			break;
		case CP_ERR_INVALID_UPNP_DEVICE:
			ret_string="CP_ERR_INVALID_UPNP_DEVICE: Specified device does not exist.";
            ret=false;
			break;
		case 	CP_ERR_NO_RESPONSE:
			ret_string="CP_ERR_NO_RESPONSE: Failed to connect to device.";
            ret=false;
			break;
		case CP_ERR_BAD_RESPONSE:
			ret_string="CP_ERR_BAD_RESPONSE: Invalid response from device.";
            ret=false;
			break;
		case CP_ERR_OUT_OF_MEMORY:
			ret_string="CP_ERR_OUT_OF_MEMORY: Out of memory.";
            ret=false;
			break;
		case CP_ERR_NOT_FOUND:
			ret_string="CP_ERR_NOT_FOUND: Query led to no result.";
            ret=false;
			break;
		case CP_ERR_BUFFER_TOO_SMALL:
			ret_string="CP_ERR_BUFFER_TOO_SMALL: Result does not fit into provided buffer.";
            ret=false;
			break;
		case CP_ERR_POWER_DOWN:
			ret_string="CP_ERR_POWER_DOWN: System is being shutdown function aborted.";
            ret=false;
			break;
		case CP_ERR_DUPLICATE:
			ret_string="CP_ERR_DUPLICATE: Target already exists.";
            ret=false;
			break;
		case CP_ERR_NOT_IMPLEMENTED:
			ret_string="CP_ERR_NOT_IMPLEMENTED: Function / service not implemented.";
            ret=false;
			break;
		case CP_ERR_FAILED:
			ret_string="CP_ERR_FAILED: Local function failed for unknown reason.";
            ret=false;
			break;
		case CP_ERR_USER_ABORTED:
			ret_string="CP_ERR_USER_ABORTED: User aborted operation.";
            ret=false;
			break;
		case CP_ERR_REJECTED_BROKEN_ACTION:
			ret_string="CP_ERR_REJECTED_BROKEN_ACTION";
            ret=false;
			break;
		// HTTP 200 is reported as true, like 0.
		case CP_ERR_HTTP_OK:
            ret=true;
			break;
		case CP_ERR_INVALID_ARGS_RESPONSE:
			ret_string="CP_ERR_INVALID_ARGS_RESPONSE: SOAP request with invalid arguments.";
            ret=false;
			break;
		case CP_ERR_PRECONDITION_FAILED:
			ret_string="CP_ERR_PRECONDITION_FAILED: State does not allow this type of request.";
            ret=false;
			break;
		case CP_ERR_INTERNAL_ERROR:
			ret_string="CP_ERR_INTERNAL_ERROR: Unknown internal device error.";
            ret=false;
			break;
		case CP_ERR_ACTION_FAILED_RESPONSE:
		   ret_string="CP_ERR_ACTION_FAILED_RESPONSE: Action failed for unknown reason.";
            ret=false;
			break;
		case CP_ERR_ACTION_NOT_IMPLEMENTED:
		   ret_string="CP_ERR_ACTION_NOT_IMPLEMENTED: Action not implemented.";
            ret=false;
			break;
		// CP_ERR_NO_SUCH_OBJECT shares the value 701, and a second case label with that value
		// would not compile. That is why the message names both constants.
		case CP_ERR_TRANSITION_NOT_AVAILABLE:
		    ret_string="CP_ERR_TRANSITION_NOT_AVAILABLE or CP_ERR_NO_SUCH_OBJECT: State does not allow requested action, or server does not find specified object.";
            ret=false;
			break;
		case CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE:
		    ret_string="CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE: Update of object failed due to invalid supplied current value.";
            ret=false;
			break;
		case CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE:
			ret_string="CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE: Update of object failed due to invalid new value.";
            ret=false;
			break;
		case CP_ERR_REQUIRED_TAG_RESPONSE:
			ret_string="CP_ERR_REQUIRED_TAG_RESPONSE: Missing parameter.";
            ret=false;
			break;
		case CP_ERR_READ_ONLY_TAG_RESPONSE:
			ret_string="CP_ERR_READ_ONLY_TAG_RESPONSE: Property is read-only.";
            ret=false;
			break;
		case CP_ERR_PARAMETER_MISMATCH_RESPONSE:
			ret_string="CP_ERR_PARAMETER_MISMATCH_RESPONSE: Parameters do not match.";
            ret=false;
			break;
		// CP_ERR_ILLEGAL_SEEK_TARGET also equals 711, so this single case covers both and its
		// message names both.
		case CP_ERR_RESTRICTED_OBJECT_RESPONSE:
			ret_string="CP_ERR_RESTRICTED_OBJECT_RESPONSE or CP_ERR_ILLEGAL_SEEK_TARGET: Object is read-only, or cannot seek to requested track or position (DMR response).";
            ret=false;
			break;
		case CP_ERR_BAD_METADATA_RESPONSE:
	        ret_string="CP_ERR_BAD_METADATA_RESPONSE: Wrong metadata for object.";
            ret=false;
			break;
		case CP_ERR_RESTRICTED_PARENT_RESPONSE:
			ret_string="CP_ERR_RESTRICTED_PARENT_RESPONSE: Parent directory of object is read-only.";
            ret=false;
			break;
		case CP_ERR_ILLEGAL_MIME_TYPE:
			ret_string="CP_ERR_ILLEGAL_MIME_TYPE: MIME type not supported.";
            ret=false;
			break;
		// CP_ERR_NO_SUCH_CONTAINER also equals 710, so this single case covers both and its
		// message names both.
		case CP_ERR_SEEK_MODE_NOT_SUPPORTED:
			ret_string="CP_ERR_SEEK_MODE_NOT_SUPPORTED or CP_ERR_NO_SUCH_CONTAINER: Device does not support requested seek mode, or server does not find specified container.";
            ret=false;
			break;
		case CP_ERR_ACCESS_DENIED:
			ret_string="CP_ERR_ACCESS_DENIED: No permission to access server/service.";
            ret=false;
			break;
// NMC error codes
		case CP_ERR_UNSUPPORTED_PLAY_SPEED:
			ret_string="CP_ERR_UNSUPPORTED_PLAY_SPEED: Play speed not supported.";
            ret=false;
			break;
		case CP_ERR_INVALID_INSTANCEID:
			ret_string="CP_ERR_INVALID_INSTANCEID: InstanceID not supported";
            ret=false;
			break;
		// Defined codes with no case, such as 22 to 29, also land here and print only their raw
		// number.
		default:
			ret_string= "Unknown return code: "+the_ret_code;
		ret=false;
		}
		// ret_string stays null only for 0 and CP_ERR_HTTP_OK.
		if (ret_string!=null) {
			System.err.println(ret_string);
		}
		return ret;
	}
	
		
// blocking jni version
    native public  static  int getBestThumbnailUri(int index_type, int flags, String udn, int max_file_size, boolean is_encoded_uri, 
    		tm_string_class_j result_uri);

// non-blocking version, the result is delivered to the listener
    native public  static  int tm_nmc_get_best_thumbnail_uri_async_jni(int index_type, int flags, 
	String udn,
	int len,
	String input_uri, 
	boolean is_encoded,
	tm_nmc_async_bestThumbnailListenerInterface output_uri, 
	int listener_obj_id,
	tm_int32_class_j thandle);

/**
	tm_nmc_extract_metadata_jni extract as much metadata as it can from the URI.
	
	\param in uri			 -- uri of media element 
	\param in mimetype -- mimetype of media element
	\param in md_metadata_object_handle -- receives extracted metatags in DIDL format
	
*/
native public  static  int tm_nmc_extract_metadata_jni(String in_uri, String mimetype, int min_group, int size_limit, tm_string_class_j md_metadata_object_handle);
/**
   cancels the async command of the given listener object
*/
native public  static  int tm_nmc_cancel_async_command(int listener_obj_id);
/**
   sets the timeout of the async command of the given listener object
*/
native public  static  int tm_nmc_set_async_timeout(int listener_obj_id, int timeout);


//! thumbnail index types
public final static int THUMBTYPE_DEVICE = 0;
/**
 * Thumbnail index types run 0 to 3 with no gaps.
 */
public final static int THUMBTYPE_ITEM_ON_SERVER = 1;
public final static int THUMBTYPE_ITEM_ON_RENDERER = 2;
public final static int THUMBTYPE_ITEM_IN_QUEUE = 3; 

    }
