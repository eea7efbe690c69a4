/*
 * Callback that receives each library state change as a name plus a parameter string.
 */
package com.pv.nmc;

/**
 * Receives the state changes of the NMC library.
 */
public interface tm_nmc_stateListenerInterface {
	public void stateCallback(String state, String param);
}
