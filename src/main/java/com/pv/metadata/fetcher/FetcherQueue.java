/*
 * Runs Fetchers in FIFO order on a dispatcher thread started by the constructor, with at most
 * maxActive running at once. run() holds the monitor except while in wait(). enqueue, clear, stop
 * and the finish and cancel callbacks are synchronized and call notify() so the loop can start
 * more work. The queue observes each fetcher it starts to learn when a slot frees, and reports to
 * QueueListeners through the ObserverSet proxy. No method here sets paused or draining, so they
 * only take part in the loop conditions.
 */
package com.pv.metadata.fetcher;

import com.pv.utils.Logger;
import com.pv.utils.ObserverSet;

import java.util.LinkedList;
import java.util.Set;

public class FetcherQueue implements Fetcher.FetcherObserver, Runnable {

	private LinkedList<Fetcher> queued = new LinkedList<Fetcher>();
	private LinkedList<Fetcher> active = new LinkedList<Fetcher>();
	/**
	 * Package-private; the default of 1 runs fetchers one after another.
	 */
	int maxActive = 1;
	private boolean paused = false;
	private boolean running = false;
	private boolean draining = false;
	private ObserverSet<QueueListener> listeners = new ObserverSet<QueueListener>(QueueListener.class);
	
	public FetcherQueue() {
		startThread();
	}
	
	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}
	
	/**
	 * Active fetchers are detached before canceling, so their onCanceled never reaches this queue;
	 * since both lists end up empty, onIdle always fires.
	 */
	public synchronized void clear() {
		Logger.verbose("FetcherQueue", "Clearing " + queued.size() + " queued Fetchers in queue " + hashCode() + ".");
		
		queued.clear();
		
		Logger.verbose("FetcherQueue", "Canceling " + active.size() + " active Fetchers in queue " + hashCode() + ".");
		for (Fetcher f : active) {
			f.removeObserver(this);
			f.cancel();
		}
		active.clear();
		if (active.size() == 0 && queued.size() == 0) {
			notifyIdle();
		}
		notify();
	}
	
	private Thread startThread() {
		Logger.verbose("FetcherQueue", "Fetcher queue " + hashCode() + " starting.");
		
		Thread t = new Thread(this);
		t.start();
		// Fires from the constructor, before any caller can register a listener through
		// getListeners().
		listeners.getProxy().onStarted(this);
		return t;
	}
	
	/**
	 * running is cleared before notify() so the dispatcher leaves its loop once wait() returns.
	 */
	public synchronized void stop() {
		Logger.warn("FetcherQueue", "Fetcher queue " + hashCode() + " stopping.");
		running = false;
		clear();
		listeners.getProxy().onStopped(this);
    	notify();
	}
	
	public synchronized void enqueue(Fetcher f) {
		queued.add(f);
		Logger.verbose("FetcherQueue", "Fetcher " + f.hashCode() + " added to queue: " + queued.size() + 
				" queued, " + active.size() + " active.");
		listeners.getProxy().onEnqueued(this, f);
		notify();
	}
	
	@Override
    public synchronized void run()  {
    	Logger.debug("FetcherQueue", "Fetcher queue " + hashCode() + " running.");
    	try {
	    	running = true;
	    	// Ends on stop, or when draining and nothing is queued or active.
	    	while (running && !(draining && queued.size() == 0 && active.size() == 0)) {
	    		while (queued.size() > 0 && running && !paused && active.size() < maxActive) {
	    			Fetcher f = queued.getFirst();
	    			queued.removeFirst();
	    			active.add(f);
	    			f.addObserver(this);
	    			// A fresh Thread here bypasses Fetcher.start(), so the fetcher's priority and
	    			// started flag are not used.
	    			new Thread(f).start();
	    			Logger.verbose("FetcherQueue", "Fetcher queue " + hashCode() + " starting Fetcher " + f.hashCode() + ": " + 
	    		    		queued.size() + " queued, " + active.size() + " active.");
	    		}		
	    		// Releases the monitor so the synchronized callbacks and enqueue can run, then
	    		// rechecks the conditions.
	    		wait();
	    	}
    	} catch (InterruptedException ie) {
    		Logger.warn("FetcherQueue", "Fetcher queue " + hashCode() + " caught InterruptedException: " + ie);
    	}
    	Logger.debug("FetcherQueue", "Fetcher queue " + hashCode() + " finished.");
    }

	@Override 
	public synchronized void onFinished(Fetcher f) {
		Logger.verbose("FetcherQueue", "Fetcher queue " + hashCode() + " received Fetcher " + 
				f.hashCode() + " done.");
		// Frees a slot; notify() lets the dispatcher fill it.
		active.remove(f);
		if (active.size() == 0 && queued.size() == 0) {
			notifyIdle();
		}
		notify();
	}
	
	@Override 
	public synchronized void onCanceled(Fetcher f) {
		Logger.warn("FetcherQueue", "Fetcher queue " + hashCode() + " received Fetcher " + 
				f.hashCode() + " canceled.");
		active.remove(f);
		if (active.size() == 0 && queued.size() == 0) {
			notifyIdle();
		}
		notify();
	}

	@Override
	public void onError(Fetcher f, Throwable error) {
        Logger.error("FetcherQueue", "Fetcher queue " + hashCode() + " received Fetcher " + 
				f.hashCode() + " error: " + error);
	}
	
	public Set<QueueListener> getListeners() {
		return listeners;
	}
	
	protected void notifyIdle() {
		listeners.getProxy().onIdle(this);
    }
	
	public interface QueueListener {
		public void onStarted(FetcherQueue q);
		public void onEnqueued(FetcherQueue q, Fetcher f);
		public void onStopped(FetcherQueue q);
		public void onIdle(FetcherQueue q);
	}

}
