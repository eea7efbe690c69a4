/*
 * Collects metadata property filters built from a key, a comparator, a value and an
 * include/exclude action. addFilter picks the opposite of the action as the fallback and passes
 * everything to addFilterWithFallback. That method maps the comparator to a cache match type and
 * appends one MetadataPropertyFilter. getFilters exposes the accumulated list for lower-level
 * changes.
 */
package com.pv.twonkysdk.list.impl;

import com.pv.metadata.cache.MetadataCache;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListFilter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds filtering rules. Allows the user to add filters with a simple interface, but can also provide easy access to
 * the list of filters being used if lower level modifications are needed.
 */
public class ListFilterImpl implements ListFilter {

    // Filters
    private ArrayList<MetadataCache.ItemFilter> filters = new ArrayList<MetadataCache.ItemFilter>();

    @Override
    public void addFilter(Enums.MetadataKey key, Comparator comparator, String value, Action action) {
        // For example, INCLUDE gets an EXCLUDE fallback, and any other action (EXCLUDE, or null)
        // gets an INCLUDE fallback.
        addFilterWithFallback(key, comparator, value, action, (action == Action.INCLUDE) ? Action.EXCLUDE
            : Action.INCLUDE);
    }

    @Override
    public void addFilterWithFallback(Enums.MetadataKey key, Comparator comparator, String value, Action action,
                                      Action fallbackAction) {
        // Get match type
        MetadataCache.MetadataPropertyFilter.MatchType matchType;
        // A null comparator throws NullPointerException here, and an unmapped constant throws
        // IllegalArgumentException, so nothing is added in either case.
        switch (comparator) {
            case STARTS_WITH:
                matchType = MetadataCache.MetadataPropertyFilter.MatchType.STARTS_WITH;
                break;
            case ENDS_WITH:
                matchType = MetadataCache.MetadataPropertyFilter.MatchType.ENDS_WITH;
                break;
            case EQUALS:
                matchType = MetadataCache.MetadataPropertyFilter.MatchType.EQUALS;
                break;
            case CONTAINS:
                matchType = MetadataCache.MetadataPropertyFilter.MatchType.CONTAINS;
                break;
            case REGEX:
                matchType = MetadataCache.MetadataPropertyFilter.MatchType.REGEX;
                break;
            default:
                throw new IllegalArgumentException("Invalid match type.");
        }
        // Get actions
        boolean accept = (action == Action.INCLUDE);
        // Only INCLUDE maps to true, so a null action or fallback counts as exclude.
        boolean fallback = (fallbackAction == Action.INCLUDE);
        // Add filter
        filters.add(new MetadataCache.MetadataPropertyFilter(key.toString(), matchType, value, accept, fallback));
    }

    public Collection<MetadataCache.ItemFilter> getFilters() {
        // Returns the backing list itself, so edits made through it change the filters held here.
        return filters;
    }
}
