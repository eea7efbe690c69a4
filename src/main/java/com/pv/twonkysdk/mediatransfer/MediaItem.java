/*
 * Media item handle with a file-type category and a release hook.
 */
package com.pv.twonkysdk.mediatransfer;

public interface MediaItem {
    public static enum FileType
    {
        UNKNOWN, MUSIC, PHOTO, VIDEO;
    }

    public abstract void release();
}
