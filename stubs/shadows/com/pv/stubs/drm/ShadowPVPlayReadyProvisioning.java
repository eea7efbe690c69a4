package com.pv.stubs.drm;

import android.content.Context;

import com.pv.playready.PVPlayReadyProvisioning;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the PlayReady provisioning server that PVPlayReadyProvisioning posts to over HTTPS:
 * it refuses every device, so provisioning fails with PVErrDrmProvisioningFailed (-64) and the
 * server's status line, and no request leaves the machine.
 */
@Implements(PVPlayReadyProvisioning.class)
public class ShadowPVPlayReadyProvisioning {

	@Implementation
	protected int Provision(Context context, String productName, String profileId, StringBuilder serverReturnVal) {
		serverReturnVal.append("HTTP/1.1 403 Forbidden");
		return -64;
	}
}
