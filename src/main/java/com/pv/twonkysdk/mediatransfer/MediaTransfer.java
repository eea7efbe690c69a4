/*
 * Declares the media transfer service contract. Its session data is a StoragePaths object that
 * holds one directory per media kind. Result lists the outcomes and progress states reported for
 * transfers.
 */
package com.pv.twonkysdk.mediatransfer;

import com.pv.service.ServiceInterface;
import com.pv.utils.StorageUtils;

import java.io.File;

@ServiceInterface(sessionDataType=MediaTransfer.StoragePaths.class, defaultSessionDataType=MediaTransfer.StoragePaths.class)
public interface MediaTransfer
{
    public static class StoragePaths {
        /**
         * Computed once when the class initializes, as the storage root followed by the platform
         * separator. Each per-kind directory below appends a folder name and another separator, so
         * a root R gives R, separator, music, separator.
         */
        public static final String rootDir = StorageUtils.getRootPath() + File.separator;

        private String musicDir =   rootDir + "music" + File.separator;
        private String pictureDir = rootDir + "pictures" + File.separator;
        private String videoDir =   rootDir + "videos" + File.separator;

        public String getMusicDir() {
            return musicDir;
        }

        public String getPictureDir() {
            return pictureDir;
        }

        public String getVideoDir() {
            return videoDir;
        }
    }

    public static enum Result
    {
        // Generic result codes
        SUCCESS, FAILURE,

        // MediaTransfer result codes
        TRANSFER_CANCELLED, TRANSFER_COMPLETE, TRANSFER_ERROR_CLOSING_FILE, TRANSFER_ERROR_DOWNLOADING,
        TRANSFER_ERROR_OUT_OF_MEMORY, TRANSFER_ERROR_QUEUING, TRANSFER_ERROR_STARTING, TRANSFER_ERROR_UPLOADING,
        TRANSFER_ERROR_WRITING_TO_FILE, TRANSFER_PROGRESS, TRANSFER_STARTED, TRANSFER_ERROR_FILE_EXISTS;
    }
}
