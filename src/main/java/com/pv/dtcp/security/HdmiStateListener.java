/*
 * Receives HDMI plug changes; the argument is true when plugged.
 */
package com.pv.dtcp.security;

public interface HdmiStateListener {
    public void onHdmiStateChanged(boolean enabled);
}
