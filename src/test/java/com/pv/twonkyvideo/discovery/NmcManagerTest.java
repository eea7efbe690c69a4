/*
 * Exercises the NmcManager singleton against the StubNmc library. initialize() must succeed, its
 * StatusListener must hear TWONKYLIB_STARTED, and the library must end up in stand-alone mode. The
 * second test closes and initializes twice to check that the listener is heard each time. Statuses
 * are handed to the test through a blocking queue and waited for with a timeout.
 */
package com.pv.twonkyvideo.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pv.nmc.tm_nmc_twonkyLibStatusListenerInterface;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.stubs.nmc.StubNmc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NmcManagerTest {

    @Test
    public void initializeStartsNmcAndTheListenerHearsIt() throws Exception {
        final LinkedBlockingQueue<Integer> heard = new LinkedBlockingQueue<Integer>();
        boolean ok = NmcManager.getInstance().initialize(RuntimeEnvironment.getApplication(), null, "test",
                new NmcManager.StatusListener() {
                    @Override
                    public void onStatus(int status) {
                        heard.add(status);
                    }
                });

        assertTrue(ok);
        // poll gives null after five seconds, which fails the comparison instead of hanging the
        // test.
        assertEquals(Integer.valueOf(tm_nmc_twonkyLibStatusListenerInterface.TWONKYLIB_STARTED), heard.poll(5, TimeUnit.SECONDS));
        // initialize put the control point in stand-alone mode
        NMCServerContext context = new NMCServerContext();
        assertEquals("Standalone", context.ioControl("GetNMCState"));
        context.close();
    }

    @Test
    public void theListenerHearsTheNmcAgainAfterCloseAndInitialize() throws Exception {
        // Closes the library through the wrapper's own NmcManager first, so this test starts from
        // a stopped library whatever ran before it.
        com.pv.nmcwrapper.NmcManager.onDestroy();
        final LinkedBlockingQueue<Integer> heard = new LinkedBlockingQueue<Integer>();
        NmcManager.StatusListener listener = new NmcManager.StatusListener() {
            @Override
            public void onStatus(int status) {
                heard.add(status);
            }
        };
        NmcManager manager = NmcManager.getInstance();

        assertTrue(manager.initialize(RuntimeEnvironment.getApplication(), null, "test", listener));
        // Statuses still queued from earlier calls are skipped; only a STARTED within each
        // five-second wait counts.
        assertTrue(hearsStarted(heard));
        manager.close();
        assertTrue(manager.initialize(RuntimeEnvironment.getApplication(), null, "test", listener));
        assertTrue(hearsStarted(heard));
        manager.close();
        // the stop's status event is delivered before the next test starts the library
        final CountDownLatch delivered = new CountDownLatch(1);
        StubNmc.post(delivered::countDown);
        // await gives false after five seconds, so a stop event that never arrives fails this
        // test.
        assertTrue(delivered.await(5, TimeUnit.SECONDS));
    }

    /**
     * Takes statuses until one is STARTED, and returns false once five seconds pass with nothing
     * new. The null check runs first, so the unboxing in the != against the int constant never
     * meets null and compares values.
     */
    private static boolean hearsStarted(LinkedBlockingQueue<Integer> heard) throws InterruptedException {
        Integer status;
        do {
            status = heard.poll(5, TimeUnit.SECONDS);
        } while (status != null && status != tm_nmc_twonkyLibStatusListenerInterface.TWONKYLIB_STARTED);
        return status != null;
    }
}
