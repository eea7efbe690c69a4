/*
 * Callbacks that TaskRunner forwards from its task observer, one per observer event; onTaskStatus
 * carries onCountChanged's total.
 */
package com.pv.task;

/**
 * Listens to a TaskRunner. The calls arrive on the main thread.
 */
public interface TaskListener {

    void onTaskStarted(Task task);

    void onTaskProgress(Task task, int totalCount, int totalSize);

    void onTaskStatus(Task task, int status);

    void onTaskError(Task task, Exception err);

    void onTaskCancelled(Task task);

    void onTaskCompleted(Task task);
}
