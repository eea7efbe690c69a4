/*
 * Drives LocalPCSPlayer and PVPCSPlayer over files of zero bytes made in a TemporaryFolder. For
 * LocalPCSPlayer, duration comes from file size. Preparation, playback position and completion
 * advance only as idle() moves the main looper's clock. Every timing assertion is therefore a sum
 * of idled milliseconds.
 */
package com.pv.localplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pv.localplayer.ILocalPlayer.PlayerType;
import com.pv.pvpcsplayer.PVPCSPlayer;
import com.pv.pvpcsplayer.PlayerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalPCSPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the given number of zero bytes to a new temporary file and returns its path; the
     * folder rule deletes it after the test.
     */
    private String stream(int bytes) throws Exception {
        File f = folder.newFile();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[bytes]);
        out.close();
        return f.getPath();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsPausesSeeksAndCompletes() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> events = new ArrayList<String>();
        LocalPCSPlayer player = new LocalPCSPlayer(activity, activity);
        player.addListener(new ILocalPlayer.PlayerListener() {
            public void onPrepared(PlayerType t) { events.add("prepared"); }
            public void onBufferingUpdate(PlayerType t, int percent) { }
            public void onVideoSizeChanged(PlayerType t, int w, int h) { }
            public void onCompletion(PlayerType t) { events.add("completed"); }
            public void onError(PlayerType t, int what, int extra) { events.add("error " + what); }
            public void onSeekComplete(PlayerType t) { }
            public void onInfo(PlayerType t, int what, int extra) { }
        });
        final Surface surface = new Surface(new SurfaceTexture(0));
        // The proxy answers getSurface with a Surface over a SurfaceTexture and returns null for
        // every other method.
        player.setDisplay((SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getSurface") ? surface : null;
                    }
                }));
        player.setDataSource(stream(80000)); // 5 s at 128 kbit/s
        player.prepareAsync();
        idle(10);
        // No start() was called, yet the player reports playing right after preparation.
        assertEquals("[prepared]", events.toString());
        // 80000 bytes is 640000 bits, which at 128000 bit/s lasts 5000 ms.
        assertEquals(5000, player.getDuration());
        assertTrue(player.isPlaying());

        idle(1000);
        player.pause();
        idle(1000);
        // 10 ms after preparation plus 1000 ms of play gives 1010; the 1000 ms while paused adds
        // nothing.
        assertEquals(1010, player.getCurrentPosition());
        player.seekTo(4000);
        // Idle time spent paused after the seek does not move the position past 4000.
        idle(300);
        player.start();
        // From 4000 ms, 1000 ms remain to the 5000 ms end, so 999 ms brings no completion but the
        // next 10 ms does.
        idle(999);
        assertEquals("[prepared]", events.toString());
        idle(10);
        assertEquals("[prepared, completed]", events.toString());
    }

    @Test
    public void seeksWhileTheDurationIsUnknown() throws Exception {
        PlayerInterface player = PVPCSPlayer.CreatePlayer();
        // A zero-byte file gives no duration, so the seek below has no upper bound to check
        // against.
        player.setDataSource(stream(0)); // no duration, as in a live stream
        player.prepareAsync();
        idle(10);
        player.start();
        player.seekto(2000);
        try {
            // Negative positions are refused with IllegalArgumentException even though any
            // positive one is accepted.
            player.seekto(-1);
            throw new AssertionError("negative seek accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
