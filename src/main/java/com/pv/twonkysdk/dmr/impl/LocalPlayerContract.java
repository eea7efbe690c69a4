package com.pv.twonkysdk.dmr.impl;

import com.pv.twonkysdk.dmr.LocalPlayer;

/**
 * Marker interface contract officializing the local player service interface.
 */
public interface LocalPlayerContract  extends LocalPlayer{

}
