/*
 * Shows one image per playlist entry. openEntry starts a BitmapDownloadTask from the UI thread;
 * its background step copies an http URL into one cache file or opens any other URL as a local
 * path, then decodes it scaled to the display and rotated by EXIF. onPostExecute sets or
 * cross-fades the image into imageView and reports to ImageLoadListener. Tasks share the cache
 * file, readBuffer and decodeOptions, so downloadLock lets only one run at a time. The volatile
 * cancelled flag stops running and queued tasks, and lastFailure carries the failure reason to
 * onPostExecute.
 */
package com.pv.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pv.ldmr.DmrPlayer.PlaybackController;
import com.pv.ldmr.DmrPlayerBase.PlaylistEntry;
import com.pv.twonkysdk.dmr.LocalPlayer.ImageLoadFailures;
import com.pv.utils.Logger;
import com.pv.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LocalPhotoLoader implements PlaybackController
{
    /**
     * Every http download overwrites this same file; downloadLock keeps two tasks from writing it
     * at once, and cleanup deletes it.
     */
    private final String cachePath;
    private final int transitionDuration;
    private Context context;
    /**
     * Temporary decode storage handed to BitmapFactory through decodeOptions; both are reused by
     * every task and touched only while downloadLock is held.
     */
    byte[] readBuffer;
    BitmapFactory.Options decodeOptions;
    private ImageView imageView;
    private ImageLoadListener listener;
    /**
     * Serializes pauseBackend, openEntry and resumeBackend against each other; it does not guard
     * the background task, which uses downloadLock.
     */
    private Object lock = new Object();
    private ReentrantLock downloadLock = new ReentrantLock();
    /**
     * Written from caller threads and read by the background task and onPostExecute, hence
     * volatile. It is never reset by a task, so once set every later load fails until
     * setCancelled(false) is called.
     */
    private volatile boolean cancelled = false;
    /**
     * Reset to UNKNOWN at the start of each task and set by whichever step fails, then read by
     * onPostExecute to report the reason.
     */
    private ImageLoadFailures lastFailure = ImageLoadFailures.UNKNOWN;

    public LocalPhotoLoader(Context context, ImageLoadListener listener)
    {
        cachePath = StorageUtils.getStorageDirectory() + File.separator + "tempimage";
        // Cross-fade length in milliseconds for startTransition.
        transitionDuration = 500;
        this.context = context;
        readBuffer = new byte[16 * 1024];
        decodeOptions = new BitmapFactory.Options();
        this.listener = listener;
        Logger.debug("LocalPhoto", "LocalPhoto");
    }

    /**
     * The task checks this flag while waiting for downloadLock, after each chunk written to the
     * cache file, before each decode pass and again in onPostExecute.
     */
    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
        Logger.debug("LocalPhoto", "LocalPhoto stopDownload");
    }

    /**
     * Call this last: it sets cancelled, which stops the running task at its next check and makes
     * any later task fail, and it nulls the shared decode buffers.
     */
    public void cleanup()
    {
        Logger.debug("LocalPhoto", "cleanup");
        cancelled = true;
        try
        {
            // Acquiring the lock only proves the running task has released it, so it is given back
            // at once. After a 3 second timeout, cleanup goes on and deletes the file anyway.
            if (downloadLock.tryLock(3, TimeUnit.SECONDS))
            {
                downloadLock.unlock();
            }
        }
        catch (InterruptedException ignore)
        {
            // ignore
        }

        File tempFile = new File(cachePath);
        try
        {
            // ignore result
            tempFile.delete();
        }
        catch (Exception e)
        {
            // ignore
        }
        readBuffer = null;
        decodeOptions = null;
        System.gc();
    }

    protected void runOnUiThread(final Runnable runnable)
    {
        // Running directly when already on the main thread matters for the latch callers: a posted
        // runnable could not run while the UI thread blocks in waitForLatch, so each such wait
        // would time out after 3 seconds.
        if ((Looper.getMainLooper() == null) || (Looper.getMainLooper() == Looper.myLooper()))
        {
            Logger.info("LocalPhoto", "Executing Runnable " + runnable.hashCode() + " directly on UI thread.");
            runnable.run();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {

                @Override
                public void run()
                {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Builds a two-layer TransitionDrawable whose layers get ids 0 and 1. Starting the transition
     * fades from prev to next over duration milliseconds.
     */
    private void startTransition(Drawable prev, Drawable next, int duration)
    {
        Logger.debug("LocalPhoto", "StartTransition");

        Drawable[] layers = new Drawable[2];
        layers[0] = prev;
        layers[1] = next;

        TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
        transitionDrawable.setId(0, 0);
        transitionDrawable.setId(1, 1);
        transitionDrawable.setDrawableByLayerId(0, layers[0]);
        transitionDrawable.setDrawableByLayerId(1, layers[1]);

        if (imageView != null)
        {
            imageView.setImageDrawable(null);
            imageView.setImageDrawable(transitionDrawable);
        }

        // Specifies the time duration of the transition in milliseconds
        transitionDrawable.startTransition(duration);
    }

    /**
     * Returns true only if the latch reached zero within 3 seconds; a timeout or an interrupt both
     * give false. Every caller here ignores the result.
     */
    private boolean waitForLatch(CountDownLatch latch)
    {
        Logger.debug("LocalPhoto", "waitForLatch");
        boolean result = false;
        try
        {
            if (!latch.await(3, TimeUnit.SECONDS))
            {
                Logger.debug("LocalPhoto", "waitForlatch timed out!");
            }
            else
            {
                result = true;
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void releaseBackend()
    {
        Logger.debug("LocalPhoto", "onImageDisablePlayback");
        final CountDownLatch latch = new CountDownLatch(1);
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                if (imageView != null)
                {
                    imageView.setVisibility(View.INVISIBLE);
                }
                latch.countDown();
            }
        });
        waitForLatch(latch);
    }

    @Override
    public int pauseBackend()
    {
        Logger.debug("LocalPhoto", "onImagePause");
        synchronized (lock)
        {
            final CountDownLatch latch = new CountDownLatch(1);
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    latch.countDown();
                }
            });
            waitForLatch(latch);
            return 0;
        }
    }

    @Override
    public int openEntry(final PlaylistEntry currentEntry)
    {
        Logger.debug("LocalPhoto", "onImagePlay");
        synchronized (lock)
        {
            final String url = currentEntry.getUrl();
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    new BitmapDownloadTask().execute(url);
                }
            });
            return 0;
        }
    }

    @Override
    public int resumeBackend()
    {
        Logger.debug("LocalPhoto", "onImageResume");
        synchronized (lock)
        {
            final CountDownLatch latch = new CountDownLatch(1);
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    latch.countDown();
                }
            });
            waitForLatch(latch);
            return 0;
        }
    }

    @Override
    public int stopBackend()
    {
        Logger.debug("LocalPhoto", "onImageStop");
        return 0;
    }

    /**
     * Copies in 4096-byte chunks and checks cancelled after each chunk, so a cancel leaves a
     * partial file and throws IOException("cancelled"). doInBackground maps that exception to
     * IO_ERROR, not DOWNLOAD_CANCELLED.
     */
    private void writeToFile(InputStream input, String filePathToWrite)
            throws IOException
    {
        OutputStream outputFile = null;
        try
        {
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            outputFile = new FileOutputStream(filePathToWrite);
            while ((bytesRead = input.read(buffer)) > 0)
            {
                outputFile.write(buffer, 0, bytesRead);
                if (cancelled)
                {
                    throw new IOException("cancelled");
                }
            }
            outputFile.close();
        }
        catch (IOException e)
        {
            try
            {
                outputFile.close();
            }
            catch (Exception e2)
            {
                // Ignore
            }
            throw e;
        }
    }

    /**
     * Exactly one of these methods is called per task, from onPostExecute on the UI thread.
     */
    public interface ImageLoadListener
    {
        void onImageLoaded(Bitmap result);

        void onImageLoadFailed(ImageLoadFailures reason);
    }

    private class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(String... params)
        {
            Logger.debug("LocalPhoto", "doInBackground");
            lastFailure = ImageLoadFailures.UNKNOWN;

            try
            {
                do
                {
                    // Retrying once per second lets a queued task notice cancellation within about
                    // a second. A task that gets the lock at once proceeds even if cancelled and
                    // is stopped by the later checks.
                    if (downloadLock.tryLock(1, TimeUnit.SECONDS))
                    {
                        // we got the downloadLock
                        break;
                    }
                    else if (cancelled)
                    {
                        lastFailure = ImageLoadFailures.DOWNLOAD_CANCELLED;
                        return null;
                    }
                    // keep waiting until we get the lock or are cancelled
                } while (true);
            }
            catch (InterruptedException e)
            {
                // The early returns above happen before the lock is held, so they must stay
                // outside the try whose finally unlocks it.
                lastFailure = ImageLoadFailures.DOWNLOAD_INTERRUPTED;
                return null;
            }

            try
            {
                if (params.length != 1)
                {
                    Logger.error("LocalPhoto", "Invalid argument passed to DownloadBitmapTask");
                    lastFailure = ImageLoadFailures.MALFORMED_URL;
                    return null;
                }

                String url = params[0];
                if (TextUtils.isEmpty(url))
                {
                    Logger.error("LocalPhoto", "URL is empty");
                    lastFailure = ImageLoadFailures.MALFORMED_URL;
                    return null;
                }

                Bitmap bitmap = null;
                InputStream inputStream = null;
                String imageFilePath = url;
                try
                {
                    // Only URLs starting with "http:" are downloaded; any other string, including
                    // other schemes, is opened directly as a file path.
                    if (url.startsWith("http:"))
                    {
                        HttpGet httpRequest = new HttpGet(url);

                        HttpClient httpclient = new DefaultHttpClient();

                        HttpResponse httpResponse = httpclient.execute(httpRequest);

                        HttpEntity httpEntity = httpResponse.getEntity();

                        writeToFile(httpEntity.getContent(), cachePath);
                        imageFilePath = cachePath;
                    }

                    inputStream = new FileInputStream(imageFilePath);

                    System.gc();

                    if (cancelled)
                    {
                        lastFailure = ImageLoadFailures.DOWNLOAD_CANCELLED;
                        return null;
                    }

                    decodeOptions.inTempStorage = readBuffer;
                    decodeOptions.inSampleSize = 1;
                    // Zeroing the outputs first keeps a size left over from an earlier decode from
                    // passing the check below. With inJustDecodeBounds set, decodeStream only
                    // fills outWidth and outHeight and returns no bitmap.
                    decodeOptions.outWidth = decodeOptions.outHeight = 0;
                    decodeOptions.inJustDecodeBounds = true;

                    bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
                    if (true == (decodeOptions.outWidth <= 0))
                    {
                        lastFailure = ImageLoadFailures.BAD_IMAGE_DIMENSIONS;
                        throw new IOException("Could not decode image dimensions for " + url);
                    }

                    if (cancelled)
                    {
                        lastFailure = ImageLoadFailures.DOWNLOAD_CANCELLED;
                        return null;
                    }

                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();

                    // The sample size is the larger of the two rounded-up ratios. A 4000x3000
                    // image on a 1280x720 display gives 4 and 5, so inSampleSize is 5, which the
                    // decoder rounds down to 4.
                    int widthLimitWidth = divideRoundUp(decodeOptions.outWidth, display.getWidth());
                    int heightLimitWidth = divideRoundUp(decodeOptions.outHeight, display.getHeight());
                    decodeOptions.inSampleSize = (widthLimitWidth > heightLimitWidth) ? widthLimitWidth : heightLimitWidth;
                    decodeOptions.inJustDecodeBounds = false;

                    // The bounds pass has consumed the stream, so the file is reopened for the
                    // full decode.
                    inputStream.close();
                    inputStream = new FileInputStream(imageFilePath);

                    bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);

                    if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5)
                    {
                        ExifInterface unusedExif = new ExifInterface(imageFilePath);

                        ExifOrientationReader exif = new ExifOrientationReader(imageFilePath);

                        int rotateDegrees = exif.getRotationDegrees();

                        if (rotateDegrees > 0)
                        {
                            Matrix matrix = new Matrix();
                            // Scaling by 1 leaves the matrix unchanged, so only the rotation takes
                            // effect; createBitmap with filtering returns a new rotated bitmap.
                            matrix.postScale(1f, 1f);
                            matrix.postRotate(rotateDegrees);
                            Logger.debug("LocalPhoto", "Rotated image by " + rotateDegrees + " degrees");
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                    }

                }
                catch (MalformedURLException e)
                {
                    // MalformedURLException is a subclass of IOException, so it must be caught
                    // first to keep its own failure code.
                    Logger.error("LocalPhoto", e.toString());
                    lastFailure = ImageLoadFailures.MALFORMED_URL;
                    bitmap = null;
                }
                catch (IOException e)
                {
                    Logger.error("LocalPhoto", e.toString());
                    lastFailure = ImageLoadFailures.IO_ERROR;
                    bitmap = null;
                }
                catch (OutOfMemoryError e)
                {
                    // OutOfMemoryError is an Error, not an Exception, so it needs its own handler
                    // to be reported as OUT_OF_MEMORY instead of ending the task.
                    Logger.error("LocalPhoto", e.toString());
                    lastFailure = ImageLoadFailures.OUT_OF_MEMORY;
                    bitmap = null;
                }
                catch (Exception e)
                {
                    Logger.error("LocalPhoto", e.toString());
                    lastFailure = ImageLoadFailures.UNKNOWN;
                    bitmap = null;
                }
                finally
                {
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException ignore)
                        {
                            Logger.error("LocalPhoto", ignore.toString());
                        }
                    }
                }

                return bitmap;
            }
            finally
            {
                // Reached on every path after acquisition, including the returns and caught
                // failures above, so the next queued task can proceed.
                downloadLock.unlock();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            Logger.debug("LocalPhoto", "onPostExecute");
            if (cancelled)
            {
                Logger.debug("LocalPhoto", "Image download cancelled");
                if (imageView != null)
                {
                    imageView.setImageDrawable(null);
                }
                listener.onImageLoadFailed(lastFailure);
                return;
            }

            // Without an image view the result is only passed to the listener.
            if (imageView == null)
            {
                Logger.debug("LocalPhoto", "No imageview found");
                if (bitmap == null)
                {
                    Logger.debug("LocalPhoto", "Bitmap could not be downloaded");
                    listener.onImageLoadFailed(lastFailure);
                }
                else
                {
                    listener.onImageLoaded(bitmap);
                }
                return;
            }

            if (bitmap == null)
            {
                imageView.setImageDrawable(null);
                listener.onImageLoadFailed(lastFailure);
            }
            else
            {
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                // cross-fade if the new image has the same orientation as the drawable already shown in the image view
                Drawable prevImg = imageView.getDrawable();

                // Both images must be strictly landscape or both strictly portrait, so square
                // images never fade. For example, 800x600 followed by 1024x768 fades, while
                // 600x800 followed by 1024x768 is set directly.
                boolean doTransition = prevImg != null
                        && ((prevImg.getIntrinsicHeight() < prevImg.getIntrinsicWidth()
                                && drawable.getIntrinsicHeight() < drawable.getIntrinsicWidth()) || (prevImg.getIntrinsicWidth() < prevImg.getIntrinsicHeight() && drawable
                                .getIntrinsicWidth() < drawable.getIntrinsicHeight()));

                if (doTransition)
                {
                    startTransition(prevImg, drawable, transitionDuration);
                }
                else
                {
                    Logger.debug("LocalPhoto", "onPostExecute - adding the Image to ImageView");
                    // Clearing the view first makes the new bitmap replace the old one instead of
                    // layering over it.
                    imageView.setImageBitmap(null);
                    imageView.setImageBitmap(bitmap);
                }

                listener.onImageLoaded(bitmap);
            }
        }
    }

    /**
     * Division with rounding up, never below 1 for positive sizes: 4000/1280 = 3.125 gives 4,
     * 1280/1280 gives 1, and 640/1280 = 0.5 gives 1.
     */
    private int divideRoundUp(float x, float y)
    {
        return (int) ((x / y) + (((x % y) > 0) ? 1 : 0));
    }

}
