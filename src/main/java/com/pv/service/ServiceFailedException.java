/*
 * A ServiceException that carries only a message and a cause, with no service attached.
 */
package com.pv.service;

public class ServiceFailedException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ServiceFailedException() {
    }

    public ServiceFailedException(String s, Throwable e) {
        super(s, e);
    }
}
