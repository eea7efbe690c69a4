/*
 * Wraps two native libraries behind a Java player object: control calls go straight to native
 * methods, while events come back through the static notify callback, which posts them to a
 * Handler that calls the registered listeners. The static initializer loads both libraries, and
 * create returns a player only if both loaded. Construction passes a weak reference to this
 * object, the package name, device build data and the static renderer type to instantiate, and
 * with RENDERER_TYPE_APPLE it also hands the Wi-Fi address to the native side. Duration and
 * position are cached from events and cleared by stop, reset and release.
 */
package com.pv.pvplayerservice;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;


public class PVPlayer {
  //Debug output control
  private static final Boolean debugLogging = false;
  /**
   * Set to true in the static block and dropped to false if either library fails to load; create
   * checks it so that no player is built whose native methods would throw UnsatisfiedLinkError.
   */
  private static Boolean nativeLoaded = false;
  
  //Rendering engine types
  public static final int RENDERER_TYPE_LOCAL = 0;
  public static final int RENDERER_TYPE_APPLE = 1;
  
  //Renderer type, defaults to local renderer
  private static int rendererType = RENDERER_TYPE_LOCAL;
  
  /**
   * Written only by the handler, from the MEDIA_INFO_DURATION and position events; both stay 0
   * until such an event arrives.
   */
  private int duration = 0;
  private int position = 0;
  
  /**
   * These public native calls go straight to the loaded library with no Java-side state checks.
   */
  public native int addClient(String ipaddr, int channels, int bufferSize_ms) throws IllegalArgumentException, IllegalStateException;
  public native void removeClient(int clientId) throws IllegalStateException;
  public native void setVolume(int clientId, int volume);
  public native void setParameter(int param, int value);
  
  static {

      nativeLoaded = true;
      
      // Each load has its own try block, so a failure of the first library still lets the second
      // be attempted; either failure leaves nativeLoaded false.
      try {
    	  System.loadLibrary("airtunes");
      } catch (UnsatisfiedLinkError e) {
    	  e.printStackTrace();
    	  
    	  final String msg = e.getMessage();
    	  Log.e("PVPlayer", "WARNING: Could not load libairtunes.so");
          
    	  if (msg != null)
    		  Log.e("PVPlayer", "Error msg: " + msg);
          
    	  nativeLoaded = false;
      }
      
      try {
    	  System.loadLibrary("pvplayerservice");
      } catch (UnsatisfiedLinkError e) {
    	  e.printStackTrace();
          
    	  final String msg = e.getMessage();
    	  Log.e("PVPlayer", "WARNING: Could not load libpvplayerservice.so");
          
    	  if (msg != null)
    		  Log.e("PVPlayer", "Error msg: " + msg);
          
    	  nativeLoaded = false;
      }
  }  

  private Context context = null;
  private MessageHandler eventHandler = null;
  
  /**
   * These are the Message.what codes the handler dispatches: errors are negative, info events are
   * 100 and up, and progress, seek and completion use the bare values 4, 5 and 6.
   */
  public static final int AIRTUNES_CLIENT_CONNECTION_LOST		= -1100;
  public static final int MEDIA_ERROR_UNKNOWN 					= -100;
  public static final int MEDIA_INFO_UNKNOWN 					= 100;
  public static final int MEDIA_INFO_DURATION 					= 101;
  
  public interface OnInfoEventListener {
      void onInfoEventReceived(PVPlayer mp, int what, int value);
  }                     
  
  public interface OnErrorEventListener {
      void onErrorEventReceived(PVPlayer mp, int what, int value);
  }        
  
  public interface OnProgressChangeListener {
      void onProgressChanged(PVPlayer mp, int value);
  }                     
  
  public interface OnSeekCompletionListener {
      void onSeekCompleted(PVPlayer mp);
  }  
  
  public interface OnPlaybackCompletionListener {
      void onPlaybackCompleted(PVPlayer mp);
  }    
  
  private OnInfoEventListener infoListener = null;
  private OnErrorEventListener errorListener = null;
  private OnProgressChangeListener progressListener = null;
  private OnSeekCompletionListener seekListener = null;
  private OnPlaybackCompletionListener completionListener = null;
  
  
  public void setOnInfoEventListener(OnInfoEventListener listener) {
      infoListener = listener;
  }
  
  public void setOnErrorEventListener(OnErrorEventListener listener) {
      errorListener = listener;
  }
  
  public void setOnProgressChangeListener(OnProgressChangeListener listener) {
      progressListener = listener;
  }
  
  public void setOnSeekCompletionListener(OnSeekCompletionListener listener) {
      seekListener = listener;
  }    

  public void setOnPlaybackCompletionListener(OnPlaybackCompletionListener listener) {
      completionListener = listener;
  }    
  
  /*
   * Create the AirTunes player object
   */
  public static PVPlayer create(Context context, int type) {	  
	  // Set before construction because the constructor passes it to instantiate and checks it for
	  // configureLocalHost; it is stored even when null is returned.
	  rendererType = type;
	  
	  if (debugLogging)
		  Log.e("PVPlayer", "Renderer type: " + rendererType);
	  
      // Returns null rather than throwing when either library failed to load, so callers must
      // check the result.
      if (nativeLoaded)
       return new PVPlayer(context);
      else
       return null;
  }  
 
    
  private PVPlayer(Context context) {
      this.context = context;
      
      // Events are delivered on the calling thread's looper if it has one, otherwise on the main
      // looper; if neither exists, eventHandler stays null and notify drops every event.
      Looper looper;
      if ((looper = Looper.myLooper()) != null) {
      	eventHandler = new MessageHandler(this, looper);
      } else if ((looper = Looper.getMainLooper()) != null) {
      	eventHandler = new MessageHandler(this, looper);
      } else {
      	eventHandler = null;
      }      
      
      String packageName = this.context.getPackageName();
      
      // weakSelf is already set here, because instance field initializers run before the
      // constructor body; notify later receives this same weak reference and turns it back into
      // the player.
      instantiate(weakSelf, packageName, Build.VERSION.SDK_INT, Build.MODEL, rendererType);
      
      if (debugLogging){
    	  Log.e("PVPlayer", "Build version: " + Build.VERSION.SDK_INT);
    	  Log.e("PVPlayer", "Build model: " + Build.MODEL);
    	  Log.e("PVPlayer", "Renderer type: " + rendererType);
      }      
      
      //Configure local host address
      if (rendererType == RENDERER_TYPE_APPLE)
    	  configureLocalHost(this.context);
  }        
                                           
  public void setDataSource(String path) 
      throws IOException, IllegalArgumentException, IllegalStateException {
	  // Each overload maps its arguments onto the six parameters of nativesetDataSource and passes
	  // null for the rest.
	  nativesetDataSource(path, null, null, null, null, null);  
  }

  public void setDataSource(String path, String userId, String password, String certPath, byte[] auth) 
	      throws IOException, IllegalArgumentException, IllegalStateException {
		  nativesetDataSource(path, userId, password, certPath, auth, null);  
	  }
  
  public void setDataSource(Context context, Uri uri) 
	      throws IOException, IllegalArgumentException, IllegalStateException {
}

  public void setDataSource(String path, String descriptor)
		  		throws IOException, IllegalArgumentException, IllegalStateException {
	  // descriptor fills the last native parameter, SDCardDescriptorPath, and no credentials are
	  // passed.
	  nativesetDataSource(path, null, null, null, null, descriptor);
  }

  
  public void prepare() 
      throws IOException, IllegalStateException {
		  nativeprepare();
  }
    
  public void start() throws IOException, IllegalStateException {
	  nativestart();
  }
  
  /**
   * Clears the cached values, then tries reset and ignores an IllegalStateException from it, so
   * that shutdown in releaseResources still runs when reset is refused.
   */
  public void release() {
	  duration = 0;
	  position = 0;
	  
	  try{
		  reset();
	  }catch(IllegalStateException ise){
	  
	  }
	  
	  releaseResources();	  
  }
  
  public void stop() throws IOException, IllegalStateException {
	  // The cached values are cleared before the native call, so the getters return 0 even if
	  // nativestop then throws.
	  duration = 0;
	  position = 0;	  
	  
	  nativestop();
  }
    
  public void pause() throws IOException, IllegalStateException {
	  nativepause();
  }
  
  public void reset() throws IllegalStateException {
	  // As in stop, the cache is cleared before the native call runs.
	  duration = 0;
	  position = 0;
	  nativereset();
  }
  
  public void seekTo(int msec) throws IOException, IllegalStateException {
	  // The handler's event 5 is the one that calls OnSeekCompletionListener.
	  nativeseek(msec);
  }
    
  public int getDuration() {
	  // Returns the cached value without calling native code: 0 until the first
	  // MEDIA_INFO_DURATION event and again after stop, reset or release.
	  return duration;
  }
  
  public int getCurrentPosition() {
	  return position;
  }  
  
  /**
   * Synchronized on the player, so two threads calling this method cannot run shutdown at the same
   * time.
   */
  private synchronized void releaseResources ()
  {    
	shutdown();
  }
  
  private void configureLocalHost(Context context){
	  WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	  
	  // The address comes packed into an int, which ipToString turns into dotted form; an
	  // IllegalArgumentException from setLocalHost is swallowed, so construction continues without
	  // a local host set.
	  int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
	  
	  String localHostAddr = ipToString(ipAddress);
	  
	  try{
	  	setLocalHost(localHostAddr);
	  }catch(IllegalArgumentException e)
	  {
	    	
	  }
  }
  
  private String ipToString(int ip){
	  return ((ip >> 0) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
  }  
  
  /**
   * An inner, non-static class, so the listener fields it reads belong to the enclosing player;
   * player refers to that same object and is what each callback receives.
   */
  private class MessageHandler extends Handler {

      private PVPlayer player;
     
      public MessageHandler(PVPlayer player, Looper looper) {
      	super(looper);
          this.player = player;
      }
      
      @Override
      public void handleMessage(Message msg) {
      	// msg.what is the code passed to notify, and msg.arg1 is its value.
      	switch (msg.what) {
      
          	case AIRTUNES_CLIENT_CONNECTION_LOST:
          		if (debugLogging)
          			Log.e("PVPlayer", "Lost connection for client with Id " + msg.arg1);
          		
          		if (errorListener != null)
          			errorListener.onErrorEventReceived(player, AIRTUNES_CLIENT_CONNECTION_LOST, msg.arg1);
          		
          		break;      
      	
              case MEDIA_ERROR_UNKNOWN:
        	  		  if (debugLogging)
        	  			  Log.e("PVPlayer", "Unknown error event: " + msg.arg1);
      	
        	  		  if (errorListener != null)
        	  			  errorListener.onErrorEventReceived(player, MEDIA_ERROR_UNKNOWN, msg.arg1);
      	        
        	  		  break;
          
              // playback position changed
              case 4:
                  
                  if (debugLogging)
                   Log.e("PVPlayer", "position: " + msg.arg1);
      
                  // The listener runs before position is updated, so a getCurrentPosition call
                  // inside onProgressChanged still returns the previous value.
                  if (progressListener != null)
                   progressListener.onProgressChanged(player, msg.arg1);
                  
                  position = msg.arg1;
                  break;          
      
              // seek complete
              case 5:                  
                  if (debugLogging)
                   Log.e("PVPlayer", "Seek complete");
      
                  if (seekListener != null)
                   seekListener.onSeekCompleted(player);
                  
                  break;    
                  
              // playback complete
              case 6:                                    
                  if (debugLogging)
                	   Log.e("PVPlayer", "Playback complete");
                   
                  if (completionListener != null)
                   completionListener.onPlaybackCompleted(player);
                  
                  break;    
                  
              case MEDIA_INFO_UNKNOWN:
                  if (debugLogging)
                      Log.e("PVPlayer", "Unknown info event: " + msg.arg1);

                  if (infoListener != null)
                      infoListener.onInfoEventReceived(player, MEDIA_INFO_UNKNOWN, msg.arg1);
                  
                  break;

              case MEDIA_INFO_DURATION: {
                  if (debugLogging)
                      Log.e("PVPlayer", "duration: " + msg.arg1);

                  // As with position, the listener sees the old duration if it calls getDuration
                  // during this callback.
                  if (infoListener != null)
                   infoListener.onInfoEventReceived(player, MEDIA_INFO_DURATION, msg.arg1);
                  
                  duration = (msg.arg1);
                  break;
              }

              // Any other code sent from native code is dropped without notice.
              default:
                  break;
      	}
      }
  }
  
  
  // Native backend methods
  private native void instantiate(Object weak_this, String packageName, int buildVersion, String buildModel, int rendererType);
  private native void shutdown();
  private native void nativesetDataSource(String fromUri, String userId, String password, String authCfgFilePath, byte[] authInfoString, String SDCardDescriptorPath); 
  private native void nativeprepare();  
  private native void nativestart();  
  private native void nativestop();
  private native void nativepause();  
  private native void nativereset();  
  private native void nativeseek(int seekPos);  
  private native void setLocalHost(String localHost);
  
  
  @SuppressWarnings("unused")
  private int mNativeContext; // accessed by native methods
  @SuppressWarnings("unused")
  private int mNativeAirtunesContext; // accessed by native methods
  @SuppressWarnings("unused")
  private int mNativeListenerContext; // accessed by native methods
   
  /**
   * Created once for each player; the constructor hands it to instantiate as weak_this.
   */
  private WeakReference<PVPlayer> weakSelf = new WeakReference<PVPlayer>(this);
  
  // Called from native code to post an event to the player's handler
  @SuppressWarnings("unchecked")
  private static void notify(Object weakRef, int what, int value) {
      // The cast expects the WeakReference given to instantiate; get returns null once the player
      // has been garbage collected, and the event is then only logged.
      PVPlayer player = ((WeakReference<PVPlayer>) weakRef).get();
      if (player == null) {
          Log.e("PVPlayer", "Null object");
      } else {
      	if (player.eventHandler != null) {
      		if (debugLogging)
      			Log.e("PVPlayer", "notify: what=" + what + ", val=" + value);
      		
      		// what becomes Message.what, value becomes arg1 and arg2 is 0; sendMessage queues the
      		// message, so the listeners run on the handler's looper thread and not on the thread
      		// that called notify.
      		Message m = player.eventHandler.obtainMessage(what, value, 0);
      		player.eventHandler.sendMessage(m);
      	}
     }
  }    
}
