/*
 * Runs IntentBrowseTask on share intents and checks the URIs and MIME type it derives. Links are
 * pulled out of shared text, streams come from a multi-send, and text with no link ends in an
 * error. run attaches an observer that records the task's final event and releases a latch. While
 * waiting on that latch, it keeps idling the main looper, so callbacks posted there are delivered.
 */
package com.pv.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pv.task.Task;
import com.pv.task.TaskObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentBrowseTaskTest {

    /** Runs the task as the app does (start, observer) and returns the observer's last event. */
    private String run(final BrowseTask task) throws Exception {
        // Only final events are recorded, and each one releases the latch, so the list normally
        // ends with a single entry.
        final List<String> events = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        task.getObservers().add(new TaskObserver() {
            public void onStarting(Task t) {}
            public void onCountChanged(Task t, int total) {}
            public void onProgress(Task t, int current, int total) {}
            public void onError(Task t, Exception e) { events.add("error"); done.countDown(); }
            public void onCanceled(Task t) { events.add("canceled"); done.countDown(); }
            public void onFinished(Task t) { events.add("finished"); done.countDown(); }
        });
        task.start();
        // Up to 500 rounds of a looper idle and a 10 ms wait, about 5 s. If no final event came,
        // the result is "[]".
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(10, TimeUnit.MILLISECONDS);
        }
        return events.toString();
    }

    @Test
    public void sharedLinksAndStreamsResolve() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look: https://example.com/page?id=1 and http://example.org/x");
        BrowseTask task = new IntentBrowseTask(text, RuntimeEnvironment.getApplication());
        assertEquals("[finished]", run(task));
        assertEquals(Arrays.asList("https://example.com/page?id=1", "http://example.org/x"), task.getUris());
        // Links taken from text give "text/html" as the MIME type.
        assertEquals("text/html", task.getMimeType());

        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> streams = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(new File("/sdcard/a.mp3")), Uri.fromFile(new File("/sdcard/b.mp3"))));
        many.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        task = new IntentBrowseTask(many, RuntimeEnvironment.getApplication());
        assertEquals("[finished]", run(task));
        assertEquals(Arrays.asList("file:///sdcard/a.mp3", "file:///sdcard/b.mp3"), task.getUris());
        // The MIME type "audio/mpeg" matches the .mp3 streams.
        assertEquals("audio/mpeg", task.getMimeType());
    }

    @Test
    public void intentWithoutContentFails() throws Exception {
        Intent empty = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "no link here");
        BrowseTask task = new IntentBrowseTask(empty, RuntimeEnvironment.getApplication());
        assertEquals("[error]", run(task));
        // A failed task leaves an empty list, not null.
        assertTrue(task.getUris().isEmpty());
    }
}
