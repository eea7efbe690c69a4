package com.pv.playready;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Callback reporting a command's type and status, with a Parcel and a Bundle.
 */
public interface PVPlayReadyUtilityCmdStatusObserver {
    void onCommandStatus(int type, int status, Parcel parcel, Bundle extras);
}
