package com.pv.service;

/**
 * Exception thrown when a service can not be found.
 */
public class ServiceNotFoundException extends ServiceException {

    private static final long serialVersionUID = 1L;

	public ServiceNotFoundException(ServiceSessionSpec service) {
		super(service, "Could not find " + service);
	}

	/**
	 * Searches the cause chain for a ServiceNotFoundException.
	 *
	 * @param e The throwable to search.
	 * @return The found exception or null if none.
	 */
	public static ServiceNotFoundException findInCauses(Throwable e) {
		// Stops at the first match, so the outermost ServiceNotFoundException in the chain is
		// returned. Null input gives null.
		while (e != null && !(e instanceof ServiceNotFoundException)) {
			e = e.getCause();
		}
		return (ServiceNotFoundException) e;
	}
}
