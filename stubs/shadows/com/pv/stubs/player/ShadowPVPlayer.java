/*
 * Keeps client addresses in a list whose index is the client id, with removed ids set to null and
 * not reused until shutdown clears the list. nativeprepare needs an earlier nativesetDataSource
 * and posts the duration read by StandInPlayback, while start, pause, seek and stop drive that
 * playback clock.
 */
package com.pv.stubs.player;

import com.pv.pvplayerservice.PVPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the natives of the AirTunes player (libairtunes, libpvplayerservice): clients are
 * kept by address, and the data source is prepared, played, paused, sought and completed by the
 * stand-in play clock, reported through the player's own notify events.
 */
@Implements(PVPlayer.class)
public class ShadowPVPlayer {
    private static final int EVENT_POSITION = 4;
    private static final int EVENT_SEEK_COMPLETE = 5;
    private static final int EVENT_COMPLETE = 6;

    private Object weakThis;
    private String source;
    private final List<String> clients = new ArrayList<String>();
    private final StandInPlayback playback = new StandInPlayback(new StandInPlayback.Events() {
        @Override
        public void progress(int positionMs) {
            post(EVENT_POSITION, positionMs);
        }

        @Override
        public void completed() {
            post(EVENT_COMPLETE, 0);
        }
    });

    private void post(int what, int value) {
        ReflectionHelpers.callStaticMethod(PVPlayer.class, "notify", ClassParameter.from(Object.class, weakThis),
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, value));
    }

    @Implementation
    protected void instantiate(Object weak_this, String packageName, int buildVersion, String buildModel, int rendererType) {
        weakThis = weak_this;
    }

    @Implementation
    protected int addClient(String ipaddr, int channels, int bufferSize_ms) {
        if (ipaddr == null || ipaddr.isEmpty())
            throw new IllegalArgumentException("no client address");
        clients.add(ipaddr);
        return clients.size() - 1;
    }

    @Implementation
    protected void removeClient(int clientId) {
        if (clientId < 0 || clientId >= clients.size() || clients.get(clientId) == null)
            throw new IllegalStateException("no client " + clientId);
        clients.set(clientId, null);
    }

    @Implementation
    protected void shutdown() {
        playback.reset();
        clients.clear();
    }

    @Implementation
    protected void nativesetDataSource(String fromUri, String userId, String password, String authCfgFilePath, byte[] authInfoString, String SDCardDescriptorPath) {
        source = fromUri;
    }

    @Implementation
    protected void nativeprepare() {
        if (source == null)
            throw new IllegalStateException("no data source");
        try {
            post(PVPlayer.MEDIA_INFO_DURATION, playback.open(source));
        } catch (IOException e) {
            post(PVPlayer.MEDIA_ERROR_UNKNOWN, -1);
        }
    }

    @Implementation
    protected void nativestart() {
        playback.start();
    }

    @Implementation
    protected void nativepause() {
        playback.pause();
    }

    @Implementation
    protected void nativestop() {
        playback.reset();
    }

    @Implementation
    protected void nativereset() {
        playback.reset();
        source = null;
    }

    @Implementation
    protected void nativeseek(int seekPos) {
        playback.seek(seekPos);
        post(EVENT_SEEK_COMPLETE, 0);
    }
}
