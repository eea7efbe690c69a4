package com.pv.twonkysdk.list;

import com.pv.twonkysdk.Enums;

/**
 * Filter for lists.
 */
public interface ListFilter {

    /**
     * How the filter value is compared with the item's value for the given metadata key.
     */
    enum Comparator {
        EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH, REGEX
    }

    /**
     * Whether items matching the filter are kept or dropped.
     */
    enum Action {
        INCLUDE, EXCLUDE
    }

    void addFilter(Enums.MetadataKey key, Comparator comparator, String value, Action action);

    /**
     * Adds a filter with a second action to use as fallback.
     */
    void addFilterWithFallback(Enums.MetadataKey key, Comparator comparator, String value, Action action, Action fallbackAction);

}
