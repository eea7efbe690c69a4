/*
 * Callback through which the native upload pulls its data, one buffer per call.
 */
package com.pv.nmc;

/**
 * Fills the buffer with the next bytes of an upload and returns their number, 0 at the end.
 */
public interface tm_nmc_uploadListenerInterface {
	public int uploadCallback(byte[] buffer);
}
