/*
 * Turns list items into ImageCache2 metadata entries and list item cursors into ThumbnailCursors.
 * An item that is already a ListItemMetadata, or a cursor that is a ListCursorWrapper, is
 * unwrapped unless the force flag is set. Otherwise a new entry is built from the item's
 * properties. A new MetadataCursor is filled by converting each row through toMetadataEntry.
 */
package com.pv.twonkysdk.list.impl;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.cursor.ThumbnailCursor;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.ListItemCursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Converts list items to metadata entries and list item cursors to metadata cursors.
 */
public class ListItemConverter {

    public static ImageCache2 toMetadataEntry(ListItem item, boolean forceConvert) {
        if (item == null)
            throw new NullPointerException("List item to convert can't be null.");
        ImageCache2 entry;
        // With forceConvert set, even a ListItemMetadata is copied into a fresh entry instead of
        // returning its own metadata.
        if (forceConvert || !(item instanceof ListItemMetadata)) {
            // Create value map
            ArrayList<Enums.MetadataKey> keys = new ArrayList<Enums.MetadataKey>(item.getPropertyKeys());
            // Values are keyed by each key's toString form, and the new entry gets the id -1.
            HashMap<String,String> values = new HashMap<String,String>();
            for (Enums.MetadataKey key : keys) {
                values.put(key.toString(), item.getProperty(key));
            }
            // Create cache entry
            entry = new ImageCache2(-1, values);
        } else {
            // Retrieve metadata
            entry = ((ListItemMetadata) item).getMetadata();
        }
        return entry;
    }

    public static ThumbnailCursor toMetadataCursor(ListItemCursor cursor, boolean forceCreate) throws Exception {
        if (cursor == null) {
            throw new NullPointerException("List item to convert can't be null.");
        }
        ThumbnailCursor metadataCursor;
        // A wrapper's cached cursor is returned without copying unless forceCreate is set.
        if (forceCreate || !(cursor instanceof ListCursorWrapper)) {
            // Create new simple metadata cursor
            metadataCursor = new MetadataCursor(cursor.getColumnNames());
            ((MetadataCursor) metadataCursor).refresh();
            // Copy items in cursor
            for (int i = 0; i < cursor.getCount(); i++) {
                // This moves the source cursor, which is left on its last row after the copy.
                cursor.moveToPosition(i);
                // forceCreate is passed on, so each row's entry is rebuilt as well.
                metadataCursor.addItem(toMetadataEntry(cursor.getItem(), forceCreate));
            }
        } else {
            // Retrieve cached cursor
            metadataCursor = ((ListCursorWrapper) cursor).getCursor();
        }
        return metadataCursor;
    }
}
