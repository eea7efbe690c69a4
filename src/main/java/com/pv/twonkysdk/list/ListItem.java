/*
 * Describes one list entry through its object type, UPnP class, metadata properties looked up by
 * key, bookmarks, hash label and icon. Extending Parcelable lets an entry be written to a Parcel
 * and passed between Android components.
 */
package com.pv.twonkysdk.list;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.twonkysdk.Enums;

import java.util.Set;

public interface ListItem extends Parcelable {

    Enums.ObjectType getObjectType();

    Enums.UpnpClass getUpnpClass();

    boolean isDirectory();

    boolean hasProperty(Enums.MetadataKey property);

    /**
     * A property may carry several values; this count is how many can be read one by one through
     * getPropertyAt.
     */
    int getPropertyCount(Enums.MetadataKey property);

    /**
     * Use {@link #hasProperty(Enums.MetadataKey)} to check first.
     */
    String getProperty(Enums.MetadataKey property);

    /**
     * Use {@link #hasProperty(Enums.MetadataKey)} to check first.
     */
    String getPropertyAt(Enums.MetadataKey property, int index);

    ImageCache2 getMetadata();

    Enums.Label getHashCode();

    Enums.Bookmark getBookmark();

    Enums.Bookmark getParentBookmark();

    public Set<Enums.MetadataKey> getPropertyKeys();

    public Drawable getIcon();

    public Bitmap getIconBitmap();

}
