/*
 * Service module that opens a FavoritesDatabase from its FavoritesConfig session data on start and
 * closes it on stop. getFavorites builds a FavoritesCursor keyed by the context's container and
 * default metadata keys and gives it a Title comparator. It then loads the rows for the given
 * device and container from the database and hands the cursor back wrapped as a ListItemCursor.
 * Errors are logged and yield null rather than being thrown.
 */
package com.pv.twonkysdk.persistence.impl;

import android.graphics.drawable.Drawable;

import com.pv.db.FavoritesCursor;
import com.pv.db.FavoritesDatabase;
import com.pv.metadata.cache.MetadataComparator;
import com.pv.nmcwrapper.context.NmcContext;
import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.persistence.Favorites;
import com.pv.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class FavoritesModule extends ServiceBase implements Favorites {

    @ServiceField
    public Browse browse;

    private FavoritesDatabase database;

    /**
     * Each cursor handed out is held only weakly, so this list does not keep cursors alive once
     * callers drop them.
     */
    private ArrayList<WeakReference<FavoritesCursor>> weakReferences = new ArrayList<WeakReference<FavoritesCursor>>();
    private HashMap<Enums.WellKnownBookmark, String> bookmarkNames = new HashMap<Enums.WellKnownBookmark, String>();
    private HashMap<Enums.WellKnownBookmark, Drawable> bookmarkIcons = new HashMap<Enums.WellKnownBookmark, Drawable>();

    public FavoritesModule(ServiceProvider provider) {
        super(provider);
    }

    @Override
    protected void doStart()
    {
        try
        {
            FavoritesConfig config = null;
            if( getServiceInfo() != null )
                config = (FavoritesConfig)getServiceInfo().sessionData;

            // Missing service info or session data ends in this exception; the catch reports it
            // and notifyStarted is never called.
            if( config == null )
                throw new NullPointerException("Favorites startup data can not be null!");

            database = new FavoritesDatabase( getContext(),
                    config.getDbName(),
                    config.getCacheTimeout() );
            notifyStarted();
        }
        catch (Throwable t)
        {
            reportError( t );
        }
    }

    @Override
    protected void doStop() {
        // The database stays null if startup failed, so stop still reports stopped without closing
        // anything.
        if( database != null )
        {
            database.close();
        }
        notifyStopped();
    }

    @Override
    public ListItemCursor getFavorites(Enums.WellKnownBookmark container, Enums.Bookmark device) {
        Logger.debug( "FavoritesModule", "getFavorites" );
        ListItemCursor result = null;
        try {
            // Both arguments are checked before the database is touched, and a null argument is
            // logged by the catch and returns null. If the module never started, database is null
            // and the resulting exception is caught the same way.
            if (device == null) {
                throw new NullPointerException("Parent Device cannot be null.");
            } else if (container == null) {
                throw new NullPointerException("Well-known boomark for favorites cannot be null.");
            }
            FavoritesCursor cursor = new FavoritesCursor(listBookmarkNames());
            cursor.setComparator(new MetadataComparator("Title", "+"));
            // The database is opened on each call before loading; the cursor then reads rows keyed
            // by the device and container strings.
            database.open();
            cursor.load(database, device.toString(), container.toString());
            // The cursor is tracked only after a successful load, so a failing load leaves no
            // entry.
            weakReferences.add(new WeakReference<FavoritesCursor>(cursor));
            result = new ListCursorWrapper(cursor);
            Logger.debug("FavoritesModule", "getFavorites success");
        } catch (Exception e) {
            Logger.error("FavoritesModule", "Exception getting favorites: " + e.toString());
        }
        return result;
    }

    private String[] listBookmarkNames() {
        final Collection<String> list = NmcContext.getContainerAndDefaultKeys();
        // Converts the key collection into the array the cursor constructor takes, sized exactly
        // to the collection.
        return list.toArray(new String[list.size()]);
    }
}
