package com.pv.stubs.drm;

import com.pv.dtcputil.DTCPUtility;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the DTCP-IP activation of the native DTCP library (DTCPUtility's natives). Like a
 * licence server that knows no licence for this device, it refuses every activation request: the
 * status callback reports ACTIVATION_ERROR_REFUSED with HTTP 412 (precondition failed).
 */
@Implements(DTCPUtility.class)
public class ShadowDTCPUtility {

	@Implementation
	protected int requestActivation(String appId) {
		DTCPUtility.statusCallback(DTCPUtility.State.ACTIVATION_ERROR_REFUSED.getValue4(),
				DTCPUtility.HttpReturnCode.HTTP_CODE_PRECONDITION_FAILED.getValue3());
		return DTCPUtility.ActivationErrCode.ACTIVATION_ERR_REFUSED.getValue2();
	}
}
