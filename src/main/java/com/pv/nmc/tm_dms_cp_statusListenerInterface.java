/*
 * Callback that receives the context, the event code and the bookmark of the server concerned.
 */
package com.pv.nmc;

/**
 * Events of the media servers that a DMS control point context sees: 1 updated, 2 contact lost, 4 detected.
 */
public interface tm_dms_cp_statusListenerInterface {
	public void statusCallback(int context, int event, String bookmark);
}
