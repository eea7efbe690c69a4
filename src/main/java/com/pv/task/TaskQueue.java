/*
 * SequentialTaskQueue implements it; its iterator returns a snapshot of the tasks still queued or
 * running, the latest first.
 */
package com.pv.task;

import java.util.Set;

/**
 * A queue of tasks; iterating gives the tasks that have not yet left it.
 */
public interface TaskQueue extends Iterable<Task> {

    /** Adds the task; returns false when it is not accepted (null or already cancelled). */
    boolean add(Task task);

    Set<TaskQueueListener> getListeners();
}
