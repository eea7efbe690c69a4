/*
 * Holds domain leave data as a public long that starts at zero.
 */
package com.pv.playready;

public class PVDomainLeaveData {
    public long value;
    public PVDomainLeaveData() {
        value = 0;
    }
}
