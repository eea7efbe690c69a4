/*
 * Bridges Task's observer events to a set of TaskListeners. The constructor registers one
 * TaskObserver that forwards each event to the listeners' proxy, so callers deal only with
 * TaskListener. execute refuses a second start and runs the task on its own thread through start.
 * cancel(boolean) chooses between setting the flag only and also interrupting the running thread.
 */
package com.pv.task;

import com.pv.utils.ObserverSet;

import java.util.Set;

/**
 * A task run once in the background, in the manner of AsyncTask; its listeners hear of it on the
 * main thread.
 */
public abstract class TaskRunner extends Task {

    private final ObserverSet<TaskListener> listeners = new ObserverSet<TaskListener>(TaskListener.class);

    /**
     * Guarded by the synchronized execute, so two concurrent calls cannot both start the task.
     */
    private boolean executed;

    protected TaskRunner() {
        getObservers().add(new TaskObserver() {
            @Override
            public void onStarting(Task task) {
                listeners.getProxy().onTaskStarted(task);
            }

            @Override
            public void onCountChanged(Task task, int total) {
                // onCountChanged maps to onTaskStatus, with its total passed as the status.
                listeners.getProxy().onTaskStatus(task, total);
            }

            @Override
            public void onProgress(Task task, int current, int total) {
                listeners.getProxy().onTaskProgress(task, current, total);
            }

            @Override
            public void onError(Task task, Exception exception) {
                listeners.getProxy().onTaskError(task, exception);
            }

            @Override
            public void onCanceled(Task task) {
                listeners.getProxy().onTaskCancelled(task);
            }

            @Override
            public void onFinished(Task task) {
                listeners.getProxy().onTaskCompleted(task);
            }
        });
    }

    public Set<TaskListener> getListeners() {
        return listeners;
    }

    /** Starts the task; a runner executes once. */
    public synchronized void execute(Integer... params) {
        // The params are not used; a second call throws, even after a cancellation.
        if (executed)
            throw new IllegalStateException("Task already executed");
        executed = true;
        start();
    }

    /** Cancels the task, interrupting it when mayInterrupt; false if it was already cancelled. */
    public boolean cancel(boolean mayInterrupt) {
        if (isCancelled())
            return false;
        // Without interrupt only the flag is set, so a blocking runTask goes on until it checks
        // isCancelled().
        if (mayInterrupt)
            cancel();
        else
            cancelTask();
        return true;
    }
}
