/*
 * Runs a RendererQueue against the renderer uuid:stub-renderer,0, with media served from a
 * temporary folder of generated silent WAV files. Each test points the stub.media system property
 * at its folder, waits for the queue's context, adds one metadata item per file through its
 * bookmark, and then polls the queue's play state until each command shows its effect. The second
 * test also drives the renderer's native queue through the JNI calls directly, and then calls the
 * queue's callback itself with the renderer's report.
 */
package com.pv.rendererqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.rendererqueue.RendererQueue.RendererPlayState;
import com.pv.stubs.nmc.StubMediaServer;
import com.pv.twonkysdk.Enums;
import com.pv.types.tm_int32_class_j;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RendererQueueTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The value in force before the test, or stubs/media when unset; it is restored after each
     * test because the tests replace it with their temporary folder.
     */
    private final String media = System.getProperty("stub.media", "stubs/media");

    @After
    public void restoreMedia() {
        System.setProperty("stub.media", media);
    }

    /** A silent WAV of the given seconds at 8000 bytes a second. */
    public static void wav(File f, int seconds) throws Exception {
        // For 60 seconds the data is 480000 bytes and the file is 480044 bytes, the extra 44 being
        // the header.
        int size = seconds * 8000;
        byte[] b = new byte[44 + size];
        System.arraycopy("RIFF".getBytes("US-ASCII"), 0, b, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, b, 8, 8);
        b[16] = 16; b[20] = 1; b[22] = 1; b[24] = 0x40; b[25] = 0x1f; b[28] = 0x40; b[29] = 0x1f; b[32] = 1; b[34] = 8;
        System.arraycopy("data".getBytes("US-ASCII"), 0, b, 36, 4);
        for (int i = 0; i < 4; i++) {
            // Both sizes are written little-endian, byte i holding bits 8i to 8i+7; the RIFF size
            // at offset 4 is the file length minus its first 8 bytes, which is size plus 36.
            b[4 + i] = (byte) ((size + 36) >> (8 * i));
            b[40 + i] = (byte) (size >> (8 * i));
        }
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 100 polls 50 ms apart, about five seconds; the final call after the loop turns a
        // timeout into an assertion failure instead of passing silently.
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(50);
        assertTrue(condition.call());
    }

    @Test
    public void playsSeeksSkipsAndStopsOnTheRemoteRenderer() throws Exception {
        File root = folder.newFolder();
        wav(new File(root, "one.wav"), 60);
        wav(new File(root, "two.wav"), 60);
        System.setProperty("stub.media", root.getPath());

        final RendererQueue queue = new RendererQueue("uuid:stub-renderer,0", Enums.QueueType.MUSIC);
        await(() -> queue.contextReady);
        for (String id : new String[] {"one.wav", "two.wav"}) {
            ImageCache2 item = new ImageCache2();
            item.setValue("nmc:bookmark", StubMediaServer.NETWORK.bookmark(id));
            queue.addMetadata(item);
        }

        queue.playIndex(0);
        await(() -> queue.getPlayStateInfo().state == RendererPlayState.RENDERER_PLAYING && queue.getPlayIndex() == 0);
        assertEquals("0:01:00", queue.getPlayStateInfo().duration);

        queue.seekTo(50);
        // On a one-minute item, the wait expects a position in the 0:00:3x range, which is half
        // the item's length.
        await(() -> queue.getPlayStateInfo().position.contains(":00:3"));

        queue.playIndex(1);
        // The position must restart under ten seconds, which tells the new item apart from the one
        // seeked past 30 seconds.
        await(() -> queue.getPlayIndex() == 1 && queue.getPlayStateInfo().position.contains(":00:0"));
        assertEquals(RendererPlayState.RENDERER_PLAYING, queue.getPlayState());

        queue.requestStop();
        await(() -> queue.getPlayStateInfo().state == RendererPlayState.RENDERER_STOPPED);
    }

    @Test
    public void aShuffleOnTheRendererReordersTheLocalList() throws Exception {
        File root = folder.newFolder();
        String[] ids = {"one.wav", "two.wav", "three.wav"};
        for (String id : ids)
            wav(new File(root, id), 60);
        System.setProperty("stub.media", root.getPath());

        final RendererQueue queue = new RendererQueue("uuid:stub-renderer,0", Enums.QueueType.MUSIC);
        await(() -> queue.contextReady);
        // the renderer starts with an empty queue
        tm_int32_class_j context = ReflectionHelpers.getField(queue, "contextHolder");
        tm_dmr_cp_j.tm_queue_clear_jni(context.Value);
        for (String id : ids) {
            ImageCache2 item = new ImageCache2();
            item.setValue("nmc:bookmark", StubMediaServer.NETWORK.bookmark(id));
            queue.addMetadata(item);
        }
        queue.playIndex(0);
        await(() -> queue.getPlayStateInfo().state == RendererPlayState.RENDERER_PLAYING && queue.getPlayIndex() == 0);

        // the renderer's queue becomes two, three, one and the renderer reports a shuffle
        synchronized (context) {
            // Both native calls run while holding the holder's monitor, so other code locking the
            // same holder cannot act between the selection and the move.
            tm_dmr_cp_j.tm_queue_go_index_jni(context.Value, 0);
            tm_dmr_cp_j.tm_queue_move_to_jni(context.Value, 2);
        }
        // The queue's callback is invoked directly with the renderer's context and code 1002, so
        // the local list is reordered before the titles are read.
        queue.queueCallback(context.Value, 1002, 2, 0);

        String order = "";
        for (RendererSession.QueueItem item : queue.getQueueItems())
            order += item.getTitle() + " ";
        assertEquals(StubMediaServer.NETWORK.bookmark("two.wav") + " " + StubMediaServer.NETWORK.bookmark("three.wav") + " "
                + StubMediaServer.NETWORK.bookmark("one.wav") + " ", order);
        queue.requestStop();
    }
}
