/*
 * Background job base: run() calls the subclass's fetch(), then reports to weakly held observers
 * exactly one of finished or canceled, which may come after an error report. Canceling only sets a
 * flag, so fetch() has to poll isCanceled() itself. The state flags are plain booleans with no
 * synchronization.
 */
package com.pv.metadata.fetcher;

import com.pv.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public abstract class Fetcher implements Runnable {

	private boolean started = false;
	private boolean finished = false;
	private boolean canceled = false;
	/**
	 * cancelAndNotify(false) clears this, which silences the finished and canceled events but not
	 * errors.
	 */
	private boolean notifyObservers = true;
	private boolean running = false;
	/**
	 * Weak references don't keep observers alive; cleared entries are skipped when notifying but
	 * are never pruned.
	 */
	private LinkedList<WeakReference<FetcherObserver>> observers = new LinkedList<WeakReference<FetcherObserver>>();
	/**
	 * Used only by start(); a thread created elsewhere, as FetcherQueue does, ignores it.
	 */
	private int priority = 5;
	
	public Fetcher() {
		
	}
	
	@Override
    public void run() {
		// Canceled before running gives only onCanceled; a cancel during fetch() turns the usual
		// onFinished into onCanceled.
		if (!isCanceled()) {
			try {
				running = true;
				Logger.verbose("Fetcher", "Fetcher " + hashCode() + " fetching.");
				fetch();
				running = false;
			} catch (Throwable error) {
				notifyError(error);
			}		
			
			if (!isCanceled()) {
				finish();
			} else {
				notifyCanceled();
			}
		} else {
			notifyCanceled();
		}
	}
	
	/**
	 * Returns null on every call after the first, so a fetcher runs at most once through this
	 * method.
	 */
	public Thread start() {
		Thread result = null;
		if (!started) {
			started = true;
			result = new Thread(this);
			result.setPriority(getPriority());
			result.start();
			Logger.verbose("Fetcher", "Fetcher " + hashCode() + " started.");
		}
		return result;
	}
	
	public boolean cancel() {
		return cancelAndNotify(true);
	}
	
	/**
	 * The flag is changed even when the fetcher has already finished; in that case it returns the
	 * existing canceled value, which is false unless it was canceled earlier.
	 */
	public boolean cancelAndNotify(boolean notify) {
		notifyObservers = notify;
		if (!finished) {
			Logger.warn("Fetcher", "Fetcher " + hashCode() + " canceling, notify = " + notify + ".");
			canceled = true;
		} else {
			Logger.warn("Fetcher", "Fetcher " + hashCode() + " already finished, couldn't be canceled.");
		}
		return canceled;
	}
	
	/**
	 * The guard makes onFinished fire at most once.
	 */
	protected void finish() {
		if (!finished) {
			Logger.verbose("Fetcher", "Fetcher " + hashCode() + " done.");
			finished = true;
			notifyFinished();
		}
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public boolean isCanceled() {
		return canceled;
	}

	public void setPriority(int value) {
		priority = value;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void addObserver(FetcherObserver o) {
		synchronized (observers) {
			if (!hasObserver(o)) {
				observers.add(new WeakReference<FetcherObserver>(o));
			}
		}
	}
	
	public void clearObservers() {
		observers.clear();
	}
	
	public void removeObserver(FetcherObserver o) {
		synchronized (observers) {
			// Walks backwards so removing by index skips nothing, and removes every duplicate
			// entry.
			for (int i = observers.size() - 1;  i >= 0; i--) {
				if (observers.get(i).get() == o) {
					observers.remove(i);
					Logger.verbose("Fetcher", "Observer " + o.hashCode() + " unregistered for Fetcher " + hashCode() + ".");
				}
			}
		}
	}
	
	public boolean hasObserver(FetcherObserver o) {
		synchronized (observers) {
		 	for (int i = 0; i < observers.size(); i++) {
		 		if (observers.get(i).get() == o) {
		 			return true;
		 		}
		 	}
		}
	 	return false;
	}
	
	/**
	 * Not gated by notifyObservers, so errors are reported even after cancelAndNotify(false).
	 */
	protected void notifyError(Throwable error) {
		synchronized (observers) {
			Logger.error("Fetcher", "Fetcher " + hashCode() + " error: " + error);
		 	for (WeakReference<FetcherObserver> o : observers) {
		 		FetcherObserver o2 = o.get();
		 		if (o2 != null) {
		 			o2.onError(this, error);
		 		}
		 	}
		}
	}
	
	protected void notifyFinished() {
		if (notifyObservers) {
			synchronized (observers) {
			 	for (WeakReference<FetcherObserver> o : observers) {
			 		FetcherObserver o2 = o.get();
			 		if (o2 != null) {
			 			o2.onFinished(this);
			 		}
			 	}
			} 
		} 
	}
	
	protected void notifyCanceled() {
		if (notifyObservers) {
			synchronized (observers) {
			 	for (WeakReference<FetcherObserver> o : observers) {
			 		FetcherObserver o2 = o.get();
			 		if (o2 != null) {
			 			o2.onCanceled(this);
			 		}
			 	}
			}
		} 
	}
	
	protected abstract void fetch();

	public interface FetcherObserver {
		public void onError(Fetcher f, Throwable e);
		
		public void onFinished(Fetcher f);
		
		public void onCanceled(Fetcher f);
	}
}
