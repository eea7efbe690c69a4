package com.pv.service.provider;

import android.content.Context;

import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceException;
import com.pv.service.ServiceTag;

import java.lang.reflect.InvocationTargetException;

/**
 * This is an abstract base class. Sub-classes should implement
 * onCreate(), onDestroy(), onAttach(ServiceProvider), onStart(ServiceProvider),
 * and onStop(ServiceProvider).<p>
 *
 * <b>NOTES:</b><dd>
 * <dd> Sub-classes MUST define a constructor that takes a Context and a ModuleDescriptor.
 * <dd> Sub-classes may override onError() to handle error events.
 *
 */
public abstract class ServiceModule implements ServiceTag
{
	private Context context;
	private ModuleDescriptor descriptor;
	private ServiceDependencies dependencies;
	private boolean enabled = true;
	/**
	 * Set once getDependencies hands out the dependencies. After that, setDependencies throws.
	 */
	private boolean locked;

	/**
	 * create sets both only after the constructor returns, so notify calls made from the
	 * constructor do nothing.
	 */
	private ModuleCallback callback;
	private ModuleConnectionImpl connection;

	/**
	 * ServiceModule subclasses MUST provide a Constructor with this exact argument list, or
	 * create() will fail!
	 */
	public ServiceModule(Context context, ModuleDescriptor descriptor)
	{
		this.context = context;
		this.descriptor = descriptor;
		this.dependencies = new ServiceDependencies(this);
	}

	protected final ModuleDescriptor getDescriptor()
	{
		return descriptor;
	}

	/**
	 * For subclasses to call from the constructor; can't be called after locked.
	 *
	 * @throws IllegalStateException if called after locked.
	 */
	protected final void setDependencies(ServiceDependencies dependencies)
	{
		if (locked)
			throw new IllegalStateException("Trying to set dependencies after they have been locked.");
		this.dependencies = dependencies;
	}

	/********************************************************************
	 * Settings for subclasses to override. Be sure to call notify___().
	 ********************************************************************/

	protected void onCreate() throws Exception
	{
		// By default, creation succeeds at once.
		notifyCreated();
	}
	
	protected void onDestroy()
	{
		notifyDestroyed();
	}
	
	protected void onError(ServiceException exception)
	{
		// Do nothing!
	}
	
	protected void onAttach(ServiceProvider provider) throws Exception
	{
		// By default the module provides itself as its service.
		provider.setData(this);
	}

	protected void onStart(ServiceProvider provider) throws Exception
	{
		// Report that the start was successful.
		provider.onStarted();
	}

	protected void onStop(ServiceProvider provider)
	{
		provider.onStopped();
	}

	protected void onFailure(ServiceProvider provider, ServiceException exception)
	{
		// Do nothing!
	}

	
	/*********************************************************************
	 * Base Class Methods
	 *********************************************************************/
    
	
	public final boolean isEnabled()
	{
		return enabled;
	}
	
	
	/*********************************************************************
	 * Callbacks for subclass to call as appropriate; you MUST call notify___.
	 *********************************************************************/

	protected final void notifyCreated()
	{
		// A null callback means create never set one, and the event is dropped.
		if (callback != null)
			callback.onCreated(connection);
	}
	
	protected final void notifyDestroyed()
	{
		if (callback != null)
			callback.onDestroyed(connection);
	}
	
	/*****************************************************
	 * Static factory methods/interfaces for Loadable API
	 *****************************************************/

	public interface ModuleConnection
	{
		ServiceDependencies getDependencies() throws ServiceException;
		void create() throws ServiceException;
		void onDestroy();

		void onError(ServiceException exception);

		void onAttach(ServiceProvider provider) throws ServiceException;
		void onStart(ServiceProvider provider) throws ServiceException;
		void onStop(ServiceProvider provider);
		void onFailure(ServiceProvider provider, ServiceException exception);

		boolean isEnabled();
	}
	
	public interface ModuleCallback
	{
		void onCreated(ModuleConnection connection);
		void onDestroyed(ModuleConnection connection);
	}
	
	static ModuleConnection create(Class<? extends ServiceModule> moduleClass, Context context, ModuleDescriptor descriptor, ModuleCallback callback)
		throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		// getConstructor finds only a public constructor with exactly these parameter types.
		ServiceModule module = moduleClass.getConstructor(Context.class, ModuleDescriptor.class).newInstance(context, descriptor);
		
		module.connection = module.new ModuleConnectionImpl();
		module.callback = callback;
		
		return module.connection;
	}
	
	private final class ModuleConnectionImpl implements ModuleConnection
	{
		public ServiceDependencies getDependencies() throws ServiceException
		{
			// Handing out the dependencies freezes them for good.
			locked = true;
			return dependencies;
		}

		public void onError(ServiceException exception)
		{
			ServiceModule.this.onError(exception);
		}

		public void onAttach(ServiceProvider provider) throws ServiceException
		{
			try
			{
				ServiceModule.this.onAttach(provider);
			}
			catch (Exception e)
			{
				// Failures are wrapped with the provider's session info. create wraps with the
				// descriptor instead.
				throw ServiceException.wrap(e, provider.getInfo());
			}
		}

		public void onFailure(ServiceProvider provider, ServiceException exception)
		{
			ServiceModule.this.onFailure(provider, exception);
		}

		public void create() throws ServiceException
		{
			try
			{
				ServiceModule.this.onCreate();
			}
			catch (Exception e)
			{
				throw ServiceException.wrap(e, descriptor);
			}
		}

		public void onStart(ServiceProvider provider) throws ServiceException
		{
			try
			{
				ServiceModule.this.onStart(provider);
			}
			catch (Exception e)
			{
				throw ServiceException.wrap(e, provider.getInfo());
			}
		}

		public void onDestroy()
		{
			ServiceModule.this.onDestroy();
		}

		public void onStop(ServiceProvider provider)
		{
			// onStop and onDestroy are passed through unwrapped because they declare no checked
			// exceptions.
			ServiceModule.this.onStop(provider);
		}

		public boolean isEnabled()
		{
			return ServiceModule.this.isEnabled();
		}
	}
}
