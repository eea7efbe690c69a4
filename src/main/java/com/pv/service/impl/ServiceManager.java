/*
 * Keeps module registrations from addRegistration or a services.xml stream and hands out
 * connections to them. connect takes or creates the shared Instance and counts a reference. open()
 * runs the start (create, attach, load dependencies, onStart), and the module's onStarted or
 * onError ends it for every waiting connection. The last close() stops the instance, or marks it
 * to stop when a start is still running. Instance state lives under the instance lock, the
 * registration list and instance map under the manager lock.
 */
package com.pv.service.impl;

import android.content.Context;

import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceException;
import com.pv.service.ServiceLoader;
import com.pv.service.ServiceNotFoundException;
import com.pv.service.ServiceSessionSpec;
import com.pv.service.ServiceSpec;
import com.pv.service.ServiceVersion;
import com.pv.service.provider.ModuleDescriptor;
import com.pv.service.provider.ServiceConnection2;
import com.pv.service.provider.ServiceModule.ModuleCallback;
import com.pv.service.provider.ServiceModule.ModuleConnection;
import com.pv.service.provider.ServiceProvider;
import com.pv.utils.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The service container: it keeps the registered modules, and for each connection finds the first
 * registration matching the requested spec. One module instance is shared by all connections to
 * the same registration and session ID; it is created on the first open, its dependencies are
 * loaded into its binding, then it is started. It is stopped and destroyed when its last
 * connection closes.
 *
 * services.xml lists the registrations:
 * &lt;service interface="..." module="..." [name=".."] [version=".."] [minVersion=".."] [data=".."]/&gt;
 */
public class ServiceManager implements ServiceConnection2.Factory
{
	public static enum TraceMode { NONE, VERBOSE }

	private static final String TAG = "service";

	private final Context context;
	private final TraceMode trace;
	/**
	 * Searched in insertion order, so the earliest matching registration wins.
	 */
	private final List<ModuleDescriptor> registrations = new ArrayList<ModuleDescriptor>();
	/**
	 * Keyed by the list [descriptor, session ID]; list equality lets connections with equal
	 * session IDs share one instance.
	 */
	private final Map<List<Object>, Instance> instances = new HashMap<List<Object>, Instance>();

	public ServiceManager(Context context, TraceMode trace)
	{
		this.context = context;
		this.trace = trace;
	}

	public synchronized void addRegistration(ModuleDescriptor descriptor)
	{
		registrations.add(descriptor);
	}

	/**
	 * Adds a registration for each &lt;service&gt; element of the stream.
	 */
	public void load(InputStream servicesXml) throws Exception
	{
		if (servicesXml == null)
			throw new IllegalArgumentException("no services.xml");
		ClassLoader loader = getClass().getClassLoader();
		try
		{
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(servicesXml).getElementsByTagName("service");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element e = (Element) list.item(i);
				// The interface class is loaded without being initialized, and a missing class
				// ends the load. A missing name attribute gives an empty string, while data stays
				// null unless present.
				addRegistration(new ModuleDescriptor(Class.forName(e.getAttribute("interface"), false, loader), e.getAttribute("name"),
					version(e.getAttribute("version")), version(e.getAttribute("minVersion")), null,
					loader, e.getAttribute("module"), e.hasAttribute("data") ? e.getAttribute("data") : null));
			}
		}
		finally
		{
			// The stream is closed even when parsing fails; registrations added before the failure
			// remain.
			servicesXml.close();
		}
	}

	private static ServiceVersion version(String s)
	{
		// The DOM returns an empty string for a missing attribute, so an absent version becomes
		// null.
		return s.length() == 0 ? null : new ServiceVersion(s);
	}

	@Override
	public synchronized ServiceSpec[] listServices()
	{
		// Returns a copy taken under the lock.
		return registrations.toArray(new ServiceSpec[registrations.size()]);
	}

	@Override
	public ServiceConnection2 connect(ServiceSessionSpec requestedService, boolean autoConnect, ServiceConnection2.Listener listener)
		throws ServiceNotFoundException
	{
		synchronized (this)
		{
			for (ModuleDescriptor descriptor : registrations)
			{
				if (descriptor.matches(requestedService))
				{
					List<Object> key = Arrays.<Object>asList(descriptor, requestedService.sessionID);
					Instance instance = instances.get(key);
					// The first connection creates the instance, and later ones reuse it.
					if (instance == null)
						instances.put(key, instance = new Instance(key, descriptor, requestedService));
					// refs counts connections handed out, not opened, so a connection that is
					// never opened still keeps the instance until it is closed.
					instance.refs++;
					if (trace != TraceMode.NONE)
						Logger.debug(TAG, "connect " + requestedService + " to " + descriptor);
					return new Connection(instance, listener);
				}
			}
		}
		// Thrown outside the lock when no registration matches.
		throw new ServiceNotFoundException(requestedService);
	}

	/**
	 * NEW means not running, including after a failed start or a stop. STARTING means a start is
	 * under way. STARTED means onStarted has arrived.
	 */
	private enum State { NEW, STARTING, STARTED }

	/**
	 * One module instance and the provider it is given.
	 */
	private class Instance implements ServiceProvider, ModuleCallback, ServiceLoader.ServicesListener
	{
		final List<Object> key;
		final ModuleDescriptor descriptor;
		final ServiceSessionSpec info;
		/**
		 * Guarded by the manager lock; state, waiting and opener use the instance lock instead.
		 */
		int refs;
		State state = State.NEW;
		ModuleConnection module;
		/**
		 * Set by the module through setData and read by Connection.getTarget.
		 */
		Object service;
		/**
		 * The module can set this through setBinding; if it is still null after attach, it is
		 * taken from getDependencies.
		 */
		ServiceDependencies binding;
		ServiceLoader dependencies;
		/** Connections waiting for the start to end. */
		final List<Connection> waiting = new ArrayList<Connection>();
		/** The connection whose open() runs the start, on the thread that runs it. */
		Connection opener;
		/**
		 * Lets finish tell whether it is running inside that same open() call.
		 */
		Thread openerThread;
		/** Set when the last connection closes while the start goes on. */
		boolean stopRequested;

		Instance(List<Object> key, ModuleDescriptor descriptor, ServiceSessionSpec info)
		{
			this.key = key;
			this.descriptor = descriptor;
			this.info = info;
		}

		void start()
		{
			try
			{
				// Runs on the opening thread with no lock held; this instance serves as both the
				// module's callback and its provider.
				module = descriptor.instantiate(context, this);
				module.create();
				module.onAttach(this);
				if (binding == null)
					binding = module.getDependencies();
				if (binding == null)
				{
					// A null loader tells onServicesLoaded there were no dependencies to load.
					onServicesLoaded(null);
					return;
				}
				dependencies = new ServiceLoader(context, binding);
				dependencies.load(this, false, false);
			}
			catch (Exception e)
			{
				// Any failure during create, attach or dependency setup ends the start as failed.
				finish(ServiceException.wrap(e, info));
			}
		}

		@Override
		public void onServicesLoaded(ServiceLoader loader)
		{
			try
			{
				if (trace != TraceMode.NONE)
					Logger.debug(TAG, "starting " + descriptor);
				// The start does not end here; the module must call onStarted or onError, and both
				// lead to finish.
				module.onStart(this);
			}
			catch (ServiceException e)
			{
				finish(e);
			}
		}

		@Override
		public void onServicesFailed(ServiceLoader loader, ServiceException exception)
		{
			// Cleared before finish, so release() does not unload dependencies that failed to
			// load.
			dependencies = null;
			finish(ServiceException.wrap(exception, info));
		}

		/**
		 * Ends a start: the waiting connections hear of it, except the one whose open() is still
		 * running on this thread, which returns the result instead.
		 */
		void finish(ServiceException error)
		{
			// Connections to notify are collected under the lock and told after it is released, so
			// listener code runs without holding the instance lock.
			List<Connection> notify = new ArrayList<Connection>();
			boolean stopNow = false;
			synchronized (this)
			{
				// A second end of the same start, such as a repeated onStarted, is ignored.
				if (state != State.STARTING)
					return;
				// A failure returns to NEW so that a later open() can try again.
				state = error == null ? State.STARTED : State.NEW;
				for (Connection c : waiting)
				{
					// The opener is skipped only when finish runs inside its own open() on the
					// same thread; it gets the result in its error field, and open() returns or
					// throws it. Otherwise the opener is notified like the others.
					if (c != opener || openerThread != Thread.currentThread())
						notify.add(c);
					else
						c.error = error;
				}
				waiting.removeAll(notify);
				// If the last connection closed during the start, nobody is told. A successful
				// start is stopped at once, and a failed one is released below.
				if (stopRequested)
				{
					notify.clear();
					waiting.clear();
					stopNow = error == null;
					if (stopNow)
						state = State.NEW;
				}
			}
			if (stopNow)
			{
				module.onStop(this);
				// The release happens when the module reports onStopped.
				return;
			}
			if (error != null)
			{
				Logger.error(TAG, "service failed to start: " + descriptor, error);
				// The identity check keeps a newer instance under the same key from being removed.
				synchronized (ServiceManager.this)
				{
					if (instances.get(key) == this)
						instances.remove(key);
				}
				// Unloads dependencies and destroys the module; state is already NEW, so a later
				// open() starts over from scratch.
				release();
			}
			for (Connection c : notify)
			{
				c.error = error;
				// Connections without a listener only have the error recorded.
				if (c.listener == null)
					continue;
				if (error == null)
					c.listener.onConnected(c);
				else
					c.listener.onFailed(c, error);
			}
		}

		/**
		 * Called when the last connection closes. A started module is set to NEW and told to stop,
		 * and a NEW one is released at once. A start in progress is flagged, and finish stops it.
		 */
		void stop()
		{
			if (trace != TraceMode.NONE)
				Logger.debug(TAG, "stopping " + descriptor);
			synchronized (this)
			{
				if (state != State.STARTED)
				{
					if (state == State.NEW)
						release();
					else
						stopRequested = true;
					return;
				}
				state = State.NEW;
			}
			// Called outside the lock; release follows from onStopped.
			module.onStop(this);
		}

		/** Unloads the module's dependencies and destroys it. */
		void release()
		{
			// The fields are cleared as the calls are made, so a second release finds nothing to
			// unload or destroy.
			ServiceLoader d = dependencies;
			dependencies = null;
			if (d != null)
				d.unload(false);
			if (module != null)
				module.onDestroy();
			module = null;
		}

		// ServiceProvider

		@Override
		public Context getContext()
		{
			return context;
		}

		@Override
		public ServiceSessionSpec getInfo()
		{
			return info;
		}

		@Override
		public ModuleDescriptor getDescriptor()
		{
			return descriptor;
		}

		@Override
		public void setData(Object data)
		{
			service = data;
		}

		@Override
		public Object getService()
		{
			return service;
		}

		@Override
		public void setBinding(ServiceDependencies binding)
		{
			this.binding = binding;
		}

		@Override
		public void onError(ServiceException exception)
		{
			// During a start, an error fails the start. Afterwards it goes to module.onFailure, or
			// is dropped if the module was already released.
			boolean starting;
			synchronized (this)
			{
				starting = state == State.STARTING;
			}
			if (starting)
				finish(exception);
			else if (module != null)
				module.onFailure(this, exception);
		}

		@Override
		public void onStarted()
		{
			finish(null);
		}

		@Override
		public void onStopped()
		{
			// The module's report that it has stopped is the point at which dependencies are
			// unloaded and the module destroyed.
			release();
		}

		// ModuleCallback

		@Override
		public void onCreated(ModuleConnection connection)
		{
		}

		@Override
		public void onDestroyed(ModuleConnection connection)
		{
		}
	}

	/**
	 * A per-caller handle to a shared Instance; closing it drops one reference.
	 */
	private class Connection extends ServiceConnection2
	{
		final Instance instance;
		final ServiceConnection2.Listener listener;
		/**
		 * The start's outcome as recorded by finish.
		 */
		ServiceException error;
		boolean closed;

		Connection(Instance instance, ServiceConnection2.Listener listener)
		{
			this.instance = instance;
			this.listener = listener;
		}

		@Override
		public Object getTarget()
		{
			// Null until the module calls setData.
			return instance.service;
		}

		/**
		 * Returns true when the module is started; false when the start goes on and the listener
		 * will hear of its end.
		 */
		@Override
		public boolean open() throws ServiceException
		{
			Instance i = instance;
			synchronized (i)
			{
				if (closed)
					throw new IllegalStateException("connection closed");
				if (i.state == State.STARTED)
					return true;
				// Joining waiting before the STARTING check ensures finish will report to this
				// connection.
				i.waiting.add(this);
				if (i.state == State.STARTING)
					return false;
				// This call becomes the opener and runs the start itself.
				i.state = State.STARTING;
				i.opener = this;
				i.openerThread = Thread.currentThread();
			}
			// Runs without the instance lock, so other threads' open() and finish are not blocked
			// for the length of the start.
			i.start();
			synchronized (i)
			{
				i.opener = null;
				i.openerThread = null;
				// If still STARTING, the module will finish later and the listener will hear. If
				// finish already took this connection off waiting (notified from another thread,
				// or cleared by a stop request), false is returned too. Only when finish ran on
				// this thread is the connection still listed.
				if (i.state == State.STARTING || !i.waiting.remove(this))
					return false;
				// the start ended on this thread: its result is returned here
				if (error != null)
					throw error;
				return true;
			}
		}

		@Override
		public void close()
		{
			Instance i = instance;
			synchronized (ServiceManager.this)
			{
				// A second close is ignored, so one connection never drops two references.
				if (closed)
					return;
				closed = true;
				// Other connections still use the instance.
				if (--i.refs > 0)
					return;
				// Removed before stopping, so a new connect creates a fresh instance rather than
				// sharing one that is being stopped.
				if (instances.get(i.key) == i)
					instances.remove(i.key);
			}
			// Stops outside the manager lock, so module callbacks run while other connects and
			// closes can proceed.
			i.stop();
		}
	}
}
