/*
 * Runs a private Android Looper thread and uses its Handler to post two timed callbacks: a
 * progress tick while monitoring is on, and a one-shot validation timeout that fires unless
 * cancelled. Both reach listeners as MiniPlayerEvent objects, through a list of weak references
 * that does not keep listeners alive. scheduleValidation arms a timeout and records the expected
 * play state. confirmPlayState cancels the timeout when a reported state matches that expectation.
 * notifyListeners also broadcasts events that callers build themselves, synchronously on the
 * caller's thread.
 */
package com.pv.rendererqueue;

import android.os.Handler;
import android.os.Looper;

import com.pv.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

public class MiniPlayerHelper
{
    private final int defaultIntervalMs = 1000;
    /**
     * Delay before each progress tick; a change takes effect at the next scheduleProgress.
     */
    public int progressIntervalMs = 1000;
    /**
     * Gates scheduleProgress, so ticks are posted only between startMonitor and stopMonitor.
     */
    private boolean monitoring = false;

    /**
     * Overwritten by each scheduleValidation and compared in confirmPlayState.
     */
    public boolean expectedPlayState = false;
    /**
     * Grace period that MiniPlayer adds to a track's remaining time before its end-of-track
     * timeout.
     */
    public final int validationDelayMs = 30000;

    /**
     * A second guard besides removeCallbacks: a cancel that arrives after the runnable has already
     * started still suppresses the event.
     */
    private boolean validationPending = false;

    public enum MiniPlayerCallbackType
    {
        ePlayBackProgress,
        eValidationTimeOut,
        eTrackChange,
        eValidationError,
        eDelayedPlay,
        eRefreshMetadata,
        eRendererLost
    }

    public static class MiniPlayerEvent
    {
        /**
         * For eTrackChange the value carries the track index; timed events send 0.
         */
        public MiniPlayerCallbackType type;
        public int value;
        public MiniPlayerEvent(MiniPlayerCallbackType type, int value)
        {
            this.type = type;
            this.value = value;
        }
    }

    public interface MiniPlayerListener
    {
        void onEvent(MiniPlayerEvent event);
    }

    /**
     * Weak references, so a listener that is no longer reachable elsewhere is collected and then
     * pruned here.
     */
    protected LinkedList<WeakReference<MiniPlayerListener>> listeners;
    LooperThread looperThread;

    /**
     * Starts the looper thread and blocks the caller until that thread has created its handler.
     */
    public MiniPlayerHelper()
    {
        super();

        listeners = new LinkedList<WeakReference<MiniPlayerListener>>();

        looperThread = new LooperThread();
        looperThread.start();
        // Callers may post at once, so wait until the thread has made its handler.
        try
        {
            looperThread.ready.await();
        }
        catch (InterruptedException e)
        {
            // On interruption the flag is restored and the constructor returns without waiting
            // further, so the handler may not be set yet.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void finalize()
    {
        Logger.debug("MiniPlayerHelper", "finalize");
        if ((looperThread != null) && (looperThread.handler != null)) {
            // Quitting the looper ends the thread's loop, so no further ticks or timeouts are
            // delivered.
            looperThread.handler.getLooper().quit();
            looperThread = null;
        }
    }

    public void startMonitor()
    {
        monitoring = true;
        this.scheduleProgress();
    }

    /**
     * Removing before posting keeps at most one tick pending. The runnable does not re-post
     * itself, so each tick needs a new call.
     */
    public void scheduleProgress()
    {
        if (monitoring)
        {
            looperThread.handler.removeCallbacks(progressRunnable);
            looperThread.handler.postDelayed(progressRunnable, progressIntervalMs);
        }
    }

    /**
     * Later scheduleProgress calls do nothing until startMonitor sets the flag again.
     */
    public void stopMonitor()
    {
        looperThread.handler.removeCallbacks(progressRunnable);
        monitoring = false;
    }

    /**
     * Replaces any armed timeout. Example: a delay of 3000 delivers eValidationTimeOut on the
     * looper thread 3 s later unless it is cancelled first.
     */
    public void scheduleValidation(boolean expectPlaying, int delayMs)
    {
        looperThread.handler.removeCallbacks(validationRunnable);
        validationPending = true;
        expectedPlayState = expectPlaying;
        looperThread.handler.postDelayed(validationRunnable, delayMs);
    }

    public void cancelValidation()
    {
        looperThread.handler.removeCallbacks(validationRunnable);
        validationPending = false;
    }

    /**
     * A mismatch leaves the timer armed and returns false. Example: expected true and reported
     * false keeps the timeout.
     */
    public boolean confirmPlayState(boolean playing)
    {
        boolean result = false;

        // In sync ?
        if (expectedPlayState == playing)
        {
            // yes, cancel pending validation and return success
            this.cancelValidation();
            result = true;
        }
        return result;
    }

    // add a listener
    public boolean addListener(MiniPlayerListener listener)
    {
        // Remove listener if added earlier
        this.removeListener(listener);

        // The removal before this block means a listener added twice appears once; it also drops
        // collected entries.
        synchronized(listeners)
        {
            // Add to the list
            listeners.add(new WeakReference<MiniPlayerListener>(listener));
        }
        return true;
    }

    // remove a listener
    public boolean removeListener(MiniPlayerListener listener)
    {
        synchronized(listeners)
        {
            // Remove from the list
            Iterator<WeakReference<MiniPlayerListener>> iterator = this.listeners.iterator();
            // Scans the whole list, so every dead entry is pruned, not only the matching one.
            while (iterator.hasNext())
            {
                WeakReference<MiniPlayerListener> reference = iterator.next();

                // Is this one we want to remove, or it has been garbage collected?
                if (listener == reference.get() || reference.get() == null)
                {
                    // Remove it
                    iterator.remove();
                }
            }
        }
        return true;
    }

    /**
     * Each listener runs on the calling thread, so events posted by the handler reach listeners on
     * the looper thread.
     */
    public void notifyListeners(MiniPlayerEvent event)
    {
        // Listeners are called while the list lock is held, over a copy, so one may add or remove
        // listeners from onEvent.
        synchronized(listeners)
        {
            // Notify listeners
            Iterator<WeakReference<MiniPlayerListener>> iterator = new LinkedList<WeakReference<MiniPlayerListener>>(this.listeners).iterator();
            while (iterator.hasNext())
            {
                WeakReference<MiniPlayerListener> reference = iterator.next();

                MiniPlayerListener refListener = reference.get();

                // It has been garbage collected?
                if (refListener == null)
                {
                    // Remove it
                    listeners.remove(reference);
                }
                else
                {
                    refListener.onEvent(event);
                }
            }
        }
    }

    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Sent once per post; repeated ticks depend on scheduleProgress being called again.
            MiniPlayerEvent event = new MiniPlayerEvent(MiniPlayerCallbackType.ePlayBackProgress, 0);
            notifyListeners(event);
        }
    };

    //
    // validation timeout
    //
    private final Runnable validationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The flag is cleared before notifying, so one armed validation yields at most one
            // timeout event.
            if (validationPending)
            {
                validationPending = false;
                MiniPlayerEvent event = new MiniPlayerEvent(MiniPlayerCallbackType.eValidationTimeOut, 0);
                notifyListeners(event);
            }
        }
    };

    //
    // delayed play
    //
    private final Runnable delayedPlayRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            MiniPlayerEvent event = new MiniPlayerEvent(MiniPlayerCallbackType.eDelayedPlay, 0);
            notifyListeners(event);
        }
    };

    //
    // refresh meta data
    //
    private final Runnable refreshMetadataRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            MiniPlayerEvent event = new MiniPlayerEvent(MiniPlayerCallbackType.eRefreshMetadata, 0);
            notifyListeners(event);
        }
    };


    // Sets up a listener thread for validation timeouts and progress updates
    private static class LooperThread extends Thread
    {
        /**
         * Written on the looper thread and read by others; the latch countdown also publishes it
         * to the waiting constructor.
         */
        public volatile Handler handler;
        final CountDownLatch ready = new CountDownLatch(1);

        @Override
        public void run()
        {
            // The no-argument Handler binds to the current thread's Looper, so prepare must come
            // first.
            Looper.prepare();
            this.handler = new Handler();
            ready.countDown();
            // Blocks this thread processing posted runnables until the looper is quit.
            Looper.loop();
        }
    }
}
