package com.pv.twonkysdk.browse;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.pv.handler.BrowseTask;
import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.persistence.ImageCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * BrowseSettings is both the service data class and its default data class.
 */
@ServiceInterface (sessionDataType=Browse.BrowseSettings.class, defaultSessionDataType=Browse.BrowseSettings.class)
public interface Browse {
	
	// The default item size is 72 x 72. The type lists start as copies of Enums.deviceProperties
	// and Enums.objectProperties. They are copied because Arrays.asList is fixed-size and would
	// reject addPrimaryType.
	public static class BrowseSettings {
		private int itemWidth = 72;
		private int itemHeight = 72;
		private Collection<Enums.MetadataKey> primaryTypes = new ArrayList<Enums.MetadataKey>(Arrays.asList(Enums.deviceProperties));
		private Collection<Enums.MetadataKey> secondaryTypes = new ArrayList<Enums.MetadataKey>(Arrays.asList(Enums.objectProperties));
		
		public int getItemWidth() {
			return itemWidth;
		}
		public int getItemHeight() {
			return itemHeight;
		}
		public void addPrimaryType(Enums.MetadataKey key) {
			primaryTypes.add(key);
		}
		
		/**
		 * Returns the live collection, so changes by callers alter these settings.
		 */
		public Collection<Enums.MetadataKey> getPrimaryTypes() {
			return primaryTypes;
		}
		
		public Collection<Enums.MetadataKey> getSecondaryTypes() {
			return secondaryTypes;
		}
	}
	
	/**
	 * Icon providers allow other modules to provide their own
	 * custom icons.
	 */
	public interface ItemIconProvider {
		/**
		 * Resolve the icon based on the given information.
		 * @return NULL if the provider can not resolve the icon
		 */
		public Drawable resolveIcon(ListItem item, int width, int height);
	}
	
	public abstract BrowseTask createHandler(Intent requested);
	
	/**
	 * Get a list of custom {@link ItemIconProvider}s.
	 */
	public List<ItemIconProvider> getIconProviders();
	
	/**
	 * Set the default icon for when other icons cannot be found.
	 */
	public void setDefaultIcon(int resourceId);
	
	/**
	 * Set the default icon for the given {@link Enums.ObjectType}.
	 */
	public void setObjectTypeIcon(Enums.ObjectType objectType, int resourceId);

	/**
	 * Set the default icon for the given {@link Enums.UpnpClass}.
	 */
	public void setUpnpClassIcon(Enums.UpnpClass upnpClass, int resourceId);

	/**
	 * Set the image cache for caching bitmaps
	 */
	public void setImageCache(ImageCache imageCache);
	
	/**
	 * Enable/Disable the default library device icons
	 */
	public void setUseDefaultIcons(boolean use);
	
	// Item width as last set through the settings or setItemSize.
	public int getItemWidth();
	
	public int getItemHeight();
}
