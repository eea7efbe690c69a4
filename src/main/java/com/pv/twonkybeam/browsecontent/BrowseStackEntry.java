/*
 * Holds one node of the browse stack: each entry links to its parent, wraps one level controller,
 * and fixes its title and a path string built from the parent's path.
 */
package com.pv.twonkybeam.browsecontent;

import com.pv.twonkysdk.Enums;

public class BrowseStackEntry {

    private final boolean rootLevel;
    private final BrowseLevelController controller;
    private final String title;
    private final String path;

    private final BrowseStackEntry parent;

    // UPNP item type, taken over from the parent entry
    private Enums.ObjectType objectType;

    BrowseStackEntry(BrowseLevelController controller) {
        this(null, controller);
    }

    BrowseStackEntry(BrowseStackEntry parent, BrowseLevelController controller) {

        this.parent = parent;
        // rootLevel comes from the controller's isTopLevel, not from having no parent. Example: a
        // parent path of "Server" and a title of "Music" give the path "Server > Music".
        this.rootLevel = controller.isTopLevel();
        this.controller = controller;

        this.title = controller.getTitle();
        if (this.parent != null) {
            this.path = this.parent.path + " > " + title;
            this.objectType = this.parent.objectType;
        } else
            this.path = title;
    }

    public String toString() {
        return path;
    }

    public BrowseLevelController getController() {
        return controller;
    }

    public BrowseStackEntry getParent() {
        return parent;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRootLevel() {
        return rootLevel;
    }
}
