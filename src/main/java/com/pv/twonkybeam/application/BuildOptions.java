/*
 * Exposes whether logging was forced on. The preference is read again on every call, so a change
 * takes effect without a restart.
 */
package com.pv.twonkybeam.application;

/**
 * Options that hold for this installation beyond the build flags.
 */
public class BuildOptions {
	/**
	 * True once logging was switched on with the hidden "enableLogging=true" command, which
	 * survives restarts.
	 */
	public static boolean isForcedLoggingEnabled() {
		return AppPreferences.isLoggingEnabled();
	}
}
