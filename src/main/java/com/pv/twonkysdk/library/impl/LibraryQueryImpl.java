/*
 * Wraps an ItemChain as the library query type; LibraryListImpl unwraps it with getNmcQuery to
 * filter and sort its loader.
 */
package com.pv.twonkysdk.library.impl;

import com.pv.nmcwrapper.context.ItemChain;
import com.pv.twonkysdk.library.LibraryQuery;

/**
 * @exclude
 */
public class LibraryQueryImpl implements LibraryQuery {

    private ItemChain nmcQuery;
    
    @Override
    public String toString() {
        return this.nmcQuery.toString();
    }

    public ItemChain getNmcQuery() {
        return this.nmcQuery;
    }
    
}
