/*
 * Turns a numeric player or DRM status code into a readable label for logs or error messages. A
 * single switch maps each known value to its symbolic name, and any other value becomes Unknown.
 * The number itself is then appended, so every input gives a non-null string of the form
 * Name(code).
 */
package com.pv.playready;

/**
 * Holds no state, so describe can be called from any thread without an instance.
 */
public class ErrorCodeFormatter {
     /**
      * Never throws and never returns null. For example, describe(-33) returns
      * "PVErrDrmLicenseExpired(-33)", and describe(7) returns "Unknown(7)".
      */
     public static String describe(int err) {
         String codeName;
         // Success is the only positive value, 1. Every failure is negative, so zero and any
         // positive value other than 1 go to the default branch.
         switch (err) {
             case 1: codeName = "PVSuccess"; break;
             case -1: codeName = "PVFailure"; break;
             case -2: codeName = "PVErrCancelled"; break;
             case -3: codeName = "PVErrNoMemory"; break;
             case -5: codeName = "PVErrArgument"; break;
             case -10: codeName = "PVErrCorrupt"; break;
             case -11: codeName = "PVErrTimeout"; break;
             case -14: codeName = "PVErrInvalidState"; break;
             case -25: codeName = "PVErrLowDiskSpace"; break;
             case -32: codeName = "PVErrDrmLicenseNotFound"; break;
             case -33: codeName = "PVErrDrmLicenseExpired"; break;
             case -34: codeName = "PVErrDrmLicenseNotYetValid"; break;
             case -35: codeName = "PVErrDrmInsufficientRights"; break;
             case -36: codeName = "PVErrDrmOutputProtectionLevel"; break;
             case -37: codeName = "PVErrDrmClockRollback"; break;
             case -38: codeName = "PVErrDrmClockError"; break;
             case -39: codeName = "PVErrDrmLicenseStoreCorrupt"; break;
             case -40: codeName = "PVErrDrmLicenseStoreInvalid"; break;
             case -41: codeName = "PVErrDrmLicenseStoreAccess"; break;
             case -42: codeName = "PVErrDrmDeviceDataAccess"; break;
             case -43: codeName = "PVErrDrmNetworkError"; break;
             case -44: codeName = "PVErrDrmDeviceIDUnavailable"; break;
             case -45: codeName = "PVErrDrmDeviceDataMismatch"; break;
             case -46: codeName = "PVErrDrmCryptoError"; break;
             case -47: codeName = "PVErrDrmLicenseNotFoundPreviewAvailable"; break;
             case -48: codeName = "PVErrDrmServerError"; break;
             case -49: codeName = "PVErrDrmDomainRequired"; break;
             case -50: codeName = "PVErrDrmDomainRenewRequired"; break;
             case -51: codeName = "PVErrDrmDomainNotAMember"; break;
             case -52: codeName = "PVErrDrmDeviceNotActivated"; break;
             case -53: codeName = "PVErrDrmMeterCertNotFound"; break;
             case -54: codeName = "PVErrDrmServerServiceSpecific"; break;
             case -55: codeName = "PVErrDrmServerInternalError"; break;
             case -56: codeName = "PVErrDrmServerDeviceLimitReached"; break;
             case -57: codeName = "PVErrDrmServerUnknownMeteringID"; break;
             case -58: codeName = "PVErrDrmServerComputerLimitReached"; break;
             case -59: codeName = "PVErrDrmServerProtocolVersionMismatch"; break;
             case -60: codeName = "PVErrDrmServerUnknownAccountID"; break;
             case -61: codeName = "PVErrDrmServerProtocolRedirect"; break;
             case -62: codeName = "PVErrDrmLicenseRightsNotAvailable"; break;
             case -63: codeName = "PVErrDrmLicenseNotValidDomainRequired"; break;
             case -64: codeName = "PVErrDrmProvisioningFailed"; break;
             // The cases are not contiguous: after -64 the next known value is -81, so inputs such
             // as -70 fall through to Unknown.
             case -81: codeName = "PVErrDrmOperationFailed"; break;
             case -139: codeName = "PVErrPCSWhiteListLoadError"; break;
             case -140: codeName = "PVErrPCSWhiteListParseError"; break;
             case -142: codeName = "PVErrPCSLicenseNotAllowed"; break;
             case -143: codeName = "PVErrPCSLicenseURLNotValid"; break;
             case -148: codeName = "PVMFErrDrmClockNotSynchronized"; break;
             // Codes from -301 to -303 form a separate group for HTTP and network failures, far
             // from the DRM block.
             case -301: codeName = "PVHttpError"; break;
             case -302: codeName = "PVHttpProtocolError"; break;
             case -303: codeName = "PVErrNetwork"; break;
             // Unlisted codes are not rejected; they are still labelled, so callers can pass any
             // int from native or server responses.
             default:
                 codeName = "Unknown";
                 break;
         }
         // The raw number is always kept, so an Unknown label still identifies the exact code. For
         // example, -999 becomes "Unknown(-999)".
         return codeName + "(" + err + ")";
     }
 }
