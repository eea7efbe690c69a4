/*
 * acquireLock and releaseLock are meant to bracket the time the server runs.
 */
package com.pv.tmslib;

/**
 * A lock held while the server runs (Wi-Fi or multicast).
 */
public interface ServiceController {

    void acquireLock();

    void releaseLock();
}
