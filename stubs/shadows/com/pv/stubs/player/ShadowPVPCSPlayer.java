/*
 * Replays the player's notify events from StandInPlayback. nativeinit opens the bundle's URI and
 * posts the duration, then init-complete, or an error code if the URI cannot be read. A seek posts
 * seek-complete with the new position, while progress and completion come from the playback clock.
 */
package com.pv.stubs.player;

import android.os.Bundle;

import com.pv.pvpcsplayer.PVPCSPlayer;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the natives of the PCS streaming player (libpvpcsplayer): it prepares, starts,
 * pauses, seeks and completes over the stream in the settings bundle and reports through the
 * player's own notify events.
 */
@Implements(PVPCSPlayer.class)
public class ShadowPVPCSPlayer {
    private static final int MEDIA_INIT_COMPLETED = 4;
    private static final int MEDIA_DURATION_EVENT = 7;
    private static final int MEDIA_PROGRESS_EVENT = 8;
    private static final int MEDIA_PLAYBACK_COMPLETE_EVENT = 10;
    private static final int MEDIA_SEEK_COMPLETE = 16;
    private static final int MEDIA_ERROR = 21;

    private Object weakThis;
    private final StandInPlayback playback = new StandInPlayback(new StandInPlayback.Events() {
        @Override
        public void progress(int positionMs) {
            post(MEDIA_PROGRESS_EVENT, positionMs);
        }

        @Override
        public void completed() {
            post(MEDIA_PLAYBACK_COMPLETE_EVENT, 0);
        }
    });

    private void post(int msg, int value) {
        ReflectionHelpers.callStaticMethod(PVPCSPlayer.class, "notify", ClassParameter.from(Object.class, weakThis),
                ClassParameter.from(int.class, msg), ClassParameter.from(int.class, value), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
    }

    @Implementation
    protected void nativeinit(Object weak_this, Bundle settings_bundle) {
        weakThis = weak_this;
        try {
            post(MEDIA_DURATION_EVENT, playback.open(settings_bundle.getString("PlayerSettingKey.URI_String")));
            post(MEDIA_INIT_COMPLETED, 0);
        } catch (IOException e) {
            post(MEDIA_ERROR, -149);
        }
    }

    @Implementation
    protected void nativereset() {
        playback.reset();
    }

    @Implementation
    protected void nativestart() {
        playback.start();
    }

    @Implementation
    protected void nativepauseresume(boolean pause) {
        if (pause)
            playback.pause();
        else
            playback.start();
    }

    @Implementation
    protected void nativeseek(int msec) {
        playback.seek(msec);
        post(MEDIA_SEEK_COMPLETE, playback.position());
    }

    @Implementation
    protected int nativegetposition() {
        return playback.position();
    }
}
