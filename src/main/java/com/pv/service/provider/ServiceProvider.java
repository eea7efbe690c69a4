package com.pv.service.provider;

import android.content.Context;

import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceException;
import com.pv.service.ServiceSessionSpec;

/**
 * Gives a service its execution context and lets it report
 * start, stop and error events.
 */
public interface ServiceProvider
{
	public abstract Context getContext();

	public abstract ServiceSessionSpec getInfo();

	// Return null when the provider was not created by a ServiceModule.
	public abstract ModuleDescriptor getDescriptor();

	/**
	 * Stores the object that getService hands back.
	 */
	public abstract void setData(Object data);

	public abstract Object getService();

	public abstract void setBinding(ServiceDependencies binding);

	/***************************
	 * Service-to-module calls
	 ***************************/

	public abstract void onError(ServiceException exception);

	/**
	 * The service calls these to report lifecycle results. An error reported through onError can
	 * also end a pending start.
	 */
	public abstract void onStarted();

	public abstract void onStopped();
}
