/*
 * Gives static access to the service system through one process-wide Factory. connect and
 * listServices delegate to it, and loadServices builds a ServiceManager from the bundled
 * services.xml that the caller can install with setFactory. connect fails with
 * IllegalStateException until a factory is set, while listServices only logs and returns an empty
 * array.
 */
package com.pv.service.provider;

import android.content.Context;

import com.pv.service.ServiceException;
import com.pv.service.ServiceNotFoundException;
import com.pv.service.ServiceSessionSpec;
import com.pv.service.ServiceSpec;
import com.pv.service.impl.ServiceManager;
import com.pv.utils.Logger;

public abstract class ServiceConnection2
{
	/*****************
	 * Static API
	 *****************/

	private static Factory factory;
	
	public static void setFactory(Factory factory)
	{
		ServiceConnection2.factory = factory;
	}
	
	public static Factory getFactory()
	{
		return factory;
	}
	
	public static interface Factory
	{
		ServiceConnection2 connect(ServiceSessionSpec requestedService, boolean autoConnect, Listener listener) throws ServiceNotFoundException;
	
		/**
		 * List all available services.
		 */
		ServiceSpec[] listServices();

	}
	
	public static interface Listener
	{
		void onConnected(ServiceConnection2 connection);
		void onFailed(ServiceConnection2 connection, ServiceException exception);
	}
	
	public static ServiceConnection2 connect(ServiceSessionSpec requestedService, boolean autoConnect, Listener listener) throws ServiceNotFoundException
	{
		if (factory == null)
			throw new IllegalStateException("ServiceConnection.Factory never set.");
		return factory.connect(requestedService, autoConnect, listener);
	}
	
	/**
	 * List all available services, or none if no factory has been set.
	 */
	public static ServiceSpec[] listServices()
	{
		if (factory == null)
		{
			Logger.warn("service", "Attempting to list services before ServiceConnection.Factory is set.");
			return new ServiceSpec[0];
		}
		else
			return factory.listServices();
	}

	/**
	 * Does not install the returned factory; pass it to setFactory before calling connect.
	 */
	public static Factory loadServices(Context context) throws ServiceException
	{
		ServiceManager factory = new ServiceManager(context, ServiceManager.TraceMode.NONE);

		// The default ClassService registration is added before the file is read.
		factory.addRegistration(ModuleDescriptor.createDefault());

		try
		{
			Logger.info("service","loading services.xml...");
			// The relative name resolves against this class's package. Any failure while reading
			// or parsing is logged and rethrown as a ServiceException.
			factory.load(ServiceConnection2.class.getResourceAsStream("services.xml"));
			Logger.info("service","services.xml loaded");
		}
		catch (Exception e)
		{
			Logger.error("service", "Failed to initialize ServiceManager from services.xml", e);
			throw new ServiceException("Could not load services.xml", e);
		}

		return factory;
	}
	
	/*****************
	 * Public API
	 *****************/

	/**
	 * @return the service this connection gives access to.
	 */
	public abstract Object getTarget();

	/**
	 * Open or re-open the connection.
	 *
	 * @throws ServiceException if the connection cannot be opened or
	 * re-opened.
	 */
	public abstract boolean open() throws ServiceException;
	
	/**
	 * Close the connection.
	 */
	public abstract void close();
}
