/*
 * Callback that receives a state and a completion percentage; its boolean answer steers the
 * request.
 */
package com.pv.nmc;

/**
 * Receives the progress of a request. Returns false to cancel it.
 */
public interface tm_nmc_progressListenerInterface {
	public boolean progressCallback(int state, int percent);
}
