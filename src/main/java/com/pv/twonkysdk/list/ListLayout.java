package com.pv.twonkysdk.list;

import com.pv.twonkysdk.Enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListLayout {

    private Map<Enums.MetadataKey, Integer> propertyViews;
    private List<Integer> extraPositions;
    private int layoutId;
    private int viewType;

    /**
     * @param layoutId   Id of the layout
     * @param viewType   Type of the view
     * @param properties Properties to be rendered
     * @param views      Views to place the properties in (views.length must be equal to
     *                   properties.length)
     */
    public ListLayout(int layoutId, int viewType, Enums.MetadataKey[] properties, int[] views) {
        this.propertyViews = new HashMap<Enums.MetadataKey, Integer>();
        this.extraPositions = new ArrayList<Integer>();
        this.layoutId = layoutId;
        this.viewType = viewType;
        // If either array is null, no property views are mapped; the length check only runs when
        // both are given.
        if (properties != null && views != null) {
            if (properties.length != views.length) {
                throw new IllegalArgumentException("Property and view array length didn't match.");
            }
            for (int i = 0; i < properties.length; i++) {
                // A property listed twice keeps only its last view id, because later puts
                // overwrite earlier ones.
                propertyViews.put(properties[i], views[i]);
            }
        }
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Returns the internal map itself, so changes made by callers alter this layout.
     */
    public Map<Enums.MetadataKey, Integer> getPropertyViews() {
        return propertyViews;
    }
}
