/*
 * Receives a failed security check as a negative error code.
 */
package com.pv.dtcp.security;

public interface SecurityErrorListener {
    public void onSecurityError(int error);
}
