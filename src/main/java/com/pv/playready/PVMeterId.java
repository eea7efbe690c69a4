/*
 * Holds a meter ID as a public, fixed 16-char buffer.
 */
package com.pv.playready;

public class PVMeterId {
    public char[] value = new char[16];
    public PVMeterId() {
        ;
    }
}
