/*
 * Tests MiniPlayerHelper's validation timeout and its listener dispatch. The timeout runs on the
 * helper's own looper thread, which the test reaches by reflection so it can advance that looper's
 * clock. Dispatch is checked with a listener that removes itself while it is being notified.
 */
package com.pv.rendererqueue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerHelperTest {
    private static Handler handler(MiniPlayerHelper helper) {
        // Reads the private field "looperThread" and then its "handler" by name, so renaming
        // either field breaks this lookup.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(helper, "looperThread"), "handler");
    }

    @Test
    public void cancellingOneQueuesValidationKeepsAnothersTimeout() throws Exception {
        final List<MiniPlayerHelper.MiniPlayerCallbackType> heard = new ArrayList<MiniPlayerHelper.MiniPlayerCallbackType>();
        MiniPlayerHelper.MiniPlayerListener listener = new MiniPlayerHelper.MiniPlayerListener() {
            public void onEvent(MiniPlayerHelper.MiniPlayerEvent event) {
                heard.add(event.type);
            }
        };
        // scheduled at once: a helper is ready when its constructor returns
        MiniPlayerHelper second = new MiniPlayerHelper();
        second.scheduleValidation(true, 100);
        MiniPlayerHelper first = new MiniPlayerHelper();
        first.addListener(listener);
        first.scheduleValidation(true, 100);
        second.cancelValidation();
        // 200 ms passes the 100 ms given to first. The cancelled second helper never had a
        // listener added, so the only event heard is first's eValidationTimeOut.
        shadowOf(handler(first).getLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals("[eValidationTimeOut]", heard.toString());
    }

    @Test
    public void aListenerThatRemovesItselfLetsTheNextOneHearTheEvent() {
        final List<MiniPlayerHelper.MiniPlayerCallbackType> heard = new ArrayList<MiniPlayerHelper.MiniPlayerCallbackType>();
        final MiniPlayerHelper helper = new MiniPlayerHelper();
        MiniPlayerHelper.MiniPlayerListener once = new MiniPlayerHelper.MiniPlayerListener() {
            public void onEvent(MiniPlayerHelper.MiniPlayerEvent event) {
                helper.removeListener(this);
            }
        };
        MiniPlayerHelper.MiniPlayerListener listener = new MiniPlayerHelper.MiniPlayerListener() {
            public void onEvent(MiniPlayerHelper.MiniPlayerEvent event) {
                heard.add(event.type);
            }
        };
        helper.addListener(once);
        helper.addListener(listener);
        // once removes itself while it is being notified, and listener, which was added after it,
        // must still hear the single eTrackChange.
        helper.notifyListeners(new MiniPlayerHelper.MiniPlayerEvent(MiniPlayerHelper.MiniPlayerCallbackType.eTrackChange, 0));
        assertEquals("[eTrackChange]", heard.toString());
    }
}
