/*
 * A single static helper that copies a raw resource stream into memory in 4 KB chunks. It logs any
 * IO failure and turns it into null, and it closes the stream in every case.
 */
package com.pv.twonkybeam;

import android.content.res.Resources;

import com.pv.twonkybeam.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a raw resource (the page scripts) as UTF-8 text.
 */
public class ResourceReader {
    private static final String TAG = ResourceReader.class.getSimpleName();

    /**
     * @return the resource's text, or null when it cannot be read.
     */
    public static String read(Resources resources, int rawId) {
        InputStream in = null;
        try {
            in = resources.openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once, after the loop, avoids splitting a multi-byte character at a chunk
            // border.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.error(TAG, "read, resource " + rawId + " failed: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    // A failed close is ignored; by then the text has been read or the error
                    // logged.
                    in.close();
                } catch (IOException e) { }
            }
        }
    }
}
