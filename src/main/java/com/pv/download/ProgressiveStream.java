/*
 * Gives readers access to a download item's file through a RandomAccessFile, guarded by a
 * ReentrantLock that callers can also hold through lockReader() and unlockReader(). switchToFile()
 * moves reading to a new file at the same offset. close() releases the file and detaches this
 * stream from the item, and once closed, switchToFile() does nothing.
 */
package com.pv.download;

import com.pv.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * 	API for accessing files for progressive download items
 *
 */

public class ProgressiveStream 
{
	private DownloadItem item;
	private File file;
	private long length;
	private boolean completed;
	private boolean closed;
	private boolean eof;
	private RandomAccessFile randomAccessFile;
	/**
	 * Reentrant, so a thread that holds lockReader() can still call close() without deadlocking.
	 */
	private ReentrantLock lock = new ReentrantLock();

	private void openReader() throws IOException
	{
		randomAccessFile = new RandomAccessFile( file, "r" );
	}
	
    public void close()
    {
		lock.lock();
		try {
			closed = true;
			if( randomAccessFile != null ) {
		        try { randomAccessFile.close(); }
		        catch( IOException ex ) {}
		        randomAccessFile = null;
			}
	        item.removeListener( this );
		} 
		finally {
			lock.unlock();
		}
    }
    
    public void lockReader()
    {
    	lock.lock();
    }
    
    public void unlockReader()
    {
    	lock.unlock();
    }
     
    public void switchToFile( File file, long length )
    {
		if( !closed ) {
			Logger.verbose( "ProgressiveStream", "switching to completed file (size=" + length + ")" );
			
			// try to keep our existing read position
			
			try {
				// Example: at offset 4096, a switch to a file of length 4096 reopens at 4096 and
				// sets eof. Once eof is true it is never cleared here.
				long readPosition = ( randomAccessFile != null ) ? randomAccessFile.getFilePointer() : 0;
			
				// load new file

				this.completed = false;
				this.file = file;
				this.length = length;

				if( randomAccessFile != null ) {
					randomAccessFile.close();
				}
				randomAccessFile = null;
					
				openReader( );
			
				randomAccessFile.seek( readPosition );
				
				// check if eof has been reached
				
				if( !eof ) {
					this.eof = ( readPosition == this.length );					
					if( eof ) {
						Logger.verbose( "ProgressiveStream", "EOF" );
					}
				}
		 	}
			catch( IOException ex ) {
				// Any I/O failure while reopening or seeking closes the whole stream.
				close();
			}
		}
    }	
	
}
