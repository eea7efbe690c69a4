/*
 * Queues media transfers and runs them one at a time, using native control-point calls for uploads
 * and downloads. A single service instance holds a shared queue whose head is the active item. A
 * looper thread's handler posts queueRunner after a delay, and queueRunner starts the head item on
 * a fresh worker thread. Downloads stream into a ".bin" temporary file that is renamed with a
 * MIME-derived extension when complete. Uploads are fed from a local file when the monitor can
 * resolve one, otherwise from an in-memory chunk queue filled by a parallel download. When an item
 * finishes, fails or is released, it removes itself from the queue, may post the runner again, and
 * reports results to its listeners.
 */
package com.pv.transfer;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_uploadListenerInterface;
import com.pv.tmsutil.TMSMonitor;
import com.pv.twonkysdk.Enums.Bookmark;
import com.pv.twonkysdk.mediatransfer.MediaItem;
import com.pv.twonkysdk.mediatransfer.MediaItem.FileType;
import com.pv.twonkysdk.mediatransfer.MediaTransfer.Result;
import com.pv.twonkysdk.mediatransfer.MediaTransferListener;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpException;

public class MediaTransferService
{
	private static final String TAG = "MediaTransferService";
	
	private static MediaTransferService instance = null;
	
	/**
	 * Looper thread whose handler receives every delayed posting of queueRunner; its handler field
	 * is assigned inside the thread's run method.
	 */
	LooperThread handlerThread;
	private boolean cancelled2 = false;
	
	/**
	 * Each run starts a new thread to do the work, so the looper thread is only used for timing
	 * and stays free to accept further postings while an item's native start calls run.
	 */
	private final Runnable queueRunner = new Runnable()
	{
		@Override
		public void run() {
			Thread processThread = new Thread() {
				@Override
				public void run() {
					// The queue lock is held for the whole start, so removals made by other
					// threads wait until the head item has been started or dropped.
					synchronized (queue) {
						// With nothing queued, service listeners are told the transfers changed
						// and no further run is posted from here.
						if (queue.isEmpty()) {
							getInstance().notifyQueueEmpty();
							return;
						}
											
						// Each branch breaks after handling the first upload or download it finds,
						// so at most one item is started per run; items of other MediaItem types
						// are passed over.
						for (MediaItem item : queue) {
							if (item instanceof UploadItem) {
								UploadItem upload = (UploadItem) item;
								// started is set before the start call so that a later release of
								// this item knows it must post the runner for the next item.
								upload.started = true;
								// A failed start drops the item, which also reports
								// TRANSFER_ERROR_STARTING to it, and posts another run so the
								// following item gets its turn.
								if (!upload.startUpload()) {
									removeFromQueue(item);
									scheduleUploadNext();
								}
								break;
							} else if (item instanceof DownloadItem) {
								DownloadItem download = (DownloadItem) item;
								download.started = true;
								if (!download.startDownload()) {
									removeFromQueue(item);
									scheduleDownloadNext();	
								}
								break;
							}
						}
					}
				}
			};
			processThread.start();				
		}
	};
	
	/**
	 * Both schedule methods post the same runnable with a 3000 ms delay; the runner itself decides
	 * whether the next head item is an upload or a download.
	 */
	private void scheduleDownloadNext() {	
		handlerThread.handler.postDelayed(queueRunner, 3000);
	}
	
	private void scheduleUploadNext() {
		handlerThread.handler.postDelayed(queueRunner, 3000);
	}
	
	/**
	 * Service-level listeners, used only for queue-changed notices; each item keeps its own
	 * listener set for per-item results.
	 */
	private HashSet<MediaTransferListener> listeners2;
	/**
	 * Shared FIFO of pending items whose head is the one being transferred; removals in this class
	 * are made while holding its monitor.
	 */
	private LinkedList<MediaItem> queue = null;
	
	private Result lastResult = Result.SUCCESS;
	
	/**
	 * Maps an uploaded object's id to a local file path; while it is null, every upload streams
	 * its source through memory.
	 */
	private TMSMonitor monitor = null;
	
	/**
	 * Output folders per file type, set through setPath; release scans each non-null one for
	 * leftover ".bin" files.
	 */
	private String musicPath = null;
	private String photoPath = null;
	private String videoPath = null;
	
	//// Singleton getter
	
	public static MediaTransferService getInstance()
	{
		if (instance == null) {
			instance = new MediaTransferService();
		}
		
		return instance;
	}
	
	//// Constructor/Destructor
	
	private MediaTransferService()
	{
		listeners2 = new HashSet<MediaTransferListener>();
		
		queue = new LinkedList<MediaItem>();
		
		// The looper thread is started here, and its handler exists only after that thread has
		// entered run.
		handlerThread = new LooperThread();
		handlerThread.start();
	}

	@Override
	public void finalize() {
		Logger.debug(TAG, "finalize");
		if (handlerThread != null && handlerThread.handler != null) {
			handlerThread.handler.getLooper().quit();
			handlerThread = null;
		}
	}
	
	public boolean setPath(String path, FileType type)
	{
		boolean valid = false;
		if (type == FileType.MUSIC)
		{
			musicPath = path;
			valid = true;
		}
		else if (type == FileType.VIDEO)
		{
			videoPath = path;
			valid = true;
		}
		else if (type == FileType.PHOTO)
		{
			photoPath = path;
			valid = true;
		}
		return valid;
	}
	
	//// Public
	
	public void release()
	{
		if (null != musicPath)
			removeTemporaryDownloads(musicPath);
		
		if (null != photoPath)
			removeTemporaryDownloads(photoPath);
		
		if (null != videoPath)
			removeTemporaryDownloads(videoPath);
	}
	
	private void removeTemporaryDownloads(String path)
	{
		try {		
			File temp = new File(path);
			if (null != temp && temp.exists()) {
				File[] files = temp.listFiles();
				if (null != files) {
					for (int i = 0; i < files.length; i++) {
						if ((files[i] != null) && (!files[i].isDirectory())
								&& (files[i].getName().endsWith(".bin"))) {
							boolean result = files[i].delete();
							Logger.debug(TAG, "delete [" + files[i].getName() + "]: " + result);
						}
					} 
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.error(TAG, "exception removeTemporaryDownloads; " + ex.getLocalizedMessage());
		}
	}
	
	public void cancelAllTransfers() {
		// Items are released on a separate thread so the caller does not wait for each release.
		Logger.debug(TAG, "cancelAllTransfers");
		cancelled2 = true;
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (queue != null && !queue.isEmpty()) {
					synchronized (queue) {
						int count = queue.size();
						// The walk goes from tail to head because each item's release removes it
						// from the queue; with three items, indices 2, 1, 0 stay valid while the
						// list shrinks behind them.
						for (int i = count - 1; i >= 0; i--) {
							MediaItem item = queue.get(i);
							item.release();
						}
	 				}
					// Sent once after the walk, and only when the queue held items at the start;
					// releasing a started item also posts another run of queueRunner.
					MediaTransferService.this.notifyQueueEmpty();
				}
			}
		};
		thread.start();
	}
	
	// derive a file extension from the mime type field of a protocol info string
	private String extractExtension(String httpURL) {
		// The MIME type is taken as the third colon-separated field. For example,
		// "http-get:*:audio/mpeg:*" has colons at 8 and 10, so start becomes 11, end is the colon
		// at 21, and the field is "audio/mpeg". The result is "" when the field cannot be found.
		String extension = new String();
		if (null != httpURL && httpURL.length() > 0)
		{
			boolean valid = true;
			
			String protocolString = httpURL.toLowerCase();
			String mimeString = protocolString;
			
			// get the mime type
			
			int start = mimeString.indexOf(':');
			
			// Steps past the first colon to find the second; with no colon at all the string is
			// marked invalid.
			if (-1 != start)
				start = mimeString.indexOf(':', ++start);
			else valid = false;
			
			if (-1 != start)
			{
				int end = mimeString.indexOf(':', ++start);
				
				// Requiring end > start rejects an empty field such as the one in "a:b::c", where
				// the third and fourth colons sit side by side.
				if (-1 != end && end > start)
					mimeString = mimeString.substring(start, end);
				else valid = false;
				
				if (valid)
				{
					String ext = mimeToExtension(mimeString);
					
					if (!TextUtils.isEmpty(ext))
					{
						extension = "." + ext;
					}
					else
					{
						// When MimeTypeMap has no mapping, the subtype after the slash is used as
						// is, so "video/x-foo" yields ".x-foo".
						start = mimeString.indexOf('/');
						
						if (-1 != start)
							extension = "." + mimeString.substring(++start);
					}
				}
			}
		}
		
		Logger.debug(TAG, "extractExtension returning: " + extension);
		return extension;
	}
	
	private static String mimeToExtension(String mimeType)
	{
		String extension = "";
		extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		
		if (!TextUtils.isEmpty(extension))
		{
			// Some lookups return uncommon extensions, which are rewritten to their usual forms:
			// mpga to mp3, qt to mov and 3gpp to 3gp.
			if (extension.equals("mpga"))
			{
				extension = "mp3";
			}
			else if (extension.equals("qt"))
			{
				extension = "mov";
			}
            else if (extension.equals("3gpp"))
            {
                extension = "3gp";
            }
		}
		else extension = "";
		
		return extension;
	}
	
	/* forcefully remove an MediaItem from the queue, if possible */
	private boolean removeFromQueue(MediaItem item)
	{
		// TRANSFER_ERROR_STARTING is reported to the item even if it was not in the queue; the
		// return value only tells whether a removal happened.
		boolean removed = false;
		synchronized (queue) {
			removed = queue.remove(item);
		}
		
		if (item instanceof TransferItem) {
			((TransferItem) item).notifyListeners(Result.TRANSFER_ERROR_STARTING);
		}
		
		return removed;
	}
	
	// strip illegal characters from filenames
	private String sanitizeFileName(String fileName)
	{
		// The dot is replaced as well, so "My.Song:1" becomes "My_Song_1" and the ".bin" and
		// extension suffixes appended later are the only dots in the name part.
		char [] illegalChars = new char[] {
			'/', '\\', '?', '%', '*', ':', '|', '"', '<', '>', '.' 
		};
		
		for (int i = 0; i < illegalChars.length; i++) {
			fileName = fileName.replace(illegalChars[i], '_');
		}
		
		return fileName;
	}
	
	//// Listener
	
	protected void notifyQueueEmpty() {
		// Calls onTransfersChanged on every service-level listener; individual item listeners are
		// not involved.
		Logger.debug(TAG, "notifyListeners: queue empty");
		Iterator<MediaTransferListener> iterator = listeners2.iterator();
		while (null != iterator && iterator.hasNext()) {
			iterator.next().onTransfersChanged();
		}
		
	}
	
	//// Upload item
	
	public class UploadItem extends TransferItem  implements tm_nmc_downloadListenerInterface, tm_nmc_uploadListenerInterface 
	{
		/**
		 * Chunks produced by downloadCallback and consumed by uploadCallback when no local file is
		 * used; a zero-length array marks the end of the source or an abort.
		 */
		private LinkedBlockingQueue<byte[]> sourceQueue;
		/**
		 * Counts source bytes received, whether they came from memory chunks or from the local
		 * file.
		 */
		private long bytesRead;
		private long bytesUploaded;
		
		private FileInputStream localInputStream;
		private String localFilePath;
		
		/**
		 * Once true, uploadCallback neither reads nor copies any data and returns 0.
		 */
		private boolean uploadDone;
		MediaTransferService service;
		/**
		 * Chosen in startUpload: true when the monitor resolved a non-empty local path.
		 */
		private boolean useLocalFile;
		
		private String sourceBookmarkString;
		private String destBookmarkString;
		
		@Override
		protected void finalize()
		{
			tm_dms_cp_j.tm_dmscp_delete_context_jni(sourceContext);
			tm_dms_cp_j.tm_dmscp_delete_context_jni(destContext);
		}
		
		public boolean startUpload()
		{
			boolean started = false;
			
			Logger.debug(TAG, "startUpload");
			
			tm_int32_class_j sourceRef = new tm_int32_class_j(0);
			int result = tm_dms_cp_j.tm_dmscp_create_context_jni(sourceRef);
			if (0 != result) {
				Logger.error(TAG, "Error creating source context: " + result);
				notifyListeners(Result.TRANSFER_ERROR_STARTING);
			}
			else
			{
				tm_int32_class_j destRef = new tm_int32_class_j(0);
				result = tm_dms_cp_j.tm_dmscp_create_context_jni(destRef);
				if (0 != result) {
					Logger.error(TAG, "Error creating destination context: " + result);
					notifyListeners(Result.TRANSFER_ERROR_STARTING);
				}
				else
				{	
					sourceBookmarkString = getSourceBookmark().toString();
					
					// going to bookmark
					result = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(sourceRef.Value, sourceBookmarkString);
					if (0 != result) {
						Logger.error(TAG, "Error going to bookmark: " + result);		
						notifyListeners(Result.TRANSFER_ERROR_STARTING);
					}
					else
					{	
						// get the protocol of the item
						tm_string_class_j protocolStringRef = new tm_string_class_j(new String());
						// The protocol string read here is used three ways below: to classify the
						// file type, to derive the extension and as the protocol passed to the
						// upload.
						result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(sourceRef.Value,
								"Resource@ProtocolInfo", 0, 0, protocolStringRef);
						if (0 != result) {
							Logger.error(TAG, "Error extracting protocol info of item: " + result);
							notifyListeners(Result.TRANSFER_ERROR_STARTING);
						}
						else
						{	
							Logger.debug(TAG, "protocol: " + protocolStringRef.Value);
							this.protocol = protocolStringRef.Value;
							
							// get the local file path of the item, if the monitor knows it
							localFilePath = null;
							
							tm_string_class_j filePathStringRef = new tm_string_class_j(new String());
							// A failure here is only logged; the monitor is still asked with
							// whatever value the string holds.
							result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(sourceRef.Value,
									"Object@id", 0, 0, filePathStringRef);
							if (0 != result) {
								Logger.error(TAG, "Error extracting id of item: " + result);
							}
							else
							{
								Logger.debug(TAG, "Upload object id: " + filePathStringRef.Value);
							}
							
							String filePath = filePathStringRef.Value;
							String realPath = null;
							
							// Errors from the monitor are caught and leave realPath null, so the
							// upload falls back to streaming through memory.
							if (service.monitor != null)
							{
								try {
									realPath = service.monitor.getPath(filePath);
								} catch (OutOfMemoryError e2) {
									Logger.error(TAG, "Out Of Memory while getting file URL");
								} catch (HttpException e2) {
									Logger.error(TAG, "HTTP Error while getting file URL");
								}
							}
							
							Logger.debug(TAG, "local filepath: " + realPath);
							localFilePath = realPath;
							
							useLocalFile = !TextUtils.isEmpty(localFilePath);
							
							File localFile = null;
							
							if (!useLocalFile)
							{
								// try to start the download into memory
								result = tm_dms_cp_j.tm_dmscp_download_jni(sourceRef.Value, this,
										"Resource@URI", 0, BUFFER_SIZE);	
								
								Logger.debug(TAG, "tm_dms_cp_j.tm_dmscp_download_jni: "+result);
								
								if (0 != result) {					
									notifyListeners(Result.TRANSFER_ERROR_STARTING);
									return started;
								}
								else {
									Logger.debug(TAG, "download to memory started");
								}
							}
							else
							{
								try {
									// A stream left open by an earlier start is closed before the
									// file is reopened.
									if (localInputStream != null)
										localInputStream.close();
									
									localFile = new File(localFilePath);
									localInputStream = new FileInputStream(localFile);
								} catch (FileNotFoundException e) {
									Logger.error(TAG, "local file path not found: " + localFilePath);
									notifyListeners(Result.TRANSFER_ERROR_WRITING_TO_FILE);
									return started;
								} catch (IOException e) {
									Logger.error(TAG, "error handling local file.");
									notifyListeners(Result.TRANSFER_ERROR_WRITING_TO_FILE);
									return started;
								}
							}
							
							// get total upload file size
							tm_string_class_j totalSizeStringRef = new tm_string_class_j(new String());
							result = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(sourceRef.Value, 
									"Resource@Size", 0, 0, totalSizeStringRef);
							// When the server reports no size, the local file length is used;
							// without a local file the size becomes "0", which fails the check
							// below.
							if (0 != result) {
								Logger.error(TAG, "Error extracting size of item: " + result);
								
								if (localFile != null)
								{
									// use the file size
									totalSizeStringRef.Value = "" + localFile.length();
									Logger.error(TAG, "Retrieved size from file: " + totalSizeStringRef.Value);
								}
								else {
									Logger.error(TAG, "Could not get size of file.");
									totalSizeStringRef.Value = "0";
								}
							}
							
							Long longValue = new Long(totalSizeStringRef.Value);
							long totalSize = 0;
							if (longValue != null) {
								totalSize = longValue.longValue();
							}

							// A zero or negative size is reported as a starting error and the
							// upload is not attempted.
							if (totalSize <= 0) {						
								Logger.error(TAG, "totalSize is " + totalSize);
								notifyListeners(Result.TRANSFER_ERROR_STARTING);
							}
							else
							{
								Logger.debug(TAG, "totalSize is " + totalSize);
								
								// determine the file's type based on it's protocol
								
								FileType fileType = FileType.UNKNOWN;
								
								// The first matching substring wins, checked as music, audio,
								// photo, image, video; "audio/mpeg" gives MUSIC, "image/jpeg"
								// gives PHOTO, and no match leaves UNKNOWN.
								if (this.protocol.contains("music")) {
									fileType = FileType.MUSIC;
								}
								else if (this.protocol.contains("audio")) {
									fileType = FileType.MUSIC;
								}
								else if (this.protocol.contains("photo")) {
									fileType = FileType.PHOTO;
								}
								else if (this.protocol.contains("image"))
								{
									fileType = FileType.PHOTO;
								}
								else if (this.protocol.contains("video"))
								{
									fileType = FileType.VIDEO;
								}
								
								Logger.debug(TAG, "file type: " + fileType);	
								
								// we use these to update the progress
								totalBytes = totalSize;
								
								this.fileType = fileType;
								extension = service.extractExtension(this.protocol);
								sourceContext = sourceRef.Value;
								destContext = destRef.Value;
								
								// sanitize the file name
								name = service.sanitizeFileName(name);
								
								// A failure to reach the destination directory is only logged, and
								// the bookmark navigation below is still tried.
								result = tm_dms_cp_j.tm_dmscp_go_directory_jni(destContext);
								
								if (0 != result)
								{
									Logger.error(TAG, "Failed to navigate upload server");
								}
								else
								{
									Logger.debug(TAG, "Navigated to destination directory");
								}
								
								// navigate to target container
								destBookmarkString = getDestinationBookmark().toString();
								result = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(destRef.Value, destBookmarkString);
								// This failure is reported as TRANSFER_ERROR_DOWNLOADING, but the
								// upload call below is still made.
								if (0 != result) {
									Logger.error(TAG, "Error going to bookmark: " + result);		
									notifyListeners(Result.TRANSFER_ERROR_DOWNLOADING);
								}
								
								tm_string_class_j upload_wait_for = new tm_string_class_j("");
								// The native upload pulls its data through uploadCallback on this
								// item.
								result = tm_dms_cp_j.tm_dmscp_upload_jni(destContext, this, name, this.protocol, BUFFER_SIZE, SOURCE_BUFFER_SIZE, upload_wait_for, 0);
								if (0 != result)
								{
									Logger.error(TAG, "tm_dmscp_upload_jni returned " + result);
									notifyListeners(Result.TRANSFER_ERROR_UPLOADING);
								}
								else
								{
									Logger.debug(TAG, "tm_dmscp_upload_jni was successful");
									notifyListeners(Result.TRANSFER_STARTED);
									started = true;
								}
							}
						}
					}
				}
			}
			
			return started;
		}
		
		private static final int SOURCE_BUFFER_SIZE = 1024;	// source buffer size passed to the upload
		private static final int BUFFER_SIZE = 8192;		// transfer chunk size
		
		// limit in bytes on the data held in the source queue
		private static final int CHUNK_SIZE_LIMIT = 2097152;

		public UploadItem()
		{
			super();
			sourceQueue = new LinkedBlockingQueue<byte[]>();
		}
		
		/**
		 * Reads at most min(available, size) bytes, so with 3000 bytes available and size 8192 it
		 * returns a 3000-byte array. It returns null when the stream is null, nothing is
		 * available, the read yields no bytes or an IOException occurs.
		 */
		private byte[] readLocalFile(int size) {
			byte[] chunk = null;		
			int bytesActuallyRead = 0;
			
			try {					
				if (localInputStream != null) {
					int available = localInputStream.available();
					if (available > 0) {
						size = Math.min(available, size);
						chunk = new byte[size];
						bytesActuallyRead = localInputStream.read(chunk, 0, size);
						bytesRead += bytesActuallyRead;	
						Logger.debug(TAG, "read local file buffer: " + bytesActuallyRead);
					}
					else {
						Logger.error(TAG, "mFileInputStream.available(): "+ available);
						chunk = null;
					}
				}
				else {
					Logger.error(TAG, "mFileInputStream is null");
					chunk = null;
				}
				
			} catch (IOException e) {
				Logger.error(TAG, "readLocalFile IO exception.");
				e.printStackTrace();
			} 
			
			if (bytesActuallyRead > 0) {
				Logger.debug(TAG, "readLocalFile returned buffer with bytes: " + bytesActuallyRead);
			}
			else {
				chunk = null;
				Logger.error(TAG, "readLocalFile read zero bytes");
			}
			
			return chunk;
		}
		
		/**
		 * Listeners receive TRANSFER_CANCELLED from release and then TRANSFER_ERROR_UPLOADING. The
		 * empty array offered after release wakes an upload blocked in take with a zero-length
		 * chunk.
		 */
		private void abortUpload() {
			// clean up and abort as cleanly as possible
			sourceQueue.clear();
			release();
			sourceQueue.offer(new byte[0]);
			synchronized (service.queue) {
				service.queue.remove(this);
			}
			notifyListeners(Result.TRANSFER_ERROR_UPLOADING);
		}
		
		@Override
		public boolean downloadCallback(final byte[] buffer) {
			boolean returnCode = false;
			// On cancel, queued data is dropped and an end marker is pushed so a waiting
			// uploadCallback is not left blocked.
			if (cancelled) {				
				Logger.debug(TAG, "Cancelling download to memory...");
				sourceQueue.clear();
				sourceQueue.offer(new byte[0]);
			}
			else if (buffer == null || sourceQueue.size() > CHUNK_SIZE_LIMIT / BUFFER_SIZE)
			{
				// no buffer, or too much data queued in memory: cancel
				abortUpload();
			}			
			else 
			{
				int read = buffer.length;
				bytesRead += read;
				if (read > 0) {
					Logger.debug(TAG, "downloadCallback: "+ 
								bytesRead + "/" + totalBytes);
					
					try
					{
						// clone the buffer
						byte[] allocated = buffer.clone();
						sourceQueue.put(allocated);
						Logger.debug(TAG, "put buffer into src: "+allocated.length);
					}
					catch (InterruptedException e)
					{
						// the queue was interrupted, cancel the upload
						Logger.error(TAG, "put interrupted");
						e.printStackTrace();
						abortUpload();
					}
					catch (Exception e2) 
					{
						// another issue reading from our source queue, cancel
						Logger.error(TAG, "Upload failed to download source");
						e2.printStackTrace();
						abortUpload();
					}
					returnCode = true;
				}
				else
				{
					Logger.debug(TAG, "done downloading");
					// A zero-length buffer ends the source; the marker lets uploadCallback see the
					// end.
					sourceQueue.offer(new byte[0]);
				}
			}
				
			return returnCode;
		}
		
		@Override
		public int uploadCallback(byte[] writeBuffer) {		
			int read = 0;
			
			Logger.debug(TAG, "uploadCallback");
			
			if (!uploadDone) {
				if (cancelled) {
					Logger.debug(TAG, "Cancelling upload...");
					sourceQueue.clear();
				}
				if (writeBuffer == null) {
					Logger.error(TAG, "uploadCallback buffer is null.");				
					notifyListeners(Result.TRANSFER_ERROR_UPLOADING);
				}
				else if (!cancelled)
				{
					byte[] chunk = null;
					try {
						if (!useLocalFile) {
							// take blocks until downloadCallback supplies a chunk or an end
							// marker.
							chunk = sourceQueue.take();
						} else {
							if (localInputStream != null)
								chunk = readLocalFile(BUFFER_SIZE);
						}
	
						if (null != chunk) {
							bytesUploaded += chunk.length;	
							transferredBytes = bytesUploaded;
							Logger.debug(TAG, "took buffer from src: " + chunk.length);
							Logger.debug(TAG, "  upload progress: "+bytesUploaded+"/"+totalBytes);
							// The whole chunk is copied; a chunk longer than writeBuffer raises
							// ArrayIndexOutOfBoundsException, which is caught below and aborts the
							// upload.
							System.arraycopy(chunk, 0,
									writeBuffer, 0, chunk.length);
							read = chunk.length;
							
							notifyListeners(Result.TRANSFER_PROGRESS);
						}
						else {
							read = 0;
						}
					} catch (InterruptedException e2) {
						Logger.error(TAG, "upload take interrupted");
						e2.printStackTrace();			
					} catch (ArrayIndexOutOfBoundsException e) {
						Logger.error(TAG, "upload out of bounds exception error");
						e.printStackTrace();
						abortUpload();
						read = 0;
					} catch (OutOfMemoryError e) {
						Logger.error(TAG, "upload - out of memory error.");
						abortUpload();
						read = 0;
					}
					
					// Completion is exact byte equality. With totalBytes 20000, the calls copy
					// 8192, 8192 and 3616 bytes, and the third call finishes; a null or empty
					// chunk before that ends the upload as an error.
					if (bytesUploaded > 0 && bytesUploaded == totalBytes) {
						Logger.debug(TAG, "uploaded = total, done uploading");
						uploadDone = true;
						Logger.debug(TAG, "upload complete");
						notifyListeners(Result.TRANSFER_COMPLETE);
					}
					else if (chunk == null || chunk.length == 0) {
						Logger.error(TAG, "upload error, source queue empty.");				
						uploadDone = true;
						notifyListeners(Result.TRANSFER_ERROR_UPLOADING);
					}
				}
				
				// A finished upload resets its counters, closes the local file, leaves the queue
				// and posts the runner unless it was cancelled.
				if (uploadDone) {
					bytesUploaded = 0;	
					transferredBytes = 0;
					totalBytes = 0;
					
					if (localInputStream != null) {
						try {
							localInputStream.close();
							localInputStream = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					Logger.debug(TAG, "processing next upload...");				
					synchronized (service.queue) {
						service.queue.remove(this);
						if (!cancelled) {
							service.scheduleUploadNext();
						}
					}
				}
			}
			
			return read;
		}

		@Override
		public void release() {		
			// started is read before it can change; only an item that had started posts the runner
			// for the next item.
			boolean scheduleNext = started;
			
			cancelled = true;
			
			sourceQueue.clear();
			
			synchronized (service.queue) {		
				service.queue.remove(this);
			}
			
			if (scheduleNext)
				service.scheduleUploadNext();
			
			notifyListeners(Result.TRANSFER_CANCELLED);
		}	
	}
	
	//// Download item
	
	public class DownloadItem extends TransferItem implements tm_nmc_downloadListenerInterface 
	{
		/**
		 * Writes into the ".bin" temporary file until the download completes.
		 */
		private FileOutputStream outputStream;
		MediaTransferService service;
		
		public boolean startDownload()
		{
			boolean started = false;
			
			// sanitize the file name
			name = service.sanitizeFileName(name);
			
			// append the file name to the target output path
			path = path + name;
			
			Logger.debug(TAG, "download path: " + path);
			
			StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Compares the storage's block size times block count with the expected size; the cast
			// to long keeps the product from overflowing int.
			if ((long)stats.getBlockSize() * stats.getBlockCount() < totalBytes)
			{
				notifyListeners(Result.TRANSFER_ERROR_OUT_OF_MEMORY);
			}
			else
			{
				name = service.sanitizeFileName(name);
				final String tempPath = path + ".bin";			
				final File tempFile = new File(tempPath);
				final File realFile = new File( path + extension);
			
				try {

					// kill the temp file
					if (null != tempFile && tempFile.exists())
					{
						// A stale temp file is removed so the new stream starts empty.
						tempFile.delete();
					}
					
					// see if the file already exists
					if (null != realFile) 
					{
						// For an existing target, FILE_EXISTS is reported and the item is
						// released. It then returns true, so the runner does not also remove it
						// and report TRANSFER_ERROR_STARTING.
						if (realFile.exists())
						{
							Logger.error(TAG, "File already exists.");
							notifyListeners(Result.TRANSFER_ERROR_FILE_EXISTS);
							release();
							return true;
						}
						
						outputStream = new FileOutputStream(tempPath, false);
					}
					
					if (outputStream == null) {
						Logger.error(TAG, "Failed to create output stream: " + tempPath);
						notifyListeners(Result.TRANSFER_ERROR_WRITING_TO_FILE);
						throw new FileNotFoundException("Unable to create output stream: " + tempPath);
					}
					else {
						Logger.debug(TAG, "Created output file: " + tempPath);
						Logger.debug(TAG, "Expected total size: " + totalBytes);
	
						// Data arrives through this item's downloadCallback; the native call reads
						// from destContext.
						int result = tm_dms_cp_j.tm_dmscp_download_jni(destContext, this, "Resource@URI", 0, 8192);	
						
						Logger.debug(TAG, "tm_dms_cp_j.tm_dmscp_download_jni: "+result);
						
						// A failed start reports CLOSING_FILE and deletes the temp file; the false
						// return lets the runner drop the item.
						if (0 != result) {
							notifyListeners(Result.TRANSFER_ERROR_CLOSING_FILE);
							// close, delete the temporary file
							try {
								outputStream.close();
								tempFile.delete();			
							} catch (IOException e) {
								e.printStackTrace();
								Logger.error(TAG, "Error closing stream: "+e.toString());
							}				
						}
						else {
							Logger.debug(TAG, "download started");
							notifyListeners(Result.TRANSFER_STARTED);
							started = true;
						}
					}
					
				} catch (FileNotFoundException e) {
					Logger.error(TAG, "failed to create download output file");
					Logger.error(TAG, e.getLocalizedMessage());
					notifyListeners(Result.TRANSFER_ERROR_WRITING_TO_FILE);
				}
			}
			
			return started;
		}
		 
		@Override
		public boolean downloadCallback(byte[] buffer)
		{		
			boolean returnCode = false;
			
			if (null == buffer) {
				Logger.error(TAG, "downloadCallback buffer null");

				// kill the download
				release();

				// remove from queue
				synchronized (service.queue) {
					boolean removed = service.queue.remove(this);
					Logger.debug(TAG, "Removed [" + name + "] from queue: " + removed);
				}
			}
			else if (cancelled) {
				Logger.debug(TAG, "downloadCallback: cancelled: "+this);
			}
			else if (buffer.length > 0) {
				// Progress is counted before the write; for 4096 of 16384 bytes, listeners get 25
				// percent.
				transferredBytes += buffer.length;
				notifyListeners(Result.TRANSFER_PROGRESS);
				returnCode = true;
				
				try {
					outputStream.write(buffer);
				} catch (IOException e) {
					Logger.error(TAG, "Error writing to file: "+e.toString());
					notifyListeners(Result.TRANSFER_ERROR_WRITING_TO_FILE);
					returnCode = false;
					release();
				}
				
			}
			else { // done
				
				Logger.debug(TAG, "download complete: " + name + ", total = " + transferredBytes);
				
				// close the output stream
				
				try {
					outputStream.close();
				} catch (IOException e) {
					Logger.error(TAG, "Error closing file");
					notifyListeners(Result.TRANSFER_ERROR_CLOSING_FILE);
				}
				
				// give the temporary file its extension
				if (null != extension) {
					String newpath = path + extension;
					Logger.debug(TAG, "renaming to " + newpath);								
					// rename the temp file
					File temp = new File(path + ".bin");
					File real = new File(newpath);
					temp.renameTo(real);					
					setPath(newpath);
				}
				
				// Finishing order: playlist entry, removal from the queue, COMPLETE to listeners,
				// then the runner is posted for the next item.
				appendToPlaylist();
								
				// remove from queue
				synchronized (service.queue) {
					boolean removed = service.queue.remove(this);
					Logger.debug(TAG, "Removed [" + name + "] from queue: " + removed);
					Logger.debug(TAG, "Queue size: " + service.queue.size());
				}
				
				notifyListeners(Result.TRANSFER_COMPLETE);
				// kick off the next download
				service.scheduleDownloadNext();
			}
			
			return returnCode;
		}

		@Override
		public void release() {
			boolean scheduleNext = started;
			
			super.release();
			
			Logger.debug(TAG, "Canceling \"" + name + "\" at " + transferredBytes + " bytes");
			
			if (null != outputStream) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Logger.error(TAG, "Error closing file");
				}
			}
			
			// remove temporary file
			String tempPath = path + ".bin";			
			File tempFile = new File(tempPath);
			if (null != tempFile) {
				Logger.debug(TAG, "deleted temporary file: " + tempFile.delete());
			}
			
			cancelled = true;
			
			synchronized (service.queue) {
				service.queue.remove(this);
			}
			
			if (scheduleNext)
				service.scheduleDownloadNext();
			
			notifyListeners(Result.TRANSFER_CANCELLED);
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * Append this item to a playlist file
		 * 
		 * @return True on success, false on error or when no playlist applies.
		 */
		private boolean appendToPlaylist()
		{
			// The playlist file sits in the item's own folder and gets one line holding the full
			// path. For example, "/sdcard/Music/a.mp3" with playlistName "mix.m3u" appends that
			// path to "/sdcard/Music/mix.m3u".
			boolean success = false;
			
			BufferedWriter writer = null;
			
			// check extra data
			if (null != getProperties())
			{
				// photos are not added to playlists
				if (getFileType() != FileType.PHOTO)
				{
					if (null != getProperties().getProperty("playlistName"))
					{
						String path = getPath();
						
						// create path to containing folder
						String extra = null;
						// When there is no forward slash, the first backslash is used as the
						// folder boundary instead.
						int slashIndex = path.lastIndexOf('/');
						if (slashIndex == -1) {
							slashIndex = path.indexOf('\\');
						}
						if (slashIndex > -1) {
							extra = path.substring(0, slashIndex);
						}
						
						if (extra.length() > 0) {
							extra = extra + "/";
						}						
						
						extra = extra + getProperties().getProperty("playlistName");
						Logger.debug(TAG, "Adding to .m3u playlist " + extra);
						
						try {
							  writer = new BufferedWriter(new FileWriter(extra, true)); // append
							  writer.write(path);
							  writer.newLine();
							  writer.flush();
							  writer.close();
							  writer = null;
							  success = true;
						
						} catch (IOException e) {
						} finally {
							if (writer != null) {
								try {
									writer.close();
								} catch (IOException ignored) {

								}
								writer = null;
							}
						}
					}
				}
			}
			
			return success;
		}
	}
	
	//// Transfer item
	public abstract class TransferItem implements MediaItem
	{
		/**
		 * totalBytes and transferredBytes together give the progress percentage reported to
		 * listeners.
		 */
		protected long totalBytes;
		protected long transferredBytes;
		
		protected String path;
		protected String protocol;
		protected String name;
		protected String extension;
		protected FileType fileType;
		
		/**
		 * Native context handles that are set by startUpload and deleted in UploadItem's finalize.
		 */
		protected int sourceContext;
		protected int destContext;
		
		/**
		 * Per-item listeners; notifyListeners holds this set's lock while calling them.
		 */
		protected HashSet<MediaTransferListener> listeners;
		
		protected Properties properties;
		
		// cancelled by itself or by the upload/download
		protected boolean cancelled;
		
		// download or upload associated with this item has started
		protected boolean started;
		
		// various location data
		protected Bookmark sourceBookmark;
		protected Bookmark destinationBookmark;
		
		public Bookmark getDestinationBookmark()
		{
			return destinationBookmark; 
		}
		
		public FileType getFileType()
		{
			return this.fileType;
		}
		
		public Bookmark getSourceBookmark()
		{
			return sourceBookmark;
		}
		
		public String getPath()
		{
			return path;
		}
		
		public void setPath(String path)
		{
			this.path = path;
		}
		
		@Override
		public void release() {
			cancelled = true;
		}
		
		public Properties getProperties()
		{
			return properties;
		}
		
		public void notifyListeners(Result result)
		{
			synchronized (listeners) {
				Iterator<MediaTransferListener> iterator = listeners.iterator();
				while (null != iterator && iterator.hasNext()) {
					MediaTransferListener listener = iterator.next();
					switch (result)
					{
						case TRANSFER_COMPLETE:
							Logger.debug(TAG, "notifyListeners: COMPLETE");
							listener.onItemResult(this, result);
							break;
						case TRANSFER_STARTED:
							Logger.debug(TAG, "notifyListeners: STARTED");
							listener.onItemUpdated(this);
							break;
						case TRANSFER_CANCELLED:
							Logger.debug(TAG, "notifyListeners: CANCELLED");
							listener.onItemResult(this, result);
							break;
						case TRANSFER_PROGRESS:
							if (totalBytes > 0) {
								// Multiplying by 100 in long before dividing keeps precision, so
								// 3000 of 12000 bytes gives 25.
								final float prog = (float)(100*transferredBytes) / (float)totalBytes;
								listener.onItemProgress(this, (int)prog);
							}
							break;
						case TRANSFER_ERROR_CLOSING_FILE:
						case TRANSFER_ERROR_DOWNLOADING:
						case TRANSFER_ERROR_OUT_OF_MEMORY:
						case TRANSFER_ERROR_QUEUING:
						case TRANSFER_ERROR_STARTING:
						case TRANSFER_ERROR_UPLOADING:
						case TRANSFER_ERROR_WRITING_TO_FILE:
							Logger.debug(TAG, "notifyListeners: ERROR("+result+")");
							listener.onItemResult(this, result);
							break;
						default:
							Logger.error(TAG, "notifyListeners: UNKNOWN("+result+")");
							listener.onItemResult(this, result);
							break;
					}
				}
			}
		}
	}

	class LooperThread extends Thread
	{
		public Handler handler;
	 
		@Override
		public void run()
		{
			Looper.prepare();
			handler = new Handler();
			Looper.loop();
		}
	}
}
