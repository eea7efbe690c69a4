/*
 * Parcelable list item for user entries, built on ListItemMetadata and rebuilt from a parcel as
 * count-prefixed string key/value pairs read into a fresh ImageCache2.
 */
package com.pv.twonkysdk.browse.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.twonkysdk.browse.UserItem;
import com.pv.twonkysdk.list.impl.ListItemMetadata;

public class UserItemMetadata extends ListItemMetadata implements UserItem {
	
	public static final Parcelable.Creator<UserItem> CREATOR
			= new Parcelable.Creator<UserItem>() {
		public UserItem createFromParcel(Parcel in) {
			return readItem(in);
		}

		public UserItem[] newArray(int size) {
			return newItemArray(size);
		}
		
		public UserItem readItem(Parcel parcel) {
			ImageCache2 cache = new ImageCache2();

			// Key/value pairs, preceded by their count
			int size = parcel.readInt();
			// Each pass reads a key, then its value; a zero or negative count leaves the metadata
			// empty.
			for (int i = 0; i < size; i++) {
				cache.setValue(parcel.readString(), parcel.readString());
			}
			return new UserItemMetadata(cache);
		}

		public UserItem[] newItemArray(int size) {
			// The array's runtime type is UserItemMetadata[], which can be assigned to UserItem[].
			return new UserItemMetadata[size];
		}
	};
	
	public UserItemMetadata() {
		super(new ImageCache2(-1, null));
	}
	
	public UserItemMetadata(ImageCache2 metadata) {
		super(metadata);
	}
	
}
