package com.pv.playready;

public class PVLicenseStoreMaintenanceStatus {
    /// <summary>
    /// Status result of the license store maintenance
    /// </summary>
    public int status;

    /// <summary>
    /// count result of the license store maintenance
    /// </summary>
    public int count;

    /**
     * Both status and count stay zero until a result is stored.
     */
    public PVLicenseStoreMaintenanceStatus() {
        status = 0;
        count = 0;
    }
}
