/*
 * The ordinal order matches the native codes, so constants must not be reordered or inserted.
 */
package com.pv.playready;

/**
 * The kinds of PlayReady initiator, by their native codes 0 to 4.
 */
public enum PVInitiatorType {
    PV_INITIATOR_UNKNOWN,
    PV_INITIATOR_JOINDOMAIN,
    PV_INITIATOR_LEAVEDOMAIN,
    PV_INITIATOR_LICENSEACQUISITION,
    PV_INITIATOR_METERING
}
