/*
 * Base for tasks that collect content URIs. Subclasses add to the list returned by getUris() and
 * set the MIME type while they run, and callers read both once the task has finished.
 */
package com.pv.handler;

import com.pv.task.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that finds content: when it has finished, getUris() holds the URIs found and
 * getMimeType() their MIME type.
 */
public abstract class BrowseTask extends Task {

    /**
     * Created once and returned by reference, so subclasses and readers all work on this same
     * list.
     */
    private final List<String> uris = new ArrayList<String>();

    private String mimeType;

    /** The URIs found; the list may be changed by its reader. */
    public List<String> getUris() {
        return uris;
    }

    public String getMimeType() {
        return mimeType;
    }

    protected void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
