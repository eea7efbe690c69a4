/*
 * Declares the service contract for submitting a task to one of six queue categories, where the
 * boolean result tells whether the task was accepted.
 */
package com.pv.twonkysdk.task;

import com.pv.service.ServiceInterface;
import com.pv.task.Task;

@ServiceInterface(sessionIDType = Object.class, sessionDataType = Void.class)
public interface TaskManager {

    public static enum TaskType {
        QUEUE_ALL,
        DOWNLOAD_ALL,
        UPLOAD_ALL,
        SERVER_SCAN,
        DOWNLOAD,
        UPLOAD
    }
    
    boolean enqueue(Task task, TaskType type);

}
