/*
 * Runs a service either on its own or inside a module. start and stop call doStart and doStop
 * under the object's monitor. When asked to wait, they block until the private ProviderImpl flips
 * the shared started or stopped flag through onStarted, onError or onStopped. Module instead
 * builds the subclass reflectively in onAttach and forwards start, stop and failure to it.
 * ClassService hands a class-based session to the ServiceGroupManager registered for that class,
 * or else binds the class's own dependencies.
 */
package com.pv.service.provider;

import android.content.Context;

import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceException;
import com.pv.service.ServiceSessionSpec;
import com.pv.service.ServiceTag;
import com.pv.utils.Logger;

import java.lang.reflect.Constructor;

/**
 * Base for a service run by a ServiceProvider. start and stop run it on its own with an internal
 * provider. Module runs it under a module's provider instead.
 */
public abstract class ServiceBase implements ServiceTag
{
	private ServiceProvider provider;
	/**
	 * Whichever binding is current is pushed to the provider each time either of them changes.
	 */
	private ServiceDependencies binding;
	
	/**
	 * started and stopped are written by ProviderImpl under this object's lock and read by the
	 * wait loops; startError carries an onError report out of start.
	 */
	private boolean started;
	private ServiceException startError;
	
	private boolean stopped;

	public ServiceBase(ServiceProvider provider)
	{
		this.provider = provider;
		this.binding = new ServiceDependencies(this);
		if (provider != null)
			provider.setBinding(binding);
	}

	final void setProvider(ServiceProvider provider) {
		this.provider = provider;
		if (provider != null)
			provider.setBinding(binding);
	}

	/**
	 * With asynch true, started begins false and the loop waits, releasing the lock, until
	 * onStarted or onError runs, either from doStart itself or from another thread once the lock
	 * is free. With asynch false, the call returns right after doStart. An error reported through
	 * onError is rethrown after the lock is released.
	 */
	protected void start(Context context, Object data, boolean asynch) throws ServiceException
	{
		// A fresh ProviderImpl replaces any provider given earlier; its setBinding ignores the
		// binding.
		provider = new ProviderImpl(context, data);

		started = !asynch;
		startError = null;
		synchronized(this)
		{
			try
			{
				doStart();
				while (!started) wait();
			}
			catch (Exception e2)
			{
				throw ServiceException.wrap(e2, null);
			}
		}
		
		if (startError != null)
			throw startError;
	}

	protected void stop(boolean asynch)
	{
		// Same handshake as start, but failures here are only logged, never thrown.
		stopped = !asynch;
		synchronized(this)
		{
			try
			{
				doStop();
				while (!stopped) wait();
			}
			catch (Exception e2)
			{
				Logger.info("service","exception in doStop",e2);
			}
		}
	}

	/***********************
	 *  Single-Service API
	 ***********************/

	protected final ServiceProvider getProvider()
	{
		return provider;
	}

	protected final Context getContext()
	{
		return provider == null ? null : provider.getContext();
	}

	protected final ServiceSessionSpec getServiceInfo()
	{
		return provider == null ? null : provider.getInfo();
	}

	protected void resolveNavigation(ServiceDependencies binding)
	{
		this.binding = binding;
		if (provider != null)
			provider.setBinding(binding);
	}

	protected final void setService(ServiceTag self)
	{
		resolveNavigation(new ServiceDependencies(self));
	}
	
	protected void onServiceError(ServiceException exception)
	{
	}

	/**
	 * An override must end with notifyStarted or reportError, or a start with asynch true waits
	 * forever.
	 */
	protected void doStart() throws Exception
	{
		notifyStarted();
	}

	protected void doStop()
	{
		notifyStopped();
	}

	protected final void notifyStarted()
	{
		provider.onStarted();
	}

	protected final void reportError(Throwable t)
	{
		// Under ProviderImpl this ends a pending start, which then throws the error.
		ServiceException e = ServiceException.wrap(t, getServiceInfo());
		provider.onError(e);
	}

	protected final void notifyStopped()
	{
		provider.onStopped();
	}

	/*********************************************
	 * Implementation for class-based ServiceBase
	 *********************************************/

	static class ClassService extends ServiceBase
	{
		private ServiceGroupManager<?,?> manager;
		
		public ClassService(ServiceProvider provider)
		{
			super(provider);
			
			// The session ID of a class-based session is the abstract class itself.
			Class<?> abstractClass = (Class)getServiceInfo().sessionID;
			
			// See if we've already installed a concrete manager for this class.
			manager = ServiceGroupManager.lookup(abstractClass);
			// lookup first initializes the class, so a static block that registers its manager
			// runs before this check. The manager then uses this ClassService's provider and
			// receives its start and stop.
			if (manager != null)
				manager.setProvider(getProvider()); // Let the manager use the ClassService's provider.
			else // otherwise bind dependencies for the class itself.
				resolveNavigation(ServiceDependencies.forClass(abstractClass));
		}

		protected void doStart() throws Exception
		{
			if (manager != null)
				manager.doStart();
			else
				notifyStarted();
		}

		protected void doStop()
		{
			if (manager != null)
				manager.doStop();
			else
				notifyStopped();
		}

		protected void onServiceError(ServiceException exception)
		{
			if (manager != null)
				manager.onServiceError(exception);
		}

		public String toString()
		{
			return getClass().getName()+"("+getServiceInfo().sessionID+")";
		}
	}

	/*************************
	 * ServiceModule wrapper
	 *************************/

	static class Module extends ServiceModule
	{
		public Module(Context context, ModuleDescriptor descriptor)
		{
			super(context, descriptor);
			// Clears the module's own dependencies so its connection hands out null. This must
			// happen here, before getDependencies locks them.
			setDependencies((ServiceDependencies) null);
		}

		protected void onAttach(ServiceProvider provider) throws Exception
		{
			Object data = getDescriptor().moduleData;
			Class ic = null;
			// The module data is the ServiceBase subclass, given as a Class (from
			// ModuleDescriptor.instantiate) or as a class name.
			if (data instanceof String)
			{
				ic = Class.forName((String) data);
			}
			else if (data instanceof Class)
			{
				ic = (Class) data;
			}
			else
			{
				throw new IllegalArgumentException("Module data for a ServiceBase.Module is not a String or a Class.");
			}

			// getConstructor needs a public constructor taking only a ServiceProvider. The new
			// instance pushes its binding into this provider, and setData makes it the service
			// that onStart, onStop and onFailure fetch back.
			Constructor klazz = ic.getConstructor(ServiceProvider.class);
			ServiceBase sb = (ServiceBase)klazz.newInstance(provider);
			provider.setData(sb);
		}

		protected void onFailure(ServiceProvider provider, ServiceException exception)
		{
			ServiceBase sb = (ServiceBase) provider.getService();
			sb.onServiceError(exception);
		}

		protected void onStart(ServiceProvider provider) throws Exception
		{
			ServiceBase sb = (ServiceBase) provider.getService();
			sb.doStart();
		}

		protected void onStop(ServiceProvider provider)
		{
			ServiceBase sb = (ServiceBase) provider.getService();
			sb.doStop();
		}

		public String toString()
		{
			return getClass().getName() + "(" + getDescriptor() + ")";
		}
	}

	/************************
	 * Provider Implementation
	 ************************/

	private class ProviderImpl implements ServiceProvider
	{
		private Context context;
		private ServiceSessionSpec info;

		private ProviderImpl(Context context, Object data)
		{
			this.context = context;
			info = new ServiceSessionSpec((Class) null, null, null, null, null, null, data);
		}

		public Context getContext()
		{
			return context;
		}

		public ServiceSessionSpec getInfo()
		{
			return info;
		}

		public ModuleDescriptor getDescriptor()
		{
			return null;
		}

		public void setData(Object data)
		{
		}

		public Object getService()
		{
			return ServiceBase.this;
		}

		public void setBinding(ServiceDependencies binding)
		{
			// just ignore this; it's already set in the ServiceBase
		}

		public void onStarted()
		{
			synchronized(ServiceBase.this)
			{
				started = true;
				ServiceBase.this.notifyAll();
			}
		}

		public void onError(ServiceException exception)
		{
			synchronized(ServiceBase.this)
			{
				// An error also ends the start, so start stops waiting and rethrows it.
				started = true;
				startError = ServiceException.wrap(exception, null);
				ServiceBase.this.notifyAll();
			}
		}

		public void onStopped()
		{
			synchronized (ServiceBase.this)
			{
				stopped = true;
				ServiceBase.this.notifyAll();
			}
		}
	}
}
