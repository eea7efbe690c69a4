/*
 * Holds domain join data as a public long that starts at zero.
 */
package com.pv.playready;

public class PVDomainJoinData {
    public long value;
    public PVDomainJoinData() {
        value = 0;
    }
}
