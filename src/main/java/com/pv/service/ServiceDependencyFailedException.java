package com.pv.service;

/**
 * The exception that is thrown when a dependant service fails to load.
 */
public class ServiceDependencyFailedException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ServiceDependencyFailedException(ServiceSpec service, ServiceException e) {
        // The message puts the dependency's own exception text after the failing service and a
        // newline.
        super(service, "While loading " + service + ":\n" + e, e);
    }
}
