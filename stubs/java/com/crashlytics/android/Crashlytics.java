package com.crashlytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Crashlytics SDK (the first commit calls it under its proguarded name
 * com.crashlytics.android.d): start() keeps the application context, log() keeps the lines once
 * started. Nothing is sent, and there is no SDK version to report.
 */
public final class Crashlytics {

    private static Context context;
    private static final List<String> lines = new ArrayList<String>();

    private Crashlytics() {
    }

    public static synchronized void start(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    /**
     * Returns null in this stub, whereas the SDK returns its version string.
     */
    public static String getCrashlyticsVersion() {
        return null;
    }

    public static synchronized void log(String msg) {
        if (context != null) {
            lines.add(msg);
        }
    }
}
