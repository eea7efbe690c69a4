/*
 * Holds one labeled section of a list: the index range from startIndex to endIndex and a selected
 * flag. The fields are package-private, so classes in this package can change them while outside
 * callers only read them.
 */
package com.pv.twonkysdk.list;

public class ListSection {
    int startIndex;
    int endIndex;
    String label;
    boolean selected = false;

    public ListSection(int startIndex, int endIndex, String label, boolean selected) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.label = label;
        this.selected = selected;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }
}
