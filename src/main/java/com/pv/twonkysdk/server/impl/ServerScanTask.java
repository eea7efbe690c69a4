/*
 * A queued task that lasts for one media scan. The constructor registers it as a ServerListener,
 * and runTask blocks on the object's monitor until a scan-completed call marks it completed or a
 * server stop or restart cancels it. The callbacks and runTask synchronize on the same object, and
 * each relevant callback calls notify so the loop re-checks its condition. The task removes itself
 * from the listener set before finishing.
 */
package com.pv.twonkysdk.server.impl;

import android.content.Intent;

import com.pv.task.Task;
import com.pv.twonkysdk.server.LocalServer;
import com.pv.utils.Logger;

public class ServerScanTask extends Task implements LocalServer.ServerListener
{
    private LocalServer server;

    private boolean     completed;

    ServerScanTask(LocalServer server)
    {
        if(server == null)
            throw new NullPointerException("Local server can't be null.");
        // Covers a scan that ended before the task was built, which would otherwise leave runTask
        // waiting for a completion that never comes.
        if(!server.isScanning())
            markCompleted();
        this.server = server;
        this.server.getListeners().add(this);
    }

    @Override
    protected synchronized void runTask()
    {
        Logger.info("ServerScanTask", "Scan task starting.");
        try
        {
            while(!completed && !isCancelled())
            {
                Logger.info("ServerScanTask", "Scan task waiting for notification.");
                wait();
            }
        }
        catch(InterruptedException exception)
        {
            Logger.error("ServerScanTask", "Scan task interrupted.");
            exception.printStackTrace();
            // An interrupt is treated as cancellation; execution still continues to the listener
            // removal below.
            cancelTask();
        }
        server.getListeners().remove(this);
        Logger.info("ServerScanTask", "Scan task finished.");
    }

    @Override
    public void onServerStarted(LocalServer server, Intent intent)
    {
    }

    @Override
    public synchronized void onServerStopped(LocalServer server, Intent intent)
    {
    	Logger.warn("ServerScanTask", "Scan task received server stopped: canceling.");
        cancelTask();
        notify();
    }

    @Override
    public void onShareSettingsChanged(LocalServer server, LocalServer.ShareSettings settings)
    {
    }

    @Override
    public void onShareSettingsRequired(LocalServer server, LocalServer.ShareSettings settings)
    {
    }

    @Override
    public void onScanStarted(LocalServer server, Intent intent)
    {
    }

    @Override
    public synchronized void onScanCompleted(LocalServer server, Intent intent)
    {
        Logger.info("ServerScanTask", "Scan task received scan completed.");
        markCompleted();
        notify();
    }

    @Override
    public synchronized void onServerRestarting(LocalServer server, Intent intent)
    {
        Logger.warn("ServerScanTask", "Scan task received server restart: canceling.");
        cancelTask();
        notify();
    }

    @Override
    public void onServerError(LocalServer server, LocalServer.ServerException exception)
    {
    }

    private void markCompleted()
    {
        Logger.info("ServerScanTask", "Scan task setting completion flag.");
        completed = true;
    }
}
