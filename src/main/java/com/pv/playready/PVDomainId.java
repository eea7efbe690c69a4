/*
 * Holds a domain ID as a public long that starts at zero.
 */
package com.pv.playready;

public class PVDomainId {
    public long value;
    public PVDomainId() {
        value = 0;
    }
}
