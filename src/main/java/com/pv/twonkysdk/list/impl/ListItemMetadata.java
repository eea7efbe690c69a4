/*
 * Implements ListItem over an ImageCache2 metadata map, reading each answer on demand from string
 * values stored under metadata key names or "nmc:" keys, so the item keeps no state of its own
 * beyond that map. writeToParcel writes a key count followed by key and value string pairs, and
 * CREATOR reads them back in the same order into a new ImageCache2. The icon size is static and
 * shared by every instance.
 */
package com.pv.twonkysdk.list.impl;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.util.HashSet;
import java.util.Set;

public class ListItemMetadata implements ListItem {

	/**
	 * Changed only through setIconSize; getIcon and getIconBitmap request images at this size, 72
	 * by 72 unless it is set.
	 */
	private static int iconWidth = 72;
	private static int iconHeight = 72;

	private ImageCache2 metadata;

	public ListItemMetadata(ImageCache2 metadata) {
		if (metadata == null) {
			throw new NullPointerException("Item can't be null.");
		}

		this.metadata = metadata;
	}

	public boolean isDirectory() {
		// Only the exact string "true" counts; a missing value or any other text such as "TRUE" or
		// "1" gives false.
		String isDirectory = metadata.getString("nmc:isDirectory");
		return isDirectory != null && isDirectory.equals("true");
	}

	public Enums.Bookmark getBookmark() {
		return Enums.toBookmark(metadata.getString(Enums.Metadata.BOOKMARK.toString()));
	}

	public Enums.UpnpClass getUpnpClass() {
		// Any failure while parsing the object class is swallowed, so an unknown or missing class
		// yields null rather than an exception.
		Enums.UpnpClass clz = null;
		try {
			clz = Enums.UpnpClass.fromString(metadata.getString(Enums.Metadata.OBJECTCLASS.toString()));
		} catch (Throwable e) {
		}
		return clz;
	}

	@Override
	public String getProperty(Enums.MetadataKey property) {
		return metadata.getString(property.toString());
	}

	public Enums.Bookmark getParentBookmark() {
		Enums.Bookmark parent = null;

		// Servers and renderers count as their own parent and return their own bookmark; other
		// items use the nmc:parentDevice value, or null when it is absent.
		if (getObjectType() == Enums.ObjectType.SERVER || getObjectType() == Enums.ObjectType.RENDERER) {
			parent = getBookmark();
		} else {
			String parentDevice = metadata.getString("nmc:parentDevice");
			parent = (parentDevice != null) ? Enums.toBookmark(parentDevice) : null;
		}
		return parent;
	}

	public Enums.ObjectType getObjectType() {
		return Enums.ObjectType.fromString(metadata.getString(Enums.Metadata.OBJECTTYPE.toString()));
	}

	@Override
	public Enums.Label getHashCode() {
		return Enums.toLabel(metadata.getString(Enums.Metadata.HASHCODE.toString()));
	}

	public boolean hasProperty(Enums.MetadataKey property) {
		if (property == null) {
			throw new NullPointerException("Property can't be null.");
		}
		return metadata.hasValue(property.toString());
	}

	@Override
	public String getPropertyAt(Enums.MetadataKey property, int index) {
		return metadata.getStringAt(property.toString(), index);
	}

	public int getPropertyCount(Enums.MetadataKey property) {
		return metadata.getValueCount(property.toString());
	}

	@Override
	public Set<Enums.MetadataKey> getPropertyKeys() {
		Set<Enums.MetadataKey> propertyKeys = new HashSet<Enums.MetadataKey>();
		// Null keys are skipped, and because a set is returned, two keys converting to the same
		// MetadataKey give a single entry.
		for (String key : metadata.getKeys()) {
			if (key != null) {
				propertyKeys.add(Enums.toMetadataKey(key));
			}
		}
		return propertyKeys;
	}

	public ImageCache2 getMetadata() {
		return metadata;
	}

	public Drawable getIcon() {
		return metadata.getDrawable("nmc:icon", iconWidth, iconHeight);
	}

	public Bitmap getIconBitmap() {
		return metadata.getBitmap("nmc:icon", iconWidth, iconHeight);
	}

	public String toString() {
		return metadata.toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		Set<Enums.MetadataKey> propertyKeys = getPropertyKeys();
		// The count goes first so readItem knows how many key and value pairs follow.
		out.writeInt(propertyKeys.size());
		for (Enums.MetadataKey key : propertyKeys) {
			out.writeString(key.toString());
			out.writeString(getProperty(key));
		}
	}

	public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {
		public ListItem createFromParcel(Parcel in) {
			return readItem(in);
		}

		public ListItem[] newArray(int size) {
			return newItemArray(size);
		}

		public ListItem readItem(Parcel in) {
			ImageCache2 metadata = new ImageCache2();
			int properties = in.readInt();
			// Java evaluates arguments left to right, so the first readString is the key and the
			// second its value, matching the order writeToParcel used.
			for (int i = 0; i < properties; i++) {
				metadata.setValue(in.readString(), in.readString());
			}
			return new ListItemMetadata(metadata);
		}

		public ListItem[] newItemArray(int size) {
			return new ListItemMetadata[size];
		}
	};

	/**
	 * Defines the size icons will be rendered at.
	 */
	public static void setIconSize(int width, int height) {
		// Icons are fetched on each getIcon call, so the new size also applies to items created
		// earlier.
		iconWidth = width;
		iconHeight = height;
	}
}
