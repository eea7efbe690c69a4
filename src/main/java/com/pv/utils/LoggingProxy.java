/*
 * Wraps an object in a java.lang.reflect.Proxy that forwards each call to it and writes Logger
 * messages, under a tag, around the calls chosen by name. create builds the wrapper, and the
 * constructor resolves those names against the target class's interfaces. LoggingHandler.invoke
 * then sends each call either straight through or through the logging path. The proxy implements
 * only the interfaces that the target's class declares itself, so T should be one of those
 * interfaces.
 */
package com.pv.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public class LoggingProxy {
	public static <T> T create(T obj,String tag,boolean verbose,String... methods) {
		LoggingProxy p = new LoggingProxy(obj, tag, verbose, methods);
		@SuppressWarnings("unchecked")
		T t = (T) p.proxy;
		
		return t;
	}
	
	private class LoggingHandler implements InvocationHandler {
		public Object invoke(Object proxy, Method method,Object[] args) throws Throwable {
			Object returnValue = null;
			String shortMsg;
			String msg;
			
			// With no method names given, every call except toString is logged; otherwise only
			// calls whose Method was registered by interceptMethods are logged.
			if(LoggingProxy.this.interceptedMethods.isEmpty()?method.getName().equals("toString"):!LoggingProxy.this.interceptedMethods.containsKey(method)) {
				try {
					returnValue = method.invoke(LoggingProxy.this.target, args);
				} catch(InvocationTargetException ex) {
					// Rethrowing the cause lets callers see the target's own exception rather than
					// the reflection wrapper.
					throw ex.getCause();
				}
			} else {
				StringBuilder builder = new StringBuilder();
				
				builder.append(method.getName());
				builder.append("(");
				// For add(3, 4) with logArguments set, the entry message is "add(34)" and the
				// later messages use "add(...)". Without it both read "add(...)", and a call with
				// no arguments reads "add()".
				if(LoggingProxy.this.logArguments && args != null && args.length != 0) {
					for(Object arg : args)
					builder.append(arg);
				} else if(args != null && args.length != 0)
					builder.append("...");
				builder.append(")");
				
				shortMsg = builder.toString();
				if(LoggingProxy.this.logArguments && args != null && args.length != 0) {
					builder = new StringBuilder();
					builder.append(method.getName());
					builder.append("(");
					builder.append(args.length==0?"":"...");
					builder.append(")");
					msg=builder.toString();
				} else
					msg = shortMsg;
				
				Logger.verbose(LoggingProxy.this.name, shortMsg);
				
				
				try {
					returnValue = method.invoke(LoggingProxy.this.target, args);
				} catch(Throwable ex) {
					// The failure is logged together with the call's message, then the
					// underlying exception is rethrown.
					if(ex instanceof InvocationTargetException)
						ex = ex.getCause();
					Logger.debug(LoggingProxy.this.name, msg+" threw "+ex.getClass().getSimpleName(), ex);
					throw ex;
				}

				if(LoggingProxy.this.logArguments && method.getReturnType() != Void.class) {
					Logger.verbose(LoggingProxy.this.name, msg+" returned "+returnValue);
				} else {
					Logger.verbose(LoggingProxy.this.name, msg+" returned");
				}
			}
			
			return returnValue;
		}
	}
	
	private Object target;
	private String name;
	private HashMap<Method,Object> interceptedMethods = new HashMap<Method,Object>();
	private Object proxy;
	private boolean logArguments;
	
	private LoggingProxy(Object obj,String tag,boolean verbose,String... methods) {
		// getInterfaces lists only interfaces declared by the class itself, not those of its
		// superclasses.
		if(obj.getClass().getInterfaces().length==0)
			throw new IllegalArgumentException("Object does not implement any interfaces!");
		if(tag == null)
			tag = obj.getClass().getSimpleName();

		this.target = obj;
		this.name = tag;
		this.logArguments=verbose;
		
		if(methods != null)
			interceptMethods(methods);
		
		this.proxy = Proxy.newProxyInstance(obj.getClass().getClassLoader(),obj.getClass().getInterfaces(),new LoggingHandler());
	}
	private void interceptMethods(String... methods) {
		for(String methodName : methods) {
			boolean found=false;
			
			// Every overload with a matching name in every interface is registered.
			for(Class<?> iface : this.target.getClass().getInterfaces())
				for(Method m : iface.getMethods())
					if(m.getName().equals(methodName)) {
						this.interceptedMethods.put(m, m);
						found=true;
					}
			if(!found)
				throw new IllegalArgumentException("No such method: "+methodName);
		}
	}
}
