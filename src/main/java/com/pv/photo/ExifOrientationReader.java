/*
 * Reads the EXIF orientation tag of one image file and turns it into a rotation of 0, 90, 180 or
 * 270 degrees, which LocalPhotoLoader applies before display. Each getRotationDegrees call reopens
 * the file; an IOException is logged and yields 0.
 */
package com.pv.photo;

import android.media.ExifInterface;

import com.pv.utils.Logger;

import java.io.IOException;

public class ExifOrientationReader
{
    private final String tag = "ExifInterfaceWrapper";
    private String filePath;

    public ExifOrientationReader(String filePath)
    {
        super();
        this.filePath = filePath;
    }

    public int getRotationDegrees()
    {
        int result = 0;
        try
        {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Logger.debug(tag, "ExifInterface orientation = " + orientation);
            // A missing tag reads as the default 0 and, like mirrored or transposed orientations,
            // matches no case, leaving result at 0.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
            }
        }
        catch (IOException e)
        {
            Logger.error(tag, e.toString());
        }

        return result;
    }
}
