/*
 * Makes a blurred thumbnail from a bitmap. createBlurredBitmap scales the input to 128x128 and
 * passes it to blurBitmap. blurBitmap runs blurPixels twice, horizontally and then vertically, on
 * int pixel arrays, builds an opaque ARGB_8888 result and recycles its input.
 */
package com.pv.twonkybeam.player;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

public class BitmapUtils {
    public static Bitmap createBlurredBitmap(Bitmap bitmap) {
        Bitmap result = null;
        long startTime = SystemClock.uptimeMillis();
        if (bitmap == null) {
            Log.w("BitmapUtils", "createBlurredBitmap: null bitmap");
        } else {
            // createScaledBitmap can return the source itself when it is already 128x128. The copy
            // stops blurBitmap's recycle from destroying the caller's bitmap.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
            if (scaled == bitmap) {
                scaled = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            result = blurBitmap(scaled);
            long elapsedTime = SystemClock.uptimeMillis() - startTime;
        }
        return result;
    }

    public static Bitmap blurBitmap(Bitmap bitmap) {
        // Two passes of a 9 pixel horizontal blur; each pass writes its result
        // transposed, so the second pass blurs the other direction.
        int[] sourceColors;
        int[] targetColors;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        sourceColors = new int[w * h];
        targetColors = new int[w * h];

        // The source array is read, the target is filled, and the second pass writes back into the
        // source array, which then becomes the result.
        bitmap.getPixels(sourceColors, 0, w, 0, 0, w, h);
        blurPixels(sourceColors, targetColors, w, h);
        blurPixels(targetColors, sourceColors, w, h);

        Bitmap result = Bitmap.createBitmap(sourceColors, w, h, Bitmap.Config.ARGB_8888);
        bitmap.recycle();
        return result;
    }

    private static void blurPixels(int[] src, int[] dst, int width, int height) {
        // The weights sum to 256, so shifting each channel sum right by 8 yields a weighted
        // average that stays within 0..255.
        final int[] kernel = {13, 23, 32, 39, 42, 39, 32, 23, 13}; 
        int widthMinus1 = width - 1;
        int x,y,i,r,g,b,wx,rh,ri,ka;
        final int kernelSize = 9;
        
        for (y = 0, rh = 0; y < height; ++y, rh += width) {
            // Output index i is y + x*height, so each row is written as a column. For the square
            // 128x128 input, the second pass therefore blurs the original columns and transposes
            // the image back.
            for (x = 0, i = y; x < width; ++x, i += height) {
                r = g = b = 0; 
                for (int k = -kernelSize / 2; k <= kernelSize / 2; ++k) {
                   // Masking with width-1 wraps around the row only when width is a power of two,
                   // as 128 is. With x=0 and k=-4, -4 & 127 gives 124.
                   wx = (x + k) & widthMinus1;
                   ka = kernel[k + kernelSize / 2];
                   ri = wx + rh;

                   int intColor = src[ri]; 
                   r += (((intColor & 0x00FF0000) >> 16) * ka);
                   g += (((intColor & 0x0000FF00) >> 8) * ka);
                   b += ((intColor & 0xFF) * ka);
                
                }   // for kernel size
                // Force alpha to 0xFF
                dst[i] =  0xFF000000 | ((r >> 8)<<16) | ((g>>8)<<8) | (b >> 8);
            } // for x
        } // for y               
    }
}
