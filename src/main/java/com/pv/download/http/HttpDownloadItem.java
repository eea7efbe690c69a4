/*
 * Downloads a URI over HTTP into a ".part" file next to a destination file, and renames the part
 * file to the destination once the transfer finishes. performDownload builds the GET request while
 * holding the manager lock, sends a Range header when a non-empty part file already exists, and
 * runs the request outside the lock. handleResponse then checks any resume against the
 * Content-Range header, picks the destination file, opens the output and copies the body in
 * 8192-byte blocks, reporting progress at most once a second. Fields shared with the
 * DownloadManager (state, byte counts, files, request and stream handles) are changed while
 * synchronized on the manager. saveState and the SharedPreferences constructor persist and restore
 * an item under a key prefix.
 */
package com.pv.download.http;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pv.download.DownloadItem;
import com.pv.download.DownloadManager;
import com.pv.download.DownloadQueue;
import com.pv.download.ProgressiveStream;
import com.pv.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP download item; a .part file is used during the download process,
 * and is renamed when finished.
 */
public class HttpDownloadItem extends DownloadItem {

    private static final String TAG = "HttpDownloadItem";

    /**
     * Source of the request; null for items built from an existing file, in which case saveState
     * stores an empty string under "url".
     */
    private URI uri;
    private String category;
    /**
     * Handles for the attempt in progress; detachThread aborts the request and drops the response.
     */
    private HttpResponse response;
    private HttpGet request;
    /**
     * Kept in fields so detachThread can close them, which makes a blocked read or write in
     * handleResponse end with an exception.
     */
    private InputStream inputStream;
    private OutputStream fileOutput;
    /**
     * filePart is always fileDest's path plus ".part" when chosen in handleResponse or
     * chooseUniqueFile; restored items take both from settings.
     */
    private File fileDest;
    private File filePart;
    /**
     * Unsanitized file name (or the numbered name from chooseUniqueFile); getTargetName reports
     * fileDest's name instead.
     */
    private String targetName;
    /**
     * Set when the destination check returns 3, in which case the request is dropped without
     * marking the item failed.
     */
    private boolean restartPending;

    public HttpDownloadItem(DownloadManager dm,
        URI uri, String name, String category, String key)
    {
        super(dm, name, key);
        this.uri = uri;
        this.category = category;
        // The normalized URI string becomes filePath, which is logged and persisted under "key".
        this.filePath = uri.normalize().toString();
        manager.notifyStatus(this, 8, null);
    }

    public HttpDownloadItem(DownloadManager dm, DownloadQueue queue,
        File file)
    {
        // Wraps a file that already exists; with no URI there is nothing to request, and a null
        // file leaves every field here unset.
        super(dm, queue, file);
        if (file != null) {
            uri = null;
            category = null;
            targetName = file.getName();
            fileDest = file;
        }
    }

    public HttpDownloadItem(DownloadManager dm, DownloadQueue queue,
            SharedPreferences settings, String keyPrefix)
    {
        super(dm, queue, settings, keyPrefix);
        try {
            // A stored URL that does not parse is logged and turned into IllegalArgumentException,
            // so the caller cannot restore this item.
            uri = new URI(settings.getString(keyPrefix + "url", null));
        }
        catch(URISyntaxException e) {
            Logger.error(TAG, "invalid URL", e);
            throw new IllegalArgumentException("invalid URL: " +  e);
        }
        name = settings.getString(keyPrefix + "name", null);
        category = settings.getString(keyPrefix + "category", null);
        channelName = settings.getString(keyPrefix + "channel", null);
        filePath = settings.getString(keyPrefix + "key", null);
        // A missing entry restores the item in state 6.
        state = settings.getInt(keyPrefix + "downloadState", 6);
        targetName = settings.getString(keyPrefix + "targetName", null);
        totalSize = settings.getLong(keyPrefix + "contentSize", -1L);
        contentType = settings.getString(keyPrefix + "contentType", null);
        fileDest = loadFile(settings, keyPrefix + "fileNameDest");
        filePart = loadFile(settings, keyPrefix + "fileNamePart");
        bytesDownloaded = settings.getLong(keyPrefix + "bytesRead", 0L);
        errorCode = settings.getInt(keyPrefix + "errorCode", 0);
        errorMessage = settings.getString(keyPrefix + "errorMsg", null);
        duration = settings.getString(keyPrefix + "duration", null);
        title = settings.getString(keyPrefix + "title", null);
        date = settings.getString(keyPrefix + "date", null);
        description = settings.getString(keyPrefix + "description", null);
        artist = settings.getString(keyPrefix + "artist", null);
        objectClass = settings.getString(keyPrefix + "objectClass", null);
        status = settings.getInt(keyPrefix + "playbackState", 0);
        progress = settings.getLong(keyPrefix + "playbackPosition", 0L);
        // items saved in state 1 or 2 are reset to state 0
        if (state == 1 || state == 2) {
            state = 0;
        }
    }

    /**
     * Returns null when the key is absent, matching putFile, which writes nothing for a null file.
     */
    private File loadFile(SharedPreferences settings, String keyName) {
        File file = null;
        String path = settings.getString(keyName, null);
        if (path != null) {
            file = new File(path);
        }
        return file;
    }

    /**
     * Keys mirror the settings constructor one to one; the method always returns true.
     */
    @Override
    protected boolean saveState(SharedPreferences.Editor edit,
            String keyPrefix)
    {
        edit.putString(keyPrefix + "url", uri == null ? "" : uri.toString());
        edit.putString(keyPrefix + "name", name);
        edit.putString(keyPrefix + "category", category);
        edit.putString(keyPrefix + "channel", channelName);
        edit.putString(keyPrefix + "key", filePath);
        edit.putInt(keyPrefix + "downloadState", state);
        edit.putString(keyPrefix + "targetName", targetName);
        edit.putLong(keyPrefix + "contentSize", totalSize);
        edit.putString(keyPrefix + "contentType", contentType);
        putFile(edit, keyPrefix + "fileNameDest", fileDest);
        putFile(edit, keyPrefix + "fileNamePart", filePart);
        edit.putLong(keyPrefix + "bytesRead", bytesDownloaded);
        edit.putInt(keyPrefix + "errorCode", errorCode);
        edit.putString(keyPrefix + "errorMsg", errorMessage);
        edit.putString(keyPrefix + "duration", duration);
        edit.putString(keyPrefix + "title", title);
        edit.putString(keyPrefix + "date", date);
        edit.putString(keyPrefix + "description", description);
        edit.putString(keyPrefix + "artist", artist);
        edit.putString(keyPrefix + "objectClass", objectClass);
        edit.putInt(keyPrefix + "playbackState", status);
        edit.putLong(keyPrefix + "playbackPosition", progress);
        return true;
    }

    /**
     * A null file produces no entry, so loadFile later returns null for that key.
     */
    private void putFile(SharedPreferences.Editor edit, String keyName,
            File file)
    {
        if (file != null) {
            edit.putString(keyName, file.toString());
        }
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    protected void performDownload() {
        HttpClient client;
        // Setup runs under the manager lock so state changes and the resume check don't interleave
        // with other manager operations.
        synchronized(manager) {
            // State 1 means a transfer is already running, so a second call does nothing.
            if (state == 1) return;
            if (state == 4) {
                // completeCleanup deletes the finished destination file before the item is fetched
                // again.
                completeCleanup();    // re-downloading
            }
            Logger.verbose(TAG, "startDownload: " + filePath);
            state = 1;

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            client = new DefaultHttpClient(params);
            Logger.error(TAG, "performSyncDownload, uri: " + uri.toString());
            request = new HttpGet(uri);
            // Example: a 1000-byte part file sets resumeOffset and bytesDownloaded to 1000 and
            // sends "Range: bytes=1000-"; an empty or missing part file leaves the offset at 0 and
            // sends no Range.
            resumeOffset = 0;
            if (filePart != null && filePart.exists()) {
                long length = filePart.length();
                if (length > 0) {
                    resumeOffset = length;
                    bytesDownloaded = length;
                    request.addHeader("Range", "bytes=" + length + "-");
                }
            }
        }
        try {
            // The blocking network call runs outside the lock so other manager operations can
            // proceed meanwhile.
            response = client.execute(request);
        }
        catch(Throwable e) {
            synchronized(manager) {
                // The failure is recorded only if this thread still owns the item; a detached
                // thread whose request was aborted exits quietly.
                if (thread == Thread.currentThread()) {
                    Logger.error(TAG, "could not create connection", e);
                    fail("could not create connection", e);
                    thread = null;
                }
            }
            return;
        }
        handleResponse(response);
    }

    @Override
    protected void abort(boolean unmount) {
        // After the base abort, any progress notification is stopped under the lock.
        super.abort(unmount);
        synchronized (manager) {
            if (notification != null) {
                manager.stopNotification(notification, true);
            }
        }
    }

    @Override
    protected void detachThread() {
        // Each handle is released and nulled before the base class detaches the thread; close
        // errors are ignored.
        if (request != null) {
            request.abort();    // ignore result
            request = null;
        }
        if (response != null) {
            response = null;
        }
        if (inputStream != null) {
            try { inputStream.close(); } catch(Throwable e) { }
            inputStream = null;
        }
        if (fileOutput != null) {
            try { fileOutput.close(); } catch(Throwable e) { }
            fileOutput = null;
        }
        super.detachThread();
    }

    @Override
    protected void reset() {
        // Deleting the part file means the next performDownload finds no part file and starts from
        // offset 0.
        super.reset();
        deleteFile(filePart);
    }

    @Override
    protected void completeCleanup() {
        // Removes the finished destination file in addition to the base cleanup.
        super.completeCleanup();
        deleteFile(fileDest);
    }

    /**
     * Returns false when the file is null, missing or can't be deleted; only a failed delete is
     * reported, with status -6.
     */
    private boolean deleteFile(File file) {
        boolean success = false;
        if (file != null && file.exists()) {
            if (!file.delete()) {
                manager.notifyStatus(this, -6, null);
            } else {
                success = true;
            }
        }
        return success;
    }

    private void handleResponse(HttpResponse response) {
        HttpEntity entity = response.getEntity();
        int status = response.getStatusLine().getStatusCode();
        Logger.verbose(TAG, "connection established: " +
                filePath + " status=" + status);
        // Stays 0 unless a 206 reply is checked and accepted, so any other path rewrites the part
        // file from the start.
        long newOffset = 0;
        // Only runs when a Range header was sent.
        if (resumeOffset > 0) {
            boolean resumePossible = true;
            if (status == HttpStatus.SC_OK) {
                // server sends the whole file; download restarts at offset 0
                Logger.warn(TAG, "resume not suppported by server");
            }
            else if (status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                Logger.error(TAG, "Requested range not satisfiable");
                resumePossible = false;
            }
            else if (status == HttpStatus.SC_PARTIAL_CONTENT) {
                // check content-range
                Header contentRange = response.getFirstHeader("content-range");
                if (contentRange == null) {
                    Logger.error(TAG, "content-range missing");
                    resumePossible = false;
                }
                else {
                    String value = contentRange.getValue();
                    int index1 = value.indexOf('/');
                    if (index1 == -1) {
                        Logger.error(TAG, "missing / in content-range");
                        resumePossible = false;
                    }
                    else {
                        // An unknown size (-1) skips the total check; if the total can't be
                        // parsed, expectedTotalLength stays -1 and fails the check whenever the
                        // size is known.
                        long totalLength = totalSize;
                        long expectedTotalLength = -1;
                        try {
                            expectedTotalLength =
                                Long.parseLong(value.substring(index1 + 1));
                        }
                        catch(Exception e) {
                            Logger.error(TAG, "invalid content-range", e);
                        }
                        if (totalLength >= 0 &&
                            expectedTotalLength != totalLength)
                        {
                            Logger.error(TAG, "range size mismatch: " + value);
                            resumePossible = false;
                        }
                        else {
                            index1 = value.indexOf('-');
                            if (index1 == -1) {
                                Logger.error(TAG, "invalid range: " + value);
                                resumePossible = false;
                            }
                            else {
                                long lower = -1;
                                try {
                                    // Index 6 skips the "bytes " prefix; a parse failure leaves
                                    // lower at -1, which never equals the positive resumeOffset.
                                    lower = Long.parseLong(value.substring(6,
                                                    index1));
                                }
                                catch(Exception e) {
                                    Logger.error(TAG,
                                            "range offset mismatch: " + e);
                                }
                                if (lower != resumeOffset) {
                                    Logger.error(TAG,
                                        "range offset mismatch: " + value);
                                    resumePossible = false;
                                }
                                else {
                                    newOffset = resumeOffset;
                                    status = HttpStatus.SC_OK;
                                    Logger.verbose(TAG, "resuming from " + newOffset);
                                }
                            }
                        }
                    }
                }
            }
            // Restart: detach this attempt, delete the part file via reset, return to state 0 and
            // start a new thread; this thread then returns.
            if (!resumePossible) {
                Logger.error(TAG, "resume failed or not supported");
                synchronized(manager) {
                    detachThread();
                    reset();
                    state = 0;
                    startThread();
                }
                return;
            }
        }
        // Any other status, including 206 when no Range was sent, fails the item; finalizeFailure
        // runs only when fail returns true.
        if (status != HttpStatus.SC_OK) {
            String reason = response.getStatusLine().getReasonPhrase();
            Logger.error(TAG, "transfer error: " + status + " - " + reason);
            synchronized(manager) {
                if (fail("connection error " + status + " - " + reason,null)) {
                    finalizeFailure();
                }
            }
            return;
        }
        // Local copy so the copy loop can write without holding the lock.
        OutputStream output;
        synchronized(manager) {
            // unusedLong holds the time of the last progress report and drives the one-second
            // throttle below.
            startBytes = unusedLong = System.currentTimeMillis();
            resumeOffset = newOffset;
            // Example: resuming at 1000 with 4000 bytes of content gives totalSize 5000; an
            // unknown length gives -1.
            long contentSize = entity.getContentLength();
            if (contentSize < 0) {
                totalSize = -1;
            } else {
                totalSize = resumeOffset + contentSize;
            }
            contentType = entity.getContentType().getValue();

            // check if space is not sufficient for new download
            if (totalSize > 0 && resumeOffset == 0) {
                // Space is checked only for fresh downloads of known size, never for resumes.
                if (!manager.hasSpaceFor(this, resumeOffset)) {
                    if (setFailed(-11, null)) {
                        finalizeFailure();
                    }
                    return;
                }
            }

            // The destination is chosen once; resumed and restored items keep their existing
            // files.
            if (fileDest == null) {
                boolean useDefaultDownloadDirectory = true;
                String fileName = "";
                if (name != null) {
                    fileName = name;
                } else {
                    // Without a name, the last segment of the Location header is used, e.g. a file
                    // part "/media/song.mp3" gives "song.mp3"; a missing header or bad URL gives
                    // an empty name.
                    try {
                        String destUrl = response.getFirstHeader("Location").getValue();
                        URL url = new URL(destUrl);
                        fileName = url.getFile();
                        int index = fileName.lastIndexOf('/');
                        if (index != -1) {
                            fileName = fileName.substring(index + 1);
                        }
                    } catch (MalformedURLException e) {
                        Logger.error(TAG, "could not get download location", e);
                        fileName = "";
                    } catch (NullPointerException e) {
                        Logger.error(TAG, "could not get download location", e);
                        fileName = "";
                    }
                    useDefaultDownloadDirectory = !TextUtils.isEmpty(fileName);
                }

                // Without a usable name the item fails with -4.
                if (!useDefaultDownloadDirectory) {
                    if (setFailed(-4, fileName)) {
                        finalizeFailure();
                    }
                    return;
                }
                // ignore path by replacing '/' with '_'
                targetName = fileName;
                fileDest = manager.getFileForItem(this, fileName.replace("/", "_"));
                filePart = new File(fileDest.toString() + ".part");
                if (fileDest.exists()) {
                    // Result 1 overwrites the existing file, 4 picks a numbered name, 3 abandons
                    // the request and marks a pending restart, and any other result fails with -7.
                    int result = manager.dispatchFileCheck(this, fileDest);
                    if (result == 1) {
                        manager.removeCompletedFile(fileDest);
                        deleteFile(fileDest);
                    }
                    else if (result == 4) {
                        // new File(...).getName() drops any path before the numbering.
                        chooseUniqueFile(new File(fileName));
                    }
                    else {
                        request.abort();
                        request = null;
                        this.response = null;
                        if (result == 3) {
                            restartPending = true;
                        }
                        else if (setFailed(-7, fileDest.toString())) {
                            finalizeFailure();
                        }
                        return;
                    }
                }
            }

            // open output file
            boolean append = resumeOffset > 0;
            try {
                output = fileOutput = new FileOutputStream(filePart, append);
            }
            catch(Throwable e) {
                handleError(e);
                return;
            }

            Logger.verbose(TAG, "received response: " +
                    filePath + " type=" + contentType + " size=" + totalSize);
            manager.notifyStatus(this, 1, response);
        }
        // Each block holds up to 8192 bytes; bytesDownloaded is updated under the lock so readers
        // see a consistent count.
        byte data[] = new byte[8192];
        InputStream content = null;
        try {
            content = entity.getContent();
            inputStream = content;
            notification = manager.startNotification(this, false);
            while(true) {
                // readFully returns a full block except at the end of the stream, and -1 only once
                // nothing remains.
                int result = readFully(content, data);
                if (result < 0) break;
                output.write(data, 0, result);
                synchronized(manager) {
                    bytesDownloaded += result;
                    long curTime = System.currentTimeMillis();
                    // Throttles the notification and the status-2 report to at most one per 1000
                    // ms.
                    if (curTime - unusedLong >= 1000) {
                        unusedLong = curTime;
                        notification.show();
                        manager.notifyStatus(this, 2, null);
                    }
                }
            }
        }
        catch(Throwable e) {
            synchronized(manager) {
                if (notification != null) {
                    // In state 6 the notification is removed; otherwise it is refreshed before the
                    // error is handled.
                    if (state == 6) {
                        manager.stopNotification(notification, true);
                    }
                    else {
                        notification.show();
                    }
                }
                handleError(e);
            }
            return;
        }
        finally {
            // Closes the stream only if detachThread hasn't already closed and cleared it.
            if (content != null && content == inputStream) {
                try { content.close(); } catch(Throwable e) { }
                inputStream = null;
            }
        }

        // finish successful download
        onDownloadFinished();
    }

    /**
     * Loops over short reads; e.g. a stream ending after 300 bytes returns 300, and the next call
     * returns -1.
     */
    private int readFully(InputStream in, byte data[])
            throws IOException
    {
        int offset = 0;
        int dataLen = data.length;
        while(offset < dataLen) {
            int result = in.read(data, offset, dataLen - offset);
            if (result == -1) {
                return offset == 0 ? -1 : offset;
            }
            offset += result;
        }
        return offset;
    }

    /**
     * Tries "song(1).mp3", "song(2).mp3" and so on, skipping any name whose destination or part
     * file exists; the extension is taken from the last dot, so "a.tar.gz" becomes "a.tar(1).gz".
     */
    private void chooseUniqueFile(File srcName) {
        String fileName = srcName.getName();
        String extension = "";
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex != -1) {
            extension = fileName.substring(dotIndex);
            fileName = fileName.substring(0, dotIndex);
        }
        // create file name with increasing numbers until unique file name
        // found
        int fileIndex = 1;
        while(true) {
            String name = fileName + "(" + fileIndex + ")" + extension;
            File candidate = manager.getFileForItem(this, name);
            File partCandidate = new File(candidate.toString() + ".part");
            if (!candidate.exists() && !partCandidate.exists()) {
                targetName = name;
                fileDest = candidate;
                filePart = partCandidate;
                return;
            }
            ++fileIndex;
        }
    }

    @Override
    protected boolean verifyDownload() {
        if (listeners != null) {
            for (ProgressiveStream listener : listeners) {
                listener.lockReader();
            }
        }
        fileDest.delete();
        boolean result = filePart.renameTo(fileDest);
        if (listeners != null) {
            for (ProgressiveStream listener : listeners) {
                listener.switchToFile(fileDest, totalSize);
                listener.unlockReader();
            }
        }
        // A failed rename marks the item failed with -8 and returns false.
        if (!result) {
            if (setFailed(-8, fileDest.toString())) {
                finalizeFailure();
            }
            return false;
        }
        return true;
    }

    @Override
    protected boolean validateFile(File file) {
        // True only for the exact destination file; false while no destination has been chosen.
        return fileDest != null ? fileDest.equals(file) : false;
    }

    @Override
    public File getTargetFile() {
        return fileDest;
    }

    @Override
    public String getTargetName() {
        // Reports the on-disk destination name under the lock, or null before one is chosen.
        synchronized (manager) {
            String filePath = null;
            if (fileDest != null) {
                filePath = fileDest.getName();
            }
            return filePath;
        }
    }

    @Override
    public String getTargetKey() {
        // The category passed at construction or restored from settings; null for file-based
        // items.
        return category;
    }

    /**
     * Returns true if the file name ends with "part".
     *
     * @param file the file to test
     * @return true if the file name ends with "part"
     */
    public static boolean isPartFile(File file) {
        boolean isPart = false;
        if (file != null) {
            String name = file.getName();
            if (name != null) {
                // Matches on the bare suffix, so a name like "x.mp3.part" is detected.
                if (name.endsWith("part")) {
                    isPart = true;
                }
            }
        }
        return isPart;
    }
}
