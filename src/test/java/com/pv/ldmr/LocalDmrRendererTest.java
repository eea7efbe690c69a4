/*
 * Tests the phone's DMR renderers from the side of a control point. A tm_dmr_cp_j context finds
 * the renderer by its friendly name, queues a StubMediaServer item and sends play or stop, and the
 * test reads the play state, duration and position back from LocalDmrRenderer. ShadowMediaPlayer
 * sets each source's duration and preparation delay, and main-looper time advanced with idleFor
 * moves playback on. Other tests call setPlayinfo and setNextPlayinfo directly with DIDL-Lite
 * strings after HDMI or Wi-Fi broadcasts and compare the codes they return.
 */
package com.pv.ldmr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.photo.LocalPhotoLoader;
import com.pv.stubs.nmc.StubMediaServer;
import com.pv.types.tm_int32_class_j;
import com.pv.twonkysdk.dmr.LocalPlayer.ImageLoadFailures;
import com.pv.types.tm_string_class_j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LocalDmrRendererTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalDmrRenderer ldmr;

    /**
     * JUnit makes a new instance for each test, so ldmr is null here for a test that builds only a
     * DmrPlayer, which releases itself.
     */
    @After
    public void release() {
        if (ldmr != null)
            ldmr.release();
    }

    /**
     * Creates a control point context, steps through its devices by index and reads each
     * friendlyName. It returns the context still positioned on the first match, which the queue
     * and play calls that follow act on.
     */
    private int controlPointOn(String name) {
        int ctx = tm_dmr_cp_j.createContext();
        tm_int32_class_j count = new tm_int32_class_j(0);
        tm_dmr_cp_j.tm_dmrcp_get_count_jni(ctx, count);
        for (int i = 0; i < count.Value; i++) {
            tm_string_class_j friendlyName = new tm_string_class_j("");
            tm_dmr_cp_j.tm_dmrcp_go_index_jni(ctx, i);
            tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(ctx, "friendlyName", 0, 0, friendlyName);
            if (name.equals(friendlyName.Value))
                return ctx;
        }
        throw new AssertionError(name + " not found");
    }

    /** The phone's renderer with a 3 s sample in the queue of a control point on it; gives the context. */
    private int sampleQueuedOnThePhone() {
        // Every data source the renderer opens reports a 3000 ms duration and a 100 ms preparation
        // delay, and the position checks below build on these.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        ldmr = new LocalDmrRenderer(app, "Phone-LDMR", "My Phone", null);
        ldmr.attachMonitor(null);
        int ctx = controlPointOn("My Phone");
        tm_dmr_cp_j.tm_queue_add_metadata_jni(ctx, StubMediaServer.NETWORK.didl("music/sample.wav"), StubMediaServer.NETWORK.uri("music/sample.wav"), null);
        return ctx;
    }

    @Test
    public void playsWhatTheControlPointSendsOnTheDevicePlayer() {
        int ctx = sampleQueuedOnThePhone();
        assertEquals(0, tm_dmr_cp_j.tm_dmrcp_play_jni(ctx, 0));
        // Right after play the state reads 2. After 1100 ms it reads 1, with 100 ms spent
        // preparing and 1000 ms played, which is the position asserted.
        assertEquals(2, ldmr.getPlayState());
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        assertEquals(1, ldmr.getPlayState());
        assertEquals(3000, ldmr.getDurationMs());
        assertEquals(1000, ldmr.getPositionMs());

        assertEquals(0, tm_dmr_cp_j.tm_dmrcp_stop_jni(ctx));
        assertEquals(0, ldmr.getPlayState());
        tm_dmr_cp_j.deleteContext(ctx);
    }

    @Test
    public void aStreamSentWhilePlayingOnTheDevicePlayerKeepsTheTrackPlaying() {
        int ctx = sampleQueuedOnThePhone();
        assertEquals(0, tm_dmr_cp_j.tm_dmrcp_play_jni(ctx, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);

        String hls = "<DIDL-Lite><item id=\"3\"><res protocolInfo=\"http-get:*:application/x-mpegurl:*\">"
                + "http://127.0.0.1/live.m3u8</res></item></DIDL-Lite>";
        // Sending an application/x-mpegurl item while the WAV plays returns 705, and the track
        // goes on playing: 500 ms later the position has moved from 1000 to 1500 and the state is
        // still 1.
        assertEquals(705, ldmr.setPlayinfo("http://127.0.0.1/live.m3u8", hls));
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(1, ldmr.getPlayState());
        assertEquals(1500, ldmr.getPositionMs());
        tm_dmr_cp_j.deleteContext(ctx);
    }

    @Test
    public void aStreamThatBreaksOffStopsThePlayForTheControlPoint() throws Exception {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 100);
        // The error is scheduled 1500 ms into the 3000 ms media, so 2000 ms of looper time covers
        // the 100 ms preparation and reaches it; the control point must then report event 0 last.
        info.scheduleErrorAtOffset(1500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        ldmr = new LocalDmrRenderer(app, "Phone-LDMR", "My Phone", null);
        ldmr.attachMonitor(null);
        int ctx = controlPointOn("My Phone");
        // The list is synchronized because the callback adds to it from the control point's thread
        // while this thread reads it.
        final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
        tm_dmr_cp_j.tm_dmrcp_register_callback_j(ctx, (context, event, bookmark) -> states.add(event));

        tm_dmr_cp_j.tm_queue_add_metadata_jni(ctx, StubMediaServer.NETWORK.didl("music/sample.wav"), StubMediaServer.NETWORK.uri("music/sample.wav"), null);
        assertEquals(0, tm_dmr_cp_j.tm_dmrcp_play_jni(ctx, 0));
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        // Waits up to 100 rounds of 20 ms, about 2 s of real time, for event 0 to arrive.
        for (int i = 0; i < 100 && !states.contains(0); i++)
            Thread.sleep(20); // the control point hears of states on a thread of its own
        assertEquals(Integer.valueOf(0), states.get(states.size() - 1));
        tm_dmr_cp_j.deleteContext(ctx);
    }

    @Test
    public void unmutingKeepsTheVolumeAndTwoPercentLessStepsItDown() {
        ldmr = new LocalDmrRenderer(app, "Phone-LDMR", "My Phone", null);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0); // of 15
        ldmr.applyMute(true);
        ldmr.applyMute(false);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // "volume down" sets the volume read less 2 percent
        ldmr.setVolumePercent(ldmr.getVolumePercent() - 2);
        // 7 of 15 is about 46.7 percent. Two percent less is about 44.7 percent, roughly 6.7 of
        // 15, and the stream lands on 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void photoRendererLoadsThePictureTheControlPointSends() throws Exception {
        final Bitmap[] shown = new Bitmap[1];
        LocalPhotoLoader loader = new LocalPhotoLoader(app, new LocalPhotoLoader.ImageLoadListener() {
            public void onImageLoaded(Bitmap result) { shown[0] = result; }
            // Any failure reason fails the test with an AssertionError that carries it.
            public void onImageLoadFailed(ImageLoadFailures reason) { throw new AssertionError(reason); }
        });
        DmrPlayer photo = new DmrPlayer(loader, "Photo-LDMR", "My Photos", null);
        photo.attachMonitor(null);
        int ctx = controlPointOn("My Photos");
        tm_dmr_cp_j.tm_queue_add_metadata_jni(ctx, StubMediaServer.NETWORK.didl("picture/sample.png"), StubMediaServer.NETWORK.uri("picture/sample.png"), null);
        assertEquals(0, tm_dmr_cp_j.tm_dmrcp_play_jni(ctx, 0));
        // Each round sleeps 50 ms and drains the main looper, for up to 100 rounds or about 5 s,
        // until the listener has received a bitmap.
        for (int i = 0; i < 100 && shown[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Decodes only the bounds of the source PNG, so its width can be compared with the shown
        // bitmap's width without decoding the whole image.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(StubMediaServer.NETWORK.file("picture/sample.png").getPath(), bounds);
        assertEquals(bounds.outWidth, shown[0].getWidth());
        assertEquals(1, photo.getPlayState());
        photo.release();
        tm_dmr_cp_j.deleteContext(ctx);
    }

    @Test
    public void checksTheNextItemForCopyProtection() {
        ldmr = new LocalDmrRenderer(app, "Phone-LDMR", "My Phone", null);
        ldmr.attachMonitor(null);
        // An HDMI audio plug broadcast with state 1, delivered by idling the main looper, comes
        // before the setPlayinfo calls checked below.
        app.sendBroadcast(new Intent("android.intent.action.HDMI_AUDIO_PLUG").putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        String plain = "<DIDL-Lite><item id=\"1\"><res protocolInfo=\"http-get:*:video/mp4:*\">http://127.0.0.1/a.mp4</res></item></DIDL-Lite>";
        String dtcp = "<DIDL-Lite><item id=\"2\"><res protocolInfo=\"http-get:*:application/x-dtcp1;CONTENTFORMAT=video/mpeg:*\">"
                + "http://127.0.0.1/b.mpg</res></item></DIDL-Lite>";
        // With that plug state, a plain video/mp4 item returns 0, while the x-dtcp1 item returns
        // 51 both as the next item and as the current one.
        assertEquals(0, ldmr.setPlayinfo("http://127.0.0.1/a.mp4", plain));
        assertEquals(51, ldmr.setNextPlayinfo("http://127.0.0.1/b.mpg", dtcp));
        assertEquals(51, ldmr.setPlayinfo("http://127.0.0.1/b.mpg", dtcp));
    }

    @Test
    public void anOpenWifiKeepsFailingTheCopyProtectionCheck() {
        ldmr = new LocalDmrRenderer(app, "Phone-LDMR", "My Phone", null);
        ldmr.attachMonitor(null);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        // The connection info and the scan result share one BSSID, and that result's capabilities
        // are "[ESS]" alone, with no WEP, WPA or RSN entry, so the joined network is open.
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult open = new ScanResult();
        open.BSSID = "00:11:22:33:44:55";
        open.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(open));
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        String dtcp = "<DIDL-Lite><item id=\"2\"><res protocolInfo=\"http-get:*:application/x-dtcp1;CONTENTFORMAT=video/mpeg:*\">"
                + "http://127.0.0.1/b.mpg</res></item></DIDL-Lite>";
        // On that open network the x-dtcp1 item returns 53.
        assertEquals(53, ldmr.setPlayinfo("http://127.0.0.1/b.mpg", dtcp));
        // A supplicant COMPLETED broadcast follows, and the same item still returns 53.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(53, ldmr.setPlayinfo("http://127.0.0.1/b.mpg", dtcp));
    }
}
