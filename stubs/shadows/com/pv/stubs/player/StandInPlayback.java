/*
 * Keeps a play clock on the main looper: the position is offsetMs plus the uptime since start,
 * capped at the duration, and ticks at most a second apart report progress, then completion once.
 */
package com.pv.stubs.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stands in for the media engine behind the native players (PCS player, AirTunes player): it reads
 * the stream it is given, takes the duration from it and runs a play clock on the main looper that
 * reports progress and completion.
 */
class StandInPlayback {
    interface Events {
        void progress(int positionMs);
        void completed();
    }

    private static final int TICK_MS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Events events;
    private int durationMs;
    private int offsetMs;
    private long startedAt = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int position = position();
            if (position >= durationMs) {
                pause();
                offsetMs = durationMs;
                events.completed();
            } else {
                events.progress(position);
                handler.postDelayed(this, Math.min(TICK_MS, durationMs - position));
            }
        }
    };

    StandInPlayback(Events events) {
        this.events = events;
    }

    /**
     * Reads the whole stream (a local path, file: or http: url); a WAVE stream gives its duration
     * from its header, any other from its size at 128 kbit/s.
     */
    int open(String source) throws IOException {
        reset();
        InputStream in = source.startsWith("http:") || source.startsWith("https:") || source.startsWith("file:")
                ? new URL(source).openStream() : new FileInputStream(source);
        try {
            byte[] buf = new byte[65536];
            byte[] header = new byte[44];
            int headerLength = 0;
            long size = 0;
            for (int n; (n = in.read(buf)) > 0; size += n) {
                int copy = Math.min(n, header.length - headerLength);
                System.arraycopy(buf, 0, header, headerLength, copy);
                headerLength += copy;
            }
            if (headerLength == 44 && new String(header, 0, 4, "US-ASCII").equals("RIFF") && new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (long) (header[31] & 0xff) << 24;
                durationMs = byteRate > 0 ? (int) ((size - 44) * 1000 / byteRate) : 0;
            } else {
                // Unlike a real decoder, this times a non-WAVE source by its size at 128 kbit/s:
                // 160000 bytes give 10000 ms.
                durationMs = (int) (size * 8 / 128);
            }
            return durationMs;
        } finally {
            in.close();
        }
    }

    void start() {
        if (startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
            handler.post(tick);
        }
    }

    void pause() {
        offsetMs = position();
        startedAt = -1;
        handler.removeCallbacks(tick);
    }

    void seek(int ms) {
        boolean playing = startedAt >= 0;
        pause();
        offsetMs = Math.max(0, Math.min(ms, durationMs));
        if (playing)
            start();
    }

    int position() {
        long played = startedAt < 0 ? 0 : SystemClock.uptimeMillis() - startedAt;
        return (int) Math.min(durationMs, offsetMs + played);
    }

    void reset() {
        pause();
        offsetMs = 0;
    }
}
