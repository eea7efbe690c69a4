/*
 * In SequentialTaskQueue, add calls onTaskAdded on the caller's thread, and its worker loop sends
 * the removal, error and empty events.
 */
package com.pv.task;

/**
 * Listens to a TaskQueue. The calls arrive on the queue's worker thread.
 */
public interface TaskQueueListener {

    void onTaskAdded(TaskQueue queue, Task task);

    void onTaskRemoved(TaskQueue queue, Task task);

    /** The last task of the queue has left it. */
    void onEmpty(TaskQueue queue);

    void onCleared(TaskQueue queue);

    void onError(TaskQueue queue, Task task, Exception exception);
}
