package com.pv.twonkybeam;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.devices.Devices;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;

import java.util.ArrayList;

/**
 * Notifies the discovery of renderers using broadcast events.
 * <br>Broadcast Intents are sent for the following:
 *    <br>When a renderer is found:
 *       <p>Intent.action =  "Twonky Beam DMR Found".
 *       <br>Data contains RendererInfo objects (as a list)
 *    <br>When a renderer goes off the network or becomes unreachable:
 *       <br>Intent.action = "Twonky Beam DMR Lost".
 *       <br>Data contains RendererInfo objects (as a list)
 */
public class RendererDiscovery implements Devices.DeviceListener
{

   public static final String TAG = RendererDiscovery.class.getSimpleName();

   private Context context = null; // needed for broadcasting events
   private boolean registered = false;

   // Holder for RendererDiscovery's singleton object, so initialization is done on-demand only.
   private static class SingletonHolder
   {
      /**
       * Built on the first getInstance() call. The JVM's class initialization makes this
       * thread-safe without locking.
       */
      private static final RendererDiscovery INSTANCE = new RendererDiscovery();
   }

   /**
    * @return RendererDiscovery's singleton object.
    */
   public static RendererDiscovery getInstance()
   {
      return SingletonHolder.INSTANCE;
   }

   /**
    * Get a count of the current renderers.
    * <br>The Twonky SDK needs to be started for the SDK to work. Once started this method can be used
    * to get the number of discovered renderers.
    * <br>A better option is to use the Broadcast events as explained in {@link RendererDiscovery}
    * @return renderer count, or 0 if Twonky SDK is not started.
    */
   public int getRendererCount()
   {
      // The renderer list is only queried once the SDK is started. Before that this returns 0
      // instead of failing.
      return TwonkySDK.isStarted() ? TwonkySDK.renderers.getList().getCount() : 0;
   }

   /**
    * Get information about a specific renderer base on the index in the current renderer list.
    * <br>A better option is to use the Broadcast events as explained in {@link RendererDiscovery}
    * @param index Renderer index in the list.
    * @return A <code>RendererInfo</code> instance for the selected renderer, or null if it doesn't exist
    */
   public RendererInfo getRendererInfo(int index)
   {
      // Get a cursor on the list of renderers
      ListItemCursor lic = TwonkySDK.renderers.getList();
      // Resetting to the first row makes move(index) count from row 0, not from wherever the
      // cursor was left. For example, index 3 lands on the fourth row.
      if (!lic.moveToFirst() || !lic.move(index))
         return null;
      // Get bookmark to retrieve the renderer from it
      return getRendererInfoByBookmark(Enums.toBookmark(lic.getString(lic.getColumnIndexOrThrow("nmc:bookmark"))));
   }

   /**
    * Get information about a specific renderer by its bookmark.
    * @param bookmark renderer bookmark
    * @return A new <code>RendererInfo</code> instance for the selected renderer, or null if the requested renderer doesn't exist
    */
   public RendererInfo getRendererInfoByBookmark( Enums.Bookmark bookmark )
   {
      RendererInfo  renderer = null;
      Logger.verbose(TAG, "getRendererInfo() bookmark" + bookmark);

      // A null bookmark or a missing renderer list yields null rather than an exception.
      if( bookmark != null && TwonkySDK.renderers != null )
      {
         ListItem dmr = TwonkySDK.renderers.setService(bookmark);
         if( dmr != null )
         {
            // Each call builds a new RendererInfo from the list item.
            renderer = new RendererInfo(dmr);
         }
      }
      return renderer;
   }

   /**
    * Initialize the renderer discovery with a <code>Context</code> to be used for sending broadcast messages.
    *
    * @param context
    *           -- the Context to be used.
    * @throws IllegalArgumentException
    *            -- if <code>context</code> is null.
    */
   public void init(Context context) throws IllegalArgumentException
   {
      Logger.verbose(TAG, "init()");
      if (context == null)
         throw new IllegalArgumentException("RendererDiscovery::init, context cannot be null!!!");
      // Stored before the listener is added so that found/lost callbacks have a context to
      // broadcast with.
      this.context = context;

      // Marks the listener as added so that release() only removes it after init() has run.
      registered = true;
      // Register as listener for renderers being found, lost or updated
      TwonkySDK.renderers.getListeners().add(this);
   }

   /*
    *
    * Devices.DeviceListener implementation
    *
    */
   @Override
   public void onDeviceFound(ListItem dmr)
   {
      sendRendererFoundEvent(dmr);
   }

   /**
    * Updates are ignored, so no broadcast is sent for them.
    */
   @Override
   public void onDeviceUpdated(ListItem dmr)
   {
   }

   @Override
   public void onDeviceLost(ListItem dmr)
   {
      sendRendererLostEvent(dmr);
   }

   /**
    * Errors reported by the device list are dropped without logging.
    */
   @Override
   public void onError(Throwable ex)
   {
   }

   /**
    * Shuts down the renderer discovery by unregistering it as a renderer listener.
    * <br>
    * NB {@link RendererDiscovery} will not send broadcast events after it has been released.
    */
   public void release()
   {
      Logger.verbose(TAG, "release()");

      if (registered)
      {
         // The renderer list may already be gone at shutdown. The flag is cleared either way, so
         // repeated release() calls do nothing.
         if (TwonkySDK.renderers != null) TwonkySDK.renderers.getListeners().remove(this);
         this.registered = false;
      }
   }

   private void sendRendererFoundEvent(ListItem dmr)
   {
      // A null item is only logged and no broadcast goes out.
      if (dmr == null)
         Logger.warn(TAG, "sendRendererFoundEvent() dmr item is null");
      else
      {
         Logger.verbose(TAG, "sendRendererFoundEvent(), dmr=" + dmr);
         // Always a one-element list, so receivers read the "renderer info" extra as a list for
         // both found and lost events.
         ArrayList<RendererInfo> renderersList = RendererInfoList.toRendererInfoList(dmr);
         Intent notify = new Intent("Twonky Beam DMR Found");
         notify.putExtra("renderer info", renderersList);
         LocalBroadcastManager.getInstance(context).sendBroadcast(notify);
      }
   }

   private void sendRendererLostEvent(ListItem dmr)
   {
      if (dmr == null)
         Logger.warn(TAG, "sendRendererLostEvent() dmr item is null");
      else
      {
         Logger.verbose(TAG, "sendRendererLostEvent() dmr=" + dmr);
         ArrayList<RendererInfo> renderersList = RendererInfoList.toRendererInfoList(dmr);
         Intent notify = new Intent("Twonky Beam DMR Lost");
         notify.putExtra("renderer info", renderersList);
         LocalBroadcastManager.getInstance(context).sendBroadcast(notify);
      }
   }
}
