package com.pv.nmcwrapper;

import com.pv.utils.Logger;

/**
 * Type of exception for NMC methods and callbacks.
 */
public class NMCException extends Exception {
    private static final long serialVersionUID = 1L;
	/**
	 * Error code; 0 means no error. Only the (message, error) constructor sets it, so exceptions
	 * built any other way keep 0 and add no code details to toString.
	 */
	int mError = 0;
	
	/**
	 * Constructs a new {@link NMCException}.
	 */
	public NMCException() {
		super();
	}
	
	/**
	 * Constructs a new {@link NMCException} with the given message.
	 * 
	 * @param message A descriptive string given by the thrower.
	 */
	public NMCException(String message){
		super(message);
	}

	/**
	 * Constructs a new NMCException with the given message and error code.
	 * 
	 * @param message A descriptive string given by the thrower or lower level exception message. May be null.
	 * @param error The error number as reported by NMC. Value 0 means no error.
	 */
	public NMCException(String message, int error) {
		super(message);
		this.mError = error;
        // Runs after mError is set because toString reads it. Every exception built with a code is
        // logged and its stack trace printed as soon as it is created, even if a caller later
        // catches it.
        reportError();
	}
	
	/**
	 * Constructs a new NMCException with the given detail message and cause.
	 * 
	 * @param message A descriptive string given by the thrower or lower level exception message. May be null.
	 * @param cause The throwable that caused this NMCException.
	 */
	public NMCException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Provides a string representation of this exception.
	 */
	@Override
	public String toString() {
		String string = super.toString();
		// A code of 0 adds nothing. For example, code 3 appends " CP_ERR_DEVICE_GONE: Specified
		// device does not exist." to the base message.
		if (getError() != 0) {
			string += " " + getErrorName() + ": " + getErrorDescription();
		}
		return string;
	}
	
	/**
	 * Returns the error code associated with this exception.
	 */
	public int getError() {
		return mError;
	}
	
	/**
	 * Returns the name of the error associated with this exception.
	 */
	public String getErrorName() {
		String name;
		
		// Keep these cases in step with getErrorDescription. A code added to only one switch gets
		// a numeric name or "Unknown error." from the other.
		switch (getError()) {
		case 0:
			name = "CP_ERR_NO_ERROR";
			break;
		case 1:
			name = "CP_ERR_INVALID_INDEX";
			break;
		case 2:
			name = "CP_ERR_INVALID_PARAM";
			break;
		case 3:
			name = "CP_ERR_DEVICE_GONE";
			break;
		case 4:
			name = "CP_ERR_DEVICE_NOT_ACTIVATED";
			break;
		case 5:
			name = "CP_ERR_INVALID_UPNP_DEVICE";
			break;
		case 6:
			name = "CP_ERR_NO_RESPONSE";
			break;
		case 7:
			name = "CP_ERR_BAD_RESPONSE";
			break;
		case 8:
			name = "CP_ERR_OUT_OF_MEMORY";
			break;
		case 9:
			name = "CP_ERR_NOT_FOUND";
			break;
		case 10:
			name = "CP_ERR_BUFFER_TOO_SMALL";
			break;
		case 11:
			name = "CP_ERR_POWER_DOWN";
			break;
		case 12:
			name = "CP_ERR_DUPLICATE";
			break;
		case 13:
			name = "CP_ERR_NOT_IMPLEMENTED";
			break;
		case 14:
			name = "CP_ERR_FAILED";
			break;
		case 20:
			name = "CP_ERR_USER_ABORTED";
			break;
		case 200:
			name = "CP_ERR_HTTP_OK";
			break;
		case 402:
			name = "CP_ERR_INVALID_ARGS_RESPONSE";
			break;
		case 412:
			name = "CP_ERR_PRECONDITION_FAILED";
			break;
		case 500:
			name = "CP_ERR_INTERNAL_ERROR";
			break;
		case 501:
			name = "CP_ERR_ACTION_FAILED_RESPONSE";
			break;
		case 701:
			name = "CP_ERR_TRANSITION_NOT_AVAILABLE";
			break;
		case 702:
			name = "CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE";
			break;
		case 703:
			name = "CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE";
			break;
		case 704:
			name = "CP_ERR_REQUIRED_TAG_RESPONSE";
			break;
		case 705:
			name = "CP_ERR_READ_ONLY_TAG_RESPONSE.";
			break;
		case 706:
			name = "CP_ERR_PARAMETER_MISMATCH_RESPONSE";
			break;
		case 710:
			name = "CP_ERR_SEEK_MODE_NOT_SUPPORTED";
			break;
		case 711:
			name = "CP_ERR_RESTRICTED_OBJECT_RESPONSE";
			break;
		case 712:
			name = "CP_ERR_BAD_METADATA_RESPONSE.";
			break;
		case 713:
			name = "CP_ERR_RESTRICTED_PARENT_RESPONSE";
			break;
		case 714:
			name = "CP_ERR_ILLEGAL_MIME_TYPE";
			break;
		case 801:
			name = "CP_ERR_ACCESS_DENIED";
			break;
		default:
			// Unlisted codes fall back to their decimal text, so 999 gives "999" and the name is
			// never null.
			name = Integer.toString(getError());
			break;
		}
		
		return name;
	}
	
	/**
	 * Returns the description of the error associated with this exception.
	 */
	public String getErrorDescription() {
		String description;
		
		switch (getError()) {
		case 0:
			description = "Call succeeded.";
			break;
		case 1:
			description = "Target index does not exist.";
			break;
		case 2:
			description = "Parameter missing or invalid.";
			break;
		case 3:
			description = "Specified device does not exist.";
			break;
		case 4:
			description = "Known device that is currently not accessible.";
			break;
		case 5:
			description = "Specified device does not exist.";
			break;
		case 6:
			description = "Failed to connect to device.";
			break;
		case 7:
			description = "Invalid response from device.";
			break;
		case 8:
			description = "Out of memory.";
			break;
		case 9:
			description = "Query led to no result.";
			break;
		case 10:
			description = "Result does not fit into provided buffer.";
			break;
		case 11:
			description = "System is being shutdown function aborted.";
			break;
		case 12:
			description = "Target already exists.";
			break;
		case 13:
			description = "Function / service not implemented.";
			break;
		case 14:
			description = "Local function failed for unknown reason.";
			break;
		case 20:
			description = "User aborted operation.";
			break;
		case 200:
			description = "HTTP request succeeded.";
			break;
		case 402:
			description = "SOAP request with invalid arguments.";
			break;
		case 412:
			description = "State does not allow this type of request.";
			break;
		case 500:
			description = "Unknown internal device error.";
			break;
		case 501:
			description = "Action failed for unknown reason.";
			break;
		case 701:
			description = "State does not allow requested action.";
			break;
		case 702:
			description = "Update of object failed due to invalid supplied current value.";
			break;
		case 703:
			description = "Update of object failed due to invalid new value.";
			break;
		case 704:
			description = "Missing parameter.";
			break;
		case 705:
			description = "Property is read-only.";
			break;
		case 706:
			description = "Parameters do not match.";
			break;
		case 710:
			description = "Device does not support requested seek mode.";
			break;
		case 711:
			description = "Object is read-only.";
			break;
		case 712:
			description = "Wrong metadata for object.";
			break;
		case 713:
			description = "Parent directory of object is read-only.";
			break;
		case 714:
			description = "MIME type not supported.";
			break;
		case 801:
			description = "No permission to access server/service.";
			break;
		// Unlisted codes share one fixed text, so only getErrorName still shows which code it was.
		default:
			description = "Unknown error.";
			break;
		}
		
		return description;
	}
	
	/**
	 * Reports the NMC exception to the log stream.
     */
    public void reportError() {
        // Goes through toString, so the logged line carries the code name and description whenever
        // the code is nonzero.
        Logger.error("NMCException", toString());
        printStackTrace();
    }
}
