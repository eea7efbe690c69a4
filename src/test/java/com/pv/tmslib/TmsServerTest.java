/*
 * Builds a server monitor thread by reflection, gives it a real shell process that exits with code
 * 7, runs it, and checks the error intent the application receives.
 */
package com.pv.tmslib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TmsServerTest {

    /** A server monitor that is no longer the current one reports its own process's exit code. */
    @Test
    public void anUnexpectedExitIsReportedWithTheExitedServersCode() throws Exception {
        TwonkyMobileService service = Robolectric.buildService(TwonkyMobileService.class).get();
        TmsServer server = new TmsServer(service, RuntimeEnvironment.getApplication().getFilesDir().getPath());
        // ServerMonitor is an inner class, so its constructor takes the enclosing TmsServer as its
        // argument.
        Constructor<?> create = Class.forName(TmsServer.class.getName() + "$ServerMonitor").getDeclaredConstructor(TmsServer.class);
        create.setAccessible(true);
        Thread exited = (Thread) create.newInstance(server);
        ReflectionHelpers.setField(exited, "process", new ProcessBuilder("sh", "-c", "exit 7").start());

        // run is called on the test thread instead of start, so the monitor has finished before
        // the next started service is read.
        exited.run();

        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(error.getStringExtra("error"), error.getStringExtra("error").endsWith("Code=7"));
    }
}
