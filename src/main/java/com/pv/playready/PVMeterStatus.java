/*
 * Out parameter: the native call writes value, which starts at 0.
 */
package com.pv.playready;

/**
 * Metering status, filled in by the native PlayReady utility.
 */
public class PVMeterStatus {
    public int value;
    public PVMeterStatus() {
        ;
    }
}
