package com.pv.nmc;

/**
 * Listener for status changes of the twonkyLib
 */
public interface tm_nmc_twonkyLibStatusListenerInterface {
/**
 * 0x10000 is 65536 and 0x10001 is 65537. They arrive as param1 of libStatusCallback.
 */
public static final int TWONKYLIB_STARTED=0x10000;
public static final int TWONKYLIB_STOPPED=0x10001;


/**
 * Called while the listener list is locked, so implementations block other listeners until they
 * return.
 */
public void libStatusCallback(int param1);

}
