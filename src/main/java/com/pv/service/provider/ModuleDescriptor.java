/*
 * Describes a service together with the module that implements it, given either as a Class or as a
 * class name plus an optional ClassLoader, and turns that description into a live
 * ModuleConnection. instantiate resolves the class, wraps a ServiceBase subclass in a
 * ServiceBase.Module descriptor and recurses, and otherwise builds the module through
 * ServiceModule.create with this descriptor.
 */
package com.pv.service.provider;

import android.content.Context;

import com.pv.service.ServiceException;
import com.pv.service.ServiceSpec;
import com.pv.service.ServiceVersion;
import com.pv.service.provider.ServiceModule.ModuleCallback;
import com.pv.service.provider.ServiceModule.ModuleConnection;

public final class ModuleDescriptor extends ServiceSpec
{
	public final ClassLoader classLoader;
	public final String moduleClassName;
	/**
	 * Set only by the Class-based constructor; when it is non-null, instantiate uses it directly
	 * and loads nothing.
	 */
	public final Class<?> moduleClass;
	public final Object moduleData;

	public static ModuleDescriptor createDefault()
	{
		// Default registration: interface Class.class, with no name, versions or data. The module
		// is ServiceBase.Module and its module data is ClassService, so instantiate builds a
		// Module that in turn creates a ClassService.
		return new ModuleDescriptor(Class.class, null, null, null, null, ServiceBase.Module.class, ServiceBase.ClassService.class);
	}

	/**
	 * Copies everything but the data through the name-based constructor, so the copy has
	 * moduleClass null and instantiate loads the class again by name through the copied loader.
	 */
	public ModuleDescriptor(ModuleDescriptor descriptor, Object data)
	{
		this(descriptor.type, descriptor.name, descriptor.version, descriptor.minVersion, data,
			 descriptor.classLoader, descriptor.moduleClassName, descriptor.moduleData);
	}

	public ModuleDescriptor(Class<?> serviceInterface, String name, ServiceVersion version, ServiceVersion minVersion, Object data,
		ClassLoader classLoader, String moduleClassName, Object moduleData)
	{
		super(serviceInterface, name, version, minVersion, data);

		if (moduleClassName == null || moduleClassName.length() == 0)
			throw new IllegalArgumentException("no moduleClass!");

		this.classLoader = classLoader;
		this.moduleClassName = moduleClassName;
		this.moduleClass = null;
		this.moduleData = moduleData;
	}
	
	public ModuleDescriptor(Class<?> serviceInterface, String name, ServiceVersion version, ServiceVersion minVersion, Object data,
		Class<?> moduleClass, Object moduleData)
	{
		super(serviceInterface, name, version, minVersion, data);

		if (!ServiceModule.class.isAssignableFrom(moduleClass) && !ServiceBase.class.isAssignableFrom(moduleClass))
			throw new IllegalArgumentException(moduleClass.getName() + " is not a ServiceModule or ServiceBase!");

		// use the moduleClass' own classloader to load the moduleClass.

		this.classLoader = moduleClass.getClassLoader();
		this.moduleClassName = moduleClass.getName();
		this.moduleClass = moduleClass;
		this.moduleData = moduleData;
	}

	public ModuleConnection instantiate(Context context, ModuleCallback callback) throws ServiceException
	{
		try
		{
			Class<?> clazz;

			// Lookup order is the stored Class, then the given loader, then Class.forName.
			if (moduleClass != null)
				clazz = moduleClass;
			else if (classLoader != null)
				clazz = classLoader.loadClass(moduleClassName);
			else
				clazz = Class.forName(moduleClassName);

			// A ServiceBase subclass becomes the module data of a new ServiceBase.Module
			// descriptor with this descriptor's data. Module is a ServiceModule, so the recursive call ends on
			// its next pass.
			if (ServiceBase.class.isAssignableFrom(clazz))
			{
				// a ServiceBase is wrapped in a ServiceBase.Module (which is wrapped in a
				// ModuleDescriptor) to make it plug-and-play.

				ModuleDescriptor descriptor = new ModuleDescriptor(this.type, this.name, this.version, this.minVersion, this.providerID, ServiceBase.Module.class, clazz);

				return descriptor.instantiate(context, callback);
			}

			// Any other class is treated as a ServiceModule. The cast is unchecked, so a class
			// without a public (Context, ModuleDescriptor) constructor fails inside create and is
			// wrapped below.
			return ServiceModule.create((Class<? extends ServiceModule>) clazz, context, this, callback);
		}
		catch (ServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw ServiceException.wrap(e, this);
		}
	}

	@Override
	protected void appendFields(StringBuilder toString)
	{
		super.appendFields(toString);

		// The label shows how the module was given, but the value is the class name in both cases,
		// e.g. moduleClassName=a.b.C;
		if (moduleClass != null)
			toString.append("moduleClass=");
		else
			toString.append("moduleClassName=");
		toString.append(moduleClassName);
		toString.append(';');

		if (moduleData != null)
		{
			toString.append("moduleData=");
			toString.append(moduleData);
			toString.append(';');
		}
	}

}
