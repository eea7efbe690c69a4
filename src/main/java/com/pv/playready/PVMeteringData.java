/*
 * Holds metering data as a public long that starts at zero.
 */
package com.pv.playready;

public class PVMeteringData {
    public long value;
    public PVMeteringData() {
        value = 0;
    }
}
