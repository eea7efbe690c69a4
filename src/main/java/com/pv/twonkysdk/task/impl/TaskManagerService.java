/*
 * Keeps one sequential task queue per TaskType and sends each enqueued task to the queue of its
 * type. The queues are created when the service starts, and stopping the service cancels every
 * task the queues still hold. Before the first start no queues exist, so enqueue returns false.
 */
package com.pv.twonkysdk.task.impl;

import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.task.SequentialTaskQueue;
import com.pv.task.Task;
import com.pv.task.TaskQueue;
import com.pv.twonkysdk.task.TaskManager;

import java.util.HashMap;

public class TaskManagerService extends ServiceBase implements TaskManager {

    /** HashMap of all task queues for the different TaskType classes */
    private HashMap<TaskType, TaskQueue> queues;

    public TaskManagerService(final ServiceProvider serviceProvider) {
        super(serviceProvider);

        queues = new HashMap<TaskType, TaskQueue>();
    }

    @Override
    protected void doStart() throws Exception {
        // initialize all task queues
        for (TaskType t : TaskType.values()) {
            // This runs on each start, so a restart replaces every type's queue with a new, empty
            // one.
            queues.put(t, new SequentialTaskQueue());
        }

        notifyStarted();
    }

    @Override
    protected void doStop() {
        flushQueues();

        notifyStopped();
    }

    public void flushQueues() {
        for (TaskType t : TaskType.values()) {
            TaskQueue queue = queues.get(t);
            // The queue is null when doStart has not yet run, so flushing a service that was never
            // started does nothing.
            if (queue != null) {
                for (Task task : queue) {
                    task.cancel();
                }
            }
        }
    }

    @Override
    public boolean enqueue(Task task, TaskType type) {
        TaskQueue q = queues.get(type);
        if (q != null) {
            return q.add(task);
        }
        return false;
    }
}
