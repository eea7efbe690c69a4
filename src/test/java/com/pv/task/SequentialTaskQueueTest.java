package com.pv.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SequentialTaskQueueTest {

    private final List<String> log = new ArrayList<String>();

    private class Step extends Task {
        final String name;
        final CountDownLatch release;

        Step(String name, CountDownLatch release) {
            this.name = name;
            this.release = release;
        }

        @Override
        protected void runTask() throws Exception {
            synchronized (log) { log.add("start " + name); }
            if (release != null)
                release.await();
            synchronized (log) { log.add("end " + name); }
        }
    }

    @Test
    public void runsOneAtATimeInOrderAndSkipsCancelled() throws Exception {
        SequentialTaskQueue queue = new SequentialTaskQueue();
        final CountDownLatch empty = new CountDownLatch(1), gate = new CountDownLatch(1);
        queue.getListeners().add(new TaskQueueListener() {
            public void onTaskAdded(TaskQueue q, Task t) {}
            public void onTaskRemoved(TaskQueue q, Task t) {}
            public void onEmpty(TaskQueue q) { empty.countDown(); }
            public void onCleared(TaskQueue q) {}
            public void onError(TaskQueue q, Task t, Exception e) {}
        });
        Step a = new Step("a", gate), b = new Step("b", null), c = new Step("c", null);
        assertTrue(queue.add(a));
        assertTrue(queue.add(b));
        assertTrue(queue.add(c));
        c.cancel();
        assertFalse(queue.add(c));
        gate.countDown();
        assertTrue(empty.await(5, TimeUnit.SECONDS));
        assertEquals("[start a, end a, start b, end b]", log.toString());
        assertFalse(queue.iterator().hasNext());
    }
}
