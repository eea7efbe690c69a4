/*
 * Callback that receives the context, the event code and the bookmark of the renderer concerned.
 */
package com.pv.nmc;

/**
 * Events of the renderers that a DMR control point context sees: the play state (0..6) of its renderer, 0x4001 lost, 0x4002 detected.
 */
public interface tm_dmr_cp_statusListenerInterface {
	public void statusCallback(int context, int event, String bookmark);
}
