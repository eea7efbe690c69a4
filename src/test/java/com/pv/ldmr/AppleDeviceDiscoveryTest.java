/*
 * Registers a _raop._tcp service named "0011AABB@Kitchen" with a jmDNS instance on loopback, and
 * points the shadowed Wi-Fi connection at the same address. It then checks that
 * AppleDeviceDiscovery lists a renderer "Kitchen" in the stub control point, plays a queued song
 * through it, and drops it after close. Renderer names are read through the tm_dmr_cp_j calls, and
 * discovery fields are read by reflection. Polling loops allow for the discovery's own threads,
 * and StubNmc.reset before each test clears renderers left by earlier ones.
 */
package com.pv.ldmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.stubs.nmc.StubMediaServer;
import com.pv.stubs.nmc.StubNmc;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppleDeviceDiscoveryTest {
    private static String rendererNames() {
        // Opens a control-point context, reads the count, steps to each index and extracts
        // friendlyName, appending a ";" after each. The context is then deleted. One renderer
        // named Kitchen gives "Kitchen;".
        int ctx = tm_dmr_cp_j.createContext();
        tm_int32_class_j count = new tm_int32_class_j(0);
        tm_dmr_cp_j.tm_dmrcp_get_count_jni(ctx, count);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count.Value; i++) {
            tm_string_class_j name = new tm_string_class_j("");
            tm_dmr_cp_j.tm_dmrcp_go_index_jni(ctx, i);
            tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(ctx, "friendlyName", 0, 0, name);
            names.append(name.Value).append(';');
        }
        tm_dmr_cp_j.deleteContext(ctx);
        return names.toString();
    }

    private static void waitFor(AppleDeviceDiscovery discovery, boolean running, String names) throws InterruptedException {
        // Up to 200 polls at 50 ms, about 10 s. A poll passes when jmdns being set matches
        // running, the names contain the given text and, while running, every renderer is
        // connected. On timeout it returns quietly and leaves the assertions after it to fail.
        for (int i = 0; i < 200; i++) {
            if ((ReflectionHelpers.getField(discovery, "jmdns") != null) == running && rendererNames().contains(names)
                    && (!running || connected(discovery)))
                return;
            Thread.sleep(50);
        }
    }

    /** Whether each found device's AirTunes client is added: a renderer is listed before that. */
    private static boolean connected(AppleDeviceDiscovery discovery) {
        Map<String, AppleRenderer> renderers = ReflectionHelpers.getField(discovery, "renderers");
        // Locks the map itself while iterating, since discovery threads change it.
        synchronized (renderers) {
            for (AppleRenderer r : renderers.values())
                if ((Integer) ReflectionHelpers.getField(ReflectionHelpers.getField(r, "backend"), "clientId") < 0)
                    return false;
            // An empty map counts as not connected, so waitFor keeps polling until at least one
            // renderer exists.
            return !renderers.isEmpty();
        }
    }

    @Before
    public void forgetRenderersOfEarlierTests() {
        StubNmc.reset();
    }

    @Test
    public void findsAnAirTunesDeviceOnLoopbackAndDropsItOnClose() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The Wi-Fi connection info reports loopback, the same address the test's own jmDNS binds
        // to.
        shadowOf(wifi).setInetAddress(loopback);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        JmDNS device = JmDNS.create(loopback);
        device.registerService(ServiceInfo.create("_raop._tcp.local.", "0011AABB@Kitchen", 5000, ""));

        // All three other collaborators are passed as null.
        AppleDeviceDiscovery discovery = new AppleDeviceDiscovery(app, null, null, null);
        discovery.init();
        waitFor(discovery, true, "Kitchen;");
        assertNotNull(ReflectionHelpers.getField(discovery, "jmdns"));
        // renderers that an earlier test's threads still add may stand beside it
        List<String> names = Arrays.asList(rendererNames().split(";"));
        // Exactly one Kitchen, however many other names are present.
        assertEquals(1, Collections.frequency(names, "Kitchen"));

        // the device plays a queued song through the AirTunes player until its end
        int ctx = tm_dmr_cp_j.createContext();
        // The index from the split list is valid because rendererNames walks the same index order.
        tm_dmr_cp_j.tm_dmrcp_go_index_jni(ctx, names.indexOf("Kitchen"));
        tm_dmr_cp_j.tm_queue_add_metadata_jni(ctx, StubMediaServer.NETWORK.didl("music/sample.wav"), StubMediaServer.NETWORK.uri("music/sample.wav"), null);
        // play must return 0 for the queued item.
        assertEquals(0, tm_dmr_cp_j.tm_dmrcp_play_jni(ctx, 0));
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        tm_int32_class_j state = new tm_int32_class_j(0);
        tm_string_class_j position = new tm_string_class_j(""), duration = new tm_string_class_j("");
        tm_dmr_cp_j.tm_dmrcp_get_state_jni(ctx, state, 0, position, 0, duration);
        // The state is 1 at 200 ms into play and 0 after another 400 ms.
        assertEquals(1, state.Value);
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        tm_dmr_cp_j.tm_dmrcp_get_state_jni(ctx, state, 0, position, 0, duration);
        assertEquals(0, state.Value);
        tm_dmr_cp_j.deleteContext(ctx);

        discovery.close();
        // Waits until close has cleared jmdns; Kitchen must then be gone from the names.
        waitFor(discovery, false, "");
        assertNull(ReflectionHelpers.getField(discovery, "jmdns"));
        assertFalse(rendererNames().contains("Kitchen;"));
        // release follows close, and only then is the test's own jmDNS closed.
        discovery.release();
        device.close();
    }
}
