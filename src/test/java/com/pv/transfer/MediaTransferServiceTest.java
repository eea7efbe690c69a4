/*
 * Uploads one media item by filling an UploadItem's fields by hand and calling startUpload, with
 * the source and destination bookmarks both on the same media server, whose files live in a
 * temporary folder. A listener records each reported result. The test reads the results and the
 * copied file right after the call returns, so the whole transfer has to finish inside
 * startUpload.
 */
package com.pv.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.mediatransfer.MediaItem;
import com.pv.twonkysdk.mediatransfer.MediaTransfer;
import com.pv.twonkysdk.mediatransfer.MediaTransferListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTransferServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final String media = System.getProperty("stub.media", "stubs/media");

    @After
    public void restoreMedia() {
        System.setProperty("stub.media", media);
    }

    @Test
    public void uploadCopiesTheSourceItemThroughMemory() throws Exception {
        File root = folder.newFolder();
        // The sample is read from the media folder in force before the property changes below,
        // then copied into the temporary tree at the same relative path.
        byte[] sample = Files.readAllBytes(new File(media, "music/sample.wav").toPath());
        new File(root, "music").mkdir();
        Files.write(new File(root, "music/sample.wav").toPath(), sample);
        System.setProperty("stub.media", root.getPath());

        final List<MediaTransfer.Result> results = new ArrayList<MediaTransfer.Result>();
        MediaTransferService service = MediaTransferService.getInstance();
        MediaTransferService.UploadItem item = service.new UploadItem();
        // nothing in the app queues uploads yet: the item gets what a queue would give it
        item.service = service;
        item.listeners = new HashSet<MediaTransferListener>();
        item.listeners.add(new MediaTransferListener() {
            public void onTransfersChanged() { }
            public void onItemAdded(MediaItem i) { }
            public void onItemResult(MediaItem i, MediaTransfer.Result reason) { results.add(reason); }
            public void onItemProgress(MediaItem i, int progress) { }
            public void onItemRemoved(MediaItem i) { }
            public void onItemUpdated(MediaItem i) { }
        });
        item.sourceBookmark = Enums.toBookmark("uuid:stub-media-server,music/sample.wav");
        // The test looks for the copy at the top of the temporary folder, the place of container
        // 0.
        item.destinationBookmark = Enums.toBookmark("uuid:stub-media-server,0");
        item.name = "copy";

        assertTrue(item.startUpload());
        assertEquals("[TRANSFER_COMPLETE]", results.toString());
        // The file is matched by prefix instead of the exact name copy; exactly one such file must
        // exist, and it must hold the sample's bytes.
        File[] copies = root.listFiles((dir, name) -> name.startsWith("copy"));
        assertEquals(1, copies.length);
        assertArrayEquals(sample, Files.readAllBytes(copies[0].toPath()));
    }
}
