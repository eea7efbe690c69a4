/*
 * Builds and wires three local renderers. A player proxy advertises all mime types; a phone
 * renderer handles audio/video through the supplied local players; a photo renderer handles
 * images. All three are attached to the local server's monitor when there is one. doStart reads
 * StartupData from the session, creates the devices and links them to the proxy. doStop releases
 * them and cleans up the photo loader. Device and renderer callbacks are forwarded to the
 * registered listeners, and play info events pass through ItemEventRelay, which turns them into
 * ListItem objects for the item listener and observer.
 */
package com.pv.twonkysdk.dmr.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pv.ldmr.DmrPlayer;
import com.pv.ldmr.FullLdmrProxy;
import com.pv.ldmr.LocalDmrRenderer;
import com.pv.localplayer.ILocalPlayer;
import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.fetcher.ReloadingFetcherQueue;
import com.pv.photo.DmrStatusListener;
import com.pv.photo.LocalPhotoLoader;
import com.pv.service.ServiceException;
import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.tmsutil.TMSMonitor;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemMetadata;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.server.impl.MonitorHolder;
import com.pv.utils.Logger;
import com.pv.utils.MainThread;

import java.util.HashMap;

public class LocalPlayerModule extends ServiceBase implements DmrStatusListener.DeviceListener, LocalPhotoLoader.ImageLoadListener, LocalDmrRenderer.RendererCallback, LocalPlayerContract
{
	private LocalDmrRenderer phoneDevice;
	private DmrPlayer photoDevice;
	private FullLdmrProxy playerDevice;
	private BitmapListener imageListener = null;
	/**
	 * These bookmarks are set once, in the device found callbacks, and doStop does not clear them.
	 * Music and video both hold the remote device bookmark.
	 */
	private Enums.Bookmark photoRenderer;
	private Enums.Bookmark musicRenderer;
	private Enums.Bookmark videoRenderer;
	
	private RendererListener rendererListener = null;
	
	private ItemListener itemListener = null;
	private ImageLoadListener imageLoadListener = null;
	/**
	 * Created in doStart. It supplies the local and remote device ids behind every bookmark, so
	 * rendererFor and the device callbacks depend on doStart having run.
	 */
	private DmrStatusListener photoSource;
	private ItemObserver itemObserver = null;
	private ItemEventRelay itemRelay;
	private LocalPhotoLoader localPhoto;
	
	/**
	 * Optional second receiver of the same items given to ItemListener. It is notified before the
	 * listener, and only while a listener is set on the relay.
	 */
	public static interface ItemObserver
	{
		public void onItemFound(ListItem item);
		public void onItemChanged(ListItem item);
	}
	
	/**
	 * doStart asks each factory for a player and adds it to the phone renderer.
	 */
	@ServiceField
	public LocalPlayerFactory[] players;
	
	@ServiceField (sessionDataRequired = false)
	public LocalServer localServer;
	
	/**
	 * Direct construction path that does not go through a service provider. It wraps each non-null
	 * player in a factory and substitutes default StartupData for null, then starts the service at
	 * once. A null entry leaves a null slot, and its createPlayer call in doStart is logged and
	 * skipped.
	 */
	public LocalPlayerModule(Context context, LocalServer server, StartupData data, ILocalPlayer ... players) throws ServiceException
	{
		super(null);
		localPhoto = new LocalPhotoLoader(context, this);
		
		this.localServer = server;
		if (players != null)
		{
			this.players = new LocalPlayerFactory[players.length];
			for(int i=0; i < players.length; i++)
			{
				if (players[i] != null)
					this.players[i] = new LocalPlayerFactory(players[i]);
			}
		} else
		{
			this.players = new LocalPlayerFactory[0];
		}

		if (data == null)
			data = new StartupData();
		
		start(context, data, true);
	}
	
	/**
	 * Provider path: only the photo loader is created here; the devices are built in doStart.
	 */
	public LocalPlayerModule(ServiceProvider provider) {
		super(provider);
		
		localPhoto = new LocalPhotoLoader(getContext(), this);
	}

	public void restart() {
		stop(true);
	}
	
	
	@Override
	protected void doStart()
	{
		try
			{
				// Session data comes from the service info. Unlike the direct constructor, nothing
				// substitutes a default here, so missing data fails the start through reportError.
				StartupData data = null;
				if (getServiceInfo() != null)
					data = (StartupData) getServiceInfo().sessionData;
				 
				if (data == null)
					throw new NullPointerException("LocalPlayer startup data can not be null!");
				
				String smimeTypes = data.getMimeTypes().getAudioVideoTypes();
				String iMimeTypes = data.getMimeTypes().getImageTypes();
				// The proxy advertises both lists joined by a comma; for example, audio/video text
				// A and image text B become "A,B". Each child renderer receives only its own list.
				String allMimeTypes = smimeTypes + "," + iMimeTypes;
				String device1Name = data.getDeviceName();
				String device2Name = data.getPhotoName();
				String base = data.getPlayerName();
				Endpoint endpoint = data.getEndpoint();
				boolean autoStart = data.isAutoStart();
				TMSMonitor monitor = null;
				// The cast requires any LocalServer given here to also be a MonitorHolder. Without
				// a server, every device gets a null monitor.
				if (localServer != null)
					{
						monitor = ((MonitorHolder) localServer).getMonitor();
					}
				Logger.debug("LocalPlayerModule", "create new LDMRs");
				photoSource = new DmrStatusListener("Local Photo","My Phone",this);
				itemRelay = new ItemEventRelay();
				// itemRelay is recreated on each start, so a listener set during an earlier run is
				// carried over here.
				itemRelay.setItemListener(itemListener);
				playerDevice = new FullLdmrProxy(itemRelay,"Local Player",base==null?"Local Player":base,allMimeTypes);
				if (endpoint != null) playerDevice.setIconInfo(endpoint);
				phoneDevice = new LocalDmrRenderer(getContext(),"My Phone",(device1Name==null) ? "My Phone" : device1Name, smimeTypes);
				
				// A factory that fails is logged and skipped, so the phone renderer may start with
				// fewer players, or none.
				for(LocalPlayerFactory factory : this.players)
					{
						try
							{
								phoneDevice.addPlayer(factory.createPlayer());
							} catch (Exception e)
							{
								Logger.error("LocalPlayerModule", "failed to create/add a local player", e);
							}
					}
				
				photoDevice = new DmrPlayer(photoSource,"Local Photo",device2Name==null?"Local Photo":device2Name,iMimeTypes);
				// Registers each renderer with the proxy under its own mime list, then points both
				// renderers back at the proxy.
				playerDevice.addProtocol(phoneDevice,smimeTypes);
				playerDevice.addProtocol(photoDevice,iMimeTypes);
				phoneDevice.setListener(playerDevice);
				photoDevice.setRelay(playerDevice);
				phoneDevice.setMonitor(monitor);
				photoDevice.setMonitor(monitor);
				playerDevice.attachMonitor(monitor);
				// UPnP is switched on here only when requested; otherwise the proxy is left as
				// created.
				if (autoStart)
					{
						playerDevice.setUpnpEnabled(autoStart);
					}
				notifyStarted();
			}
		catch (Throwable e) 
			{
				reportError(e);
			}
	}
	
	@Override
	protected void doStop()
	{
		// Each device is released and then nulled, so a repeated stop skips it; renderer bookmarks
		// and listeners are kept.
		localPhoto.cleanup();
		
		if (phoneDevice != null)
			{
				phoneDevice.release();
				phoneDevice = null;
			}
		
		if (photoDevice != null)
			{
				photoDevice.release();
				photoDevice = null;
			}
		
		if (playerDevice != null)
			{
				playerDevice.release();
				playerDevice = null;
			}
		
		notifyStopped();
	}
	
	/**
	 * Sets an observer that is told about items found or changed on the player.
	 * 
	 * @param observer
	 */
	public void resolveNavigation(ItemObserver observer)
	{
		itemObserver = observer;
	}
	
	@Override
	public Enums.Bookmark rendererFor(Enums.ObjectType type) 
	{
		// AUDIO and VIDEO resolve through the remote device id and IMAGE through the local one;
		// any other type returns null.
		Enums.Bookmark ret = null;
		Enums.QueueType queue = Enums.QueueType.UNKNOWN;
		switch(type)
		{
		case AUDIO:
			ret = Enums.toBookmark(photoSource.getRemoteDeviceId());
			queue = Enums.QueueType.MUSIC;
			break;
		case VIDEO:
			ret = Enums.toBookmark(photoSource.getRemoteDeviceId());
			queue = Enums.QueueType.VIDEOS;
			break;
		case IMAGE:
			ret = Enums.toBookmark(photoSource.getLocalDeviceId());
			queue = Enums.QueueType.PHOTOS;
			break;
		default:
			Logger.debug("LocalPlayerModule", "No other ObjectType is allowed");
		}
		
		if (ret == null)
			Logger.error("LocalPlayerModule", "Requested Local Renderer is not yet ready!");

		return ret;
	}
	
	

	public void setRendererListener(RendererListener listener)
	{
		this.rendererListener = listener;
	}
	
	/**
	 * Set a listener for items that are rendered in this device.
	 * 
	 * @param listener
	 */
	public void resolveNavigation(ItemListener listener)
	{
		// Requires doStart to have run, since itemRelay is created there. The new listener applies
		// from the next play info event.
		this.itemListener = listener;
		itemRelay.setItemListener(itemListener);
	}

	/**
	 * Set an image listener.
	 * 
	 * @param listener
	 */
	public void setImageListener(BitmapListener listener)
	{
		imageListener = listener;
		Logger.debug("LocalPlayerModule","setImageRendererListener");
		// A null listener cancels the photo loader and hands image control back to the status
		// listener. A non-null one routes images through the photo loader, whose callbacks this
		// module receives as its ImageLoadListener. Both branches need photoDevice from doStart.
		if(listener==null)
		{
			Logger.debug("LocalPlayerModule","Listener is null");
			localPhoto.setCancelled(true);
			photoDevice.setController(photoSource);
		}
		else
		{
			Logger.debug("LocalPlayerModule","Set LocalPhoto as Listener");
			localPhoto.setCancelled(false);
			photoDevice.setController(localPhoto);
		}
	}

	/**
	 * Sets the views the local device renders video to.
	 * 
	 * @param holder Surface holder to play the video to.
	 * @param surfaceView Surface view to load the video in.
	 */
	public void setSurface(SurfaceHolder holder, SurfaceView surfaceView)
	{
		// Needs the phone renderer created in doStart.
		phoneDevice.setDisplayViews(holder, surfaceView);
	}

	public int getCurrentPosition()
	{
		return phoneDevice.getVideoWidth();
	}

	public int getDuration()
	{
		return phoneDevice.getVideoHeight();
	}
	
	
	

	protected void runOnMainThread(Runnable runnable)
	{
		// Runs inline when already on the main looper, or when no main looper exists; otherwise it
		// posts to the main looper. Posted work runs later, so the checks inside the runnable see
		// the state at that time.
		if( Looper.getMainLooper()==null || Looper.getMainLooper() == Looper.myLooper() )
		{
			Logger.info("LocalPlayerModule", "Executing Runnable " + runnable.hashCode()+ " directly on UI thread.");
			runnable.run(); 
		}
		else
			new Handler(Looper.getMainLooper()).post(runnable);
	}

	/*
	 * LocalDmr RendererCallback methods
	 */

	@Override
	public void onStarted()
	{
		// Renderer callbacks are re-posted to the main thread, and the listener field is read
		// there, at run time, not at the time of the callback.
		MainThread.runOnMainThread(
			new Runnable() {

				@Override
				public void run()
				{
					if (imageLoadListener != null) imageLoadListener.onLoadStarted();
				}
				
			}, 
		true);
	}

	@Override
	public void onIdle()
	{
		MainThread.runOnMainThread(
				new Runnable() {

					@Override
					public void run()
					{
						if (imageLoadListener != null) imageLoadListener.onLoadFinished();
					}
					
				}, 
			true);
	}

	@Override
	public void onBufferUpdate(final int percentsLoaded)
	{
		MainThread.runOnMainThread(
				new Runnable() {

					@Override
					public void run()
					{
						if (imageLoadListener != null) imageLoadListener.onProgress(percentsLoaded);
					}
					
				}, 
			true);
	}

	@Override
	public void onFrameCaptured(final Bitmap bitmap)
	{
		MainThread.runOnMainThread(
				new Runnable() {

					@Override
					public void run()
					{
						if (imageLoadListener != null) imageLoadListener.onImageLoaded(bitmap);
					}
					
				}, 
			true);
	}

	/*
	 * Local Photo Device callback methods
	 */

	@Override
	public void onLocalDeviceFound() 
	{
		 runOnMainThread(
			new Runnable() {

				public void run() {
					// The null check makes the ready callback fire only for the first local device
					// found; later finds are ignored.
					if (photoRenderer == null)
					{
						photoRenderer = Enums.toBookmark(photoSource.getLocalDeviceId());
						if (rendererListener != null) 
							rendererListener.onPhotoRendererReady(photoRenderer);
					}
				}
			}
		 );
	}

	@Override
	public void onOtherDeviceFound() 
	{
		runOnMainThread(
				new Runnable() {

					public void run() {
						// Music and video are tracked separately, but both come from the remote
						// device id, so the first remote device found fires primary and then
						// secondary.
						if (musicRenderer == null)
						{
							musicRenderer = Enums.toBookmark(photoSource.getRemoteDeviceId());
							if (rendererListener != null) 
								rendererListener.onPrimaryRendererReady(musicRenderer);
						}
						
						if (videoRenderer == null)
						{
							videoRenderer = Enums.toBookmark(photoSource.getRemoteDeviceId());
							if (rendererListener != null) 
								rendererListener.onSecondaryRendererReady(videoRenderer);
						}

					}
				}
			 );
	}

	/**
	 * Called by the photo loader and delivered on the caller's thread, unlike the renderer
	 * callbacks.
	 */
	@Override
	public void onImageLoaded(Bitmap image)
	{
		Logger.debug("LocalPlayerModule","onImageDownloaded");
		if( imageListener!=null)
			imageListener.onImageDownloaded(image);
	}

	@Override
	public void onImageLoadFailed(ImageLoadFailures reason) 
	{
		Logger.debug("LocalPlayerModule","onImageLoadFailure");
		// Every listener gets the generic failure first; only ImageLoadFailureListener
		// implementations also get the reason.
		if (imageListener != null) 
			imageListener.onLoadFailed();
		
		if (imageListener instanceof ImageLoadFailureListener) 
			((ImageLoadFailureListener)imageListener).onImageLoadFailed(reason);
	}
	
	/**
	 * Converts play info events from the player proxy into list items and
	 * forwards them to the item listener and the item observer.
	 */
	private class ItemEventRelay implements FullLdmrProxy.Listener
	{
		/**
		 * Kept apart from the module's own field. Events are dropped while this is null, even if
		 * an ItemObserver is set.
		 */
		private ItemListener itemListener = null;
		
		public void setItemListener(ItemListener listener)
		{
			this.itemListener=listener;
		}
		
		@Override
		public void onPlayinfoSet(String objectId, HashMap<String, String> data) 
		{
			if(itemListener!=null)
			{
				Logger.verbose("LocalPlayerModule", data.toString());
				ListItem item = buildItem(objectId, data);
				
				if(LocalPlayerModule.this.itemObserver!=null)
					LocalPlayerModule.this.itemObserver.onItemFound(item);

				// A false answer stops playback on the proxy.
				if ( !itemListener.onItemFound(item) )
				{
					LocalPlayerModule.this.playerDevice.stop();
				}
				
			}
		}
		/**
		 * Info about the next item is reported as a change: observer first, then listener.
		 */
		@Override
		public void onNextPlayinfoSet(String objectId,HashMap<String, String> data) 
		{
			if(itemListener!=null)
			{
				Logger.verbose("LocalPlayerModule", data.toString());
				ListItem item = buildItem(objectId, data);
				
				if(LocalPlayerModule.this.itemObserver!=null)
					LocalPlayerModule.this.itemObserver.onItemChanged(item);

				itemListener.onItemChanged(item);
				
			}
		}
		
		
		/**
		 * Maps the proxy's lowercase keys to metadata keys, such as title to Title and duration to
		 * Resource@Duration; a missing key stores null. The class string is classified by
		 * substring, checking image, then audio, then video, so "object.item.audioItem.musicTrack"
		 * yields AUDIO.
		 */
		private ListItem buildItem(String objectId, HashMap<String, String> data)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("Title", data.get("title"));
			params.put("Artist", data.get("artist"));

			String classString = data.get("class");
			if (classString == null)
				params.put("ObjectType", Enums.ObjectType.UNKNOWN.toString());
			else if (classString.contains("object.item.imageItem"))
				params.put("ObjectType", Enums.ObjectType.IMAGE.toString());
			else if (classString.contains("object.item.audioItem"))
				params.put("ObjectType", Enums.ObjectType.AUDIO.toString());
			else if (classString.contains("object.item.videoItem"))
				params.put("ObjectType", Enums.ObjectType.VIDEO.toString());
			else params.put("ObjectType", Enums.ObjectType.UNKNOWN.toString());

			params.put("nmc:bookmark", data.get("nmc:bookmark"));

			params.put("Album", data.get("album"));
			params.put("Genre", data.get("genre"));
			params.put("Date", data.get("date"));
			params.put("Resource@Duration", data.get("duration"));

			params.put("AlbumArtURI", data.get("albumArtURI"));
			// The count is fixed at one because only a single art URI is copied.
			params.put("AlbumArtURI.Count", "1");

			ListItem item = new ListItemMetadata(new ImageCache2(-1, params));
			ImageCache2 cache = ((ListItemMetadata) item).getMetadata();

			cache.setBitmapMimeType("nmc:icon", data.get("albumArtURI"));
			ReloadingFetcherQueue queue = new ReloadingFetcherQueue();
			// Queues the album art for reload at 160 by 160 under the nmc:icon key set just above.
			queue.reloadFromCache(cache, "nmc:icon", 160, 160, true);
			
			return item;
		}
	}

}
