/*
 * Registers the duration read from the source with Robolectric's ShadowMediaPlayer, with no
 * prepare delay, before setting the data source.
 */
package com.pv.stubs.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the device's media engine behind MediaPlayer (the local renderer's default player): the host's
 * player plays a source only when told its length, so the source is read (StandInPlayback) and its duration given.
 * A source the host already knows, or one that cannot be read, is left to the host's player.
 */
@Implements(MediaPlayer.class)
public class ShadowStandInMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    protected void setDataSource(Context context, Uri uri) throws IOException {
        DataSource source = DataSource.toDataSource(context, uri);
        try {
            if (getMediaInfo(source) == null) {
                addMediaInfo(source, new MediaInfo(new StandInPlayback(null).open(uri.toString()), 0));
            }
        } catch (IOException e) {
            // the host's player answers as it is set up
        }
        super.setDataSource(context, uri);
    }
}
