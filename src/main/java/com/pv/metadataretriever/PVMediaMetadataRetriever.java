package com.pv.metadataretriever;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Java side of a native metadata retriever. Native state is created per instance in the
 * constructor and released through release or finalization.
 */
public class PVMediaMetadataRetriever
{  
    private final static String TAG = "PVMediaMetadataRetrieverJAVA";

    /**
     * Runs once at class load. If the library is missing, the class still loads, but every
     * constructor call then throws.
     */
    private static boolean nativeLoaded = loadNativeLibrary();

    private static boolean loadNativeLibrary () 
    {
        boolean loadSuccess = true;
        try 
        {
            Log.d(TAG, "pvpcsplayer");
            System.loadLibrary("pvpcsplayer");
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.d(TAG, "WARNING: Could not load the required native library:" + e);
            loadSuccess =  false;
        }

        if (loadSuccess)
        {
            // Called only after a successful load, because a native method without its library
            // throws UnsatisfiedLinkError.
            native_init();
        }

        return loadSuccess;
    }

    /* mode for reading metadata only */
    public static final int MODE_GET_METADATA_ONLY = 0x01;
    /* mode for capturing a frame only */
    public static final int MODE_CAPTURE_FRAME_ONLY = 0x02;

    // The field below is accessed by native methods for extracting audio/video metadata 
    public int mNativeContext;

    public PVMediaMetadataRetriever() throws InstantiationException
    {
        Log.d(TAG, "PVMediaMetadataRetriever() Constructor");
        // Callers get a checked InstantiationException here, not a link error on the first native
        // call.
        if (!nativeLoaded)
        {
            throw new InstantiationException("PVMediaMetadataRetriever does not support your device");
        }
        native_setup();
    }

    /**
     * Sets the mode in which the data source is accessed.
     */
    public native void setMode(int mode);

    /**
     * Gets the current data source access mode.
     * @return the current data source access mode.
     */
    public native int getMode();

    /**
     * Sets the data source as a path or URI string.
     * @param path path.
     */
    public native void setDataSource(String path)
        throws IllegalArgumentException;



    /**
     * Calls setDataSource(FileDescriptor, 0, DEFAULT_LENGTH) . 
     * @param fd
     */
    public void setDataSource(FileDescriptor fd) throws IllegalArgumentException
    {
    	 // Offset 0 and the large length below cover the descriptor from its start to its end.
    	 Log.d(TAG, "PVMediaMetadataRetriever() SetDataSource (FD, ....)");
         // intentionally less than LONG_MAX
        setDataSource(fd, 0, 0x7ffffffffffffffL);
    }

    /**
     * Sets the data source (descriptor-based) to use.
     * @param fd the FileDescriptor of the data source to access
     * @param offset the start offset in the file in bytes
     * @param length the length of data to access in bytes
     */
    public native void setDataSource(FileDescriptor fd, long offset, long length)
        throws IllegalArgumentException;


    /**
     * Sets the data source as a content Uri.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri the Content URI of the data you want to extract
     * metadata from.
     */
    public void setDataSource(Context context, Uri uri)
        throws IllegalArgumentException, SecurityException 
    {
        Log.d(TAG, "PVMediaMetadataRetriever() SetDataSource (context, ....)");
        
        // Rejected before getScheme, which would otherwise throw NullPointerException.
        if (uri == null) 
        {
            throw new IllegalArgumentException();
        }

        String scheme = uri.getScheme();
        // A Uri with no scheme or with "file" is treated as a plain path. Only its path part goes
        // to the string overload, and the ContentResolver is not used.
        if(scheme == null || scheme.equals("file")) 
        {
            setDataSource(uri.getPath());
            return;
        }

        AssetFileDescriptor fd = null;
        try 
        {
            ContentResolver resolver = context.getContentResolver();
            try 
            {
                fd = resolver.openAssetFileDescriptor(uri, "r");
            } 
            catch(FileNotFoundException e) 
            {
                // Maps an unopenable Uri to the same exception type as the other invalid-input
                // cases.
                throw new IllegalArgumentException();
            }
            
            if (fd == null) 
            {
                throw new IllegalArgumentException();
            }
            
            FileDescriptor descriptor = fd.getFileDescriptor();
            // An open but invalid descriptor is rejected before it reaches native code.
            if (!descriptor.valid())
            {
                throw new IllegalArgumentException();
            }
            // A negative declared length means the whole file is used.
            if (fd.getDeclaredLength() < 0)
            {
                setDataSource(descriptor);
            } 
            else 
            {
                // Passes only the asset's own slice of the file. For example, offset 4096 with
                // length 1000 reads bytes 4096 to 5095.
                setDataSource(descriptor, fd.getStartOffset(),
                        fd.getDeclaredLength());
            }
            // The finally block still runs on this return, so the descriptor is closed after
            // setDataSource has returned.
            return;
        } 
        catch (SecurityException ex) 
        {
            // fall back to the Uri string below
        } 
        finally 
        {
            try 
            {
                if (fd != null) 
                {
                    // Runs on every path, including after a SecurityException or
                    // IllegalArgumentException. A failing close never replaces the result.
                    fd.close();
                }
            } 
            catch(IOException ioEx) 
            {
                // Ignore
            }
        }
        // Reached only after a SecurityException. The native side then gets the full Uri string
        // instead of a descriptor.
        setDataSource(uri.toString());
    }

    /**
     * Call this method after setDataSource(). Extracts the album art
     * associated with the data source.
     */
    public native byte[] extractAlbumArt();

    /**
     * Captures a video frame from the data source.
     *
     * @return the frame data
     */
    public native byte[] captureFrame();

    /**
     * Call this method after setDataSource() to retrieve the metadata value
     * for one of the METADATA_KEY_* keys.
     */
    public native String extractMetadata(int key);

    /**
     * Returns whether thumbnail extraction is supported.
     */
    public native boolean checkIfThumbnailExtractionSupported();

    /**
     * Call it when one is done with the object. Releases the native resources.
     */
    public native void release();
    
    /*
     * Native initialisation
     */
    private static native void native_init();
    
    /**
     * Keys for extractMetadata. Changing a value changes which metadata an existing caller
     * requests.
     */
    public static final int METADATA_KEY_CD_TRACK_NUMBER = 0;
    public static final int METADATA_KEY_ALBUM = 1;
    public static final int METADATA_KEY_ARTIST = 2;
    public static final int METADATA_KEY_AUTHOR = 3;
    public static final int METADATA_KEY_COMPOSER = 4;
    public static final int METADATA_KEY_DATE = 5;
    public static final int METADATA_KEY_GENRE = 6;
    public static final int METADATA_KEY_TITLE = 7;
    public static final int METADATA_KEY_YEAR = 8;
    public static final int METADATA_KEY_DURATION = 9;
    public static final int METADATA_KEY_NUM_TRACKS = 10;
    public static final int METADATA_KEY_CODEC = 11;
    public static final int METADATA_KEY_RATING = 12;
    public static final int METADATA_KEY_COMMENT = 13;
    public static final int METADATA_KEY_COPYRIGHT = 14;
    public static final int METADATA_KEY_BIT_RATE = 15;
    public static final int METADATA_KEY_FRAME_RATE = 16;
    public static final int METADATA_KEY_VIDEO_FORMAT = 17;
    public static final int METADATA_KEY_VIDEO_HEIGHT = 18;
    public static final int METADATA_KEY_VIDEO_WIDTH = 19;
    public static final int METADATA_KEY_WRITER = 20;
    public static final int METADATA_KEY_MIMETYPE = 21;
    public static final int METADATA_KEY_DISCNUMBER = 22;
    public static final int METADATA_KEY_ALBUMARTIST = 23;
    public static final int METADATA_KEY_DRM_NUM_COUNTS = 24;
    public static final int METADATA_KEY_DRM_IS_PROTECTED = 25;
    public static final int METADATA_KEY_DRM_IS_LICENSE_AVAILABLE = 26;
    public static final int METADATA_KEY_DRM_LICENSE_TYPE = 27;
    public static final int METADATA_KEY_DRM_LICENSE_START = 28;
    public static final int METADATA_KEY_DRM_LICENSE_EXPIRY = 29;
    public static final int METADATA_KEY_DRM_DURATION = 30;
    public static final int METADATA_KEY_DRM_CONTENT_HEADER = 31;
    public static final int METADATA_KEY_DRM_CAN_USE_AS_RINGTONE = 32;
    public static final int METADATA_KEY_COMPILATION = 33;
    public static final int METADATA_KEY_DRM_CAN_EXPORT_VIA_AIRPLAY = 34;

    private native void native_setup();
    private final native void native_finalize();
    /**
     * Frees the native state. super.finalize runs even if native_finalize throws.
     */
    protected void finalize() throws Throwable 
    {
        try
        {
            native_finalize();
        }
        finally
        {
            super.finalize();
        }
    }
}
