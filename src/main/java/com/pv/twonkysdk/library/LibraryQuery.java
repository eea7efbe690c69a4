package com.pv.twonkysdk.library;

/**
 * Query for a library browse.
 */
public interface LibraryQuery {
    // No API exposed.
}
