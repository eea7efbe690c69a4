package com.pv.twonkysdk.rendererqueue;

import java.util.Observable;

/**
 * Represents a snapshot of the state of the transfer queue.  Includes the
 * status of the transfer as well as the location of the playlist file if the transfer was successful.
 */
public class TransferQueueStatus extends Observable
{

    public enum TransferStatusCode
    {
        TRANSFER_SUCCESS,
        FILE_IO_FAILED,
        SERVER_COM_TIMEOUT,
        PLAYLIST_SAVE_FAILED,
        PLAYLIST_UPLOAD_FAILED        
    }

    public final boolean success;
    public final TransferStatusCode code;
    public final String message;
    public final String filePath;

    /**
     * success and code are stored as given.
     */
    public TransferQueueStatus(boolean s, TransferStatusCode c, String m, String f) {
        success = s;
        code = c;

        // Null message and path become empty strings, so both fields are never null.
        if(m == null) m = "";
        message = m;

        if(f == null) f = "";
        filePath = f;
    }
}
