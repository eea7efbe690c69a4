/*
 * Implements Library by building LibraryListImpl lists and turning navigation info into item
 * cursors. Its collaborators sit in public @ServiceField fields, and the lists it creates read
 * servers and localServer from them directly; localServer is marked as not needing session data
 * and may be null. resolveNavigation returns the Favorites cursor for favorite bookmarks, and
 * otherwise a loaded MetadataLoader wrapped in a ListCursorWrapper, built from getItemNames.
 */
package com.pv.twonkysdk.library.impl;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.nmcwrapper.context.NmcContext;
import com.pv.nmcwrapper.loader.MetadataLoader;
import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.devices.Servers;
import com.pv.twonkysdk.library.Library;
import com.pv.twonkysdk.library.LibraryList;
import com.pv.twonkysdk.library.LibraryNavigation;
import com.pv.twonkysdk.list.ListItemCursor;
import com.pv.twonkysdk.list.ListLayout;
import com.pv.twonkysdk.list.ListSection;
import com.pv.twonkysdk.list.impl.ListCursorWrapper;
import com.pv.twonkysdk.persistence.Favorites;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.twonkysdk.task.TaskManager;

import java.util.Collection;

/**
 * @exclude
 */
public class LibraryModule extends ServiceBase implements Library {

    @ServiceField public Favorites favorites;
    @ServiceField public Servers servers;
    @ServiceField public TaskManager taskMgr;
    @ServiceField(sessionDataRequired=false) public LocalServer localServer;
    @ServiceField public Browse browse;

    public LibraryModule(ServiceProvider provider) {
        super(provider);
    }
    
    @Override
    public LibraryList createLibraryList(AdapterView<? extends Adapter> listView, 
                                         LibraryNavigation navInfo, 
                                         ListLayout layoutInfo,
                                         ListSection section1,
                                         ListSection section2,
                                         ListSection section3) throws Throwable {
        return new LibraryListImpl(this, listView, navInfo, layoutInfo, section1, section2, section3, favorites);
    }
    
    /**
     * A query in navInfo is not applied here. A favorite bookmark is passed to Favorites even when
     * the kind is null; any other navigation with no kind throws IllegalArgumentException.
     */
    @Override
    public ListItemCursor resolveNavigation(LibraryNavigation navInfo) throws Throwable {
        ListItemCursor cursor = null;
        if ((navInfo.getBookmark() != null) && navInfo.getBookmark().isFavorite()) {
            cursor = favorites.getFavorites(navInfo.getBookmark(), navInfo.getKind());
        }
        else {
            MetadataLoader loader = new MetadataLoader(getItemNames());
            if ((navInfo.getBookmark() != null) && (navInfo.getKind() != null)) {
                loader.load(navInfo.getKind().toString(), navInfo.getBookmark().toString());
                cursor = new ListCursorWrapper(loader);
            }
            else if (navInfo.getKind() != null) {
                loader.load(navInfo.getKind().toString());
                cursor = new ListCursorWrapper(loader);
            } else {
                throw new IllegalArgumentException("Navigation info could not be resolved.");
            }
        }
        return cursor;
    }

    /**
     * Copies the container and default keys into an array of the same size; every MetadataLoader
     * this module and its lists create is built from it.
     */
    public String[] getItemNames() {
        Collection<String> keyNames = NmcContext.getContainerAndDefaultKeys();
        return keyNames.toArray(new String[keyNames.size()]);
    }
    
}
