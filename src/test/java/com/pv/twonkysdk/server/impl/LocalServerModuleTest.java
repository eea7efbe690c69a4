/*
 * Each test loads the TwonkySDK services through a ServiceLoader, takes the LocalServerModule they
 * expose and acts as the server's service itself. Requests the module makes show up as service
 * intents that Robolectric records. The service's replies are broadcasts that the test sends and
 * delivers by idling the main looper. The finally blocks unload the loader and clear the factory
 * of ServiceConnection2, because both hold static state that the next test would otherwise
 * inherit.
 */
package com.pv.twonkysdk.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pv.service.ServiceLoader;
import com.pv.service.provider.ServiceConnection2;
import com.pv.tmsutil.ServiceActions;
import com.pv.twonkysdk.TwonkySDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local server module asks the server's service to start and stop, and follows its broadcasts through TMSMonitor. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerModuleTest {

    /** The server's service reports its server started; returns once the module has heard it. */
    private static void reportStarted(Application app, LocalServerModule server) throws InterruptedException {
        app.sendBroadcast(new Intent(ServiceActions.getServerStartedAction(app)).putExtra("rpcUrl", "http://127.0.0.1:9/rpc")
                .putExtra("startState", "started").putExtra("contentdir", "+A|/sdcard"));
        // Polls at most 100 times, 20 ms apart, which is about two seconds, and idles the main
        // looper each round so the receiver runs. On timeout it returns quietly, so each caller
        // asserts the state itself.
        for (int i = 0; i < 100 && !server.isRunning(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void startScanAndStopFollowTheServersBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceLoader loader = new ServiceLoader(app, TwonkySDK.class);
        loader.loadBlocking();
        try {
            LocalServerModule server = (LocalServerModule) TwonkySDK.localServer;
            assertTrue(server.startServer());
            // getNextStartedService() pops the oldest recorded startService intent, so this checks
            // the request that startServer() just made.
            assertEquals(ServiceActions.getStartTmsAction(app), shadowOf(app).getNextStartedService().getAction());

            reportStarted(app, server);
            // Right after a started report, the module is expected to count as scanning until the
            // scan-complete broadcast arrives.
            assertTrue(server.isScanning());
            app.sendBroadcast(new Intent(ServiceActions.getServerScanCompleteAction(app)).putExtra("music", "2")
                    .putExtra("videos", "1").putExtra("pictures", "0"));
            // Broadcasts reach their receivers only when the main looper runs, so without this
            // idle isScanning() would still read true.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(server.isScanning());

            assertTrue(server.stopServer());
            assertEquals(ServiceActions.getStopTmsAction(app), shadowOf(app).getNextStartedService().getAction());
            // stopServer() alone has to clear the running state, because no stopped broadcast is
            // sent in this test.
            assertFalse(server.isRunning());
        } finally {
            loader.unload(false);
            ServiceConnection2.setFactory(null);
        }
    }

    @Test
    public void aServerThatStoppedByItselfIsStartedAgainOnRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceLoader loader = new ServiceLoader(app, TwonkySDK.class);
        loader.loadBlocking();
        try {
            LocalServerModule server = (LocalServerModule) TwonkySDK.localServer;
            assertTrue(server.startServer());
            // Drops the first start intent, so the check below sees the intent from the second
            // startServer().
            shadowOf(app).getNextStartedService();
            reportStarted(app, server);
            assertTrue(server.isRunning());

            // the service stops its server without being asked
            app.sendBroadcast(new Intent(ServiceActions.getServerStoppedAction(app)).putExtra("stateChanged", true));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(server.isRunning());
            // A true result shows that the unasked stop cleared the running state, so the module
            // asks the service to start again rather than treating the server as up.
            assertTrue(server.startServer());
            assertEquals(ServiceActions.getStartTmsAction(app), shadowOf(app).getNextStartedService().getAction());
        } finally {
            loader.unload(false);
            ServiceConnection2.setFactory(null);
        }
    }
}
