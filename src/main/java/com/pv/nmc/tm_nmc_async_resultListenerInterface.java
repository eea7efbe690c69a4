/*
 * Generic callback in which T is the type of the result data, delivered together with the
 * request's error code.
 */
package com.pv.nmc;

/**
 * Receives the result of an asynchronous control point request.
 */
public interface tm_nmc_async_resultListenerInterface<T> {
	public void resultCallback(int requestId, int listenerId, T data, int error);
}
