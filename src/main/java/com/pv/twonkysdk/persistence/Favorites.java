/*
 * Favorites service contract. Its session data, FavoritesConfig, supplies a database file name and
 * a cache timeout with fixed defaults. getFavorites returns a cursor over stored favorites for a
 * container and a bookmark.
 */
package com.pv.twonkysdk.persistence;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItemCursor;

@ServiceInterface(sessionDataType=Favorites.FavoritesConfig.class, defaultSessionDataType=Favorites.FavoritesConfig.class)
public interface Favorites {

    class FavoritesConfig{
        private String dbName = "tmsdk_favorites.db";
        private long cacheTimeout = 5;

        public String getDbName() {
            return dbName;
        }

        public long getCacheTimeout() {
            return cacheTimeout;
        }
    }

    public ListItemCursor getFavorites(Enums.WellKnownBookmark container, Enums.Bookmark bookmark);
}
