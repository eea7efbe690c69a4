/*
 * Out parameter: the native call writes value, which starts at 0.
 */
package com.pv.playready;

/**
 * Licence status, filled in by the native PlayReady utility.
 */
public class PVLicenseStatus {
    public int value;
    public PVLicenseStatus() {
        ;
    }
}
