package com.pv.service;

/**
 * The exception thrown by ServiceLoader.loadBlocking() when loading fails.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;
    private ServiceSpec service;

    /**
     * Wraps a Throwable to be a ServiceException.
     *
     * @param ex The exception. If it is a ServiceException with null service and service is not null
     *            then a new exception is created with service as the service property. If it is a
     *            ServiceException with a different service then it is wrapped in a
     *            ServiceDependencyFailedException, otherwise just ex is returned. Any other
     *            throwable is wrapped in a new ServiceException.
     * @param service The service to associate with the exception. If null no service is associated with
     *            the exception.
     * @return A ServiceException object
     */
    public static ServiceException wrap(Throwable ex, ServiceSpec service) {
        if (ex instanceof ServiceException) {
            ServiceException se = (ServiceException) ex;
            // With a null service, or one equal to the existing one, the same instance is returned
            // unchanged.
            if (service != null && !service.equals(se.service)) {
                // An exception without a service is re-attached to this service. One that belongs
                // to another service becomes a dependency failure instead.
                if (se.service == null) {
                    ex = new ServiceException(service, se);
                }
                else {
                    ex = new ServiceDependencyFailedException(service, se);
                }
            }
        }
        else {
            // Any other throwable is wrapped, including null, so the cast below always holds.
            ex = new ServiceException(service, ex);
        }
        return (ServiceException) ex;
    }

    public ServiceException() {
        this(null, null, null);
    }

    public ServiceException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public ServiceException(ServiceSpec service, String message) {
        this(service, message, null);
    }

    public ServiceException(ServiceSpec service, Throwable cause) {
        this(service, null, cause);
    }

    public ServiceException(ServiceSpec service, String message, Throwable cause) {
        super(buildMessage(service, message, cause), cause);
        this.service = service;
    }

    /**
     * Gets the service associated with this exception
     *
     * @return service The service associated with this exception otherwise null
     */
    public final ServiceSpec getService() {
        return service;
    }

    /**
     * An explicit message is used as given. Without one, the text is built from service and cause,
     * e.g. "Exception with service X:\n" followed by the cause's toString(). With neither, the
     * message stays null.
     */
    private static String buildMessage(ServiceSpec service, String message, Throwable cause) {
        if (message == null) {
            if (service == null && cause == null) {
                message = null;
            }
            else {
                StringBuilder sb = new StringBuilder();
                if (service != null) {
                    sb.append("Exception with service ").append(service);
                    if (cause != null) {
                        sb.append(":\n");
                    }
                }
                if (cause != null) {
                    sb.append(cause);
                }
                message = sb.toString();
            }
        }
        return message;
    }
}
