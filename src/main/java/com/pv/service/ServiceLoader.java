/*
 * Fills the slots of a ServiceDependencies object by connecting one provider per slot and then
 * opening the slots in index order. load creates all the connections, either on a new thread or
 * inline. loadNext then walks the slots, and a connection that does not open at once pauses the
 * walk until ProviderCallback resumes it. A failed slot goes to handleFailure, which either lets
 * loading continue or ends it with an unload. State moves forward through the State values, and
 * the result goes to a listener, possibly posted to the caller's Looper, or wakes a thread blocked
 * in loadBlocking.
 */
package com.pv.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.pv.service.provider.ServiceConnection2;
import com.pv.utils.Logger;

/**
 * Allows and object to automatically fill the values in a ServicesDependencies object by
 * requesting services from a service provider.
 * <p />
 * Call 'load' to begin loading the services. Call 'unload' when to unload the services.
 * <p/>
 * Note: Instance of this object are not safe for use between multiple threads.
 *
 * @see ServiceDependencies
 */
public final class ServiceLoader {

    /**
     * A listener gets at most one of these callbacks per load, because the loader clears its
     * listener reference before making the call.
     */
    public static interface ServicesListener {
        /**
         * Called when all services have been loaded.
         *
         * @param loader The service loader.
         */

        void onServicesLoaded(ServiceLoader loader);

        /**
         * Called when a requested service failed to load.
         *
         * @param loader The service loader.
         * @param exception The exception that occured.
         */
        void onServicesFailed(ServiceLoader loader, ServiceException exception);
    }

    /**
     * Loads one service interface on the first get and keeps the resulting value; a failed load
     * leaves the value null.
     */
    public static class LazyLoader<T> {

        private Class<T> ifaceType;
        private T value;
        private Context context;

        /**
         * Set before the load attempt, so get tries to load only once, even when that load fails.
         */
        private boolean loaded;
        /**
         * Holds the ServiceLoader from a successful load until get (with throwError false) or
         * close unloads it.
         */
        private ServiceLoader loader;
        private ServiceException error;

        private boolean closed;

        public LazyLoader(Context context, Class<T> ifaceType) {
            this.ifaceType = ifaceType;
            this.context = context;
            // Only interfaces annotated with @ServiceInterface are accepted, so a wrong type fails
            // here at construction.
            if (ifaceType.getAnnotation(ServiceInterface.class) == null) {
                throw new IllegalArgumentException("serviceInterface must be annotated with @ServiceInterface.");
            }
        }

        /**
         * Returns the cached value and loads it on the first call. When throwError is false and
         * the load succeeded, the loader is unloaded asynchronously straight away, but the
         * returned value is still kept; otherwise the loader stays until close.
         */
        public T get(boolean throwError){
            if(closed){
                throw new IllegalStateException("LazyLoader already closed.");
            }
            if(!loaded){
                loaded = true;
                load(false);
                if(loader != null && !throwError){
                    loader.unloadAsync();
                    loader = null;
                }
            }
            return value;
        }

        /**
         * After this, get throws IllegalStateException, and any loader still held is unloaded
         * through unloadAsync.
         */
        public void close(){
            closed = true;
            value = null;
            if(loader != null){
                loader.unloadAsync();
                loader = null;
            }
        }

        /**
         * Wraps ifaceType in a one-slot SimpleDependencies and loads it with loadBlocking, so the
         * calling thread waits until the slot is filled or loading fails.
         */
        private void load(boolean throwError){
            ServiceDependencies.SimpleDependencies services = new ServiceDependencies.SimpleDependencies(ifaceType);
            services.setEnabled(0, throwError);
            ServiceLoader loader = new ServiceLoader(context, services);
            try {
                loader.loadBlocking();
                // The loader is kept only after a successful load, so that close or get can unload
                // it later.
                this.loader = loader;
                value = (T) services.getValue(0);
            } catch (ServiceException ex) {
                Logger.debug("service", "Lazy load of " + ifaceType + " failed.");
                // The exception is stored in error only when throwError is set; otherwise the
                // failure shows only as a null value and a debug log.
                if(throwError){
                    error = ex;
                }
            }
        }
    }

    private Context context;
    private ServicesListener listener;
    private Handler handler;
    /**
     * Changed only through changeState, which rejects any transition from an unexpected state.
     */
    private State state = State.UNINITIALZED;
    /**
     * Number of slots handed out so far; the slot being opened, or waiting for a callback, is
     * loadIndex - 1.
     */
    private int loadIndex;
    /**
     * failed and failure are set on any failure that ends loading; failure is what loadBlocking
     * throws and what onServicesFailed receives.
     */
    private boolean failed;
    private ServiceException failure;
    /**
     * waitingForResult and done let loadBlocking sleep until a notify method that has no listener
     * sets done under this object's monitor.
     */
    private boolean waitingForResult;
    private boolean done;
    /**
     * One callback object is shared by every connection, and it uses loadIndex to know which slot
     * it is answering for.
     */
    private ProviderCallback callback = new ProviderCallback();
    private ServiceDependencies services;

    /**
     * Parallel arrays with one entry per service slot: either the connection, or the exception
     * raised while creating it.
     */
    private ServiceConnection2[] providers;
    private Exception[] providerErrors;
    /**
     * Spec of the slot in progress, attached to exceptions through ServiceException.wrap.
     */
    private ServiceSessionSpec currentService;
    private Object result;
    /**
     * When set, notifyLoaded stores the value of slot 0 in result, which needs services to be a
     * SimpleDependencies.
     */
    private boolean keepResult;

    /**
     * Constructs the service loader.
     *
     * @param context The context used to load the service providers.
     * @param services The dependencies to load.
     */
    public ServiceLoader(Context context, ServiceDependencies services) {
        this.context = context;
        if (services == null) {
            throw new NullPointerException("null argument in ServiceLoader constructor.");
        }
        this.services = services;
    }

    /**
     * Constructs a ServiceLoader. Dependencies are described by the array types.
     *
     * @param context The context used to load the service providers.
     * @param types The service groups to load.
     */
    public ServiceLoader(Context context, Class<? extends ServiceGroup>... types) {
        this.context = context;
        if (types == null) {
            throw new NullPointerException("null argument in ServiceLoader constructor.");
        }
        if (types.length == 0) {
            throw new IllegalArgumentException("types is empty");
        }
        this.services = new ServiceDependencies(types);
    }

    /**
     * Starts loading the services.
     *
     * @param listener Listener called when loading completes. Can be null.
     */
    public void load(ServicesListener listener, boolean async, boolean failOnMissingService) {
        // The constructors reject null, so services is non-null here; validate is told to tolerate
        // missing services unless failOnMissingService is set.
        if (services == null) {
            if (failOnMissingService) {
                throw new IllegalArgumentException("No dependencies in null.");
            }
        }
        else {
            services.validate(!failOnMissingService);
        }

        // Throws IllegalStateException unless this is the first load, so each loader can be loaded
        // only once.
        changeState(State.UNINITIALZED, State.LOADING);
        this.listener = listener;

        int serviceCount = services == null ? 0 : services.getServiceCount();
        providers = new ServiceConnection2[serviceCount];
        providerErrors = new Exception[serviceCount];

        // The handler captures the calling thread's Looper so callbacks can later be posted back
        // to it; a thread without a Looper gets no handler, and callbacks then run on whichever
        // thread finishes loading.
        if (listener != null) {
            Looper looper = Looper.myLooper();
            if (looper != null) {
                handler = new Handler(looper);
            }
        }

        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    // The provider factory is shared by all loaders and created once; the class
                    // lock stops two concurrent first loads from both creating it.
                    synchronized (ServiceLoader.class) {
                        if (ServiceConnection2.getFactory() == null) {
                            ServiceConnection2.setFactory(ServiceConnection2.loadServices(context));
                        }
                    }

                    // Connection errors are saved per slot instead of being thrown, so every slot
                    // still gets its connect attempt; loadNext later rethrows each saved error at
                    // that slot's turn.
                    for (int i = 0; i < providers.length; i++) {
                        try {
                            currentService = services.getServiceInfo(i);
                            providers[i] = ServiceConnection2.connect(currentService, services.isRequired(i), callback);
                        }
                        catch(Exception ex){
                            providerErrors[i] = ex;
                        }
                    }
                }
                catch (Exception ex) {
                    // Only a factory or spec failure outside the per-slot catch reaches here; it
                    // skips loadNext, moves LOADING straight to UNLOADED and reports the failure.
                    failed = true;
                    failure = ServiceException.wrap(ex, null);
                    changeState(State.LOADING, State.UNLOADED);
                    notifyFailed();
                    return;
                }

                loadNext();
            }
        };

        // With async, connecting and opening run on a new thread and load returns at once;
        // otherwise they run on the caller's thread up to the first slot that waits for a
        // callback.
        if (async) {
            new Thread(run).start();
        }
        else {
            run.run();
        }
    }

    /**
     * Starts loading the services.
     *
     * @param listener The listener that is called when load completes.
     */
    public void load(ServicesListener listener) {
        load(listener, true, true);
    }

    /**
     * Blocks waiting for all the services to be loaded.
     *
     * @throws Throws the exception that caused a failure if the load fails.
     */
    public void loadBlocking() throws ServiceException {
        waitingForResult = true;
        // Passes a null listener so that completion sets done instead of calling back; loading
        // runs on a new thread when the caller has a Looper, and inline otherwise.
        load(null, Looper.myLooper() != null, true);
        synchronized (this) {
            // Interrupts are swallowed, so the wait ends only when done is set.
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
        if (failed) {
            throw failure;
        }
    }

    /**
     * Unload services asynchronously.
     */
    public void unloadAsync() {
        unload(true);
    }

    /**
     * Unloads services. If async param is true code will execute asynchronously.
     */
    public void unload(boolean async) {

        // UNINITIALZED goes straight to UNLOADED because nothing was connected; a second unload
        // does nothing.
        switch (state) {
        case UNINITIALZED:
            changeState(state, State.UNLOADED);
            break;
        case UNLOADING:
        case UNLOADED:
            break;
        default:
            // From LOADING or LOADED, the providers are closed in reverse slot order.
            changeState(state, State.UNLOADING);
            Runnable run = new Runnable() {
                public void run() {
                    for (int i = providers.length; --i >= 0;) { // Take care with negative logic.
                        // Lowers loadIndex to the slot being closed, ending at 0; for example,
                        // with 3 slots and loadIndex 2 it goes 2, 1, 0.
                        if (loadIndex >= i) {
                            loadIndex = i;
                        }
                        try {
                            if(providers[i] != null) {
                                providers[i].close();
                            }
                        }
                        catch (Exception ex) {
                            // A failing close is logged, and the remaining slots are still closed.
                            Logger.warn("service", "Ignoring exception in call to ServiceConnection.stop", ex);
                        }
                        providers[i] = null;
                        providerErrors[i] = null;
                    }

                    changeState(State.UNLOADING, State.UNLOADED);
                    // A loading failure is reported only after every provider is closed; a normal
                    // unload drops the listener without a callback.
                    if (failed) {
                        notifyFailed();
                    }
                    else {
                        listener = null;
                    }
                }
            };

            if (async) {
                new Thread(run).start();
            }
            else {
                run.run();
            }
        }
    }

    /**
     * Opens slots from loadIndex onward. A slot whose open returns true is filled at once and the
     * loop goes on. When open returns false, the method returns and waits for ProviderCallback to
     * call it again. After the last slot, the collections are frozen and the loader becomes
     * LOADED.
     */
    private void loadNext() {
        while (loadIndex < providers.length) {

            currentService = null;
            // Incremented before the slot is used, so loadIndex - 1 names the current slot both
            // here and in ProviderCallback.
            loadIndex++;
            try {
                currentService = services.getServiceInfo(loadIndex - 1);
                ServiceConnection2 sc = providers[loadIndex - 1];

                if(sc == null){
                    // A slot with no connection rethrows the error saved while connecting, so it
                    // goes through the same failure handling as a failed open.
                    throw providerErrors[loadIndex - 1];
                }
                if (sc.open()) {
                    try {
                        services.setService(loadIndex - 1, sc.getTarget());
                        continue;
                    }
                    catch (Exception ex2) {
                        // A connection that opened, but whose target could not be stored, is
                        // closed before the error is handled.
                        if(providers[loadIndex - 1] != null) {
                            providers[loadIndex - 1].close();
                        }
                        throw ex2;
                    }
                }
            }
            catch (Exception ex) {
                // The failed slot is cleared so that unload does not close it again.
                providers[loadIndex - 1] = null;
                providerErrors[loadIndex - 1] = null;
                ex = ServiceException.wrap(ex, currentService);
                try {
                    // handleFailure decides whether this slot's failure can be accepted. If it
                    // returns, loading goes on with the next slot; if it throws, that exception
                    // becomes the failure, and a synchronous unload reports it.
                    services.handleFailure(loadIndex - 1, (ServiceException)ex);
                    continue;
                }
                catch (Exception ex2) {
                    failed = true;
                    failure = ServiceException.wrap(ex2, currentService);
                    unload(false);
                }
            }
            // Either an asynchronous connection is pending or loading failed.
            return;
        }

        try {
            // Reached only after every slot is filled or its failure accepted; an error here still
            // fails the whole load.
            services.freezeCollections();
        } catch (Exception ex) {
            failed = true;
            failure = ServiceException.wrap(ex, currentService);
            unload(false);
            return;
        }

        changeState(State.LOADING, State.LOADED);
        notifyLoaded();
    }

    /**
     * Guards every transition; for example, a second call to load finds a state other than
     * UNINITIALZED and throws.
     */
    private void changeState(State from, State to) {
        if (state != from) {
            throw new IllegalStateException("ServiceLoader trying to change from " + from + " to " + to + " while in state " + state + ".");
        }
        state = to;
    }

    /**
     * The listener is taken and cleared first, so the failure is reported once. If the handler's
     * Looper runs on another thread, the call is posted there; otherwise it runs directly. With no
     * listener, a thread in loadBlocking is woken instead.
     */
    private void notifyFailed() {
        final ServicesListener l = listener;
        listener = null;
        if (l != null) {
            try {
                if (handler != null && handler.getLooper().getThread() != Thread.currentThread()) {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                l.onServicesFailed(ServiceLoader.this, failure);
                            } catch (Exception ex) {
                                Logger.warn("service", "Ignoring exception in onServicesFailed", ex);
                            }
                        }
                    });
                } else {
                    l.onServicesFailed(this, failure);
                }
            } catch (Exception ex) {
                Logger.warn("service", "Ignoring exception in onServicesFailed", ex);
            }
        } else if (waitingForResult) {
            synchronized (this) {
                done = true;
                notifyAll();
            }
        } else {
            Logger.error("service", "loading services failed without a listener", failure);
        }
    }

    /**
     * Reports success under the same delivery rules as notifyFailed.
     */
    private void notifyLoaded() {
        final ServicesListener l = listener;
        listener = null;
        if (keepResult) {
            result = ((ServiceDependencies.SimpleDependencies) services).getValue(0);
        }
        if (l != null) {
            try {
                if (handler != null && handler.getLooper().getThread() != Thread.currentThread()) {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                l.onServicesLoaded(ServiceLoader.this);
                            } catch (Exception ex) {
                                Logger.warn("service", "Ignoring exception in onServicesLoaded", ex);
                            }
                        }
                    });
                } else {
                    l.onServicesLoaded(this);
                }
            } catch (Exception ex) {
                Logger.warn("service", "Ignoring exception in onServicesLoaded", ex);
            }
        } else if (waitingForResult) {
            synchronized (this) {
                done = true;
                notifyAll();
            }
        } else {
            Logger.warn("service", "loading services completed without a listener");
        }
    }

    private enum State {
        UNINITIALZED, LOADING, LOADED, UNLOADING, UNLOADED
    }

    /**
     * Handles connections that did not open synchronously and resumes loadNext; both methods take
     * the pending slot to be loadIndex - 1.
     */
    private class ProviderCallback implements ServiceConnection2.Listener {

        @Override
        public void onConnected(ServiceConnection2 sc) {

            try {
                // Stores the target in the slot that loadNext stopped at.
                services.setService(loadIndex - 1, sc.getTarget());
            }
            catch (Exception ex2) {
                sc.close();
                // onFailed goes on with the next slot or unloads.
                onFailed(sc, ServiceException.wrap(ex2, currentService));
                return;
            }

            loadNext();
        }

        @Override
        public void onFailed(ServiceConnection2 sc, ServiceException ex) {
            // Follows the failure path of loadNext: it clears the slot, then either continues when
            // handleFailure accepts the failure, or fails and unloads.
            providers[loadIndex - 1] = null;
            providerErrors[loadIndex - 1] = null;
            ex = ServiceException.wrap(ex, currentService);
            try {
                services.handleFailure(loadIndex - 1, ex);
            } catch (Exception ex2) {
                failed = true;
                failure = ServiceException.wrap(ex2, currentService);
                unload(false);
                return;
            }

            loadNext();
        }
    }
}
