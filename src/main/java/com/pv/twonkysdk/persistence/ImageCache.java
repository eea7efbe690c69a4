/*
 * Thumbnail cache service contract: bitmaps are stored, fetched and removed by a hash string.
 * ImageCacheConfig, the session data type, carries the database name, item limit, maximum
 * dimensions and compression quality.
 */
package com.pv.twonkysdk.persistence;

import android.graphics.Bitmap;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.Enums;

@ServiceInterface(sessionDataType=ImageCache.ImageCacheConfig.class, defaultSessionDataType=ImageCache.ImageCacheConfig.class)
public interface ImageCache {

    class ImageCacheConfig{
        private String dbName = "tmsdk_thumbs.db";
        private long maxItems = 20;
        private int maxWidth = 200;
        private int maxHeight = 200;
        private int quality = 50;

        public ImageCacheConfig(){}

        /**
         * Each argument replaces its default only when valid; out-of-range values silently keep
         * the default instead of failing.
         */
        public ImageCacheConfig(String cacheName, int maxItems, int maxWidth, int maxHeight, int quality) {
            if (cacheName != null) {
                // A name of thumbs becomes thumbs.db; null keeps the default name.
                this.dbName = cacheName + '.' + "db";
            }

            // The accepted range is 2 to 100, so 1 or 150 keeps the default 20.
            if (maxItems > 1 && maxItems <= 100) {
                this.maxItems = maxItems;
            }

            if (maxWidth > 0) {
                this.maxWidth = maxWidth;
            }

            if (maxHeight > 0) {
                this.maxHeight = maxHeight;
            }

            // Only 1 to 99 is accepted, so 100 or 0 keeps the default 50.
            if (quality > 0 && quality < 100) {
                this.quality = quality;
            }
        }

        public String getDbName() {
            return dbName;
        }

        public long getMaxItems() {
            return maxItems;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public int getMaxHeight() {
            return maxHeight;
        }

        public int getQuality() {
            return quality;
        }
    }

    public boolean putBitmap(String hash, Enums.ImageType imageFormat, Bitmap bitmap) throws Throwable;

    public Bitmap   getBitmap(String hash) throws Throwable;

    public boolean removeBitmap(String hash) throws Throwable;

    public int getSize();

    public int getCapacity();
}
