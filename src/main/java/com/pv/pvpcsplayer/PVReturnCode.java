/*
 * Defines the integer status codes of the player and its DRM layer as named constants, and maps a
 * code back to a loggable label. Success is the only positive value, 1. Failures are negative and
 * grouped by range: general errors from -1 to -31, DRM license, device and server errors from -32
 * to -63, then -81 and -82, license policy, decoder startup and DRM clock errors from -142 to
 * -148, and HTTP and network errors from -301 to -303. The values are not contiguous: -22, -64 to
 * -80 and -83 to -141 have no constant here.
 */
package com.pv.pvpcsplayer;

/**
 * Only static members, so the class is used without an instance. The constants are compile-time
 * values, so callers that use them get the numbers inlined.
 */
public class PVReturnCode {

	/**
	 * Success is 1, not 0, so a test such as code != 0 does not detect failure. Compare against
	 * PVSuccess or test for a negative value.
	 */
	public static final int PVSuccess = 1;
	/**
	 * The generic failure code, used when no more specific negative code applies.
	 */
	public static final int PVFailure = -1;

	/**
	 * From here down to -31 are general errors, such as cancellation, memory, arguments, handles,
	 * busy or not-ready states, timeouts, buffer limits, disk space, callbacks and redirects.
	 */
	public static final int PVErrCancelled = -2;
	public static final int PVErrNoMemory = -3;
	public static final int PVErrNotSupported = -4;
	public static final int PVErrArgument = -5;
	public static final int PVErrBadHandle = -6;
	public static final int PVErrAlreadyExists = -7;
	public static final int PVErrBusy = -8;
	public static final int PVErrNotReady = -9;
	public static final int PVErrCorrupt = -10;
	public static final int PVErrTimeout = -11;
	public static final int PVErrOverflow = -12;
	public static final int PVErrUnderflow = -13;
	public static final int PVErrInvalidState = -14;
	public static final int PVErrNoResources = -15;
	public static final int PVErrResourceConfiguration = -16;
	public static final int PVErrResource = -17;
	public static final int PVErrProcessing = -18;
	public static final int PVErrPortProcessing = -19;
	public static final int PVErrAccessDenied = -20;
	public static final int PVErrMaxBufferLimitReached = -21;
	/**
	 * The numbering jumps from -21 to -23, so -22 maps to Unknown in getNameByCode.
	 */
	public static final int PVErrContentTooLarge = -23;
	public static final int PVErrMaxReached = -24;
	public static final int PVErrLowDiskSpace = -25;
	public static final int PVErrHTTPAuthenticationRequired = -26;
	public static final int PVErrCallbackHasBecomeInvalid = -27;
	public static final int PVErrCallbackClockStopped = -28;
	public static final int PVErrReleaseMetadataValueNotDone = -29;
	public static final int PVErrRedirect = -30;
	public static final int PVErrNotImplemented = -31;
	/**
	 * From here to -63 are DRM errors, covering license lookup and validity, output protection,
	 * clock problems, the license store, device data, crypto, domain membership, activation,
	 * metering and server responses.
	 */
	public static final int PVErrDrmLicenseNotFound = -32;
	public static final int PVErrDrmLicenseExpired = -33;
	public static final int PVErrDrmLicenseNotYetValid = -34;
	public static final int PVErrDrmInsufficientRights = -35;
	public static final int PVErrDrmOutputProtectionLevel = -36;
	public static final int PVErrDrmClockRollback = -37;
	public static final int PVErrDrmClockError = -38;
	public static final int PVErrDrmLicenseStoreCorrupt = -39;
	public static final int PVErrDrmLicenseStoreInvalid = -40;
	public static final int PVErrDrmLicenseStoreAccess = -41;
	public static final int PVErrDrmDeviceDataAccess = -42;
	public static final int PVErrDrmNetworkError = -43;
	public static final int PVErrDrmDeviceIDUnavailable = -44;
	public static final int PVErrDrmDeviceDataMismatch = -45;
	public static final int PVErrDrmCryptoError = -46;
	public static final int PVErrDrmLicenseNotFoundPreviewAvailable = -47;
	public static final int PVErrDrmServerError = -48;
	public static final int PVErrDrmDomainRequired = -49;
	public static final int PVErrDrmDomainRenewRequired = -50;
	public static final int PVErrDrmDomainNotAMember = -51;
	public static final int PVErrDrmDeviceNotActivated = -52;
	public static final int PVErrDrmMeterCertNotFound = -53;
	public static final int PVErrDrmServerServiceSpecific = -54;
	public static final int PVErrDrmServerInternalError = -55;
	public static final int PVErrDrmServerDeviceLimitReached = -56;
	public static final int PVErrDrmServerUnknownMeteringID = -57;
	public static final int PVErrDrmServerComputerLimitReached = -58;
	public static final int PVErrDrmServerProtocolVersionMismatch = -59;
	public static final int PVErrDrmServerUnknownAccountID = -60;
	public static final int PVErrDrmServerProtocolRedirect = -61;
	public static final int PVErrDrmLicenseRightsNotAvailable = -62;
	public static final int PVErrDrmLicenseNotValidDomainRequired = -63;
	/**
	 * After -63 the DRM block resumes at -81. The values in between have no name here.
	 */
	public static final int PVErrDrmOperationFailed = -81;
	/**
	 * Reported when content cannot be played progressively. It sits next to the DRM failure code
	 * but is a separate condition.
	 */
	public static final int PVErrContentInvalidForProgressivePlayback = -82;
	/**
	 * License policy errors begin at -142. The next four values, -144 to -147, report audio and
	 * video decoder creation or start failures, one constant each.
	 */
	public static final int PVErrPCSLicenseNotAllowed = -142;
	public static final int PVErrPCSLicenseURLNotValid = -143;
	public static final int PVErrMIOAudioDecoderCreateError = -144;
	public static final int PVErrMIOAudioDecoderStartError = -145;
	public static final int PVErrMIOVideoDecoderCreateError = -146;
	public static final int PVErrMIOVideoDecoderStartError = -147;
	/**
	 * Uses the PVMF prefix but shares the negative numbering with the other codes.
	 */
	public static final int PVMFErrDrmClockNotSynchronized = -148;
	/**
	 * HTTP and network failures use their own range from -301 to -303, far below the DRM codes.
	 */
	public static final int PVHttpError = -301;
	public static final int PVHttpProtocolError = -302;
	public static final int PVErrNetwork = -303;

    /**
     * Maps a code to its name through a switch on these constants, then appends the number.
     * Because the case labels are these same constants, giving a new constant a value that is
     * already used would not compile once it is added as a case, which keeps one name per value.
     * For example, getNameByCode(-303) returns "PVErrNetwork(-303)" and getNameByCode(0) returns
     * "Unknown(0)". It never returns null and never throws.
     */
    public static String getNameByCode( int code ) {
        String name;
        // Every constant declared above has its own case, so each named value resolves to a name
        // and only unlisted numbers reach the default.
        switch (code) {
            case PVSuccess: name = "PVSuccess"; break;
            case PVFailure: name = "PVFailure"; break;
            case PVErrCancelled: name = "PVErrCancelled"; break;
            case PVErrNoMemory: name = "PVErrNoMemory"; break;
            case PVErrNotSupported: name = "PVErrNotSupported"; break;
            case PVErrArgument: name = "PVErrArgument"; break;
            case PVErrBadHandle: name = "PVErrBadHandle"; break;
            case PVErrAlreadyExists: name = "PVErrAlreadyExists"; break;
            case PVErrBusy: name = "PVErrBusy"; break;
            case PVErrNotReady: name = "PVErrNotReady "; break;
            case PVErrCorrupt: name = "PVErrCorrupt"; break;
            case PVErrTimeout: name = "PVErrTimeout"; break;
            case PVErrOverflow: name = "PVErrOverflow"; break;
            case PVErrUnderflow: name = "PVErrUnderflow"; break;
            case PVErrInvalidState: name = "PVErrInvalidState"; break;
            case PVErrNoResources: name = "PVErrNoResources"; break;
            case PVErrResourceConfiguration: name = "PVErrResourceConfiguration"; break;
            case PVErrResource: name = "PVErrResource"; break;
            case PVErrProcessing: name = "PVErrProcessing"; break;
            case PVErrPortProcessing: name = "PVErrPortProcessing"; break;
            case PVErrAccessDenied: name = "PVErrAccessDenied"; break;
            case PVErrMaxBufferLimitReached: name = "PVErrMaxBufferLimitReached "; break;
            case PVErrContentTooLarge: name = "PVErrContentTooLarge"; break;
            case PVErrMaxReached: name = "PVErrMaxReached"; break;
            case PVErrLowDiskSpace: name = "PVErrLowDiskSpace"; break;
            case PVErrHTTPAuthenticationRequired: name = "PVErrHTTPAuthenticationRequired"; break;
            case PVErrCallbackHasBecomeInvalid: name = "PVErrCallbackHasBecomeInvalid"; break;
            case PVErrCallbackClockStopped: name = "PVErrCallbackClockStopped"; break;
            case PVErrReleaseMetadataValueNotDone: name = "PVErrReleaseMetadataValueNotDone"; break;
            case PVErrRedirect: name = "PVErrRedirect"; break;
            case PVErrNotImplemented: name = "PVErrNotImplemented"; break;
            case PVErrDrmLicenseNotFound: name = "PVErrDrmLicenseNotFound"; break;
            case PVErrDrmLicenseExpired: name = "PVErrDrmLicenseExpired"; break;
            case PVErrDrmLicenseNotYetValid: name = "PVErrDrmLicenseNotYetValid"; break;
            case PVErrDrmInsufficientRights: name = "PVErrDrmInsufficientRights"; break;
            case PVErrDrmOutputProtectionLevel: name = "PVErrDrmOutputProtectionLevel"; break;
            case PVErrDrmClockRollback: name = "PVErrDrmClockRollback"; break;
            case PVErrDrmClockError: name = "PVErrDrmClockError"; break;
            case PVErrDrmLicenseStoreCorrupt: name = "PVErrDrmLicenseStoreCorrupt"; break;
            case PVErrDrmLicenseStoreInvalid: name = "PVErrDrmLicenseStoreInvalid"; break;
            case PVErrDrmLicenseStoreAccess: name = "PVErrDrmLicenseStoreAccess"; break;
            case PVErrDrmDeviceDataAccess: name = "PVErrDrmDeviceDataAccess"; break;
            case PVErrDrmNetworkError: name = "PVErrDrmNetworkError"; break;
            case PVErrDrmDeviceIDUnavailable: name = "PVErrDrmDeviceIDUnavailable"; break;
            case PVErrDrmDeviceDataMismatch: name = "PVErrDrmDeviceDataMismatch"; break;
            case PVErrDrmCryptoError: name = "PVErrDrmCryptoError"; break;
            case PVErrDrmLicenseNotFoundPreviewAvailable: name = "PVErrDrmLicenseNotFoundPreviewAvailable"; break;
            case PVErrDrmServerError: name = "PVErrDrmServerError"; break;
            case PVErrDrmDomainRequired: name = "PVErrDrmDomainRequired"; break;
            case PVErrDrmDomainRenewRequired: name = "PVErrDrmDomainRenewRequired"; break;
            case PVErrDrmDomainNotAMember: name = "PVErrDrmDomainNotAMember"; break;
            case PVErrDrmDeviceNotActivated: name = "PVErrDrmDeviceNotActivated"; break;
            case PVErrDrmMeterCertNotFound: name = "PVErrDrmMeterCertNotFound"; break;
            case PVErrDrmServerServiceSpecific: name = "PVErrDrmServerServiceSpecific"; break;
            case PVErrDrmServerInternalError: name = "PVErrDrmServerInternalError"; break;
            case PVErrDrmServerDeviceLimitReached: name = "PVErrDrmServerDeviceLimitReached"; break;
            case PVErrDrmServerUnknownMeteringID: name = "PVErrDrmServerUnknownMeteringID"; break;
            case PVErrDrmServerComputerLimitReached: name = "PVErrDrmServerComputerLimitReached"; break;
            case PVErrDrmServerProtocolVersionMismatch: name = "PVErrDrmServerProtocolVersionMismatch"; break;
            case PVErrDrmServerUnknownAccountID: name = "PVErrDrmServerUnknownAccountID"; break;
            case PVErrDrmServerProtocolRedirect: name = "PVErrDrmServerProtocolRedirect"; break;
            case PVErrDrmLicenseRightsNotAvailable: name = "PVErrDrmLicenseRightsNotAvailable"; break;
            case PVErrDrmLicenseNotValidDomainRequired: name = "PVErrDrmLicenseNotValidDomainRequired"; break;
            case PVErrDrmOperationFailed: name = "PVErrDrmOperationFailed"; break;
            case PVErrContentInvalidForProgressivePlayback: name = "PVErrContentInvalidForProgressivePlayback"; break;
            case PVErrPCSLicenseNotAllowed: name = "PVErrPCSLicenseNotAllowed"; break;
            case PVErrPCSLicenseURLNotValid: name = "PVErrPCSLicenseURLNotValid"; break;
            case PVErrMIOAudioDecoderCreateError: name = "PVErrMIOAudioDecoderCreateError"; break;
            case PVErrMIOAudioDecoderStartError: name = "PVErrMIOAudioDecoderStartError"; break;
            case PVErrMIOVideoDecoderCreateError: name = "PVErrMIOVideoDecoderCreateError"; break;
            case PVErrMIOVideoDecoderStartError: name = "PVErrMIOVideoDecoderStartError"; break;
            case PVMFErrDrmClockNotSynchronized: name = "PVMFErrDrmClockNotSynchronized"; break;
            case PVHttpError: name = "PVHttpError"; break;
            case PVHttpProtocolError: name = "PVHttpProtocolError"; break;
            case PVErrNetwork: name = "PVErrNetwork"; break;
            // Unknown values are labelled rather than rejected, so codes from native code or
            // servers that are not listed here can still be logged. For example, -22 gives
            // "Unknown(-22)".
            default:
                name = "Unknown";
                break;
        }
        // The number is always appended, so a label stays unambiguous even when the name is
        // Unknown. For example, -1 gives "PVFailure(-1)".
        return name + "(" + code + ")";
    }
}
