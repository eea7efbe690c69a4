package com.pv.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Eases the implementation's need to execute code either on the main thread or
 * somewhere else. The goal of this class is to centralize (and hide) all the processes
 * required to run some code on the main thread and, when needed, wait for it to finish.
 */
public class MainThread {
  /** Handler that posts code to the main looper. */
  private static Handler mainHandler = new Handler(Looper.getMainLooper());
  
  /** Returns true if the current thread is the main thread. */
  public static boolean isMainThread() {
    return Thread.currentThread() == Looper.getMainLooper().getThread();
  }

  /**
   * Runs r on the main thread.
   * @param r The code to run.
   * @param waitUntilFinished If true whichever thread called runOnMainThread is blocked until
   * r.run() finishes.
   */
  public static void runOnMainThread(final Runnable r, boolean waitUntilFinished) {
    // If we're already on this thread just run the code. If the thread was going to wait
    // until finished it already is by definition.
    if (isMainThread()) {
      // On the main thread, r runs inline whatever the wait flag is. Posting and then waiting here
      // would block the thread that must run r.
      r.run();
    } else {
      // Without waiting: just have the main thread run this code.
      if (!waitUntilFinished) {
        mainHandler.post(r);
      } else {
        Object lock = new Object();
        
        // The lock is held before posting. The posted code cannot reach notifyAll() until wait()
        // releases the lock, so the wake-up can't be missed.
        synchronized(lock) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              synchronized(lock) {
                try {
                  r.run();
                } finally {
                  // Notifying in finally wakes the waiter even if r throws. The exception itself
                  // is raised on the main thread.
                  lock.notifyAll();
                }
              }
            }
          });
  
          try {
            // An interrupt is swallowed, and the caller may return before r has finished.
            lock.wait();
          } catch (InterruptedException e) {
          }
        }
      }
    }
  }
}
