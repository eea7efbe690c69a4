/*
 * Moves a playlist between a renderer-queue transfer and a .wpl file in external storage, acting
 * as both the download and the upload listener. During a download, each non-empty chunk is
 * appended to the file and an empty chunk ends the transfer. During an upload, the file fills
 * caller buffers until it is exhausted. Streams open lazily on the first callback and are reset to
 * null when finished, so one instance can run a later transfer. Registered observers receive each
 * outcome as a TransferQueueStatus.
 */
package com.pv.twonkysdk.rendererqueue.impl;

import android.os.Environment;

import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_uploadListenerInterface;
import com.pv.twonkysdk.rendererqueue.TransferQueueStatus;
import com.pv.utils.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;

public class PlaylistTransfer extends Observable implements tm_nmc_downloadListenerInterface, tm_nmc_uploadListenerInterface
{
    public boolean complete = false;

    private String extension = ".wpl";
    private String filePath;

    private FileOutputStream outputStream = null;
    private FileInputStream inputStream = null;

    /**
     * Running total across download chunks; it is only logged when the empty end-of-data chunk
     * arrives and is never reset.
     */
    private int bytesTransferred = 0;
    
    public PlaylistTransfer(String s)
    {
        // A null or empty name falls back to "temp", so a name of "party" gives the path <external
        // storage>/party.wpl.
        if(s == null || s.equals("")) s = "temp";

        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                
        filePath = dir + s + extension;
    }


    private void openOutputFile() throws FileNotFoundException
    {
        // Append is false, so a file left by an earlier transfer with the same name is truncated
        // when the first chunk arrives.
        outputStream = new FileOutputStream(filePath, false);
        Logger.info("TransferQueue", "Created output file: " + filePath);
    }


    private void openInputFile() throws FileNotFoundException
    {
        inputStream = new FileInputStream(filePath);
        Logger.info("TransferQueue", "Opened input file: " + filePath);
    }


    private void notifyError(TransferQueueStatus.TransferStatusCode code, String message)
    {
        // Observable delivers notifyObservers only when the changed flag is set, so each
        // notification sets it first.
        setChanged();
        notifyObservers(new TransferQueueStatus(true, code, message, null));
    }


    private void notifySuccess(String file)
    {
        setChanged();
        notifyObservers(new TransferQueueStatus(false, TransferQueueStatus.TransferStatusCode.TRANSFER_SUCCESS, "", file));
    }


    @Override
    public boolean downloadCallback(byte[] buf)
    {
        boolean success = false;
        
        // An empty buffer marks the end of the download; a non-empty one is counted, then written.
        if(buf.length > 0)
        {
            bytesTransferred += buf.length;

            try
            {
                if(outputStream == null) openOutputFile();

                outputStream.write(buf);
                Logger.info("TransferQueue", "download [" + this + "]: " + buf.length);
                success = true;
            }
            catch (IOException e)
            {
                Logger.error("TransferQueue", "Error writing to file: " + filePath);
                e.printStackTrace();

                notifyError(TransferQueueStatus.TransferStatusCode.FILE_IO_FAILED, "Error writing to file " + filePath);
            }
        }
        else
        {
            Logger.info("TransferQueue", "download [" + this + "] total: " + bytesTransferred);

            // If no chunk was ever written, no file was created, so an empty transfer is reported
            // as FILE_IO_FAILED.
            if(outputStream == null)
            {
                Logger.error("TransferQueue", "File does not exist. Is queue empty?");
                notifyError(TransferQueueStatus.TransferStatusCode.FILE_IO_FAILED, "Error writing to file " + filePath);
            }
            else
            {
                try
                {
                    outputStream.close();
                    // Clearing the stream lets a later download reopen, and truncate, the file.
                    outputStream = null;
                    notifySuccess(filePath);
                }
                catch (IOException e)
                {
                    Logger.error("TransferQueue", "Error closing file");
                    notifyError(TransferQueueStatus.TransferStatusCode.FILE_IO_FAILED, "Error closing file " + filePath);
                }
            }
        }

        return success;
    }

 
	/**
	 * Returns the number of bytes copied into buf, or 0 once the file is exhausted or reading
	 * fails. Completion and errors reach observers rather than the return value.
	 */
	@Override
	public int uploadCallback(byte[] buf)
	{
        int sent = 0;

        try
        {
            if(inputStream == null) openInputFile();
            int read = inputStream.read(buf);
            Logger.info("TransferQueue", "upload [" + this + "]: " + read);

            // read gives -1 at end of file and 0 only for an empty buf; either way the file is
            // closed, success is reported and 0 is returned.
            if(read <= 0)
            {
                inputStream.close();
                inputStream = null;
                notifySuccess(filePath);
            }
            else sent = read;
        }
        catch (IOException e)
        {
            Logger.error("TransferQueue", "Error reading file: " + filePath);
            e.printStackTrace();
            notifyError(TransferQueueStatus.TransferStatusCode.FILE_IO_FAILED, "Error reading playlist file: " + filePath);
        }

        return sent;
	}
}
