/*
 * Loads the native player library once, when the class is first initialized. If that load failed,
 * every later construction is refused, so code that holds an instance knows the native library is
 * present.
 */
package com.pv.playready;

import android.os.Build;
import android.util.Log;

public class PVPlayReadyUtility extends PVPlayReadyUtilityBase
{
    /**
     * Runs once, at class initialization, before any constructor. The constructor only reads the
     * saved result and never retries the load.
     */
    private static boolean libraryLoaded = initHandler();

    private static boolean initHandler() {
        boolean loaded;
        try {
            Log.d("PVPlayReadyUtility", "try to load libpvpcsplayer.so");
            // Devices at SDK level 14 or above load pvpcsplayer; older devices load
            // pvpcsplayer_legacy.
            if (Build.VERSION.SDK_INT >= 14) {
                System.loadLibrary("pvpcsplayer");
                Log.d("PVPlayReadyUtility", "loaded libpvpcsplayer.so");
            } else {
                System.loadLibrary("pvpcsplayer_legacy");
                Log.d("PVPlayReadyUtility", "loaded libpvpcsplayer_legacy.so");
            }
            loaded = true;
        } catch (UnsatisfiedLinkError ex) {
            loaded = false;
            Log.w("PVPlayReadyUtility", "WARNING: Could not load the required native library:" + ex);
        }
        return loaded;
    }

    public PVPlayReadyUtility() throws InstantiationException, IllegalAccessException
    {
        Log.d("PVPlayReadyUtility", "PVPlayReadyUtility Constructor");
        // The base constructor has already run by this point, but no instance is handed back when
        // this check throws.
        if (!libraryLoaded) {
            throw new InstantiationException("PVPlayReadyUtility does not support your device");
        }
    }
}
