/*
 * Base of the background work: perform runs runTask on the current thread and records that thread
 * so cancel can interrupt it. After onStarting it reports exactly one outcome: error, cancelled or
 * finished. start gives the task a new thread, while a queue calls perform on its own worker.
 * Cancellation is a volatile flag that both runTask and perform read.
 */
package com.pv.task;

import com.pv.utils.MainThread;
import com.pv.utils.ObserverSet;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * A unit of work that runs off the main thread, either on its own thread (start) or on a queue's
 * worker. Observers are notified on the main thread.
 */
public abstract class Task {

    /**
     * Executor that hands each observer call to MainThread; it is given to the observer set so
     * proxy calls made on worker threads are delivered through it.
     */
    static final Executor MAIN = new Executor() {
        @Override
        public void execute(Runnable r) {
            MainThread.runOnMainThread(r, false);
        }
    };

    private final ObserverSet<TaskObserver> observers = new ObserverSet<TaskObserver>(TaskObserver.class, null, MAIN);

    private volatile boolean cancelled;

    /**
     * Set only while perform runs, so cancel interrupts the worker only during the task and not a
     * thread that is reused afterwards.
     */
    private volatile Thread thread;

    /** The work; it may block, and should return once isCancelled() is true. */
    protected abstract void runTask() throws Exception;

    public Set<TaskObserver> getObservers() {
        return observers;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Marks the task cancelled; runTask sees it through isCancelled(). */
    protected void cancelTask() {
        cancelled = true;
    }

    /** Cancels the task and interrupts it if it is running. */
    public void cancel() {
        cancelTask();
        // Read once into a local, because perform may clear the field between the null check and
        // the interrupt.
        Thread t = thread;
        if (t != null)
            t.interrupt();
    }

    /** Runs the task on a thread of its own. */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        }, getClass().getSimpleName()).start();
    }

    protected TaskObserver notifier() {
        return observers.getProxy();
    }

    /** Runs the task on the calling thread and returns its error, if any. */
    Exception perform() {
        Exception error = null;
        thread = Thread.currentThread();
        notifier().onStarting(this);
        try {
            if (!isCancelled())
                runTask();
        } catch (Exception e) {
            // An exception thrown after cancelling, such as one caused by the interrupt, counts as
            // cancellation and not as an error.
            if (!isCancelled())
                error = e;
        } finally {
            thread = null;
            // Clears any pending interrupt so it does not carry over to the next task run on a
            // queue's worker thread.
            Thread.interrupted();
        }
        // An error wins; otherwise a cancellation, even one that came after runTask returned,
        // yields onCanceled rather than onFinished.
        if (error != null)
            notifier().onError(this, error);
        else if (isCancelled())
            notifier().onCanceled(this);
        else
            notifier().onFinished(this);
        return error;
    }
}
