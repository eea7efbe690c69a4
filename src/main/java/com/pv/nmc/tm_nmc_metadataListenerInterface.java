/*
 * Callback that the native loader calls once per event, with key, value and item index.
 */
package com.pv.nmc;

/**
 * Receives loaded metadata: type 0 status, 1 a key/value pair, 2 done. Returns false to stop.
 */
public interface tm_nmc_metadataListenerInterface {
	public boolean metadataCallback(int type, String key, String value, int index);
}
