/*
 * Subclasses supply only runCheck, which runs as the task body on the worker thread; setResult may
 * be called from there because it goes through notifier().
 */
package com.pv.task;

/**
 * A TaskRunner whose body is a check; each result it sets reaches the listeners as
 * onTaskProgress(task, result, 0).
 */
public abstract class BackgroundTask extends TaskRunner {

    protected abstract void runCheck();

    @Override
    protected void runTask() {
        runCheck();
    }

    protected void setResult(int result) {
        notifier().onProgress(this, result, 0);
    }
}
