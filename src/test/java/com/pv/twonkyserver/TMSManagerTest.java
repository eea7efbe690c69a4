/*
 * Boots TwonkyBeamApplication under Robolectric and waits for its TwonkyManager to finish
 * initializing. It then writes a small file and checks that TMSManager shares it as a loopback URL
 * whose path is /share followed by the file's absolute path.
 */
package com.pv.twonkyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkybeam.twonky.TwonkyManager;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** TMSManager against the local server the app's stack starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwonkyBeamApplication.class, instrumentedPackages = "com.pv.twonkyserver.TMSManager")
public class TMSManagerTest {

	@Test
	public void aLocalFileIsSharedUnderTheServersUrl() throws Exception {
		// Runs up to 200 rounds, each moving the main looper's clock 100 ms and sleeping 20 ms. If
		// initialization never finishes, the loop just ends and the share below is tried anyway.
		for (int i = 0; i < 200 && !(TwonkyManager.getInstance() != null && TwonkyManager.getInstance().isInitialized()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// The space in the name checks that the path comes back exactly as given, with no
		// percent-encoding.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "my clip.mp4");
		FileWriter out = new FileWriter(file);
		out.write("clip");
		out.close();

		String url = TMSManager.getInstance().shareLocalFile(file.getAbsolutePath());

		assertTrue(url, url.startsWith("http://127.0.0.1:"));
		assertEquals("/share" + file.getAbsolutePath(), url.substring(url.indexOf('/', 7)));
		com.pv.twonkybeam.settings.NewSettingsActivityTest.closeStack();
	}
}
