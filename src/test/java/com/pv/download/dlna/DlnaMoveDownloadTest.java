/*
 * Builds a small media tree on external storage and points the "stub.media" property at it. It
 * then starts the stub server over the same folder through a UTF-16 ini file. With that in place,
 * it checks that DlnaMoveDownload resolves a network bookmark to the copy in the local "dlna"
 * album. The @After puts back the earlier property value and stops the server, so later tests see
 * the previous media root.
 */
package com.pv.download.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pv.stubs.nmc.StubMediaServer;
import com.pv.stubs.tms.StubTmsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Names its own instrumented class and so runs in a sandbox of its own: the device's own server that an earlier
 * test's library left running there would stand in for the one this test starts over its folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pv.download.dlna.DlnaMoveDownload")
public class DlnaMoveDownloadTest {
	/**
	 * Read before the test changes the property, so restore can put back the earlier value or the
	 * default.
	 */
	private final String media = System.getProperty("stub.media", "stubs/media");

	@After
	public void restore() {
		System.setProperty("stub.media", media);
		StubTmsServer.stop();
	}

	/** The moved item is looked up in the local server's "dlna" album by its whole base name or its title. */
	@Test
	public void movedItemIsFoundInTheLocalDlnaAlbum() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "media");
		File album = new File(root, "video/albums/dlna");
		// mkdirs returns true only when the album was newly created, so a folder left over in the
		// sandbox fails here.
		assertTrue(album.mkdirs());
		// clip.mp4 exists both in the shared folder and in the album, and a.mp4 is a second album
		// item the lookup must pass over.
		Files.write(new File(root, "video/clip.mp4").toPath(), new byte[100]);
		Files.write(new File(album, "clip.mp4").toPath(), new byte[100]);
		Files.write(new File(album, "a.mp4").toPath(), new byte[100]);
		System.setProperty("stub.media", root.getPath());
		// the device's own server, sharing the folder
		File ini = new File(Environment.getExternalStorageDirectory(), "server.ini");
		// The ini is written in UTF-16 and holds one contentdir line for root.
		Files.write(ini.toPath(), ("contentdir=+A|" + root.getPath() + "\n").getBytes(StandardCharsets.UTF_16));
		StubTmsServer.start(Environment.getExternalStorageDirectory(), ini);
		DlnaMoveDownload move = new DlnaMoveDownload(StubMediaServer.NETWORK.bookmark("video/clip.mp4"));
		// init must succeed before the title and the bookmark are read.
		assertTrue(move.init());
		assertEquals("clip.mp4", move.getTitle());
		// The bookmark resolves to the album copy on the local server, not to the network source.
		assertEquals(StubMediaServer.local.bookmark("video/albums/dlna/clip.mp4"), move.getBookmark());
		// no item is titled "clip (2)": the scan takes the item whose title starts it
		assertEquals(StubMediaServer.local.bookmark("video/albums/dlna/clip.mp4"), DlnaMoveDownload.findLocalBookmark("clip (2)"));
	}
}
