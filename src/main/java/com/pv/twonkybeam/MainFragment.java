/*
 * Page contract for the browser view: subclasses keep their own history behind goBack, goForward
 * and the can* checks, and isActive lets callers act only on the page that is visible.
 */
package com.pv.twonkybeam;

import android.support.v4.app.Fragment;

/**
 * A fragment shown in the browser's main view, with page navigation.
 */
public abstract class MainFragment extends Fragment {
    public abstract void reload();

    public abstract boolean goBack();

    public abstract boolean goForward();

    public abstract boolean canGoBack();

    public abstract boolean canGoForward();

    /**
     * @return true while the fragment is added and not hidden, i.e. its page is the one shown.
     */
    public boolean isActive() {
        return isAdded() && !isHidden();
    }
}
