package com.pv.playready;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PVPlayReadyUtilityBase {
	private static final String TAG = "PVPlayReadyUtilityBase";

	/**
	 * These keys are the same strings as the PV_PRU_TAG constants below. Keep the two lists
	 * matched when adding a key.
	 */
	public static final String[] PV_PRU_EXTENDED_ERRORMESSAGE_KEYS = {"DRM_RESULT",
        "NETWORK_ERROR_CODE",
        "NETWORK_MESSAGE",
        "HTTP_RESPONSE_CODE",
        "HTTP_NUM_REDIRECTS",
        "HTTP_REDIRECT_URL",
        "SERVER_REDIRECT_URL",
        "SERVER_CUSTOM_DATA",
        "SERVER_ACCOUNTID",
        "SERVER_SERVICEID"
	};

	public static final String PV_PRU_TAG_DRMRESULT = "DRM_RESULT";
	public static final String PV_PRU_TAG_NETWORKERRORCODE = "NETWORK_ERROR_CODE";
	public static final String PV_PRU_TAG_NETWORKMESSAGE = "NETWORK_MESSAGE";
	public static final String PV_PRU_TAG_HTTPRESPONSECODE = "HTTP_RESPONSE_CODE";
	public static final String PV_PRU_TAG_HTTPNUMREDIRECTS = "HTTP_NUM_REDIRECTS";
	public static final String PV_PRU_TAG_HTTPREDIRECTURL = "HTTP_REDIRECT_URL";
	public static final String PV_PRU_TAG_SERVERREDIRECTURL = "SERVER_REDIRECT_URL";
	public static final String PV_PRU_TAG_SERVERCUSTOMDATA = "SERVER_CUSTOM_DATA";
	public static final String PV_PRU_TAG_SERVERACCOUNTID = "SERVER_ACCOUNTID";
	public static final String PV_PRU_TAG_SERVERSERVICEID = "SERVER_SERVICEID";
	/**
	 * The ";valtype=" suffix is part of each key string and gives the value type that is expected.
	 */
	public static final String PV_PRU_KVP_KEY_USER_AGENT =               "x-pvmf/net/user-agent;valtype=wchar*";
	public static final String PV_PRU_KVP_KEY_PROXY_URL =                 "x-pvmf/net/http-proxy-url;valtype=wchar*";
	public static final String PV_PRU_KVP_KEY_PROXY_PORT =                "x-pvmf/net/http-proxy-port;valtype=uint32";
	public static final String PV_PRU_KVP_KEY_MAX_REDIRECTS_ATTEMPTS =    "x-pvmf/net/num-redirect-attempts;valtype=uint32";
	public static final String PV_PRU_KVP_KEY_PROTOCOL_EXT_HEADER =       "x-pvmf/net/protocol-extension-header;valtype=char*";
	public static final String PV_PRU_KVP_KEY_QUERY_STRING =              "x-pvmf/net/query_string;valtype=char*";
	public static final String PV_PRU_METADATA_KEY_IS_PROTECTED    =  "drm/is-protected";
	public static final String PV_PRU_METADATA_KEY_IS_LICENSE_AVAILABLE =  "drm/is-license-available";
	public static final String PV_PRU_METADATA_KEY_LICENSE_TYPE      = "drm/license-type";
	public static final String PV_PRU_METADATA_KEY_LICENSE_START_TIME=  "drm/license-start";
	public static final String PV_PRU_METADATA_KEY_LICENSE_EXPIRATION_TIME=  "drm/license-expiry";
	public static final String PV_PRU_METADATA_KEY_LICENSE_AVAILABLE_DURATION =   "drm/duration";
	public static final String PV_PRU_METADATA_KEY_LICENSE_PLAY_COUNT=   "drm/num-counts";
	public static final String PV_PRU_METADATA_KEY_CAN_USE_AS_RINGTONE= "drm/can-use-as-ringtone";
	public static final String PV_PRU_METADATA_KEY_CAN_EXPORT_VIA_DTCP=  "drm/can-export-via-dtcp";
	public static final String PV_PRU_METADATA_KEY_DTCP_APS =         "drm/dtcp-aps";
	public static final String PV_PRU_METADATA_KEY_CAN_OUTPUT_TO_HDMI =   "drm/can-output-to-hdmi";
	/**
	 * Lists every metadata key constant above, in order. Add new keys both here and as a constant.
	 */
	public static final String []  PV_PRU_METADATA_KEYS= {
		   	PV_PRU_METADATA_KEY_IS_PROTECTED,
		   	PV_PRU_METADATA_KEY_IS_LICENSE_AVAILABLE,
		   	PV_PRU_METADATA_KEY_LICENSE_TYPE,
		   	PV_PRU_METADATA_KEY_LICENSE_START_TIME,
		   	PV_PRU_METADATA_KEY_LICENSE_EXPIRATION_TIME,
		   	PV_PRU_METADATA_KEY_LICENSE_AVAILABLE_DURATION,
		   	PV_PRU_METADATA_KEY_LICENSE_PLAY_COUNT,
		   	PV_PRU_METADATA_KEY_CAN_USE_AS_RINGTONE,
		   	PV_PRU_METADATA_KEY_CAN_EXPORT_VIA_DTCP,
		   	PV_PRU_METADATA_KEY_DTCP_APS,
		   	PV_PRU_METADATA_KEY_CAN_OUTPUT_TO_HDMI
		   };
   public static final String DEFAULT_PLAYREADY_CONTENT_HEADER = "//sdcard//playready//stc10.wma.header";
   public static final String DEFAULT_PLAYREADY_CONTENT_VALID_WEB_INITIATOR  = "//sdcard//playready//webInitiatorValidThreeInitiators.xml";
   public static final String DEFAULT_PLAYREADY_CONTENT_INVALID_WEB_INITIATOR  = "//sdcard//playready//webInitiatorInvalid.xml";
	public static final String DEFAULT_PLAYREADY_CONTENT_LICACQ_WEB_INITIATOR  = "//sdcard//playready//LicAcquireInitiator.xml";
   public static final String DEFAULT_PLAYREADY_CONTENT_METERING_WEB_INITIATOR  = "//sdcard//playready//MeteringInitiator.xml";
	public static final String DEFAULT_PLAYREADY_CONTENT_JOINDOMAIN_WEB_INITIATOR  = "//sdcard//playready//JoinDomainInitiator.xml";
	public static final String DEFAULT_PLAYREADY_CONTENT_LEAVEDOMAIN_WEB_INITIATOR  = "//sdcard//playready//LeaveDomainInitiator.xml";
	public static final String DEFAULT_PLAYREADY_CONTENT_LICACQ_WEB_INITIATOR_DOMAINBOUND_LICENSE  = "//sdcard//playready//LicAcquireInitiatorDomainBound.xml";


	private Thread downloadThread;
    private Thread timerThread;
    private PVCreateAsyncCmdObserver createAsyncObserver;
    private Object provisioningObject = null;

    private Handler handler = null;
    private boolean createAsyncInProgress = false;
    private Context context = null;

    /**
     * This field is static, so every instance shares it. The last Create or CreateAsync decides
     * which ID provisioning and nativePopulateInstallationID use.
     */
    private static String applicationProfileId = "";

	/**
	 * This holds -1 when no InitSync is pending, -2 while InitSync waits for nativeInit to return,
	 * and otherwise the command ID that InitSync waits for.
	 */
	private int pendingInitId = -1;
	/**
	 * The CommandContext that InitSync passed to nativeInit; its completion event carries it back.
	 */
	private Object pendingInitContext = null;
    /**
     * The latch is counted down by postEvent when the init completion event arrives.
     */
    CountDownLatch initLatch = new CountDownLatch(1);

	private final static int PV_PRU_AGENT_EVENT_READY                    = 1;

	private Map<Integer, PVPlayReadyUtilityCmdStatusObserver> observers = null;

    /**
     * This is the object handed to native code with each command and handed back as the event
     * context. It pairs the session ID with the caller's Parcel, which the observer later receives
     * as the request.
     */
    private class CommandContext {
            private int sessionId;
            private Parcel parcel;

            public CommandContext(int aSessionId, Parcel aParcel) {
            	sessionId = aSessionId;
            	parcel = aParcel;
            }

            public int getSessionId() {
            	return sessionId;
            }

            public Parcel getParcel() {
            	return parcel;
            }
    }

	/**
	 * Delivers queued events on the Looper chosen in the constructor, so observers never run on
	 * the native callback thread.
	 */
	private class CallbackHandler extends Handler {
        private PVPlayReadyUtilityBase playreadyutility;

        public CallbackHandler(PVPlayReadyUtilityBase aPlayReadyUtilityBase, Looper aLooper) {
        	super(aLooper);
            playreadyutility = aPlayReadyUtilityBase;
        }

        @Override
        public void handleMessage(Message aMessage) {
            Log.d(TAG, "handleMessage() in");

            if (aMessage == null) {
                Log.e(TAG, "msg == null");
                return;
            } else {
                // msg.obj must be a CallbackPayload. postEvent is the only place that posts to
                // this handler.
                CallbackPayload payload = (CallbackPayload) aMessage.obj;
                playreadyutility.dispatchCallback(payload.status,
                		payload.commandId,
                		payload.context,
                		payload.bundle);
            }
        }
    }

	private CallbackHandler eventHandler;

	/**
	 * Carries one native event across threads, unchanged.
	 */
	private static class CallbackPayload {
		public int status;
		public int commandId;
		public Object context;
		public Bundle bundle;

		public CallbackPayload(int aStatus,
				int aCommandId,
				Object aContext,
				Bundle aBundle) {
    		status = aStatus;
    		commandId = aCommandId;
    		context = aContext;
    		bundle = aBundle;
    	}
	}

	/**
	 * Runs on the eventHandler thread. The context must be the CommandContext passed to the native
	 * call, or the cast fails.
	 */
	private void dispatchCallback(int aStatus,
				int aCommandId,
				Object aContext,
				Bundle aBundle) {
		Log.d(TAG, "Received callback.  Status: " + aStatus + ", CommandId: " + aCommandId);
		// Status 1 means success throughout this class. Any other value is logged as a warning.
		if (aStatus != 1) {
			Log.w(TAG, "aContext = " + aContext);
		}

		CommandContext cmdContext = (CommandContext)aContext;

		int sessionId = cmdContext.getSessionId();

		Parcel requestParcel = cmdContext.getParcel();

		// Sessions are keyed by the ID from nativeConnect. Events for a session that was
		// disconnected or deleted find no observer and are dropped.
		PVPlayReadyUtilityCmdStatusObserver observer = observers.get(sessionId);

		if (observer == null) {
			Log.e(TAG, "observer == null");
			return;
		}

		observer.onCommandStatus (aStatus,
		    		aCommandId,
		    		requestParcel,
		    		aBundle);
	}

	/**
	 * Routes every native event. When the event carries the context InitSync passed, while InitSync
	 * is waiting (pendingInitId is -2) or when the event's command ID equals the ID it recorded, the
	 * event is taken as the nativeInit
	 * completion: only its status is kept, the latch is released, and no observer is called. Every
	 * other event is wrapped and posted to eventHandler. If eventHandler is null, the event is
	 * dropped without a log.
	 */
	public static void postEvent(PVPlayReadyUtilityBase aPlayReadyUtilityBase,
            int aStatus,
            int evtCommandId,
            Object context,
            Bundle reply)
    {
		if (aPlayReadyUtilityBase == null)
		{
			Log.e(TAG, "pru_obj == null");
		} else if ((context == aPlayReadyUtilityBase.pendingInitContext)
				&& ((evtCommandId == aPlayReadyUtilityBase.pendingInitId) || (-2 == aPlayReadyUtilityBase.pendingInitId)))
		{
			Log.d(TAG, "Event received for nativeInit request");
			aPlayReadyUtilityBase.initResult = aStatus;
			aPlayReadyUtilityBase.initLatch.countDown();
		} else {
	        CallbackPayload payload = new CallbackPayload(aStatus, evtCommandId, context, reply);

	        if (aPlayReadyUtilityBase.eventHandler != null) {
	            Message m = aPlayReadyUtilityBase.eventHandler.obtainMessage(0, 0, 0, payload);
	            aPlayReadyUtilityBase.eventHandler.sendMessage(m);
	        }
	    }
    }

	/**
	 * Called from native code. The first argument is the WeakReference passed to
	 * nativeInitPlayreadyEnv or nativeCreatePVPlayReadyUtility.
	 */
	@SuppressWarnings("unused")
	private static void postEventFromNative(Object aPlayReadyUtilityRef, int aStatus,
            int evtCommandId,
            Object context,
            Bundle reply)
    {
		Log.d(TAG, "posteventfromnative, status " + aStatus + "cmd ID " + evtCommandId);

		if (aPlayReadyUtilityRef == null)
		{
			Log.e(TAG, "pru_ref == null");
			return;
		}

		@SuppressWarnings("unchecked")
		PVPlayReadyUtilityBase aPlayReadyUtilityBase = ((WeakReference<PVPlayReadyUtilityBase>)aPlayReadyUtilityRef).get();
		postEvent(aPlayReadyUtilityBase, aStatus, evtCommandId, context, reply);
    }

	// status delivered by the nativeInit completion event
	private int initResult = -1;

	private final int readyState = PV_PRU_AGENT_EVENT_READY;

	/**
	 * Events are delivered on the constructing thread's Looper if it has one, and otherwise on the
	 * main Looper.
	 */
	public PVPlayReadyUtilityBase() throws InstantiationException, IllegalAccessException, IllegalStateException
	{
		Log.d(TAG, "PVPlayReadyUtilityBase Constructor");

		observers = new HashMap<Integer, PVPlayReadyUtilityCmdStatusObserver>();

		Looper looper;
		Log.d(TAG, "setting looper");
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new CallbackHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new CallbackHandler(this, looper);
        } else {
        	// Don't have a looper, so couldn't create the event handler instance
            Log.e(TAG, "looper is null");
        	// Without a handler, postEvent drops every command event except the InitSync
        	// completion.
        	eventHandler = null;
        }

		Log.d(TAG, "PVPlayReadyUtilityBase Constructor: Leave");
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that calls CreateAsync, so that
	 * thread must have a Looper, and the completion callbacks run on it. Each CreateAsync call
	 * replaces the previous handler.
	 */
	private void initHandler(){
		if(handler != null){
			Log.v(TAG,"overwriting previous handler");
		}
		handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	boolean cleanup = false;
            	boolean notifyObserver = false;
            	int status = 1;
            	// Only the first result of the current CreateAsync is handled; a later 100 or 101
            	// for the same call, or one sent to a replaced handler, is ignored.
            	if(msg != null && createAsyncInProgress && this == handler) {
            		// Message 100 means provisioning finished. Only after a successful
            		// provisioning is the installation ID filled in, and it uses the context that
            		// CreateAsync stored before the threads started.
            		if(100 == msg.what) {
            			status = ((CallbackPayload) msg.obj).status;
	        			Log.v(TAG, "Got CallBack - DOWNLOAD AND EXTRACTION COMPLETE!!!! status = "+status);
	        			notifyObserver = true;
	        			if (status == 1)
        				{
        					status = nativePopulateInstallationID(context, applicationProfileId);
        					if (status != 1) {
        						Log.e(TAG, "Failed to populate installation ID");
        					}
        				}
        				// Any failure, whether from provisioning or from the installation ID,
        				// tears down the native utility through Delete(). This also clears every
        				// session observer.
        				if (status != 1)
        				{
        					cleanup = true;
        				}
	        		} else if(101 == msg.what){
            			// Message 101 means the timer ran out. Cleanup always follows, and the
            			// observer receives the status from the payload, which is -11.
            			status = ((CallbackPayload) msg.obj).status;
	        			Log.v(TAG, "Got CallBack - Timeout!!!! status = "+status);
	        			cleanup = true;
	        			notifyObserver = true;
	        		} else {
	        			// After an unknown message, createAsyncInProgress stays true and the
	        			// observer is not called.
	        			Log.e(TAG, "Received unknown message");
	        		}
            		if(cleanup){
            			Log.v(TAG, "Cleanup the initializations we have done so far");
        				Delete();
            		}
            		// The flag is cleared before onStatus is called, so the observer may start a
            		// new CreateAsync from inside the callback.
            		if(notifyObserver == true){
            			createAsyncInProgress = false;
            			Log.v(TAG, "Notify the completion of CreateAsync");
            			createAsyncObserver.onStatus(status);
            		}
            	}
            }
        };

	}

	public boolean QueryInterface (
			PVPlayReadyUtilityBase.QueryInterfaceParams aIFaceParam) throws PVNativeException {
		throw new PVNativeException("Not Implemented");
	}

	public static class QueryInterfaceParams {

		/** UUID of the extension interface being requested */
		public byte[] uuidIn;

		/** Return value pointer to the interface */
		public PVPlayReadyUtilityBase.QueryIface ifaceOut;

		/**
		 * Constructor
		 * @param aIfaceUUID the UUID of the requested interface
		 */
		public QueryInterfaceParams(PVUuid aIfaceUUID)
		{
			if (aIfaceUUID == null)
			{
				uuidIn = new byte[PVUuid.getSize()];
				for (int i = 0; i < uuidIn.length; ++i)
				{
					uuidIn[i] = 0;
				}
			} else {
				uuidIn = aIfaceUUID.toBytes();
			}
		}
	}

	public interface QueryIface {
	}

	/**
	 * Returns 1 on success, -4 if the provisioning class is absent, or -1 on any other failure.
	 * The answer is written into aIsActivationRequired.
	 */
	public static int IsActivationReportingRequired(Context aContext, BooleanHolder aIsActivationRequired)
	{
    	int status;
    	try {
	    	// Set first so that the out-value reads false on every failure path and when the call
	    	// returns null.
	    	aIsActivationRequired.Value = false;

	    	//Use reflection to load the Class and invoke the method
	    	Class<?> provisionClass;
	    	provisionClass = Class.forName("com.pv.playready.PVPlayReadyProvisioning");

	    	Object provisionObject = provisionClass.newInstance();

	    	// The reflective lookup uses the name "IsActivationRequired", not this method's name.
	    	// The provisioning class must declare exactly that name with a single Context
	    	// parameter.
	    	Method IsActivationReportingRequired = provisionClass.getDeclaredMethod("IsActivationRequired", new Class[] {Context.class});
	    	Object obj = IsActivationReportingRequired.invoke(provisionObject, new Object[] {aContext});
	    	if (obj != null)
	    	{
	    		aIsActivationRequired.Value = ((Boolean)obj).booleanValue();
	    	}

	    	status = 1;
    	} catch (ClassNotFoundException ex) {
        	Log.w(TAG, "Not able to find Class PVPlayReadyProvisioning");
        	status = -4;
        } catch (NoSuchMethodException ex){
        	Log.e(TAG, "Not able to find method");
        	ex.printStackTrace();
        	status = -1;
        } catch (Exception ex) {
        	Log.e(TAG, "Exception caught in IsActivationReportingRequired");
        	ex.printStackTrace();
        	status = -1;
        }
		return status;
	}

    /**
     * Loads PVPlayReadyProvisioning through reflection and calls Provision. Returns the Provision
     * result, 1 if the class is absent, -2 if the thread was interrupted before Provision ran, or
     * -1 on any other failure.
     */
    private int provisionPlayReady(Context aContext, String path) {
    	int retval;
    	try {
	    	//Use reflection to load the Class and invoke the method
	    	Class<?> provisionClass;
	    	StringBuilder customMsg = new StringBuilder("");
	    	provisionClass = Class.forName("com.pv.playready.PVPlayReadyProvisioning");

	    	// The instance is kept in a field so the timer thread can pass it to
	    	// cancelProvisionDownload while Provision is blocking.
	    	provisioningObject = provisionClass.newInstance();
	    	//Check to see if a cancel request has been initiated after creating the
	    	//provisioning object.
	    	if(Thread.currentThread().isInterrupted()) {
	    		// This is the only interrupt check. An interrupt that arrives later has to be
	    		// handled by cancelDownload inside the provisioning class.
	    		Log.e(TAG, "getPlayReady: the thread is interrupted");
	    		retval = -2;
	    		//Null out references being used
	    		provisioningObject = null;
	    		return retval;
	    	}
	    	Method provision = provisionClass.getDeclaredMethod("Provision",
	    			new Class[] {Context.class, String.class, String.class, StringBuilder.class});
	    	Object obj = provision.invoke(provisioningObject,
	    			new Object[] {aContext, path, applicationProfileId, customMsg});
	    	if (obj != null)
	    	{
	    		retval = ((Integer)obj).intValue();
	    	}
	    	else
	    	{
	    		// A null result from Provision counts as failure.
	    		retval = -1;
	    	}
	    	if (retval < 0)
	    	{
	    		Log.e(TAG, "PVPlayReadyProvisioning.Provision() returned error. Error Msg = " + customMsg.toString());
	    	}
        } catch (ClassNotFoundException ex) {
        	// When the provisioning class is absent, provisioning is taken as not needed, and
        	// Create continues as if it had succeeded.
        	Log.w(TAG, "Class PVPlayReadyProvisioning. Provisioning not required.");
        	retval = 1;
        } catch (NoSuchMethodException ex){
        	Log.e(TAG, "Not able to find method.");
        	ex.printStackTrace();
        	retval = -1;
        } catch (Exception ex) {
        	Log.e(TAG, "Exception caught in getPlayReady");
        	ex.printStackTrace();
        	retval = -1;
        }
        //Null-out references used
        provisioningObject = null;
        return retval;
    }

    /**
     * Runs provisioning off the calling thread and reports the result to handler as message 100.
     */
    private void provisionInSeparateThread(final Context aContext, final String aPath){
        new Thread(new Runnable() {
          public void run() {
        	  Log.d(TAG, "getPlayReadyInSeparateThread: - Spawned a new thread ");
        	  downloadThread = Thread.currentThread();
        	  int status = provisionPlayReady(aContext, aPath);
        	  // Status -2 means the timer cancelled the download before Provision ran. Nothing is
        	  // posted, because the timer posts the 101 timeout itself.
        	  if(status == -2) {
        		  Log.e(TAG, "getPlayReadyInSeparateThread: - the thread is cancelled");
        	  } else {
        		  // The timer is stopped and joined before 100 is posted, so a late 101 cannot
        		  // follow this result.
        		  if(timerThread != null && timerThread.isAlive()) {
        			  Log.v(TAG, "getPlayReadyInSeparateThread: - interrupt the timer thread");
        			  timerThread.interrupt();
        			  try {
        				  Log.v(TAG, "getPlayReadyInSeparateThread: - waiting for the timer thread's completion");
        				  timerThread.join();
        				  Log.v(TAG, "getPlayReadyInSeparateThread: - waiting's done");
        			  } catch (InterruptedException e){
        				  // The thread is interrupted again, it only can happen if the timer thread has been interrupted
        				  // and wait for the timer thread to complete. So the download thread can be considered success. 
        				  if(timerThread != null && timerThread.isAlive()) {
        					  timerThread.interrupt();
        				  }
        				  
        				  Log.v(TAG, "getPlayReadyInSeparateThread: - the download completes at the same time as timeout, count as success");
        			  }
        		  }
        		  try {
        			  // Uses the handler from initHandler. The payload's status is the
        			  // provisioning result, and 1 means success.
        			  Message msg1 = handler.obtainMessage();
        			  msg1.what = 100;
        			  msg1.obj = new CallbackPayload(status, 0, aContext, null);
        			  handler.sendMessage(msg1);
        		  } catch (Exception e) {
        			  e.printStackTrace();
        			  Log.v(TAG, "Sendmessage Exception!!!!!!!!!!!!!"+ e);
        		  }

	          }
    	 }
    	}).start();
    }

    /**
     * Any failure to find or call cancelDownload is only logged. The timer still joins the
     * download thread afterwards.
     */
    private void cancelProvisionDownload(Object aProvisioningObj){
	    if(aProvisioningObj != null){
	    	try {
	    		Class<?> provisionClass;
	    		provisionClass = Class.forName("com.pv.playready.PVPlayReadyProvisioning");
	    		Method cancelDownload = provisionClass.getDeclaredMethod("cancelDownload", new Class[] {});
	    		cancelDownload.invoke(aProvisioningObj, new Object[] {});
	    	} catch(ClassNotFoundException ex){
	    		ex.printStackTrace();
	    	} catch(NoSuchMethodException ex){
	    		ex.printStackTrace();
	    	} catch (Exception ex) {
	    		Log.e(TAG, "Exception caught in cancelPlayReadyDownload");
	    		ex.printStackTrace();
	    	}
	    }
    }

    /**
     * Returns the text before the first '/'. For example, "app1/lic/x.xml" gives "app1", and a
     * path with no '/' is returned whole. A null path throws NullPointerException.
     */
    private String extractProfileId(String aPath)
    {
		String retval = aPath;

		if (aPath.indexOf("/") != -1)
		{
			retval = aPath.substring(0, aPath.indexOf("/"));
		}

		return retval;
    }

	/**
	 * Synchronous setup in four steps: environment, provisioning, installation ID, native utility.
	 * Each step runs only if the one before returned 1.
	 */
	public int Create(Context aContext, String aPath) {
		applicationProfileId = extractProfileId(aPath);

		int status;

		status = nativeInitPlayreadyEnv(aContext, new WeakReference<PVPlayReadyUtilityBase>(this), applicationProfileId);
		if (status != 1)
		{
			Log.e(TAG, "Create() - nativeInitPlayreadyEnv failed with error code: " + status);
		}
		else
		{
			status = provisionPlayReady(aContext, aPath);
			if (status != 1)
			{
				Log.e(TAG, "Create() - getPlayReady failed with error code: " + status);
			}
			else
			{
				status = nativePopulateInstallationID(aContext, applicationProfileId);
				if (status != 1)
				{
					Log.e(TAG, "Create() - nativePopulateInstallationID failed with error code: " + status);
				}
				else
				{
					Log.d(TAG, "Create: about to call CreatePVPlayReadyUtility. " +
			    			"Application Profile ID: " + applicationProfileId);

					status = nativeCreatePVPlayReadyUtility(aContext, new WeakReference<PVPlayReadyUtilityBase>(this), "/sdcard/pvlogcfg.txt", "/sdcard/playready.log");
					Log.d(TAG, "Create: AFTER call to CreatePVPlayReadyUtility " +
			    			"return value: " + status);
				}
			}
		}

    	// Any failure, including a failure before the utility was created, calls
    	// nativeDeletePVPlayReadyUtility to undo what was done so far.
    	if (status != 1)
    	{
    		Log.v(TAG, "Create: Cleanup the initializations we have done so far");
    		nativeDeletePVPlayReadyUtility();
    	} else {
            // context is stored only on success. Delete clears it again.
            this.context = aContext;
    	}
    	return status;

    }

    /**
     * Runs on its own thread and races the provisioning thread. The two threads interrupt each
     * other so that normally only one of them posts a result to handler: 100 from the download
     * thread or 101 from the timer.
     */
    private void startTimeoutThread(final int timeout, final Context aContext) {
        new Thread(new Runnable() {
          public void run() {
            try {
            	timerThread = Thread.currentThread();
            	// A negative timeout skips the sleep, so the timeout path runs at once, just as it
            	// does for 0.
            	if (timeout >= 0) {
            		Thread.sleep(timeout);
            	}
            } catch (InterruptedException e){
            		// Interrupted by the download thread: the download completed before the timeout.
            		Log.v(TAG, "timerInThread: - the thread is interrupted, i.e. the download thread completes before timeout.");
            		return;
            }

            // downloadThread is assigned inside the download thread's own run(). It can still be
            // null here if that thread has not started yet, and the timeout is then posted without
            // cancelling anything.
            if (downloadThread != null && downloadThread.isAlive()) {
            	Log.v( TAG, "timerInThread: - interrupt the download thread" );
            	// An interrupt alone is noticed by provisionPlayReady only once, right after the
            	// provisioning object is created. cancelDownload is therefore also called on that
            	// object to stop a download already in progress.
            	downloadThread.interrupt();
            	Log.v(TAG, "timerInThread: - cancel the download");
            	cancelProvisionDownload(provisioningObject);

            	// Now we need to confirm with the download thread to see if it completes or not
            	try {
            		Log.v(TAG, "timerInThread: - waiting for the download thread's completion");
            		// If the download thread finishes and interrupts this thread during the join,
            		// the timer returns without posting 101, and the download's 100 result stands.
            		downloadThread.join();
            		Log.v(TAG, "timerInThread: - waiting's done");
            	} catch (InterruptedException e) {
            		// Interrupted while waiting: the download thread has completed, so quit
            		Log.v(TAG, "timerInThread: - the download thread completes, cancel timer and quit");
            		return;
            	}
            }

            // Posts a timeout with status -11. The handler always cleans up and reports -11 to the
            // observer.
            try {
                int aCommandId = 0;
                Message msg1 = handler.obtainMessage();
                msg1.what = 101;
                msg1.obj = new CallbackPayload(-11, aCommandId, aContext, null);
                handler.sendMessage(msg1);
            } catch (Exception e) {
            	e.printStackTrace();
            	Log.v(TAG, "Sendmessage Exception in timeout !!!" + e);
            }
          }
    	 }).start();
    }

    /**
     * Asynchronous form of Create. A return of 1 means only that both threads were started. The
     * final status arrives once, through aObserver.onStatus, on the thread that made this call.
     */
    public int CreateAsync(Context aContext, String aDrmOmaFile, PVCreateAsyncCmdObserver aObserver, int aTimeoutMilliSec) {
    	int status;
    	//We only allow one async call on CreateAsync at a time.
    	if (createAsyncInProgress)
    	{
    		Log.e(TAG, "CreateAsync - the previous CreateAsync hasn't completed yet.");
    		status = -14;
    	}
    	else
    	{
    		// The flag is set before any native call. Every failure path below clears it again.
    		createAsyncInProgress = true;
			// The order here differs from Create: the native utility is created before
			// provisioning, and the installation ID is filled in later, in the handler, once the
			// download succeeds.
			initHandler();

			applicationProfileId = extractProfileId(aDrmOmaFile);

    		status = nativeInitPlayreadyEnv(aContext, new WeakReference<PVPlayReadyUtilityBase>(this), applicationProfileId);
    		if (status != 1)
    		{
    			Log.e(TAG, "CreateAsync - nativeInitPlayreadyEnv failed with error code: " + status);
    		}
    		else
    		{
    			Log.d(TAG, "CreateAsync: about to call CreatePVPlayReadyUtility. " +
    			    			"Application Profile ID: " + applicationProfileId);

    			status = nativeCreatePVPlayReadyUtility(aContext, new WeakReference<PVPlayReadyUtilityBase>(this), "/sdcard/pvlogcfg.txt", "/sdcard/playready.log");
    			Log.d(TAG, "CreateAsync: AFTER call to CreatePVPlayReadyUtility " +
    			    			"return value: " + status);
    		}

    		if (status != 1)
    		{
    			Log.v(TAG, "CreateAsync: Cleanup the initializations we have done so far");
    			nativeDeletePVPlayReadyUtility();
    			createAsyncInProgress = false;
    		}
    		else
    		{
    			// context and createAsyncObserver are assigned before either thread starts,
    			// because the handler reads both of them.
    			this.context = aContext;
    			createAsyncObserver = aObserver;

    			// The timer starts first so that it can cancel a download that hangs. The download
    			// thread assigns downloadThread itself.
    			startTimeoutThread(aTimeoutMilliSec, aContext);
    	    	provisionInSeparateThread(aContext, aDrmOmaFile);
    	    	status = 1;
    		}
    	}
    	return status;
    }
	/**
	 * The native session ID becomes the observer key. Connecting again with the same ID replaces
	 * the earlier observer.
	 */
	public int Connect(PVPlayReadyUtilityCmdStatusObserver aStatusObserver) throws PVNativeException
	{
		Log.d(TAG, "Connect: about to call Connect");
		int sessionId = nativeConnect();
		observers.put(sessionId, aStatusObserver);
		return sessionId;
	}

	public int Init(int aSessionId, Parcel aRequestBody) throws PVNativeException
	{
		int initCmdId;
		// Setting -1 here makes the asynchronous Init's completion go through eventHandler to the
		// session observer instead of to the latch.
		pendingInitId = -1;
		CommandContext commandContext = new CommandContext(aSessionId, aRequestBody);
		initCmdId = nativeInit(aSessionId, commandContext);
		Log.d(TAG, "Init: AFTER call to Init " + "session id: " + aSessionId);
		return initCmdId;
	}
	
    public int InitSync(int aSessionId, Parcel aRequestBody) throws PVNativeException
    {
        int initCmdId;
        CommandContext commandContext = new CommandContext(aSessionId, aRequestBody) ;
        
        //Clear out previous event, if any
        this.pendingInitId = -2;
        // A latch counts down once, so every call waits on a new one.
        this.initLatch = new CountDownLatch(1);
        // initResult is reset so that a status left over from an earlier call is not returned.
        this.initResult = -1;
        this.pendingInitContext = commandContext;
        
        //Call in blocking mode
        pendingInitId = nativeInit(aSessionId, commandContext);
        
        Log.d(TAG, "Init: AFTER call to Init " + "session id: " + aSessionId);
        // Waits at most one second. Returns the status from the event, -11 on timeout, or -1 if
        // this thread is interrupted. On success the value returned is a status, not a command ID.
        try
        {
	        //Wait for the event, or timeout
	        if (this.initLatch.await(1, TimeUnit.SECONDS))
	        {
	        	//event received, get the status
	        	initCmdId = this.initResult;
	        } else {
	        	//timed out
	        	Log.e(TAG, "NativeInitSync errored out due to time out");
	        	initCmdId = -11;
	        }
        } catch(InterruptedException e) {
            Log.e(TAG, "NativeInitSync interrupted");
            initCmdId = -1;
        }
        Log.d(TAG, "NativeInitSync completed");
    	return initCmdId;
    }

	public int Disconnect(int aSessionId)
	{
		Log.d(TAG, "Disconnect: " + aSessionId);
		// The observer is removed before the native disconnect, so events that arrive during or
		// after the disconnect are dropped.
		observers.remove(aSessionId);
		int status = nativeDisconnect(aSessionId);
		return status;
	}

	/**
	 * Also used by the CreateAsync handler for cleanup. Every session observer and the stored
	 * context are dropped before the native utility is deleted.
	 */
	public int Delete()
	{
		Log.d(TAG, "Delete:");
		observers.clear();
		context = null;
		int status = nativeDeletePVPlayReadyUtility();
		return status;
	}

	public int SetParametersSync(Bundle aParamsIn, int timeoutMsec, Bundle aParamsOut) throws PVNativeException
	{
		int status = nativeSetParametersSync(aParamsIn, timeoutMsec, aParamsOut);
		return status;
	}

	public int CancelAllCommands(int aSessionId, Parcel aContextData) throws PVNativeException
	{
		int cmdId = nativeCancelAllCommands(aSessionId, new CommandContext(aSessionId, aContextData) );
		return cmdId;
	}
	public int CancelCommand(int aSessionId, int aSpecificCmdId, Parcel aContextData) throws PVNativeException
	{
		int cmdId = nativeCancelCommand(aSessionId, aSpecificCmdId, new CommandContext(aSessionId, aContextData));
		return cmdId;
	}

	// Methods relating to DRM processes

	/**
	 * Get the number of domains that the device is a member of
	 *
	 * @param aDomainCount An integer representing the count of domains that the device is a member of
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int GetDomainCount(IntHolder aDomainCount, IntHolder aDomainRevCount) throws PVNativeException
	{
		int errCode = nativeGetDomainCount(aDomainCount, aDomainRevCount);
		return errCode;
	}

	/**
	 * Get domain information for the domain that the device is a member of with the specified index
	 *
	 * @param aDomainIndex in-parameter integer representing the index of the domain in the list of all
	 *   domains that the device is a member of for which information is being requested.
	 * @param aDomainInfo out-parameter PVDomainCertData object containing domain information
	 * @param aRevisionNumber out-parameter integer containing the revision number of the domain
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int GetDomain(int aDomainIndex,
			PVDomainCertData aDomainInfo,
			IntHolder aRevisionNumber) throws PVNativeException
	{
		int errCode = nativeGetDomain(aDomainIndex, aDomainInfo, aRevisionNumber);
		return errCode;
	}
	/**
	 * Validate the domain certificate chain for the specified domain ID by verifying that the
	 * root of the domain certificate chain has not been revoked
	 *
	 * @param aID specifies the domain ID the device is a member of
	 * @param aStatus out-parameter integer for the status
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int CheckDomainCertificate(PVDomainId aID,
			IntHolder aStatus) throws PVNativeException
	{
		int errCode = nativeCheckDomainCertificate(aID, aStatus);
		return errCode;
	}

	/**
	 * Join a domain with the given data
	 *
	 * @param aSessionId specifies the session ID to use
	 * @param aJoinData a PVDomainJoinData data block from which the join parameters may be obtained
	 * @param aContextData the context data to be included in the command context
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int JoinDomain(int aSessionId,
			PVDomainJoinData aJoinData,
			int aRevision,
			Parcel aContextData) throws PVNativeException {
		int cmdId = nativeJoinDomain(aSessionId, aJoinData, aRevision, new CommandContext(aSessionId, aContextData));
		return cmdId;
	}

	/**
	 * Leave a domain with the given data
	 *
	 * @param aSessionId specifies the session ID to use
	 * @param aLeaveData a PVDomainLeaveData data block from which the leave parameters may be obtained
	 * @param aContextData the context data to be included in the command context
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int LeaveDomain(int aSessionId,
			PVDomainLeaveData aLeaveData,
			int aRevision,
			Parcel aContextData) throws PVNativeException
	{
		int cmdId = nativeLeaveDomain(aSessionId, aLeaveData, aRevision, new CommandContext(aSessionId, aContextData));
		return cmdId;
	}
	/**
	 * Send a metering data report to the license server
	 *
	 * @param aSessionId specifies the session ID to use
	 * @param aData a PVMeteringData data block from which the metering parameters may be obtained
	 * @param aContextData the context data to be included in the command context
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int ReportMeteringData(int aSessionId,
			PVMeteringData aData,
			int aRevision,
			Parcel aContextData) throws PVNativeException
	{
		int cmdId = nativeReportMeteringData(aSessionId, aData, aRevision, new CommandContext(aSessionId, aContextData));
		return cmdId;
	}

	/**
	 * Get the metering status
	 *
	 * @param aData The metering status
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int GetMeteringStatus(PVMeterStatus aData) throws PVNativeException
	{
		int errCode = nativeGetMeteringStatus(aData);
		return errCode;
	}

	/**
	 * Get the number of meter IDs that the device is identifiable as
	 *
	 * @param aMeterIDCount An integer representing the number of meter-ID certificates
	 * @param aError The error code
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int GetMeterIDCount(IntHolder aMeterIDCount,
			IntHolder aError) throws PVNativeException
	{
		int errCode = nativeGetMeterIDCount(aMeterIDCount, aError);
		return errCode;
	}

	/**
	 * Get meter ID information for the meter ID that the device is identifiable as with the
	 * specified index
	 *
	 * @param aMeterIDIndex an integer specifying the 0-based index of the metering certificate
	 *   for which information is being requested. Valid range is from 0 to (meter ID count - 1)
	 * @param aMeterId a PVMeterId representing the identity of the meter ID which was returned by
	 *   the request
	 * @param aError The error code
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int GetMeterID(int aMeterIDIndex,
			PVMeterId aMeterId,
			IntHolder aError) throws PVNativeException
	{
		int errCode = nativeGetMeterID(aMeterIDIndex, aMeterId, aError);
		return errCode;
	}

	/**
	 * Delete a meter ID certificate from the meter certificate store for the meter ID
	 * corresponding to the provided meter ID
	 *
	 * @param aMeterId the identifier of the meter for which the certificate is to be deleted
	 * @param aError The error code
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int DeleteMeterCertificate(PVMeterId aMeterId,
			IntHolder aError) throws PVNativeException
	{
		int errCode = nativeDeleteMeterCertificate(aMeterId, aError);
		return errCode;
	}

	/**
	 * Invalidate a meter ID certificate in the meter certificate store for the meter ID
	 * corresponding to the provided meter ID
	 *
	 * @param aMeterId the identifier of the meter for which the certificate is to be invalidated
	 * @param aError The error code
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int InvalidateMeterCertificate(PVMeterId aMeterId,
			IntHolder aError) throws PVNativeException
	{
		int errCode = nativeInvalidateMeterCertificate(aMeterId, aError);
		return errCode;
	}

	/**
	 * Remove DRM licenses from the store
	 *
	 * @param aSessionId specifies the session ID to use
	 * @param aMode the maintenance mode
	 * @param aContextData the context data to be included in the command context
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int LicenseStoreMaintenance(int aSessionId,
			Parcel aMode,
			Parcel aContextData) throws PVNativeException
	{
		int cmdId = nativeLicenseStoreMaintenance(aSessionId, aMode, new CommandContext(aSessionId, aContextData));
		return cmdId;
	}

	/**
	 * Get the status of a license store maintenance operation
	 *
	 * @param aOperationStatus Status of a license store maintenance operation for which a request has
	 *   previously been made using the LicenseStoreMaintenance() command.
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int GetLicenseStoreMaintenanceStatus(
			PVLicenseStoreMaintenanceStatus aOperationStatus) throws PVNativeException {
		throw new PVNativeException("Not Implemented");
	}

	/**
	 * Embed DRM licenses for a content file into the content file itself
	 *
	 * @param aContentFileName the name of the content file for which the
	 *   license or licenses will be embedded. Must be a fully-qualified path, including filename.
	 * @param aContentType out-parameter integer
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int EmbedLicense(String aContentFileName,
			IntHolder aContentType) throws PVNativeException
	{
		Log.v(TAG, "Java: EmbedLicense() called for file " + aContentFileName);
		int status = nativeEmbedLicense(aContentFileName, aContentType);
		return status;
	}

	/**
	 * Remove all DRM licenses for a content file.
	 *
	 * @param aContentFileName the name of the content file whose licenses will be removed.
	 *   Must be a fully-qualified path, including filename.
	 * @param aContentType out-parameter integer
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int DeleteLicense(String aContentFileName,
			IntHolder aContentType) throws PVNativeException
	{
		int status = nativeDeleteLicense(aContentFileName, aContentType);
		return status;
	}

	/**
	 * Clear the embedded license store of a content file.
	 *
	 * @param aContentFileName the name of the content file.
	 *   Must be a fully-qualified path, including filename.
	 * @param aContentType out-parameter integer
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int ClearEmbeddedLicenseStore(String aContentFileName,
			IntHolder aContentType) throws PVNativeException
	{
		int status = nativeClearEmbeddedLicenseStore(aContentFileName, aContentType);
		return status;
	}

	/**
	 * Remove all streaming DRM licenses from the store.
	 *
	 * @param aError The error code
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int PurgeStreamingLicenses(IntHolder aError) throws PVNativeException
	{
		int status = nativePurgeStreamingLicenses(aError);
		return status;
	}

	/**
	 * Remove all local-playback DRM licenses from the store.
	 *
	 * @param aError The error code
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int PurgeLocalPlaybackLicenses(IntHolder aError) throws PVNativeException
	{
		int status = nativePurgeLocalPlaybackLicenses(aError);
		return status;
	}

	/**
	 * Acquire a license for the specified content file
	 *
	 * @param aSessionId specifies the session ID to use
	 * @param aContentFileName String containing the name of the content file for which the
	 *   license or licenses will be acquired. Must be a fully-qualified path, including filename.
	 * @param aCustomData custom data that will be sent in the server request.
	 * @param aDomainId The domain to specify when binding to a domain.
	 * @param aOptions The options to request special type of license and specifying domain binding.
	 * @param aContextData the context data to be included in the command context
	 * @return The PVDrmErrors value representing success or the error which occurred
	 * Asynchronous.
	 */
	public int AcquireLicenseForContent(int aSessionId,
			String aContentFileName,
			char[] aCustomData,
			PVDomainId aDomainId,
			int aOptions,
			Parcel aContextData) throws PVNativeException
	{
		int cmdId;
		Log.d(TAG, "About to call nativeAcquireLicenseForContent "
				+ "aContentFileName:" + aContentFileName +
				" aCustomData " + aCustomData);

		cmdId = nativeAcquireLicenseForContent(aSessionId, aContentFileName, aCustomData, aDomainId, aOptions, new CommandContext(aSessionId, aContextData));
		return cmdId;
	}

	/**
	 * Acquire a license for the content described by the PlayReady header.
	 *
	 * @param aSessionId specifies the session ID to use
	 * @param aHeader PlayReady header
	 * @param aCustomData custom data that will be sent in the server request.
	 * @param aDomainId The domain to specify when binding to a domain.
	 * @param aOptions The options to request special type of license and specifying domain binding.
	 * @param aContextData the context data to be included in the command context
	 * @return The PVDrmErrors value representing success or the error which occurred
	 * Asynchronous.
	 */
	public int AcquireLicenseByHeader(int aSessionId,
			char[] aHeader,
			char[] aCustomData,
			PVDomainId aDomainId,
			int aOptions,
			Parcel aContextData) throws PVNativeException
	{
		int cmdId;
		String emptyString = new String("");
		Log.d(TAG, "About to call nativeAcquireLicenseByHeader "
				+ "aHeader:" + (aHeader != null ? aHeader.toString() : emptyString) +
				" aCustomData " + (aCustomData != null ? aCustomData.toString():emptyString));
		cmdId = nativeAcquireLicenseByHeader(aSessionId,
				aHeader,
				aCustomData,
				aDomainId,
				aOptions,
				new CommandContext(aSessionId, aContextData));
		return cmdId;
	}

	/**
	 * Get DRM license status information for a content file
	 *
	 * @param aLicenseStatus Status information to be returned about a DRM license.
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int GetLicenseStatus(PVLicenseStatus aLicenseStatus) throws PVNativeException
	{
		int status = nativeGetLicenseStatus(aLicenseStatus);
		return status;
	}

	/**
	 * Get a list of all licenses which may be synchronized
	 *
	 * @param aSessionId specifies the session ID to use
	 * @param aList a reference to the list into which the request fills out the list of content IDs.
	 * @param aContextData the context data to be included in the command context
	 * @return The PVDrmErrors value representing success or the error which occurred
	 * Asynchronous.
	 */
	public int GetLicenseSyncList(int aSessionId,
			Vector <PVContentId> aList,
			int aTimeOutMiliSec,
			int aMaxEntries,
			Parcel aContextData) throws PVNativeException
	{
		int cmdId = nativeGetLicenseSyncList(aSessionId, aList, aTimeOutMiliSec, aMaxEntries, new CommandContext(aSessionId, aContextData));
		return cmdId;

	}

	/**
	 * Synchronize a license with the license ID as the identifier of the license file in the secure store
	 *
	 * @param aSessionId specifies the session ID to use
	 * @param aLicenseId content id of the license
	 * @param aCustomData custom data that will be sent in the server request.
	 * @param aDomainId The domain to specify when binding to a domain.
	 * @param aOptions The options to request special type of license and specifying domain binding.
	 * @param aContextData the context data to be included in the command context
	 * @return The PVDrmErrors value representing success or the error which occurred
	 * Asynchronous.
	 */
	public int SyncLicense(int aSessionId,
			PVContentId aLicenseId,
			char[] aCustomData,
			PVDomainId aDomainId,
			int aOptions,
			Parcel aContextData) throws PVNativeException
	{
		Log.v(TAG, "Java: SyncLicense");
		int cmdId;
		cmdId = nativeSyncLicense(aSessionId, aLicenseId, aCustomData, aDomainId, aOptions, new CommandContext(aSessionId, aContextData));
		return cmdId;
	}

	/**
	 * Process a packet containing DRM initiators
	 *
	 * @param aClientContext A packet of data containing initiators to be acted on
	 * @param aClientContextSize the size of aClientContext
	 * @param aSessionId specifies the session ID to use
	 * @param aMetaData Various parameters for the initiator, specified in name/value pairs
	 * @param aContextData the context data to be included in the command context
	 * @return The PVDrmErrors value representing success or the error which occurred
	 * Asynchronous.
	 */
	public int ProcessInitiators(byte[] aClientContext,
			int aClientContextSize,
			int aSessionId,
			Bundle aMetaData,
			int aNumberOfInitiatorsPacket,
			Parcel aContextData) throws PVNativeException
	{
		int status = nativeProcessInitiators(aClientContext, aClientContextSize, aSessionId,
				aMetaData, aNumberOfInitiatorsPacket, new CommandContext(aSessionId, aContextData));
		return status;
	}

	/**
	 * Parsing Initiators
	 * Summary:
	 *   Given a buffer containing a list of initiators,
	 *   the following method parses them and stores their types.
	 * @param aPacket A packet of data containing initiators to be acted on
	 * @param aNumInitiators the number of initiators
	 * @param aInitiatorList out-parameter reference to an array of PVInitiatorType types
	 * @return 1 on success
	 * Synchronous
	 */

	public int ParseInitiators(
				byte[] aPacket,
				int aNumInitiators,
				PVInitiatorType[] aInitiatorList)
	{
		int status;

		// Returns -5 when either array is null, without calling native code.
		if (aPacket == null || aInitiatorList == null) {
			status = -5;
		}
		else {
			// The size of the caller's array sets how many type codes are read back.
			// aNumInitiators is passed to native code as it is.
			int [] typeList = new int[aInitiatorList.length];

			status = nativeParseInitiators(aPacket, aNumInitiators, typeList);
			if(status == 1)
			{

				if(aInitiatorList.length != typeList.length)
				{
					Log.e(TAG, "ERROR!! aInitiatorList.length: " + aInitiatorList.length + " is not equal to typeList.length "+ typeList.length);
				}


				// Codes 0 to 4 map to initiator types. An entry with any other code is left as the
				// caller set it.
				for (int i = 0; i < typeList.length; i++)
				{
					if (typeList[i] == 0)
					{
						aInitiatorList[i] = PVInitiatorType.PV_INITIATOR_UNKNOWN;
						Log.d(TAG, "InitiatorList[" + i + "] = " +"PV_INITATOR_UNKNOWN");
					}
					if (typeList[i] == 1)
					{
						aInitiatorList[i] = PVInitiatorType.PV_INITIATOR_JOINDOMAIN;
						Log.d(TAG, "InitiatorList[" + i + "] = " +"PV_INITATOR_JOINDOMAIN");
					}
					if (typeList[i] == 2)
					{
						aInitiatorList[i] = PVInitiatorType.PV_INITIATOR_LEAVEDOMAIN;
						Log.d(TAG, "InitiatorList[" + i + "] = " +"PV_INITATOR_LEAVEDOMAIN");
					}
					if (typeList[i] == 3)
					{
						aInitiatorList[i] = PVInitiatorType.PV_INITIATOR_LICENSEACQUISITION;
						Log.d(TAG, "InitiatorList[" + i + "] = " +"PV_INITATOR_LICENSEACQUISITION");
					}
					if (typeList[i] == 4)
					{
						aInitiatorList[i] = PVInitiatorType.PV_INITIATOR_METERING;
						Log.d(TAG, "InitiatorList[" + i + "] = " +"PV_INITATOR_METERING");
					}
				}// for
			}
		}
		return status;
	}

	/**
	 * Quick identification
	 *
	 * number of Initiators within a packet/buffer data
	 *
	 * @param aPacket A packet of data containing initiators to be acted on
	 * @param aPacketSize The size (in bytes) of the data packet referenced by the aPacket parameter.
	 * @param aInitiatorsCount out-parameter containing number of initiators in some packet
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */

	public int NumberInitiators(
			byte[] aPacket,
			int aPacketSize,
			IntHolder aInitiatorsCount
	) throws PVNativeException
	{
		int status = nativeNumberInitiators(aPacket, aPacketSize, aInitiatorsCount);
		return status;
	}

	/**
	 * Get a specific Initiator from a given buffer
	 *
	 * @param aInitiatorNumber An integer identifying the initiator to be retrieved.
	 * @param aInitiator Various parameters for the initiator, specified in a name/value pair
	 * @return The PVDrmErrors value representing success or the error which occurred
	 */
	public int GetInitiator(int aInitiatorNumber,
			Object aInitiator) throws PVNativeException
	{
		int status = nativeGetInitiator (aInitiatorNumber, aInitiator);
		return status;
	}

    // Native method prototypes
	private native int nativeInitPlayreadyEnv(Object aContext, Object pru_weak_ref, String applicationId);
	private native int nativePopulateInstallationID(Object aContext, String applicationId);

	private native int nativeCreatePVPlayReadyUtility(Object aContext, Object pru_weak_ref, String aPvlogcfgFilePath, String aPvlogFilePath);

	private native int nativeConnect();
	private native int nativeInit(int aSessionId, Object aCommandContext) ;
	private native int nativeSetParametersSync(Bundle aParamsIn, int timeoutMsec, Bundle aParamsOut);
	private native int nativeCancelAllCommands(int aSessionId, Object aCommandContext) ;
	private native int nativeCancelCommand(int aSessionId, int aSpecificCmdId, Object aCommandContext) ;
	private native int nativeDisconnect(int aSessionId);
	private native int nativeDeletePVPlayReadyUtility();

	private native int nativeGetDomainCount( IntHolder aCount, IntHolder aLimit);
	private native int nativeGetDomain(
		int aDomainIndex,
		PVDomainCertData aDomainInfo,
		IntHolder aRevisionNumber
		);
	private native int nativeCheckDomainCertificate(PVDomainId aID, IntHolder aStatus);
	private native int nativeJoinDomain(int aSessionId, PVDomainJoinData aJoinData, int aRevision, Object aCommandContext);
	private native int nativeLeaveDomain (int aSessionId, PVDomainLeaveData aLeaveData, int aRevision, Object aCommandContext);
	private native int nativeReportMeteringData(int aSessionId, PVMeteringData aData, int aRevision, Object aCommandContext);
	private native int nativeGetMeteringStatus(PVMeterStatus aData);
	private native int nativeGetMeterIDCount(IntHolder aMeterIDCount, IntHolder aError);
	private native int nativeGetMeterID(int aMeterIDIndex, PVMeterId aMeterId, IntHolder aError);
	private native int nativeDeleteMeterCertificate(PVMeterId aMeterId, IntHolder aError);
	private native int nativeInvalidateMeterCertificate(PVMeterId aMeterId, IntHolder aError);
	private native int nativeLicenseStoreMaintenance(int aSessionId, Parcel aMode, Object aCommandContext);
	private native int nativeEmbedLicense(String aContentFileName, IntHolder aContentType);
	private native int nativeDeleteLicense(String aContentFileName, IntHolder aContentType);
	private native int nativeClearEmbeddedLicenseStore(String aContentFileName, IntHolder aContentType);
	private native int nativePurgeStreamingLicenses(IntHolder aError);
	private native int nativePurgeLocalPlaybackLicenses(IntHolder aError);
	private native int nativeAcquireLicenseForContent(int aSessionId,
			String aContentFileName, char[] aCustomData,
			PVDomainId aDomainId, int aOptions,
			Object aCommandContext);
	private native int nativeAcquireLicenseByHeader(int aSessionId,
			char [] aHeader,
			char[] aCustomData,
			PVDomainId aDomainId,
			int aOptions,
			Object aCommandContext);
	private native int nativeGetLicenseStatus(PVLicenseStatus aLicenseStatus);
	private native int nativeGetLicenseSyncList(int aSessionId, Vector <PVContentId> aList, int aTimeOutMiliSec,
	int aMaxEntries, Object aCommandContext);
	private native int nativeSyncLicense(int aSessionId,
			PVContentId aLicenseId,
			char[] aCustomData,
			PVDomainId aDomainId,
			int aOptions,
			Object aCommandContext);
	private native int nativeProcessInitiators(byte[] aClientContext,
			int aClientContextSize, int aSessionId,
			Bundle aMetaData,
			int aNumberOfInitiatorsPacket,
			Object aCommandContext);
	private native int nativeParseInitiators(byte[] aPacket, int aNumInitiators, int[] typeList);
	private native int nativeNumberInitiators(byte[] aPacket, int aPacketSize,
			IntHolder aInitiatorsCount);
	private native int nativeGetInitiator(int aInitiatorNumber, Object aInitiator);
	private native int nativeGetLicenseStoreMaintenanceStatus(PVLicenseStoreMaintenanceStatus aOperationStatus);

}
