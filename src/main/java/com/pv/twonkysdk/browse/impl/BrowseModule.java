/*
 * Implements the Browse service. On start it reads BrowseSettings from the session data, pushes
 * the item size and metadata keys into the NMC layer, installs a custom icon resolver into
 * ImageCache2 and subscribes to Wifi events. Icon lookups go first through caller-supplied
 * ItemIconProviders. Servers and renderers then go through a deviceinfo.xml asset parse, cached
 * per bookmark, and finally the basic built-in icon. Each Wifi event naming a non-empty SSID
 * triggers an asynchronous device rescan, and doStop unsubscribes from Wifi.
 */
package com.pv.twonkysdk.browse.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.WindowManager;

import com.pv.handler.BrowseTask;
import com.pv.handler.IntentBrowseTask;
import com.pv.metadata.bitmap.BitmapData;
import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.fetcher.BitmapFetcher;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.nmcwrapper.context.NmcContext;
import com.pv.nmcwrapper.icon.ExtraInfoProvider;
import com.pv.nmcwrapper.icon.IconResolver;
import com.pv.nmcwrapper.parser.DeviceInfoHandler;
import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.list.impl.ListItemMetadata;
import com.pv.twonkysdk.persistence.ImageCache;
import com.pv.twonkysdk.persistence.impl.ImageCacheAdapter;
import com.pv.twonkysdk.startup.Startup;
import com.pv.twonkysdk.wifi.Wifi;
import com.pv.utils.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.xml.sax.SAXException;

public class BrowseModule extends ServiceBase implements Browse, Wifi.Listener {
	
	/**
	 * The single resolver registered with ImageCache2 in doStart; the icon setters and
	 * getIconProviders all act on this instance, so their changes apply to every later icon
	 * lookup.
	 */
	private class DeviceIconResolver extends IconResolver {
		private boolean defaultIconsEnabled = true;
		/**
		 * Caches parsed deviceinfo.xml icons by the item's nmc:bookmark value, so a device's XML
		 * is parsed once per found icon; a parse that finds nothing or fails adds no entry.
		 */
		private Map<String, Drawable> bookmarkIcons = new HashMap<String, Drawable>();
		/**
		 * Filled by callers through getIconProviders, which returns this same list, so additions
		 * take effect on the next lookup.
		 */
		private List<ItemIconProvider> customResolvers = new LinkedList<ItemIconProvider>();
		private List<ItemIconProvider> defaultResolvers = new LinkedList<ItemIconProvider>();
		
		@Override
		public Drawable createDrawable(ImageCache2 metadata, String key, int complexity, int desiredSize) {
			// The first provider returning non-null wins, so list order sets priority; the base
			// resolver runs only when every provider returns null.
			for (ItemIconProvider provider : customResolvers) {
				Drawable icon = provider.resolveIcon(new ListItemMetadata(metadata), complexity, desiredSize);
				if (icon != null) {
					return icon;
				}
			}

			// Let the standard resolvers handle this.
			return super.createDrawable(metadata, key, complexity, desiredSize);
		}
		
		@Override
		public Drawable getServerIcon(ImageCache2 metadata, int complexity, int desiredSize) {

			for (ItemIconProvider provider : defaultResolvers) {
				Drawable icon = provider.resolveIcon(new ListItemMetadata(metadata), complexity, desiredSize);
				if (icon != null) {
					return icon;
				}
			}

			Drawable deviceIcon = null;
			if (defaultIconsEnabled)
			{
				// Try to use the icon from the deviceinfo.xml file
				AssetManager assets = BrowseModule.this.getContext().getAssets();
				String friendlyName = metadata.getString("friendlyName");
				deviceIcon = bookmarkIcons.get(metadata.getString("nmc:bookmark"));
						
				// A cached icon skips the parse entirely; with no friendlyName no parse is tried
				// and the basic Server icon is used.
				if (deviceIcon == null && friendlyName != null) {
					// Any failure to open or parse, including a SAXException rethrown from the
					// inner catch, lands in the outer catches, is logged, and leaves deviceIcon
					// null so the basic icon is used.
					try {
						String assetName = DeviceInfoHandler.resolveAssetPath(assets, "deviceinfo.xml");
						InputStream assetStream = assets.open(assetName);
						
						DeviceInfoHandler handler = new DeviceInfoHandler(metadata, "Servers", assets);
						try {
							Xml.parse(assetStream, Xml.Encoding.US_ASCII, handler);
						} catch (SAXException sex) {
							// A CancellationException cause only ends the parse early; anything else is rethrown.
							if (!(sex.getException() instanceof CancellationException)) {
								throw sex;
							}
						}
						Bitmap icon = handler.getIcon();
						if (icon != null)
						{
							deviceIcon = new BitmapDrawable(BrowseModule.this.getContext().getResources(), icon);
							// Only found icons are cached, so a device without a match is parsed
							// again on every later lookup.
							bookmarkIcons.put(metadata.getString("nmc:bookmark"), deviceIcon);
						}
					} catch (SAXException e) {
						Logger.error("NMCIconResolver", "XML Parse Error: " + e.toString());
					} catch (Throwable e) {
						Logger.error("NMCIconResolver", "XML Exception: " + e.toString());						
					}
				}
			}
			// Reached when default icons are disabled, when there is no friendlyName, or when the
			// parse found no icon or failed.
			if (deviceIcon == null) {
				// Otherwise, load the basic icon.
				deviceIcon = super.getDrawable("Server");
			}
			return deviceIcon;
		}
		
		/**
		 * Same path as getServerIcon, except it parses the "Renderers" section and falls back to
		 * the built-in "Renderer" drawable.
		 */
		@Override
		public Drawable getRendererIcon(ImageCache2 metadata, int complexity, int desiredSize) {
			
			for (ItemIconProvider provider : defaultResolvers) {
				Drawable icon = provider.resolveIcon(new ListItemMetadata(metadata), complexity, desiredSize);
				if (icon != null) {
					return icon;
				}
			}

			Drawable deviceIcon = null;
			if (defaultIconsEnabled)
			{
				// Try to use the icon from the deviceinfo.xml file
				AssetManager assets = BrowseModule.this.getContext().getAssets();
				String friendlyName = metadata.getString("friendlyName");
				deviceIcon = bookmarkIcons.get(metadata.getString("nmc:bookmark"));
						
				if (deviceIcon == null && friendlyName != null) {
					try {
						String assetName = DeviceInfoHandler.resolveAssetPath(assets, "deviceinfo.xml");
						InputStream assetStream = assets.open(assetName);
						
						DeviceInfoHandler handler = new DeviceInfoHandler(metadata, "Renderers", assets);
						try {
							Xml.parse(assetStream, Xml.Encoding.US_ASCII, handler);
						} catch (SAXException sex) {
							// A CancellationException cause only ends the parse early; anything else is rethrown.
							if (!(sex.getException() instanceof CancellationException)) {
								throw sex;
							}
						}
						Bitmap icon = handler.getIcon();
						if (icon != null)
						{
							deviceIcon = new BitmapDrawable(BrowseModule.this.getContext().getResources(), icon);
							bookmarkIcons.put(metadata.getString("nmc:bookmark"), deviceIcon);
						}
					} catch (SAXException e) {
						Logger.error("NMCIconResolver", "XML Parse Error: " + e.toString());
					} catch (Throwable e) {
						Logger.error("NMCIconResolver", "XML Exception: " + e.toString());						
					}
				}
			}
			if (deviceIcon == null) {
				// Otherwise, load the basic icon.
				deviceIcon = super.getDrawable("Renderer");
			}
			return deviceIcon;
		}
		
		@Override
		public boolean canDraw(ImageCache2 metadata, String key, int complexity, int desiredSize) {
			
			// Server/Renderer icon entries are drawn here only when default icons are disabled.
			if (key.equals("nmc:icon") && metadata != null) {
				String objectType = metadata.getString("ObjectType");
				// Example: a "Renderer" item with default icons enabled returns false here without
				// asking the base class; other object types and keys go to super.canDraw.
				if (objectType != null && (objectType.equals("Server") || objectType.equals("Renderer"))) {
					return !defaultIconsEnabled;
				}
			}
			
			return super.canDraw(metadata, key, complexity, desiredSize);
		}
		
		public void setDefaultIconsEnabled(boolean enable) {
			defaultIconsEnabled = enable;
		}
		
		public List<ItemIconProvider> getCustomResolvers() {
			return customResolvers;
		}
	}

	private DisplayMetrics displayMetrics;
	private DeviceIconResolver iconResolver = new DeviceIconResolver();
	private int itemWidth, itemHeight;
	
	@ServiceField public Startup startup;
	@ServiceField public Wifi wifi;
	
	public BrowseModule(ServiceProvider provider) {
		super(provider);
	}
	
	@Override
	protected void doStart() {
		
		try {
			// getDisplayMetrics returns null when there is no context or window manager; the
			// resulting NullPointerException is caught below and reported, so notifyStarted is
			// skipped.
			BitmapData.setDisplayDensity(getDisplayMetrics().density);

			// Register the icon resolvers
			ImageCache2.setProvider(iconResolver);
			ImageCache2.addResolver(new ExtraInfoProvider());

			MetadataCache.setActivityManager((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE));

			// With no service info or no session data, browseSettings stays null, and the explicit
			// throw below becomes a reported error rather than a start.
			BrowseSettings browseSettings = null;
			if (getServiceInfo() != null) {
				browseSettings = (BrowseSettings) getServiceInfo().sessionData;
			}
			
			if (browseSettings != null) {
				setItemSize(browseSettings.getItemWidth(), browseSettings.getItemHeight());
				// Primary types become remote keys and secondary types become container keys; by
				// default these are the device and object property lists from BrowseSettings.
				for (Enums.MetadataKey key : browseSettings.getPrimaryTypes()) {
					NmcContext.addRemoteKey(key.toString());
				}
				for (Enums.MetadataKey key : browseSettings.getSecondaryTypes()) {
					NmcContext.addContainerKey(key.toString());
				}
			} else {
				throw new NullPointerException("Browse startup data can not be null!");
			}
			
			// Registered only after all settings are applied; doStop removes this same instance.
			wifi.getListeners().add(this);
			
			notifyStarted();
		} catch (Throwable error) {
			// Every startup failure ends here, so a failed start reports the error and never calls
			// notifyStarted.
			reportError(error);
		}
	}
	
	@Override
	protected void doStop() {
		wifi.getListeners().remove(this);
		
		notifyStopped();
	}

	@Override
	public void setDefaultIcon(int resourceId) {
		// Resource ids of zero or below are ignored without any error.
		if (iconResolver != null && resourceId > 0) {
			iconResolver.setDefaultDrawable(getContext().getResources(), resourceId);
		}
	}
	
	@Override
	public void setObjectTypeIcon(Enums.ObjectType objectType, int resourceId) {
		if (iconResolver != null && resourceId > 0) {
			iconResolver.putDrawable(objectType.toString(), getContext().getResources(), resourceId);
		}
	}
	
	@Override
	public void setUpnpClassIcon(Enums.UpnpClass upnpClass, int resourceId) {
		if (iconResolver != null && resourceId > 0) {
			iconResolver.putDrawable(upnpClass.toString(), getContext().getResources(), resourceId);
		}
	}
	
	@Override
	public void setUseDefaultIcons(boolean use) {
		iconResolver.setDefaultIconsEnabled(use);
	}
	
	@Override
	public List<ItemIconProvider> getIconProviders() {
		return iconResolver.getCustomResolvers();
	}
	
	/**
	 * Computed lazily and kept once found; it stays null, and is retried on later calls, while the
	 * context or window manager is missing.
	 */
	private DisplayMetrics getDisplayMetrics() {
		if (displayMetrics == null && getContext() != null) {
			WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			if (windowManager != null) {
				displayMetrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			}
		}
		return displayMetrics;
	}

	@Override
	public void setImageCache(ImageCache imageCache) {
		// Rejects null before replacing the fetcher's cache; the ImageCache is wrapped in an
		// adapter and installed through BitmapFetcher's static setter.
		if (imageCache == null) {
			throw new NullPointerException("Image Cache can not be null");
		}
		
		BitmapFetcher.setCache(new ImageCacheAdapter(imageCache));
	}

	@Override
	public int getItemWidth() {
		return itemWidth;
	}

	@Override
	public int getItemHeight() {
		return itemHeight;
	}
	
	/**
	 * Also sets ListItemMetadata's static icon size, so the new size applies beyond this module;
	 * doStart calls this with the BrowseSettings values, 72 by 72 by default.
	 */
	public void setItemSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
		ListItemMetadata.setIconSize(width, height);
	}
	
	/* (non-Javadoc)
	 * @see com.pv.twonkysdk.browse.Browse#createHandler(android.content.Intent)
	 */
	@Override
	public BrowseTask createHandler(Intent requested) {
		// Each call returns a new task bound to the given intent and to this service's context.
		return new IntentBrowseTask(requested, getContext());
	}
	
	/**
	 * Immediately start a device rescan. This process is
	 * done asynchronously, so results may be slow to appear.
	 */
	public void rescanDevices() {
		// Each call starts its own thread; failures are only logged and never reach the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Logger.info("Browse", "Starting device rescan.");
					new NMCServerContext().ioControl("NMCRescan");
				} catch (Throwable e) {
					Logger.error("Browse", "Error starting device rescan.", e);
				}
			}}).start();
	}
	
	/* (non-Javadoc)
	 * @see com.pv.twonkysdk.wifi.Wifi.Listener#onEvent(java.lang.String, java.lang.String)
	 */
	@Override
	public void onEvent(String ssid, String state) {
		Logger.info("Browse", "Received network changed to \"" + ssid + "\" (" + state + ").");
		// Example: an event with a null or empty ssid only logs, while any non-empty SSID starts a
		// rescan, whatever its state.
		if (ssid != null && ssid.length() > 0)
		{
			rescanDevices();
		}
	}
	
}
