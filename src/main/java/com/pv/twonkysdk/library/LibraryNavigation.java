package com.pv.twonkysdk.library;

import com.pv.twonkysdk.Enums;

/**
 * Navigation information for a library list.
 */
public class LibraryNavigation {

    private String name;
    private Enums.Bookmark kind;
    private int position = -1;
    /**
     * The constructor leaves these at their defaults: objectType stays UNKNOWN, and bookmark and
     * query stay null unless assigned elsewhere.
     */
    private Enums.ObjectType objectType = Enums.ObjectType.UNKNOWN;
    private Enums.WellKnownBookmark bookmark;
    private LibraryQuery query;
   
    public LibraryNavigation(String name, Enums.Bookmark kind, int position) {
        this.name = name;
        this.kind = kind;
        this.position = position;
    }
    
    /**
     * Returns the bookmark kind, or NULL if the kind is unknown.
     * @return the bookmark kind, or NULL if the kind is unknown.
     */
    public Enums.Bookmark getKind() {
        // May be null. resolveNavigation then throws, and hasMoreItems returns false without
        // reloading.
        return kind;
    }

    /**
     * Returns the well known bookmark or NULL if the bookmark is unknown.
     * @return the well known bookmark or NULL if the bookmark is unknown.
     */
    public Enums.WellKnownBookmark getBookmark() {
        return bookmark;
    }

    /**
     * Returns the object type for the navigation info.
     * @return the object type for the info.
     */
    public Enums.ObjectType getObjectType() {
        return objectType;
    }

    /**
     * Returns the query object, or NULL if no query is defined.
     * @return the query object, or NULL if no query is defined.
     */
    public LibraryQuery getQuery() {
        return query;
    }
}
