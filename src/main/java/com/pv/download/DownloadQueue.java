/*
 * Keeps an ordered list of download items, head at index 0, that can be written to and rebuilt
 * from SharedPreferences under a caller-given key prefix, and checked against a downloads folder.
 * Each item records its owning queue as its observer, and the add and remove methods keep that
 * link and list membership in step. Many methods lock on the shared DownloadManager, so moving an
 * item from one queue to another happens as one step. save() writes a type tag per item so
 * readItem() can pick the item class again on restore(), and folder scans append files that no
 * queued item claims yet.
 */
package com.pv.download;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pv.download.dlna.DtcpMoveDownloadItem;
import com.pv.download.dtcp3box.Dtcp3BoxDownloadItem;
import com.pv.download.http.HttpDownloadItem;
import com.pv.utils.Logger;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 *   A queue of download items.
 *
 */

public class DownloadQueue implements Iterable<DownloadItem> 
{
	// values stored under the "downloadType" preference key
	private static final int HTTP_DOWNLOAD = 1;
	private static final int DTCP_MOVE_DOWNLOAD = 2;

	/**
	 * Head of the queue is index 0; dequeue() takes from there and addLast() appends at the end.
	 */
	private List<DownloadItem> items;
	/**
	 * Also the monitor for every synchronized block here, so all queues sharing one manager share
	 * one lock.
	 */
	private DownloadManager manager;
	private int queueId;
	
	protected DownloadQueue( DownloadManager manager, int queueId )
	{
		items = new ArrayList<DownloadItem>();
		
		this.manager = manager;
		this.queueId = queueId;
	}
	
	/**
	 * Rebuilds items from the keys written by save(). The stored id must equal this queue's id,
	 * and a missing id reads as -1 and fails. Indices 0 to items-1 are then read in order. Entries
	 * that readItem() rejects are skipped, so the list can end up shorter than the stored count.
	 */
	protected void restore( SharedPreferences prefs, String prefix )
	{
		// read info
		
		if( prefs.getInt( prefix + "id", -1 ) != this.queueId) {
			throw new IllegalArgumentException( "invalid queue id" );
		}
		
		int numItems = prefs.getInt( prefix + "items", 0 );
		
		Logger.verbose( "DownloadQueue", "load [queueId=" + this.queueId + "], count=" + numItems );
		
		DownloadItem item;
		
		for( int i=0; i < numItems; i++ ) {
			item = readItem( prefs, prefix + "item-" + i );
			if( item != null ) {
				Logger.verbose( "DownloadQueue", "load [queueId=" + this.queueId + "], item=" + item.getName() );
				items.add( item );
			}
			else {
				Logger.info( "DownloadQueue", "load [queueId=" + this.queueId + "] failed, item=NULL" );
			}
		}
	}
	
	/**
	 * Picks the item class from the stored type tag, and a missing tag (-1) or any unknown value
	 * falls back to HttpDownloadItem. A completed item whose target file no longer exists is
	 * dropped by returning null, which makes restore() skip it.
	 */
	private DownloadItem readItem( SharedPreferences prefs, String pfx )
	{
		Logger.verbose( "DownloadQueue", "readDownloadItem [queueId=" + this.queueId + "]" );
		
		int downloadType = prefs.getInt( pfx + "downloadType", -1 );
		DownloadItem item;
		
		if( downloadType == DTCP_MOVE_DOWNLOAD ) {
			 item = new DtcpMoveDownloadItem( manager, this, prefs, pfx );
		}
		else if( downloadType == HTTP_DOWNLOAD ) {
			 item = new HttpDownloadItem( manager, this, prefs, pfx );
		}
		else {
			 item = new HttpDownloadItem( manager, this, prefs, pfx );
		}
		
		if( item != null && item.isComplete() ) {
			Logger.verbose( "DownloadQueue", "readDownloadItem [queueId=" + this.queueId + "], check if item exists" );
			if( !item.targetFileExists() ) {
				Logger.info( "DownloadQueue", "readDownloadItem [queueId=" + this.queueId + "] failed, item does not exist!!!" );
				item = null;
			}
		}
		return item;
	}
	
	/**
	 * Writes the queue id and then each saved item under the next free index, so the indices run
	 * without gaps. The stored "items" count is the number of saveState() calls that returned true.
	 */
	protected void save( Editor prefs, String prefix )
	{
		Logger.verbose( "DownloadQueue", "save [queueId=" + this.queueId + "]" );
		
		prefs.putInt( prefix + "id", this.queueId );
		
		int count = items.size();
		int completedCount;
		
		Logger.verbose( "DownloadQueue", "save [queueId=" + this.queueId + "], count=" + count );
		
		completedCount = 0;
		for( int i=0; i < count; i++ ) {
			Logger.verbose( "DownloadQueue", "save [queueId=" + this.queueId + "], try to save item=" + items.get( i ).getName() );
			// Example: with three items where the second one's saveState() fails, the first and
			// third are written as item-0 and item-1 and items=2, so restore() reads exactly those
			// two.
			if( saveItem( items.get( i ), prefs, prefix + "item-" + completedCount ) ) {
				completedCount++;
			}
			else {
				Logger.info( "DownloadQueue", "save [queueId=" + this.queueId + "], try to save item failed!!!" );
			}
		}
		
		prefs.putInt( prefix + "items", completedCount );
	}
	
	/**
	 * Writes the type tag before delegating to the item's own saveState(). A null entry returns
	 * false, so save() does not use up an index for it.
	 */
	private boolean saveItem( DownloadItem item, Editor prefs, String pfx )
	{
		if( item == null ) {
			return false;
		}
		
		if( item instanceof DtcpMoveDownloadItem ) {
			prefs.putInt( pfx + "downloadType", DTCP_MOVE_DOWNLOAD );
		}
		else if( item instanceof Dtcp3BoxDownloadItem ) {
		}
		else {
			prefs.putInt( pfx + "downloadType", HTTP_DOWNLOAD );
		}
		
		return item.saveState( prefs, pfx );
	}
	
    // append at the tail (queue is FIFO)
	
	protected void addLast( DownloadItem item )
	{
		// Detaches the item from a different owning queue first so it is not left listed in two
		// queues, and the whole move runs under the manager lock.
		synchronized( manager ) {			
			DownloadQueue previousOwner;
			
			previousOwner = item.getObserver();
			if( previousOwner != null && previousOwner != this ) {
				previousOwner.remove( item );
			}
			
			item.setObserver( this );
			items.add( item );
		}
	}
	
	protected void addFirst( DownloadItem item )
	{
		synchronized( manager ) {			
			DownloadQueue previousOwner;
			
			previousOwner = item.getObserver();
			// Unlike addLast(), removal also runs when this queue already owns the item, so adding
			// it again moves it to the head rather than listing it twice.
			if( previousOwner != null ) {
				previousOwner.remove( item );
			}
			
			item.setObserver( this );
			items.add( 0, item );
		}
	}
	
	protected void remove( DownloadItem item )
	{
		synchronized( manager ) {			
			// Only the owning queue removes the item. One owned elsewhere or by no queue is left
			// untouched and only logged. List.remove() matches by equals().
			if( item.getObserver() == this ) {
				items.remove( item );
				item.setObserver( (DownloadQueue)null );
			}
			else {
				Logger.verbose( "DownloadQueue", "!!! error: removing unknown item from queue!" );
			}
		}
	}

	// return and remove from head of queue (FIFO)
	
	protected DownloadItem dequeue()
	{
		DownloadItem item;
		
		synchronized( manager ) {			
			if( items.isEmpty() ) {
				Logger.warn( "DownloadQueue", "!!! dequeue called but queue is empty" );
			}
			
			item = items.remove( 0 );
			// Clears the ownership link, so a later addFirst() or addLast() on any queue does not
			// try to remove the item from this one.
			item.setObserver( (DownloadQueue)null );
			
			return item;
		}
	}
	
	protected DownloadItem findSameItem( DownloadItem item )
	{
		DownloadItem otherItem;
		// Items match by file path, not identity, so a different object for the same file is
		// found, and the first match in queue order wins.
		String thisKey = item.getFilePath();
		
		for( Iterator<DownloadItem> it = items.iterator(); it.hasNext(); ) {
			otherItem = it.next();
			if( otherItem.getFilePath().equals( thisKey ) ) {
				return otherItem;
			}
		}
		
		return null;
	}
	
	public boolean contains( DownloadItem item )
	{
		synchronized( manager ) {			
			DownloadItem otherItem;
			// Same path comparison as findSameItem(), but done under the manager lock.
			String thisKey = item.getFilePath();
			
			for( Iterator<DownloadItem> it = items.iterator(); it.hasNext(); ) {
				otherItem = it.next();
				if( otherItem.getFilePath().equals( thisKey ) ) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	public int size()
	{
		synchronized( manager ) {			
			return items.size();
		}
	}
	
	public int countVisible()
	{
		synchronized( manager ) {			
			int visibleCount;
			
			visibleCount = 0;
			for( Iterator<DownloadItem> iter = items.iterator(); iter.hasNext(); ) {
				// Dtcp3BoxDownloadItem entries are left out of the visible count and every other
				// type counts, so visible positions run from 0 to countVisible()-1.
				if( !(iter.next() instanceof Dtcp3BoxDownloadItem) ) {
					visibleCount++;
				}
			}
				
			return visibleCount;
		}
	}
	
	public DownloadItem getVisibleItem( int visilePos )
	{
		synchronized( manager ) {
			
			// Positions outside 0 to countVisible()-1 return null instead of throwing.
			if( visilePos < 0 || visilePos >= countVisible() ) {
				Logger.warn( "DownloadQueue", "warning: invalid queue position used. returning nil" );
				return null;
			}
			
			int curPos;
			DownloadItem item = null;
			
			curPos = 0;
			for( Iterator<DownloadItem> iter = items.iterator(); iter.hasNext(); ) {
				item = (visilePos == curPos)? items.get( visilePos ):item;
				visilePos = (iter.next() instanceof Dtcp3BoxDownloadItem)? visilePos+1:visilePos;
				curPos++;
			}
				
			return item;
		}
	}

	public DownloadItem getItem( int pos )
	{
		synchronized( manager ) {
			
			// Raw index that includes hidden items. An out-of-range index returns null.
			if( pos >= 0 && pos < items.size() ) {
				return items.get( pos );
			}
			
			Logger.warn( "DownloadQueue", "warning: invalid queue position used. returning nil" );
			return null;
		}
	}	
	
	protected DownloadItem peekLast()
	{
		return items.get( items.size()-1 );
	}
	
	protected DownloadItem findByFile( File file )
	{
		for( Iterator<DownloadItem> it = items.iterator(); it.hasNext(); ) {
			DownloadItem item = it.next();
			// Matching is left to each item's validateFile(), and scanCompletedFolder() treats a
			// null result as a file not yet queued.
			if( item.validateFile( file ) ) {
				return item;
			}
		}
		
		return null;
	}

    @Override
    public Iterator<DownloadItem> iterator()
    {
        // Iterates the live list without locking. With ArrayList, adding or removing items during
        // iteration makes the iterator throw ConcurrentModificationException.
        return items.iterator();
    }
    
	protected DownloadItem findByKey( String key )
	{
		for( Iterator<DownloadItem> it = items.iterator(); it.hasNext(); ) {
			DownloadItem item = it.next();
			if( item.getFilePath().equals( key ) ) {
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Appends every HttpDownloadItem whose URI equals uri to the given list, or to a new one when
	 * it is null. Other item types are ignored. The same list is returned, so results from several
	 * calls can build up in one list.
	 */
	public ArrayList<DownloadItem> collectByUri( URI uri, ArrayList<DownloadItem> list )
	{
		if( list == null ) {
			list = new ArrayList<DownloadItem>();
		}
		
		synchronized( manager ) {			
			for( Iterator<DownloadItem> it = items.iterator(); it.hasNext(); ) {
				DownloadItem item = it.next();

				if( item != null && item instanceof HttpDownloadItem ) {
					URI itemUri = ((HttpDownloadItem)item).getUri();
					if( itemUri != null && itemUri.equals( uri ) ) {
						list.add( item );
					}
				}
			}
		}
		
		return list;
	}

	public ArrayList<DownloadItem> collectByKey( String key, ArrayList<DownloadItem> list )
	{
		if( list == null ) {
			list = new ArrayList<DownloadItem>();
		}
		
		synchronized( manager ) {			
			for( Iterator<DownloadItem> it = items.iterator(); it.hasNext(); ) {
				DownloadItem item = it.next();
				
				// Only the two DTCP item types are checked, by bookmark equality with key, and a
				// null bookmark never matches.
				if( item instanceof DtcpMoveDownloadItem || item instanceof	Dtcp3BoxDownloadItem ) {					
					if( item != null && item.getBookmark() != null && item.getBookmark().equals( key ) ) {
						list.add( item );
					}
				}
			}
		}
		
		return list;
	}
	
	public void removeStaleItems()
	{
		Logger.verbose( "DownloadQueue", "syncItems" );
		
		synchronized( manager ) {
			boolean queueChanged = false;
			
			if( this.items != null ) {
				// Iterating over a copy lets entries be removed from the real list without
				// breaking the iterator.
				List<DownloadItem> itemsCopy = new ArrayList<DownloadItem>( this.items );
					
				for( Iterator<DownloadItem> it = itemsCopy.iterator(); it.hasNext(); ) {
					DownloadItem item = it.next();
					if( item != null && !item.targetFileExists() ) {
						Logger.verbose( "DownloadQueue", "syncItems, removing item: " + item.getTargetName() );
						items.remove( item );
						queueChanged = true;
					}
				}
			}
			
			if( queueChanged == true ) {
				Logger.verbose( "DownloadQueue", "syncItems, queue updated, size is: " + items.size() );
				// The manager is notified once, and only when at least one item was dropped.
				manager.notifyQueueChanged();
			}
		}
	}
	
	public void scanCompletedFolder( File downloadsDir, boolean scanHttp )
	{
		// A missing path, a non-directory, a folder whose listFiles() returns null, or an empty
		// folder ends the scan with no change.
		if( downloadsDir == null || !downloadsDir.exists() || !downloadsDir.isDirectory() ) {
			return;
		}
		
		Logger.verbose( "DownloadQueue", "syncCompletedItemsInFolder, dir = " + downloadsDir.getAbsolutePath() );
				
		File files[] = downloadsDir.listFiles();
		
		if( files == null || files.length == 0 ) {
			return;
		}

		for( int i=0; i < files.length; i++ ) {
			Logger.verbose( "DownloadQueue", "syncCompletedItemsInFolder, checking file: " + files[i].getAbsolutePath() );
						
			if( !files[i].exists() ) {
				continue;
			}
			
			// Only files that no queued item claims are added, so repeated scans do not add the
			// same file again.
			if( findByFile( files[i] ) == null ) {
				
				// With scanHttp true, every non-temp file becomes a DtcpMoveDownloadItem.
				// Otherwise, and for temp files, a file becomes an HttpDownloadItem only if it is
				// not a part file and MimeTypes knows its extension: a.mp4 is added, a.txt is
				// skipped.
				if( scanHttp && !DtcpMoveDownloadItem.isTempFile( files[i] ) ) {
					Logger.verbose( "DownloadQueue", "syncCompletedItemsInFolder, adding DTCP file: " + files[i].getAbsolutePath() );
					addLast( new DtcpMoveDownloadItem( manager, this, files[i]) );
				}
				else if( !HttpDownloadItem.isPartFile( files[i] ) ) {
					if( MimeTypes.getMimeType( files[i].getPath() ) != null ) {
						Logger.verbose( "DownloadQueue", "syncCompletedItemsInFolder, adding normal file: " + files[i].getAbsolutePath() );
						addLast( new HttpDownloadItem( manager, this, files[i]) );
					}
				}
			}
		}
	}
	
}
