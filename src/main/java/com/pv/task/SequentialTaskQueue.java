/*
 * Runs queued tasks in the order they were added, on a single worker thread that add creates when
 * none exists and that ends itself once the list drains. add and the worker's empty check both
 * lock the queue. A task added just as the worker finds the list empty therefore either sees the
 * worker cleared and starts a new one, or is picked up by the running loop. Listeners hear of each
 * addition, error and removal, and of the final drain.
 */
package com.pv.task;

import com.pv.utils.ObserverSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs its tasks one at a time, in the order added, on one worker thread. A task leaves the queue
 * when it has run; one cancelled while waiting leaves it without running.
 */
public class SequentialTaskQueue implements TaskQueue {

    /**
     * Copy-on-write, so iterator() and the worker can read the list while add appends, without
     * holding the lock.
     */
    private final List<Task> tasks = new CopyOnWriteArrayList<Task>();

    private final ObserverSet<TaskQueueListener> listeners = new ObserverSet<TaskQueueListener>(TaskQueueListener.class);

    private Thread worker;

    @Override
    public synchronized boolean add(Task task) {
        if (task == null || task.isCancelled())
            return false;
        tasks.add(task);
        listeners.getProxy().onTaskAdded(this, task);
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTasks();
                }
            }, "SequentialTaskQueue");
            worker.start();
        }
        return true;
    }

    private void runTasks() {
        while (true) {
            Task task;
            synchronized (this) {
                if (tasks.isEmpty()) {
                    // Cleared under the same lock add takes, so the next add starts a fresh
                    // worker.
                    worker = null;
                    break;
                }
                // The head stays in the list while it runs, so iterator() still returns it and
                // cancelling it through that iterator interrupts the running task.
                task = tasks.get(0);
            }
            // A task cancelled while waiting is skipped without perform, so its own observers hear
            // nothing; error is null both for success and for cancellation.
            Exception error = task.isCancelled() ? null : task.perform();
            if (error != null)
                listeners.getProxy().onError(this, task, error);
            tasks.remove(task);
            listeners.getProxy().onTaskRemoved(this, task);
        }
        // Reached only after the worker has cleared itself, so an add racing with this call may
        // already have started a new worker.
        listeners.getProxy().onEmpty(this);
    }

    /**
     * The tasks not yet run or running, the last added first: cancelling them in this order
     * leaves no waiting task to start when the running one ends.
     */
    @Override
    public Iterator<Task> iterator() {
        List<Task> latestFirst = new ArrayList<Task>(tasks);
        Collections.reverse(latestFirst);
        return latestFirst.iterator();
    }

    @Override
    public Set<TaskQueueListener> getListeners() {
        return listeners;
    }
}
