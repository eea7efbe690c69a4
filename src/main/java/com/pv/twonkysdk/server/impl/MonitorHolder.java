/*
 * Exposes the TMSMonitor a module holds; LocalServerModule returns its own.
 */
package com.pv.twonkysdk.server.impl;

import com.pv.tmsutil.TMSMonitor;

public interface MonitorHolder {
    public TMSMonitor getMonitor();
}
