/*
 * Callbacks for changes to the transfer list and for each item's progress, result, addition,
 * removal and update.
 */
package com.pv.twonkysdk.mediatransfer;

public interface MediaTransferListener {
    void onTransfersChanged();

    void onItemAdded(MediaItem item);

    void onItemResult(MediaItem item, MediaTransfer.Result reason);

    void onItemProgress(MediaItem item, int progress);

    void onItemRemoved(MediaItem item);

    void onItemUpdated(MediaItem item);
}
