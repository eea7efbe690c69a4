/*
 * Callback that receives the context, an event code, and the queue's current play index and count.
 */
package com.pv.nmc;

/**
 * Changes of the play queue of the renderer a DMR control point context stands on.
 */
public interface tm_dmr_cp_queueListenerInterface {
	public void queueCallback(int context, int event, int playIndex, int count);
}
