/*
 * Callback that receives an integer status for an asynchronous create command.
 */
package com.pv.playready;

public interface PVCreateAsyncCmdObserver {
    void onStatus(int status);
}
