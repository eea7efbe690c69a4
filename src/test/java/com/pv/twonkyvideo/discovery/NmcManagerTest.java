package com.pv.twonkyvideo.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pv.nmc.tm_nmc_twonkyLibStatusListenerInterface;
import com.pv.nmcwrapper.context.NMCServerContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertEquals(Integer.valueOf(tm_nmc_twonkyLibStatusListenerInterface.TWONKYLIB_STARTED), heard.poll(5, TimeUnit.SECONDS));
        // initialize put the control point in stand-alone mode
        NMCServerContext context = new NMCServerContext();
        assertEquals("Standalone", context.ioControl("GetNMCState"));
        context.close();
    }
}
