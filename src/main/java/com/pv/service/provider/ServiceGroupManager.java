/*
 * Manages a group class whose public static fields hold live services. A static registry, keyed
 * weakly by class, maps each group class to one manager, and lookup initializes the class first so
 * its static registration has run. On start the manager locks its binding and copies each of its
 * own public @ServiceField fields into the same-named static field of the group class. On stop it
 * clears those fields and caches and binds itself afresh. getData exposes the binding's data map,
 * with keys translated through an EnumConverter when an enum key class is given.
 */
package com.pv.service.provider;

import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceException;
import com.pv.service.ServiceField;
import com.pv.utils.Logger;
import com.pv.utils.TranslatingMap;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ServiceGroupManager<SERVICE_GROUP_CLASS, SERVICE_KEY> extends ServiceBase
{
	private static WeakHashMap<Class<?>,ServiceGroupManager<?,?>> registry = new WeakHashMap();

	public static void register(Class<?> serviceClass, ServiceGroupManager<?,?> serviceManager)
	{
		if (serviceClass == null || serviceManager == null)
		{
			throw new NullPointerException("null argument in ServiceGroupManager.register()");
		}
		else if (registry.containsKey(serviceClass))
		{
			// Each class can have only one manager; a second register for it throws.
			throw new IllegalStateException("ServiceGroupManager already registered for "+serviceClass);
		}
		registry.put(serviceClass, serviceManager);
	}

	public static boolean isRegistered(Class<?> serviceClass)
	{
		try
		{
			// Initializing the class runs its static initializers, which may call register; a
			// missing class is only logged.
			Class.forName(serviceClass.getName(), true, serviceClass.getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			Logger.error("service","This shouldn't happen.",e);
		}

		return registry.containsKey(serviceClass);
	}

	static ServiceGroupManager<?,?> lookup(Class<?> serviceClass)
	{
		try
		{
			Class.forName(serviceClass.getName(), true, serviceClass.getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			Logger.error("service","This shouldn't happen.",e);
		}

		return registry.get(serviceClass);
	}

	/*************************
	 *  Public instance stuff
	 *************************/
	
	// keep track of whether this ServiceManager is running
	private boolean running = false;
	
	private Class<SERVICE_GROUP_CLASS> groupClass;
	private TranslatingMap.Converter<SERVICE_KEY, String> keyConverter;
	
	private ServiceDependencies binding2;
	private Map<SERVICE_KEY,Object> view;
	private Map<SERVICE_KEY,Object> data;

	public ServiceGroupManager(Class<SERVICE_GROUP_CLASS> serviceGroupClass, Class<SERVICE_KEY> enumClass)
	{
		// Starts without a provider; ClassService supplies one later through setProvider.
		super((ServiceProvider) null);
		if (serviceGroupClass == null)
		{
			throw new NullPointerException("null serviceGroupClass argument in ServiceGroupManager constructor");
		}
		groupClass = serviceGroupClass;

		if (enumClass == String.class)
		{
			// No need for a key converter; the Map keys will be Strings
		}
		else if (enumClass.isEnum())
		{
			keyConverter = new TranslatingMap.EnumConverter(enumClass);
		}
		else
		{
			throw new IllegalArgumentException("enumClass must be String.class, an enum Class, or null.");
		}
	}
	
	protected void registerSelf()
	{
		setService(this);
	}
	
	/**
	 * Created lazily through registerSelf, which reaches resolveNavigation below via setService.
	 */
	public final ServiceDependencies getBinding()
	{
		if (binding2 == null)
			registerSelf();
		return binding2;
	}

	@Override
	protected void resolveNavigation(ServiceDependencies navigation)
	{
		binding2 = navigation;
		super.resolveNavigation(binding2);
	}

	public final boolean isRunning()
	{
		return running;
	}
	
	public final Map<SERVICE_KEY,Object> getData()
	{
		try
		{
			// Built once and cached until doStop. With an enum key class, each key given to the
			// map goes through the EnumConverter before the underlying data map is used.
			if (data == null)
				if (keyConverter != null)
					data = new TranslatingMap<>(getBinding().getDataMap(), keyConverter, new TranslatingMap.IdentityConverter());
				else
					data = (Map<SERVICE_KEY,Object>) getBinding().getDataMap();
			return data;
		}
		catch (ServiceException e)
		{
			Logger.error("service", "error creating the data map", e);
			throw new IllegalStateException("error creating the data map", e);
		}
	}
	
	/* -------------------------------------------------------------
	 * Internal plumbing supporting the ServiceGroup's Service fields
	 * ------------------------------------------------------------- */
	
	@Override
	protected void doStart() throws Exception
	{
		getBinding().lock();

		// Now do all the fields.
		for (Field field : getClass().getFields())
		{
			if (field.isAnnotationPresent(ServiceField.class))
			{
				try
				{
					field.setAccessible(true);
					// The group class must declare a public static field of the same name, and
					// set(null, ...) writes that static value. The first failure aborts the start
					// and leaves the fields copied before it set.
					groupClass.getField(field.getName()).set(null, field.get(this));

				}
				catch (Exception e)
				{
					String s = "unable to transfer service for field " + field.getName() + ".";
					Logger.error("service", s, e);
					throw new ServiceException(s, e);
				}
			}
		}

		// Marked running only after every field was copied.
		running = true;
		notifyStarted();
	}

	@Override
	protected void doStop()
	{
		running = false;

		data = null;
		view = null;
		binding2 = null;
		// Now do all the fields.
		for (Field field : getClass().getFields())
		{
			if (field.isAnnotationPresent(ServiceField.class))
			{
				try
				{
					groupClass.getField(field.getName()).set(null, null);
				}
				catch (Exception e)
				{
					Logger.error("service", "unable to null service for field " + field.getName() + ".", e);
				}
			}
		}

		// Binds a fresh ServiceDependencies so that getBinding and getData work again after the
		// stop.
		registerSelf();

		notifyStopped();
	}
}
