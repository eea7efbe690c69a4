package com.pv.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

/**
 * Implementation of a set of observers whose proxy, when one of its methods is called,
 * sends the call out to all the members of the set.
 *
 * This implementation uses a dynamic proxy (java.lang.reflect.Proxy) to take
 * control of any method call on the proxy and forward it on to each element in
 * the set. Optional executors can be used to pick which thread dispatches the
 * call and which threads execute the call on the elements of the collection.
 * By default (i.e. 'null' when not provided to the constructor) the calls are
 * made synchronously on the caller's thread. Calls on the proxy return a default
 * value (null, false or zero).
 */
public class ObserverSet<OBSERVER> implements Set<OBSERVER> {

  /** Thread-safe container of all observers. */
  private Set<OBSERVER> observers;

  /** Proxy object to be placed between the subject and the observer. */
  private OBSERVER proxy;

  /** If non-null, runs the dispatch of proxy calls; otherwise they are dispatched on the caller's thread. */
  private Executor proxyExecutor;
  
  /** If non-null, runs each observer notification; otherwise observers are notified on the dispatching thread. */
  private Executor notifyExecutor;

  /** Invocation handler that takes any call to the proxy and sends it out to all the observers. */
  private class ProxyHandler implements InvocationHandler {
    public Object invoke(Object unused, final Method m, final Object[] args) {
      // With no observers, nothing is dispatched and no executor task is created.
      if (!observers.isEmpty()) {
        if (proxyExecutor == null) {
          dispatch(m, args);
        } else {
          proxyExecutor.execute(new Runnable() {
            public void run() {dispatch(m, args);}});
        }
      }
      
      // Callers never see observer results. Proxy also routes equals, hashCode and toString
      // through here, so they return false, 0 and null.
      return defaultValue(m.getReturnType());
    }
  }
  
  /**
   * Constructs a new object whose proxy notifies all observers synchronously on the caller's thread.
   */
  public ObserverSet(final Class<OBSERVER> cls) {
    this(cls, null, null);
  }

  /** Constructs a new object. */
  public ObserverSet(final Class<OBSERVER> cls, Executor proxyExec, Executor notifyExec) {
    // checkedSet throws ClassCastException on adding a non-cls element. The copy-on-write set lets
    // dispatch iterate a snapshot while observers are added or removed.
    observers = Collections.checkedSet(new CopyOnWriteArraySet<OBSERVER>(), cls);
    // Proxy requires cls to be an interface.
    proxy = (OBSERVER) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, new ProxyHandler());
    setProxyExecutor(proxyExec);
    setNotifyExecutor(notifyExec);
  }
  
  /** Returns the local dynamic proxy that all clients talk to. */
  public OBSERVER getProxy() {return proxy;}
  
  public boolean add(OBSERVER elem) {return observers.add(elem);}
  public boolean addAll(Collection<? extends OBSERVER> elems) {return observers.addAll(elems);}
  public void clear() {observers.clear();}
  public boolean contains(Object elem) {return observers.contains(elem);}
  public boolean containsAll(Collection<?> elems) {return observers.containsAll(elems);}
  public boolean isEmpty() {return observers.isEmpty();}
  public Iterator<OBSERVER> iterator() {return observers.iterator();}
  public boolean remove(Object elem) {return observers.remove(elem);}
  public boolean removeAll(Collection<?> elems) {return observers.removeAll(elems);}
  public boolean retainAll(Collection<?> elems) {return observers.retainAll(elems);}
  public int size() {return observers.size();}
  public Object[] toArray() {return observers.toArray();}
  public <T extends Object> T[] toArray(T[] data) {return observers.toArray(data);}
  public void setProxyExecutor(Executor pe) {proxyExecutor = pe;}
  public void setNotifyExecutor(Executor ne) {notifyExecutor = ne;}
  
  /** Helper to invoke a method on an observer and log the event. */
  private void invokeObserver(final OBSERVER obs, final Method m, final Object[] args) {
    try {
      // Failures, including an exception thrown by the observer, are logged so that the remaining
      // observers are still notified.
      m.invoke(obs, args);
    } catch (Exception exc) {
      Logger.warn("ObserverSet", "error notifying observer", exc);
    }
  }

  /** Helper method to dispatch the method invocation event to all clients of the object. */
  private void dispatch(final Method m, final Object[] args) {
    for (final OBSERVER observer : observers) {
      if (notifyExecutor == null) {
        invokeObserver(observer, m, args);
      } else {
        notifyExecutor.execute(new Runnable() {
          // Every task shares the same args array.
          public void run() {invokeObserver(observer, m, args);}});
      }
    }
  }

  /** Returns the default value for the given return type: zero or false for primitives, null otherwise. */
  private static Object defaultValue(final Class<?> retType) {
    Object retVal = null;
    
    // void and reference return types get null.
    if (retType != void.class && retType.isPrimitive()) {
      if (retType == boolean.class) {
        retVal = Boolean.FALSE;
      } else if (retType == int.class) {
        retVal = new Integer(0);
      } else if (retType == byte.class) {
        retVal = new Byte((byte) 0);
      } else if (retType == char.class) {
        retVal = new Character((char) 0);
      } else if (retType == short.class) {
        retVal = new Short((short) 0);
      } else if (retType == long.class) {
        retVal = new Long(0l);
      } else if (retType == float.class) {
        retVal = new Float(0.0f);
      } else if (retType == double.class) {
        retVal = new Double(0.0d);
      }
    }

    return retVal;
  }
}
