/*
 * Holds one renderer device's description. It can be built from an SDK list item, from explicit
 * values or from a Parcel, and toListItem turns it back into a list item. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 * seekSupported can be set but is neither parceled nor put into the list item.
 */
package com.pv.twonkybeam;

import android.os.Parcel;
import android.os.Parcelable;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.twonkybeam.log.Logger;
import com.pv.twonkysdk.Enums.Metadata;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemMetadata;

public class RendererInfo implements Parcelable {
	private static final String TAG = RendererInfo.class.getSimpleName();
	
	private String deviceName;
	private String bookmark;
	private String manufacturer;
	private String modelName;
	private String modelNumber;
	private String modelDescription;
	private boolean localDevice;
	private String icon;
	private boolean available;
	private boolean seekSupported;

	/**
	 * Placeholder renderer whose bookmark, device name and model name are all "nullRenderer"; it
	 * is marked local and has no icon.
	 */
	public static RendererInfo createNullRenderer() {
		RendererInfo res = new RendererInfo();
		res.setBookmark("nullRenderer");
		res.setDeviceName("nullRenderer");
		res.setModelName("nullRenderer");
		res.setIcon(null);
		res.setLocalDevice(true);
		return res;
	}

	public RendererInfo() {
		deviceName = null;
		bookmark = null;
		manufacturer = null;
		modelName = null;
		modelDescription = null;
		localDevice = false;
		icon = null;
		// A new renderer counts as available until setAvailable says otherwise.
		this.available = true;
	}

	public RendererInfo(ListItem item) {
		this();

		if (item != null) {
			Logger.verbose(TAG, "RendererInfo, item=" + item);
			
			if (item.getBookmark() != null) {

				// The bookmark is kept in its string form; a null bookmark is logged and left
				// null.
				bookmark = new String(item.getBookmark().toString());
			} else {
				Logger.warn(TAG, "RendererInfo, trying to create object with null bookmark!!!");
				bookmark = null;

			}

			String deviceNameNew = item.getProperty(Metadata.DEVICENAME);
			String manufacturerNew = item.getProperty(Metadata.MANUFACTURER);
			String modelNameNew = item.getProperty(Metadata.MODELNAME);
			String modelNumberNew = item.getProperty(Metadata.MODELNUMBER);
			String modelDescriptionNew = item.getProperty(Metadata.MODELDESCRIPTION);
			String iconNew = item.getProperty(Metadata.ICON);

			// create totally new strings for the received ones
			if (deviceNameNew != null)
				deviceName = new String(deviceNameNew);
			if (manufacturerNew != null)
				manufacturer = new String(manufacturerNew);
			if (modelNameNew != null)
				modelName = new String(modelNameNew);
			if (modelNumberNew != null)
				modelNumber = new String(modelNumberNew);
			if (modelDescriptionNew != null)
				modelDescription = new String(modelDescriptionNew);
			if (iconNew != null)
				icon = new String(iconNew);

			// Only the exact string "true" marks a local device; a missing property or any other
			// value gives false.
			localDevice = "true".equals(item.getProperty(Metadata.ISLOCALDEVICE));

		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Used by the framework to rebuild instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<RendererInfo> CREATOR = new Parcelable.Creator<RendererInfo>() {
		public RendererInfo createFromParcel(Parcel in) {
			return new RendererInfo(in);
		}

		public RendererInfo[] newArray(int size) {
			return new RendererInfo[size];
		}
	};

	/**
	 * The third argument is stored as the icon value. All other fields keep the defaults of the
	 * no-argument constructor, including available set to true.
	 */
	public RendererInfo(String bookmark, String deviceName, String renderer) {
		this();
		this.bookmark = bookmark;
		this.deviceName = deviceName;
		this.icon = renderer;
	}

	/**
	 * The no-argument constructor does not run here. Every field except seekSupported comes from
	 * the parcel, and seekSupported stays false.
	 */
	private RendererInfo(Parcel in) {
		deviceName = in.readString();
		bookmark = in.readString();
		manufacturer = in.readString();
		modelName = in.readString();
		modelNumber = in.readString();
		modelDescription = in.readString();
		// Booleans travel as one byte, with 1 meaning true; any other byte reads as false.
		localDevice = (in.readByte() == 1);
		icon = in.readString();
		this.available = (in.readByte() == 1);
	}

	public String getBookmark() {
		return bookmark;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Writes each field under the SDK key of its metadata constant. localDevice is written as
	 * "true" or "false", the same string the ListItem constructor tests for. available and
	 * seekSupported are left out.
	 */
	public ListItem toListItem() {
		ImageCache2 cache = new ImageCache2();
		cache.addValue(Metadata.DEVICENAME.getTwonkyValue(), deviceName);
		cache.addValue(Metadata.BOOKMARK.getTwonkyValue(), bookmark);
		cache.addValue(Metadata.MANUFACTURER.getTwonkyValue(), manufacturer);
		cache.addValue(Metadata.MODELNAME.getTwonkyValue(), modelName);
		cache.addValue(Metadata.MODELNUMBER.getTwonkyValue(), modelNumber);
		cache.addValue(Metadata.MODELDESCRIPTION.getTwonkyValue(), modelDescription);
		cache.addValue(Metadata.ISLOCALDEVICE.getTwonkyValue(), localDevice ? "true" : "false");
		cache.addValue(Metadata.ICON.getTwonkyValue(), icon);
		return new ListItemMetadata(cache);
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getDeviceName() {
		return deviceName;

	}

	public boolean isAvailable() {
		return this.available;
	}

	public boolean isLocalDevice() {
		return localDevice;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setLocalDevice(boolean localDevice) {
		this.localDevice = localDevice;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public void setSeekSupported(boolean seekSupported) {
		this.seekSupported = seekSupported;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceName);
		dest.writeString(bookmark);
		dest.writeString(manufacturer);
		dest.writeString(modelName);
		dest.writeString(modelNumber);
		dest.writeString(modelDescription);
		dest.writeByte((byte) (localDevice ? 1 : 0));
		dest.writeString(icon);
		// available is written last, after the icon, matching the read order.
		dest.writeByte((byte) (available ? 1 : 0));
	}
}
