/*
 * A process-wide singleton list of activities. Activities register and unregister themselves, and
 * activityResumed finishes every other registered instance of the same class. All methods lock the
 * instance, so a resume cannot run while the list is being changed.
 */
package com.pv.twonkybeam.activity;

import android.app.Activity;
import android.content.Context;

import com.pv.twonkybeam.log.Logger;

import java.util.ArrayList;

/**
 * Keeps one live instance per registered activity class: when an instance is resumed, the older
 * instances of its class are finished, so the back stack never holds a second player or wizard.
 */
public class ActivityRegistry {
    private static final String TAG = ActivityRegistry.class.getSimpleName();
    private static ActivityRegistry instance;

    private final ArrayList<Activity> activities = new ArrayList<Activity>();

    /**
     * The context is not used; the first call creates the single instance.
     */
    public static synchronized ActivityRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityRegistry();
        }
        return instance;
    }

    public synchronized void register(Activity activity) {
        // Duplicates are ignored, so an activity registered in more than one lifecycle step has
        // one entry.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void activityResumed(Activity activity) {
        // Iterates over a copy because matches are removed from the list inside the loop.
        for (Activity other : new ArrayList<Activity>(activities)) {
            // The classes must match exactly, so a subclass instance is not treated as the same
            // kind; the resumed activity need not be registered itself.
            if (other != activity && other.getClass() == activity.getClass()) {
                Logger.verbose(TAG, "activityResumed, finish older instance " + other);
                // Removed before finish, so the older instance's own unregister later finds
                // nothing to remove.
                activities.remove(other);
                other.finish();
            }
        }
    }
}
