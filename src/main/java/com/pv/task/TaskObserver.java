/*
 * Events that Task.perform emits through its proxy: onStarting, then exactly one of onError,
 * onCanceled or onFinished; the task body sends the count and progress events.
 */
package com.pv.task;

/**
 * Observes one task. The calls arrive on the main thread; onFinished comes after the task's
 * results are ready.
 */
public interface TaskObserver {

    void onStarting(Task task);

    void onCountChanged(Task task, int total);

    void onProgress(Task task, int current, int total);

    void onError(Task task, Exception exception);

    void onCanceled(Task task);

    void onFinished(Task task);
}
