/*
 * Native code calls downloadCallback once per chunk of bytes.
 */
package com.pv.nmc;

/**
 * Receives the bytes of a download; an empty buffer marks the end. Returns false to stop.
 */
public interface tm_nmc_downloadListenerInterface {
	public boolean downloadCallback(byte[] buffer);
}
